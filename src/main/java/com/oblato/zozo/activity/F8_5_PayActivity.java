/*
 * Pays a given amount for an order out of the wallet's usable balance, guarded by a pay password.
 * onCreate reads the amount and order id from the extras and asks the server for the balance
 * (getmoney), which fills ShifuMe and sets webupdated. doPay checks, in order, the inputs, that
 * the balance has been fetched, that it covers the amount and that a pay password exists; only
 * then does it show the password dialog, whose text goes to doWebPay. Each request has its own
 * busy flag, so repeated taps while one is pending send nothing more. A missing password is set in
 * F8_3_SetPwdActivity, whose OK result marks it as set.
 */
package com.oblato.zozo.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.oblato.zozo.R;
import com.oblato.zozo.dialog.InputPwdDialog;
import com.oblato.zozo.interf.OnDlgClickListener;
import com.oblato.zozo.interf.WebMgrCompletion;
import com.oblato.zozo.manager.WebMgr;
import com.oblato.zozo.model.Login;
import com.oblato.zozo.model.ShifuMe;
import com.oblato.zozocrypt.ZzcryptWrapper;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

import java.util.Locale;

/**
 * Pays an order's deposit (escrow) from the wallet balance. Started for a result with extras
 * "pay" (double amount) and "tid" (int order id); when the server accepts the payment it returns
 * RESULT_OK with an Intent carrying "tid".
 */
public class F8_5_PayActivity extends BaseActivity implements View.OnClickListener {

    public static final String EXTRA_PAY = "pay";
    public static final String EXTRA_TID = "tid";

    /**
     * Request code used to start F8_3_SetPwdActivity and matched in onActivityResult.
     */
    public static final int RESULT_REQUEST_SETPWD = 1000;

    private TextView paymoney;
    private TextView usablemoney;
    private Button payButton;

    /**
     * Amount and order id from the extras; both stay 0 when missing, which doPay rejects.
     */
    private double payvalue = 0.0;
    private int tid = 0;

