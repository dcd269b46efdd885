/*
 * Covers friend requests in both directions and friend suggestions from the phone book. Each test
 * registers Phones on the server, logs in as one of them with ContactsTest.contacts, and checks
 * the screens and toasts, the IM frames exchanged between phones and the friend lists the server
 * keeps. The other phone's ImPeer must be connected before it can await or send frames, and is
 * closed at the end of the test. PhoneBook answers the app's contacts queries with fixed rows once
 * registered with Robolectric.
 */
package com.oblato.zozo.contacts;

import static com.oblato.zozo.contacts.ContactsTest.contacts;
import static com.oblato.zozo.contacts.ContactsTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.oblato.zozo.R;
import com.oblato.zozo.activity.D2_1_NewFriendActivity_;
import com.oblato.zozo.activity.D2_2_AuthFriendActivity_;
import com.oblato.zozo.activity.D3_1_MBPhoneFriendActivity_;
import com.oblato.zozo.activity.D3_2_GroupSelActivity_;
import com.oblato.zozo.activity.F2_StrangerViewActivity_;
import com.oblato.zozo.activity.MainActivity;
import com.oblato.zozo.host.AppHost;
import com.oblato.zozo.host.ImPeer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Friend requests both ways, and friends found in the phone book. */
@RunWith(RobolectricTestRunner.class)
public class FriendRequestTest {

    /**
     * Backs out of every screen the test opened, then lets the main screen run half a second so
     * the contact list can reload before rows is polled.
     */
    private static void backToMain(AppHost host) {
        while (!(host.top() instanceof MainActivity)) {
            host.back();
        }
        host.run(500);
    }

    @Test
    public void aRequestSentWithANoteAndAGroupIsAcceptedByTheOtherPhone() throws Exception {
        Phone me = new Phone("13900000301", "我");
        Phone other = new Phone("13900000302", "王五");
        // Connecting puts the other phone on the IM link, so it can receive the request frame
        // below.
        other.peer.connect();
        AppHost host = contacts(me);
        host.menu("action_addfriend");
        host.type("search_src_text", other.number);
        host.click("searchbtn");
        host.runUntil(() -> host.describe().contains("王五"), 3000);
        host.clickText("王五");
        assertTrue(host.waitFor(F2_StrangerViewActivity_.class, 3000));
        host.click("toolbar_add");
        assertTrue(host.waitFor(D2_2_AuthFriendActivity_.class, 3000));
        host.type("editview", "我是老同学");
        host.click("selgroup");
        assertTrue(host.waitFor(D3_2_GroupSelActivity_.class, 3000));
        // Choosing 朋友 and submitting returns to the request screen, which then names the group;
        // the second submit sends the request itself.
        host.clickText("朋友");
        host.menu("submit");
        assertTrue(host.describe(), host.describe().contains("groupname: 朋友"));
        host.menu("submit");
        host.runUntil(() -> !(host.top() instanceof D2_2_AuthFriendActivity_), 3000);
        assertEquals(host.app.getString(R.string.af_auth_send_ok), host.toast());

        // the other phone gets the request over IM: token, note, my name
        ImPeer.Frame frame = other.peer.await(host, 'A', 5000);
        // Fields are joined by "}@$", escaped in the regex: token, the note, then my name.
        String[] request = frame.text.split("\\}@\\$");
        assertEquals("我是老同学", request[1]);
        assertEquals("我", request[2]);
        // ... accepts it with the token, and answers over IM
        assertEquals(1, other.post("jxapi/member.php", "type", "agreebefriend", "friendgk", "" + me.gk, "gtype", "1",
                "seccode", request[0]).optInt("status"));
        // The answering 'B' frame tells my app the request was accepted; its text is the accept
        // flag and the accepter's name.
        other.peer.send('B', me.gk, "1}@$王五}@$", 1);

        backToMain(host);
        assertTrue(rows(host), host.runUntil(() -> rows(host).contains("王五"), 5000));
        // The server lists me as the other phone's only friend, in the group 1 it chose.
        assertEquals(me.gk + ":1", other.friends());
        ((android.widget.Spinner) host.view("spinner")).setSelection(3);
        host.run(200);
        assertEquals("W 王五", rows(host));
        other.peer.close();
    }

