/*
 * Lets the user enter a new password twice and returns it to the caller. The caller receives it in
 * the result intent under EXTRA_PWDVALUE, together with the unchanged `edittag` under
 * EXTRA_EDITTAGVALUE. Submission happens only when passwordFormatError finds no problem.
 */
package com.oblato.zozo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.oblato.zozo.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.a3_activity_password)
@OptionsMenu(R.menu.set_password)
public class A3_PasswordActivity extends BackActivity {
	
	public static final String EXTRA_PWDVALUE = "passwd";
	public static final String EXTRA_EDITTAGVALUE = "edittag";
	
	@Extra
	String pwdTitle;
	/**
	 * Passed back untouched, so the caller can tell which edit this result belongs to.
	 */
	@Extra
	long edittag;
	@ViewById
	TextView newPassword;
	@ViewById
	TextView confirmPassword;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@AfterViews
	void initView(){
		// The default title is replaced only when a non-empty one is supplied.
		if (pwdTitle != null && pwdTitle.length() > 0){
			getSupportActionBar().setTitle(pwdTitle);
		}
	}
	
	@OptionsItem
	void submit(){
		// Both values are trimmed, so surrounding spaces count toward neither the length nor the
		// match.
		String newPwd = newPassword.getText().toString().trim();
	    String confirmPwd = confirmPassword.getText().toString().trim();
	    if (!passwordFormatError(newPwd, confirmPwd)){
	    	Intent intent = new Intent();
	    	intent.putExtra(EXTRA_PWDVALUE, newPwd);
	    	intent.putExtra(EXTRA_EDITTAGVALUE, edittag);
	    	setResult(RESULT_OK, intent);
			finish();
	    }
	}
	/**
	 * Returns true at the first failing check and shows its toast. The checks run in order: empty
	 * new, empty confirm, mismatch, fewer than 6 characters, more than 64. For example, "abc12" in
	 * both fields has length 5, so the result is true.
	 */
	boolean passwordFormatError(String newPwd, String confirmPwd) {
        boolean formatError = true;
        if (TextUtils.isEmpty(newPwd)) {
            showMiddleToast("密码不能为空");
        } else if (TextUtils.isEmpty(confirmPwd)) {
            showMiddleToast("确认密码不能为空");
        } else if (!newPwd.equals(confirmPwd)) {
            showMiddleToast("两次密码输入不一致");
        } else if (newPwd.length() < 6) {
            showMiddleToast("密码不能少于6位");
        } else if (newPwd.length() > 64) {
            showMiddleToast("密码不能大于64位");
        } else {
            formatError = false;
        }
        return formatError;
	}
}
