/*
 * A fresh user goes from the Home tab into the module and sees the terms only until he accepts
 * them; the acceptance is kept in SettingMgr's app settings. The test walks the module's tabs,
 * then checks the verify prompt: shown to an unverified user and leading to the verification
 * screen, but absent once ShifuPeople.review puts a company verification in review on the server.
 */
package com.oblato.zozo.shifu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.oblato.zozo.activity.shifu.H0_MainActivity;
import com.oblato.zozo.activity.shifu.H3_1_VerifyActivity_;
import com.oblato.zozo.activity.shifu.H3_9_TermsActivity;
import com.oblato.zozo.host.AppHost;
import com.oblato.zozo.host.HostApp;
import com.oblato.zozo.host.Users;
import com.oblato.zozo.manager.SettingMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import zozoserver.ShifuPeople;

/** Home tab → 找师傅 → the terms, accepted once → H0_MainActivity and its three tabs. */
@RunWith(RobolectricTestRunner.class)
public class ShifuEnterTest {
    @Test
    public void theTermsAreAcceptedOnceThenTheThreeTabsShow() throws Exception {
        long gk = Users.register("13800001201", "赵师傅", "secret");
        AppHost host = new AppHost();
        Users.login(host, "13800001201", "secret");
        host.click("tab_home");
        host.clickText("找师傅");
        // The first entry shows the terms, not the module.
        assertTrue(host.describe(), host.top() instanceof H3_9_TermsActivity);
        host.menu("action_accept");
        assertTrue(host.describe(), host.top() instanceof H0_MainActivity);
        assertTrue(SettingMgr.instance(null).appSetting.bAcceptShifuLicense);
        host.dialogButton(DialogInterface.BUTTON_NEGATIVE);   // verify later
        assertTrue(host.describe(), host.describe().contains("找师傅"));

        host.click("tab_order");
        assertTrue(host.describe(), host.runUntil(() -> host.describe().contains("我发布的"), 5000));
        host.click("tab_me");
        assertTrue(host.describe(), host.runUntil(() -> host.describe().contains("服务条款"), 5000));
        // Two back presses leave the module, back to where 找师傅 can be tapped again.
        host.back();
        host.back();
        host.clickText("找师傅");   // accepted once: straight to the module
        assertEquals(H0_MainActivity.class, host.top().getClass());
        // not verified: the list asks him to verify
        assertTrue(host.describe(), host.runUntil(() -> host.describe().contains("dialog:"), 5000));
        host.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.describe(), host.waitFor(H3_1_VerifyActivity_.class, 3000));
        // Leaves the verification screen and then the module before the server state changes.
        host.back();
        host.back();

        // a company verification in review: no prompt
        ShifuPeople.review(HostApp.server(), gk, "com", 2, "");
        host.clickText("找师傅");
        // runUntil must time out here: 3000 ms pass with no dialog shown.
        assertFalse(host.describe(), host.runUntil(() -> host.describe().contains("dialog:"), 3000));
    }
}
