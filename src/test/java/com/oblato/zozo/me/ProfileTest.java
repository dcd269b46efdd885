/*
 * Logs a fresh user in and opens the profile screen from the Me tab. It then edits each row
 * through its own editor screen and submits. The server's stored record must then hold every value
 * in the form the app sends. A second test takes a camera picture as the new avatar and checks it
 * three ways: the server's copy, the local copy, and both on-screen images. A third opens a name
 * longer than the nickname editor allows.
 */
package com.oblato.zozo.me;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblato.zozo.activity.BusineesOPActivity_;
import com.oblato.zozo.activity.F3_SettingMineInfoActivity_;
import com.oblato.zozo.activity.IndustrySelActivity;
import com.oblato.zozo.activity.MainActivity;
import com.oblato.zozo.activity.SettingMLTextActivity_;
import com.oblato.zozo.activity.SettingTextActivity_;
import com.oblato.zozo.host.AppHost;
import com.oblato.zozo.host.HostApp;
import com.oblato.zozo.host.Users;
import com.oblato.zozo.manager.MsgMgr;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

/** Editing one's own profile (F3) through each editor, and a new avatar. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * A new `AppHost` per test instance, so each test starts with its own app.
     */
    private final AppHost host = new AppHost();

    @Test
    public void eachFieldThroughItsEditorIsSavedWithUpdateuser() {
        // The key returned by `register` is used later to read the server's record for this user.
        long gk = Users.register("13800000201", "陈五", "secret1");
        openProfile("13800000201");
        editText("nicknamelayout", SettingTextActivity_.class, "陈小五");
        editText("tagslayout", SettingMLTextActivity_.class, "做实事");
        editText("emaillayout", SettingTextActivity_.class, "chen@example.com");
        host.click("sexlayout");
        host.dialogItem("女");
        host.click("birthlayout");
        // `clear` drops the current time of day, so `getTimeInMillis` is midnight. Month 4 is May,
        // since `Calendar` months start at zero.
        Calendar birth = Calendar.getInstance();
        birth.clear();
        birth.set(1985, 4, 20);
        host.date(birth);
        host.dialogButton(DialogInterface.BUTTON_POSITIVE);
        host.click("arealayout");
        // Selects index 1 on wheel 0. The row then shows "天津市 和平区", saved as area 120001.
        host.wheel(0, 1);
        host.clickText("确定");
        host.click("industrylayout");
        assertTrue(host.waitFor(IndustrySelActivity.class, 5000));
        // Picks the 金融 group, then 保险 in it; the server stores this as industry 202.
        host.clickText("金融");
        host.clickText("保险");
        host.menu("submit");
        assertEquals("女", row("sexlayout"));
        assertEquals("1985-05-20", row("birthlayout"));
        assertEquals("天津市 和平区", row("arealayout"));
        assertEquals("保险", row("industrylayout"));

        // a supply without a need is refused, and nothing is sent
        host.click("supplylayout");
        // Adds a supply tag while the need list is still empty.
        addTag("tag_supply", "机床");
        host.menu("submit");
        // The name on the server is still the registered one, not "陈小五", so this refused submit
        // sent nothing.
        assertEquals("填写了供应信息，也请填写需求信息", host.toast());
        assertEquals("陈五", MeTabTest.basic(gk).optString("name"));
        host.click("needlayout");
        addTag("tag_need", "订单");
        host.menu("submit");
        // With both tags present, submitting saves and returns to the main screen.
        assertTrue(host.runUntil(() -> host.top() instanceof MainActivity, 10000));
        assertEquals("更新成功", host.toast());

        JSONObject u = MeTabTest.basic(gk);
        // In one string, so one failure shows every field. Sex 1 is what this test expects for 女.
        // Birth is in seconds, the millisecond value divided by 1000.
        assertEquals("陈小五|做实事|chen@example.com|1|" + birth.getTimeInMillis() / 1000 + "|120001|202|机床|订单",
                u.optString("name") + "|" + u.optString("sign") + "|" + u.optString("email") + "|" + u.optInt("sex") + "|"
                        + u.optLong("birth") + "|" + u.optInt("area") + "|" + u.optInt("hangye") + "|" + u.optString("supplys") + "|" + u.optString("needs"));
        // the Me tab shows the saved name and signature
        assertTrue(host.describe().contains("陈小五"));
        // Checks on the shown screen, after `updateuser` has returned.
        assertTrue(host.describe().contains("做实事"));
    }

    @Test
    public void aNewAvatarFromTheCameraIsCroppedUploadedAndShown() throws Exception {
        long gk = Users.register("13800000211", "褚六", "secret1");
        openProfile("13800000211");
        // The camera will return a 400 x 300 red JPEG.
        host.camera = AppHost.picture("me.jpg", AppHost.jpeg(400, 300, Color.RED));
        host.click("avatarlayout");
        host.dialogItem("拍照");
        // The toast confirms the crop and upload finished before the server's record is read.
        assertTrue(host.runUntil(() -> "头像已更新".equals(host.toast()), 10000));
        // the server keeps the cropped 640 x 640 picture as the user's avatar; the app keeps the same file
        String name = MeTabTest.basic(gk).optString("avatar");
        byte[] stored = Files.readAllBytes(HostApp.server().store().file("resource/avatar", name).toPath());
        Bitmap b = BitmapFactory.decodeByteArray(stored, 0, stored.length);
        // The stored picture is square at 640 even though the source was 400 x 300.
        assertEquals(640, b.getWidth());
        assertEquals(640, b.getHeight());
        // The local avatar file must match the server's bytes exactly.
        assertArrayEquals(stored, Files.readAllBytes(new File(MsgMgr.instance(null).getLocalAvatarPath(gk)).toPath()));
        assertTrue(host.runUntil(() -> MeTabTest.color((ImageView) host.view("avatar")) == Color.RED, 10000));
        // Back on the main screen, the Me tab's avatar must turn red as well.
        host.back();
        ImageView meAvatar = (ImageView) host.find(MainActivity.class).getSupportFragmentManager().findFragmentByTag("tab_me")
                .getView().findViewById(host.id("avatar"));
        assertTrue(host.runUntil(() -> MeTabTest.color(meAvatar) == Color.RED, 10000));
    }

    /** A name longer than the editor takes (registration sets no limit) opens cut to the editor's 20 characters. */
    @Test
    public void aNicknameLongerThanTheEditorTakesOpensCutToItsLimit() {
        // The registered name is 22 characters long; the editor should show only the first 20.
        Users.register("13800000221", "一二三四五六七八九十甲乙丙丁戊己庚辛壬癸子丑", "secret1");
        openProfile("13800000221");
        host.click("nicknamelayout");
        assertTrue(host.waitFor(SettingTextActivity_.class, 5000));
        assertEquals("一二三四五六七八九十甲乙丙丁戊己庚辛壬癸", ((TextView) host.view("editview")).getText().toString());
    }

    /**
     * Every caller registered with "secret1", which this login assumes.
     */
    private void openProfile(String phone) {
        Users.login(host, phone, "secret1");
        host.click("tab_me");
        host.click("morearrow");
        assertTrue(host.waitFor(F3_SettingMineInfoActivity_.class, 5000));
    }

    /**
     * After submitting, the profile row must already show the new value.
     */
    private void editText(String rowId, Class<? extends android.app.Activity> editor, String value) {
        host.click(rowId);
        assertTrue(host.waitFor(editor, 5000));
        host.type("editview", value);
        host.menu("submit");
        assertEquals(value, row(rowId));
    }

    /** The value a row of the profile screen shows. */
    private String row(String rowId) {
        // Each profile row shows its value in a child view with the id "righttext".
        return ((TextView) host.view(rowId).findViewById(host.id("righttext"))).getText().toString();
    }

    /** On the supplies/needs screen: then saved. */
    private void addTag(String list, String text) {
        // Submits the supplies/needs screen after adding the tag, returning to the profile.
        assertTrue(host.waitFor(BusineesOPActivity_.class, 5000));
        addTag(host, list, text);
        host.menu("submit");
    }

    /** On the supplies/needs screen: the list's last tag ("+添加") opens the text editor for a new tag. */
    public static void addTag(AppHost host, String list, String text) {
        // The last child of the tag list is the add entry, so it is clicked no matter how many
        // tags exist.
        ViewGroup tags = (ViewGroup) host.view(list);
        tags.getChildAt(tags.getChildCount() - 1).performClick();
        // Runs the app for 100 ms so the click's effect runs before the wait for the editor.
        host.run(100);
        assertTrue(host.waitFor(SettingTextActivity_.class, 5000));
        host.type("editview", text);
        host.menu("submit");
    }
}
