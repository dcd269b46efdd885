/*
 * Lets the user finish a password reset by entering an SMS code and a new password twice, checking
 * the code through SMSSDK and then posting the reset to the server. init fills the Register from
 * the launch extras and at once offers to send the code. SMSSDK callbacks are relayed as Messages
 * to handler. Only a successful code submission reaches doWebResetPwd, which transforms the
 * password, builds the check value and sends the request. The countdown field and timerHandler
 * keep the resend button disabled for 90 seconds after each send.
 */
package com.oblato.zozo.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.oblato.zozo.R;
import com.oblato.zozo.common.enter.SimpleTextWatcher;
import com.oblato.zozo.interf.WebMgrCompletion;
import com.oblato.zozo.manager.WebMgr;
import com.oblato.zozo.model.Register;
import com.oblato.zozocrypt.ZzcryptWrapper;
import com.loopj.android.http.RequestParams;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;
import org.json.JSONObject;

@EActivity(R.layout.a4_1_activity_reset_pwd_next)
public class A4_1_ResetPwdNextActivity extends BackActivity {

	@ViewById
	EditText captcha;
	@ViewById
	EditText newPassword;
	@ViewById
	EditText confirmPassword;
	@ViewById
	Button nextButton;
	@ViewById
	Button sendCaptcha;
	
	
	@Extra
	String phonenum;
	@Extra
	String resetPwdSession;
	
	
	private Register register;
	/**
	 * Seconds left before the code can be resent; 0 when no countdown is running.
	 */
	private int countdown = 0;
	private final int SMSCODECOUNTDOWN = 90;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		SMSSDK.initSDK(this, "YOUR_SMSSDK_APP_KEY",
				"YOUR_SMSSDK_APP_SECRET", true);

