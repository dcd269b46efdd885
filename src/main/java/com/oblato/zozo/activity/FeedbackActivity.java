/*
 * Collects free-text feedback and sends it when the send menu item is chosen. onCreateOptionsMenu
 * adds that item, onOptionsItemSelected passes the EditText's text to doSendFeedback, and
 * doSendFeedback posts it with the login's globalkey and session, reporting success only on status
 * 1.
 */
package com.oblato.zozo.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.oblato.zozo.R;
import com.oblato.zozo.activity.util.StringUtil;
import com.oblato.zozo.interf.WebMgrCompletion;
import com.oblato.zozo.manager.WebMgr;
import com.oblato.zozo.model.Login;
import com.loopj.android.http.RequestParams;

import org.androidannotations.api.SdkVersionHelper;
import org.json.JSONObject;

public class FeedbackActivity extends BaseActivity {

    private EditText editText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback_view);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        editText = (EditText) findViewById(R.id.et_content);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On SDK levels below 5, the first back key press (repeat count 0) calls onBackPressed
        // directly. The event is still handed to super afterwards.
        if (SdkVersionHelper.getSdkInt() < 5
                && keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_common_send, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass gets the item first. Home and send are handled here only when it did not
        // consume the item.
        boolean ret = super.onOptionsItemSelected(item);
        if (!ret) {
            final int itemId_ = item.getItemId();

            if (itemId_ == android.R.id.home) {
                onBackPressed();
                ret = true;
            } else if (itemId_ == R.id.send) {
                Log.e("[ZOZO]", "发送");
                // The text is passed untrimmed. Whether it counts as empty is decided by
                // StringUtil.isValid in doSendFeedback.
                String message = editText.getText().toString();
                Log.e("[ZOZO]", "message----->" + message);
                doSendFeedback(message);
                ret = true;
            }
        }
        return ret;
    }

    private void doSendFeedback(String message) {
        if (!StringUtil.isValid(message)) {
            showMiddleToast("反馈意见内容不能为空");
        } else {
            // The progress bar stays visible until parseJson hides it, whatever the outcome.
            showProgressBar(true);
            RequestParams params = new RequestParams();
            params.put("globalkey", Login.instance().globalkey);
            params.put("session", Login.instance().websession);
            params.put("msg", message);
            WebMgr.instance().request_feedback_Template(params, new WebMgrCompletion() {
                @Override
                public void parseJson(JSONObject json, int error) {
                    showProgressBar(false);
                    if(error == 0) {
                        int status = json.optInt("status");
                        Log.e("[ZOZO]", "doSendFeedback:" + json.toString());
                        if (status == 1){
                            showMiddleToast(R.string.send_feedback_success);
                            return;
                        }
                    }
                    // Shown on a transport error or on any status other than 1. The entered text
                    // is kept, so the user can send it again.
                    showMiddleToast(R.string.send_feedback_faild);
                }

                @Override
                public void done() {

                }
            });
        }
    }
}
