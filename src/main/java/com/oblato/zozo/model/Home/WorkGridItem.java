/*
 * Holds one work-grid entry: image and title ids, a type, a position index and a valid flag. Only
 * type, idx and valid go through toJson and fromJson.
 */
package com.oblato.zozo.model.Home;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkGridItem {

	public int imageid;
	public int titleid;
	public int type;
	public int idx;
	public boolean valid;
	
	public WorkGridItem() {
		imageid = 0;
		titleid = 0;
		type = 0;
		idx = 0;
		valid = true;
	}
	
	/**
	 * Copies every field; a null argument throws NullPointerException.
	 */
	public WorkGridItem(WorkGridItem wgi) {
		this.imageid = wgi.imageid;
		this.titleid = wgi.titleid;
		this.type = wgi.type;
		this.idx = wgi.idx;
		this.valid = wgi.valid;
	}
	
	/**
	 * A missing "valid" reads as false, unlike the constructor's default of true; imageid and
	 * titleid keep their current values.
	 */
	public void fromJson(JSONObject jsonObject) throws JSONException {
		if (jsonObject != null) {
			this.type = jsonObject.optInt("type");
			this.idx = jsonObject.optInt("idx");
			this.valid = jsonObject.optBoolean("valid");
		}
	}
	
	public JSONObject toJson() throws JSONException {
		JSONObject localItemObject = new JSONObject();
		localItemObject.put("type", this.type);
		localItemObject.put("idx", this.idx);
		localItemObject.put("valid", this.valid);
		return localItemObject;
	}
	
	public static WorkGridItem fromValue(int imgid, int titleid, int type, int idx) {
		WorkGridItem wgi = new WorkGridItem();
		wgi.imageid = imgid;
		wgi.titleid = titleid;
		wgi.type = type;
		wgi.idx = idx;
		wgi.valid = true;
		return wgi;
	}
}
