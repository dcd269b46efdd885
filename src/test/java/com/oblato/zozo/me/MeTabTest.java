package com.oblato.zozo.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblato.zozo.activity.A1_LoginActivity_;
import com.oblato.zozo.activity.CommonErrorActivity;
import com.oblato.zozo.activity.ImagePagerActivity_;
import com.oblato.zozo.activity.MainActivity;
import com.oblato.zozo.activity.NewerActivity;
import com.oblato.zozo.host.AppHost;
import com.oblato.zozo.host.HostApp;
import com.oblato.zozo.host.Users;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The main screen, the Me tab and its placeholder entries. */
@RunWith(RobolectricTestRunner.class)
public class MeTabTest {
    private final AppHost host = new AppHost();

    @Test
    public void mainScreenShowsTabsBadgesGuideOnceAndChecksForUpdatesDaily() throws Exception {
        long me = Users.register("13800000101", "周一", "secret1");
        long peer = Users.register("13800000102", "郑二", "secret2");
        host.launch(0);
        assertTrue(host.waitFor(A1_LoginActivity_.class, 10000));
        host.type("editPhone", "13800000101");
        host.type("editPassword", "secret1");
        host.click("loginButton");
        // the first start shows the guide over the main screen; its button pages through it and closes it
        assertTrue(host.describe(), host.waitFor(NewerActivity.class, 15000));
        for (int i = 0; i < 10 && host.top() instanceof NewerActivity; i++) {
            host.click("startButton");
        }
        assertTrue(host.top() instanceof MainActivity);
        // the secretary's welcome message is unread; a message from another user adds one
        assertEquals("1", badge("tab_message"));
        HostApp.server().imServer().sendNotice(peer, me, (byte) 'a', "你好");
        assertTrue(host.runUntil(() -> "2".equals(badge("tab_message")), 10000));
        String[][] tabs = {{"tab_home", "工作"}, {"tab_func", "应用"}, {"tab_me", "我"}};
        for (String[] t : tabs) {
            host.click(t[0]);
            assertEquals(t[1], String.valueOf(((AppCompatActivity) host.top()).getSupportActionBar().getTitle()));
        }
        host.click("tab_contact");
        assertTrue(host.view("spinner").isShown());
        // checked today (up to date): a newer version announced now waits for tomorrow, and the guide is not shown again
        System.setProperty("zozo.server.versionCode", "2");
        try {
            host.launch(3000);
        } finally {
            System.clearProperty("zozo.server.versionCode");
        }
        assertTrue(host.top() instanceof MainActivity);
        Dialog d = ShadowDialog.getLatestDialog();
        assertFalse(d != null && d.isShowing());
    }

    @Test
    public void meTabShowsOwnSummaryRefreshesAndEnlargesTheAvatar() throws Exception {
        // made on another phone, with an avatar; the server counts 35 points
        JSONObject reg = Users.post("jxapi/register.php", "type", "register", "phone", "13800000111", "name", "吴三",
                "password", Users.loginHash("secret1"), "sex", "1", "area", "0", "devid", "other-phone", "devtype", "2", "logintype", "1");
        long gk = reg.getLong("globalkey");
        Users.upload("jxapi/upavatar.php", "a.jpg", "image/jpeg", AppHost.jpeg(300, 300, Color.BLUE),
                "globalkey", String.valueOf(gk), "session", reg.getString("session"));
        serverSets(gk, "jifen", 35);
        Users.login(host, "13800000111", "secret1");
        host.click("tab_me");
        assertEquals("吴三", text("name"));
        assertEquals("zx" + gk, text("zozonumber"));
        assertEquals("35", text("jifen"));
        assertEquals("未填写", text("tags"));
        // the signature changed on the server (another phone): a pull shows it
        serverSets(gk, "sign", "诚信为本");
        host.pull("swipeRefreshLayout");
        assertTrue(host.runUntil(() -> "诚信为本".equals(text("tags")), 10000));
        // the avatar comes from the server; tapped, it opens full screen
        ImageView avatar = (ImageView) meTab("avatar");
        assertTrue(host.runUntil(() -> color(avatar) == Color.BLUE, 10000));
        avatar.performClick();
        assertTrue(host.waitFor(ImagePagerActivity_.class, 5000));
        assertTrue(host.runUntil(() -> color(imageIn(host.top().getWindow().getDecorView())) == Color.BLUE, 10000));
    }

    @Test
    public void placeholderEntriesOpenWithTheirTitles() {
        Users.register("13800000121", "冯四", "secret1");
        Users.login(host, "13800000121", "secret1");
        host.click("tab_me");
        String[][] entries = {{"cominfo", "企业信息"}, {"gallery", "相册"}, {"usershow", "我的秀"}, {"zhuangui", "专柜"},
                {"shxx", "生活休闲"}, {"mypublish", "我的发布"}, {"mytweet", "我的动态"}};
        for (String[] e : entries) {
            host.click(e[0]);
            assertTrue(host.top() instanceof CommonErrorActivity);
            assertEquals(e[1], String.valueOf(((AppCompatActivity) host.top()).getSupportActionBar().getTitle()));
            host.back();
            assertTrue(host.describe(), host.top() instanceof MainActivity);
        }
        host.click("tab_func");
        host.click("qyhd");
        assertEquals("活动", String.valueOf(((AppCompatActivity) host.top()).getSupportActionBar().getTitle()));
    }

    private String badge(String tab) {
        TextView t = (TextView) host.view(tab).findViewById(host.id("tab_unread_notify"));
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "";
    }

    /** The text of a view of the Me tab. */
    private String text(String id) {
        return ((TextView) meTab(id)).getText().toString();
    }

    private View meTab(String id) {
        return host.find(MainActivity.class).getSupportFragmentManager().findFragmentByTag("tab_me").getView().findViewById(host.id(id));
    }

    static JSONObject basic(long gk) {
        return HostApp.server().accounts().byGlobalkey(gk).optJSONObject("basic");
    }

    /** A change the server makes to a user's record by itself (points) or for another phone. */
    private static void serverSets(long gk, String key, Object value) throws Exception {
        synchronized (HostApp.server().store()) {
            basic(gk).put(key, value);
        }
    }

    /** The colour in the middle of what the image view shows, or 0; near colours count as the pure one. */
    static int color(ImageView v) {
        if (v == null || v.getDrawable() == null) {
            return 0;
        }
        Drawable d = v.getDrawable();
        Bitmap b = Bitmap.createBitmap(d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : 64,
                d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : 64, Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, b.getWidth(), b.getHeight());
        d.draw(new Canvas(b));
        int px = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        for (int c : new int[] {Color.RED, Color.GREEN, Color.BLUE}) {
            if (Math.abs(Color.red(px) - Color.red(c)) + Math.abs(Color.green(px) - Color.green(c)) + Math.abs(Color.blue(px) - Color.blue(c)) < 40) {
                return c;
            }
        }
        return px;
    }

    /** The first image view under v that shows a picture, or null. */
    static ImageView imageIn(View v) {
        if (v instanceof ImageView && v.isShown() && color((ImageView) v) != 0) {
            return (ImageView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                ImageView b = imageIn(((android.view.ViewGroup) v).getChildAt(i));
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }
}
