/*
 * Tries to unlock protected contact groups with the entered password and reports how many were
 * unlocked.
 */
package com.oblato.zozo.activity;

import android.os.Bundle;
import android.widget.EditText;

import com.oblato.zozo.R;
import com.oblato.zozo.manager.MsgMgr;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.d4_1_activity_secret_pwd)
@OptionsMenu(R.menu.menu_common_ok)
public class D4_1_SecretPwdActivity extends BackActivity {

    @ViewById
    EditText editview;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @OptionsItem
    void submit(){                
        String value = editview.getText().toString();
        // Empty input only shows a hint; no unlock is tried.
        if(value.length()==0){
            showMiddleToast(R.string.setting_textlen_0);
        }
        else{
            int n = MsgMgr.instance(this).unProtectGroupByPasswd(value);
            // The screen closes only when at least one group was unlocked, and the count fills the
            // message's format slot; with none unlocked it stays open for another try.
            if(n>0){
                String s = getString(R.string.pwdsafe_unlock_ok_num);
                String ss = String.format(s, n);
                showMiddleToast(ss);
                finish();
            }
            else{
                showMiddleToast(R.string.pwdsafe_unlock_ok_0);
            }
        }        
    }
}
