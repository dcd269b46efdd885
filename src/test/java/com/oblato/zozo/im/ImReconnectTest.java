/*
 * Kills and restarts the IM server three times while logged in. After each restart, the link must
 * stay down on its own. Each time it must then come back through one trigger: returning to the
 * foreground, a connectivity broadcast, or the periodic message-check alarm.
 */
package com.oblato.zozo.im;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.oblato.zozo.host.AppHost;
import com.oblato.zozo.host.HostApp;
import com.oblato.zozo.host.Users;
import com.oblato.zozo.manager.XFrameMgr;
import com.oblato.zozo.xframe.XFMgrStateEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import zozoserver.ZozoServer;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ImReconnectTest {
    @Test
    public void afterTheImServerRestartsTheLinkComesBackOnForegroundNetworkAndAlarm() throws Exception {
        Users.register("13800000042", "王五", "secret42");
        AppHost host = new AppHost();
        Users.login(host, "13800000042", "secret42");
        // The same connected check serves the first login and all three recoveries.
        BooleanSupplier up = () -> XFrameMgr.instance(null).getSocketStatus() == XFMgrStateEvent.STATE_XFMGR_CONNECTED;
        assertTrue(host.runUntil(up, 10000));
        ZozoServer server = HostApp.server();

        restart(host, server);
        // The app goes to the background and back, so the foreground event alone has to bring the
        // link up.
        host.background();
        host.foreground();
        assertTrue("back on foreground", host.runUntil(up, 3000));

        restart(host, server);
        // An empty connectivity-change broadcast is the only trigger given this time.
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue("back on network", host.runUntil(up, 3000));

        restart(host, server);
        // No trigger is given here: 61 seconds of run time leave room for the alarm to fire.
        assertTrue("back on the message-check alarm", host.runUntil(up, 61000));
    }

    /** The IM server is killed and started again: the app shows the link down and stays down by itself for a while. */
    private static void restart(AppHost host, ZozoServer server) throws Exception {
        // Dropping the IM server must show "消息(未连接)" in the Messages title within five seconds.
        server.stopIm();
        assertTrue(host.runUntil(() -> ImLinkTest.title(host).equals("消息(未连接)"), 5000));
        server.startIm();
        // After a second with the server back, the link is checked to be still down. This shows
        // the next trigger, not a retry already running, is what reconnects.
        host.run(1000);
        assertTrue(XFrameMgr.instance(null).isDisconnected());
    }
}
