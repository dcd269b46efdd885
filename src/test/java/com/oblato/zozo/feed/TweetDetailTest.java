/*
 * Exercises a tweet's detail screen and the server's rules for tweets and comments. Content is set
 * up through TweetFeedTest's session and post helpers and the topicpost API, then the app is
 * driven as another user while comments reads what the in-memory server stored. The first test
 * replies to a comment, deletes that reply, likes the tweet, reports it and returns to the feed to
 * see the counts. The second works on the API alone, checking that nobody can delete another
 * user's tweet or comment, and that blank replies are refused.
 */
package com.oblato.zozo.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.oblato.zozo.activity.E1_TweetActivity;
import com.oblato.zozo.activity.ReportIllegalActivity_;
import com.oblato.zozo.activity.TweetDetailActivity;
import com.oblato.zozo.host.AppHost;
import com.oblato.zozo.host.HostApp;
import com.oblato.zozo.host.Users;
import com.oblato.zozo.model.Login;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** A tweet's detail: its comments, a reply with @name, deleting one's own comment, like, report. */
@RunWith(RobolectricTestRunner.class)
public class TweetDetailTest {
    private final AppHost host = new AppHost();

    @Test
    public void commentsReplyDeleteLikeAndReport() {
        Users.register("13800001021", "王四", "secret");
        Users.register("13800001022", "吴二", "secret");
        // other[0] is the author's global key and other[1] the session, as the topicpost calls
        // below use them.
        String[] other = TweetFeedTest.session("13800001022", "secret");
        long tid = TweetFeedTest.post(other, "求购钢材").optLong("tid");
        assertEquals(1, Users.post("api2/topicpost.php", "type", "reply", "globalkey", other[0], "session", other[1],
                "tid", "" + tid, "message", "谁有货").optInt("status"));

        Users.login(host, "13800001021", "secret");
        host.click("tab_func");
        host.click("kzgc");
        assertTrue(host.waitFor(E1_TweetActivity.class, 5000));
        assertTrue(host.runUntil(() -> host.describe().contains("求购钢材"), 5000));
        host.clickText("求购钢材");
        assertTrue(host.waitFor(TweetDetailActivity.class, 5000));
        assertTrue(host.describe(), host.runUntil(() -> host.describe().contains("谁有货"), 5000));

        // Clicking someone else's comment starts a reply to it, so the sent text is prefixed with
        // @ and that author's name.
        host.clickText("谁有货");   // a reply to that comment
        host.type("comment", "我有");
        host.click("send");
        // Polling the server store shows the reply was saved before the screen is checked.
        assertTrue(host.runUntil(() -> comments(tid).size() == 2, 5000));
        assertTrue(host.runUntil(() -> host.describe().contains("@吴二 我有"), 5000));

        // Clicking one's own comment brings up a delete confirmation; the positive button confirms
        // it.
        host.clickText("@吴二 我有");   // one's own comment: delete it
        host.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.runUntil(() -> !host.describe().contains("@吴二 我有"), 5000));
        List<JSONObject> comments = comments(tid);
        assertEquals(1, comments.size());
        // Only the other user's comment is left.
        assertEquals("谁有货", comments.get(0).optString("message"));

        host.click("likeBtn");
        host.run(500);
        // The liker's global key is the first entry in the tweet's likers array.
        assertEquals(Login.instance().globalkey, HostApp.server().store().row("tweets", tid).optJSONArray("likers").optLong(0));

        host.menu("action_tweet");
        host.clickText("举报");
        assertTrue(host.waitFor(ReportIllegalActivity_.class, 3000));
        host.clickText("广告骚扰");
        host.menu("send");
        assertTrue(host.runUntil(() -> host.top() instanceof TweetDetailActivity, 3000));
        // The report is found by the tweet id; reporttype 2 is what choosing 广告骚扰 sends, and
        // usergk names the tweet's author, not the reporter.
        JSONObject report = HostApp.server().store().rows("reports").stream().filter(r -> r.optLong("postid") == tid).findFirst().get();
        assertEquals(2, report.optInt("reporttype"));
        assertEquals(tid, report.optLong("postid"));
        assertEquals(Long.parseLong(other[0]), report.optLong("usergk"));

        host.back();   // the feed shows the new counts
        assertTrue(host.waitFor(E1_TweetActivity.class, 3000));
        // The counts read one comment and one like, separated by two spaces.
        assertTrue(host.describe(), host.describe().contains("1评论  1点赞"));
    }

    /**
     * All stored comments whose tid matches, in store order.
     */
    private static List<JSONObject> comments(long tid) {
        return HostApp.server().store().rows("tweetcomments").stream().filter(c -> c.optLong("tid") == tid)
                .collect(java.util.stream.Collectors.toList());
    }

    @Test
    public void anotherUsersTweetOrCommentCannotBeDeleted() {
        Users.register("13800001031", "甲", "secret");
        Users.register("13800001032", "乙", "secret");
        String[] a = TweetFeedTest.session("13800001031", "secret");
        String[] b = TweetFeedTest.session("13800001032", "secret");
        JSONObject t = TweetFeedTest.post(a, "甲的动态");
        JSONObject c = Users.post("api2/topicpost.php", "type", "reply", "globalkey", a[0], "session", a[1],
                "tid", t.optString("tid"), "message", "甲的评论").optJSONObject("data");
        // Deleting another user's tweet by its pid gets 404.
        assertEquals(404, Users.post("api2/topicpost.php", "type", "delete", "globalkey", b[0], "session", b[1],
                "tid", t.optString("tid"), "pid", t.optString("pid")).optInt("status"));
        // Deleting another user's comment gets 404 too.
        assertEquals(404, Users.post("api2/topicpost.php", "type", "delete", "globalkey", b[0], "session", b[1],
                "tid", t.optString("tid"), "pid", c.optString("pid")).optInt("status"));
        // A reply of spaces alone gets status 0.
        assertEquals(0, Users.post("api2/topicpost.php", "type", "reply", "globalkey", b[0], "session", b[1],
                "tid", t.optString("tid"), "message", "  ").optInt("status"));
        // Both refused deletes and the blank reply left the tweet and its single comment as they
        // were.
        assertEquals("甲的动态", HostApp.server().store().row("tweets", t.optLong("tid")).optString("message"));
        assertEquals(1, comments(t.optLong("tid")).size());
    }
}
