/*
 * Holds the session state of the logged-in user in one eagerly created instance and turns it into
 * login request parameters. toLoginParams picks which identifier to send. The company, tweet-like
 * and smart-match objects are created lazily on first access; the company and smart-match objects
 * are also loaded from disk. doXServerLogout must run before doWebServerLogout, because the latter
 * zeroes the globalkey that the former sends.
 */
package com.oblato.zozo.model;

import com.oblato.zozo.ZozoApp;
import com.oblato.zozo.common.Helper;
import com.oblato.zozo.manager.SettingMgr;
import com.oblato.zozo.manager.XFrameMgr;
import com.oblato.zozo.model.Home.SmartMatchBuf;
import com.oblato.zozo.model.Setting.NewlyLoginSetting;
import com.oblato.zozo.model.Setting.TweetLikeMgr;
import com.loopj.android.http.RequestParams;

public class Login {
	public final static int LT_AUTO = 1;
	public final static int LT_MANUAL = 2;

	private static Login inst = new Login();

	public byte deviceType = 2;
	public static Login instance() {
		return inst;
	}
	/**
	 * The three builders differ only in type and identifier key. Each sends logintype 1 for
	 * automatic or 2 for manual, devtype 2, the device uuid, the app version string and md5pwd.
	 */
	public RequestParams toByPhoneParams(boolean bauto) {
		RequestParams p = new RequestParams();
		p.put("type", "loginbyphone");
		p.put("phone", phone);
		int logintype = bauto ? LT_AUTO : LT_MANUAL;// 自动登录或手动登录
		p.put("logintype", logintype);
		p.put("devtype", 2);
		p.put("devid", SettingMgr.instance(null).uuid());
		p.put("softver", Helper.getVersionString(ZozoApp.getInstance()
				.getApplicationContext()));
		p.put("password", md5pwd);
		return p;
	}

	public RequestParams toByGKParams(boolean bauto) {
		RequestParams p = new RequestParams();
		p.put("type", "loginbyglobalkey");
		p.put("globalkey", globalkey);
		int logintype = bauto ? LT_AUTO : LT_MANUAL;
		p.put("logintype", logintype);
		p.put("devtype", 2);
		p.put("devid", SettingMgr.instance(null).uuid());
		p.put("softver", Helper.getVersionString(ZozoApp.getInstance()
				.getApplicationContext()));
		p.put("password", md5pwd);
		return p;
	}
	
	public RequestParams toByJXIDParams(boolean bauto) {
		RequestParams p = new RequestParams();
		p.put("type", "loginbyjxid");
		p.put("jxid", jxid);
		int logintype = bauto ? LT_AUTO : LT_MANUAL;
		p.put("logintype", logintype);
		p.put("devtype", 2);
		p.put("devid", SettingMgr.instance(null).uuid());
		p.put("softver", Helper.getVersionString(ZozoApp.getInstance()
				.getApplicationContext()));
		p.put("password", md5pwd);
		return p;
	}

	/**
	 * Priority is globalkey, then phone, then jxid. E.g. globalkey 0, an empty phone and jxid "a1"
	 * build the jxid request; with none of them set, the result is null.
	 */
	public RequestParams toLoginParams(boolean bauto) {
		return globalkey > 0 ? toByGKParams(bauto) :
			(phone != null && phone.length() > 0) ? toByPhoneParams(bauto) : 
				(jxid != null && jxid.length() > 0) ? toByJXIDParams(bauto) : null;
	}

	public String phone;
	public long globalkey;
	public User curLoginUser;
	public String md5pwd;
	public String websession;
	public String jxid;
	private Company company;
	private TweetLikeMgr tweetLikeMgr;
	
	public Company getCompany() {
		// Created and loaded from disk on the first call, and again after doWebServerLogout clears
		// it.
		if (company == null) {
			company = new Company();
			company.loadFromDisk();
		}
		return company;
	}
	public void setCompany(Company c) {
		company = c;
	}

	// 点赞管理
	public TweetLikeMgr tweetLikeMgr() {
		if (tweetLikeMgr == null) {
			tweetLikeMgr = new TweetLikeMgr();
		}
		return tweetLikeMgr;
	}

	/**
	 * 更新数据
	 */
	public void updateValue(NewlyLoginSetting setting) {
		globalkey = setting.globalkey;
		phone = setting.phone;
		md5pwd = setting.password;
		jxid = setting.jxid;
		websession = setting.websession;
	}

	public void doXServerLogout() {
		XFrameMgr.instance(null).doLogout(globalkey);
	}

	/**
	 * Only session objects are cleared. phone, md5pwd, jxid and websession survive, so a later
	 * toLoginParams with a phone set builds the phone request.
	 */
	public void doWebServerLogout() {
		globalkey = 0;
		curLoginUser = null;
		company = null;
		tweetLikeMgr = null;
		smartmatchBuf = null;
	}
	
	private SmartMatchBuf smartmatchBuf;
	
	public SmartMatchBuf smartmatchBuf() {
		if(smartmatchBuf == null) {
			smartmatchBuf = new SmartMatchBuf();
			smartmatchBuf.loadFromDisk();
			smartmatchBuf.loadFilterFromDisk();
		}
		return smartmatchBuf;
	}
}
