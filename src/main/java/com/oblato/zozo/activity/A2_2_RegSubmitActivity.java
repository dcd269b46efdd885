/*
 * Runs the second registration step for a phone number passed in from the previous screen: it
 * sends an SMS code, collects the code, password, nickname, sex and city, and then registers the
 * account. The SMS SDK reports each result through an event handler that forwards it to the
 * main-thread `handler`, which drives the flow. A confirmed code starts the web registration in
 * doWebRegister, and success continues in onRegisterSucess. The shared `register` object gathers
 * every field before it is sent. A resend countdown on `timerHandler` keeps the send button
 * disabled while it runs.
 */
package com.oblato.zozo.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.external.pickerview.OptionsPickerView;
import com.oblato.zozo.R;
import com.oblato.zozo.ZozoApp;
import com.oblato.zozo.common.Helper;
import com.oblato.zozo.interf.WebMgrCompletion;
import com.oblato.zozo.manager.AddressMgr;
import com.oblato.zozo.manager.MsgMgr;
import com.oblato.zozo.manager.SettingMgr;
import com.oblato.zozo.manager.WebMgr;
import com.oblato.zozo.model.Register;
import com.oblato.zozocrypt.ZzcryptWrapper;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterExtras;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;
import org.json.JSONObject;

@EActivity(R.layout.a2_2_activity_reg_submit)
public class A2_2_RegSubmitActivity extends BackActivity {
	
	/**
	 * Injected from the launching intent. onCreate copies it into `register`, and it becomes the
	 * number the SMS code is sent to.
	 */
	@Extra
	String regPhone;
	private OptionsPickerView cityOptions;
	private Register register;
    /**
     * Seconds left before the resend button is enabled again; 0 means no countdown is running.
     */
    private int countdown = 0;
    /**
     * Length of the resend lockout in seconds; each tick of timerRunable is 1000 ms.
     */
    private final int SMSCODECOUNTDOWN = 90;
    
    @ViewById
    TextView areavalue;
    @ViewById
    TextView sexvalue;
    @ViewById
    EditText nickname;
    @ViewById
    EditText captcha;
    @ViewById
    EditText password;
    @ViewById
    Button sendCaptcha;
    @ViewById
    Button submitButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// `register` must exist before init() runs, because init() calls sendCaptcha(), which
		// reads register.phone.
		register = new Register();
		register.phone = regPhone;
		
