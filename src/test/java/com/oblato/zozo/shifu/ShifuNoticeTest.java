package com.oblato.zozo.shifu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.oblato.zozo.ZozoApp;
import com.oblato.zozo.activity.C2_MsgCenterActivity;
import com.oblato.zozo.activity.shifu.H1_2_ShifuDetailActivity;
import com.oblato.zozo.host.AppHost;
import com.oblato.zozo.host.ImPeer;
import com.oblato.zozo.host.Users;
import com.oblato.zozo.model.Shifu;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An order notice over IM (a worker's application, 'g') reaches the message centre; tapping it opens the order. */
@RunWith(RobolectricTestRunner.class)
public class ShifuNoticeTest {
    /** Each test's session ends as at a logout: the app keeps its managers in static singletons, and the next test logs in another user. */
    @After
    public void endSession() {
        ZozoApp.getInstance().logoutFini();
    }

    @Test
    public void anApplicationNoticeShowsInTheMessageCentreAndOpensTheOrder() throws Exception {
        ImPeer me = ImPeer.register("13800001271", "尤老板", "secret");
        int tid = Orders.publish(me, "拆除旧招牌", 202, 500);
        ImPeer worker = ImPeer.register("13800001272", "许师傅", "pw").connect();
        assertEquals(1, worker.post("jxapi/shifu.php", "type", "qiangdan", "tid", "" + tid, "msg", "").getInt("status"));
        AppHost host = new AppHost();
        Users.login(host, "13800001271", "secret");
        // what the worker's app sends after applying (H1_HomeFragment.doQiang)
        worker.send('M', me.gk, "g{\"t\":\"拆除旧招牌\",\"u\":\"许师傅\",\"d\":" + tid + ",\"i\":\"\"}", 1);

        readInOrderMessages(host, "许师傅报名了你发布的订单：拆除旧招牌");
        host.clickText("许师傅报名了你发布的订单：拆除旧招牌");
        assertTrue(host.describe(), host.waitFor(H1_2_ShifuDetailActivity.class, 3000));
        assertEquals(tid, ((Shifu) host.top().getIntent().getSerializableExtra("shifu")).tid);
    }

    /** The new-order broadcast (125, 'l') that H1_1_PublishActivity sends to nearby workers tells of an order to grab, and opens it. */
    @Test
    public void aNewOrderNoticeTellsANearbyWorkerOfAnOrderToGrab() throws Exception {
        ImPeer boss = ImPeer.register("13800001273", "华老板", "pw").connect();
        int tid = Orders.publish(boss, "修水管", 301, 200);
        ImPeer me = ImPeer.register("13800001274", "金师傅", "secret");
        AppHost host = new AppHost();
        Users.login(host, "13800001274", "secret");
        boss.send('M', me.gk, "l{\"t\":\"修水管\",\"d\":" + tid + ",\"u\":\"华老板\",\"i\":\"找师傅中有符合你任务的维修保养 水电维修订单，请马上查看进行抢单\"}", 1);

        String notice = "新订单通知：找师傅中有符合你任务的维修保养 水电维修订单，请马上查看进行抢单";
        readInOrderMessages(host, notice);
        assertFalse(host.describe().contains("报名"));
        host.clickText(notice);
        assertTrue(host.describe(), host.waitFor(H1_2_ShifuDetailActivity.class, 3000));
        assertEquals(tid, ((Shifu) host.top().getIntent().getSerializableExtra("shifu")).tid);
    }

    /** From the main screen: 消息 → 订单消息, where the notice shows. */
    private static void readInOrderMessages(AppHost host, String notice) {
        host.click("tab_message");
        assertTrue(host.describe(), host.runUntil(() -> host.describe().contains("订单消息"), 10000));
        host.clickText("订单消息");
        assertTrue(host.describe(), host.waitFor(C2_MsgCenterActivity.class, 3000));
        assertTrue(host.describe(), host.runUntil(() -> host.describe().contains(notice), 5000));
    }
}
