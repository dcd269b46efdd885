/*
 * Second step of password reset. It receives the phone number and a reset session as extras, asks
 * SMSSDK to text a code as soon as the views are ready, and after the user enters that code and a
 * new password it has SMSSDK verify the code before posting the reset through WebMgr. SMSSDK
 * results reach the EventHandler registered in onCreate, are forwarded as Messages to handler, and
 * handler chooses the next step: a completed submit calls doWebResetPwd, and a failure restores
 * the UI and shows a toast. A separate timerHandler runs the 90-second resend countdown. The
 * Register object carries the phone, session, code and password between these steps.
 */
package com.oblato.zozo.activity;

import android.content.DialogInterface;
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

@EActivity(R.layout.f8_4_1_activity_reset_pwd)
public class F8_4_1_ResetPwdActivity extends BackActivity {

    @Extra String phonenum;
    @Extra String resetPwdSession;
    @ViewById EditText captcha;
    @ViewById Button sendCaptcha;
    @ViewById EditText newPassword;
    @ViewById EditText confirmPassword;
    @ViewById Button nextButton;
    /**
     * Created in init and filled from the extras; nextButton adds the code and password, and
     * doWebResetPwd reads every field.
     */
    private Register register;

    /**
     * Seconds left before the code can be resent; zero means no countdown is running.
     */
    private int countdown = 0;
    private final int SMSCODECOUNTDOWN = 90;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialises the SDK each time this activity is created, before any code request or
        // verification is made.
        SMSSDK.initSDK(this, "YOUR_SMSSDK_APP_KEY", "YOUR_SMSSDK_APP_SECRET", true);

        // Each SDK result is packed into arg1 (event), arg2 (result) and obj (data) so that
        // handleMessage can act on it on the looper that handler was created on.
        EventHandler eh = new EventHandler() {
            @Override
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
        // Removes every registered SMSSDK event handler, not only the one added in onCreate.
        SMSSDK.unregisterAllEventHandler();
        // Zeroing the count means a timer tick already posted takes the non-positive branch and
        // stops rescheduling itself.
        countdown = 0;
        hideDialogLoading();
    }

    @AfterViews
    void init() {
        register = new Register();

        captcha.addTextChangedListener(textWatcher);
        newPassword.addTextChangedListener(textWatcher);
        confirmPassword.addTextChangedListener(textWatcher);

        updateNextButton();

        register.phone = phonenum;
        register.resetPwdSession = resetPwdSession;
        // The first code is requested automatically, but sendCaptcha shows a confirmation dialog
        // first, so nothing is sent until the user confirms.
        sendCaptcha();
    }

