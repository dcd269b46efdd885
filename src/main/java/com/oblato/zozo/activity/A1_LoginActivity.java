/*
 * Shows the login form, prefilled with the phone from the Login singleton or, if that is empty,
 * from the last login saved in SettingMgr, and shows the saved avatar from its local file. The
 * login button is enabled only while both fields hold text. A click checks the phone and password
 * locally, hashes the password twice, fills the Login singleton and calls WebMgr.request_login. On
 * success SettingMgr records the reply, ZozoApp runs its login setup and MainActivity starts in a
 * fresh task. On failure WebMgr.webState is reset, except for status 10000, and a toast names the
 * cause; Back leaves the app.
 */
package com.oblato.zozo.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.oblato.zozo.R;
import com.oblato.zozo.WebConst;
import com.oblato.zozo.ZozoApp;
import com.oblato.zozo.common.Helper;
import com.oblato.zozo.common.enter.SimpleTextWatcher;
import com.oblato.zozo.interf.WebMgrCompletion;
import com.oblato.zozo.manager.MsgMgr;
import com.oblato.zozo.manager.SettingMgr;
import com.oblato.zozo.manager.WebMgr;
import com.oblato.zozo.manager.XFrameMgr;
import com.oblato.zozo.model.Login;
import com.oblato.zozocrypt.ZzcryptWrapper;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;
import org.json.JSONObject;

import java.io.File;

/**
 * Login by phone and password. Reached from the start screen (no saved account), after a logout or
 * kick-out (extras "reason" and "hintText") and after a password reset.
 */
@EActivity(R.layout.a1_activity_login)
public class A1_LoginActivity extends BaseActivity {

	@Extra("reason")
	int reason;
	/**
	 * When non-empty, init shows it once in a hint dialog after the views exist.
	 */
	@Extra("hintText")
	String hintText;

	@ViewById
	ImageView avatar;
	@ViewById
	EditText editPhone;
	@ViewById
	EditText editPassword;
	@ViewById
	Button loginButton;

	@AfterViews
	void init() {
		// A logout leaves the old main screen under this one; it belongs to the old session.
		MainActivity main = MainActivity.getMainActivity();
		if (main != null) {
			main.finish();
		}

		String phone = Login.instance().phone;
		// An empty phone in the live Login counts as missing, so the last saved login fills in; if
		// both are null the field stays empty.
		if (phone == null || phone.length() == 0) {
			phone = SettingMgr.instance(this).newlyLogin.phone;
		}
		if (phone != null) {
			editPhone.setText(phone);
			// Puts the cursor after the last digit so typing continues the number.
			editPhone.setSelection(phone.length());
		}
		showAvatar();

		// One watcher serves both fields, so any edit re-evaluates the button.
		editPhone.addTextChangedListener(textWatcher);
		editPassword.addTextChangedListener(textWatcher);
		// Called once here because the setText above ran before the watcher was attached and so
		// did not trigger it.
		updateLoginButton();

		if (hintText != null && hintText.length() > 0) {
			showDialog(getString(R.string.dlg_title_hint), hintText, null, null,
					getString(R.string.btn_dialog_common), null);
		}
	}

	/**
	 * Only a positive avatargk is looked up; a null path, a missing file or an undecodable image
	 * leaves the layout's default image.
	 */
	private void showAvatar() {
		long avatargk = SettingMgr.instance(this).newlyLogin.avatargk;
		if (avatargk > 0) {
			String path = MsgMgr.instance(this).getLocalAvatarPath(avatargk);
			if (path != null && new File(path).exists()) {
				Bitmap bitmap = BitmapFactory.decodeFile(path);
				if (bitmap != null) {
					avatar.setImageBitmap(bitmap);
				}
			}
		}
	}

