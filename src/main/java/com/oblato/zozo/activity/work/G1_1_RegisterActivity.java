/*
 * Registers a new company from a form. The user enters an account id, a name and a password, and
 * picks an organisation type and an area from two pickers whose listeners write into the shared
 * _company draft. checkid only asks the server whether the id is still free and colours the hint.
 * submit validates every field, hashes the password, sends the registration, and on success copies
 * the new company id into the local contact, the login user and the login's company record, adds
 * the current user as staff, then moves on to profile editing. initView must run before any click,
 * because it creates _company and both pickers.
 */
package com.oblato.zozo.activity.work;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.external.pickerview.OptionsPickerView;
import com.oblato.zozo.R;
import com.oblato.zozo.ZozoApp;
import com.oblato.zozo.activity.BackActivity;
import com.oblato.zozo.comdb.entity.TStaff;
import com.oblato.zozo.db.entity.TContact;
import com.oblato.zozo.interf.WebMgrCompletion;
import com.oblato.zozo.manager.AddressMgr;
import com.oblato.zozo.manager.MsgMgr;
import com.oblato.zozo.manager.WebMgr;
import com.oblato.zozo.model.Company;
import com.oblato.zozo.model.Login;
import com.oblato.zozocrypt.ZzcryptWrapper;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONObject;

@EActivity(R.layout.g1_1_activity_register)
public class G1_1_RegisterActivity extends BackActivity {

    /**
     * Two-level province/city picker, built by initArea and shown by area(); null until initView
     * has run.
     */
    private OptionsPickerView pvOptions;
    /**
     * Single-column organisation type picker, built by initType and shown by comtype().
     */
    private OptionsPickerView typeOptions;
    /**
     * Form draft shared by both picker listeners and submit; submit treats a type or area of 0 as
     * not chosen yet.
     */
    private Company _company;

    @ViewById
    EditText idvalue;
    @ViewById
    Button checkid;
    @ViewById
    EditText namevalue;
    @ViewById
    TextView typevalue;
    /**
     * Shows the result of the availability check: green for a free id, red for one already taken.
     */
    @ViewById
    TextView idhint;
    @ViewById
    Button submit;
    @ViewById
    TextView areavalue;
    @ViewById
    EditText pwdvalue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @AfterViews
    void initView() {
        // Created before the pickers so their listeners always have a draft to write into.
        _company = new Company();
        initArea();
        initType();
    }

    @Click
    void area() {
        pvOptions.show();
    }

    @Click
    void comtype() {
        typeOptions.show();
    }

