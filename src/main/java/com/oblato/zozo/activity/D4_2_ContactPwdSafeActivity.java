/*
 * Reuses the contact selection list to manage password protection per contact. A tap opens the
 * password screen for an unprotected contact, or offers group change or password change for a
 * protected one. Results come back through onActivityResult and go to secretProtect, which sends a
 * hashed key, stores the returned group and reassigns the contact, or to changeGroup, which moves
 * the contact on the server and then locally. The activity is registered with EventBus from
 * onCreate to onDestroy and refreshes the list when contacts are unlocked elsewhere.
 */
package com.oblato.zozo.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.oblato.zozo.R;
import com.oblato.zozo.db.entity.TContact;
import com.oblato.zozo.db.entity.TContactsGroup;
import com.oblato.zozo.event.MsgMgrEvent;
import com.oblato.zozo.interf.DBMgrCompletion;
import com.oblato.zozo.interf.WebMgrCompletion;
import com.oblato.zozo.manager.MsgMgr;
import com.oblato.zozo.manager.WebMgr;
import com.oblato.zozo.model.Login;
import com.oblato.zozocrypt.ZzcryptWrapper;
import com.loopj.android.http.RequestParams;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

public class D4_2_ContactPwdSafeActivity extends D5_ContactSelActivity {
    /**
     * These request codes are matched in onActivityResult, where SETPWD and MODIPWD share the same
     * handling.
     */
    public static final int REQUEST_SETPWD = 100;
    public static final int REQUEST_MODIPWD = 101;
    public static final int REQUEST_SELGROUP = 102;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration is paired with unregistration in onDestroy; EventBus delivers events to
        // onEventMainThread on the main thread.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
    
    /**
     * Only the unlock event triggers a refresh; every other event is ignored.
     */
    public void onEventMainThread(MsgMgrEvent mme) {
        switch(mme.event){
            case MME_DIDUNLOCKCONTACTS:{
                refreshUI();
            }break;
            default:{
                
            }break;
        }
    }
    