		EventHandler eventHandler = new EventHandler() {
			@Override
			public void afterEvent(int event, int result, Object data) {

				// The SDK result is copied into a Message and posted to handler, so the toasts and
				// view changes in handleMessage run on the thread that created handler.
				Message m = new Message();
				m.arg1 = event;
				m.arg2 = result;
				m.obj = data;
				handler.sendMessage(m);
			}
		};
		SMSSDK.registerEventHandler(eventHandler);
	}
	
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			
			int event = msg.arg1;
			int result = msg.arg2;
			Object data = msg.obj;
			
			// Dispatch is on the event type; a successful code submission is the only case that
			// goes on to the server request.
			if (result == SMSSDK.RESULT_COMPLETE) 
			{
				if(event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE)
				{
					doWebResetPwd();
				}
				else if(event == SMSSDK.EVENT_GET_VERIFICATION_CODE)
				{
					Toast.makeText(A4_1_ResetPwdNextActivity.this, "验证码已经发送", Toast.LENGTH_SHORT).show();
					hideDialogLoading();
				}
				else if(event == SMSSDK.EVENT_GET_SUPPORTED_COUNTRIES)
				{
					hideDialogLoading();
				}
			} 
			else 
			{
				if(event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE)
				{
					Toast.makeText(A4_1_ResetPwdNextActivity.this, "验证码错误,请输入正确的验证码", Toast.LENGTH_SHORT).show();
					hideDialogLoading();
					// Re-enables Next so the user can correct the code; the return skips the
					// generic error parsing below.
					nextButton.setEnabled(true);
					return;
				}
				else if(event == SMSSDK.EVENT_GET_VERIFICATION_CODE)
				{
					Toast.makeText(A4_1_ResetPwdNextActivity.this, "验证码发送失败,请稍候重试", Toast.LENGTH_SHORT).show();
				}
				else if(event == SMSSDK.EVENT_GET_SUPPORTED_COUNTRIES)
				{
					// no toast when loading the country list fails
				}
				else
				{
					Toast.makeText(A4_1_ResetPwdNextActivity.this, "验证码错误,请退出后重试.", Toast.LENGTH_SHORT).show();
				}
				
				hideDialogLoading();
				nextButton.setEnabled(true);

				// The error Throwable's message is read as JSON; a non-empty "detail" is shown
				// directly, otherwise "status" picks a string resource, e.g. status 500 looks up
				// "smssdk_error_desc_500". A missing status reads as 0 and picks the network error
				// text. If the message is not JSON, the catch ends handling after the earlier
				// toast.
				try 
				{
					((Throwable) data).printStackTrace();
					Throwable throwable = (Throwable) data;
					JSONObject object = new JSONObject(throwable.getMessage());
					String des = object.optString("detail");
					int status = object.optInt("status");
					if (!des.isEmpty()) 
					{
						Toast.makeText(A4_1_ResetPwdNextActivity.this, des, Toast.LENGTH_SHORT).show();
					} 
					else 
					{
						int resId;
						if (status >= 400) 
						{
							resId = com.mob.tools.utils.R.getStringRes(
									A4_1_ResetPwdNextActivity.this, "smssdk_error_desc_" + status);
						} 
						else 
						{
							resId = com.mob.tools.utils.R.getStringRes(
									A4_1_ResetPwdNextActivity.this, "smssdk_network_error");
						}
						// getStringRes gives 0 or less when no resource has that name, so no extra
						// toast is shown then.
						if (resId > 0) 
						{
							Toast.makeText(A4_1_ResetPwdNextActivity.this, resId,
									Toast.LENGTH_SHORT).show();
						}
					}
				} 
				catch (Exception e) 
				{
				}
			}
		}
	};
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		// Stops SMSSDK callbacks from reaching this activity after it is destroyed.
		SMSSDK.unregisterAllEventHandler();
		// A tick still posted on timerHandler will then see countdown at or below 0 and stop
		// rescheduling.
		countdown = 0;
		hideDialogLoading();
	}
	
	@AfterViews
	void init()
	{
		register = new Register();
		captcha.addTextChangedListener(textWatcher);
		newPassword.addTextChangedListener(textWatcher);
		confirmPassword.addTextChangedListener(textWatcher);
		updateNextButton();
		// Filled after views are injected, since sendCaptcha below reads register.phone.
		register.phone = this.phonenum;
		register.resetPwdSession = this.resetPwdSession;
		
		sendCaptcha();
	}
	
	/**
	 * Next is enabled only while all three fields are non-empty; lengths and matching are checked
	 * in nextButton.
	 */
	private void updateNextButton()
	{
		if(captcha.getText().length()==0)
			nextButton.setEnabled(false);
		else if(newPassword.getText().length()==0)
			nextButton.setEnabled(false);
		else if(confirmPassword.getText().length()==0)
			nextButton.setEnabled(false);
		else
			nextButton.setEnabled(true);
	}
	
	@Click(R.id.sendCaptcha)
	void sendCaptcha()
	{
		// The same country code is passed to submitVerificationCode, so the sent code and the
		// checked code refer to one number.
		final String code = "86";
		String msg = String.format("我们将发送验证码短信到这个号码:%s %s", code, register.phone);
		
		showDialog("提示", msg, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				SMSSDK.getVerificationCode(code, register.phone);
				showDialogLoading("正在发送验证码");
		
				sendCaptcha.setEnabled(false);
				sendCaptcha.setText(String.valueOf(SMSCODECOUNTDOWN) + "秒重新发送");
				countdown = SMSCODECOUNTDOWN;
				// The first tick comes after one second; with 90 the button reads 90, then 89,
				// down to 1, and re-enables when the count reaches 0.
				timerHandler.postDelayed(timerRunable, 1000);
			}
		});
	}
	
	Runnable timerRunable = new Runnable() {
		@Override
		public void run() 
		{
			// Reschedules itself every second while the count is positive.
			countdown --;
			if(countdown>0)
			{
				sendCaptcha.setText(String.valueOf(countdown) + "秒重新发送");
				timerHandler.postDelayed(timerRunable, 1000);
			}
			else
			{
				sendCaptcha.setText("重新发送");
				sendCaptcha.setEnabled(true);
			}
		}
	};
	
	Handler timerHandler = new Handler();
	
	TextWatcher textWatcher = new SimpleTextWatcher(){
		@Override
		public void afterTextChanged(Editable s) {
			updateNextButton();
		}
	};
	
	@Click
	void nextButton()
	{
		String session = captcha.getText().toString().trim();
		String newpwd = newPassword.getText().toString().trim();
		String confpwd = confirmPassword.getText().toString().trim();
		
		// Checks run in order: a code shorter than 4 characters, then mismatched passwords, then a
		// trimmed length outside 6 to 64; a matching 5-character password is still rejected.
		if(session.length()<4)
		{
			showMiddleToast("欢迎使用掌信，请输入验证码");
			return;
		}
		if(!newpwd.equals(confpwd))
		{
			showMiddleToast("两次输入的密码不一致");
			return;
		}
		if(newpwd.length()<6 || newpwd.length() > 64)
		{
			showMiddleToast("欢迎使用掌信，密码长度需为6-64位");
			return;
		}
		
		register.captcha = session;
		register.passwd = newpwd;
		
		showDialogLoading("正在提交信息");
		// The verdict comes back through handler as EVENT_SUBMIT_VERIFICATION_CODE; Next stays
		// disabled until that path or the server reply re-enables it.
		SMSSDK.submitVerificationCode("86", register.phone, register.captcha);
		nextButton.setEnabled(false);
	}
	
	private void doWebResetPwd()
	{
		// hash(hash(password) + key)
		String b4 = register.passwd;
		// The plaintext is kept in b4 because register.passwd is overwritten with the transformed
		// value, and each failure branch puts the plaintext back.
		String md5 = ZzcryptWrapper.instance().make_crypt_ec_m(register.passwd);
		String passwordSrc = String.format("%s%s", md5, "YOUR_PRIVATE_KEY");
		String b_final = ZzcryptWrapper.instance().make_crypt_ec_m(passwordSrc);
		register.passwd = b_final;
		
		// check value: 16 chars of hash(hash(session.captcha.phone) + key)
		String f = String.format("%s.%s.%s", register.resetPwdSession, register.captcha, register.phone);
		String g1 = String.format("%s%s", ZzcryptWrapper.instance().make_crypt_ec_m(f), "YOUR_PRIVATE_KEY");
		String g = ZzcryptWrapper.instance().make_crypt_ec_m(g1);
		// Takes characters 8 through 23 of the final value, so that value must be at least 24
		// characters long.
		String d = g.substring(8, 8+16);
		
		RequestParams RS = new RequestParams();
		// Type 2 marks the final reset step; the first screen sends type 1 for the same endpoint.
		RS.put("type", 2);
		RS.put("phone", register.phone);
		RS.put("yzm", register.captcha);
		RS.put("check", d);
		RS.put("password", register.passwd);
		
		WebMgr.instance().request_resetpwd(RS, new WebMgrCompletion(){
			
			@Override
			public void parseJson(JSONObject json, int error) 
			{
				// The button and loading dialog are reset on every reply, success or failure.
				nextButton.setEnabled(true);
				hideDialogLoading();
				
				if(error==0)
				{
					int status = json.optInt("status");
					Log.d("[ZOZO]", "重置密码json="+json.toString());
					if(status==1)
					{
						showMiddleToast(R.string.error_resetpwd_phone_success);
						// CLEAR_TOP removes activities above an existing login screen, and finish
						// closes this one.
						Intent intent=new Intent(A4_1_ResetPwdNextActivity.this,A1_LoginActivity_.class);  
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
						finish();
						Log.d("[ZOZO]", "修改密码成功");
					}
					else
					{
						// Status 100 and 404 get their own messages; any other status shows the
						// network error.
						if(status == 100)
						{
							register.passwd = b4;
							showMiddleToast(R.string.error_resetpwd_phone_notexist);
						} 
						else if(status == 404)
						{
							register.passwd = b4;
							showMiddleToast(R.string.error_notauth);
						}
						else
						{
							register.passwd = b4;
							showMiddleToast(R.string.error_network_error);
						}
					}
				}
				else
				{
					register.passwd = b4;
					showMiddleToast(R.string.error_network_error);
				}
			}
			
			@Override
			public void done() {
			}
			
		});
		
	}
}
