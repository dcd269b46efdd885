package com.oblato.zozo.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.oblato.zozo.R;
import com.oblato.zozo.activity.F8_1_ChargeActivity;
import com.oblato.zozo.activity.F8_4_1_ResetPwdActivity_;
import com.oblato.zozo.activity.F8_5_PayActivity;
import com.oblato.zozo.activity.F8_MyWalletActivity;
import com.oblato.zozo.activity.shifu.H0_MainActivity;
import com.oblato.zozo.activity.shifu.H1_HomeFragment;
import com.oblato.zozo.activity.shifu.H3_11_SmallChangeDetailActivity;
import com.oblato.zozo.host.AppHost;
import com.oblato.zozo.host.HostApp;
import com.oblato.zozo.host.Users;
import com.oblato.zozo.model.Login;
import com.oblato.zozo.model.Shifu;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The wallet, reached as the code reaches it (Home tab → 找师傅 → terms → 我的 → 我的钱包). */
@RunWith(RobolectricTestRunner.class)
public class WalletTest {
    @After
    public void alipayUnpaidAgain() {
        PayTask.setAnswerPaidForTests(false);
    }

    @Test
    public void topUpPaidThroughAlipayShowsInTheWallet() {
        AppHost host = start("13900000001");
        topUp(host, "25.5");
        assertEquals("25.50", text(host, "usablemoney"));
        // leaving and coming back: the balance comes from the server (getmoney), not the screen
        host.back();
        host.click("qianbao");
        host.run(1000);
        assertEquals("25.50", text(host, "usablemoney"));
        assertEquals(2550, wallet().optLong("usable"));
    }

