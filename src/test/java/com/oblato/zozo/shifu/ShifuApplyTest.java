package com.oblato.zozo.shifu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.oblato.zozo.R;
import com.oblato.zozo.host.AppHost;
import com.oblato.zozo.host.HostApp;
import com.oblato.zozo.host.ImPeer;
import com.oblato.zozo.host.Users;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A worker applies for an order from the list (qiangdan); the publisher is told over IM and
 * the order's applicants (getdetail's apply[], what H1_2_1_QiangListActivity lists) name him; a second
 * application is refused. The publisher reaches H1_2_1_QiangListActivity only from the detail screen, whose
 * intent key for the tid is an emptied literal: the list closes at once there (see the report).
 */
@RunWith(RobolectricTestRunner.class)
public class ShifuApplyTest {
    @Test
    public void aWorkerAppliesOnceAndThePublisherIsTold() throws Exception {
        ImPeer boss = ImPeer.register("13800001231", "冯老板", "pw").connect();
        int tid = Orders.publish(boss, "刷两面墙", 401, 600);
        long me = Users.register("13800001232", "陈师傅", "secret");
        AppHost host = new AppHost();
        Orders.enter(host, "13800001232");
        assertTrue(host.describe(), host.runUntil(() -> host.describe().contains("刷两面墙"), 10000));

        host.clickText("马上抢");
        host.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.runUntil(() -> host.app.getString(R.string.shifu_qiang_success).equals(host.toast()), 10000));
        ImPeer.Frame got = boss.await(host, 'M', 10000);
        assertEquals('g', got.text.charAt(0));
        assertEquals(tid, new JSONObject(got.text.substring(1)).getInt("d"));
        JSONArray apply = boss.post("jxapi/shifuz.php", "type", "getdetail", "tid", "" + tid).getJSONArray("apply");
        assertEquals(1, apply.length());
        assertEquals(me, apply.getJSONObject(0).getLong("globalkey"));
        assertEquals("陈师傅", apply.getJSONObject(0).getString("name"));

        host.clickText("马上抢");
        host.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.runUntil(() -> host.app.getString(R.string.shifu_qiang_failed_already_qaing).equals(host.toast()), 10000));
        assertEquals(1, HostApp.server().store().rows("shifuapplies").size());
    }
}
