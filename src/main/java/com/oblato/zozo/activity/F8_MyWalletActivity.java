/*
 * Shows the wallet balances held in the ShifuMe singleton and links to the charge, withdraw,
 * history and pay-password screens. onCreate draws the cached values first, then doWebUpdate sends
 * a getmoney request and, on status 1, overwrites ShifuMe and redraws. webupdated records that a
 * fetch has succeeded, and the security entry is refused until then, so its set-or-reset choice
 * rests on a bsetpwd value from the server. Child screens return through onActivityResult, which
 * either copies balances from the result intent or just redraws from ShifuMe.
 */
package com.oblato.zozo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.oblato.zozo.R;
import com.oblato.zozo.interf.WebMgrCompletion;
import com.oblato.zozo.manager.WebMgr;
import com.oblato.zozo.model.Login;
import com.oblato.zozo.model.ShifuMe;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class F8_MyWalletActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult.
     */
    public static final int RESULT_REQUEST_CHARGE = 1000;
    public static final int RESULT_REQUEST_SETPWD = 1001;
    public static final int RESULT_REQUEST_RESETPWD = 1002;
    public static final int RESULT_REQUEST_WITHDRAW = 1003;

    private TextView usablemoney;
    private TextView frozenmoney;
    private TextView taskmoney;

    private TextView securityrighttext;
    private View toolbar_add;
    private View toolbar_take;
    private View record;
    private View security;

    /**
     * Keeps only one getmoney request in flight. It is cleared when the response is parsed.
     */
    private boolean isupdating = false;

    // 标识此界面中的数据是否是从网络同步过的
    private boolean webupdated = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.f8_activity_my_wallet);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initViews();
        doWebUpdate();
    }

    private void initViews() {
        usablemoney = (TextView) findViewById(R.id.usablemoney);
        frozenmoney = (TextView) findViewById(R.id.frozenmoney);
        taskmoney = (TextView) findViewById(R.id.taskmoney);

        securityrighttext = (TextView) findViewById(R.id.securityrighttext);
        toolbar_add = findViewById(R.id.toolbar_add);
        toolbar_take = findViewById(R.id.toolbar_take);

        record = findViewById(R.id.record);

        security = findViewById(R.id.security);

        toolbar_add.setOnClickListener(this);
        toolbar_take.setOnClickListener(this);
        record.setOnClickListener(this);
        security.setOnClickListener(this);

        updateViews();
    }

    /**
     * Redraws everything from ShifuMe, so it must run after any change to that state. The security
     * label offers reset when a pay password exists, and set otherwise.
     */
    private void updateViews() {
        usablemoney.setText(String.format("%.2f", ShifuMe.instance().usable));
        frozenmoney.setText(String.format("%.2f", ShifuMe.instance().frozen));
        taskmoney.setText(String.format("%.2f", ShifuMe.instance().taskfrozen));

        if (ShifuMe.instance().bsetpwd) {
            securityrighttext.setText(getString(R.string.title_reset_paypwd));
        } else {
            securityrighttext.setText(getString(R.string.title_set_paypwd));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        if (item.getItemId() == android.R.id.home) {
            finish();
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The charge result carries the new balances as extras. A missing extra reads as 0, and
        // the key names reuse the withdraw screen's constants plus the literal "taskfrozen".
        if (requestCode == RESULT_REQUEST_CHARGE){
            if (resultCode == RESULT_OK){
                double usable = data.getDoubleExtra(F8_6_WithdrawActivity.EXTRA_USABLE, 0);
                double frozen = data.getDoubleExtra(F8_6_WithdrawActivity.EXTRA_FROZEN, 0);
                double taskfrozen = data.getDoubleExtra("taskfrozen", 0);

                ShifuMe.instance().usable = usable;
                ShifuMe.instance().frozen = frozen;
                ShifuMe.instance().taskfrozen = taskfrozen;
                updateViews();
            }
        }
        else if (requestCode == RESULT_REQUEST_WITHDRAW || requestCode == RESULT_REQUEST_SETPWD){
            if (resultCode == RESULT_OK){
                updateViews();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar_add: {
                Intent intent = new Intent(this, F8_1_ChargeActivity.class);
                startActivityForResult(intent, RESULT_REQUEST_CHARGE);
                break;
            }
            case R.id.toolbar_take: {
                Intent intent = new Intent(this, F8_6_WithdrawActivity.class);
                startActivityForResult(intent, RESULT_REQUEST_WITHDRAW);
                break;
            }
            case R.id.record: {
                Intent intent = new Intent(this, F8_2_MoneyHistoryActivity.class);
                startActivity(intent);
                break;
            }
            // Refused until a fetch has succeeded, because the choice below depends on bsetpwd.
            case R.id.security: {
                if (webupdated == false) {
                    showMiddleToast(R.string.pay_cannotdo_before_websync);
                    return;
                }
                if (ShifuMe.instance().bsetpwd) {
                    F8_4_SecurityActivity_.intent(this).start();
                } else {
                    // Only the set-password path is started for a result, so the label can switch
                    // to reset when it returns OK. The reset path opens F8_4_SecurityActivity_
                    // without one.
                    F8_3_SetPwdActivity_.intent(this).startForResult(RESULT_REQUEST_SETPWD);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Called once from onCreate. The progress bar stays visible until parseJson hides it.
     */
    private void doWebUpdate() {
        if (isupdating == false) {
            isupdating = true;

            showProgressBar(true);
            RequestParams params = new RequestParams();
            params.put("type", "getmoney");
            params.put("globalkey", Login.instance().globalkey);
            params.put("session", Login.instance().websession);
            WebMgr.instance().request_Pay(params, new WebMgrCompletion() {
                @Override
                public void parseJson(JSONObject json, int error) {
                    isupdating = false;
                    showProgressBar(false);
                    if (error == 0) {
                        int status = json.optInt("status");
                        Log.d("[ZOZO]", "doWebUpdate:" + json.toString());
                        if (status == 1) {
                            // Set on status 1 even when data is absent, which unlocks the security
                            // entry with the cached bsetpwd.
                            webupdated = true;
                            JSONObject vObject = json.optJSONObject("data");
                            if (vObject != null) {
                                // With org.json, a missing key gives NaN from optDouble, which
                                // updateViews would show as "NaN".
                                double usable = vObject.optDouble("usablemoney");
                                double frozen = vObject.optDouble("frozenmoney");
                                double taskfrozen = vObject.optDouble("taskfrozen");

                                // Any positive value means a pay password exists. A missing key
                                // gives optInt's default of 0, which reads as not set.
                                int setpwd = vObject.optInt("password");

                                ShifuMe.instance().usable = usable;
                                ShifuMe.instance().frozen = frozen;
                                ShifuMe.instance().taskfrozen = taskfrozen;

                                ShifuMe.instance().bsetpwd = (setpwd > 0 ? true : false);

                                updateViews();
                            }
                            return;
                        }
                    }

                    // Shown on a transport error or on any status other than 1. webupdated keeps
                    // its earlier value.
                    showMiddleToast(R.string.pay_query_balance_failed);
                }

                @Override
                public void done() {

                }
            });
        }
    }
}
