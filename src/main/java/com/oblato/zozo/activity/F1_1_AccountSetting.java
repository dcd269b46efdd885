package com.oblato.zozo.activity;

import android.content.DialogInterface;
import android.widget.TextView;

import com.oblato.zozo.R;
import com.oblato.zozo.manager.SettingMgr;
import com.oblato.zozo.model.Login;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * Account and security, from Settings: the bound phone and the account id, and changing the
 * login password. The password is changed by the SMS reset, which ends on the login screen, so the
 * account is logged out first.
 */
@EActivity(R.layout.f1_1_activity_account_setting)
public class F1_1_AccountSetting extends BackActivity {

	@ViewById
	TextView phoneValue;
	@ViewById
	TextView jxidValue;

	@AfterViews
	void init() {
		getSupportActionBar().setTitle(R.string.title_activity_account_setting);
		Login login = Login.instance();
		phoneValue.setText(login.phone);
		jxidValue.setText(login.jxid);
	}

	@Click
	void modifyPassword() {
		showDialog(getString(R.string.dlg_title_hint), getString(R.string.account_modify_password_hint),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SettingMgr.instance(F1_1_AccountSetting.this).actionLogout(0, "");
						A4_ResetPwdActivity_.intent(F1_1_AccountSetting.this).start();
						finish();
					}
				});
	}
}
