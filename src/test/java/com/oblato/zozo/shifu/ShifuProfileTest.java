/*
 * Tests share a host. The first stores a finished order directly, rates the worker through
 * shifu.php appraise, then goes through company verification with a camera picture and checks the
 * stored verification, the profile counts, the grade text, the FAQ page and the list of ratings.
 * The second presses back while the 我的 tab's profile request is still out and expects to land on
 * MainActivity. The third builds the grade screen directly for scores around each grade's edge.
 * enterShifu, finishedOrder and session are static package helpers for that setup.
 */
package com.oblato.zozo.shifu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.oblato.zozo.R;
import com.oblato.zozo.activity.MainActivity;
import com.oblato.zozo.activity.SettingTextActivity_;
import com.oblato.zozo.activity.shifu.H0_MainActivity;
import com.oblato.zozo.activity.shifu.H3_10_GradeDetailActivity;
import com.oblato.zozo.activity.shifu.H3_1_3_ComVActivity_;
import com.oblato.zozo.activity.shifu.H3_1_VerifyActivity_;
import com.oblato.zozo.activity.shifu.H3_2_CommentActivity_;
import com.oblato.zozo.activity.shifu.H3_7_QuestionActivity;
import com.oblato.zozo.activity.shifu.H3_9_TermsActivity;
import com.oblato.zozo.host.AppHost;
import com.oblato.zozo.host.HostApp;
import com.oblato.zozo.host.Users;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;

/** My worker profile and grade, the company verification, the FAQ; and reading the ratings I got. */
@RunWith(RobolectricTestRunner.class)
public class ShifuProfileTest {
    private final AppHost host = new AppHost();

    @Test
    public void profileGradeVerificationFaqAndRatings() throws Exception {
        long w = Users.register("13800012001", "孙师傅", "secret");
        long p = Users.register("13800012002", "周老板", "secret");
        // Stores order 91 directly, so the appraise call finds a finished order between p and w.
        finishedOrder(p, w, 91);
        // Sent as the publisher with the session from his account record; the four star fields add
        // up to 5+4+0+0 = 9.
        JSONObject r = Users.post("jxapi/shifu.php", "type", "appraise", "globalkey", "" + p, "session", session(p),
                "friendgk", "" + w, "tid", "91", "msg", "按时完工，干活细致", "star1", "5", "star2", "4", "star3", "0", "star4", "0");
        assertEquals(r.toString(), 210, r.optInt("data"));
        // When the app asks for a photo, the host returns this 120×80 blue JPEG named yyzz.jpg.
        host.camera = AppHost.picture("yyzz.jpg", AppHost.jpeg(120, 80, Color.BLUE));

        enterShifu(host, "13800012001");
        host.dialogButton(DialogInterface.BUTTON_POSITIVE);   // "verify now?" after accepting the terms
        assertTrue(host.waitFor(H3_1_VerifyActivity_.class, 5000));
        assertEquals("未认证", text("comrighttext"));
        host.click("com");
        assertTrue(host.waitFor(H3_1_3_ComVActivity_.class, 5000));
        host.click("comname");
        assertTrue(host.waitFor(SettingTextActivity_.class, 5000));
        host.type("editview", "示例装修公司");
        host.menu("submit");
        assertTrue(host.waitFor(H3_1_3_ComVActivity_.class, 5000));
        host.click("yyzzlayout");
        // Choosing 拍照 takes host.camera's picture; the 500 ms lets the result reach the screen
        // before submit.
        host.dialogItem("拍照");
        host.run(500);
        host.menu("submit");
        // 15000 ms allows for the picture's upload before the screen returns.
        assertTrue(host.describe(), host.waitFor(H3_1_VerifyActivity_.class, 15000));
        // The verification row is keyed by the worker; its yyzz field names the stored file under
        // resource/zhengshu.
        JSONObject v = HostApp.server().store().row("shifverify", w);
        assertEquals(2, v.optInt("bcomv"));   // in review
        assertEquals("示例装修公司", v.getJSONObject("comv").optString("truename"));
        assertTrue(HostApp.server().store().file("resource/zhengshu", v.getJSONObject("comv").optString("yyzz")).isFile());

        host.back();
        assertTrue(host.waitFor(H0_MainActivity.class, 5000));
        host.click("tab_me");
        // The order count comes from the order stored by finishedOrder.
        assertTrue(host.runUntil(() -> "1".equals(text("ordersvalue")), 10000));
        assertEquals("1", text("commentsvalue"));
        assertEquals("初级", text("tv_level"));
        // The expected score: 100 for the order plus 9 stars × 10 = 190, and 1000 − 190 = 810
        // left.
        host.click("gradedetail");
        assertTrue(host.waitFor(H3_10_GradeDetailActivity.class, 5000));
        assertEquals("已累计190积分，距离铜牌还需810积分", text("tv_progress"));   // 100 for the order, 10 a star
        host.back();

        host.click("question");
        assertTrue(host.waitFor(H3_7_QuestionActivity.class, 5000));
        // Robolectric's WebView shadow records the last URL loaded.
        String url = shadowOf((WebView) host.view("webview")).getLastLoadedUrl();
        assertEquals(System.getProperty("zozo.server") + "jxapi/questions.html", url);
        // The page is fetched from that URL to check it really serves the FAQ text.
        assertTrue(new String(new URL(url).openStream().readAllBytes(), "UTF-8").contains("如何评价"));
        host.back();

        host.click("totalcomments");
        assertTrue(host.waitFor(H3_2_CommentActivity_.class, 5000));
        assertTrue(host.describe(), host.runUntil(() -> host.describe().contains("按时完工，干活细致"), 10000));
        // The rater's name shows only its first character followed by ***.
        assertTrue(host.describe().contains("周***"));
        assertEquals("1", text("goodvalue"));
    }

