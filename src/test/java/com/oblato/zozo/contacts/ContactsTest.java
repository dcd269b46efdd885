/*
 * Drives the Contacts screens in a hosted app instance that logs in as a freshly registered Phone,
 * after other Phones have been made its friends on the server. rows flattens the contact list's
 * adapter into one string of section letters and display names, and contacts logs in and opens the
 * Contacts tab; FriendRequestTest reuses both helpers. The list fills only after server replies,
 * so each test polls with runUntil before asserting. It then checks ordering, the letter bar,
 * group filtering, search, finding users by number and the full profile.
 */
package com.oblato.zozo.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.oblato.zozo.activity.D1_AddUserActivity;
import com.oblato.zozo.activity.F2_FriendViewActivity_;
import com.oblato.zozo.activity.F2_StrangerViewActivity_;
import com.oblato.zozo.activity.F4_UserInfoDetailActivity_;
import com.oblato.zozo.activity.MainActivity;
import com.oblato.zozo.fragment.D0_ContactFragment;
import com.oblato.zozo.host.AppHost;
import com.oblato.zozo.host.HostApp;
import com.oblato.zozo.host.Users;
import com.oblato.zozo.message.XTContact;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Contacts tab, finding a user by number, a friend's full profile. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    /** The Contacts tab's list as it shows: letters and names. */
    static String rows(AppHost host) {
        // The adapter mixes String section letters with XTContact entries, so the result reads
        // like "B Bob L 李四": letters as they are, contacts by display name, joined by single
        // spaces.
        ListView lv = (ListView) host.view("contact_list");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            Object o = lv.getAdapter().getItem(i);
            // Null items are skipped; any non-String item is cast to XTContact, so another item
            // type would throw ClassCastException.
            if (o != null) {
                sb.append(sb.length() == 0 ? "" : " ").append(o instanceof String ? o : ((XTContact) o).t.getDispName());
            }
        }
        return sb.toString();
    }

    /** Logs in as me and opens the Contacts tab. */
    static AppHost contacts(Phone me) {
        AppHost host = new AppHost();
        Users.login(host, me.number, me.password);
        host.click("tab_contact");
        // One simulated second lets the tab start loading; callers still poll rows, because the
        // friend list arrives later.
        host.run(1000);
        return host;
    }

    @Test
    public void contactsTabListsFriendsByGroupAndLetterAndFindsThem() {
        Phone me = new Phone("13900000101", "我");
        new Phone("13900000102", "张三").befriend(me, 1, 1);
        // befriend(me, 1, 2) has 李四 put me in his group 1 and me put 李四 in my group 2; spinner
        // index 2 below relies on this being the only group-2 friend.
        new Phone("13900000103", "李四").befriend(me, 1, 2);
        new Phone("13900000104", "Bob").befriend(me, 1, 1);
        for (int i = 0; i < 10; i++) {
            // Ten more friends, numbered 13900000120 to 13900000129, so one letter section holds
            // many rows.
            new Phone("1390000012" + i, "Xu" + i).befriend(me, 1, 1);
        }
        AppHost host = contacts(me);
        // 张三 sorts last under Z, so his row showing means the whole list is in; names in Chinese
        // sit under the letter of their reading (李 under L, 张 under Z).
        host.runUntil(() -> rows(host).endsWith("Z 张三"), 5000);
        assertEquals("B Bob L 李四 X Xu0 Xu1 Xu2 Xu3 Xu4 Xu5 Xu6 Xu7 Xu8 Xu9 Z 张三", rows(host));

        // the letter bar: touching B brings the B section to the top of the list
        View bar = host.view("sidrbar");
        // The bar is split into 27 equal slots, A to Z then #; B has index 1, so its centre is
        // height × 1.5 / 27, e.g. 15 for a height of 270.
        float y = bar.getHeight() * ("ABCDEFGHIJKLMNOPQRSTUVWXYZ#".indexOf('B') + 0.5f) / 27;
        // Arguments are downTime, eventTime, action, x, y and metaState; x = 5 stays inside the
        // bar's width.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
        host.run(200);
        ListView lv = (ListView) host.view("contact_list");
        // Scrolling to a section puts its String header first, so the first visible item is "B"
        // itself.
        assertEquals("B", lv.getItemAtPosition(lv.getFirstVisiblePosition()));

        // the group spinner: 同事 (colleagues) holds 李四 only
        ((Spinner) host.view("spinner")).setSelection(2);
        host.run(200);
        assertEquals("L 李四", rows(host));
        // The header shows the filtered count, here one contact.
        assertTrue(host.describe().contains("1位联系人"));
        ((Spinner) host.view("spinner")).setSelection(0);
        // Back to index 0 so the search below runs over every group, not just the colleagues.
        host.run(200);

        // the search box finds by name
        D0_ContactFragment f = (D0_ContactFragment) ((MainActivity) host.top()).getSupportFragmentManager().findFragmentByTag("tab_contact");
        ((SearchView) f.searchMenuItem.getActionView()).setQuery("三", false);
        // setQuery with submit false filters as the text changes, with no search submitted.
        host.run(200);
        assertEquals("Z 张三", rows(host));

        host.clickText("张三");
        assertTrue(host.waitFor(F2_FriendViewActivity_.class, 3000));
        assertTrue(host.describe(), host.describe().contains("nameView: 张三"));
    }

    @Test
    public void findsAUserByNumberAndOpensHisProfile() {
        Phone me = new Phone("13900000201", "我");
        Phone stranger = new Phone("13900000202", "王五");
        new Phone("13900000203", "赵六").befriend(me, 1, 1);
        AppHost host = contacts(me);
        host.menu("action_addfriend");
        assertTrue(host.top() instanceof D1_AddUserActivity);

        // my own number: the app says I cannot add myself
        host.type("search_src_text", "139 0000 0201");
        host.click("searchbtn");
        host.runUntil(() -> host.describe().contains("dialog:"), 3000);
        assertTrue(host.describe(), host.describe().contains(host.app.getString(com.oblato.zozo.R.string.add_contact_cannot_add_self)));
        // The dialog must be closed before the next search can be typed.
        host.dialogButton(android.content.DialogInterface.BUTTON_POSITIVE);

        // a friend's number: marked as added, his friend profile opens
        host.type("search_src_text", "13900000203");
        host.click("searchbtn");
        host.runUntil(() -> host.describe().contains("赵六"), 3000);
        // A number that is already a friend is marked with the "added" label, not an add button.
        assertTrue(host.describe().contains(host.app.getString(com.oblato.zozo.R.string.add_contact_added)));
        host.clickText("赵六");
        assertTrue(host.waitFor(F2_FriendViewActivity_.class, 3000));
        host.back();

        // a stranger's number: his stranger profile opens and fills in from the server
        host.type("search_src_text", "13900000202");
        host.click("searchbtn");
        host.runUntil(() -> host.describe().contains("王五"), 3000);
        host.clickText("王五");
        assertTrue(host.waitFor(F2_StrangerViewActivity_.class, 3000));
        // The stranger page fills in after a server reply; its number line shows "zx" followed by
        // the global key.
        assertTrue(host.describe(), host.runUntil(() -> host.describe().contains("zozonumber: zx" + stranger.gk), 3000));
        assertTrue(host.describe().contains("nameView: 王五"));
    }

    @Test
    public void aFriendsFullProfileShowsHisSupplyAndNeedTags() throws Exception {
        Phone me = new Phone("13900000901", "我");
        Phone friend = new Phone("13900000902", "钱九").befriend(me, 1, 1);
        // The friend's account record is edited in the server's memory before login, so the
        // profile loads these values; the supply field holds two tags joined by the "}@$"
        // separator.
        org.json.JSONObject basic = HostApp.server().accounts().byGlobalkey(friend.gk).getJSONObject("basic");
        basic.put("supplys", "钢材}@$水泥").put("needs", "物流").put("comname", "九九建材").put("job", "经理").put("jifen", 35);
        AppHost host = contacts(me);
        host.runUntil(() -> rows(host).contains("钱九"), 5000);
        host.clickText("钱九");
        assertTrue(host.waitFor(F2_FriendViewActivity_.class, 3000));
        // The basic page shows company and points; the tags appear only on the detail page opened
        // from morearrow.
        assertTrue(host.describe(), host.describe().contains("九九建材") && host.describe().contains("jifenView: 35"));
        host.click("morearrow");
        assertTrue(host.waitFor(F4_UserInfoDetailActivity_.class, 3000));
        String shown = host.describe();
        // Both supply tags appear separately, so the page split the joined field.
        assertTrue(shown, shown.contains("钢材") && shown.contains("水泥") && shown.contains("物流") && shown.contains("经理"));
    }
}
