/*
 * Checks the three nearby lists against data written through HomeData. Each test registers and
 * logs in through start, which sets the device's GPS fix before login, and expects rows ordered
 * nearest first from that fix. Companies open a page rendered as HTML in a WebView. People can be
 * filtered by sex and by last-seen time. Goods are searched by keyword and open a detail screen.
 * Apps that are not on the default Home grid are switched on through the app manager before they
 * are tapped.
 */
package com.oblato.zozo.home;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.oblato.zozo.activity.home.B4_2_GoodsDetailActivity_;
import com.oblato.zozo.activity.work.G3_CompanyBasicInfoActivity_;
import com.oblato.zozo.host.AppHost;
import com.oblato.zozo.host.HostApp;
import com.oblato.zozo.host.Users;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Nearby companies (and a company's page), nearby people with the filter, nearby goods; nearest first, from the position the device reports. */
@RunWith(RobolectricTestRunner.class)
public class NearbyTest {
    /** Logs in at the device's position (31.2304, 121.4737) and opens the Home tab. */
    private static AppHost start(String phone) {
        Users.register(phone, "李雷", "secret");
        AppHost host = new AppHost();
        // The fix is set before login so the Home tab has a position as soon as it asks.
        host.gps(31.2304, 121.4737);
        Users.login(host, phone, "secret");
        host.click("tab_home");
        return host;
    }

    /** Adds the app named title to the Home grid (the app manager) and opens it. */
    private static void openApp(AppHost host, String title) {
        host.menu("action_appmanager");
        host.clickInItem("listView", title, "onoffBtn");
        host.back();
        // Tapping the tile's title opens the app, once the app manager has put it on the grid.
        host.clickText(title);
    }

    @Test
    public void nearbyCompaniesNearestFirstAndACompanysPage() throws Exception {
        // Roughly 1.2 km from the device (about 0.0096° north and 0.0053° east of it).
        HomeData.company(9001, "远洋木业", 31.2400, 121.4790, "木材", "", "");
        // Roughly 0.45 km from the device, so it must be listed first; its supply tags are joined
        // by "}@$".
        HomeData.company(9002, "东方钢铁", 31.2290, 121.4780, "钢材}@$铁矿", "煤炭", "上海的钢铁企业");
        AppHost host = start("13800000331");
        openApp(host, "附近企业");
        assertTrue(host.describe(), host.runUntil(() -> host.describe().contains("远洋木业"), 10000));
        String list = host.describe();
        // The list shows the joined tags separated by a space, as "钢材 铁矿".
        assertTrue(list, list.indexOf("东方钢铁") < list.indexOf("远洋木业") && list.contains("钢材 铁矿"));

        host.clickText("东方钢铁");
        G3_CompanyBasicInfoActivity_ page = host.find(G3_CompanyBasicInfoActivity_.class);
        WebView web = (WebView) host.view("webview");
        // The page is written into the WebView with loadDataWithBaseURL; the test waits until
        // Robolectric has recorded that call.
        assertTrue(host.runUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null, 10000));
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html, page != null && html.contains("<h2>东方钢铁</h2>") && html.contains("上海的钢铁企业") && html.contains("021-12345678"));
    }

    @Test
    public void nearbyPeopleFilteredBySexAndLastSeen() throws Exception {
        HomeData.person("13800000342", "王芳", 1, 31.2290, 121.4760, "", "");
        long wei = HomeData.person("13800000343", "张伟", 0, 31.2310, 121.4800, "", "");
        // 张伟 was last seen two hours ago, which the list shows as "2小时前".
        HomeData.seen(wei, 2 * 3600);
        HomeData.person("13800000344", "远方", 0, 31.3304, 121.4737, "", "");   // 11 km away: out of the 3 km radius
        AppHost host = start("13800000341");
        host.click("tab_func");
        host.click("fjdr");
        assertTrue(host.describe(), host.runUntil(() -> host.describe().contains("张伟"), 10000));
        String list = host.describe();
        // 王芳 was registered with sex 1 and must show with the female sign.
        assertTrue(list, list.contains("王芳") && list.contains("♀ 20") && list.contains("2小时前") && !list.contains("远方"));

        host.menu("action_filter");
        host.click("sex_boy");
        host.click("time_1d");
        // Men seen within a day: 王芳 (sex 1) drops out, while 张伟 (seen 2 h ago) stays.
        host.menu("submit");
        assertTrue(host.describe(), host.runUntil(() -> !host.describe().contains("王芳"), 10000));
        assertTrue(host.describe(), host.describe().contains("张伟"));
        host.menu("action_filter");
        // Only the time is changed here; within an hour drops 张伟, last seen two hours ago.
        host.click("time_1h");
        host.menu("submit");
        assertTrue(host.describe(), host.runUntil(() -> !host.describe().contains("张伟"), 10000));
    }

    @Test
    public void nearbyGoodsSearchedAndShown() throws Exception {
        long wang = HomeData.person("13800000352", "王五", 0, 31.2330, 121.4790, "", "");
        // About 0.3 km from the device.
        HomeData.goods(wang, "出售螺纹钢", "现货100吨，价格面议", 31.2330, 121.4790);
        // About 2.2 km from the device, so it comes after the steel goods.
        long wood = HomeData.goods(wang, "求购木材", "长期收购松木", 31.2500, 121.4790);
        // more pictures than the detail's six
        HostApp.server().store().row("goods", wood).put("pic", "1.jpg,2.jpg,3.jpg,4.jpg,5.jpg,6.jpg,7.jpg");
        AppHost host = start("13800000351");
        openApp(host, "商机");
        assertTrue(host.describe(), host.runUntil(() -> host.describe().contains("求购木材"), 10000));
        assertTrue(host.describe(), host.describe().indexOf("出售螺纹钢") < host.describe().indexOf("求购木材"));

        // The keyword must narrow the list to goods matching 木材.
        host.search("action_search", "木材");
        assertTrue(host.describe(), host.runUntil(() -> !host.describe().contains("出售螺纹钢"), 10000));
        host.clickText("求购木材");
        assertTrue(host.describe(), host.waitFor(B4_2_GoodsDetailActivity_.class, 5000));
        String detail = host.describe();
        assertTrue(detail, detail.contains("长期收购松木") && detail.contains("王五"));
        // The detail shows only the chosen goods, with its poster's name.
        assertFalse(detail, detail.contains("出售螺纹钢"));
    }
}