    TextWatcher textWatcher = new SimpleTextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            updateNextButton();
        }
    };

    private void updateNextButton() {
        if (captcha.getText().length() == 0) {
            nextButton.setEnabled(false);
        } else if (newPassword.getText().length() == 0) {
            nextButton.setEnabled(false);
        } else if (confirmPassword.getText().length() == 0) {
            nextButton.setEnabled(false);
        } else {
            nextButton.setEnabled(true);
        }
    }

    @Click(R.id.sendCaptcha)
    void sendCaptcha() {

        // Country code 86 is fixed, both in the dialog text and in the SDK call below.
        String msg = String.format("我们将发送验证码短信到这个号码:%s %s", "86", register.phone);

        showDialog("提示", msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The result arrives asynchronously in handler as EVENT_GET_VERIFICATION_CODE,
                // which hides the loading dialog opened next.
                SMSSDK.getVerificationCode("86", register.phone);

                // 正在发送验证码
                showDialogLoading("正在发送验证码");

                // reset button
                sendCaptcha.setEnabled(false);
                // The button stays disabled until timerRunable counts down to zero; the first
                // tick, one second later, shows 89.
                sendCaptcha.setText(SMSCODECOUNTDOWN + "秒重新发送");
                countdown = SMSCODECOUNTDOWN;
                timerHandler.postDelayed(timerRunable, 1000);
            }
        });
    }

    @Click
    void nextButton() {
        // Holds the SMS code typed by the user.
        String session = captcha.getText().toString().trim();
        String newpwd = newPassword.getText().toString().trim();
        String confpwd = confirmPassword.getText().toString().trim();

        // Codes shorter than 4 characters are rejected locally; whether the code is correct is
        // decided by SMSSDK on submit.
        if (session.length() < 4) {
            showMiddleToast("请输入验证码");
            return;
        }
        if (!newpwd.equals(confpwd)) {
            showMiddleToast("两次输入的密码不一致");
            return;
        }
        if (newpwd.length() < 6 || newpwd.length() > 64) {
            showMiddleToast("密码长度需为6-64位");
            return;
        }

        // 保存验证码和密码
        register.captcha = session;
        register.passwd = newpwd;

        showDialogLoading("正在提交信息");
        // Verification is asynchronous: on success handler calls doWebResetPwd, and on failure
        // handler re-enables nextButton.
        SMSSDK.submitVerificationCode("86", register.phone, register.captcha);

        // Stays disabled until the web reset callback or the SMS failure branch in handler enables
        // it again.
        nextButton.setEnabled(false);
    }

    private void doWebResetPwd() {
        // 密码经过两次md5保存
        String plainPasswd = register.passwd;
        // Same scheme as the set-password screen: hash the password, append the salt, then hash
        // that string again.
        String md51 = String.format("%s%s", ZzcryptWrapper.instance().make_crypt_ec_m(register.passwd), "YOUR_PASSWORD_SALT");
        register.passwd = ZzcryptWrapper.instance().make_crypt_ec_m(md51);

        // check 是两次md5(session + '.' + verifycode + '.'+ phone) 的 8 - 24 字节
        // 第一次md5
        String f = String.format("%s.%s.%s", register.resetPwdSession, register.captcha, register.phone);
        // 第二次md5
        String g1 = String.format("%s%s", ZzcryptWrapper.instance().make_crypt_ec_m(f), "YOUR_PASSWORD_SALT");
        // Characters 8 to 23 (16 characters) of the second hash form the check value; substring
        // throws if the hash is shorter than 24 characters.
        String d = ZzcryptWrapper.instance().make_crypt_ec_m(g1).substring(8, 24);

        RequestParams params = new RequestParams();
        // This screen sends type 3, while the security screen sends type 1 to the same
        // request_resetpwd call to obtain the session used here.
        params.put("type", 3);
        params.put("phone", register.phone);
        params.put("yzm", register.captcha);
        params.put("check", d);
        params.put("password", register.passwd);
        WebMgr.instance().request_resetpwd(params, new WebMgrCompletion() {
            public void parseJson(JSONObject json, int error) {
                nextButton.setEnabled(true);
                hideDialogLoading();
                if (error == 0) {
                    int status = json.optInt("status");
                    Log.d("[ZOZO]", "重置密码json="+json.toString());
                    // Only status 1 finishes the activity; status 404, other statuses and
                    // transport errors show a message and restore the plain password so the user
                    // can retry.
                    if (status == 1) {
                        showMiddleToast(R.string.pay_resetpwd_success);
                        finish();
                        Log.d("[ZOZO]", "修改密码成功");
                    } else if (status == 404) {
                        register.passwd = plainPasswd;
                        showMiddleToast(R.string.error_notauth);
                    } else {
                        register.passwd = plainPasswd;
                        showMiddleToast(R.string.error_network_error);
                    }
                }
                else {
                    register.passwd = plainPasswd;
                    showMiddleToast(R.string.error_network_error);
                }
            }

            @Override
            public void done() {

            }
        });
    }

    /**
     * Each tick lowers the count by one and reschedules only while it is still positive, so
     * starting from 90 the ninetieth tick reaches 0 and re-enables the button.
     */
    Runnable timerRunable = new  Runnable() {
        @Override
        public void run() {
            countdown--;
            if (countdown > 0) {
                sendCaptcha.setText(countdown + "秒重新发送");
                timerHandler.postDelayed(timerRunable, 1000);
            }
            else {
                sendCaptcha.setText("重新发送");
                sendCaptcha.setEnabled(true);
            }
        }
    };
    Handler timerHandler = new Handler();
    /**
     * Receives the SDK events forwarded by the EventHandler and routes them by result first, then
     * by event type.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            int event = msg.arg1;
            int result = msg.arg2;
            Object data = msg.obj;
            if (result == SMSSDK.RESULT_COMPLETE) {
                if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
                    doWebResetPwd();

                } else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
                    Toast.makeText(F8_4_1_ResetPwdActivity.this, "验证码已经发送", Toast.LENGTH_SHORT).show();
                    hideDialogLoading();
                } else if (event == SMSSDK.EVENT_GET_SUPPORTED_COUNTRIES) { // 返回支持发送验证码的国家列表
                    hideDialogLoading();
                }
            } else {
                if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
                    Toast.makeText(F8_4_1_ResetPwdActivity.this, "验证码错误,请输入正确的验证码", Toast.LENGTH_SHORT).show();
                    hideDialogLoading();
                    nextButton.setEnabled(true);
                    // Returns before the error-detail parsing below, so a rejected code shows only
                    // this toast.
                    return;
                } else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
                    Toast.makeText(F8_4_1_ResetPwdActivity.this, "验证码发送失败,请稍候重试", Toast.LENGTH_SHORT).show();
                } else if (event == SMSSDK.EVENT_GET_SUPPORTED_COUNTRIES) { // 返回支持发送验证码的国家列表

                } else {
                    Toast.makeText(F8_4_1_ResetPwdActivity.this, "验证码错误,请退出后重试.", Toast.LENGTH_SHORT).show();
                }
                hideDialogLoading();
                nextButton.setEnabled(true);
                // The failure data is cast to a Throwable whose message is parsed as JSON with
                // detail and status fields. A non-empty detail is shown as is; otherwise a status
                // of 400 or more looks up the string resource "smssdk_error_desc_" plus the
                // status, and anything lower looks up the generic network string. Any cast or
                // parse exception is caught and ignored.
                try {
                    ((Throwable) data).printStackTrace();
                    Throwable throwable = (Throwable) data;
                    JSONObject object = new JSONObject(throwable.getMessage());
                    String des = object.optString("detail");
                    int error = object.optInt("status");

                    if (!des.isEmpty()) {
                        Toast.makeText(F8_4_1_ResetPwdActivity.this, des, Toast.LENGTH_SHORT).show();
                    } else {
                        int resId;
                        if (error >= 400) {
                            resId = com.mob.tools.utils.R.getStringRes(F8_4_1_ResetPwdActivity.this, "smssdk_error_desc_" + error);
                        } else {
                            resId = com.mob.tools.utils.R.getStringRes(F8_4_1_ResetPwdActivity.this, "smssdk_network_error");
                        }
                        // getStringRes returns a positive id only when the resource exists; when
                        // it does not, no toast is shown.
                        if (resId > 0) {
                            Toast.makeText(F8_4_1_ResetPwdActivity.this, resId, Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception ee) {
                }
            }
        }
    };
}