		SMSSDK.initSDK(this, "YOUR_SMSSDK_APP_KEY", "YOUR_SMSSDK_APP_SECRET",true);
		// The callback only packs event, result and data into a Message (arg1, arg2, obj) for
		// `handler`, so views are touched only on the main thread, whatever thread the SDK calls
		// back on.
		EventHandler eh = new EventHandler(){
			public void afterEvent(int event, int result, Object data) {
				Message msg = new Message();
				msg.arg1 = event;
				msg.arg2 = result;
				msg.obj = data;
				handler.sendMessage(msg);
			}
		};
		SMSSDK.registerEventHandler(eh);
	}
	
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops SDK events from reaching `handler` once the screen is gone; this pairs with
        // registerEventHandler in onCreate.
        SMSSDK.unregisterAllEventHandler();
        countdown = 0;
        hideDialogLoading();
    }
    
    @AfterExtras
    public void initInject(){
    	Log.d("[ZOZO]", String.format("A2_2_RegSubmitActivity inject phone=%s", regPhone));
    }
    
    @AfterViews
    void init() {
        getSupportActionBar().setTitle(R.string.title_activity_register_submit);
        initCity();
        // The send confirmation opens as soon as the screen appears, so the first code is
        // requested only after the user agrees.
        sendCaptcha();
    }
    
    private void initCity(){
		cityOptions = new OptionsPickerView<String>(this);
		// These two lists are parallel: options2Items.get(i) holds the cities of province
		// options1Items.get(i), and the select listener depends on that index pairing.
		final ArrayList<String> options1Items = new ArrayList<String>();
		final ArrayList<ArrayList<AddressMgr.CityMapIndex>> options2Items = new ArrayList<ArrayList<AddressMgr.CityMapIndex>>();

		options1Items.addAll(AddressMgr.instance(this).firstLevelArray);
		for (String prov:options1Items){
			ArrayList<AddressMgr.CityMapIndex> l2array = new ArrayList<AddressMgr.CityMapIndex>();
			// Every province in firstLevelArray needs an entry in mapProv, because addAll is
			// called on the returned list.
			List<AddressMgr.CityMapIndex> cityArray = AddressMgr.instance(this).mapProv.get(prov);
			l2array.addAll(cityArray);
			options2Items.add(l2array);
		}

		cityOptions.setPicker(options1Items, options2Items,true);
		cityOptions.setTitle(getString(R.string.shifu_edit_citytype));
		cityOptions.setCyclic(false, false, false);
		cityOptions.setSelectOptions(0, 0, 0);
		cityOptions.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {

			@Override
			public void onOptionsSelect(int options1, int options2, int options3) {
				String prov = options1Items.get(options1);
				AddressMgr.CityMapIndex city = options2Items.get(options1).get(options2);
				register.area = city.lid;
				areavalue.setText(prov + " " + city.city);
				Log.d("[ZOZO]", "prov:"+prov+" city:"+city.city);
			}
		});
	}
    
    @Click(R.id.sendCaptcha)
    void sendCaptcha(){
    	// Shows country code 86 and the phone number. Nothing is sent unless the user confirms the
    	// dialog.
    	String msg = String.format("我们将发送验证码短信到这个号码:%s %s", "86", register.phone);
    	showDialog("提示", msg,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SMSSDK.getVerificationCode("86",register.phone);
		        showDialogLoading("正在发送验证码");
		        sendCaptcha.setEnabled(false);
		        // The label shows the full 90 at once, and the first tick comes one second later.
		        sendCaptcha.setText(SMSCODECOUNTDOWN + "秒重新发送");
		        countdown = SMSCODECOUNTDOWN;
		        timerHandler.postDelayed(timerRunable, 1000);
			}
		});
    }
    
    /**
     * Each run decrements the counter and reposts itself. Starting from 90, the label reads 89
     * after the first second. The run that takes the counter from 1 to 0 restores the label and
     * enables the button, 90 seconds after the send.
     */
    Runnable timerRunable = new Runnable() {
		@Override
		public void run() {
			countdown--;
            if (countdown > 0) {
                sendCaptcha.setText(countdown + "秒重新发送");
                timerHandler.postDelayed(timerRunable, 1000);
            } else {
                sendCaptcha.setText("重新发送");
                sendCaptcha.setEnabled(true);
            }
		}
	};
    
    @Click(R.id.sexvalue)
	void sexselect(){
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("性别").setItems(R.array.sexs, new DialogInterface.OnClickListener() {
        	@Override
            public void onClick(DialogInterface dialog, int which) {
        		// `which` is the index into R.array.sexs: 0 sets the first label and any other
        		// index sets the second. Picking the current entry again changes nothing.
        		if (register.sex != which){
        			register.sex = which;
        			if (which == 0){
        				sexvalue.setText("男");
        			}else{
        				sexvalue.setText("女");
        			}
        		}
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
        dialogTitleLineColor(dialog);
    }
    
    @Click(R.id.areavalue)
    void areaselect(){
    	cityOptions.show();
    }
    
    @Click
    void submitButton(){
    	// The fields are read fresh on every press. Because passwd is re-read from the field, a
    	// retry after a failure hashes the plaintext again, not the hash stored last time.
    	register.captcha = captcha.getText().toString();
    	register.passwd = password.getText().toString();
    	register.name = nickname.getText().toString();
    	register.referee = "";
    	// checkValid returns 1 for the captcha, 2 for the password length and 3 for the nickname.
    	// Any other value counts as valid and proceeds.
    	final int error = register.checkValid();
    	switch (error) {
    	case 1:
    		showDialog("提示",getResources().getString(R.string.error_register_captcha),null,null,"知道了",null);
    		break;
    	case 2:
    		showDialog("提示",getResources().getString(R.string.error_register_passwordlen),null,null,"知道了",null);
    		break;
    	case 3:
    		showDialog("提示",getResources().getString(R.string.error_register_nickname),null,null,"知道了",null);
    		break;
    	default:
    		// The password is hashed, then the hash is concatenated with a fixed suffix and hashed
    		// again. Only this second result is kept in register.passwd and sent.
    		String md5pwd = ZzcryptWrapper.instance().make_crypt_ec_m(register.passwd);
    		md5pwd = ZzcryptWrapper.instance().make_crypt_ec_m(String.format("%s%s", md5pwd,"YOUR_PASSWORD_SALT"));
    		register.passwd = md5pwd;
    		
            showDialogLoading("正在提交注册信息");
            // This only checks the code with the SMS service. Server registration starts in
            // `handler` when this event completes, and the loading dialog stays up until then.
            SMSSDK.submitVerificationCode("86", register.phone, register.captcha);
    		break;
    	}
    }
    
    private void doWebRegister(){
	    // Called only after the SMS code is verified. The loading dialog is hidden first in every
	    // outcome. Status 1 means success, 101 means the phone is already registered, and any
	    // other status or a transport error shows the network error.
	    WebMgr.instance().request_register(register.toParams(), new WebMgrCompletion() {
			@Override
			public void parseJson(JSONObject json, int error) {
				hideDialogLoading();
				if (error == 0) {
					int status = json.optInt("status"); 
					if (status == 1) {
						onRegisterSucess(json);
	                }else if(status == 101){
	                	showMiddleToast(R.string.error_register_checkphone_exist2);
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
    }
    
	//注册成功，登入初始化服务
    private void onRegisterSucess(JSONObject json){
    	// The order is: save the settings from the response, draw a local avatar, queue its
    	// upload, initialise login, open MainActivity and close this screen.
    	SettingMgr.instance(this).onRegisterSuccess(json, register);
    	// 生成头像并上传
		long globalkey = json.optLong("globalkey");
		// globalkey is read as a long and cast to int for makeAvatar, so values above the int
		// range wrap.
		Helper.makeAvatar(register.name, MsgMgr.instance(this).getLocalAvatarPath(globalkey), (int) globalkey);
		
		// The upload is posted on the main-thread handler, so it runs after this method, including
		// finish(), has returned.
		avatarHandler.post(new Runnable() {
			@Override
			public void run() {
				Log.i("[ZOZO]", "doUploadMyAvatar");
				MsgMgr.instance(A2_2_RegSubmitActivity.this).doUploadMyAvatar();
			}
		});
		// 登入服务初始化
		ZozoApp.getInstance().loginInit();
		// 跳转到主界面
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		this.finish();
    }
    
    /**
     * These handlers are created during field initialisation on the thread that builds the
     * activity, the main thread, so their runnables and messages run there.
     */
    Handler avatarHandler = new Handler();
    
    Handler timerHandler = new Handler();
    
    Handler handler = new Handler(){
        public void handleMessage(Message msg) {
        	super.handleMessage(msg);
        	
        	int event = msg.arg1;
    	    int result = msg.arg2;
    	    Object data = msg.obj;
    	    
    	    // On success, a verified code starts the web registration, and a sent code shows a
    	    // toast and hides the loading dialog.
    	    if (result == SMSSDK.RESULT_COMPLETE) {
    	    	if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
	    	    	doWebRegister();
    	    	}else if(event == SMSSDK.EVENT_GET_VERIFICATION_CODE){
    	    		Toast.makeText(A2_2_RegSubmitActivity.this, "验证码已经发送", Toast.LENGTH_SHORT).show();
    	    		hideDialogLoading();
    	    	}
    	    	else if (event ==  SMSSDK.EVENT_GET_SUPPORTED_COUNTRIES) {
    	    		hideDialogLoading();
    	    	}
    	    }else {
    	    	// On failure, the submit event gets a wrong-code toast and the send event gets a
    	    	// send-failed toast. The supported-countries event gets no generic toast, and any
    	    	// other event gets the default text. Every failure except submit then tries to
    	    	// read `data` as a Throwable whose message is JSON.
    	    	String errorTips = "验证码错误,请退出后重试.";
    	    	if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE){
    	    		errorTips = "验证码错误,请输入正确的验证码";
    	    		Toast.makeText(A2_2_RegSubmitActivity.this, errorTips, Toast.LENGTH_SHORT).show();
    	    		hideDialogLoading();
    	    		
    	    	}else{
        			if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
    	    	    	errorTips = "验证码发送失败,请稍候重试";
    	    	    	Toast.makeText(A2_2_RegSubmitActivity.this, errorTips, Toast.LENGTH_SHORT).show();
    	    		}else if (event !=  SMSSDK.EVENT_GET_SUPPORTED_COUNTRIES) {
    	    			Toast.makeText(A2_2_RegSubmitActivity.this, errorTips, Toast.LENGTH_SHORT).show();
    	    		}
    	    		hideDialogLoading();
    	    		try {
    	    			((Throwable)data).printStackTrace();
    	    			Throwable throwable = (Throwable)data;
    	    			JSONObject object = new JSONObject(throwable.getMessage());
    	    			String des = object.optString("detail");
    	    			int status = object.optInt("status");
    	    			// A non-empty detail is shown as is. Otherwise a status of 400 or above
    	    			// looks up resource "smssdk_error_desc_"+status (for example 468 gives
    	    			// smssdk_error_desc_468), and a lower status looks up
    	    			// smssdk_network_error. A toast appears only if the resource exists (resId
    	    			// > 0). Any exception during parsing ends the handling silently.
    	    			if (!des.isEmpty()) {
    	    				errorTips = des;
    	    				Toast.makeText(A2_2_RegSubmitActivity.this, errorTips, Toast.LENGTH_SHORT).show();
    	    			}else {
    	    				int resId;
    	    				if (status >= 400) {
    	    					resId = com.mob.tools.utils.R.getStringRes(A2_2_RegSubmitActivity.this, "smssdk_error_desc_"+status);
    	    				}else {
        	    				resId = com.mob.tools.utils.R.getStringRes(A2_2_RegSubmitActivity.this, "smssdk_network_error");
							}
    	    				if (resId > 0) {
    	    					Toast.makeText(A2_2_RegSubmitActivity.this, resId, Toast.LENGTH_SHORT).show();
							}
    	    			}
    	    			
					} catch (Exception e) {
					}
    	    	}
    	    }
    	}
    };
}
