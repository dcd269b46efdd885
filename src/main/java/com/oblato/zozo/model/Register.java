/*
 * Collects sign-up input and builds request parameters for registering, for checking a phone
 * number and for the phone step of a password reset. checkValid reports the first invalid field.
 */
package com.oblato.zozo.model;

import com.oblato.zozo.manager.SettingMgr;
import com.loopj.android.http.RequestParams;

import java.io.Serializable;

public class Register implements Serializable{
	
	public int sex = 0;
	public int area = 0;
	public String phone = "";
	public String passwd = "";
	public String captcha = "";// 验证码的值
	public String name = "";
	public String referee = "";
	public String resetPwdSession;

	// 用于注册
	public RequestParams toParams() {
		RequestParams p = new RequestParams();
		p.put("type", "register");
		p.put("phone", phone);// 手机号
		p.put("password", passwd);
		p.put("captcha", captcha);// 验证码
		p.put("name", name);
		p.put("referee", referee);// 介绍人
		p.put("logintype", 2);// 登陆说明码(用来判断自动登陆还是手动登陆，1:自动登陆，2:手动登陆)
		p.put("devtype", 2);// 设备类型(android=2)
		p.put("devid", SettingMgr.instance(null).uuid());
		p.put("sex", sex);
		p.put("area", area);

		return p;
	}

	public RequestParams toCheckPhoneParams() {
		RequestParams p = new RequestParams();
		p.put("type", "checkphone");
		p.put("phone", phone);

		return p;
	}

	// 重置密码校验手机号码 reset password
	public RequestParams toResetPwdCheckPhoneParams() {
		RequestParams p = new RequestParams();
		// Unlike the other builders, this one sends type as the number 1 rather than a name
		// string.
		p.put("type", 1);
		p.put("phone", phone);

		return p;
	}

	/**
	 * check data valid
	 */
	public int checkValid() {
		// Checks run in order and return the first failure: 1 for a captcha under 4 characters, 2
		// for a password outside 6 to 64 characters, 3 for an empty name, and otherwise 0. E.g.
		// captcha "12" with password "abc" returns 1.
		if (captcha.length() < 4) {
			return 1;
		}
		if ((passwd.length() < 6) || (passwd.length() > 64)) {
			return 2;
		}
		if (name.length() <= 0) {
			return 3;
		}
		return 0;
	}
}