    @Click
    void checkid() {
        String scomid = idvalue.getText().toString().trim();
        // Account ids are 2 to 32 characters from ASCII letters, digits, underscore and hyphen;
        // "acme_01" passes, while "a" (too short) and "acme corp" (space) fail.
        String check = "^[a-zA-Z0-9_-]{2,32}$";
        Pattern regex = Pattern.compile(check);
        Matcher matcher = regex.matcher(scomid);
        boolean isMatched = matcher.matches();

        if (!isMatched) {
            showDialog(getString(R.string.dlg_title_hint), getString(R.string.company_reg_inputsid), null, null, getString(R.string.btn_dialog_common), null);
        } else {
            showProgressBar(true);
            // Disabled while the check is in flight so it cannot be sent twice; parseJson
            // re-enables it on every outcome.
            checkid.setEnabled(false);

            RequestParams params = new RequestParams();
            params.put("type", "checkaccount");
            params.put("globalkey", Login.instance().globalkey);
            params.put("session", Login.instance().websession);
            params.put("comaccount", scomid);
            WebMgr.instance().request_CompanyAction(params, new WebMgrCompletion() {
                @Override
                public void done() {

                }

                @Override
                public void parseJson(JSONObject json, int error) {
                    showProgressBar(false);
                    checkid.setEnabled(true);
                    // Status 1 means the id is free and 420 means it is taken; any other status,
                    // or a non-zero transport error, shows the generic network error and leaves
                    // the hint unchanged.
                    if (error == 0) {
                        int status = json.optInt("status");
                        Log.d("[ZOZO]", "status = " + status);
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
            });
        }
    }

    @Click
    void submit() {
        String scomid = idvalue.getText().toString().trim();
        String comname = namevalue.getText().toString().trim();
        String pwd = pwdvalue.getText().toString().trim();

        // Same id rule as checkid, so an unchecked or taken id still has to pass here; whether it
        // is taken is only reported by the server as 420.
        String check = "^[a-zA-Z0-9_-]{2,32}$";
        Pattern regex = Pattern.compile(check);
        Matcher matcher = regex.matcher(scomid);
        boolean isMatched = matcher.matches();

        // Checks run in order and only the first failing one shows its dialog: id format, name 3
        // to 254 characters, password 6 to 64 characters, then type, then area. Lengths are
        // measured after trimming.
        if (!isMatched) {
            showDialog(getString(R.string.dlg_title_hint), getString(R.string.company_reg_inputsid), null, null, getString(R.string.btn_dialog_common), null);
        } else if (comname.length() < 3 || comname.length() >= 255) {
            showDialog(getString(R.string.dlg_title_hint), getString(R.string.company_reg_inputcomname), null, null, getString(R.string.btn_dialog_common), null);
        } else if (pwd.length() < 6 || pwd.length() > 64) {
            showDialog(getString(R.string.dlg_title_hint), getString(R.string.company_reg_inputpwd), null, null, getString(R.string.btn_dialog_common), null);
        } else if (_company.type == 0) {
            showDialog(getString(R.string.dlg_title_hint), getString(R.string.company_reg_inputtype), null, null, getString(R.string.btn_dialog_common), null);
        } else if (_company.area == 0) {
            showDialog(getString(R.string.dlg_title_hint), getString(R.string.company_reg_inputarea), null, null, getString(R.string.btn_dialog_common), null);
        } else {
            showProgressBar(true);
            // Kept disabled until the response arrives, which blocks a second registration
            // request.
            submit.setEnabled(false);

            // The password is hashed in two rounds: first the raw text, then that result with a
            // fixed suffix appended. Only the final value is stored in the draft and later in the
            // login's company record.
            String md5pwd = ZzcryptWrapper.instance().make_crypt_ec_m(pwd);
            md5pwd = ZzcryptWrapper.instance().make_crypt_ec_m( String.format("%s%s", md5pwd, "PASSWORD_SALT_PLACEHOLDER"));

            // These fields must be set before toRegisterParams is called below, because the
            // request is built from the draft.
            _company.passwd = md5pwd;
            _company.sComID = scomid;
            _company.comname = comname;

            WebMgr.instance().request_CompanyAction(_company.toRegisterParams(), new WebMgrCompletion() {
                @Override
                public void done() {

                }

                @Override
                public void parseJson(JSONObject json, int error) {
                    showProgressBar(false);
                    submit.setEnabled(true);
                    if (error == 0) {
                        int status = json.optInt("status");
                        Log.d("[ZOZO]", "status = " + status);
                        if (status == 1) {
                            // "data" carries the new company id; "did" becomes the staff record's
                            // did further down.
                            final long comid = json.optLong("data");
                            final int did = json.optInt("did");

                            // update my's
                            TContact me = MsgMgr.instance(G1_1_RegisterActivity.this).queryAContact(Login.instance().globalkey);
                            // increment the low 16 bits of the version
                            long highV = (me.getVer() & 0xFFFFFFFFFFFF0000L);
                            // Example: ver 0x0000000100000005 splits into high 0x0000000100000000
                            // and low 5 + 1 = 6, giving 0x0000000100000006.
                            long lowV = (me.getVer() & 0xFFFFL) + 1;
                            me.setVer(highV | lowV);
                            me.setComid(comid);
                            me.setCompanyname(_company.comname);
                            // The user's job text is cleared when the user becomes a member of the
                            // new company.
                            me.setJob("");
                            MsgMgr.instance(G1_1_RegisterActivity.this).updateAContact(me);

                            // update login
                            Login.instance().curLoginUser.comid = comid;
                            // Mirrors the contact changes on the in-memory login user so the two
                            // agree.
                            Login.instance().curLoginUser.company = _company.comname;
                            Login.instance().curLoginUser.job = "";

                            // update company
                            Company company = Login.instance().getCompany();
                            // Copies the draft into the login's own company record, assigns the
                            // server id and resets that record's ver to 1.
                            company.comname = _company.comname;
                            company.type = _company.type;
                            company.area = _company.area;
                            company.sComID = _company.sComID;
                            company.comid = comid;
                            company.passwd = _company.passwd;
                            company.ver = 1;

                            // The current user becomes the first staff entry, built from the
                            // updated contact, with afid 0 and the did returned by the server.
                            TStaff staff = TStaff.safeGetATStaff();
                            staff.setName(me.getName());
                            staff.setGlobalkey(me.getGlobalkey());
                            staff.afid = 0;
                            staff.setDid(did);
                            staff.setPhone(me.getPhone());

                            // The staff entry is added to the company record before initSaveDisk
                            // is called on it.
                            Login.instance().getCompany().insertOrUpdateAStaff(staff);
                            Login.instance().getCompany().initSaveDisk();
                            // the account on the server now names the company: the home title follows it
                            MsgMgr.instance(G1_1_RegisterActivity.this).onBecomeMemberOfCompany();

                            // Confirming opens profile editing and finishes this screen, so
                            // pressing back does not return to the submitted form.
                            showDialog(getString(R.string.dlg_title_hint), getString(R.string.company_regok_next),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            G2_EditProfileActivity_.intent(G1_1_RegisterActivity.this).start();
                                            finish();
                                        }
                                    }, null);

                        } else if (status == 403) {
                            // 403, 408 and 420 each get their own message; any other status and
                            // any transport error fall through to the generic network error.
                            showMiddleToast(R.string.company_error_have_state_checking);
                        } else if (status == 408) {
                            showMiddleToast(R.string.company_error_already_havecompany);
                        } else if (status == 420) {
                            showMiddleToast(R.string.company_error_sid_already_exist);
                        } else {
                            showMiddleToast(R.string.error_network_error);
                        }
                    } else {
                        showMiddleToast(R.string.error_network_error);
                    }
                }
            });

        }
    }

