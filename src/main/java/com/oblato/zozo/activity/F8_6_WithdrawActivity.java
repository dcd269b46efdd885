/*
 * Withdraws money from the usable balance to the account typed into zfbaccountvalue. initViews
 * wires each option row, its checkbox image and the pay button to onClick, selects option 0 and
 * shows the usable balance from the ShifuMe singleton. doPay checks the input, sends users without
 * a pay password to the set-password screen, and otherwise opens a password dialog whose string
 * callback calls doWebPay. doWebPay posts a cashout request and, on status 1, writes the returned
 * balances into ShifuMe before finishing with RESULT_OK, so the caller can redraw from that shared
 * state.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblato.zozo.R;
import com.oblato.zozo.common.Helper;
import com.oblato.zozo.common.MoneyInput;
import com.oblato.zozo.dialog.InputPwdDialog;
import com.oblato.zozo.interf.OnDlgClickListener;
import com.oblato.zozo.interf.WebMgrCompletion;
import com.oblato.zozo.manager.WebMgr;
import com.oblato.zozo.model.Login;
import com.oblato.zozo.model.ShifuMe;
import com.oblato.zozocrypt.ZzcryptWrapper;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class F8_6_WithdrawActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Extra keys that F8_MyWalletActivity reads from a charge result; nothing in this class puts
     * them into an intent.
     */
    public static final String EXTRA_USABLE = "usable";
    public static final String EXTRA_FROZEN = "frozen";
    /**
     * Clickable option rows; each row and its checkbox image below are routed by onClick to the
     * same option index.
     */
    private View zhifubao;
    private View weixin;
    private View unionpay;
    private ImageView cbzhifubao;
    private ImageView cbweixin;
    private ImageView cbunionpay;

    // 0 是支付宝 1 是微信 2 是银联
    private int paytype = -1;

    private TextView moneyvalue;
    private Button payButton;

    /**
     * Withdrawal amount input, checked and parsed in doPay.
     */
    private EditText tixianvalue;
    /**
     * Target account input; it is sent as accountno, and an empty value stops doPay.
     */
    private EditText zfbaccountvalue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.f8_6_activity_withdraw);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initViews();
    }

    private void initViews() {
        zhifubao = findViewById(R.id.zhifubao);
        weixin = findViewById(R.id.weixin);
        unionpay = findViewById(R.id.unionpay);

        moneyvalue = (TextView)findViewById(R.id.moneyvalue);

        cbzhifubao = (ImageView)findViewById(R.id.cbzhifubao);
        cbweixin = (ImageView)findViewById(R.id.cbweixin);
        cbunionpay = (ImageView)findViewById(R.id.cbunionpay);

        payButton = (Button)findViewById(R.id.payButton);
        tixianvalue = (EditText)findViewById(R.id.tixianvalue);
        zfbaccountvalue = (EditText)findViewById(R.id.zfbaccountvalue);

        zhifubao.setOnClickListener(this);
        weixin.setOnClickListener(this);
        unionpay.setOnClickListener(this);

        payButton.setOnClickListener(this);

        cbzhifubao.setOnClickListener(this);
        cbweixin.setOnClickListener(this);
        cbunionpay.setOnClickListener(this);

        // This works only because paytype starts at -1, so the change check in onPaytypeClick
        // passes and option 0 is drawn checked on first display.
        onPaytypeClick(0);

        MoneyInput.setPricePoint(tixianvalue);


        // The balance is read once here, with two decimals, e.g. 12.5 shows as "12.50 元".
        moneyvalue.setText(String.format("%.2f 元", ShifuMe.instance().usable));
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

    /**
     * A tap on the option that is already selected does nothing. Indexes 1 and 2 only show a
     * not-supported toast and leave paytype unchanged, so 0 is the only value ever stored after
     * the initial -1. When the index changes, all three images are redrawn so that exactly one is
     * checked.
     */
    private void onPaytypeClick(int idx){
        if (paytype != idx) {
            if (idx == 1) {
                showMiddleToast(R.string.withdraw_type_weixin_not_support);
                return;
            }
            if (idx == 2) {
                showMiddleToast(R.string.withdraw_type_unionpay_not_support);
                return;
            }
            paytype = idx;

            if (paytype == 0){
                cbzhifubao.setImageResource(R.drawable.checkbox_circle_checked);
            }else{
                cbzhifubao.setImageResource(R.drawable.checkbox_circle_unchecked);
            }

            if (paytype == 1){
                cbweixin.setImageResource(R.drawable.checkbox_circle_checked);
            }else{
                cbweixin.setImageResource(R.drawable.checkbox_circle_unchecked);
            }

            if (paytype == 2){
                cbunionpay.setImageResource(R.drawable.checkbox_circle_checked);
            }else{
                cbunionpay.setImageResource(R.drawable.checkbox_circle_unchecked);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.zhifubao:
            case R.id.cbzhifubao:{
                onPaytypeClick(0);
                break;
            }
            case R.id.weixin:
            case R.id.cbweixin:{
                onPaytypeClick(1);
                break;
            }
            case R.id.unionpay:
            case R.id.cbunionpay:{
                onPaytypeClick(2);
                break;
            }
            case R.id.payButton:{
                doPay();
                break;
            }
            default:
                break;
        }
    }

    /**
     * The checks run in this order and stop at the first failure: empty amount, empty account,
     * amount parsed as zero, amount above the usable balance, and no pay password set. For
     * example, with usable at 50.00, an input of "80" stops at the balance check, while "50"
     * passes it.
     */
    private void doPay(){
        String money = tixianvalue.getText().toString().trim();
        final String zfbaccount = zfbaccountvalue.getText().toString().trim();

        if (money.length() == 0){
            showMiddleToast("请输入提现金额");
            return;
        }

        if (zfbaccount.length() == 0){
            showMiddleToast("请输入提现的支付宝账号");
            return;
        }

        // Declared final because the dialog callback captures it and passes it to doWebPay.
        final double fmoney = Helper.string2double(money);
        if (fmoney == 0){
            showMiddleToast("请输入正确的提现金额");
            return;
        }
        if (fmoney > ShifuMe.instance().usable){
            showMiddleToast("提现金额不能超过可提金额");
            return;
        }

        // Users without a pay password are sent to set one before any dialog is shown, because the
        // request needs that password.
        if (ShifuMe.instance().bsetpwd == false) {
            needSetPayPwd();
            return;
        }

        // Any exception while building or showing the dialog is only logged, and the user sees no
        // message.
        try {
            InputPwdDialog pwdFragment = InputPwdDialog.newInstance(getString(R.string.title_input_paypwd), getString(R.string.pay_input_pwd_hint));
            pwdFragment.setOkHandler(new OnDlgClickListener() {
                @Override
                public void onClickOK() {

                }

                // Only this callback starts the request. The plain onClickOK above does nothing.
                @Override
                public void onClickOKWithString(String value) {
                    doWebPay(value,fmoney, zfbaccount);
                }
            });
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            pwdFragment.show(ft, "dialog_inputpwd");
        }catch (Exception ex){
            Log.e("[ZOZO]", "payByBalance exception", ex);
        }
    }

    /**
     * Blocks a second request while one is in flight. It is cleared first thing in parseJson,
     * whatever the outcome.
     */
    private boolean ispaying = false;
    private void doWebPay(String paypwd, final double fmoney,final String account){
        if (ispaying == false) {
            ispaying = true;
            showProgressBar(true);
            // The entered password goes through make_crypt_ec_m, the result is joined with a fixed
            // salt string, and that text goes through make_crypt_ec_m again. Only this second
            // result is sent.
            String md5pwd = ZzcryptWrapper.instance().make_crypt_ec_m(paypwd);
            md5pwd = ZzcryptWrapper.instance().make_crypt_ec_m(String.format("%s%s", md5pwd, "PAY_PASSWORD_SALT_PLACEHOLDER"));

            RequestParams params = new RequestParams();
            params.put("type", "cashout");
            params.put("globalkey", Login.instance().globalkey);
            params.put("session", Login.instance().websession);
            params.put("money", fmoney);
            // The channel is one-based. Since paytype can only be 0 here, the request always
            // carries channel 1.
            params.put("channel", paytype + 1);
            params.put("accountno", account);
            params.put("password", md5pwd);

            WebMgr.instance().request_Pay(params, new WebMgrCompletion() {
                @Override
                public void parseJson(JSONObject json, int error) {
                    ispaying = false;
                    showProgressBar(false);
                    if (error == 0) {
                        int status = json.optInt("status");
                        Log.d("[ZOZO]", "doWebPay:" + json.toString());
                        if (status == 1) {
                            // When data is missing, the cached balances stay as they were, but the
                            // success toast and RESULT_OK still follow.
                            JSONObject vObject = json.optJSONObject("data");
                            if (vObject != null) {
                                double usable = vObject.optDouble("usablemoney");
                                double frozen = vObject.optDouble("frozenmoney");
                                double taskfrozen = vObject.optDouble("taskfrozen");

                                ShifuMe.instance().usable = usable;
                                ShifuMe.instance().frozen = frozen;
                                ShifuMe.instance().taskfrozen = taskfrozen;
                            }
                            showMiddleToast(R.string.withdraw_result_success);
                            Intent intent = new Intent();
                            setResult(RESULT_OK, intent);
                            finish();
                            return;
                        }

                        // Each of these recognised statuses shows its own message and keeps the
                        // screen open, so the user can retry.
                        if (status == 513) {
                            showMiddleToast(R.string.error_notset_pay_pwd);
                            return;
                        }
                        if (status == 200) {
                            showMiddleToast(R.string.error_wrong_pay_pwd);
                            return;
                        }

                        if (status == 515) {
                            showMiddleToast(R.string.pay_qianbao_yuebuzu_payfail);
                            return;
                        }
                    }

                    // Reached when the transport error is nonzero or the status matches none of
                    // the cases above.
                    showMiddleToast(R.string.withdraw_result_fail);
                }

                @Override
                public void done() {

                }
            });
        }
    }
    /**
     * The set-password screen is started without a request code, so no result comes back here. The
     * withdrawal is not resumed afterwards.
     */
    private void needSetPayPwd(){
        showDialog(getString(R.string.dlg_title_hint), getString(R.string.pay_byyue_must_set_pwd), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                F8_3_SetPwdActivity_.intent(F8_6_WithdrawActivity.this).start();
            }
        });
    }
}
