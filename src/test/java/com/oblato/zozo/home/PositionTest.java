package com.oblato.zozo.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.oblato.zozo.host.AppHost;
import com.oblato.zozo.host.HostApp;
import com.oblato.zozo.host.Users;
import com.oblato.zozo.manager.SettingMgr;
import com.oblato.zozo.model.Login;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Home tab asks AMap's location client for a fix, uploads it (setpos) and fetches the home page (firstpage). */
@RunWith(RobolectricTestRunner.class)
public class PositionTest {
    @Test
    public void theGpsFixIsUploadedAndTheHomePageFetched() throws Exception {
        long gk = Users.register("13800000301", "李四", "secret");
        HomeData.tags(gk, "钢材", "木材");
        HomeData.person("13800000302", "王五", 0, 31.2330, 121.4790, "木材", "");   // 300 m away, supplies what 李四 needs
        AppHost host = new AppHost();
        host.gps(31.2304, 121.4737);   // the device's GPS receiver (WGS-84)
        Users.login(host, "13800000301", "secret");
        host.click("tab_home");

        JSONObject me = HostApp.server().accounts().byGlobalkey(gk).getJSONObject("basic");
        assertTrue(host.describe(), host.runUntil(() -> me.optDouble("latitude") != 0, 15000));
        // AMap's client turned the fix into its own coordinates (GCJ-02, some 500 m off here): what the app knows is what the server keeps
        assertEquals(SettingMgr.instance(null).currentLocation.latitude, me.optDouble("latitude"), 1e-9);
        assertEquals(31.2304, me.optDouble("latitude"), 0.01);
        assertEquals(121.4737, me.optDouble("longitude"), 0.01);
        // firstpage came back: the nearby person is in the home data, and a smart match shows on the grid's tile
        assertTrue(host.runUntil(() -> SettingMgr.instance(null).homeBufData().nearbyPersonDataSource.size() > 0, 10000));
        assertEquals(1, Login.instance().smartmatchBuf().unread);
        assertTrue(host.describe(), host.describe().contains("wgi_unread: 1"));
    }
}
