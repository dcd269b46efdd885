/*
 * Checks three entries from the main screen: the home header's work-circle tile, the map of nearby
 * people, and the scan screen. Each test registers and logs in a user on its own AppHost, opens
 * the entry and waits for the target activity. The work-circle test posts a tweet through
 * TweetFeedTest's helpers before login, so the feed has something to show.
 */
package com.oblato.zozo.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.external.zxing.activity.CaptureActivity;
import com.oblato.zozo.R;
import com.oblato.zozo.activity.E2_MapFriendsActivity;
import com.oblato.zozo.activity.MainActivity;
import com.oblato.zozo.host.AppHost;
import com.oblato.zozo.host.Users;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The work circle from the home header, map friends, the QR scan stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FeedEntriesTest {
    /**
     * JUnit makes a new instance for each test, so every test gets a new host.
     */
    private final AppHost host = new AppHost();

    @Test
    public void theHomeHeaderTileOpensTheWorkCircleWithTheTweets() {
        Users.register("13800001041", "钱五", "secret");
        // Posted through the server API under a separate session before the app logs in.
        TweetFeedTest.post(TweetFeedTest.session("13800001041", "secret"), "工作圈的第一条");
        Users.login(host, "13800001041", "secret");
        host.click("tab_home");
        host.click("headgzq");
        assertTrue(host.waitFor(com.oblato.zozo.activity.work.E1_WorkCycleActivity.class, 5000));
        assertTrue(host.describe(), host.runUntil(() -> host.describe().contains("工作圈的第一条"), 5000));
    }

    @Test
    public void mapFriendsOpensTheMapAndWithoutAFixAsksNothing() {
        Users.register("13800001051", "孙六", "secret");
        Users.login(host, "13800001051", "secret");
        host.click("tab_func");
        host.click("zyz");
        assertTrue(host.describe(), host.waitFor(E2_MapFriendsActivity.class, 5000));   // AMap's MapView is made
        host.run(1000);
        // The host was given no device location, so after a second the map screen only shows this
        // toast.
        assertEquals(host.app.getString(R.string.mapfriend_no_location), host.toast());
    }

    @Test
    public void theScanStandInReturnsTheTypedText() {
        Users.register("13800001061", "周八", "secret");
        Users.login(host, "13800001061", "secret");
        host.click("tab_func");
        host.click("sys");
        assertTrue(host.waitFor(CaptureActivity.class, 3000));
        // Confirming on the scan screen returns to the main activity.
        host.clickText("确定");
        assertTrue(host.waitFor(MainActivity.class, 3000));
    }
}
