/*
 * Represents a user or contact profile and converts it between server JSON, a TContact database
 * entity and another User. basicFromJson and toJson use the same key names, several of which
 * differ from the field names, so a User written by toJson reads back through basicFromJson.
 * fromTweetJson fills only name, avatar and globalkey from the smaller tweet payload. The copying
 * constructors fall back to initDefault on null, so a constructed User starts with empty strings
 * and zero numbers.
 */
package com.oblato.zozo.model;

import com.oblato.zozo.db.entity.TContact;
import com.oblato.zozo.manager.WebMgr;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class User implements Serializable{

	public String name;				   // 用户的昵称
	public String avatar;				// 用户头像
	public long globalkey;			    // 全局key
	public String memo;				   // 备注昵称
	public short ctype;					// 联系人的状态
	public short gtype;				    // 联系人类型
	public String phone;					// 电话号码
	public long comid;
	public String jxid;				   // 云接信id
	public long ver;	                // 用户信息的版本号
	public long subVer;	                // 用户信息的版本号
	public long auth;
	public String tags;               // 个性标签
	public String company;			   // 公司名称
	public String job;				   // 职位
	public String truename;			   // 真实姓名
	public int grade;					// 等级
	public int jifen;					// 积分
	public long birthday;	            // 生日，时间戳
	public short sex;					// 性别
	public int location;				// 城市编号
	public int industry;                // 行业编号
	public String email;				// 邮件
	public String supplys;			   // 提供什么
	public String needs;				// 需要什么
	public String telephone;			// 固定电话
	public String website;			    // 网址
	public String interest;			    // 兴趣
	public int hometown_area;			// 家乡地区编号
	public String hometown;			   // 家乡名称
	public String dialect;				// 方言
	public String memophone;			// 备注了的电话
	public double latitude;
	public double longitude;
	public long locationtime;
	/**
	 * tsave is not set by initDefault, either copy method or toJson, so it keeps Java's default 0
	 * in a new object.
	 */
	public long tsave;
	
	public User() {
		initDefault();
	}
	public User(User u) {
		if (null == u) {
			initDefault();
		} else {
			userFromUser(u);
		}
	}
	public User(TContact tc) {
		if (null == tc) {
			initDefault();
		} else {
			userFromTContact(tc);
		}
	}
	
	/**
	 * Resets every field except tsave to an empty string or 0, so a freshly built User has no null
	 * strings.
	 */
	public void initDefault() {
		name = "";			// 用户的昵称
		avatar = "";				// 用户头像
		globalkey = 0;			    // 全局key
		memo = "";			   // 备注昵称
		ctype = 0;					// 联系人的状态
		gtype = 0;				    // 联系人类型
		phone = "";					// 电话号码
		comid = 0;
		jxid = "";				   // 云接信id
		ver = 0;	                // 用户信息的版本号
		subVer = 0;	                // 用户信息的版本号
		auth = 0;
		tags = "";               // 个性标签
		company = "";			   // 公司名称
		job = "";				   // 职位
		truename = "";			   // 真实姓名
		grade = 0;					// 等级
		jifen = 0;					// 积分
		birthday = 0;	            // 生日，时间戳
		sex = 0;					// 性别
		location = 0;			    	// 城市编号
		industry = 0;                   // 行业编号
		email = "";				// 邮件
		supplys = "";			   // 提供什么
		needs = "";				// 需要什么
		telephone = "";			// 固定电话
		website = "";			    // 网址
		interest = "";			    // 兴趣
		hometown_area = 0;			// 家乡地区编号
		hometown = "";			   // 家乡名称
		dialect = "";				// 方言
		memophone = "";			// 备注了的电话
		latitude = 0;
		longitude = 0;
		locationtime = 0;
	}

	/**
	 * Reads each field from its server key. Several keys are renamed: subver, rights for auth,
	 * sign for tags, comname, degree for grade, birth, area for location, hangye for industry,
	 * telphone, hometownarea and date for locationtime. Missing keys become empty strings or 0,
	 * except latitude and longitude, which optDouble sets to NaN.
	 */
	public void basicFromJson(JSONObject json) {
		if (null != json) {
			name = json.optString("name");			// 用户的昵称
			avatar = json.optString("avatar");				// 用户头像
			globalkey = json.optLong("globalkey");			    // 全局key
			memo = json.optString("memo");			   // 备注昵称
			// ctype, gtype and sex are narrowed from int to short, so out-of-range values wrap,
			// e.g. 40000 becomes -25536.
			ctype = (short) json.optInt("ctype");					// 联系人的状态
			gtype = (short) json.optInt("gtype");				    // 联系人类型
			phone = json.optString("phone");					// 电话号码
			comid = json.optLong("comid");
			jxid = json.optString("jxid");				   // 云接信id
			ver = json.optLong("ver");	                // 用户信息的版本号
			subVer = json.optLong("subver");	                // 用户信息的版本号
			auth = json.optLong("rights");
			tags = json.optString("sign");               // 个性标签
			company = json.optString("comname");			   // 公司名称
			job = json.optString("job");				   // 职位
			truename = json.optString("truename");			   // 真实姓名
			grade = json.optInt("degree");					// 等级
			jifen = json.optInt("jifen");					// 积分
			birthday = json.optLong("birth");	            // 生日，时间戳
			sex = (short)json.optInt("sex");					// 性别
			location = json.optInt("area");			    	// 城市编号
			industry = json.optInt("hangye");                   // 行业编号
			email = json.optString("email");				// 邮件
			supplys = json.optString("supplys");			   // 提供什么
			needs = json.optString("needs");				// 需要什么
			telephone = json.optString("telphone");			// 固定电话
			website = json.optString("website");			    // 网址
			interest = json.optString("interest");			    // 兴趣
			hometown_area = json.optInt("hometownarea");			// 家乡地区编号
			hometown = json.optString("hometown");			   // 家乡名称
			dialect = json.optString("dialect");				// 方言
			memophone = json.optString("memophone");			// 备注了的电话
			latitude = json.optDouble("latitude");
			longitude = json.optDouble("longitude");
			locationtime = json.optLong("date");

			// 当前登录用户自己
			if (globalkey == Login.instance().globalkey) {
				// This override comes after ctype is read, so the server value cannot replace it.
				ctype = 3;
			}
		}
	}

	/**
	 * tc must not be null: the TContact constructor checks this, but direct callers must. Getter
	 * values are stored as returned, so a null from the entity stays null here, unlike after
	 * initDefault.
	 */
	public void userFromTContact(TContact tc) {
		name = tc.getName();			// 用户的昵称
		avatar = tc.getAvatar();				// 用户头像
		globalkey = tc.getGlobalkey();			    // 全局key
		memo = tc.getMemo();			   // 备注昵称
		ctype = tc.getCtype();					// 联系人的状态
		gtype = tc.getGtype();				    // 联系人类型
		phone = tc.getPhone();					// 电话号码
		comid = tc.getComid();
		jxid = tc.getJxid();				   // 云接信id
		ver = tc.getVer();	                // 用户信息的版本号
		subVer = tc.getSubVer();	                // 用户信息的版本号
		auth = tc.getAuth();
		tags = tc.getTags();               // 个性标签
		company = tc.getCompanyname();			   // 公司名称
		job = tc.getJob();				   // 职位
		truename = tc.getTruename();			   // 真实姓名
		grade = tc.getGrade();					// 等级
		jifen = tc.getJifen();					// 积分
		birthday = tc.getBirth();	            // 生日，时间戳
		sex = tc.getSex();					// 性别
		location = tc.getArea();			    	// 城市编号
		industry = tc.getIndustry();                   // 行业编号
		email = tc.getEmail();				// 邮件
		supplys = tc.getSupplys();			   // 提供什么
		needs = tc.getNeeds();				// 需要什么
		telephone = tc.getTelephone();			// 固定电话
		website = tc.getWebsite();			    // 网址
		interest = tc.getInterest();			    // 兴趣
		hometown_area = tc.getHometown_area();			// 家乡地区编号
		hometown = tc.getHometown();			   // 家乡名称
		dialect = tc.getDialect();				// 方言
		memophone = tc.getMemophone();			// 备注了的电话
		latitude = tc.getLatitude();
		longitude = tc.getLongitude();
		locationtime = tc.getLocationtime();
	}
	/**
	 * Every field but tsave is copied. They are all primitives or immutable Strings, so the copy
	 * shares no mutable state with u. A null u leaves this object unchanged.
	 */
	public void userFromUser(User u) {
		if (null != u) {
			name  = u.name;			// 用户的昵称
			avatar  = u.avatar;				// 用户头像
			globalkey  = u.globalkey;			    // 全局key
			memo  = u.memo;			   // 备注昵称
			ctype  = u.ctype;					// 联系人的状态
			gtype  = u.gtype;				    // 联系人类型
			phone  = u.phone;					// 电话号码
			comid  = u.comid;
			jxid  = u.jxid;				   // 云接信id
			ver  = u.ver;	                // 用户信息的版本号
			subVer  = u.subVer;	                // 用户信息的版本号
			auth  = u.auth;
			tags  = u.tags;               // 个性标签
			company  = u.company;			   // 公司名称
			job  = u.job;				   // 职位
			truename  = u.truename;			   // 真实姓名
			grade  = u.grade;					// 等级
			jifen  = u.jifen;					// 积分
			birthday  = u.birthday;	            // 生日，时间戳
			sex  = u.sex;					// 性别
			location  = u.location;			    	// 城市编号
			industry  = u.industry;                   // 行业编号
			email  = u.email;				// 邮件
			supplys  = u.supplys;			   // 提供什么
			needs  = u.needs;				// 需要什么
			telephone  = u.telephone;			// 固定电话
			website  = u.website;			    // 网址
			interest  = u.interest;			    // 兴趣
			hometown_area  = u.hometown_area;			// 家乡地区编号
			hometown  = u.hometown;			   // 家乡名称
			dialect  = u.dialect;				// 方言
			memophone  = u.memophone;			// 备注了的电话
			latitude = u.latitude;
			longitude = u.longitude;
			locationtime = u.locationtime;
		}
	}
	/**
	 * Writes the same keys that basicFromJson reads. JSONObject.put throws JSONException for a NaN
	 * or infinite double, which happens if latitude or longitude is still NaN from a missing key.
	 * A null string field is left out of the object.
	 */
	public JSONObject toJson() throws JSONException{
		JSONObject localItemObject = new JSONObject();
		// 用户的昵称
		localItemObject.put("name", name);
		localItemObject.put("avatar", avatar);
		localItemObject.put("globalkey", globalkey);
		localItemObject.put("memo", memo);
		localItemObject.put("ctype", ctype);
		localItemObject.put("gtype", gtype);
		localItemObject.put("phone", phone);
		localItemObject.put("comid", comid);
		localItemObject.put("jxid", jxid);
		localItemObject.put("ver", ver);
		localItemObject.put("subver", subVer);
		localItemObject.put("rights", auth);
		localItemObject.put("sign", tags);
		localItemObject.put("comname", company);
		localItemObject.put("job", job);
		localItemObject.put("truename", truename);
		localItemObject.put("degree", grade);
		localItemObject.put("jifen", jifen);
		localItemObject.put("birth", birthday);
		localItemObject.put("sex", sex);
		localItemObject.put("area", location);
		localItemObject.put("hangye", industry);
		localItemObject.put("email", email);
		localItemObject.put("supplys", supplys);
		localItemObject.put("needs", needs);
		localItemObject.put("telphone", telephone);
		localItemObject.put("website", website);
		localItemObject.put("interest", interest);
		localItemObject.put("hometownarea", hometown_area);
		localItemObject.put("hometown", hometown);
		localItemObject.put("dialect", dialect);
		localItemObject.put("memophone", memophone);
		localItemObject.put("latitude", latitude);
		localItemObject.put("longitude", longitude);
		localItemObject.put("date", locationtime);

		return localItemObject;
	}

	/**
	 * Touches only name, avatar and globalkey; other fields keep their values. An empty avatar
	 * value leaves the current avatar; otherwise it passes through WebMgr.composeAvatarPath before
	 * storing. Unlike the tweet parsers that call it, this method accepts a null json.
	 */
	public void fromTweetJson(JSONObject json) {
		if (null != json) {
			name = json.optString("name");
			String avatarurl = json.optString("avatar");
			if (avatarurl.length() > 0) {
				avatar = WebMgr.composeAvatarPath(avatarurl);
			}
			globalkey = json.optLong("globalkey");
		}
	}

	/**
	 * Prefers the memo nickname when it is non-empty, else name: an empty memo with name "abc"
	 * returns "abc".
	 */
	public String getDispName() {
		if (null != memo && memo.length() > 0) {
			return memo;
		}
		return name;
	}

	/**
	 * Builds a default User and sets only globalkey, so every other field holds the initDefault
	 * value.
	 */
	public static User userWithGlobalKey(long gk) {
		User u = new User();
		u.globalkey = gk;
		return u;
	}

}
