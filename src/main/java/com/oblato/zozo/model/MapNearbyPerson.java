/*
 * Fills one nearby person's profile and coordinates from a JSON object, which must be non-null;
 * appeartime comes from the "date" key.
 */
package com.oblato.zozo.model;

import java.io.Serializable;

import org.json.JSONObject;

public class MapNearbyPerson implements Serializable{
	public String avatar = "";
	public String supplys = "";
	public String needs = "";
	public long globalkey = 0L;
	public double longitude = 0.0;
	public double latitude = 0.0;
	public long appeartime = 0L;
	public int sex = 0;
	
	public void fromJson(JSONObject json) {
	
		globalkey = json.optLong("globalkey");
		String avatarurl = json.optString("avatar");
		// The avatar is the zozo.server system property (or its default), then resource/avatar/,
		// then the name; a missing name leaves just the directory path.
		avatar = String.format("%s%s%s", System.getProperty("zozo.server", "http://www.images.example/"), "resource/avatar/", avatarurl);
		supplys = json.optString("supplys");
		needs = json.optString("needs");
		longitude = json.optDouble("longitude");
		latitude = json.optDouble("latitude");
		sex = json.optInt("sex");
		appeartime = json.optLong("date");
	}
}
