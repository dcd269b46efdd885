package com.oblato.zozo.shifu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.oblato.zozo.R;
import com.oblato.zozo.activity.shifu.H1_2_ShifuDetailActivity;
import com.oblato.zozo.activity.shifu.H2_9_CancelActivity_;
import com.oblato.zozo.host.AppHost;
import com.oblato.zozo.host.ImPeer;
import com.oblato.zozo.model.Login;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The publisher asks to cancel an order in progress (H2_9_CancelActivity, cancelnego); the
 * worker's answer (cancelack, what H2_9_1_CancelViewActivity sends) ends it. The detail screen opens
 * H2_9_1 only from its getdetail answer, whose tid key is an emptied literal: here the worker answers
 * from his other phone.
 */
@RunWith(RobolectricTestRunner.class)
public class ShifuCancelTest {
    @Test
    public void thePublisherAsksToCancelAndTheWorkerAgrees() throws Exception {
        ImPeer boss = ImPeer.register("13800001261", "朱老板", "secret");
        ImPeer worker = ImPeer.register("13800001262", "秦师傅", "pw");
        int tid = ShifuWorkSheetTest.chosen(boss, worker, "安装广告牌");
        AppHost host = new AppHost();
        Orders.enter(host, "13800001261");
        ShifuWorkSheetTest.open(host, "我发布的", "安装广告牌", "取消订单");
        host.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.describe(), host.waitFor(H2_9_CancelActivity_.class, 5000));
        host.click("chlayouta2");
        host.type("editview", "工期推迟了");
        host.type("moneyvalue", "50");
        host.click("submitBtn");
        assertTrue(host.runUntil(() -> host.app.getString(R.string.shifu_cancelorder_step1_success).equals(host.toast()), 10000));
        assertTrue(host.waitFor(H1_2_ShifuDetailActivity.class, 5000));
        JSONObject o = ShifuWorkSheetTest.order(tid);
        assertEquals(1, o.getInt("cancelstatus"));
        assertEquals(1, o.getJSONObject("cancelnego").getInt("reasonid"));
        assertEquals(50, o.getJSONObject("cancelnego").getInt("money"));
        assertEquals("工期推迟了", worker.post("jxapi/shifuz.php", "type", "getdetail", "tid", "" + tid).getJSONObject("cancelnego").getString("reasonmsg"));

        // only the other side answers; agreed, the order ends as cancelled by agreement
        assertEquals(404, Orders.post(boss.gk, Login.instance().websession, "cancelack", "tid", "" + tid, "agree", "1").getInt("status"));
        JSONObject data = worker.post("jxapi/shifu.php", "type", "cancelack", "tid", "" + tid, "agree", "1").getJSONObject("data");
        assertEquals(330, data.getInt("status"));
        assertEquals(11, data.getInt("cancelstatus"));
    }
}
