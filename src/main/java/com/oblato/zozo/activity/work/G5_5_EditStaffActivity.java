/*
 * Shows a staff form used in three ways: adding a new staff member, editing an existing one, or
 * answering a join application, chosen by the editMode and answerApplyMode extras. initViews
 * builds the working record tStaff, and the department picker and user search write their results
 * back into it through onActivityResult. The submit menu item goes through doSubmit to one of
 * three web calls. Each one validates the text fields, copies them into tStaff, posts
 * RequestParams through WebMgr, and on success finishes with RESULT_OK. The issubmitting flag is
 * shared by all three, so only one request can be in flight at a time.
 */
package com.oblato.zozo.activity.work;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.oblato.zozo.R;
import com.oblato.zozo.activity.BackActivity;
import com.oblato.zozo.comdb.entity.TDepart;
import com.oblato.zozo.comdb.entity.TStaff;
import com.oblato.zozo.common.Helper;
import com.oblato.zozo.interf.WebMgrCompletion;
import com.oblato.zozo.manager.MsgMgr;
import com.oblato.zozo.manager.WebMgr;
import com.oblato.zozo.model.Login;
import com.oblato.zozo.model.User;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity(R.layout.g5_5_activity_edit_staff)
public class G5_5_EditStaffActivity extends BackActivity {

    /**
     * With answerApplyMode this picks the submit path. If editMode is false, the form adds staff
     * and answerApplyMode is ignored. If both are true, the form answers an application
     * ("joinagree"). If only editMode is true, it sends "modimember".
     */
    @Extra boolean editMode;
    @Extra boolean answerApplyMode;
    /**
     * In edit mode, initViews finishes the activity at once when this is null.
     */
    @Extra TStaff editStaff;				// EditMode == true 的时候生效

    /**
     * Request codes for the department picker and the user search; onActivityResult tells the two
     * results apart by these values.
     */
    private final int RESULT_REQUEST_DEPART = 1000;
    private final int RESULT_REQUEST_SEARCHUSER = 1001;

    /**
     * Department ids given to a new staff member in add mode. It stays empty unless the caller
     * passes it.
     */
    @Extra String initfids = "";

    /**
     * Working record that every handler reads and writes. Form text is copied into it only at
     * submit time, after validation passes.
     */
    private TStaff tStaff;

    @ViewById TextView departvalue;
    @ViewById EditText namevalue;
    @ViewById EditText zhiwuvalue;

    @ViewById EditText phonevalue;
    @ViewById CheckBox hidephone;
    @ViewById EditText televalue;
    @ViewById EditText workidvalue;

    /**
     * Department ids parsed from tStaff by getDepartName. initViews sets it to the single id 0
     * when none of them names a known department.
     */
    private List<Integer> curFidList = new ArrayList<Integer>();

