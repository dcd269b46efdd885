/*
 * Holds one order comment read from a server JSON object and expands its comma-separated picture
 * names into full image URLs. getSFName returns sfname, or name when sfname is null or empty.
 */
package com.oblato.zozo.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/* 订单评论 */
public class ShifuComment {
	public int aid;
	public long globalkey;
	public String name;
	public String sfname;
	public String avatar;
	public String pic;
	public String msg;
	public int star1;
	public int star2;
	public long time;
	public List<String> imageItems = null;
	
	public ShifuComment() {
		
	}
	
	/**
	 * A null jobj leaves all fields unchanged, and imageItems stays null when pic is empty.
	 */
	public void fromJson(JSONObject jobj) {
		if (jobj != null) {
			aid = jobj.optInt("aid");
			globalkey = jobj.optLong("globalkey");
			name = jobj.optString("name");
			sfname = jobj.optString("sfname");
			avatar = jobj.optString("avatar");
			pic = jobj.optString("pic");
			msg = jobj.optString("msg");
			star1 = jobj.optInt("star1");
			star2 = jobj.optInt("star2");
			time = jobj.optLong("time");
			
			// pic comes from optString and is not null. The length check matters because splitting
			// an empty string still returns one empty element. For example, a.jpg,b.jpg gives two
			// URLs, ending in resource/hangye/a.jpg and resource/hangye/b.jpg.
			String iArray [] = pic.split(",");
			if (pic.length() > 0 && iArray != null && iArray.length > 0) {
				imageItems = new ArrayList<String>(iArray.length);
				for (String rawUrl : iArray) {
					// Each comma-separated name becomes a full URL under resource/hangye/, where
					// uphangye.php keeps the comment's pictures.
					String path = String.format("%s%s%s", System.getProperty("zozo.server", "http://www.app.example/"), "resource/hangye/", rawUrl);
					imageItems.add(path);
				}
			}
		}
	}
	
	public String getSFName() {
		return (sfname == null || sfname.length() <= 0) ? name : sfname;
	}
}
