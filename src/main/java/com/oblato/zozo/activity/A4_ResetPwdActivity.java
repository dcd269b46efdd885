/*
 * Starts a password reset: the user enters a phone number, which is checked locally and then sent
 * to the server as a type 1 reset request. When the server answers with status 1 and fewer than 5
 * SMS sends are recorded, the phone and the returned "data" string open A4_1_ResetPwdNextActivity
 * as its phonenum and resetPwdSession.
 */
package com.oblato.zozo.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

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
import org.androidannotations.annotations.ViewById;
import org.json.JSONObject;

@EActivity(R.layout.a4_activity_reset_pwd)
public class A4_ResetPwdActivity extends BackActivity 
{

	@ViewById
	EditText editName;
	@ViewById
	Button nextButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}
	
	@AfterViews
	void init()
	{
		editName.addTextChangedListener(textWatcher);
		updateNextButton();
	}
	
	TextWatcher textWatcher = new SimpleTextWatcher(){
		@Override
		public void afterTextChanged(Editable s) {
			updateNextButton();
		}
	};
	
	/**
	 * Any non-empty text enables Next; the phone format is only checked on click.
	 */
	private void updateNextButton()
	{
		if(editName.getText().length()==0)
			nextButton.setEnabled(false);
		else
			nextButton.setEnabled(true);
	}
	
	@Click
	void nextButton()
	{
		final String phone = editName.getText().toString().trim();
		// An invalid number shows a dialog and sends no request.
		if(!Helper.isMobileNumber(phone))
		{
			showDialog(getString(R.string.dlg_title_hint),
					getString(R.string.login_wrong_phonenum),
					null,
					null,
					getString(R.string.btn_dialog_common), null);
			return;
		}
		
		// The progress bar and disabled button block repeat submissions until parseJson runs.
		showProgressBar(true);
		nextButton.setEnabled(false);
		
		RequestParams RS = new RequestParams();
		RS.put("type", 1);
		RS.put("phone", phone);
		
		WebMgr.instance().request_resetpwd(RS, new WebMgrCompletion(){
			
			@Override
			public void parseJson(JSONObject json, int error) {
				nextButton.setEnabled(true);
				showProgressBar(false);
				
				if(error==0)
				{
					int status = json.optInt("status");
					if(status==1)
					{
						// The SMS count is checked only after the server accepts the number; at 5
						// or more the user stays on this screen.
						int smscount = SettingMgr.instance(null).captchaSMSTimes;
						if(smscount>=5)
						{
							showMiddleToast(R.string.error_register_exceed_max_smscount);
						}
						else
						{
							// optString gives an empty string when "data" is absent, and that is
							// passed on as the session.
							String retData = json.optString("data");
							
							gotoResetPwdNextVC(phone, retData);
						}
						
					}
					else
					{
						if(status == 100)
						{
							showMiddleToast(R.string.error_resetpwd_phone_not_register);
						}
						else
						{
							showMiddleToast(R.string.error_network_error);
						}
					}
				}
				else
				{
					showMiddleToast(R.string.error_network_error);
				}
			}
			
			@Override
			public void done() {
			}
			
		});
		
		
	}
	
	private void gotoResetPwdNextVC(String phonenum, String session)
	{
		// The generated builder sets the @Extra fields of the next activity.
		A4_1_ResetPwdNextActivity_.intent(this).phonenum(phonenum).resetPwdSession(session).start();
	}
	
}
