/*
 * Drives the compose screen the way a user does: log in, open the feed from the Apps tab, type
 * text, add an emoji from the panel, pick two gallery pictures and post. It then checks the tweet
 * the server stored, the feed row that shows it, and a second compose whose text is saved on going
 * back and is never posted. The two pictures go into the gallery before the app runs, so
 * PhotoPickActivity's query of the media provider (AppHost.Gallery) already returns them.
 */
package com.oblato.zozo.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import com.oblato.zozo.activity.E1_1_TweetSendActivity;
import com.oblato.zozo.activity.E1_TweetActivity;
import com.oblato.zozo.common.photopick.PhotoPickActivity;
import com.oblato.zozo.host.AppHost;
import com.oblato.zozo.host.HostApp;
import com.oblato.zozo.host.Users;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A tweet with text, an emoji from the panel and two photos picked from the
 * gallery (pictures put into the device's media provider, which PhotoPickActivity queries); an
 * unsent text comes back as a draft.
 */
@RunWith(RobolectricTestRunner.class)
public class TweetSendTest {
    private final AppHost host = new AppHost();

    @Test
    public void tweetWithEmojiAndPhotosIsPostedAndAnUnsentTextIsKept() throws Exception {
        Users.register("13800001011", "郑三", "secret");
        // addToGallery puts each new picture first, so the provider lists b.jpg before a.jpg.
        host.addToGallery(AppHost.picture("a.jpg", AppHost.jpeg(160, 120, Color.RED)));
        host.addToGallery(AppHost.picture("b.jpg", AppHost.jpeg(160, 120, Color.BLUE)));
        openCompose("13800001011");

        host.type("comment", "今天开工");
        ((EditText) host.view("comment")).setSelection(4);   // the cursor after the typed text
        host.click("popEmoji");
        host.run(500);
        emojiCell(0).performClick();   // the first emoji of the panel, U+1F604
        host.run(100);
        // The emoji goes in at the cursor set above and shows in the field as one character, a
        // surrogate pair.
        assertEquals("今天开工\uD83D\uDE04", ((EditText) host.view("comment")).getText().toString());
        host.click("popPhoto");
        assertTrue(host.waitFor(PhotoPickActivity.class, 5000));
        host.clickItemAt("gridView", 1);
        host.clickItemAt("gridView", 2);
        // Confirming the pick returns to the compose screen, which then holds both pictures.
        host.menu("action_pick_done");
        assertTrue(host.waitFor(E1_1_TweetSendActivity.class, 5000));
        assertEquals(3, ((GridView) host.view("gridView")).getAdapter().getCount());   // two photos and the add cell
        // Posting takes the uploads and the post through the app's HTTP client, so the wait is
        // longer; runUntil also keeps waiting in real time while requests are still running.
        host.menu("action_add");
        assertTrue(host.describe(), host.waitFor(E1_TweetActivity.class, 15000));

        String message = HostApp.server().store().rows("tweets").stream().filter(t -> t.optString("message").startsWith("今天开工"))
                .findFirst().get().optString("message");
        // The field showed the emoji character, but the stored message carries it as an [e]...[/e]
        // tag holding the code point in hex.
        assertTrue(message, message.startsWith("今天开工[e]1f604[/e]"));
        Matcher m = Pattern.compile("!\\[图片\\]\\(http://[^)]*/data/attachment/forum/([^)]+)\\)").matcher(message);
        for (int i = 0; i < 2; i++) {
            assertTrue(message, m.find());
            // The named file must exist in the server's attachment folder, so each link points at
            // an upload that really arrived.
            assertTrue(HostApp.server().store().file("data/attachment/forum", m.group(1)).isFile());
        }
        host.run(1000);
        assertTrue(host.describe(), host.describe().contains("今天开工\uD83D\uDE04"));
        // The feed row turns the tag back into the emoji and shows the first picture.
        assertEquals(View.VISIBLE, host.view("image1").getVisibility());

        // an unsent text is kept as a draft and comes back when the user writes again
        host.menu("action_new");
        assertTrue(host.waitFor(E1_1_TweetSendActivity.class, 5000));
        host.type("comment", "还没写完");
        // Going back with unsent text opens a dialog; its positive button keeps the text.
        host.back();
        host.dialogButton(DialogInterface.BUTTON_POSITIVE);   // 保存
        assertTrue(host.waitFor(E1_TweetActivity.class, 5000));
        host.menu("action_new");
        assertTrue(host.waitFor(E1_1_TweetSendActivity.class, 5000));
        assertEquals("还没写完", ((EditText) host.view("comment")).getText().toString());
        // The saved text only refills the field and never reaches the server.
        assertTrue(HostApp.server().store().rows("tweets").stream().noneMatch(t -> t.optString("message").contains("还没写完")));
    }

    private void openCompose(String phone) {
        Users.login(host, phone, "secret");
        host.click("tab_func");
        host.click("kzgc");
        assertTrue(host.waitFor(E1_TweetActivity.class, 5000));
        host.menu("action_new");
        assertTrue(host.waitFor(E1_1_TweetSendActivity.class, 5000));
    }

    /** The n-th cell of the emoji panel's showing page. */
    private View emojiCell(int n) {
        // Takes the first GridView found depth first under the pager.
        GridView grid = grid((ViewGroup) host.view("emojiPager"));
        return grid.getChildAt(n);
    }

    /**
     * Depth-first search for a GridView inside g; null if none is there.
     */
    private static GridView grid(ViewGroup g) {
        for (int i = 0; i < g.getChildCount(); i++) {
            View c = g.getChildAt(i);
            if (c instanceof GridView) {
                return (GridView) c;
            }
            // A child group that holds a grid is searched again to return that grid.
            if (c instanceof ViewGroup && grid((ViewGroup) c) != null) {
                return grid((ViewGroup) c);
            }
        }
        return null;
    }
}
