/*
 * Describes one participant, filled either from a server JSON object or by copying the matching
 * fields of a ShifuStatus.
 */
package com.oblato.zozo.model;

import android.util.Log;

import org.json.JSONObject;

/* 当前参与人 */
public class ShifuJoin implements java.io.Serializable{

	public long globalkey;
	public int qid;
	public String name;
	public String avatar;
	public String sfname;
	
	public ShifuJoin() {
		
	}
	
	/**
	 * Logs the whole incoming object before reading it; a null jobj changes nothing.
	 */
	public void fromJson(JSONObject jobj) {
		if (jobj != null) {
			Log.d("[ZOZO]", "json:" + jobj.toString());
			name = jobj.optString("name");
			sfname = jobj.optString("sfname");
			avatar = jobj.optString("avatar");
			globalkey = jobj.optLong("globalkey");
			qid = jobj.optInt("qid");
		}
	}
	
	/**
	 * status must not be null. Its tid, status, time and msg are not copied.
	 */
	public void fromStatus(ShifuStatus status) {
		globalkey = status.globalkey;
		qid = status.qid;
		name = status.name;
		avatar = status.avatar;
		sfname = status.sfname;
	}
	
	public String getSFName() {
		return (sfname == null || sfname.length() <= 0) ? name : sfname;
	}
}
