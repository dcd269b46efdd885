/*
 * Drives the login screen through the host. A wrong password must produce the password-error toast
 * and leave the login screen on top. The right password must then reach the main screen, with
 * Login holding the registered global key.
 */
package com.oblato.zozo.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.oblato.zozo.activity.A1_LoginActivity_;
import com.oblato.zozo.activity.MainActivity;
import com.oblato.zozo.host.AppHost;
import com.oblato.zozo.host.Users;
import com.oblato.zozo.model.Login;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Test
    public void wrongPasswordIsRefusedThenTheRightOneLogsIn() {
        long gk = Users.register("13800000002", "张三", "secret2");
        AppHost host = new AppHost();
        host.launch(0);
        assertTrue(host.waitFor(A1_LoginActivity_.class, 10000));
        host.type("editPhone", "13800000002");
        host.type("editPassword", "wrong-one");
        host.click("loginButton");
        // Waits until some toast appears, then compares it with the string resource for a wrong
        // password.
        host.runUntil(() -> host.toast() != null, 10000);
        assertEquals(host.app.getString(com.oblato.zozo.R.string.login_password_error), host.toast());
        assertTrue(host.top() instanceof A1_LoginActivity_);

        host.type("editPassword", "secret2");
        host.click("loginButton");
        // The host's describe() output is the failure message if the main screen is not found
        // within 15000.
        assertTrue(host.describe(), host.runUntil(() -> host.find(MainActivity.class) != null, 15000));
        assertEquals(gk, Login.instance().globalkey);
    }
}
