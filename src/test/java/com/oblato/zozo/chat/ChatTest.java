/*
 * Drives the logged-in app against an ImPeer that sends and awaits IM frames on the in-process
 * servers. It covers the Messages tab list, the chat screen, read state, offline delivery,
 * deletion, link handling, duplicate frames, unsupported types and message id reservation. Each
 * test registers fresh accounts with its own phone numbers, logs in through start, and then waits
 * with runUntil on the app's clock until the views reflect what arrived. The row and texts helpers
 * flatten a list row into id=text; pairs, so assertions can match content and unread counts as
 * substrings.
 */
package com.oblato.zozo.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.oblato.zozo.ZozoApp;
import com.oblato.zozo.activity.C1_ChatActivity;
import com.oblato.zozo.activity.F2_FriendViewActivity_;
import com.oblato.zozo.activity.F2_MoreInfoActivity_;
import com.oblato.zozo.activity.PreviewTextActivity;
import com.oblato.zozo.activity.WebActivity_;
import com.oblato.zozo.host.AppHost;
import com.oblato.zozo.host.HostApp;
import com.oblato.zozo.host.ImPeer;
import com.oblato.zozo.host.Users;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Chat between two accounts: the app is one (logged in through its login screen), the
 * other is an ImPeer speaking the IM frames on the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /** Up to this much of the app's clock for what goes through the servers (it also gives real time to their threads). */
    static final long WAIT = 60000;

    /** Each test's session ends as at a logout: the app keeps its managers in static singletons, and the next test logs in another user. */
    @After
    public void endSession() {
        // JUnit runs this after each test even when the test fails, so a session left open cannot
        // carry into the next test's login.
        ZozoApp.getInstance().logoutFini();
    }

    /** The texts (id=text;) of the Messages tab row that shows name, "" when none does. */
    static String row(AppHost host, String name) {
        // Only the ListView's current child views are searched, not its adapter, so the match
        // covers the rows that are laid out.
        ListView lv = (ListView) host.view("chatListView");
        for (int i = 0; i < lv.getChildCount(); i++) {
            String t = texts(lv.getChildAt(i));
            // The trailing ; keeps a name from matching a longer one that starts with it. For
            // example, name=王五; does not match name=王五六;.
            if (t.contains("name=" + name + ";")) {
                return t;
            }
        }
        // Returning "" lets callers test that a row is gone with isEmpty, and that it shows a
        // value with contains.
        return "";
    }

    private static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        // Only visible TextViews with an assigned id contribute. A hidden unread badge therefore
        // drops its unread= pair entirely, and the tests rely on that absence to see that a count
        // has cleared.
        if (v.getVisibility() == View.VISIBLE && v instanceof TextView && v.getId() > 0) {
            // Each pair is written as entryName=text;. For example, a view with id content showing
            // 在吗 yields content=在吗;.
            sb.append(v.getResources().getResourceEntryName(v.getId())).append('=').append(((TextView) v).getText()).append(';');
        }
        if (v instanceof ViewGroup) {
            // Recurses depth first in child order, so the pairs come out in layout order.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    /** From the start: log in, wait for the IM login. */
    static AppHost start(ImPeer me) {
        AppHost host = new AppHost();
        // The password follows the same "secret"+phone rule as account, so any peer created by
        // account can log in here.
        Users.login(host, me.phone, "secret" + me.phone);
        // Login counts as done when the IM server reports this account's gk online, not when a
        // screen appears.
        assertTrue(host.runUntil(() -> HostApp.server().imServer().isOnline(me.gk), WAIT));
        // Gives a further second of app time after the IM login before the caller acts.
        host.run(1000);
        return host;
    }

    static ImPeer account(String phone, String name) {
        // Only registers the account; tests that send from the peer call connect first.
        return ImPeer.register(phone, name, "secret" + phone);
    }

    @Test
    public void messagesTabListsConversationsWithNewestMessageAndUnreadCount() throws Exception {
        ImPeer me = account("13700000001", "我");
        ImPeer wang = account("13700000002", "王五").connect();
        AppHost host = start(me);
        // Two messages come from the same sender, so the row must show the newer text and an
        // unread count of 2.
        wang.send('a', me.gk, "在吗", 1);
        wang.send('a', me.gk, "明天见 😀", 1);
        assertTrue(host.runUntil(() -> row(host, "王五").contains("content=明天见 😀;") && row(host, "王五").contains("unread=2;"), WAIT));

        host.clickText("王五");
        assertTrue(host.top() instanceof C1_ChatActivity);
        assertTrue(host.runUntil(() -> host.describe().contains("message_content: 在吗"), WAIT));
        // After reading, the badge is hidden, so texts omits unread= entirely; that absence is
        // what the negated contains checks, while the content stays the newest message.
        host.back();
        assertTrue(host.runUntil(() -> row(host, "王五").contains("content=明天见 😀;") && !row(host, "王五").contains("unread="), WAIT));
    }

    @Test
    public void chatFromFriendProfileSendsEmojiTextLiveThenDeliveredThenRead() throws Exception {
        ImPeer me = account("13700000011", "我");
        ImPeer wang = account("13700000012", "王五");
        wang.befriend(me);
        wang.connect();
        AppHost host = start(me);
        host.click("tab_contact");
        host.clickText("王五");
        assertTrue(host.top() instanceof F2_FriendViewActivity_);
        host.click("toolbar_send_root");
        assertTrue(host.top() instanceof C1_ChatActivity);
        host.type("comment", "你好");
        ((android.widget.EditText) host.view("comment")).setSelection(2);
        host.click("popEmoji");
        host.run(500);
        host.rotate();   // the emoji pages are built again without the panel that made them
        host.click("popEmoji");
        host.run(500);
        ((ViewGroup) host.view("gridView")).getChildAt(0).performClick();
        host.click("send");

        // Waits up to WAIT for the peer to receive an 'a' frame from the app, and returns that
        // frame with its sender, text and msgid.
        ImPeer.Frame f = wang.await(host, 'a', WAIT);
        assertEquals(me.gk, f.from);
        assertTrue(f.text, f.text.contains("你好") && f.text.contains("😄"));
        // The sent message first shows 未读. The peer's '0' frame carrying that msgid then moves it
        // to 已读.
        assertTrue(host.runUntil(() -> host.describe().contains("message_state: 未读"), WAIT));
        wang.send('0', me.gk, String.valueOf(f.msgid), 1);
        assertTrue(host.runUntil(() -> host.describe().contains("message_state: 已读"), WAIT));
    }

    @Test
    public void namecardFromThePickerAndLocationMessages() throws Exception {
        ImPeer me = account("13700000021", "我");
        ImPeer wang = account("13700000022", "王五");
        ImPeer li = account("13700000023", "李四");
        li.befriend(me);
        wang.connect();
        AppHost host = start(me);
        // The location text is lat;lng;;name, the same layout the app must produce when it sends a
        // place below.
        wang.send('g', me.gk, "31.2304;121.4737;;人民广场", 1);
        // The list shows the [位置] placeholder instead of the raw coordinates.
        assertTrue(host.runUntil(() -> row(host, "王五").contains("content=[位置];"), WAIT));
        host.clickText("王五");
        assertTrue(host.runUntil(() -> host.describe().contains("人民广场"), WAIT));

        host.click("chatMenuButton");
        host.clickText("名片");
        // li befriended me, so li appears among the picker's contacts; the positive button
        // confirms sending the card.
        host.clickText("李四");
        host.dialogButton(DialogInterface.BUTTON_POSITIVE);
        ImPeer.Frame card = wang.await(host, 'h', WAIT);
        // The card text is gk;zx+gk;;name. For example, a gk of 42 would give 42;zx42;;李四.
        assertEquals(li.gk + ";zx" + li.gk + ";;李四", card.text);

        host.click("chatMenuButton");
        host.clickText("位置");
        // pickPlace hands the picker a POI directly; its coordinates and title must come back in
        // the frame as 39.9087;116.3975;;天安门.
        host.pickPlace(new PoiItem("p1", new LatLonPoint(39.9087, 116.3975), "天安门", ""));
        ImPeer.Frame place = wang.await(host, 'g', WAIT);
        assertEquals("39.9087;116.3975;;天安门", place.text);
    }

    @Test
    public void messageToAnOfflineAccountArrivesAtItsNextLogin() throws Exception {
        ImPeer me = account("13700000031", "我");
        ImPeer wang = account("13700000032", "王五").connect();
        wang.send('a', me.gk, "你上线后看到", 1);
        // The message is sent before me logs in and the peer then disconnects, so it can only
        // reach the app through what the server keeps for the next login.
        wang.close();
        AppHost host = start(me);
        assertTrue(host.runUntil(() -> row(host, "王五").contains("content=你上线后看到;"), WAIT));

        host.clickText("王五");
        host.type("comment", "我回来了");
        host.click("send");
        assertTrue(host.runUntil(() -> host.describe().contains("message_state: 未读"), WAIT));
        // The peer is closed, so the reply cannot be awaited as a frame; it is read from what
        // offmsg.php returns as kept for wang.
        JSONArray kept = wang.post("jxapi/offmsg.php", "minid", "0", "maxid", "0").getJSONArray("data");
        String got = "";   // my text (and the read receipt of his, when it went out already)
        for (int i = 0; i < kept.length(); i++) {
            // Each kept entry becomes type:globalkey:msg plus a space, with the int type cast back
            // to its frame letter. For example: a:<gk>:我回来了 .
            got += (char) kept.getJSONObject(i).getInt("type") + ":" + kept.getJSONObject(i).getLong("globalkey") + ":" + kept.getJSONObject(i).getString("msg") + " ";
        }
        assertTrue(got, got.contains("a:" + me.gk + ":我回来了 "));
    }

    @Test
    public void selfDestroyingMessageIsRemovedAfterItIsRead() throws Exception {
        ImPeer me = account("13700000041", "我");
        ImPeer wang = account("13700000042", "王五").connect();
        AppHost host = start(me);
        // Sent with 2 as the last argument where the other tests pass 1; the returned id is what
        // the app's '0' frame must echo.
        long id = wang.send('a', me.gk, "阅后即焚", 2);
        assertTrue(host.runUntil(() -> row(host, "王五").contains("content=阅后即焚;"), WAIT));
        host.clickText("王五");
        assertTrue(host.runUntil(() -> host.describe().contains("message_content: 阅后即焚"), WAIT));
        // Opening the chat makes the app send a '0' frame whose text is exactly that id.
        assertEquals(String.valueOf(id), wang.await(host, '0', WAIT).text);
        host.back();
        // After leaving the chat, the conversation is gone from the list entirely rather than just
        // shown as read.
        assertTrue(host.runUntil(() -> row(host, "王五").isEmpty(), WAIT));
    }

    @Test
    public void conversationIsDeletedFromTheListAndClearedFromFriendSettings() throws Exception {
        ImPeer me = account("13700000051", "我");
        ImPeer wang = account("13700000052", "王五");
        wang.befriend(me);
        wang.connect();
        AppHost host = start(me);
        wang.send('a', me.gk, "第一条", 1);
        assertTrue(host.runUntil(() -> row(host, "王五").contains("content=第一条;"), WAIT));
        host.longClickText("王五");
        // The long-press menu's delete item removes the row.
        host.dialogItem("删除该聊天");
        assertTrue(host.runUntil(() -> row(host, "王五").isEmpty(), WAIT));

        // A new message brings the row back, which gives the second half a conversation to clear
        // from the friend's settings.
        wang.send('a', me.gk, "第二条", 1);
        assertTrue(host.runUntil(() -> row(host, "王五").contains("content=第二条;"), WAIT));
        host.click("tab_contact");
        host.clickText("王五");
        host.menu("action_more");
        assertTrue(host.top() instanceof F2_MoreInfoActivity_);
        host.click("clearchat");
        host.dialogButton(DialogInterface.BUTTON_POSITIVE);
        // The toast is compared with the chat_clear_ok resource, so the check follows the app's
        // own string.
        assertTrue(host.runUntil(() -> host.app.getString(com.oblato.zozo.R.string.chat_clear_ok).equals(host.toast()), WAIT));
        // The two backs leave MoreInfo and the friend view; the Messages tab is then selected to
        // read the list again.
        host.back();
        host.back();
        host.click("tab_message");
        assertTrue(host.runUntil(() -> row(host, "王五").isEmpty(), WAIT));
    }

    @Test
    public void doubleTapPreviewsTextAndLinkOpensWebPage() throws Exception {
        ImPeer me = account("13700000071", "我");
        ImPeer wang = account("13700000072", "王五").connect();
        AppHost host = start(me);
        wang.send('a', me.gk, "看看 www.example.com 吧", 1);
        assertTrue(host.runUntil(() -> row(host, "王五").contains("content=看看 www.example.com 吧;"), WAIT));
        host.clickText("王五");
        assertTrue(host.runUntil(() -> host.describe().contains("message_content: 看看"), WAIT));
        TextView text = (TextView) host.view("message_content");
        // Two down/up pairs at the same point and the same time form a double tap, which must open
        // PreviewTextActivity.
        for (int i = 0; i < 2; i++) {
            text.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
            text.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        }
        host.run(300);
        assertTrue(host.top() instanceof PreviewTextActivity);
        assertTrue(host.describe().contains("看看 www.example.com 吧"));
        host.back();

        text = (TextView) host.view("message_content");
        // Exactly one ClickableSpan is expected: the bare www address is linked even without a
        // scheme.
        ClickableSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        links[0].onClick(text);
        host.run(300);
        assertTrue(host.top() instanceof WebActivity_);
        assertEquals("http://www.example.com", host.top().getIntent().getStringExtra("url"));
    }

    @Test
    public void aFrameSentTwiceIsShownOnce() throws Exception {
        ImPeer me = account("13700000081", "我");
        ImPeer wang = account("13700000082", "王五").connect();
        AppHost host = start(me);
        long id = wang.send('a', me.gk, "只一次", 1);
        // This call reuses the first message's id, so the same message is delivered twice.
        wang.send('a', id, me.gk, "只一次", 1);
        wang.send('a', me.gk, "再一条", 1);
        assertTrue(host.runUntil(() -> row(host, "王五").contains("content=再一条;"), WAIT));
        // Three frames carry two distinct messages, so the count must be 2, not 3. Waiting for the
        // third message first ensures both earlier frames were handled.
        assertTrue(row(host, "王五"), row(host, "王五").contains("unread=2;"));
    }

    @Test
    public void aMessageTypeWithoutACellDoesNotBreakTheChat() throws Exception {
        ImPeer me = account("13700000091", "我");
        ImPeer wang = account("13700000092", "王五").connect();
        // An 'e' frame, for which the chat has no cell, is sent ahead of a text, so both are
        // waiting at login.
        wang.send('e', me.gk, "v1.mp4;12;v1.jpg", 1);
        wang.send('a', me.gk, "视频收到了吗", 1);
        wang.close();
        AppHost host = start(me);
        assertTrue(host.runUntil(() -> row(host, "王五").contains("content=视频收到了吗;"), WAIT));
        host.clickText("王五");
        assertTrue(host.runUntil(() -> host.describe().contains("message_content: 视频收到了吗"), WAIT));
        // The unsupported message is shown with the chat_msg_not_support text, and the text after
        // it still renders.
        assertTrue(host.describe().contains(host.app.getString(com.oblato.zozo.R.string.chat_msg_not_support)));
    }

    @Test
    public void messageIdsGoOnAboveThoseReservedOnAnotherDevice() throws Exception {
        ImPeer me = account("13700000101", "我");
        ImPeer wang = account("13700000102", "王五").connect();
        // upmsgid.php answers with the reserved maximum in data, here 500.
        assertEquals(500, me.post("jxapi/upmsgid.php", "msgid", "500").getLong("data"));   // my other phone reserved up to 500
        // A non-numeric msgid is refused with status 0.
        assertEquals(0, me.post("jxapi/upmsgid.php", "msgid", "abc").getInt("status"));
        wang.send('a', me.gk, "新手机？", 1);
        AppHost host = start(me);
        assertTrue(host.runUntil(() -> row(host, "王五").contains("content=新手机？;"), WAIT));
        host.clickText("王五");
        host.type("comment", "是的");
        host.click("send");
        ImPeer.Frame f = wang.await(host, 'a', WAIT);
        assertEquals("是的", f.text);
        // The app's next id after this login must lie above the 500 already reserved.
        assertTrue(String.valueOf(f.msgid), f.msgid > 500);
    }
}
