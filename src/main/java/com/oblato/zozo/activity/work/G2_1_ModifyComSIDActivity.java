/*
 * Lets a user change the company's short account ID. Both buttons check the trimmed input against
 * the same 2–32 character pattern before sending anything. checkid asks the server whether the ID
 * is free and colors the hint to match. submit sends the change with the manager password held in
 * Login's company, which the password-verify screen stores there. On success the new ID is written
 * into Login's company and persisted, and the screen finishes with RESULT_OK.
 */
package com.oblato.zozo.activity.work;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.oblato.zozo.R;
import com.oblato.zozo.activity.BackActivity;
import com.oblato.zozo.interf.WebMgrCompletion;
import com.oblato.zozo.manager.WebMgr;
import com.oblato.zozo.model.Login;
import com.loopj.android.http.RequestParams;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;
import org.json.JSONObject;

@EActivity(R.layout.g2_1_activity_modify_com_sid)
public class G2_1_ModifyComSIDActivity extends BackActivity {
    
    @ViewById Button checkid;
    @ViewById Button submit;
    @ViewById TextView idhint;
    @ViewById EditText idvalue;
    
    /**
     * The current ID passed in by the caller, used only to prefill the field; a null or empty
     * value leaves the field blank.
     */
    @Extra String scomid;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
    
    @AfterViews
    void initViews() {
        
        if (scomid != null && scomid.length() > 0) {
            idvalue.setText(scomid);
        }
        
        idvalue.requestFocus();
    }
    
    @Click
    void checkid() {
        // This local shadows the extra of the same name, so the field still holds the value that
        // was passed in.
        String scomid = idvalue.getText().toString().trim();
        
        // contains digital, letter, _, - with length 2-32
        String check = "^[a-zA-Z0-9_-]{2,32}$";
        Pattern regex;
        regex = Pattern.compile(check);
        // matches() requires the whole string to fit the pattern: "ab" passes, "a" is too short,
        // and "my.co" fails on the dot.
        Matcher matcher = regex.matcher(scomid);
        boolean isMatched = matcher.matches();
        
        // Invalid input shows a hint dialog and sends no request.
        if (isMatched == false) {
            String content = getString(R.string.company_reg_inputsid);
            showDialog(getString(R.string.dlg_title_hint), content, null, null, getString(R.string.btn_dialog_common), null);
        } else {
            
            // The check button stays disabled until the reply arrives, so a second check cannot be
            // sent meanwhile.
            showProgressBar(true);
            checkid.setEnabled(false);
            
            RequestParams params = new RequestParams();
            params.put("type", "checkaccount");
            params.put("globalkey", Login.instance().globalkey);
            params.put("session", Login.instance().websession);
            params.put("comaccount", scomid);
            
            WebMgr.instance().request_CompanyAction(params, new WebMgrCompletion() {
                
                @Override
                public void parseJson(JSONObject json, int error) {
                    
                    // Progress and button are restored first, so every reply path, including
                    // errors, leaves the screen usable again.
                    showProgressBar(false);
                    checkid.setEnabled(true);
                    
                    if (error == 0) {
                        int status = json.optInt("status");
                        Log.d("[ZOZO]", "status = " + status);
                        // Status 1 means the ID is free and shows a green hint; 420 means it is
                        // taken and shows a red hint; any other status is treated as a network
                        // error.
                        if (status == 1) {
                            idhint.setTextColor(getResources().getColor(R.color.font_green));
                            idhint.setText(R.string.company_check_sid_usable_ok);
                        } else if (status == 420) {
                            idhint.setTextColor(getResources().getColor(R.color.button_red));
                            idhint.setText(R.string.company_check_sid_usable_exist);
                        } else {
                            showMiddleToast(R.string.error_network_error);
                        }
                    } else {
                        showMiddleToast(R.string.error_network_error);
                    }
                    
                }
                
                // Nothing happens here; all reply handling is in parseJson.
                @Override
                public void done() {
                    
                }
            });
        }
        
    }
    
    @Click
    void submit() {
        String scomid = idvalue.getText().toString().trim();
        
        // contains digital, letter, _, - with length 2-32
        String check = "^[a-zA-Z0-9_-]{2,32}$";
        Pattern regex;
        regex = Pattern.compile(check);
        Matcher matcher = regex.matcher(scomid);
        boolean isMatched = matcher.matches();
        
        if (isMatched == false) {
            String content = getString(R.string.company_reg_inputsid);
            showDialog(getString(R.string.dlg_title_hint), content, null, null, getString(R.string.btn_dialog_common), null);
        } else {
            
            showProgressBar(true);
            checkid.setEnabled(false);
            
            RequestParams params = new RequestParams();
            params.put("type", "modiaccount");
            params.put("globalkey", Login.instance().globalkey);
            params.put("session", Login.instance().websession);
            params.put("comaccount", scomid);
            // mgrpwd is the hashed password that the verify screen stored in Login's company after
            // a successful check.
            params.put("mgrpwd", Login.instance().getCompany().passwd);
            params.put("comid", Login.instance().getCompany().comid);
            
            WebMgr.instance().request_CompanyAction(params, new WebMgrCompletion() {
                
                @Override
                public void parseJson(JSONObject json, int error) {
                    
                    showProgressBar(false);
                    checkid.setEnabled(true);
                    
                    if (error == 0) {
                        int status = json.optInt("status");
                        Log.d("[ZOZO]", "status = " + status);
                        // The in-memory company gets the new ID before saveToDiskBasic persists
                        // it, so anything reading Login afterwards sees the changed value.
                        if (status == 1) {
                            // change content of Login
                            Login.instance().getCompany().sComID = scomid;
                            Login.instance().getCompany().saveToDiskBasic();
                            
                            showMiddleToast(R.string.company_scomid_modify_ok);
                            Intent intent = new Intent();
                            // The result carries no extras; the new ID is available only through
                            // Login.
                            G2_1_ModifyComSIDActivity.this.setResult(RESULT_OK, intent);
                            finish();
                        } else if (status == 420) {
                            showMiddleToast(R.string.company_error_sid_already_exist);
                        } else if (status == 404) {
                            showMiddleToast(R.string.error_notauth);
                        } else if (status == 200) {
                            showMiddleToast(R.string.company_error_mgrpwd);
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
        }
        
    }
    
}