    /**
     * Set just before a request is sent and cleared first thing in its callback. While it is true,
     * all three submit methods return at once, so repeated taps send nothing.
     */
    private boolean issubmitting = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @AfterViews void initViews() {

        if( editMode ) {
            // 编辑员工。

            if( editStaff == null ) {
                Log.e("[ZOZO", "参数错误");
                this.finish();
                return;
            }
            // Every later change goes to tStaff, not to editStaff.
            tStaff = new TStaff(editStaff);

            if( answerApplyMode ) {
                getSupportActionBar().setTitle(R.string.title_company_org_add_staff);		// 回复好友申请和新员工使用类似界面。
            } else {
                getSupportActionBar().setTitle(R.string.title_company_org_edit_staff);
            }

        } else {
            // 新员工
            tStaff = TStaff.safeGetATStaff();
            // A new staff member starts with the caller's fids. The same setFids/anlyseFids pair
            // runs again when the department picker returns.
            tStaff.setFids(initfids);
            tStaff.anlyseFids();
            getSupportActionBar().setTitle(R.string.title_company_org_add_staff);
        }

        String departname = getDepartName();
        // If no fid matches a department, the company name is shown instead, and curFidList
        // becomes [0]. For example, with initfids empty, getDepartName returns "" and the field
        // shows comname.
        if( departname.length() == 0 ) {
            departname = Login.instance().getCompany().comname;
            curFidList.clear();
            curFidList.add(0);
        }
        departvalue.setText(departname);
        namevalue.setText(tStaff.getName());
        phonevalue.setText(tStaff.getPhone());
        zhiwuvalue.setText(tStaff.getZhiwu());
        televalue.setText(tStaff.getTelephone());
        workidvalue.setText(tStaff.getWorkid());
        hidephone.setChecked(tStaff.getHide());
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Edit and answer modes get the common save menu, and add mode gets its own staff menu.
        // Both are handled by onOptionsItemSelected.
        if( editMode ) {
            getMenuInflater().inflate(R.menu.menu_common_save, menu);
        } else {
            getMenuInflater().inflate(R.menu.g5_5_menu_staff, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean ret = true;

        int id = item.getItemId();

        // The submit item is fully handled here and returns true. For the search item, the user
        // search starts and then the call still falls through to super, whose return value is
        // used.
        if (id == R.id.submit) {
            doSubmit();
        } else {
            if( id == R.id.action_search ) {
                Intent intent = new Intent(this, G5_9_SearchUserActivity .class);
                startActivityForResult(intent, RESULT_REQUEST_SEARCHUSER );
            }
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The picker returns its selection under "orglist", which replaces tStaff's fids. Unlike
        // initViews, curFidList is not set to [0] here when the name is empty; it keeps whatever
        // getDepartName parsed.
        if( requestCode == RESULT_REQUEST_DEPART ) {
            if( resultCode == Activity.RESULT_OK ) {
                String fids = data.getStringExtra("orglist");
                tStaff.setFids(fids);
                tStaff.anlyseFids();

                String departname = getDepartName();
                if( departname.length() == 0 ) {
                    departname = Login.instance().getCompany().comname;
                }

                String msg = "fids:" + fids + " departname:" + departname;
                Log.d("[ZOZO]", msg );

                departvalue.setText(departname);
            }
        } else if( requestCode == RESULT_REQUEST_SEARCHUSER ) {
            if( resultCode == Activity.RESULT_OK ) {
                // Copies name, phone and globalkey from the chosen user. Only the name and phone
                // fields are refreshed on screen. The globalkey later makes doWebAddStaff send
                // "invite" instead of "tryinvite".
                User u = (User)data.getSerializableExtra("user");
                if( u != null ) {
                    tStaff.setName(u.name);
                    tStaff.setPhone(u.phone);
                    tStaff.setGlobalkey(u.globalkey);

                    namevalue.setText(tStaff.getName());
                    phonevalue.setText(tStaff.getPhone());
                }
            }
        }
    }



    /**
     * Refills curFidList from tStaff, then takes each fid in order and finds the first department
     * with that did. Matched names are joined with commas and unmatched fids are skipped. For
     * example, fids [3,7] with departments 3 "Sales" and 7 "R&D" give "Sales,R&D". The result is
     * "" when the department list is null or empty, or when nothing matches.
     */
    private String getDepartName() {

        String departname = "";

        curFidList.clear();
        tStaff.getFids(curFidList);
        List<TDepart> departs = Login.instance().getCompany().departsList();

        if (departs != null && departs.size() > 0) {

            for (int i = 0; i < curFidList.size(); ++i) {

                int fid = curFidList.get(i);
                for (TDepart d : departs) {

                    if (d.getDid() == fid) {
                        if (departname.length() > 0) {
                            departname += ",";
                        }
                        departname += d.getName();
                        break;
                    }
                }
            }
        }

        return departname;
    }




    @Click void depart() {
        // The selection comes back under RESULT_REQUEST_DEPART and is handled in onActivityResult.
        G5_1_OrgSelActivity_.intent(this).didlist(tStaff.getFids()).startForResult(RESULT_REQUEST_DEPART);		// 注意， 传递的 fids 可能是空值。
    }
    /**
     * A tap on the surrounding layout flips the model and pushes the new value to the checkbox.
     */
    @Click void hidephonelayout() {
        tStaff.setHide( !tStaff.getHide() );
        hidephone.setChecked(tStaff.getHide());
    }
    /**
     * A tap on the checkbox itself has already toggled it, so only the model is flipped here to
     * match.
     */
    @Click void hidephone() {
        tStaff.setHide( !tStaff.getHide() );
    }



    /**
     * Clears the personal fields and sets globalkey back to 0, so the next add is a "tryinvite"
     * unless a user is searched again. The department fids are kept, so the next staff member
     * lands in the same departments.
     */
    private void resetViews() {

        tStaff.setName("");
        tStaff.setPhone("");
        tStaff.setPinyin("");
        tStaff.setZhiwu("");
        tStaff.setTelephone("");
        tStaff.setWorkid("");
        tStaff.setHide(false);
        tStaff.setGlobalkey(0);

        namevalue.setText("");
        phonevalue.setText("");
        zhiwuvalue.setText("");
        televalue.setText("");
        workidvalue.setText("");
        hidephone.setChecked(false);
    }



    private void doSubmit() {

        if( editMode ) {
            if( answerApplyMode ) {
                doWebAnswerApply();
            } else {
                doWebEditStaff();
            }
        } else {
            doWebAddStaff();
        }
    }



    /**
     * Fields are checked in order: name, then zhiwu, then phone (non-empty and accepted by
     * Helper.isMobileNumber). The first failure shows a toast and returns before issubmitting is
     * set, so nothing is sent. Telephone and workid may be empty.
     */
    private void doWebEditStaff() {

        if( issubmitting ) {
            return;
        }

        String name = namevalue.getText().toString().trim();
        String zhiwu = zhiwuvalue.getText().toString().trim();
        String phone = phonevalue.getText().toString().trim();
        String tele = televalue.getText().toString().trim();
        String workid = workidvalue.getText().toString().trim();

        if( name.length() == 0 ) {
            showMiddleToast(R.string.company_staff_edit_name_null);
            return;
        }

        if( zhiwu.length() == 0 ) {
            showMiddleToast(R.string.company_staff_edit_zhiwu_null);
            return;
        }

        if( phone.length() == 0 || !Helper.isMobileNumber(phone) ) {
            showMiddleToast(R.string.company_staff_edit_phone_null);
            return;
        }

        // tStaff takes the new values before the request, so it keeps them even if the server
        // rejects the change.
        tStaff.setName(name);
        tStaff.setZhiwu(zhiwu);
        tStaff.setPhone(phone);
        tStaff.setTelephone(tele);
        tStaff.setWorkid(workid);

        issubmitting = true;
        showProgressBar(true);

        RequestParams params = new RequestParams();

        params.put("type", "modimember");													// type=属于那个类的消息，例如 登录类，消息类。子类是为了更好的归档
        params.put("globalkey", Login.instance().globalkey);
        params.put("session", Login.instance().websession);
        params.put("comid", Login.instance().getCompany().comid);
        params.put("mgrpwd", Login.instance().getCompany().passwd);
        // Of the three submit paths, only the edit request sends the staff member's own did.
        params.put("did", tStaff.getDid());
        params.put("friendgk", tStaff.getGlobalkey());
        params.put("fid", tStaff.getFids());
        params.put("name", name);
        params.put("zhiwu", zhiwu);
        params.put("phone", phone);
        params.put("telphone", tele);
        params.put("workid", workid);
        params.put("hide", tStaff.getHide());


        // A result of 0 with status 1 updates the cached company (editAStaffWithVerUp, then
        // rebuildOrg) and finishes with RESULT_OK. Status 200 shows the manager password error.
        // Any other status, or a nonzero result, shows the network error toast.
        WebMgr.instance().request_CompanyAction(params, new WebMgrCompletion() {

            @Override
            public void parseJson(JSONObject json, int result) {

                issubmitting = false;
                showProgressBar(false);

                if (result == 0) {

                    int status = json.optInt("status");
                    String msg = "status=" + status;
                    Log.d("[ZOZO]", msg);

                    if (status == 1) {

                        Login.instance().getCompany().editAStaffWithVerUp(tStaff);
                        Login.instance().getCompany().rebuildOrg();

                        showMiddleToast(R.string.company_staff_edit_submit_ok);

                        Intent intent = new Intent();
                        setResult(Activity.RESULT_OK, intent);
                        G5_5_EditStaffActivity.this.finish();

                        return;

                    } else if (status == 200) {
                        showMiddleToast(R.string.company_error_mgrpwd);
                        return;
                    }
                }

                showButtomToast(R.string.error_network_error);
            }

            @Override
            public void done() { }
        });
    }



    /**
     * Uses the same validation as doWebEditStaff. A staff member with a globalkey (picked through
     * search) is invited directly as "friendgk"; otherwise a "tryinvite" is sent by phone without
     * one.
     */
    private void doWebAddStaff() {

        if( issubmitting ) {
            return;
        }

        String name = namevalue.getText().toString().trim();
        String zhiwu = zhiwuvalue.getText().toString().trim();
        String phone = phonevalue.getText().toString().trim();
        String tele = televalue.getText().toString().trim();
        String workid = workidvalue.getText().toString().trim();

        if( name.length() == 0 ) {
            showMiddleToast(R.string.company_staff_edit_name_null);
            return;
        }

        if( zhiwu.length() == 0 ) {
            showMiddleToast(R.string.company_staff_edit_zhiwu_null);
            return;
        }

        if( phone.length() == 0 || !Helper.isMobileNumber(phone) ) {
            showMiddleToast(R.string.company_staff_edit_phone_null);
            return;
        }

        tStaff.setName(name);
        tStaff.setZhiwu(zhiwu);
        tStaff.setPhone(phone);
        tStaff.setTelephone(tele);
        tStaff.setWorkid(workid);

        issubmitting = true;
        showProgressBar(true);

        RequestParams params = new RequestParams();

        if( tStaff.getGlobalkey() > 0 ) {
            // 直接邀请好友加入
            params.put("type", "invite");
            params.put("friendgk", tStaff.getGlobalkey());
        } else {
            // 添加非注册好友
            params.put("type", "tryinvite");
        }

        params.put("globalkey", Login.instance().globalkey);
        params.put("session", Login.instance().websession);
        params.put("comid", Login.instance().getCompany().comid);
        params.put("mgrpwd", Login.instance().getCompany().passwd);
        params.put("fid", tStaff.getFids());
        params.put("name", name);
        params.put("zhiwu", zhiwu);
        params.put("phone", phone);
        params.put("telphone", tele);
        params.put("workid", workid);
        params.put("hide", tStaff.getHide());


        WebMgr.instance().request_CompanyAction(params, new WebMgrCompletion() {

            @Override
            public void parseJson(JSONObject json, int result) {

                issubmitting = false;
                showProgressBar(false);

                if (result == 0) {

                    int status = json.optInt("status");
                    String msg = "status=" + status;
                    Log.d("[ZOZO]", msg);

                    if (status == 1) {

                        // After a "tryinvite", the server returns the new member's globalkey in
                        // "data". A value of 0 is treated as a failure. Any other value is stored
                        // so the invitation message below can be addressed to it.
                        if( tStaff.getGlobalkey() == 0 ) {
                            long gk = json.optLong("data");
                            if( gk == 0 ) {
                                showButtomToast(R.string.error_network_error);
                                return;
                            } else {
                                tStaff.setGlobalkey(gk);
                            }
                        }

                        //发送邀请信
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("c", Login.instance().getCompany().comname);//公司名字
                            jsonObject.put("u", Login.instance().curLoginUser.name);//用户的名字
                            jsonObject.put("d", Login.instance().getCompany().comid);//公司 id
                            // The message is the letter 'a' followed by the JSON text, sent with a
                            // timestamp in seconds and type 102. A JSONException is only logged,
                            // and the success dialog is still shown.
                            String sendMsg = 'a' + jsonObject.toString();
                            MsgMgr.instance(G5_5_EditStaffActivity.this).doSendNotiMsgCenter_Message(sendMsg, tStaff.getGlobalkey(), System.currentTimeMillis() / 1000, (short) 102);
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }


                        // The first listener clears the form to add another person. The second
                        // finishes with RESULT_OK. Unlike the edit and answer paths, nothing is
                        // written to the cached company here.
                        showDialog(getString(R.string.company_staff_add_submit_ok), getString(R.string.company_staff_add_ok_continue_hint),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        resetViews();
                                    }
                                },
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        Intent intent = new Intent();
                                        setResult(Activity.RESULT_OK, intent);
                                        G5_5_EditStaffActivity.this.finish();
                                    }
                                }
                        );

                        return;

                    }  else if( status == 100 ) {
                        showMiddleToast(R.string.company_error_phone_notexist);
                        return;
                    } else if( status == 402 ) {
                        showMiddleToast(R.string.company_error_have_join_other);
                        return;
                    } else if (status == 200) {
                        showMiddleToast(R.string.company_error_mgrpwd);
                        return;
                    }
                }

                showButtomToast(R.string.error_network_error);
            }

            @Override
            public void done() { }
        });
    }



    /**
     * Uses the same validation as the other submit paths, then sends "joinagree" with the
     * applicant's globalkey as "friendgk".
     */
    private void doWebAnswerApply() {

        if( issubmitting ) {
            return;
        }

        String name = namevalue.getText().toString().trim();
        String zhiwu = zhiwuvalue.getText().toString().trim();
        String phone = phonevalue.getText().toString().trim();
        String tele = televalue.getText().toString().trim();
        String workid = workidvalue.getText().toString().trim();

        if( name.length() == 0 ) {
            showMiddleToast(R.string.company_staff_edit_name_null);
            return;
        }

        if( zhiwu.length() == 0 ) {
            showMiddleToast(R.string.company_staff_edit_zhiwu_null);
            return;
        }

        if( phone.length() == 0 || !Helper.isMobileNumber(phone) ) {
            showMiddleToast(R.string.company_staff_edit_phone_null);
            return;
        }

        tStaff.setName(name);
        tStaff.setZhiwu(zhiwu);
        tStaff.setPhone(phone);
        tStaff.setTelephone(tele);
        tStaff.setWorkid(workid);

        issubmitting = true;
        showProgressBar(true);

        RequestParams params = new RequestParams();

        params.put("type", "joinagree");													// type=属于那个类的消息，例如 登录类，消息类。子类是为了更好的归档
        params.put("globalkey", Login.instance().globalkey);
        params.put("session", Login.instance().websession);
        params.put("comid", Login.instance().getCompany().comid);
        params.put("mgrpwd", Login.instance().getCompany().passwd);
        params.put("pass", 1);			// 不考虑“拒绝”的用户。只要做出了应答，都代表同意。
        params.put("friendgk", tStaff.getGlobalkey());
        params.put("fid", tStaff.getFids());
        params.put("name", name);
        params.put("zhiwu", zhiwu);
        params.put("phone", phone);
        params.put("telphone", tele);
        params.put("workid", workid);
        params.put("hide", tStaff.getHide());


        WebMgr.instance().request_CompanyAction(params, new WebMgrCompletion() {

            @Override
            public void parseJson(JSONObject json, int result) {

                issubmitting = false;
                showProgressBar(false);

                if (result == 0) {

                    int status = json.optInt("status");
                    String msg = "status=" + status;
                    Log.d("[ZOZO]", msg);

                    if (status == 1) {

                        // On success, "data" holds the department id. A value of 0 is treated as a
                        // failure, so no reply message is sent and the cache is not touched.
                        int did = json.optInt("data");
                        if( did == 0 ) {
                            showButtomToast(R.string.error_network_error);
                            return;
                        } else {
                            // 有可能是从服务器获取到了新的 did
                            tStaff.setDid(did);
                        }

                        //发送同意的包
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("c", Login.instance().getCompany().comname);//公司名字
                            jsonObject.put("u", Login.instance().curLoginUser.name);//用户的名字
                            jsonObject.put("d", Login.instance().getCompany().comid);//公司 id
                            jsonObject.put("r", 1);//同意

                            // The message is the letter 'd' followed by the JSON text with "r" set
                            // to 1, sent as type 101 to the applicant.
                            String sendMsg = 'd' + jsonObject.toString();
                            MsgMgr.instance(G5_5_EditStaffActivity.this).doSendNotiMsgCenter_Message(sendMsg, tStaff.getGlobalkey(), System.currentTimeMillis() / 1000, (short) 101);
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }



                        // Runs after setDid, so the cached record carries the did the server
                        // returned.
                        Login.instance().getCompany().editAStaffWithVerUp(tStaff);
                        Login.instance().getCompany().rebuildOrg();

                        showMiddleToast(R.string.company_staff_add_submit_ok);

                        Intent intent = new Intent();
                        setResult(Activity.RESULT_OK, intent);
                        G5_5_EditStaffActivity.this.finish();

                        return;

                    } else if (status == 200) {
                        showMiddleToast(R.string.company_error_mgrpwd);
                        return;
                    }
                }

                showButtomToast(R.string.error_network_error);
            }

            @Override
            public void done() { }
        });
    }
}