    @Override
    public void didClicked(final TContact c,View cellView) {
        Log.d("[ZOZO]", "didClicked " + c.getName());
        short gtype = c.getGtype();
        // The range is inclusive: gtype 40 or 240 counts as protected, while 39 or 241 goes to the
        // password screen.
        if(gtype>=40 && gtype<= 240){ //已委托保密
            showDialog(getString(R.string.dlg_title_hint), getString(R.string.pwdsafe_contact_already_protected), new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //打开修改分组界面
                    D3_2_GroupSelActivity_.intent(D4_2_ContactPwdSafeActivity.this)
                    .curSel(0)
                    .edittag(c.getGlobalkey())
                    .startForResult(REQUEST_SELGROUP);                    
                }}, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //打开修改解密密钥
                        A3_PasswordActivity_.intent(D4_2_ContactPwdSafeActivity.this)
                        .pwdTitle(getString(R.string.title_pwdsafe))
                        .edittag(c.getGlobalkey())
                        .startForResult(REQUEST_MODIPWD);                        
                    }}, getString(R.string.pwdsafe_cancel_protected), getString(R.string.pwdsafe_modi_pwd));
        }
        else{//未处于委托保密状态
            // The password screen returns "passwd" and "edittag" extras, which onActivityResult
            // reads.
            A3_PasswordActivity_.intent(this)
            .pwdTitle(getString(R.string.title_pwdsafe))
            .edittag(c.getGlobalkey())
            .startForResult(REQUEST_SETPWD);
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode){
        case REQUEST_SETPWD:
        case REQUEST_MODIPWD:{
            if(resultCode==RESULT_OK && data!=null){
                String value= data.getStringExtra("passwd");
                long gk = data.getLongExtra("edittag", 0);
                // A missing edittag defaults to 0, and an empty password is ignored, so neither
                // case reaches the server.
                if(gk>0 && value.length()>0){
                    this.secretProtect(gk,value);
                }
            }
        }break;
        case REQUEST_SELGROUP:{
            if(resultCode==RESULT_OK && data!=null){
                // Read as a short because D3_2_GroupSelActivity puts gtype as a short; an extra of
                // another type would give the default 0 and be skipped.
                short gtype= data.getShortExtra("gtype",(short) 0);
                long gk = data.getLongExtra("edittag", 0);
                Log.d("[ZOZO]", "modi group gtype = "+gtype+ "gk = "+ gk);
                if(gtype>0 && gk>0){
                    this.changeGroup(gk,gtype);
                }
            }
        }break;
        default:break;
        }
        
    }
    
    private void secretProtect(final long gk,String passwd){
        showProgressBar(true,R.string.pwdsafe_protecting);   
        // The password is digested, a fixed salt string is appended, and the result is digested
        // again; only this value is sent as privatekey.
        String md51 =String.format("%s%s", ZzcryptWrapper.instance()
                .make_crypt_ec_m(passwd),"PWDSAFE_SALT_PLACEHOLDER");
        md51 =  ZzcryptWrapper.instance().make_crypt_ec_m(md51);
        final String gname = md51;
        RequestParams params = new RequestParams();
        params.put("type", "toprivate"); 
        params.put("globalkey", Login.instance().globalkey);
        params.put("session", Login.instance().websession);
        params.put("privatekey", gname);
        params.put("friendgk", gk);
        WebMgr.instance().request_ContactsGroupAction(params, new WebMgrCompletion() {
            
            @Override
            public void parseJson(JSONObject json, int error) {
                boolean bShowError = false;
                if(error == 0){
                    int status = json.optInt("status");
                    if(status == 1){
                        // On success the server returns the new group's name, gtype, memo and
                        // version inside "data".
                        JSONObject gdata =json.optJSONObject("data");
                        if(gdata!=null){
                            String wgname = gdata.optString("name");
                            short wgtype = (short)gdata.optInt("gtype");
                            String wmemo = gdata.optString("memo");
                            int wver = gdata.optInt("ver");
                            //添加到SQLite中
                            TContactsGroup tg = new TContactsGroup();
                            tg.setGtype(wgtype);
                            tg.setName(wgname);
                            tg.setMemo(wmemo);
                            tg.setVer(wver);
                            final TContact c = MsgMgr.instance(D4_2_ContactPwdSafeActivity.this).queryAContact(gk);
                            final short _gtype = tg.getGtype();
                            //更改联系人的属性
                            c.setGtype(tg.getGtype());
                            MsgMgr.instance(D4_2_ContactPwdSafeActivity.this).updateAContact(c);
                            //添加分组
                            MsgMgr.instance(D4_2_ContactPwdSafeActivity.this).addAContactGroup(tg, new DBMgrCompletion(){
                                @Override
                                public void DBMgrCompletionHandler(
                                        DBCompletionResultType result, Object msgobj,
                                        int error) {
                                    // Inside the callback the bar is hidden, MsgMgr is told of the
                                    // new protected gtype, the list is refreshed, and then the
                                    // user is asked whether to protect now.
                                    showProgressBar(false);
                                    MsgMgr.instance(D4_2_ContactPwdSafeActivity.this).onAddProtectOk(_gtype);
                                    refreshUI();
                                    onAddPwdSafeSucceeded(_gtype);
                                }
                            });
                        }
                        else{
                            bShowError = true;
                        }
                    }
                    else if(status == 110){  //110 分组个数达到最大值
                        showProgressBar(false);
                        showMiddleToast(R.string.pwdsafe_exceed_max);
                    }
                    
                    else{
                        bShowError = true;
                    }

                }
                else{
                    bShowError = true;
                }
                
                if(bShowError){
                    showProgressBar(false);
                    showMiddleToast(R.string.pwdsafe_protect_failed);
                }                
            }
 
            @Override
            public void done() {
                
            }
        });
    }
    
    private void changeGroup(final long gk,final short gtype)
    {
        showProgressBar(true,R.string.pwdsafe_is_modifing_group);   
        RequestParams params = new RequestParams();
        params.put("type", "modifriend"); 
        params.put("globalkey", Login.instance().globalkey);
        params.put("session", Login.instance().websession);
        params.put("gtype", gtype);
        params.put("friendgk", gk);
        // The request names the contact by friendgk and the target gtype, with moditype set to 1.
        params.put("moditype", 1);
        
        WebMgr.instance().request_updateFriend(params, new WebMgrCompletion() {
            
            @Override
            public void parseJson(JSONObject json, int error) {
                boolean bShowError = false;
                if(error == 0){
                    int status = json.optInt("status");
                    if(status == 1){
                        // The local record changes only after the server reports status 1, and the
                        // return skips the error block below.
                        TContact t = MsgMgr.instance(D4_2_ContactPwdSafeActivity.this).queryAContact(gk);
                        if(t!=null)
                        {
                            t.setGtype(gtype);
                            MsgMgr.instance(D4_2_ContactPwdSafeActivity.this).updateAContact(t); //更新数据库 
                            Log.d("[ZOZO]", "changeGroup c="+t.getName()+" gtype ="+t.getGtype());
                            showProgressBar(false);
                            showMiddleToast(R.string.contact_modi_group_ok);
                            refreshUI();
                            return;
                        }
                    }
                    else{
                        bShowError = true;
                    }
                }
                else{
                    bShowError = true;
                }
                
                if(bShowError){
                    showProgressBar(false);
                    showMiddleToast(R.string.pwdsafe_protect_failed);
                }                
            }

            @Override
            public void done() {
            }
        });
    	
    }
    //保护成功后询问是否立即保护
    private void onAddPwdSafeSucceeded(final short gtype){
        // The first listener protects the group at once; no listener is passed for the delay
        // button.
        showDialog(getString(R.string.dlg_title_hint), getString(R.string.pwdsafe_onok_ask_protect_hint), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MsgMgr.instance(D4_2_ContactPwdSafeActivity.this).protectGroupImmediateByGType(gtype);
                showMiddleToast(R.string.pwdsafe_start_ok);
            }}, null, getString(R.string.pwdsafe_btn_protect_immediate), getString(R.string.pwdsafe_btn_protect_delay));
    }
    
}