    @Test
    public void aSecondRequestIsRefusedAndAWrongTokenMakesNoFriends() {
        Phone me = new Phone("13900000321", "我");
        Phone other = new Phone("13900000322", "李白");
        AppHost host = contacts(me);
        host.menu("action_addfriend");
        host.type("search_src_text", other.number);
        host.click("searchbtn");
        host.runUntil(() -> host.describe().contains("李白"), 3000);
        host.clickText("李白");
        // The same request is sent twice; the test waits each time for a toast and for the request
        // screen to close.
        for (int i = 0; i < 2; i++) {
            host.click("toolbar_add");
            assertTrue(host.waitFor(D2_2_AuthFriendActivity_.class, 3000));
            host.menu("submit");
            host.runUntil(() -> host.toast() != null && !(host.top() instanceof D2_2_AuthFriendActivity_), 3000);
        }
        // The second attempt ends with the server refusing it as already sent, shown as this
        // toast.
        assertEquals(host.app.getString(R.string.af_already_send_addrequest), host.toast());
        assertEquals(404, other.post("jxapi/member.php", "type", "agreebefriend", "friendgk", "" + me.gk, "gtype", "1",
                "seccode", "not-the-token").optInt("status"));
        assertEquals("", other.friends());
    }

    @Test
    public void aRequestFromAnotherPhoneIsAcceptedUnderNewFriends() throws Exception {
        Phone me = new Phone("13900000311", "我");
        Phone asker = new Phone("13900000312", "孙七");
        asker.peer.connect();
        AppHost host = contacts(me);
        // ask records the request on the server and returns its token; the frame carries token,
        // note and name joined by "}@$", the same form my app receives from another phone.
        asker.peer.send('A', me.gk, asker.ask(me, 1) + "}@$你好，我是孙七}@$孙七}@$", 1);
        // The incoming request shows up as one unread notification on the Contacts tab.
        assertTrue(host.describe(), host.runUntil(() -> host.describe().contains("unread_notify: 1"), 5000));

        host.click("menu_newfriends");
        assertTrue(host.waitFor(D2_1_NewFriendActivity_.class, 3000));
        host.runUntil(() -> host.describe().contains("你好，我是孙七"), 3000);
        host.clickText(host.app.getString(R.string.btn_common_accept));
        assertTrue(host.waitFor(D3_2_GroupSelActivity_.class, 3000));
        // The accepted asker goes into my 同事 group.
        host.clickText("同事");
        host.menu("submit");
        assertTrue(host.runUntil(() -> host.app.getString(R.string.af_add_friend_ok).equals(host.toast()), 3000));
        // Once accepted, the request row changes to the "added" label.
        assertTrue(host.describe(), host.runUntil(() -> host.describe().contains(host.app.getString(R.string.txt_common_added)), 3000));

        // the asker's phone gets the answer over IM, and both are friends on the server
        ImPeer.Frame frame = asker.peer.await(host, 'B', 5000);
        // The reply frame starts with the accept flag 1 and my name.
        assertTrue(frame.text, frame.text.startsWith("1}@$我"));
        assertEquals(me.gk + ":1", asker.friends());
        backToMain(host);
        // After going back, 孙七 is the only friend, filed under S.
        assertTrue(rows(host), host.runUntil(() -> rows(host).equals("S 孙七"), 5000));
        asker.peer.close();
    }

    /** The host's phone book: the contacts provider with a few entries. */
    public static class PhoneBook extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER});
            // Numbers come in differing forms: with a country code and dashes, plain, and one that
            // no account uses.
            c.addRow(new Object[] {"老周", "+86 139-0000-0402"});
            c.addRow(new Object[] {"老吴", "13900000403"});
            c.addRow(new Object[] {"没注册", "13800009999"});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void friendsFromThePhoneBookAreRecommended() {
        // Registered under the contacts authority, so the app's phone-book queries reach
        // PhoneBook.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        Phone me = new Phone("13900000401", "我");
        // Registered but not my friend; his number matches the phone-book entry "+86
        // 139-0000-0402" only once the country code and dashes are set aside.
        new Phone("13900000402", "周八");
        new Phone("13900000403", "吴十").befriend(me, 1, 1);
        AppHost host = contacts(me);
        host.click("menu_newfriends");
        assertTrue(host.waitFor(D2_1_NewFriendActivity_.class, 3000));
        // 周八 is recommended under his phone-book name; 吴十 is a friend already, the third is not registered
        assertTrue(host.describe(), host.runUntil(() -> host.describe().contains("手机通讯录：老周"), 5000));
        String shown = host.describe();
        // Already-friend 吴十 and the unregistered number are not recommended.
        assertTrue(shown, shown.contains("周八") && !shown.contains("吴十") && !shown.contains("没注册"));

        // The full list of phone-book matches, where a recommended contact can be added.
        host.click("addphone");
        assertTrue(host.waitFor(D3_1_MBPhoneFriendActivity_.class, 3000));
        assertTrue(host.runUntil(() -> host.describe().contains("手机通讯录：老周"), 3000));
        host.clickText(host.app.getString(R.string.btn_common_add));
        assertTrue(host.waitFor(D2_2_AuthFriendActivity_.class, 3000));
        host.menu("submit");
        assertTrue(host.runUntil(() -> host.app.getString(R.string.af_auth_send_ok).equals(host.toast()), 3000));
    }
}
