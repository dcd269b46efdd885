package com.oblato.zozo.home;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.oblato.zozo.host.AppHost;
import com.oblato.zozo.host.Users;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Nearby people before the device knows where it is: nearby people asks nothing, then fetches once the first fix arrives. */
@RunWith(RobolectricTestRunner.class)
public class NoPositionYetTest {
    @Test
    public void nearbyPeopleAreFetchedWhenTheFirstFixArrives() throws Exception {
        HomeData.person("13800000372", "王芳", 1, 31.2290, 121.4760, "", "");
        Users.register("13800000371", "李雷", "secret");
        AppHost host = new AppHost();
        Users.login(host, "13800000371", "secret");
        host.click("tab_func");
        host.click("fjdr");
        host.run(2000);
        assertFalse(host.describe(), host.describe().contains("王芳"));
        host.gps(31.2304, 121.4737);
        assertTrue(host.describe(), host.runUntil(() -> host.describe().contains("王芳"), 10000));
    }
}
