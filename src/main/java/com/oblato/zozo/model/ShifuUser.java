/*
 * Holds a user's profile and rating counts read from a server JSON object; getSFName returns
 * sfname, or name when sfname is null or empty.
 */
package com.oblato.zozo.model;

import org.json.JSONObject;

public class ShifuUser implements java.io.Serializable {
	
	public long globalkey;
	public String name; //任务发布人
	public String sfname; //真实姓名
	public String avatar; //任务发布人头像
	public int commentgood; //好评
	public int commentmid; //中评
	public int commentbad; //差评
	public int level; //等级
	public int jifen; //积分
	public int totalorders;//总订单
	public int removeorders;//已撤单
	
	/**
	 * Server keys differ from the field names: haoping, zhongping and chaping fill the three
	 * comment counts, completenum fills totalorders and cancelnum fills removeorders. A null jobj
	 * changes nothing.
	 */
	public void fromJson(JSONObject jobj) {
		if (jobj != null) {
			globalkey = jobj.optLong("globalkey");
			name = jobj.optString("name");
			sfname = jobj.optString("sfname");
			avatar = jobj.optString("avatar");
			commentgood = jobj.optInt("haoping");
			commentmid = jobj.optInt("zhongping");
			commentbad = jobj.optInt("chaping");
			level = jobj.optInt("level");
			jifen = jobj.optInt("jifen");
			totalorders = jobj.optInt("completenum");
			removeorders = jobj.optInt("cancelnum");
		}
	}
	
	public String getSFName() {
		return (sfname == null || sfname.length() <= 0) ? name : sfname;
	}
}
