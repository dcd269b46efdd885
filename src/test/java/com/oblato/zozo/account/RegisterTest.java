/*
 * Covers registration by SMS code. Each case goes from the login screen to the register screen and
 * submits a phone number. A new number leads to the code screen, where the code the test server
 * sent is typed in and the account is created and logged in.
 */
package com.oblato.zozo.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.oblato.zozo.R;
import com.oblato.zozo.activity.A1_LoginActivity_;
import com.oblato.zozo.activity.A2_2_RegSubmitActivity_;
import com.oblato.zozo.activity.A2_RegisterActivity_;
import com.oblato.zozo.activity.MainActivity;
import com.oblato.zozo.host.AppHost;
import com.oblato.zozo.host.HostApp;
import com.oblato.zozo.host.Users;
import com.oblato.zozo.model.Login;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    /**
     * Shared first steps: starts the app, opens the register screen from the login screen, and
     * submits phone as typed.
     */
    private static AppHost toRegisterScreen(String phone) {
        AppHost host = new AppHost();
        host.launch(0);
        assertTrue(host.describe(), host.waitFor(A1_LoginActivity_.class, 10000));
        host.click("registerLabel");
        assertTrue(host.describe(), host.waitFor(A2_RegisterActivity_.class, 5000));
        host.type("editName", phone);
        host.click("registerButton");
        return host;
    }

    @Test
    public void registerWithTheSmsCodeLandsOnTheMainScreenLoggedIn() {
        AppHost host = toRegisterScreen("13800000011");
        assertTrue(host.describe(), host.waitFor(A2_2_RegSubmitActivity_.class, 10000));
        // Sending the code happens only after this confirmation, so smsCode has nothing to return
        // before it.
        host.dialogButton(DialogInterface.BUTTON_POSITIVE);   // "send the code to this number?" OK
        // Reads the code the test server issued for this number.
        String code = Users.smsCode("13800000011");
        assertNotNull(code);
        host.type("nickname", "李四");
        host.type("captcha", code);
        host.type("password", "secret11");
        host.click("submitButton");
        assertTrue(host.describe(), host.runUntil(() -> host.find(MainActivity.class) != null, 15000));

        long gk = Login.instance().globalkey;
        JSONObject account = HostApp.server().accounts().byPhone("13800000011");
        assertEquals(gk, account.optLong("globalkey"));
        // The server stores Users.loginHash of the password typed on the screen, not the plain
        // text.
        assertEquals(Users.loginHash("secret11"), account.optString("password"));
        assertEquals("李四", account.optJSONObject("basic").optString("name"));
        assertTrue(host.runUntil(() -> HostApp.server().imServer().isOnline(gk), 10000));
    }

    @Test
    public void aNumberTypedWithSpacesAroundItGetsTheCode() {
        // The surrounding spaces must be trimmed, because the code is looked up under the bare
        // number.
        AppHost host = toRegisterScreen(" 13800000013 ");
        assertTrue(host.describe(), host.waitFor(A2_2_RegSubmitActivity_.class, 10000));
        host.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertNotNull(Users.smsCode("13800000013"));
    }

    @Test
    public void aPhoneAlreadyRegisteredIsRefused() {
        Users.register("13800000012", "王五", "secret12");
        AppHost host = toRegisterScreen("13800000012");
        // Gives the phone check time to answer; the app must stay on the register screen and show
        // the already-registered error text.
        host.run(2000);
        assertTrue(host.top() instanceof A2_RegisterActivity_);
        assertTrue(host.describe(), host.describe().contains(host.app.getString(R.string.error_register_checkphone_exist)));
    }
}
