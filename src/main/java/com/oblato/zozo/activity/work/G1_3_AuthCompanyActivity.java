/*
 * Sends a request to join a company chosen on the search screen, whose comid and globalkey arrive
 * as extras. The message box is pre-filled with a greeting plus the user's name, limited to
 * MAXWORDS characters and shown with a live counter. The OK menu item rejects empty text and posts
 * a "join" request. On success it also sends a notification message to the company's globalkey,
 * then closes the screen.
 */
package com.oblato.zozo.activity.work;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import com.oblato.zozo.R;
import com.oblato.zozo.activity.BackActivity;
import com.oblato.zozo.common.enter.SimpleTextWatcher;
import com.oblato.zozo.interf.WebMgrCompletion;
import com.oblato.zozo.manager.MsgMgr;
import com.oblato.zozo.manager.WebMgr;
import com.oblato.zozo.model.Login;
import com.loopj.android.http.RequestParams;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity(R.layout.g1_3_activity_auth_company)
@OptionsMenu(R.menu.menu_common_ok)
public class G1_3_AuthCompanyActivity extends BackActivity {
    /**
     * Company to join; sendAuth does nothing while this or globalkey is 0.
     */
    @Extra
    long comid;
    /**
     * Recipient of the notification message sent after a successful join request.
     */
    @Extra
    long globalkey;

    @ViewById
    EditText editview;
    @ViewById
    TextView countview;

    /**
     * Counted in characters of the edit text, not in words.
     */
    private static final int MAXWORDS = 40;

    /**
     * When the text grows past MAXWORDS, the character just before the cursor is removed. For
     * example, typing a 41st character with the cursor at 41 deletes the range 40 to 41 and leaves
     * 40. The counter is updated after that removal, so it reads 40/40.
     */
    TextWatcher textWatcher = new SimpleTextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            int editStart = editview.getSelectionStart();
            int editEnd = editview.getSelectionEnd();

            String value = s.toString();
            if (value.length() > MAXWORDS) {
                s.delete(editStart - 1, editEnd);
            }

            countview.setText(s.length() + "/" + MAXWORDS);

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @AfterViews
    void initView() {
        editview.setText(getString(R.string.af_auth_me) + Login.instance().curLoginUser.name);
        // Added after the pre-fill, so setting the initial text does not run the watcher.
        editview.addTextChangedListener(textWatcher);
    }

    @OptionsItem
    void submit() {
        // Trimmed, so whitespace-only input counts as empty and triggers the hint toast.
        String value = editview.getText().toString().trim();

        if (value.length() == 0) {
            showMiddleToast(R.string.af_auth_string_0);
        } else {
            sendAuth(value);
        }
    }

    private void sendAuth(final String requestString) {
        // Returns without any message when either extra is missing.
        if (comid == 0 || globalkey == 0) {
            return;
        }

        RequestParams params = new RequestParams();
        params.put("type", "join");
        params.put("globalkey", Login.instance().globalkey);
        params.put("session", Login.instance().websession);
        params.put("comid", comid);
        params.put("msg", requestString);
        WebMgr.instance().request_CompanyAction(params, new WebMgrCompletion() {
            @Override
            public void done() {

            }

            @Override
            public void parseJson(JSONObject json, int error) {
                // A non-zero transport error shows nothing and keeps the screen open.
                if (error == 0) {
                    int status = json.optInt("status");
                    if (status == 1) {

                        try {
                            // The notification payload is JSON with u (user name), d (company id)
                            // and i (request text), prefixed with "c". It is sent to globalkey
                            // with the current time in Unix seconds.
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("u", Login.instance().curLoginUser.name);
                            jsonObject.put("d", comid);
                            jsonObject.put("i", requestString);
                            String message = "c" + jsonObject.toString();
                            MsgMgr.instance(G1_3_AuthCompanyActivity.this).doSendNotiMsgCenter_Message(
                                    message, globalkey, System.currentTimeMillis() / 1000, (short) 100);

                        } catch (JSONException e) {
                            // A JSON failure is only logged; the success toast and finish below
                            // still run.
                            e.printStackTrace();
                        }

                        showMiddleToast(R.string.company_auth_send_ok);
                        finish();
                    } else if (status == 402) {
                        showMiddleToast(R.string.company_error_company_have_join_other);
                    } else {
                        showMiddleToast(R.string.web_submit_failed);
                    }
                }
            }
        });
    }
}