    /** Leaving 找师傅 while the 我的 tab still waits for my profile. */
    @Test
    public void leavingBeforeMyProfileArrives() {
        Users.register("13800012003", "吴师傅", "secret");
        enterShifu(host, "13800012003");
        host.dialogButton(DialogInterface.BUTTON_NEGATIVE);
        // Clicked directly, then the main looper is idled once: the tab is built and its request
        // sent, with no more time run before back is pressed.
        host.view("tab_me").performClick();
        shadowOf(Looper.getMainLooper()).idle();   // the tab is built and asks for the profile
        host.top().onBackPressed();
        // Lets the profile reply arrive after the module has been left.
        host.run(2000);
        assertTrue(host.describe(), host.top() instanceof MainActivity);
    }

    /** The grade's bar (3000 a grade) never falls as the score rises past a grade's edge. */
    @Test
    public void theGradeBarRisesAcrossEachGrade() {
        int last = 0;
        // Scores on each side of each grade edge, in rising order, so each bar can be compared
        // with the one before.
        for (int score : new int[] {1000, 1001, 5000, 5001, 10000, 10001, 15000, 15001}) {
            Intent i = new Intent(host.app, H3_10_GradeDetailActivity.class).putExtra("jifen", score);
            // Each score gets its own activity, built through setup with the score in the jifen
            // extra.
            H3_10_GradeDetailActivity a = Robolectric.buildActivity(H3_10_GradeDetailActivity.class, i).setup().get();
            int progress = ((ProgressBar) a.findViewById(R.id.bar)).getProgress();
            assertTrue(score + ": " + progress + " after " + last, progress >= last);
            last = progress;
        }
        // At 15001 the bar reads 15000.
        assertEquals(15000, last);
    }

    /** Opens 找师傅 from the Home tab as phone logs in and accepts the terms (H0 then asks to verify). */
    static void enterShifu(AppHost host, String phone) {
        Users.login(host, phone, "secret");
        host.click("tab_home");
        host.clickText("找师傅");
        // The terms must show, so this helper suits only phones that haven't accepted them yet.
        assertTrue(host.describe(), host.waitFor(H3_9_TermsActivity.class, 5000));
        host.menu("action_accept");
        assertTrue(host.waitFor(H0_MainActivity.class, 5000));
    }

    /** An order of publisher p done by worker w and paid (status 100), as the order area keeps it. */
    static void finishedOrder(long p, long w, long tid) throws Exception {
        // Publisher, worker (globalkeyb), status 100 and moneystatus 40 are set, plus a title and
        // price.
        JSONObject o = new JSONObject().put("tid", tid).put("globalkey", p).put("globalkeyb", w).put("status", 100)
                .put("title", "厨房改水电").put("price", 800).put("moneystatus", 40);
        HostApp.server().store().put("shifuorders", tid, o);
    }

    static String session(long gk) {
        // The session stored on the account record, which shifu.php requests carry with the global
        // key.
        return HostApp.server().accounts().byGlobalkey(gk).optString("session");
    }

    private String text(String id) {
        return ((android.widget.TextView) host.view(id)).getText().toString();
    }
}
