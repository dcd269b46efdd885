package com.oblato.zozo.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.oblato.zozo.activity.E1_TweetActivity;
import com.oblato.zozo.host.AppHost;
import com.oblato.zozo.host.HostApp;
import com.oblato.zozo.host.Users;
import com.oblato.zozo.model.Login;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The "动态" feed from the Apps tab: pages, pull to refresh, like/unlike, delete one's own. */
@RunWith(RobolectricTestRunner.class)
public class TweetFeedTest {
    private final AppHost host = new AppHost();

    @Test
    public void feedPagesRefreshesLikesAndDeletesOwn() {
        Users.register("13800001001", "周一", "secret");
        Users.register("13800001002", "吴二", "secret");
        String[] other = session("13800001002", "secret");
        for (int i = 1; i <= 25; i++) {
            post(other, "第" + i + "条");
        }
        E1_TweetActivity feed = openFeed("13800001001");
        ListView list = (ListView) host.view("listView");
        assertEquals(20, list.getAdapter().getCount() - 1);   // 20 rows and the "load more" footer
        assertTrue(host.describe(), row("第25条") != null);

        list.setSelection(19);   // the user scrolls to the last row: the next page comes
        host.runUntil(() -> list.getAdapter().getCount() - 1 == 25, 10000);
        assertEquals(25, list.getAdapter().getCount() - 1);

        // own tweet, posted from elsewhere, appears on a pull
        long tid = post(new String[] {"" + Login.instance().globalkey, Login.instance().websession}, "我的动态").optLong("tid");
        list.setSelection(0);
        host.pull("swipeRefreshLayout");
        assertTrue(host.runUntil(() -> row("我的动态") != null, 10000));
        assertEquals(View.INVISIBLE, row("第25条").findViewById(host.id("deleteBtn")).getVisibility());

        row("第25条").findViewById(host.id("likeBtn")).performClick();
        host.run(1000);
        long liked = HostApp.server().store().rows("tweets").stream().filter(t -> t.optString("message").equals("第25条"))
                .findFirst().get().optLong("tid");
        assertEquals(Login.instance().globalkey, likers(liked).optLong(0));
        assertEquals("1点赞", ((TextView) row("第25条").findViewById(host.id("info"))).getText().toString().trim());
        row("第25条").findViewById(host.id("likeBtn")).performClick();
        host.run(1000);
        assertEquals(0, likers(liked).length());

        row("我的动态").findViewById(host.id("deleteBtn")).performClick();
        host.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.runUntil(() -> row("我的动态") == null, 10000));
        assertNull(HostApp.server().store().row("tweets", tid));
        assertFalse(feed.isFinishing());
    }

    private org.json.JSONArray likers(long tid) {
        return HostApp.server().store().row("tweets", tid).optJSONArray("likers");
    }

    /** Logs in from the start and opens the feed as a user does: Apps tab, 动态 tile. */
    E1_TweetActivity openFeed(String phone) {
        Users.login(host, phone, "secret");
        host.click("tab_func");
        host.click("kzgc");
        assertTrue(host.waitFor(E1_TweetActivity.class, 5000));
        host.run(1000);
        return (E1_TweetActivity) host.top();
    }

    /** The shown row of the feed whose content is text, or null. */
    View row(String text) {
        ListView list = (ListView) host.view("listView");
        for (int i = 0; i < list.getChildCount(); i++) {
            View content = list.getChildAt(i).findViewById(host.id("content"));
            if (content instanceof TextView && ((TextView) content).getText().toString().equals(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** {globalkey, session} of an account logged in on another phone. */
    static String[] session(String phone, String password) {
        JSONObject r = Users.post("jxapi/login.php", "type", "loginbyphone", "phone", phone, "password",
                Users.loginHash(password), "devid", "other-phone", "devtype", "2", "logintype", "2");
        return new String[] {r.optString("globalkey"), r.optString("session")};
    }

    /** Posts a tweet as that account; the tweet the server returns. */
    static JSONObject post(String[] who, String message) {
        JSONObject r = Users.post("api2/topicpost.php", "type", "post", "globalkey", who[0], "session", who[1],
                "name", "", "message", message);
        assertEquals(r.toString(), 1, r.optInt("status"));
        return r.optJSONObject("data");
    }
}
