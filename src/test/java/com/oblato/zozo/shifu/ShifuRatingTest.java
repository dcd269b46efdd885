/*
 * Sets up a finished, paid order between two registered users, then has the publisher rate the
 * worker from the order detail screen. The test checks the stored rating row and the order's
 * status. It then posts a second rating for the same order straight to the API and checks that the
 * server refuses it and keeps a single row.
 */
package com.oblato.zozo.shifu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.ViewGroup;

import com.oblato.zozo.activity.shifu.H1_2_ShifuDetailActivity;
import com.oblato.zozo.activity.shifu.H3_2_1_NewCommentActivity_;
import com.oblato.zozo.host.AppHost;
import com.oblato.zozo.host.HostApp;
import com.oblato.zozo.host.Users;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The publisher rates the worker of a paid order from the order's detail; the server keeps it once. */
@RunWith(RobolectricTestRunner.class)
public class ShifuRatingTest {
    private final AppHost host = new AppHost();

    @Test
    public void publisherRatesTheWorkerOfAPaidOrder() throws Exception {
        long a = Users.register("13800012101", "吴老板", "secret");
        long b = Users.register("13800012102", "郑师傅", "secret");
        // Order 92 is read back by that id below, so the helper's order and these checks must
        // agree on it.
        ShifuProfileTest.finishedOrder(a, b, 92);

        ShifuProfileTest.enterShifu(host, "13800012101");
        host.dialogButton(DialogInterface.BUTTON_NEGATIVE);   // not verifying now
        host.click("tab_order");
        assertTrue(host.describe(), host.runUntil(() -> host.describe().contains("厨房改水电"), 10000));
        // The title shown in the order tab opens the order's detail.
        host.clickText("厨房改水电");
        assertTrue(host.waitFor(H1_2_ShifuDetailActivity.class, 5000));
        host.run(1000);
        host.menu("action_more");
        host.clickText("评价");
        assertTrue(host.describe(), host.waitFor(H3_2_1_NewCommentActivity_.class, 5000));
        host.type("editview", "沟通顺畅，付款及时");
        ((ViewGroup) host.view("ratingbar_taidu")).getChildAt(2).performClick();   // 3 stars: 中评
        assertTrue(host.describe().contains("中评"));
        host.click("submitBtn");
        assertTrue(host.describe(), host.waitFor(H1_2_ShifuDetailActivity.class, 10000));

        JSONObject c = HostApp.server().store().rows("shifappraise").stream().filter(r -> r.optLong("friendgk") == b).findFirst().get();
        assertEquals(a, c.optLong("globalkey"));
        assertEquals("沟通顺畅，付款及时", c.optString("msg"));
        // Only the attitude bar (star2) was set in the form, to 3 stars.
        assertEquals(5, c.optInt("star1"));
        assertEquals(3, c.optInt("star2"));
        assertEquals(210, HostApp.server().store().row("shifuorders", 92).optInt("status"));   // rated by the publisher
        // a second rating of the same order by the same side is refused
        JSONObject again = Users.post("jxapi/shifu.php", "type", "appraise", "globalkey", "" + a, "session", ShifuProfileTest.session(a),
                "friendgk", "" + b, "tid", "92", "msg", "再评一次", "star1", "1", "star2", "1");
        assertEquals(0, again.optInt("status"));
        // Still exactly one rating for the worker shows the refused call stored nothing.
        assertEquals(1, HostApp.server().store().rows("shifappraise").stream().filter(r -> r.optLong("friendgk") == b).count());
    }
}
