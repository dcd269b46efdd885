/*
 * Logs in through the app and waits for the IM link. It then opens a second IM login for the same
 * key over a raw socket. The app must drop to the login screen with the other-device notice and
 * clear the stored global key. After two more seconds, the second socket must still be online
 * while this app stays disconnected.
 */
package com.oblato.zozo.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.oblato.zozo.activity.A1_LoginActivity_;
import com.oblato.zozo.host.AppHost;
import com.oblato.zozo.host.HostApp;
import com.oblato.zozo.host.Users;
import com.oblato.zozo.manager.XFrameMgr;
import com.oblato.zozo.model.Login;
import com.oblato.zozo.xframe.XFMgrStateEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class ImKickOutTest {
    @Test
    public void aSecondLoginElsewhereKicksThisOneOutToTheLoginScreen() throws Exception {
        long gk = Users.register("13800000043", "赵六", "secret43");
        AppHost host = new AppHost();
        Users.login(host, "13800000043", "secret43");
        // `XFrameMgr.instance(null)` is only read here, and the wait allows up to ten seconds.
        assertTrue(host.runUntil(() -> XFrameMgr.instance(null).getSocketStatus() == XFMgrStateEvent.STATE_XFMGR_CONNECTED, 10000));

        // The socket stays open to the end, so the server keeps this login as the live one.
        Socket otherPhone = Users.imLogin(gk, "secret43");
        assertTrue(host.describe(), host.waitFor(A1_LoginActivity_.class, 5000));
        assertTrue(host.describe(), host.describe().contains("在另一台设备上登录，如非本人操作，请尽快修改密码。"));
        // A zero global key marks this app as logged out.
        assertEquals(0, Login.instance().globalkey);
        // Runs the app for two more seconds, so any reconnect attempt would have time to happen.
        host.run(2000);
        assertTrue(HostApp.server().imServer().isOnline(gk));   // the other phone stays, this one does not come back
        assertTrue(XFrameMgr.instance(null).isDisconnected());
        // Closed only after the asserts, so the server sees the second login throughout the
        // checks.
        otherPhone.close();
    }
}
