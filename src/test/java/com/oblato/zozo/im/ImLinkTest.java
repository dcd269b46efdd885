/*
 * Logs a fresh user in and waits until the IM link reports connected. It then checks that the
 * server counts the user as online. Last, it waits for the Messages title to show the unread
 * welcome message.
 */
package com.oblato.zozo.im;

import static org.junit.Assert.assertTrue;

import com.oblato.zozo.activity.MainActivity;
import com.oblato.zozo.host.AppHost;
import com.oblato.zozo.host.HostApp;
import com.oblato.zozo.host.Users;
import com.oblato.zozo.manager.XFrameMgr;
import com.oblato.zozo.xframe.XFMgrStateEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImLinkTest {
    @Test
    public void loginBringsTheLinkUpAndTheMessagesTitleShowsIt() {
        long gk = Users.register("13800000041", "李四", "secret41");
        AppHost host = new AppHost();
        Users.login(host, "13800000041", "secret41");
        // `host.describe()` is the failure message, so a timeout prints the screen state.
        assertTrue(host.describe(), host.runUntil(() -> XFrameMgr.instance(null).getSocketStatus() == XFMgrStateEvent.STATE_XFMGR_CONNECTED, 10000));
        // Checks the link from the server side as well as from the app's state.
        assertTrue(HostApp.server().imServer().isOnline(gk));
        // the title of the linked state, with the count of unread messages (the welcome message)
        assertTrue(title(host), host.runUntil(() -> title(host).equals("消息(1)"), 2000));
    }

    /** The Messages tab's title in the main screen's toolbar. */
    static String title(AppHost host) {
        // `String.valueOf` turns a null title into "null", so comparisons fail instead of
        // throwing. `ImReconnectTest` reuses this method.
        return String.valueOf(host.find(MainActivity.class).getSupportActionBar().getTitle());
    }
}
