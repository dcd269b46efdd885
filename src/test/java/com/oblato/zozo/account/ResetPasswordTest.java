/*
 * Resets a registered account's password through the two reset screens with the SMS code. The test
 * then checks that the app returns to the login screen with the success toast and that the server
 * stores the expected hash of the new password.
 */
package com.oblato.zozo.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.oblato.zozo.R;
import com.oblato.zozo.activity.A1_LoginActivity_;
import com.oblato.zozo.activity.A4_1_ResetPwdNextActivity_;
import com.oblato.zozo.activity.A4_ResetPwdActivity_;
import com.oblato.zozo.host.AppHost;
import com.oblato.zozo.host.HostApp;
import com.oblato.zozo.host.Users;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResetPasswordTest {
    @Test
    public void aForgottenPasswordIsResetWithTheSmsCode() {
        Users.register("13800000021", "赵六", "secret21");
        AppHost host = new AppHost();
        host.launch(0);
        assertTrue(host.describe(), host.waitFor(A1_LoginActivity_.class, 10000));
        host.click("forgotPassword");
        assertTrue(host.describe(), host.waitFor(A4_ResetPwdActivity_.class, 5000));
        host.type("editName", "13800000021");
        host.click("nextButton");
        assertTrue(host.describe(), host.waitFor(A4_1_ResetPwdNextActivity_.class, 10000));
        // Confirming this dialog makes the server send the code that the next line reads.
        host.dialogButton(DialogInterface.BUTTON_POSITIVE);   // "send the code to this number?" OK
        host.type("captcha", Users.smsCode("13800000021"));
        host.type("newPassword", "newpass21");
        host.type("confirmPassword", "newpass21");
        // The second reset screen's submit button has the same id, nextButton, as the first.
        host.click("nextButton");

        // Success sends the app back to the login screen, where the success string is the last
        // toast.
        assertTrue(host.describe(), host.waitFor(A1_LoginActivity_.class, 10000));
        assertEquals(host.app.getString(R.string.error_resetpwd_phone_success), host.toast());
        // A4_1 hashes the new password with its own placeholder key ("YOUR_PRIVATE_KEY"), kept as given.
        assertEquals(Users.md5(Users.md5("newpass21") + "YOUR_PRIVATE_KEY"),
                HostApp.server().accounts().byPhone("13800000021").optString("password"));
    }
}
