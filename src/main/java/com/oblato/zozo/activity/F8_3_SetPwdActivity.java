/*
 * Lets a logged-in user set a new password. Both fields must be non-empty for the button to
 * enable; on click the trimmed entries are compared and length-checked, hashed twice with
 * ZzcryptWrapper, then posted through WebMgr.request_Pay together with the Login globalkey and
 * websession. The issubmitting flag and the disabled button block a second request until the
 * callback runs. On status 1 the activity sets ShifuMe.bsetpwd, returns RESULT_OK to its caller
 * and finishes.
 */
package com.oblato.zozo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;

import com.oblato.zozo.R;
import com.oblato.zozo.common.enter.SimpleTextWatcher;
import com.oblato.zozo.interf.WebMgrCompletion;
import com.oblato.zozo.manager.WebMgr;
import com.oblato.zozo.model.Login;
import com.oblato.zozo.model.ShifuMe;
import com.oblato.zozocrypt.ZzcryptWrapper;
import com.loopj.android.http.RequestParams;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONObject;

@EActivity(R.layout.f8_3_activity_set_pwd)
public class F8_3_SetPwdActivity extends BackActivity {

    @ViewById EditText newPassword;
    @ViewById EditText confirmPassword;
    @ViewById Button nextButton;

    /**
     * Duplicate-submit guard: set just before the request is sent and cleared first thing in the
     * response callback.
     */
    private boolean issubmitting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @AfterViews
    void init() {
        // Both fields share one watcher, so any edit to either field re-evaluates the button.
        newPassword.addTextChangedListener(textWatcher);
        confirmPassword.addTextChangedListener(textWatcher);

        // Run once here so the button starts disabled while both fields are still empty.
        updateNextButton();
    }

    TextWatcher textWatcher = new SimpleTextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            updateNextButton();
        }
    };

    /**
     * Checks raw length, not trimmed length, so a field of only spaces counts as filled here;
     * nextButton then trims it to empty and rejects it on the length check.
     */
    private void updateNextButton() {
        if (newPassword.getText().length() == 0) {
            nextButton.setEnabled(false);
        } else if (confirmPassword.getText().length() == 0) {
            nextButton.setEnabled(false);
        }
        else {
            nextButton.setEnabled(true);
        }
    }

    @Click
    void nextButton() {
        if (issubmitting)
            return;

        String newpwd = newPassword.getText().toString().trim();
        String confpwd = confirmPassword.getText().toString().trim();
        // Compared after trimming, so "abc123 " and "abc123" are treated as equal.
        if (!newpwd.equals(confpwd)) {
            showMiddleToast("两次输入的密码不一致");
            return;
        }
        // Bounds are inclusive: a 5-character password is rejected, while 6 and 64 characters
        // pass.
        if (newpwd.length() < 6 || newpwd.length() > 64) {
            showMiddleToast("欢迎使用掌信，密码长度需为6-64位");
            return;
        }
        // The trimmed password is hashed, then that hash with the salt appended is hashed again;
        // only the second result is sent as the password parameter.
        String md5pwd = ZzcryptWrapper.instance().make_crypt_ec_m(newpwd);

        // 明文多md5一次
        md5pwd = ZzcryptWrapper.instance().make_crypt_ec_m(String.format("%s%s", md5pwd, "YOUR_PASSWORD_SALT"));

        // 提交密码

        nextButton.setEnabled(false);
        issubmitting = true;
        showProgressBar(true);
        RequestParams params = new RequestParams();
        params.put("type", "modipwd");
        params.put("globalkey", Login.instance().globalkey);
        params.put("session", Login.instance().websession);
        params.put("password", md5pwd);
        WebMgr.instance().request_Pay(params, new WebMgrCompletion() {
            public void parseJson(JSONObject json, int error) {
                // Runs for every response, so the flag, button and progress bar are always
                // restored; when error is non-zero no message is shown.
                issubmitting = false;
                nextButton.setEnabled(true);
                showProgressBar(false);
                if (error == 0) {
                    int status = json.optInt("status");
                    Log.d("[ZOZO]", "nextButton:" + json.toString());
                    // Any status other than 1 shows the failure string and leaves the screen open
                    // for another attempt.
                    if (status == 1) {
                        ShifuMe.instance().bsetpwd = true;
                        Intent intent = new Intent();
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        showMiddleToast(R.string.pay_set_paypwd_failed);
                    }
                }

            }

            @Override
            public void done() {

            }
        });
    }


}
