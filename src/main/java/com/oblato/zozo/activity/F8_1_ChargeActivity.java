/*
 * Lets the user enter a top-up amount and a payment option, then runs a three-step charge against
 * the server and the Alipay SDK. paystep1 posts a "pay" request carrying a fresh value paramA.
 * paystep2 checks the server's reply value e against one rebuilt from paramA and the returned b,
 * then runs PayTask on a worker thread. The SDK result comes back to the main thread through
 * mHandler, which calls paystep3 to poll the order until the server reports success or failure.
 * The ispaying and checking flags keep each network step from running twice at once, curTradeID
 * carries the order id from step two to step three, and on success the new balances go back to the
 * caller through setResult.
 */
package com.oblato.zozo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.oblato.zozo.R;
import com.oblato.zozo.common.Global;
import com.oblato.zozo.interf.WebMgrCompletion;
import com.oblato.zozo.manager.WebMgr;
import com.oblato.zozo.model.Login;
import com.oblato.zozo.pay.alipay.PayResult;
import com.oblato.zozocrypt.ZzcryptWrapper;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

import java.util.Locale;

public class F8_1_ChargeActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code for the amount input screen; onActivityResult only reads the amount when this
     * code returns with RESULT_OK.
     */
    public static final int RESULT_REQUEST_MONEYINPUT = 1000;
    /**
     * Extra keys under which paystep3 puts the balances and the trade id into the result intent on
     * success.
     */
    public final static String EXTRA_USABLE = "usable";
    public final static String EXTRA_FROZEN = "frozen";
    public final static String EXTRA_TASKFROZEN = "taskfrozen";
    public final static String EXTRA_TRADEID = "tradeid";

    private View money;
    private View zhifubao;
    private View weixin;
    private View unionpay;

    private TextView moneyrighttext;

    private ImageView cbzhifubao;
    private ImageView cbweixin;
    private ImageView cbunionpay;

    private Button payButton;

    /**
     * Amount in yuan from the input screen; it stays 0.0 until one is entered, and paystep1
     * refuses any value of zero or below.
     */
    private double moneyvalue = 0.0;
    /**
     * Payment index: 0 zhifubao, 1 weixin, 2 unionpay. It starts at -1 so the first
     * onPaytypeClick(0) passes the paytype != idx check; only 0 is ever stored, because 1 and 2
     * just show a toast.
     */
    private int paytype = -1;

    /**
     * ispaying blocks a second paystep1 request and checking a second paystep3 query; each is
     * cleared in its own callback.
     */
    private boolean ispaying = false;
    private boolean checking = false;
    /**
     * Kept after paystep1 because paystep2 rebuilds the check value from it.
     */
    private String paramA;//支付请求的参数a
    private String curTradeID;//生成的订单id
    /**
     * Used only to schedule the delayed retry of paystep3; SDK results arrive on mHandler instead.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.f8_1_activity_charge);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        initViews();
    }

    private void initViews() {
        money = findViewById(R.id.money);
        zhifubao = findViewById(R.id.zhifubao);
        weixin = findViewById(R.id.weixin);
        unionpay = findViewById(R.id.unionpay);

        moneyrighttext = (TextView)findViewById(R.id.moneyrighttext);

        cbzhifubao = (ImageView)findViewById(R.id.cbzhifubao);
        cbweixin = (ImageView)findViewById(R.id.cbweixin);
        cbunionpay = (ImageView)findViewById(R.id.cbunionpay);

        payButton = (Button)findViewById(R.id.payButton);

        money.setOnClickListener(this);
        zhifubao.setOnClickListener(this);
        weixin.setOnClickListener(this);
        unionpay.setOnClickListener(this);
        payButton.setOnClickListener(this);

        cbzhifubao.setOnClickListener(this);
        cbweixin.setOnClickListener(this);
        cbunionpay.setOnClickListener(this);

        // Marks zhifubao as the default choice, which works only because paytype starts at -1.
        onPaytypeClick(0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

        int id = item.getItemId();
        switch (id) {
            case android.R.id.home: {
                finish();
                break;
            }
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RESULT_REQUEST_MONEYINPUT) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    // The input screen returns the amount under "editvalue"; a missing extra gives
                    // 0, which paystep1 rejects.
                    moneyvalue = data.getDoubleExtra("editvalue", 0);

                    // Display text uses the default locale, e.g. 12.5 shows as "12.50 元".
                    moneyrighttext.setText(String.format("%.2f 元", moneyvalue));
                }
            }
        }
    }

    /**
     * Clicking the current choice does nothing. Indices 1 and 2 only show a not-supported toast
     * and leave both paytype and the images unchanged.
     */
    private void onPaytypeClick(int idx) {
        if (paytype != idx) {
            if (idx == 1) {
                showMiddleToast(R.string.pay_type_weixin_not_support);
            } else if (idx == 2) {
                showMiddleToast(R.string.pay_type_unionpay_not_support);
            } else {
                paytype = idx;
                // Each image is set checked only when it matches paytype, so exactly one of the
                // three shows as checked.
                if (paytype == 0) {
                    cbzhifubao.setImageResource(R.drawable.checkbox_circle_checked);
                } else {
                    cbzhifubao.setImageResource(R.drawable.checkbox_circle_unchecked);
                }

                if (paytype == 1) {
                    cbweixin.setImageResource(R.drawable.checkbox_circle_checked);
                } else {
                    cbweixin.setImageResource(R.drawable.checkbox_circle_unchecked);
                }

                if (paytype == 2) {
                    cbunionpay.setImageResource(R.drawable.checkbox_circle_checked);
                } else {
                    cbunionpay.setImageResource(R.drawable.checkbox_circle_unchecked);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.money: {
                // The chosen amount comes back through onActivityResult under
                // RESULT_REQUEST_MONEYINPUT.
                MoneyInputActivity_.intent(this).startForResult(RESULT_REQUEST_MONEYINPUT);
                break;
            }
            case R.id.zhifubao: {
                onPaytypeClick(0);
                break;
            }
            case R.id.cbzhifubao: {
                onPaytypeClick(0);
                break;
            }
            case R.id.weixin: {
                onPaytypeClick(1);
                break;
            }
            case R.id.cbweixin: {
                onPaytypeClick(1);
                break;
            }
            case R.id.unionpay: {
                onPaytypeClick(2);
                break;
            }
            case R.id.cbunionpay: {
                onPaytypeClick(2);
                break;
            }
            case R.id.payButton: {
                // paytype is not read here; every payment goes through paystep1 with this fixed
                // subject and body.
                paystep1("充值", "用户充值");
                break;
            }
            default:
                break;
        }
    }

    private void paystep1(String subject, String body) {
        // Rejects the amount with a toast; otherwise sends the "pay" request once, and on status 1
        // hands the reply fields to paystep2. Status 200 and 513 show pay-password messages and
        // other statuses a generic failure. When error is non-zero, nothing is shown.
        if (moneyvalue <= 0.0f) {
            showMiddleToast("请输入充值金额");
        } else {
            if (!ispaying) {
                ispaying = true;
                showProgressBar(true);

                // Built from the current time through ZzcryptWrapper and stored so that paystep2
                // can check the server's reply against it.
                paramA = ZzcryptWrapper.instance().make_crypt_ec_m(Global.getTimeFull(System.currentTimeMillis()));

                RequestParams params = new RequestParams();
                params.put("type", "pay");
                params.put("globalkey", Login.instance().globalkey);
                params.put("session", Login.instance().websession);
                params.put("a", paramA);
                // The money value is sent with two decimals and a point in any locale, e.g. 12.5
                // becomes "12.50", the same value shown in moneyrighttext.
                params.put("money", String.format(Locale.US, "%.2f", moneyvalue));
                params.put("subject", subject);
                params.put("body", body);
                // tdtype 1 is the type the history list shows as a top-up.
                params.put("tdtype", 1);
                params.put("channel", 1);

                WebMgr.instance().request_Pay(params, new WebMgrCompletion() {
                    @Override
                    public void parseJson(JSONObject json, int error) {
                        // Flag and progress bar are reset before any check, so every reply,
                        // including an error, allows a new attempt.
                        ispaying = false;
                        showProgressBar(false);

                        if (error == 0) {
                            int status = json.optInt("status");
                            if (status == 1) {
                                JSONObject vObject = json.optJSONObject("data");
                                // With status 1 but no data object, no message is shown.
                                if (vObject != null) {
                                    Log.d("[ZOZO]", "paystep1:" + vObject.toString());

                                    String b = vObject.optString("b");
                                    String e = vObject.optString("e");
                                    String payinfo = vObject.optString("payinfo");
                                    String tradeid = vObject.optString("tradeid");

                                    paystep2(b, e, payinfo, tradeid);
                                }
                            } else if (status == 200) {
                                showMiddleToast(R.string.error_wrong_pay_pwd);
                            } else if (status == 513) {
                                showMiddleToast(R.string.error_notset_pay_pwd);
                            } else {
                                showMiddleToast(R.string.pay_payfail);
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

    /**
     * Verifies the server reply before paying. c is paramA, a dot and b; it is passed through
     * make_crypt_ec_m, the salt is appended, and the result is passed through again. The
     * characters at indices 8 to 23 (16 in all) must equal e. substring throws if that output is
     * shorter than 24 characters.
     */
    private void paystep2(String b, String e, final String payinfo, String tradeid) {
        String c = paramA + '.' + b;
        final String md51 = ZzcryptWrapper.instance().make_crypt_ec_m(c);
        final String salt = "YOUR_PAY_VERIFY_SALT";
        final String joined = String.format("%s%s", md51, salt);
        final String mye = ZzcryptWrapper.instance().make_crypt_ec_m(joined).substring(8, 24);
        // A mismatch only shows a toast: no order id is stored and PayTask is not started.
        if (!mye.equals(e)) {
            showMiddleToast(R.string.pay_verify_sec_failed);
        } else {
            // Stored only after the check passes, so paystep3 queries only a verified order.
            curTradeID = tradeid;

            Log.d("[ZOZO]", "paystep2 mye=" +  mye);
            Log.d("[ZOZO]", "payinfo=" +  payinfo);

            Runnable payRunnable = new Runnable() {
                @Override
                public void run() {
                    // PayTask.pay blocks until the payment flow ends, so it runs here off the main
                    // thread. Its result string is passed to mHandler.
                    PayTask alipay = new PayTask(F8_1_ChargeActivity.this);
                    String result = alipay.pay(payinfo, true);

                    Message msg = new Message();
                    msg.what = SDK_PAY_FLAG;
                    msg.obj = result;
                    // mHandler was created on the activity's main thread without a Looper
                    // argument, so handleMessage runs there and may touch the UI.
                    mHandler.sendMessage(msg);
                }
            };

            // 在子线程中调用支付宝支付
            Thread payThread = new Thread(payRunnable);
            payThread.start();
        }
    }


    /**
     * SDK_PAY_FLAG messages carry the PayTask result string; SDK_CHECK_FLAG messages show msg.obj
     * in a toast.
     */
    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_CHECK_FLAG = 2;

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    // Status 9000 and 8000 both lead to paystep3, so the server decides the final
                    // state. Any other status shows a failure toast without querying the server.
                    PayResult payResult = new PayResult((String) msg.obj);
                    payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // resultStatus 为9000或8000时查询订单结果
                    if (TextUtils.equals(resultStatus, "9000")) {
                        paystep3();
                    } else if (TextUtils.equals(resultStatus, "8000")) {
                        paystep3();
                    } else {
                        Toast.makeText(F8_1_ChargeActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                case SDK_CHECK_FLAG: {
                    Toast.makeText(F8_1_ChargeActivity.this, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT).show();
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Queries "getpayinfo" for curTradeID. Inner status below 2 retries after 1000 ms, status 2
     * returns the balances and finishes, and higher values show a failure. Outer status 512 means
     * the server does not know the trade id.
     */
    private void paystep3() {
        if (!checking) {
            checking = true;
            showProgressBar(true);

            RequestParams params = new RequestParams();
            params.put("type", "getpayinfo");
            params.put("globalkey", Login.instance().globalkey);
            params.put("session", Login.instance().websession);
            params.put("tradeid", curTradeID);

            WebMgr.instance().request_Pay(params, new WebMgrCompletion() {
                @Override
                public void parseJson(JSONObject json, int error) {
                    // Cleared first so the delayed retry below is not skipped by the checking
                    // guard.
                    checking = false;
                    showProgressBar(false);

                    if (error == 0) {
                        int status = json.optInt("status");
                        if (status == 1) {
                            JSONObject vObject = json.optJSONObject("data");
                            if (vObject != null) {
                                Log.d("[ZOZO]", "paystep3:" + vObject.toString());

                                //小于2为处理中，2为成功，其余为失败
                                int result = vObject.optInt("status");
                                // org.json optDouble gives NaN for a missing key, and that value
                                // would be passed on as is.
                                double usable = vObject.optDouble("usablemoney");
                                double frozen = vObject.optDouble("frozenmoney");
                                double taskfrozen = vObject.optDouble("taskfrozen");

                                if (result < 2) {
                                    Log.d("[ZOZO]", "支付中,重新查询...");
                                    //还未到账，等1s后再次重试
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            paystep3();
                                        }
                                    }, 1 * 1000);
                                } else if (result == 2) {
                                    showMiddleToast(R.string.pay_result_success);

                                    Intent intent = new Intent();
                                    intent.putExtra(EXTRA_USABLE, usable);
                                    intent.putExtra(EXTRA_FROZEN, frozen);
                                    intent.putExtra(EXTRA_TASKFROZEN, taskfrozen);
                                    intent.putExtra(EXTRA_TRADEID, curTradeID);
                                    // setResult comes before finish so the caller receives the
                                    // balances and trade id.
                                    setResult(RESULT_OK, intent);
                                    F8_1_ChargeActivity.this.finish();
                                } else {
                                    showMiddleToast(R.string.pay_result_failed);
                                }
                            } else {
                                showMiddleToast(R.string.pay_payfail);
                            }
                        } else if (status == 200) {
                            showMiddleToast(R.string.error_wrong_pay_pwd);
                        } else if (status == 512) {
                            showMiddleToast(R.string.pay_tradeid_not_exist);
                        } else {
                            showMiddleToast(R.string.pay_payfail);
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
