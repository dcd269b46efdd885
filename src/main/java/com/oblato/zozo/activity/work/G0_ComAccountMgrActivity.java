/*
 * Shows the company's certification status, opens the profile editor or the org chart, and asks
 * the server for newer company data. AndroidAnnotations injects yzvalue and calls initViews after
 * layout, which shows the cached status first and then starts the update request. A successful
 * reply may save basic info, a full org rebuild or an incremental org update into the Login
 * company. After that it posts MME_DIDUPDATECOMPANY on the default EventBus and shows the status
 * again.
 */
package com.oblato.zozo.activity.work;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.oblato.zozo.R;
import com.oblato.zozo.activity.BackActivity;
import com.oblato.zozo.event.MsgMgrEvent;
import com.oblato.zozo.interf.WebMgrCompletion;
import com.oblato.zozo.manager.WebMgr;
import com.oblato.zozo.model.Company;
import com.oblato.zozo.model.Login;
import com.loopj.android.http.RequestParams;

import de.greenrobot.event.EventBus;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONObject;

@EActivity(R.layout.g0_activity_com_account_mgr)
public class G0_ComAccountMgrActivity extends BackActivity {

    @ViewById
    TextView yzvalue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @AfterViews
    void initViews() {
        displayInfo();
        updateWebData();
    }

    private void displayInfo() {
        Company company = Login.instance().getCompany();

        // Status 1 maps to verifying and 2 to verified; any other value, such as 0, keeps the
        // not-verified text.
        int status = company.getCertStauts();
        String cs = getString(R.string.company_status_not_verified);
        switch (status) {
            case 1:
                cs = getString(R.string.company_status_verifying);
                break;
            case 2:
                cs = getString(R.string.company_status_verified);
                break;
            default:
                break;
        }
        yzvalue.setText(cs);

    }

    @Click
    void cominfo() {
        G2_EditProfileActivity_.intent(this).start();
    }

    @Click
    void comorg() {
        Intent intent = new Intent(this, G5_OrgViewActivity.class);
        intent.putExtra("fid", 0);
        intent.putExtra("editable", true);
        startActivity(intent);
    }

    private void updateWebData() {
        long comid = Login.instance().getCompany().comid;
        // With a comid of 0 no request is sent and no spinner is shown.
        if (comid != 0) {
            showProgressBar(true, R.string.company_update_latest);

            RequestParams params = new RequestParams();
            params.put("type", "getcombasic");
            params.put("globalkey", Login.instance().globalkey);
            params.put("session", Login.instance().websession);
            params.put("comid", comid);
            params.put("mgrpwd", Login.instance().getCompany().passwd);
            // The stored company version goes with the request; the reply's bs and os codes decide
            // which parts are saved.
            params.put("ver", Login.instance().getCompany().ver);

            WebMgr.instance().request_CompanyActionWithZip(params, new WebMgrCompletion() {

                @Override
                public void parseJson(JSONObject json, int error) {
                    showProgressBar(false);
                    // A globalkey of 0 when the reply arrives drops it before anything is saved or
                    // posted.
                    if (Login.instance().globalkey == 0) {
                        return;
                    }

                    if (error == 0) {
                        int status = json.optInt("status");
                        if (status == 1) {
                            // bs and os are checked separately: bs 406 saves basic info, os 407
                            // rebuilds the org chart and os 417 applies an incremental update.
                            // When neither matches, nothing is saved, but the event and the
                            // refreshed display still happen.
                            int bs = json.optInt("bs");
                            int os = json.optInt("os");
                            if (bs == 406) {
                                Login.instance().getCompany().saveBasicFromJson(json);
                                Log.d("[ZOZO]", "公司信息更新：基本信息");
                            }
                            if (os == 407) {
                                Login.instance().getCompany().saveOrgCleanInstall(json);
                                Log.d("[ZOZO]", "公司信息更新：组织架构完全更新");
                            } else if (os == 417) {
                                Login.instance().getCompany().saveOrgStepInstall(json);
                                Log.d("[ZOZO]", "公司信息更新：组织架构增量更新");
                            }
                            EventBus.getDefault().post(new MsgMgrEvent(MsgMgrEvent.MMEvent.MME_DIDUPDATECOMPANY));
                            displayInfo();
                        } else if (status == 405) {
                            Log.d("[ZOZO]", "公司信息更新：没有变化");
                        }
                    }

                }

                @Override
                public void done() {
                }
            });
        }
    }

}
