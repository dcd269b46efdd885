package com.oblato.zozo.shifu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.oblato.zozo.activity.C2_MsgCenterActivity;
import com.oblato.zozo.activity.shifu.H1_2_ShifuDetailActivity;
import com.oblato.zozo.host.AppHost;
import com.oblato.zozo.host.ImPeer;
import com.oblato.zozo.host.Users;
import com.oblato.zozo.model.Shifu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Step 12, job 11: an order notice over IM (a worker's application, 'g') reaches the message centre; tapping it opens the order. */
@RunWith(RobolectricTestRunner.class)
public class ShifuNoticeTest {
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

        host.click("tab_message");
        assertTrue(host.describe(), host.runUntil(() -> host.describe().contains("订单消息"), 10000));
        host.clickText("订单消息");
        assertTrue(host.describe(), host.waitFor(C2_MsgCenterActivity.class, 3000));
        assertTrue(host.describe(), host.runUntil(() -> host.describe().contains("许师傅报名了你发布的订单：拆除旧招牌"), 5000));
        host.clickText("许师傅报名了你发布的订单：拆除旧招牌");
        assertTrue(host.describe(), host.waitFor(H1_2_ShifuDetailActivity.class, 3000));
        assertEquals(tid, ((Shifu) host.top().getIntent().getSerializableExtra("shifu")).tid);
    }
}
