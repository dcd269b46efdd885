/*
 * Security settings screen whose resetpwd click starts password reset. After the user confirms a
 * dialog, nextStep posts type 1 with the logged-in phone to WebMgr.request_resetpwd. On status 1,
 * if the SMS send count is still under the limit, it opens F8_4_1_ResetPwdActivity with the phone
 * and the session taken from the response's data field. The isresetpwd flag stops a second request
 * from starting while one is pending.
 */
package com.oblato.zozo.activity;

import android.content.DialogInterface;
import android.os.Bundle;

import com.oblato.zozo.R;
import com.oblato.zozo.interf.WebMgrCompletion;
import com.oblato.zozo.manager.SettingMgr;
import com.oblato.zozo.manager.WebMgr;
import com.oblato.zozo.model.Login;
import com.loopj.android.http.RequestParams;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.json.JSONObject;

@EActivity(R.layout.f8_4_activity_security)
public class F8_4_SecurityActivity extends BackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @AfterViews
    void initViews() {

    }

    @Click
    void resetpwd() {
        showDialog(getString(R.string.dlg_title_hint), getString(R.string.pay_resetpwd_send_captcha_hint), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                nextStep();
            }
        });
    }

    /**
     * Set before the request is sent and cleared at the start of the callback for every outcome.
     */
    private boolean isresetpwd = false;
    void nextStep() {
        if (isresetpwd)
            return;
        isresetpwd = true;
        showProgressBar(true);
        RequestParams params = new RequestParams();
        params.put("type", 1);
        params.put("phone", Login.instance().phone);
        WebMgr.instance().request_resetpwd(params, new WebMgrCompletion() {
            public void parseJson(JSONObject json, int error) {
                isresetpwd = false;
                showProgressBar(false);
                if (error == 0) {
                    int status = json.optInt("status");
                    if (status == 1) {
                        // 判断发送次数是否超过限制
                        if (SettingMgr.instance(null).captchaSMSTimes >= 5) {
                            // 已经超过发送次数
                            showMiddleToast(R.string.error_register_exceed_max_smscount);
                        } else {
                            // 进入下一步, data是重置密码的session
                            String resetPwdSession = json.optString("data");
                            gotoResetPwdNextVC(Login.instance().phone, resetPwdSession);
                        }
                    } else if (status == 100) {
                        showMiddleToast(R.string.error_resetpwd_phone_not_register2);
                    }
                    else {
                        showMiddleToast(R.string.error_network_error);
                    }
                }
                else {
                    showMiddleToast(R.string.error_network_error);
                }
            }

            @Override
            public void done() {

            }
        });
    }

    private void gotoResetPwdNextVC(String phonenum, String session) {
        // The generated F8_4_1_ResetPwdActivity_ builder fills the @Extra fields phonenum and
        // resetPwdSession, which that activity's init copies into its Register.
        F8_4_1_ResetPwdActivity_.intent(this).phonenum(phonenum).resetPwdSession(session).start();
    }
}