	TextWatcher textWatcher = new SimpleTextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
			updateLoginButton();
		}
	};

	private void updateLoginButton() {
		// Only emptiness is checked here; the phone format and password length are checked on
		// click.
		loginButton.setEnabled(editPhone.getText().length() > 0 && editPassword.getText().length() > 0);
	}

	@Click
	void loginButton() {
		// The phone is trimmed but the password is not, so spaces count toward its length; for
		// example a 5-character password gets the length dialog and no request is sent.
		String phone = editPhone.getText().toString().trim();
		String passwd = editPassword.getText().toString();
		if (!Helper.isMobileNumber(phone)) {
			showDialog(getString(R.string.dlg_title_hint), getString(R.string.login_wrong_phonenum),
					null, null, getString(R.string.btn_dialog_common), null);
			return;
		}
		if (passwd.length() < 6 || passwd.length() > 64) {
			showDialog(getString(R.string.dlg_title_hint), getString(R.string.error_register_passwordlen),
					null, null, getString(R.string.btn_dialog_common), null);
			return;
		}

		// Hashed as at registration, so the server and the IM login see the same value.
		String md5pwd = ZzcryptWrapper.instance().make_crypt_ec_m(passwd);
		// The second pass hashes the first hash joined with a fixed salt string, and only that
		// second result is kept.
		md5pwd = ZzcryptWrapper.instance().make_crypt_ec_m(String.format("%s%s", md5pwd, "YOUR_PASSWORD_SALT"));

		Login login = Login.instance();
		// The key is zeroed before the manual login starts, so no key from an earlier session
		// stays in the singleton.
		login.globalkey = 0;
		login.phone = phone;
		login.md5pwd = md5pwd;
		XFrameMgr.instance(this).loginByManual = true;

		// Disabled while the request runs so a second tap cannot send another login; parseJson
		// re-enables it through updateLoginButton.
		loginButton.setEnabled(false);
		showProgressBar(true, R.string.login_logining);
		WebMgr.instance().request_login(login.toLoginParams(false), new WebMgrCompletion() {
			@Override
			public void parseJson(JSONObject json, int error) {
				// The spinner and button are restored before any branch, so every outcome below
				// leaves them reset.
				showProgressBar(false);
				updateLoginButton();
				// A nonzero error means there is no usable reply, so json is not read.
				if (error != 0) {
					WebMgr.instance().webState = 0;
					showMiddleToast(R.string.error_network_error);
					return;
				}
				// optInt gives 0 when the reply has no status field.
				int status = json.optInt("status");
				Log.d("[ZOZO]", "A1_LoginActivity login status=" + status);
				if (status == WebConst.Error_webrequest_ok) {
					onLoginSuccess(json);
					return;
				}
				// A login already under way (10000) keeps its state; any refusal ends this one.
				if (status != WebConst.Error_local_already_call_login) {
					WebMgr.instance().webState = 0;
				}
				// Statuses not listed fall through to the generic network-error toast.
				switch (status) {
				case WebConst.Error_user_notfound:
					showMiddleToast(R.string.login_user_notfound);
					break;
				case WebConst.Error_password_error:
					showMiddleToast(R.string.login_password_error);
					break;
				case WebConst.Error_version_toolow:
					showMiddleToast(R.string.login_version_toolow);
					break;
				case WebConst.Error_local_already_call_login:
					showMiddleToast(R.string.login_already_logining);
					break;
				default:
					showMiddleToast(R.string.error_network_error);
					break;
				}
			}

			@Override
			public void done() {
			}
		});
	}

	/**
	 * SettingMgr stores the reply before loginInit runs; MainActivity then starts with NEW_TASK
	 * and CLEAR_TASK, which empties the task, and finish ends this screen as well.
	 */
	private void onLoginSuccess(JSONObject json) {
		SettingMgr.instance(this).onLoginSuccess(json);
		ZozoApp.getInstance().loginInit();
		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}

	@Click
	void registerLabel() {
		A2_RegisterActivity_.intent(this).start();
	}

	@Click
	void forgotPassword() {
		A4_ResetPwdActivity_.intent(this).start();
	}

	@Override
	public void onBackPressed() {
		// Nothing under the login screen belongs to a logged-in session: leave the app.
		finishAffinity();
	}
}
