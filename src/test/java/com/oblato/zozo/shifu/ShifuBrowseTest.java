/*
 * Another account publishes two open orders with different service ids, and a worker enters the
 * module through Orders.enter. The test waits until both titles show, then sets a service type in
 * the filter screen's nested selection and expects only the matching order to remain and the
 * filter screen to be gone.
 */
package com.oblato.zozo.shifu;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.oblato.zozo.activity.shifu.H1_3_FilterActivity_;
import com.oblato.zozo.host.AppHost;
import com.oblato.zozo.host.ImPeer;
import com.oblato.zozo.host.Users;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The open orders in H1_HomeFragment, filtered by service type (H1_3_FilterActivity → H9_ServiceSelActivity). */
@RunWith(RobolectricTestRunner.class)
public class ShifuBrowseTest {
    @Test
    public void theListShowsOpenOrdersAndTheFilterKeepsOneServiceType() throws Exception {
        // The publisher is never connected: publish only needs HTTP posts.
        ImPeer a = ImPeer.register("13800001211", "钱老板", "pw");
        // Ids 204 and 301 differ, so the type chosen below keeps only one of the orders.
        Orders.publish(a, "装两台空调", 204, 500);
        Orders.publish(a, "修厨房水管", 301, 300);
        Users.register("13800001212", "孙师傅", "secret");
        AppHost host = new AppHost();
        Orders.enter(host, "13800001212");
        // describe() is passed as the failure message so a failing wait shows the screen.
        assertTrue(host.describe(), host.runUntil(() -> host.describe().contains("修厨房水管") && host.describe().contains("装两台空调"), 10000));
        assertTrue(host.describe(), host.describe().contains("马上抢"));

        host.menu("action_filter");
        assertTrue(host.describe(), host.top() instanceof H1_3_FilterActivity_);
        host.click("servicetype");
        host.clickText("维修保养");
        host.clickText("水电维修");
        host.menu("submit");
        // The first submit closes the type selection and returns to the filter screen, now showing
        // the choice; the second applies it.
        assertTrue(host.describe(), host.describe().contains("水电维修"));
        host.menu("submit");
        assertTrue(host.describe(), host.runUntil(() -> !host.describe().contains("装两台空调"), 10000));
        assertTrue(host.describe(), host.describe().contains("修厨房水管"));
        assertFalse(host.top() instanceof H1_3_FilterActivity_);
    }
}
