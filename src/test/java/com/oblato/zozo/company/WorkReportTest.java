/*
 * Robolectric test of the work-report tile for a fresh user with no company. It adds the tile,
 * opens it, and checks the report kinds, then opens the received-reports screen.
 */
package com.oblato.zozo.company;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.oblato.zozo.activity.work.G0_1_WorkReportDetailActivity;
import com.oblato.zozo.activity.work.G0_WorkReportActivity;
import com.oblato.zozo.host.AppHost;
import com.oblato.zozo.host.Users;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Work reports as far as the code sets them out: the report kinds, a new tile, the received reports by day/week/month. */
@RunWith(RobolectricTestRunner.class)
public class WorkReportTest {

    @Test
    public void theWorkReportTileShowsTheReportKindsAndTheReceivedReports() {
        Users.register("13900001701", "周九", "pw-zhoujiu");
        AppHost host = new AppHost();
        Users.login(host, "13900001701", "pw-zhoujiu");
        CompanyTest.addTile(host, "工作汇报");
        host.clickText("工作汇报");
        assertTrue(host.waitFor(G0_WorkReportActivity.class, 3000));
        String screen = host.describe();
        assertTrue(screen, screen.contains("日报") && screen.contains("周报") && screen.contains("月报") && screen.contains("添加模块"));
        host.clickText("添加模块");
        // Clicking 添加模块 adds a tile that the screen shows as 新加5.
        assertTrue(host.describe(), host.describe().contains("新加5"));

        host.click("rl_mereceive");
        assertTrue(host.waitFor(G0_1_WorkReportDetailActivity.class, 3000));
        // The received list is given a full second to load before its title and contents are read.
        host.run(1000);
        assertEquals("我收到的", host.top().getTitle().toString());
        assertTrue(host.describe(), host.describe().contains("周报"));
    }
}
