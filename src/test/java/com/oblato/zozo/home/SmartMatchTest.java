/*
 * Builds one user with supply and need tags next to data that fits or does not fit them: a person
 * who supplies what the user needs, one with no tag in common, a company and goods. Smart match
 * must list the ones that fit. Two of them are dismissed through long-press menus, and a
 * saved-storage restart in a new JVM must keep them away.
 */
package com.oblato.zozo.home;

import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.oblato.zozo.host.AppHost;
import com.oblato.zozo.host.Users;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Smart match shows the people, companies and goods that fit my supplies and needs; those I dismiss stay away after a restart. */
@RunWith(RobolectricTestRunner.class)
public class SmartMatchTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void matchesShownAndTheDismissedOnesStayAwayAfterARestart() throws Exception {
        long me = Users.register("13800000361", "李四", "secret");
        HomeData.tags(me, "钢材", "木材");
        // 王五 supplies 木材, which this user needs.
        HomeData.person("13800000362", "王五", 0, 31.2330, 121.4790, "木材", "");      // supplies what I need
        HomeData.person("13800000363", "赵六", 0, 31.2330, 121.4790, "水泥", "砖");    // nothing in common
        long poster = HomeData.person("13800000364", "孙七", 0, 31.2330, 121.4790, "", "");
        HomeData.company(9101, "远洋木业", 31.2400, 121.4790, "木材", "", "");
        // 孙七 has no tags; the goods match because their title names 木材.
        HomeData.goods(poster, "出售木材", "松木现货", 31.2330, 121.4790);
        AppHost host = new AppHost();
        host.gps(31.2304, 121.4737);
        Users.login(host, "13800000361", "secret");
        host.click("tab_home");
        host.clickText("智能匹配");
        assertTrue(host.describe(), host.runUntil(() -> host.describe().contains("出售木材"), 10000));
        String list = host.describe();
        assertTrue(list, list.contains("王五") && list.contains("远洋木业") && !list.contains("赵六"));

        // The long-press menu offers to stop matching this person; the dialog's positive button
        // confirms it.
        host.longClickText("王五");
        host.clickText("不再匹配此人");
        host.dialogButton(DialogInterface.BUTTON_POSITIVE);
        host.longClickText("远洋木业");
        host.clickText("不再匹配该企业");
        host.dialogButton(DialogInterface.BUTTON_POSITIVE);
        String left = host.describe();
        // Dismissing takes the rows off the list at once, while the goods stay.
        assertTrue(left, left.contains("出售木材") && !left.contains("王五") && !left.contains("远洋木业"));

        File storage = tmp.newFolder("storage");
        host.saveStorage(storage);
        // A new JVM starts on the copied storage and is driven by typed commands; wait 3000 gives
        // the list time to load before the last screen is read.
        String again = HomeData.restart(storage, tmp.newFolder(), "click tab_home\ntap 智能匹配\nwait 3000\n");
        assertTrue(again, again.contains("出售木材") && !again.contains("王五") && !again.contains("远洋木业"));
    }
}
