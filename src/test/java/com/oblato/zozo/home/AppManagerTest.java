/*
 * Runs a single user through the app manager and then checks that the Home grid belongs to each
 * user. The first user turns one default tile off and one app on. The test then logs out through
 * settings, logs in as a second account on the same AppHost, and expects that account to get the
 * default grid.
 */
package com.oblato.zozo.home;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;

import com.oblato.zozo.host.AppHost;
import com.oblato.zozo.host.Users;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app manager adds and removes Home grid apps (of the user logged in). */
@RunWith(RobolectricTestRunner.class)
public class AppManagerTest {
    @Test
    public void theAppManagerRemovesAndAddsTiles() throws Exception {
        Users.register("13800000312", "钱七", "secret");
        AppHost host = new AppHost();
        Users.login(host, "13800000312", "secret");
        host.click("tab_home");
        host.menu("action_appmanager");
        // onoffBtn toggles the row's app: 考勤, on the default grid, goes off.
        host.clickInItem("listView", "考勤", "onoffBtn");
        // 附近企业 goes on, and the next check shows it added at the end.
        host.clickInItem("listView", "附近企业", "onoffBtn");
        host.back();
        assertEquals(host.describe(), "[找师傅, 智能匹配, 附近企业]", GridTest.tiles(host.describe()).toString());

        // logged out, another user on this phone has his own grid
        Users.register("13800000313", "孙八", "secret");
        host.click("tab_me");
        host.menu("action_setting");
        host.click("loginOut");
        host.dialogButton(DialogInterface.BUTTON_POSITIVE);
        Users.login(host, "13800000313", "secret");
        host.click("tab_home");
        // The second user sees the three default tiles, not the first user's changes.
        assertEquals(host.describe(), "[找师傅, 智能匹配, 考勤]", GridTest.tiles(host.describe()).toString());
    }
}