    /**
     * isupdating and ispaying block a second getmoney or yuetuoguan request while one is pending;
     * webupdated becomes true after the first successful getmoney and stays true.
     */
    private boolean isupdating = false;
    private boolean webupdated = false;
    private boolean ispaying = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.f8_5_activity_pay);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        payvalue = getIntent().getDoubleExtra(EXTRA_PAY, 0);
        tid = getIntent().getIntExtra(EXTRA_TID, 0);

        initViews();
        doWebUpdate();
    }

    private void initViews() {
        paymoney = (TextView) findViewById(R.id.paymoney);
        usablemoney = (TextView) findViewById(R.id.usablemoney);
        payButton = (Button) findViewById(R.id.payButton);
        payButton.setOnClickListener(this);

        // Amounts show two decimals, e.g. 12.5 as "12.50 元"; the default locale picks the decimal
        // separator here, while doWebPay sends the amount with Locale.US.
        paymoney.setText(String.format("%.2f 元", payvalue));
        updateViews();
    }

    private void updateViews() {
        usablemoney.setText(String.format("%.2f 元", ShifuMe.instance().usable));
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
        if (requestCode == RESULT_REQUEST_SETPWD) {
            if (resultCode == RESULT_OK) {
                // On OK only the local flag is set, so the next doPay goes on to the password
                // dialog without another getmoney; any other result changes nothing.
                ShifuMe.instance().bsetpwd = true;
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.payButton) {
            doPay();
        }
    }

    /**
     * The balance and the pay-password flag come from "getmoney" first; until that answer the
     * payment is not offered.
     */
    private void doPay() {
        // Each check stops with its own message: bad extras, balance not fetched yet, balance too
        // low, no pay password.
        if (tid <= 0 || payvalue <= 0) {
            showMiddleToast(R.string.pay_payfail);
            return;
        }
        // Tapping before the balance arrived starts the fetch again unless one is still running;
        // the user has to tap again afterwards.
        if (!webupdated) {
            showMiddleToast(R.string.pay_cannotdo_before_websync);
            doWebUpdate();
            return;
        }
        // E.g. paying 30.00 with 25.50 usable stops here; the same message is shown when doWebPay
        // gets status 515 or 518.
        if (payvalue > ShifuMe.instance().usable) {
            showMiddleToast(R.string.pay_qianbao_yuebuzu_payfail);
            return;
        }
        if (ShifuMe.instance().bsetpwd == false) {
            needSetPayPwd();
            return;
        }

        try {
            InputPwdDialog pwdFragment = InputPwdDialog.newInstance(getString(R.string.title_input_paypwd), getString(R.string.pay_input_pwd_hint));
            // The dialog hands the entered password to onClickOKWithString, which starts the
            // payment.
            pwdFragment.setOkHandler(new OnDlgClickListener() {
                @Override
                public void onClickOK() {

                }

                @Override
                public void onClickOKWithString(String value) {
                    doWebPay(value);
                }
            });
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            pwdFragment.show(ft, "dialog_inputpwd");
        } catch (Exception ex) {
            // A failure to show the dialog is only logged; no payment starts.
            Log.e("[ZOZO]", "F8_5 doPay exception", ex);
        }
    }

    private void needSetPayPwd() {
        showDialog(getString(R.string.dlg_title_hint), getString(R.string.pay_byyue_must_set_pwd), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Started for a result so onActivityResult can record that a password now exists.
                F8_3_SetPwdActivity_.intent(F8_5_PayActivity.this).startForResult(RESULT_REQUEST_SETPWD);
            }
        });
    }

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
                    // The busy flag and progress bar are reset first, whatever the reply.
                    isupdating = false;
                    showProgressBar(false);
                    if (error == 0) {
                        if (json.optInt("status") == 1) {
                            // webupdated is set on status 1 even when data is absent, and doPay
                            // then compares against whatever balance ShifuMe already held.
                            webupdated = true;
                            JSONObject vObject = json.optJSONObject("data");
                            if (vObject != null) {
                                ShifuMe.instance().usable = vObject.optDouble("usablemoney");
                                ShifuMe.instance().frozen = vObject.optDouble("frozenmoney");
                                ShifuMe.instance().taskfrozen = vObject.optDouble("taskfrozen");
                                // Any positive "password" value counts as a pay password being
                                // set.
                                ShifuMe.instance().bsetpwd = (vObject.optInt("password") > 0);
                                updateViews();
                            }
                            // Success returns early; a network error or any status other than 1
                            // ends at the failure toast below.
                            return;
                        }
                    }
                    showMiddleToast(R.string.pay_query_balance_failed);
                }

                @Override
                public void done() {

                }
            });
        }
    }

    /**
     * "yuetuoguan": moves the amount from the usable balance into the order's escrow. The pay
     * password is hashed as F8_3_SetPwdActivity set it (F8_6 withdrawal uses another salt).
     */
    private void doWebPay(String paypwd) {
        if (ispaying == false) {
            ispaying = true;
            showProgressBar(true);
            // The password is hashed twice: first on its own, then that hash joined with a fixed
            // suffix; the second hash is what is sent.
            String md5pwd = ZzcryptWrapper.instance().make_crypt_ec_m(paypwd);
            md5pwd = ZzcryptWrapper.instance().make_crypt_ec_m(String.format("%s%s", md5pwd, "YOUR_PASSWORD_SALT"));

            RequestParams params = new RequestParams();
            params.put("type", "yuetuoguan");
            params.put("globalkey", Login.instance().globalkey);
            params.put("session", Login.instance().websession);
            params.put("tid", tid);
            // Locale.US keeps a dot as decimal separator, e.g. 12.5 is sent as "12.50" whatever
            // the device locale.
            params.put("money", String.format(Locale.US, "%.2f", payvalue));
            params.put("password", md5pwd);

            WebMgr.instance().request_Pay(params, new WebMgrCompletion() {
                @Override
                public void parseJson(JSONObject json, int error) {
                    ispaying = false;
                    showProgressBar(false);
                    if (error == 0) {
                        int status = json.optInt("status");
                        Log.d("[ZOZO]", "F8_5 doWebPay:" + json.toString());
                        if (status == 1) {
                            JSONObject vObject = json.optJSONObject("data");
                            if (vObject != null) {
                                // The reply carries the balances after the payment, which
                                // overwrite the ones in ShifuMe.
                                ShifuMe.instance().usable = vObject.optDouble("usablemoney");
                                ShifuMe.instance().frozen = vObject.optDouble("frozenmoney");
                                ShifuMe.instance().taskfrozen = vObject.optDouble("taskfrozen");
                            }
                            showMiddleToast(R.string.pay_result_success);
                            // The caller gets the order id back with RESULT_OK; on every failure
                            // the screen stays open and no result is set.
                            Intent intent = new Intent();
                            intent.putExtra(EXTRA_TID, tid);
                            setResult(RESULT_OK, intent);
                            finish();
                            return;
                        } else if (status == 513) {
                            showMiddleToast(R.string.error_notset_pay_pwd);
                            return;
                        } else if (status == 200) {
                            showMiddleToast(R.string.error_wrong_pay_pwd);
                            return;
                        } else if (status == 515 || status == 518) {
                            showMiddleToast(R.string.pay_qianbao_yuebuzu_payfail);
                            return;
                        }
                    }
                    showMiddleToast(R.string.pay_payfail);
                }

                @Override
                public void done() {

                }
            });
        }
    }
}
