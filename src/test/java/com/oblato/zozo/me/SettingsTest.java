/*
 * Robolectric tests drive the settings screen and the screens it opens through one AppHost, each
 * test first registering and logging in its own phone number via openSettings. Server-side state
 * is read back through HostApp.server() (accounts, stored rows, files) to confirm that a click
 * reached the server. Replies arrive asynchronously, so checks poll with host.runUntil and a
 * timeout in milliseconds. Small helpers read a view's text, the latest notification's text, the
 * showing alert's title and a file's bytes. The update test sets JVM system properties for the
 * version the server offers and clears them in finally.
 */
package com.oblato.zozo.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.oblato.zozo.activity.AboutActivity_;
import com.oblato.zozo.activity.F1_1_AccountSetting_;
import com.oblato.zozo.activity.F1_SettingActivity_;
import com.oblato.zozo.activity.FeedbackActivity;
import com.oblato.zozo.activity.util.AppUpdateUtil;
import com.oblato.zozo.host.AppHost;
import com.oblato.zozo.host.HostApp;
import com.oblato.zozo.host.Users;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** The settings screen and what it leads to (feedback, sharing, the update check). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * JUnit builds a new test instance for each test method, so every test gets a fresh host.
     */
    private final AppHost host = new AppHost();

    @Test
    public void alertSwitchMapVisibilityAboutAndAccount() {
        // The peer exists only to send notices to the settings user, whose global key openSettings
        // returns.
        long peer = Users.register("13800000302", "沈八", "secret2");
        long gk = openSettings("13800000301");
        // alerts on: a message brings a notice; switched off, the next one does not
        HostApp.server().imServer().sendNotice(peer, gk, (byte) 'a', "你好");
        assertTrue(host.runUntil(() -> lastNotice().contains("你好"), 10000));
        ToggleButton alert = (ToggleButton) host.view("btn_switch_msgsendalert");
        assertTrue(alert.isChecked());
        // Clicking the row, not the toggle itself, is what flips the toggle.
        host.click("msgalertset");
        assertFalse(alert.isChecked());
        HostApp.server().imServer().sendNotice(peer, gk, (byte) 'a', "在吗");
        // Absence can't be polled for, so a fixed 3000 ms runs instead. lastNotice still returns
        // the earlier notice, which is why the check is that it lacks the new text.
        host.run(3000);
        assertFalse(lastNotice().contains("在吗"));
        // map visibility goes to the server (lbs.php sethidepos) both ways
        assertEquals("已开启", text("mapfriendonoff"));
        host.click("mapfriendonoff");
        assertTrue(host.runUntil(() -> "已关闭".equals(text("mapfriendonoff")), 5000));
        // The server record's hidepos flag must follow the label: true while it reads closed,
        // false once it reads open again.
        assertTrue(HostApp.server().accounts().byGlobalkey(gk).optBoolean("hidepos"));
        host.click("mapfriendonoff");
        assertTrue(host.runUntil(() -> "已开启".equals(text("mapfriendonoff")), 5000));
        assertFalse(HostApp.server().accounts().byGlobalkey(gk).optBoolean("hidepos"));
        host.click("aboutzozo");
        assertTrue(host.top() instanceof AboutActivity_);
        assertEquals("版本 1.0", text("versionName"));
        host.back();
        host.click("accountSetting");
        assertTrue(host.top() instanceof F1_1_AccountSetting_);
        assertEquals("13800000301", text("phoneValue"));
        // The id shown is "zx" followed by the global key, e.g. key 1005 shows "zx1005".
        assertEquals("zx" + gk, text("jxidValue"));
    }

    @Test
    public void feedbackIsSentAndAnEmptyOneRefused() {
        long gk = openSettings("13800000311");
        host.click("feedback");
        assertTrue(host.top() instanceof FeedbackActivity);
        // Text of only spaces must count as empty.
        host.type("et_content", "   ");
        host.menu("send");
        assertEquals("反馈意见内容不能为空", host.toast());
        host.type("et_content", "希望增加夜间模式");
        host.menu("send");
        assertTrue(host.runUntil(() -> "感谢你的反馈".equals(host.toast()), 5000));
        List<JSONObject> all = HostApp.server().store().rows("feedback");
        // Exactly one row proves the blank attempt stored nothing.
        assertEquals(1, all.size());
        assertEquals(gk, all.get(0).optLong("globalkey"));
        assertEquals("希望增加夜间模式", all.get(0).optString("msg"));
    }

    @Test
    public void sharingRegistersTheCodeThenSharesToWeChatOrBySms() {
        long gk = openSettings("13800000321");
        host.click("shareview");
        // getLatestDialog is null until a dialog has been shown, so it is checked before
        // isShowing.
        assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000));
        // The expected codes are built the same way: sharecode from the md5 of the phone's md5
        // plus the suffix, code from the md5 of sharecode plus the suffix.
        String sharecode = Users.md5(Users.md5("13800000321") + ".YOUR_SHARE_SALT");
        String code = Users.md5(sharecode + ".YOUR_SHARE_SALT");
        JSONObject share = HostApp.server().store().row("shares", gk);
        // Both values are joined into one string so a mismatch shows both at once.
        assertEquals(sharecode + " " + code, share.optString("sharecode") + " " + share.optString("code"));
        host.click("share_btn_wechat");
        // Passes once the newest entry under that log tag carries the share URL with both codes.
        assertTrue(host.runUntil(() -> !ShadowLog.getLogsForTag("ShareSDK-standin").isEmpty()
                && ShadowLog.getLogsForTag("ShareSDK-standin").get(ShadowLog.getLogsForTag("ShareSDK-standin").size() - 1).msg
                        .contains("url=http://www.share.example/share/zxshare.php?sharecode=" + sharecode + "&code=" + code), 5000));
        host.click("shareview");
        host.run(1000);
        host.click("share_btn_message");
        // The SMS intent is recorded in host.outside; its sms_body is the share_content string
        // followed by the share URL.
        assertEquals(host.app.getString(com.oblato.zozo.R.string.share_content) + "http://www.appshare.example",
                host.outside.get(host.outside.size() - 1).getStringExtra("sms_body"));
    }

    @Test
    public void updateCheckSaysUpToDateOrOffersAndDownloadsTheNewerVersion() throws Exception {
        openSettings("13800000331");
        host.click("checkupdate");
        // With no version properties set, the server offers nothing newer.
        assertTrue(host.runUntil(() -> "已经是最新版本".equals(host.toast()), 5000));
        byte[] apk = "PK not really an apk".getBytes("UTF-8");
        // Taken before the properties are set, so finally can always delete it.
        File onServer = HostApp.server().store().file("download", "zozo-3.apk");
        // Makes the server offer versionCode 3 with this apk; finally clears both so later tests
        // see the default again.
        System.setProperty("zozo.server.versionCode", "3");
        System.setProperty("zozo.server.apk", "zozo-3.apk");
        try {
            // offered, but the file is not there yet: the download fails, the wait dialog closes
            onServer.delete();
            host.click("checkupdate");
            assertTrue(host.runUntil(() -> "有新版本是否升级？".equals(dialogTitle()), 5000));
            host.dialogButton(DialogInterface.BUTTON_POSITIVE);
            assertTrue(host.runUntil(() -> "系统或者网络不给力呀,歇着吧!".equals(host.toast()), 5000));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            // now it is: downloaded over the version file; not signed like the app, so it is not installed
            HostApp.server().store().writeFile("download", "zozo-3.apk", apk);
            host.click("checkupdate");
            assertTrue(host.runUntil(() -> "有新版本是否升级？".equals(dialogTitle()), 5000));
            host.dialogButton(DialogInterface.BUTTON_POSITIVE);
            // read returns an empty array until the file exists, so the poll keeps going until the
            // bytes match.
            assertTrue(host.runUntil(() -> Arrays.equals(apk, read(AppUpdateUtil.APP_LOCAL_URL)), 5000));
            host.run(500);
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            // Nothing was sent out of the app, so no install was started.
            assertTrue(host.outside.isEmpty());
        } finally {
            System.clearProperty("zozo.server.versionCode");
            System.clearProperty("zozo.server.apk");
            onServer.delete();
        }
    }

    /** Registers the phone, logs in and opens Settings from the Me tab's menu; the account's global key. */
    private long openSettings(String phone) {
        // The password must match the one Users.login uses on the next line.
        long gk = Users.register(phone, "蒋七", "secret1");
        Users.login(host, phone, "secret1");
        host.click("tab_me");
        host.menu("action_setting");
        assertTrue(host.top() instanceof F1_SettingActivity_);
        return gk;
    }

    private String text(String id) {
        return ((TextView) host.view(id)).getText().toString();
    }

    private String lastNotice() {
        // Robolectric's shadow records every notification posted; the newest is last.
        List<Notification> all = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Returns "" when none, so contains() checks just come out false.
        return all.isEmpty() ? "" : String.valueOf(all.get(all.size() - 1).extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private String dialogTitle() {
        android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Returns "" when no alert is showing, so polls can compare it every step.
        return d != null && d.isShowing() ? String.valueOf(shadowOf(d).getTitle()) : "";
    }

    private static byte[] read(String path) {
        try {
            return Files.readAllBytes(new File(path).toPath());
        } catch (java.io.IOException e) {
            // A missing file reads as an empty array instead of throwing.
            return new byte[0];
        }
    }
}