    @Test
    public void topUpIsNotPaidWhenAlipayAnswersUnpaid() {
        AppHost host = start("13900000002");
        host.click("toolbar_add");
        host.click("money");
        host.type("editview", "10");
        host.click("buttonok");
        Locale given = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);   // a device that writes a decimal comma
        try {
            host.click("payButton");
        } finally {
            Locale.setDefault(given);
        }
        assertTrue(host.runUntil(() -> "支付失败".equals(host.toast()), 5000));
        assertTrue(host.top() instanceof F8_1_ChargeActivity);
        List<JSONObject> trades = HostApp.server().store().rows("trades");
        assertEquals(1000, trades.get(trades.size() - 1).optLong("money"));   // the order asked for 10.00
        host.back();
        assertEquals("0.00", text(host, "usablemoney"));
        assertEquals(0, wallet().optLong("usable"));
    }

    @Test
    public void payPasswordIsSetThenResetBySms() {
        AppHost host = start("13900000003");
        setPayPassword(host, "pay123");
        assertEquals(host.app.getString(R.string.title_reset_paypwd), text(host, "securityrighttext"));
        assertEquals(payHash("pay123"), account().optString("paypwd"));

        host.click("security");
        host.click("resetpwd");
        host.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.waitFor(F8_4_1_ResetPwdActivity_.class, 5000));
        host.dialogButton(DialogInterface.BUTTON_POSITIVE);
        host.type("captcha", Users.smsCode("13900000003"));
        host.type("newPassword", "pay456");
        host.type("confirmPassword", "pay456");
        host.click("nextButton");
        assertTrue(host.runUntil(() -> host.app.getString(R.string.pay_resetpwd_success).equals(host.toast()), 5000));
        assertEquals(payHash("pay456"), account().optString("paypwd"));
    }

    @Test
    public void withdrawalIsRefusedOverTheBalanceAndForThePayPassword() {
        AppHost host = start("13900000004");
        topUp(host, "30");
        setPayPassword(host, "pay123");
        host.click("toolbar_take");
        host.type("tixianvalue", "31");
        host.type("zfbaccountvalue", "me@alipay.example");
        host.click("payButton");
        assertEquals("提现金额不能超过可提金额", host.toast());

        host.type("tixianvalue", "12.5");
        host.click("payButton");
        host.type("pwdinputvalue", "pay123");
        host.dialogButton(DialogInterface.BUTTON_POSITIVE);
        // The right pay password is refused too: F8_6 hashes it with "PAY_PASSWORD_SALT_PLACEHOLDER",
        // F8_3 set it with "YOUR_PASSWORD_SALT" (AREA1 §5 slip 5; the salts stay as given).
        assertTrue(host.runUntil(() -> host.app.getString(R.string.error_wrong_pay_pwd).equals(host.toast()), 5000));
        assertEquals(3000, wallet().optLong("usable"));

        // The server's withdrawal itself, with the hash the pay password was set with: the balance goes down.
        JSONObject r = Users.post("jxapi/pay.php", "type", "cashout", "globalkey", "" + Login.instance().globalkey,
                "session", Login.instance().websession, "money", "12.5", "channel", "1", "accountno", "me@alipay.example",
                "password", payHash("pay123"));
        assertEquals(17.5, r.optJSONObject("data").optDouble("usablemoney"), 0);
        assertEquals(515, Users.post("jxapi/pay.php", "type", "cashout", "globalkey", "" + Login.instance().globalkey,
                "session", Login.instance().websession, "money", "20", "channel", "1", "accountno", "me@alipay.example",
                "password", payHash("pay123")).optInt("status"));
    }

    @Test
    public void historyListsTheTopUpAndItsDetail() {
        AppHost host = start("13900000005");
        topUp(host, "8");
        host.click("record");
        host.run(1000);
        host.clickItem("histlist", "充值");
        assertTrue(host.top() instanceof H3_11_SmallChangeDetailActivity);
        assertEquals("+ 8.00", text(host, "tv_tradevalue"));
        assertTrue(text(host, "tv_tradeordernumber").length() > 14);
    }

    // ------------------------------------------------------------------ the user's steps

    /** A new account, logged in, on its wallet screen after the first getmoney answer. */
    static AppHost start(String phone) {
        Users.register(phone, "钱包用户", "secret1");
        AppHost host = new AppHost();
        Users.login(host, phone, "secret1");
        openShifuMe(host);
        host.click("qianbao");
        assertTrue(host.waitFor(F8_MyWalletActivity.class, 5000));
        host.run(1000);
        return host;
    }

    /** Home tab → 找师傅 → (the terms, accepted; the verification prompt, declined) → 我的. */
    static void openShifuMe(AppHost host) {
        host.click("tab_home");
        host.clickItem("dynamic_grid", "找师傅");
        if (!(host.top() instanceof H0_MainActivity)) {
            host.menu("action_accept");
            host.run(500);
            host.dialogButton(DialogInterface.BUTTON_NEGATIVE);
        }
        host.click("tab_me");
    }

    /** Wallet → 充值 → amount → pay, with Alipay's stand-in answering paid; the test plays Alipay's notify. */
    static void topUp(AppHost host, String amount) {
        host.click("toolbar_add");
        host.click("money");
        host.type("editview", amount);
        host.click("buttonok");
        PayTask.setAnswerPaidForTests(true);
        int orders = ShadowLog.getLogsForTag("Alipay-standin").size();
        host.click("payButton");
        assertTrue(host.runUntil(() -> ShadowLog.getLogsForTag("Alipay-standin").size() > orders, 5000));
        playAlipayNotify();
        assertTrue(host.describe(), host.runUntil(() -> host.top() instanceof F8_MyWalletActivity, 10000));
        PayTask.setAnswerPaidForTests(false);
    }

    /**
     * Plays Alipay's part that happens off the phone: Alipay's server tells the app's server that the
     * order it was handed (the order string the app gave PayTask) was paid, at that order's notify_url.
     */
    static void playAlipayNotify() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Alipay-standin");
        String order = logs.get(logs.size() - 1).msg;
        String url = field(order, "notify_url");
        JSONObject r = Users.post(url.substring(System.getProperty("zozo.server").length()),
                "out_trade_no", field(order, "out_trade_no"), "trade_no", "2016" + System.nanoTime(),
                "trade_status", "TRADE_SUCCESS", "total_fee", field(order, "total_fee"));
        assertEquals(1, r.optInt("status"));
    }

    /** Wallet → 支付密码 (not set yet) → new password twice → back on the wallet. */
    static void setPayPassword(AppHost host, String pwd) {
        host.click("security");
        host.type("newPassword", pwd);
        host.type("confirmPassword", pwd);
        host.click("nextButton");
        assertTrue(host.runUntil(() -> host.top() instanceof F8_MyWalletActivity, 5000));
    }

    // ------------------------------------------------------------------ what the screen and the server show

    static String text(AppHost host, String id) {
        return ((TextView) host.view(id)).getText().toString();
    }

    /** The pay password hash as F8_3_SetPwdActivity and F8_4_1_ResetPwdActivity send it. */
    static String payHash(String pwd) {
        return Users.md5(Users.md5(pwd) + "YOUR_PASSWORD_SALT");
    }

    static JSONObject account() {
        return HostApp.server().accounts().byGlobalkey(Login.instance().globalkey);
    }

    static JSONObject wallet() {
        JSONObject w = HostApp.server().store().row("wallets", Login.instance().globalkey);
        return w == null ? new JSONObject() : w;
    }

    private static String field(String order, String key) {
        Matcher m = Pattern.compile(key + "=\"([^\"]*)\"").matcher(order);
        if (!m.find()) {
            throw new IllegalStateException("no " + key + " in " + order);
        }
        return m.group(1);
    }
}
