/*
 * A boss publishes two orders over HTTP; the user applies to both, is accepted on one, and
 * publishes one of his own. The order tab must then list each order on the page of the user's part
 * in it. tab finds the fragment tagged "tab_contact", looks among its child fragments for the one
 * whose KEY_CATALOG argument matches, and collects the visible title views under it with the
 * recursive titles walk. Catalog 1 is published, 2 chosen, 3 applied and 4 stays empty.
 */
package com.oblato.zozo.shifu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.oblato.zozo.activity.shifu.H1_2_ShifuDetailActivity;
import com.oblato.zozo.host.AppHost;
import com.oblato.zozo.host.ImPeer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** My orders (getmylist) in H2_OrderFragment's tabs: published, working (chosen), applied; a row opens the detail. */
@RunWith(RobolectricTestRunner.class)
public class ShifuMyOrdersTest {
    @Test
    public void eachOrderShowsInTheTabOfMyPartInIt() throws Exception {
        ImPeer boss = ImPeer.register("13800001241", "褚老板", "pw");
        ImPeer me = ImPeer.register("13800001242", "卫师傅", "secret");
        int applied = Orders.publish(boss, "疏通下水道", 304, 300);
        int chosen = Orders.publish(boss, "上门技术指导", 102, 400);   // the service type: chosen without a deposit
        Orders.publish(me, "我家装监控", 205, 800);
        // Status 1 means the application to the first order was taken.
        assertEquals(1, me.post("jxapi/shifu.php", "type", "qiangdan", "tid", "" + applied, "msg", "").getInt("status"));
        // The application id from the second order is what the boss needs to accept it.
        long qid = me.post("jxapi/shifu.php", "type", "qiangdan", "tid", "" + chosen, "msg", "").getJSONObject("data").getLong("qid");
        // Accepting moves this order from the applied page to the chosen one.
        assertEquals(1, boss.post("jxapi/shifu.php", "type", "accept", "tid", "" + chosen, "qid", "" + qid).getInt("status"));

        AppHost host = new AppHost();
        Orders.enter(host, "13800001242");
        host.click("tab_order");
        // The pages load asynchronously; the user's own order showing marks that the lists are in.
        assertTrue(host.describe(), host.runUntil(() -> host.describe().contains("我家装监控"), 10000));
        assertEquals("[我家装监控]", tab(host, 1));
        assertEquals("[上门技术指导]", tab(host, 2));
        assertEquals("[疏通下水道]", tab(host, 3));
        assertEquals("[]", tab(host, 4));
        host.clickText("我承接的");
        host.clickText("上门技术指导");
        assertTrue(host.describe(), host.top() instanceof H1_2_ShifuDetailActivity);
        // The row from the chosen page passes catalog 2 on to the detail screen.
        assertEquals(2, host.top().getIntent().getIntExtra(H1_2_ShifuDetailActivity.EXTRA_CATEGORY, 0));
    }

    /** The order titles that the tab of catalog shows (its page's rows). */
    private static String tab(AppHost host, int catalog) {
        for (Fragment f : ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentByTag("tab_contact").getChildFragmentManager().getFragments()) {
            if (f.getArguments().getInt("KEY_CATALOG") == catalog) {
                List<String> titles = new ArrayList<String>();
                titles(f.getView(), titles);
                return titles.toString();
            }
        }
        // Returns null when no child page has that catalog.
        return null;
    }

    private static void titles(View v, List<String> out) {
        // Only views with id title that are shown count, so hidden rows add nothing.
        if (v instanceof TextView && v.getId() == com.oblato.zozo.R.id.title && v.isShown()) {
            out.add(((TextView) v).getText().toString());
        }
        // Leaves are not ViewGroups, so the loop doesn't run for them and the recursion stops
        // there.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            titles(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
