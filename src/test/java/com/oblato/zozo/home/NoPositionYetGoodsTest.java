/*
 * Shows that nearby goods waits for a position before fetching. No gps call is made before login,
 * so AppHost feeds no fix. The goods app is put on the grid and opened, and nothing may show
 * within 2 s. After a fix is set, the goods must appear.
 */
package com.oblato.zozo.home;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.oblato.zozo.host.AppHost;
import com.oblato.zozo.host.Users;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Nearby goods before the device knows where it is: nearby goods asks nothing, then fetches once the first fix arrives. */
@RunWith(RobolectricTestRunner.class)
public class NoPositionYetGoodsTest {
    @Test
    public void nearbyGoodsAreFetchedWhenTheFirstFixArrives() throws Exception {
        long wang = HomeData.person("13800000382", "王五", 0, 31.2330, 121.4790, "", "");
        HomeData.goods(wang, "出售螺纹钢", "现货100吨", 31.2330, 121.4790);
        Users.register("13800000381", "李雷", "secret");
        AppHost host = new AppHost();
        Users.login(host, "13800000381", "secret");
        host.click("tab_home");
        host.menu("action_appmanager");
        host.clickInItem("listView", "商机", "onoffBtn");
        host.back();
        host.clickText("商机");
        // Two seconds of the app's clock with no fix at all.
        host.run(2000);
        assertFalse(host.describe(), host.describe().contains("出售螺纹钢"));
        // gps only stores the fix; the next steps of runUntil deliver it to the listeners and to
        // LocationMgr.
        host.gps(31.2304, 121.4737);
        assertTrue(host.describe(), host.runUntil(() -> host.describe().contains("出售螺纹钢"), 10000));
    }
}