    /**
     * Builds the area picker. Column one lists AddressMgr.firstLevelArray; column two holds, for
     * each entry, the city names from mapProv in list order. An entry with no cities gets a single
     * empty string, so every first-level item has a non-empty second column.
     */
    private void initArea() {
        pvOptions = new OptionsPickerView(this);

        //选项1
        final ArrayList<String> options1Items = new ArrayList<>();
        //选项2
        final ArrayList<ArrayList<String>> options2Items = new ArrayList<>();

        final AddressMgr addressMgr = AddressMgr.instance(ZozoApp.getInstance().getApplicationContext());


        options1Items.addAll(addressMgr.firstLevelArray);

        for (String p : options1Items) {
            ArrayList<String> citys = new ArrayList<>();
            ArrayList<AddressMgr.CityMapIndex> cmilist = addressMgr.mapProv.get(p);
            if (cmilist != null && cmilist.size() > 0) {
                for (AddressMgr.CityMapIndex cmi : cmilist) {
                    citys.add(cmi.city);
                }
            } else {
                // Placeholder entry only: the listener finds no CityMapIndex for it, so choosing
                // it leaves the area unchanged.
                citys.add("");
            }
            options2Items.add(citys);
        }

        //二级联动效果
        pvOptions.setPicker(options1Items, options2Items, true);
        pvOptions.setTitle("选择城市");
        // No column wraps around from its last item to its first.
        pvOptions.setCyclic(false, false, false);
        //设置默认选中的三级项目
        pvOptions.setSelectOptions(0, 0, 0);
        //监听确定选择按钮
        pvOptions.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3) {
                //返回的分别是三个级别的选中位置
                String prov = options1Items.get(options1);
                // The city is looked up again by index in mapProv rather than read from
                // options2Items. The indexes line up because citys was filled in the same order.
                // For example, option2 = 2 takes the third CityMapIndex and stores its lid as the
                // area.
                ArrayList<AddressMgr.CityMapIndex> cmilist = addressMgr.mapProv.get(prov);
                if (cmilist != null && cmilist.size() > option2) {
                    AddressMgr.CityMapIndex cmi = cmilist.get(option2);
                    if (cmi != null) {
                        _company.area = cmi.lid;
                        areavalue.setText(cmi.prov + " " + cmi.city);
                        Log.d("[ZOZO]", "sel area:" + cmi.prov + " " + cmi.city);
                    }

                }
            }
        });
    }

    /**
     * Builds the type picker from the com_orgtype string array, keeping the array order.
     */
    private void initType() {
        typeOptions = new OptionsPickerView(this);

        String[] com_orgtype = this.getResources().getStringArray(R.array.com_orgtype);

        //选项1
        final ArrayList<String> options1Items = new ArrayList<>();

        for (int i = 0; i < com_orgtype.length; i++) {
            options1Items.add(com_orgtype[i]);
        }

        typeOptions.setPicker(options1Items);
        typeOptions.setTitle(getString(R.string.company_edit_orgtype));
        typeOptions.setCyclic(false);
        //设置默认选中项
        typeOptions.setSelectOptions(0);

        typeOptions.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {

            @Override
            public void onOptionsSelect(int options1, int option2, int options3) {
                //返回的分别是三个级别的选中位置
                String type = options1Items.get(options1);

                // Stored 1-based so that 0 can mean "unset": picking the first item gives type 1,
                // the third gives 3.
                _company.type = options1 + 1;
                typevalue.setText(type);
            }
        });
    }
}
