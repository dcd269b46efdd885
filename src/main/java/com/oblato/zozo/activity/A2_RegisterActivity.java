/*
 * Runs the first registration step. It collects a phone number, enables the register button only
 * while the field is non-empty, checks the format locally and asks the server, with
 * type=checkphone, whether the number may register. On success it opens A2_2_RegSubmitActivity for
 * a result, and that result decides whether this screen closes too. Links open the terms screen
 * and password reset.
 */
package com.oblato.zozo.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.oblato.zozo.R;
import com.oblato.zozo.common.Helper;
import com.oblato.zozo.common.enter.SimpleTextWatcher;
import com.oblato.zozo.interf.WebMgrCompletion;
import com.oblato.zozo.manager.SettingMgr;
import com.oblato.zozo.manager.WebMgr;
import com.loopj.android.http.RequestParams;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.ViewById;
import org.json.JSONObject;

@EActivity(R.layout.a2_activity_register)
public class A2_RegisterActivity extends BackActivity {
	
    @ViewById
    EditText editName;
    @ViewById
    Button registerButton;
    @ViewById
    TextView licenseLabel;
    @ViewById
    TextView forgotpasswd;
    
    /**
     * Request code for the submit screen. resultRegiter receives the result under this code.
     */
    private final int RESULT_CLOSE = 100;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
    
    @Override
	protected void onDestroy() {
		super.onDestroy();
	}
    
    @AfterViews
    void init() {
        editName.addTextChangedListener(textWatcher);
        
        licenseLabel.setText(Html.fromHtml("点击立即体验，即表示同意<font color=\"#3bbd79\">《掌信服务条款》</font>"));
        forgotpasswd.setText(Html.fromHtml("已经注册?<font color=\"#3bbd79\">忘记密码点这里</font>"));
        
        getSupportActionBar().setTitle(R.string.title_activity_register);
        
        // Sets the initial button state, because the watcher fires only on later edits.
        updateRegisterButton();
    }
    
    @Click(R.id.licenseLabel)
    void licenseLabel(){
    	Intent intent = new Intent(this, A2_1_TermsActivity.class);
    	startActivity(intent); 
    }
    
    @Click(R.id.forgotpasswd)
	void forgotpasswd(){
    	A4_ResetPwdActivity_.intent(this).start();
	}
    
    TextWatcher textWatcher = new SimpleTextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
			updateRegisterButton();
		}
	};
	
	private void updateRegisterButton() {
		// Only emptiness is checked here; the phone format is checked on click.
		if (editName.getText().length() == 0) {
			registerButton.setEnabled(false);
		}else {
			registerButton.setEnabled(true);
		}
	}
	
	@Click(R.id.registerButton)
	void registerButton(){
		String phone = editName.getText().toString().trim();
		// An invalid format shows a dialog and sends no network request.
		if (Helper.isMobileNumber(phone)){
			showProgressBar(true);
			// The button stays disabled while the request is in flight, which blocks repeat
			// requests. The callback enables it again in every outcome.
			registerButton.setEnabled(false);
	    	RequestParams params = new RequestParams();
	    	params.put("type", "checkphone");
	    	params.put("phone", phone);
			WebMgr.instance().request_register(params, new WebMgrCompletion() {
				@Override
				public void parseJson(JSONObject json, int error) {
					registerButton.setEnabled(true);
					showProgressBar(false);
					if (error == 0) {
						int status = json.optInt("status"); 
						if (status == 1) {
			                // Status 1 means the phone is free, but a local count of 5 or more
			                // sent SMS codes still blocks the next step; a count of 4 passes.
			                if (SettingMgr.instance(null).captchaSMSTimes >= 5) {
			                	showMiddleToast(R.string.error_register_exceed_max_smscount);
							}else {
								gotoNextActivity();
							}
		                }else if(status == 101){
		                	// Status 101 means the number is already registered.
		                	showDialog("提示",getResources().getString(R.string.error_register_checkphone_exist),null,null,"知道了",null);
		                }else {
		                	showMiddleToast(R.string.error_network_error);
		                }
					}else{
						showMiddleToast(R.string.error_network_error);
					}
				}
				@Override
				public void done() {
				}
			});
		}else{
			showDialog(getString(R.string.dlg_title_hint),getString(R.string.login_register_wrong_phonenum),null,null,getString(R.string.btn_dialog_common),null);
		}
	}
    
    private void gotoNextActivity() {
    	Log.d("[ZOZO]", "A2_RegisterActivity -->gotoNextActivity");
        // hide the keyboard before opening the next screen
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editName.getWindowToken(), 0);
        String phone = editName.getText().toString().trim();
        
        // The phone is read again and trimmed, matching the value checked in registerButton.
        A2_2_RegSubmitActivity_.intent(this).regPhone(phone).startForResult(RESULT_CLOSE);
    }
    
    @OnActivityResult(RESULT_CLOSE)
	void resultRegiter(final int result){
    	Log.d("[ZOZO]", String.format("resultRegitersubmit = %d", result));
    	// Only RESULT_OK closes this screen. Any other code, including a back press, keeps it open
    	// so the number can be edited.
    	if (result == Activity.RESULT_OK){
			this.finish();
		}
	}
}
