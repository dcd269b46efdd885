/*
 * Exercises invoice profiles through the app against the in-process server. The first test adds
 * two profiles from the management list, makes one default, then edits, views and removes it,
 * checking the server's fapiao rows and the wallet's defaultfid after each step. The second adds
 * profiles from the list opened on the publish screen and checks that choosing one fills the
 * order's invoice fields. The helpers log a new user into the shifu me screen, fill the add form
 * and read the current user's rows from the store.
 */
package com.oblato.zozo.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.oblato.zozo.R;
import com.oblato.zozo.activity.F7_1_AddActivity_;
import com.oblato.zozo.activity.F7_2_SelActivity_;
import com.oblato.zozo.activity.F7_3_ViewActivity_;
import com.oblato.zozo.activity.F7_FapiaoActivity_;
import com.oblato.zozo.activity.shifu.H1_1_PublishActivity_;
import com.oblato.zozo.host.AppHost;
import com.oblato.zozo.host.HostApp;
import com.oblato.zozo.host.Users;
import com.oblato.zozo.model.Login;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Invoice profiles (我的 → 发票管理), and picking one for an order (发布 → 需要发票). */
@RunWith(RobolectricTestRunner.class)
public class FapiaoTest {
    @Test
    public void profilesAreAddedEditedMadeDefaultViewedAndRemoved() {
        AppHost host = start("13900000011");
        host.click("fapiao");
        assertTrue(host.waitFor(F7_FapiaoActivity_.class, 5000));
        add(host, "甲公司", "北京路1号");
        add(host, "乙公司", "上海路2号");
        // Both rows are stored under the logged-in user's key.
        assertEquals(2, mine().size());

        host.clickText("设为默认");     // the top row: 乙公司, the newest
        assertEquals(host.app.getString(R.string.fapiao_setdefault_success), host.toast());
        // The wallet row records the default by the profile's fid.
        assertEquals(fid("乙公司"), wallet().optLong("defaultfid"));

        host.clickText("编辑");         // 乙公司 again
        host.type("addrvalue", "广州路3号");
        host.menu("submit");
        assertTrue(host.waitFor(F7_FapiaoActivity_.class, 5000));
        // Saving the edit returns to the list, which shows the new address.
        assertTrue(host.describe().contains("广州路3号"));

        host.clickText("甲公司");
        assertTrue(host.top() instanceof F7_3_ViewActivity_);
        assertTrue(host.describe().contains("北京路1号"));
        host.back();

        host.clickText("删除");         // 乙公司, the default
        host.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(host.app.getString(R.string.fapiao_remove_success), host.toast());
        assertEquals(1, mine().size());
        // Removing the default makes the one remaining profile the default.
        assertEquals(fid("甲公司"), wallet().optLong("defaultfid"));
        assertTrue(host.describe().contains(host.app.getString(R.string.fapiao_default_fapiao)));
    }

    @Test
    public void aProfileIsPickedForANewOrder() {
        AppHost host = start("13900000012");
        host.click("tab_home");
        host.menu("action_new");
        assertTrue(host.waitFor(H1_1_PublishActivity_.class, 5000));
        host.click("fapiaosel");
        // The second entry of the invoice-need wheel, after which the fapiao row opens the
        // selection list.
        host.wheel(0, 1);
        host.clickText("确定");
        host.run(500);
        host.click("fapiao");
        assertTrue(host.waitFor(F7_2_SelActivity_.class, 5000));
        add(host, "丙公司", "深圳路4号");
        add(host, "丁公司", "杭州路5号");
        // Tapping a row in the selection list returns straight to the publish screen with that
        // profile filled in.
        host.clickText("丙公司");
        assertTrue(host.top() instanceof H1_1_PublishActivity_);
        assertEquals("丙公司", WalletTest.text(host, "fpcomname"));
        assertEquals("深圳路4号", WalletTest.text(host, "fpaddr"));
    }

    static AppHost start(String phone) {
        Users.register(phone, "发票用户", "secret1");
        AppHost host = new AppHost();
        Users.login(host, phone, "secret1");
        WalletTest.openShifuMe(host);
        return host;
    }

    /** The list's add button → the form filled in → save; back on the list. */
    static void add(AppHost host, String comname, String addr) {
        // Remembers which list started the add, the management list or the selection list, so the
        // wait below returns to that same one.
        Class<?> list = host.top().getClass();
        host.click("toolbar_add");
        assertTrue(host.top() instanceof F7_1_AddActivity_);
        host.type("namevalue", comname);
        host.type("addrvalue", addr);
        host.type("swdjvalue", "91110000123456789X");
        host.type("bankvalue", "工商银行");
        host.type("banknovalue", "6222000011112222");
        host.type("officevalue", addr);
        host.type("telvalue", "010-12345678");
        host.type("contactvalue", "王五");
        host.type("phonevalue", "13900001111");
        host.menu("submit");
        assertTrue(host.describe(), host.runUntil(() -> list.isInstance(host.top()), 5000));
        assertTrue(host.describe().contains(comname));
    }

    static List<JSONObject> mine() {
        List<JSONObject> l = new ArrayList<JSONObject>();
        for (JSONObject fp : HostApp.server().store().rows("fapiao")) {
            // Keeps only the logged-in user's rows; the list is empty when there are none.
            if (fp.optLong("globalkey") == Login.instance().globalkey) {
                l.add(fp);
            }
        }
        return l;
    }

    static long fid(String comname) {
        for (JSONObject fp : mine()) {
            if (comname.equals(fp.optString("comname"))) {
                return fp.optLong("fid");
            }
        }
        // -1 when no profile of this user has that company name.
        return -1;
    }

    static JSONObject wallet() {
        return WalletTest.wallet();
    }
}
