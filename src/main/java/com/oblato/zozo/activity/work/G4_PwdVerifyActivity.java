/*
 * Asks the manager for the company password and checks it with the server. The typed password is
 * hashed on the device, and only the hash is sent. When the server accepts it, the hash is stored
 * in Login's company as passwd, which the SID change screen later sends as mgrpwd. The screen then
 * finishes with RESULT_OK.
 */
package com.oblato.zozo.activity.work;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;

import com.oblato.zozo.R;
import com.oblato.zozo.activity.BackActivity;
import com.oblato.zozo.interf.WebMgrCompletion;
import com.oblato.zozo.manager.WebMgr;
import com.oblato.zozo.model.Login;
import com.oblato.zozocrypt.ZzcryptWrapper;
import com.loopj.android.http.RequestParams;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.ViewById;
import org.json.JSONObject;

@EActivity(R.layout.g4_activity_pwd_verify)
@OptionsMenu(R.menu.menu_common_ok)
public class G4_PwdVerifyActivity extends BackActivity {
    
    @ViewById EditText editPassword;
    
    /**
     * True while a check request is in flight; submit ignores taps until a reply clears it.
     */
    private boolean isverifing = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @AfterViews
    void initViews() {
        
        editPassword.requestFocus();
    }
    
    @OptionsItem
    void submit() {
        
        if (isverifing == false) {
            
            final String passwd = editPassword.getText().toString().trim();
          
            // The trimmed length must be 6 to 64: "12345" is rejected with a prompt, while
            // "123456" goes ahead.
            if (passwd.length() >= 6 && passwd.length() <= 64) {
                
                isverifing = true;
                showProgressBar(true);
                
                // md5
                String md5pwd = ZzcryptWrapper.instance().make_crypt_ec_m(passwd);
                // The first hash is hashed again with a fixed suffix appended, so the server
                // receives hash(hash(password) + suffix) and never the typed text.
                md5pwd = ZzcryptWrapper.instance().make_crypt_ec_m(String.format("%s%s", md5pwd, "PWD_SALT_PLACEHOLDER"));
                
                RequestParams params = new RequestParams();
                params.put("type", "checkpwd");
                params.put("globalkey", Login.instance().globalkey);
                params.put("session", Login.instance().websession);
                params.put("comid", Login.instance().getCompany().comid);
                
                // A final copy lets the callback store exactly the value that was sent.
                final String fmd5pwd = md5pwd;
                params.put("password", fmd5pwd);
                
                WebMgr.instance().request_CompanyAction(params, new WebMgrCompletion() {
                    
                    @Override
                    public void parseJson(JSONObject json, int error) {
                        
                        // The flag is cleared on every reply, success or failure, so the user can
                        // try again.
                        showProgressBar(false);
                        isverifing = false;
                        
                        if (error == 0) {
                            int status = json.optInt("status");
                            Log.d("[ZOZO]", "status = " + status);
                            // Status 1 accepts the password, 200 means it is wrong and 404 means
                            // not authorized; any other status shows a network error.
                            if (status == 1) {
                                // verify ok, change content of Login
                                Login.instance().getCompany().passwd = fmd5pwd;
                                
                                // The result has no extras; callers read the verified password
                                // from Login.
                                Intent intent = new Intent();
                                G4_PwdVerifyActivity.this.setResult(RESULT_OK, intent);
                                finish();
                            } else if (status == 200) {
                                showMiddleToast(R.string.company_checkpwd_error);
                            } else if (status == 404) {
                                showMiddleToast(R.string.error_notauth);
                            } else {
                                showMiddleToast(R.string.error_network_error);
                            }
                        } else {
                            showMiddleToast(R.string.error_network_error);
                        }
                        
                    }
                    
                    @Override
                    public void done() {
                        
                    }
                });
            } else {
                
                // A length out of range gets a prompt, and no request is made.
                showMiddleToast(R.string.company_checkpwd_need_input);
            }
            
        }
        
    }
    
}
