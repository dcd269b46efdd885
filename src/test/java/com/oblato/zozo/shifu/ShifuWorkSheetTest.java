package com.oblato.zozo.shifu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.oblato.zozo.R;
import com.oblato.zozo.activity.shifu.H2_2_WorkDetailActivity_;
import com.oblato.zozo.activity.shifu.H2_3_WorkSheetActivity_;
import com.oblato.zozo.host.AppHost;
import com.oblato.zozo.host.HostApp;
import com.oblato.zozo.host.ImPeer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The chosen worker checks in and fills the work sheet (H2_2_WorkDetailActivity) and submits; the publisher reads it (H2_3_WorkSheetActivity). */
@RunWith(RobolectricTestRunner.class)
public class ShifuWorkSheetTest {
    @Test
    public void theWorkerChecksInFillsTheSheetAndSubmits() throws Exception {
        ImPeer boss = ImPeer.register("13800001251", "蒋老板", "pw").connect();
        ImPeer me = ImPeer.register("13800001252", "沈师傅", "secret");
        int tid = chosen(boss, me, "调试网络设备");

        AppHost host = openSheet("13800001252", "调试网络设备");
        host.click("checkin");
        // the place chosen in the picker: 200 m from the order
        host.pickPlace(31.2318, 121.4700, "上海市", "上海市", null, "人民广场");
        assertTrue(host.runUntil(() -> host.app.getString(R.string.web_submit_success).equals(host.toast()), 10000));
        JSONObject sheet = order(tid).getJSONObject("sheet");
        assertEquals("上海市 上海市 人民广场", sheet.getString("addr"));
        assertEquals(31.2318, sheet.getDouble("latitude"), 1e-9);
        ImPeer.Frame got = boss.await(host, 'M', 10000);
        assertEquals('m', got.text.charAt(0));

        host.type("editview", "设备已调试完毕");
        host.click("btn_submitValue");
        host.dialogButton(DialogInterface.BUTTON_POSITIVE);   // save first
        assertTrue(host.runUntil(() -> host.app.getString(R.string.shifu_verify_submit_success).equals(host.toast()), 10000));
        assertEquals("设备已调试完毕", order(tid).getJSONObject("sheet").getString("content"));
        assertEquals(40, order(tid).getInt("status"));
    }

    /** "No" to saving before the submit leaves the order open: the check-in's save that follows does not complete it. */
    @Test
    public void aSaveAfterTheSubmitWasDeclinedDoesNotCompleteTheOrder() throws Exception {
        ImPeer boss = ImPeer.register("13800001255", "朱老板", "pw");
        ImPeer me = ImPeer.register("13800001256", "秦师傅", "secret");
        int tid = chosen(boss, me, "安装监控摄像头");

        AppHost host = openSheet("13800001256", "安装监控摄像头");
        host.type("editview", "已布线");
        host.click("btn_submitValue");
        host.dialogButton(DialogInterface.BUTTON_NEGATIVE);
        host.click("checkin");
        host.pickPlace(31.2318, 121.4700, "上海市", "上海市", null, "人民广场");
        assertTrue(host.runUntil(() -> host.app.getString(R.string.web_submit_success).equals(host.toast()), 10000));
        assertFalse(host.runUntil(() -> order(tid).optInt("status") == 40, 3000));
    }

    /**
     * After the publisher turned the work down (status 50), 开工 sends the start. The detail's request names
     * are emptied in the given code, so the server cannot tell which order it is and turns it down.
     */
    @Test
    public void startAgainAfterTheCheckFailedIsSent() throws Exception {
        ImPeer boss = ImPeer.register("13800001257", "许老板", "pw");
        ImPeer me = ImPeer.register("13800001258", "何师傅", "secret");
        int tid = chosen(boss, me, "更换水龙头");
        HostApp.server().store().put("shifuorders", tid, order(tid).put("status", 50));

        AppHost host = new AppHost();
        Orders.enter(host, "13800001258");
        open(host, "我承接的", "更换水龙头", "开工");
        assertTrue(host.runUntil(() -> host.app.getString(R.string.error_network_error).equals(host.toast()), 10000));
    }

    @Test
    public void thePublisherReadsTheSubmittedSheet() throws Exception {
        ImPeer boss = ImPeer.register("13800001253", "韩老板", "secret");
        ImPeer worker = ImPeer.register("13800001254", "杨师傅", "pw");
        int tid = chosen(boss, worker, "检修配电箱");
        assertEquals(1, worker.post("jxapi/shifu.php", "type", "updatesheet", "tid", "" + tid, "beforepic", "", "endpic", "",
                "content", "更换了两个空开", "date", "" + System.currentTimeMillis() / 1000, "addr", "上海市 上海市 人民广场",
                "longitude", "121.47", "latitude", "31.2318").getInt("status"));
        assertEquals(1, worker.post("jxapi/shifu.php", "type", "completework", "tid", "" + tid).getInt("status"));

        AppHost host = new AppHost();
        Orders.enter(host, "13800001253");
        open(host, "我发布的", "检修配电箱", "查看施工单");
        assertTrue(host.describe(), host.waitFor(H2_3_WorkSheetActivity_.class, 5000));
        assertTrue(host.describe(), host.runUntil(() -> host.describe().contains("更换了两个空开"), 10000));
        assertTrue(host.describe(), host.describe().contains("人民广场"));
    }

    /** boss publishes a service-type order (no deposit needed), worker applies, boss chooses him (status 20). */
    static int chosen(ImPeer boss, ImPeer worker, String title) throws Exception {
        int tid = Orders.publish(boss, title, 102, 400);
        long qid = worker.post("jxapi/shifu.php", "type", "qiangdan", "tid", "" + tid, "msg", "").getJSONObject("data").getLong("qid");
        assertEquals(1, boss.post("jxapi/shifu.php", "type", "accept", "tid", "" + tid, "qid", "" + qid).getInt("status"));
        return tid;
    }

    /** The chosen worker logs in and opens the order's work sheet (我承接的 → the order → 填写施工单). */
    private static AppHost openSheet(String phone, String title) {
        AppHost host = new AppHost();
        Orders.enter(host, phone);
        open(host, "我承接的", title, "填写施工单");
        assertTrue(host.describe(), host.waitFor(H2_2_WorkDetailActivity_.class, 5000));
        host.run(1000);
        return host;
    }

    /** Order tab → the tab → the order's row → its detail → ⋮ → the action. */
    static void open(AppHost host, String tab, String title, String action) {
        host.click("tab_order");
        host.runUntil(() -> host.describe().contains(title), 10000);
        host.clickText(tab);
        host.clickText(title);
        host.run(1000);
        host.menu("action_more");
        host.clickText(action);
    }

    static JSONObject order(int tid) {
        return HostApp.server().store().row("shifuorders", tid);
    }
}
