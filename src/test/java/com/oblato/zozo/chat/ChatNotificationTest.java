/*
 * Logs the app in, sends it a friend's message while it is in the background, and checks that a
 * notification shows the sender's name and text. It then checks that bringing the app back to the
 * foreground clears that notification. The account, start and WAIT helpers come from ChatTest.
 */
package com.oblato.zozo.chat;

import static com.oblato.zozo.chat.ChatTest.WAIT;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.oblato.zozo.host.AppHost;
import com.oblato.zozo.host.ImPeer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A chat notification (in a JVM of its own: the app's NotificationMgr keeps the first Application it is given). */
@RunWith(RobolectricTestRunner.class)
public class ChatNotificationTest {

    @Test
    public void messageArrivingInTheBackgroundShowsANotification() throws Exception {
        ImPeer me = ChatTest.account("13700000061", "我");
        ImPeer wang = ChatTest.account("13700000062", "王五");
        wang.befriend(me);
        wang.connect();
        AppHost host = ChatTest.start(me);
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The app is put in the background before the frame is sent, so the message arrives while
        // no screen of the app is in front.
        host.background();
        wang.send('a', me.gk, "后台时来的消息", 1);
        assertTrue(host.runUntil(() -> shadowOf(nm).size() > 0, WAIT));
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertTrue(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)),
                String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).contains("王五: 后台时来的消息"));
        host.foreground();
        // Returning to the foreground must cancel the notification, so the shadow's count has to
        // drop back to zero within WAIT.
        assertTrue(host.runUntil(() -> shadowOf(nm).size() == 0, WAIT));
    }
}
