/*
 * Logs in, then logs out from the settings screen and confirms the dialog. The test checks that
 * the login screen is shown with the main and settings screens gone, that the IM server saw a
 * logout, and that the saved login file now keeps only the phone.
 */
package com.oblato.zozo.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.oblato.zozo.ZozoApp;
import com.oblato.zozo.activity.A1_LoginActivity_;
import com.oblato.zozo.activity.F1_SettingActivity_;
import com.oblato.zozo.activity.MainActivity;
import com.oblato.zozo.host.AppHost;
import com.oblato.zozo.host.HostApp;
import com.oblato.zozo.host.Users;
import com.oblato.zozo.model.Setting.NewlyLoginSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest {
    @Test
    public void logoutFromSettingsEndsTheSessionAndShowsTheLoginScreen() {
        final long gk = Users.register("13800000031", "孙七", "secret31");
        AppHost host = new AppHost();
        Users.login(host, "13800000031", "secret31");
        // Waits until the IM server counts the user online, so the later logout check has a
        // session to end.
        assertTrue(host.runUntil(() -> HostApp.server().imServer().isOnline(gk), 10000));
        host.click("tab_me");
        host.menu("action_setting");
        assertTrue(host.describe(), host.waitFor(F1_SettingActivity_.class, 5000));
        host.click("loginOut");
        host.dialogButton(DialogInterface.BUTTON_POSITIVE);   // "log out of this account?" yes

        assertTrue(host.describe(), host.waitFor(A1_LoginActivity_.class, 5000));
        assertNull(host.find(MainActivity.class));
        assertNull(host.find(F1_SettingActivity_.class));
        // The IM server must record a logout for this global key, not only a dropped connection.
        assertTrue(host.runUntil(() -> HostApp.server().imServer().hasLoggedOut(gk), 5000));
        // the next start finds no saved login, only the phone
        NewlyLoginSetting saved = new NewlyLoginSetting();
        // Reads the same savegk.set that a later start would load. A globalkey of 0 means no
        // automatic login, while the phone is kept.
        saved.loadFromFile(ZozoApp.getInstance().getCacheConfigPath() + "savegk.set");
        assertEquals(0, saved.globalkey);
        assertEquals("13800000031", saved.phone);
    }
}
