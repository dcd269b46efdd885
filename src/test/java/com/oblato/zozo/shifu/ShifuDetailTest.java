package com.oblato.zozo.shifu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.oblato.zozo.R;
import com.oblato.zozo.activity.shifu.H1_2_ShifuDetailActivity;
import com.oblato.zozo.host.AppHost;
import com.oblato.zozo.host.HostApp;
import com.oblato.zozo.host.ImPeer;
import com.oblato.zozo.host.Users;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The order detail (H1_2_ShifuDetailActivity) opens from the list and shows the order it
 * was handed; its own requests go out as the code builds them, the tid under an emptied key, and the
 * server (which reads "tid") answers them as requests without an order.
 */
@RunWith(RobolectricTestRunner.class)
public class ShifuDetailTest {
    @Test
    public void theDetailShowsTheOrderItWasHanded() throws Exception {
        ImPeer boss = ImPeer.register("13800001281", "何老板", "pw");
        int tid = Orders.publish(boss, "吊顶隔断施工", 403, 900);
        Users.register("13800001282", "吕师傅", "secret");
        AppHost host = new AppHost();
        Orders.enter(host, "13800001282");
        assertTrue(host.describe(), host.runUntil(() -> host.describe().contains("吊顶隔断施工"), 10000));
        host.clickText("吊顶隔断施工");
        assertTrue(host.describe(), host.waitFor(H1_2_ShifuDetailActivity.class, 5000));
        host.run(1000);
        String screen = host.describe();
        assertTrue(screen, screen.contains("title: 吊顶隔断施工"));
        assertTrue(screen, screen.contains("content: 吊顶隔断施工，请带工具"));
        assertTrue(screen, screen.contains("location: 上海市 黄浦区 人民大道200号"));
        assertTrue(screen, screen.contains("content: " + ShifuWorkSheetTest.order(tid).getString("orderno")));
        assertTrue(screen, screen.contains("info: 05"));   // "n/m applicants": its format's literals are emptied

        // 我要报名 here sends qiangdan with the tid under an emptied key: refused, nothing stored
        host.click("qiang");
        host.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.runUntil(() -> host.app.getString(R.string.shifu_qiang_failed_session).equals(host.toast()), 10000));
        assertEquals(0, HostApp.server().store().rows("shifuapplies").size());
    }
}
