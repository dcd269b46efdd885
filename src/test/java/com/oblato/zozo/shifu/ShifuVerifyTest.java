/*
 * Runs the personal verification flow in the app, checks what the server stored, lets the
 * server-side review pass it, and checks where the app shows the result. The form's checks come in
 * order: first nothing changed, then no ID image, before the name, both ID photos and a
 * certificate are filled in and submitted. After the review the test reads the verify screen,
 * opens another verified worker's profile and finds the review notice in the message centre.
 * verifiedWorker builds such a verified worker through the API alone, without the app.
 */
package com.oblato.zozo.shifu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.TextView;

import com.oblato.zozo.activity.C2_MsgCenterActivity;
import com.oblato.zozo.activity.MainActivity;
import com.oblato.zozo.activity.SettingTextActivity_;
import com.oblato.zozo.activity.shifu.H0_MainActivity;
import com.oblato.zozo.activity.shifu.H3_1_1_PersonVActivity_;
import com.oblato.zozo.activity.shifu.H3_1_2_AddCertActivity_;
import com.oblato.zozo.activity.shifu.H3_1_VerifyActivity_;
import com.oblato.zozo.activity.shifu.H3_8_UserActivity_;
import com.oblato.zozo.host.AppHost;
import com.oblato.zozo.host.HostApp;
import com.oblato.zozo.host.Users;
import com.oblato.zozo.model.ShifuUser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import zozoserver.ShifuPeople;

/** The personal verification (ID photos, a certificate), the review's result; another worker's profile. */
@RunWith(RobolectricTestRunner.class)
public class ShifuVerifyTest {
    private final AppHost host = new AppHost();

    @Test
    public void personalVerificationIsSubmittedReviewedAndShown() throws Exception {
        long w = Users.register("13800012201", "钱师傅", "secret");
        long o = Users.register("13800012202", "冯师傅", "secret");
        // o is verified up front so the profile opened near the end has a real name and a
        // certificate to show.
        verifiedWorker(o, "冯大力", "焊工证");
        // Each 拍照 choice below returns this picture from the simulated camera.
        host.camera = AppHost.picture("id.jpg", AppHost.jpeg(120, 80, Color.BLUE));

        ShifuProfileTest.enterShifu(host, "13800012201");
        // Answering yes to the prompt on entry leads to the verify screen.
        host.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.waitFor(H3_1_VerifyActivity_.class, 5000));
        host.click("person");
        assertTrue(host.waitFor(H3_1_1_PersonVActivity_.class, 5000));
        host.menu("submit");
        assertEquals(host.app.getString(com.oblato.zozo.R.string.common_save_notchange_ask), host.toast());   // nothing entered yet
        host.click("truename");
        assertTrue(host.waitFor(SettingTextActivity_.class, 5000));
        host.type("editview", "钱大海");
        host.menu("submit");
        assertTrue(host.waitFor(H3_1_1_PersonVActivity_.class, 5000));
        host.menu("submit");
        // With the name set, the next check is for the missing ID pictures.
        assertEquals(host.app.getString(com.oblato.zozo.R.string.shifu_cert_no_idimage), host.toast());
        host.click("sfzlayout");
        host.dialogItem("拍照");
        host.click("sfzfmlayout");
        host.dialogItem("拍照");
        host.click("addcert");
        assertTrue(host.waitFor(H3_1_2_AddCertActivity_.class, 5000));
        host.click("certimg");
        host.dialogItem("拍照");
        host.type("certnamevalue", "电工证");
        host.menu("submit");
        assertTrue(host.waitFor(H3_1_1_PersonVActivity_.class, 5000));
        host.menu("submit");
        // The long wait covers uploading three pictures before the form closes.
        assertTrue(host.describe(), host.waitFor(H3_1_VerifyActivity_.class, 15000));

        JSONObject v = HostApp.server().store().row("shifverify", w);
        assertEquals(2, v.optInt("bpersonv"));   // in review
        JSONObject p = v.getJSONObject("personv");
        assertEquals("钱大海", p.optString("truename"));
        assertEquals("电工证", p.optString("certnames"));
        // The ID front, the ID back and the certificate must each exist as a file under
        // resource/zhengshu.
        for (String pic : new String[] {p.optString("idurl"), p.optString("idbkurl"), p.optString("certurls")}) {
            assertTrue(pic, HostApp.server().store().file("resource/zhengshu", pic).isFile());
        }

        // the makers pass it: the notice comes over IM, and the verify screen, opened again, shows it
        ShifuPeople.review(HostApp.server(), w, "person", 1, "个人认证已通过");
        host.back();
        assertTrue(host.waitFor(H0_MainActivity.class, 5000));
        host.click("tab_me");
        // Gives the me tab time to load before the verify row is tapped, so the reopened screen
        // reads the new state.
        host.run(2000);
        host.click("verify");
        assertTrue(host.waitFor(H3_1_VerifyActivity_.class, 5000));
        assertEquals("已认证", ((TextView) host.view("personrighttext")).getText().toString());
        host.back();

        // another worker's profile, opened as the order detail opens it for an applicant
        ShifuUser u = new ShifuUser();
        u.globalkey = o;
        u.name = "冯师傅";
        H3_8_UserActivity_.intent(host.top()).curUser(u).start();
        assertTrue(host.waitFor(H3_8_UserActivity_.class, 5000));
        assertTrue(host.describe(), host.runUntil(() -> host.describe().contains("焊工证"), 10000));
        // The name shown is the verified real name, not the registered one.
        assertEquals("冯大力", ((TextView) host.view("nameView")).getText().toString());
        assertEquals("已认证", ((TextView) host.view("personsecond")).getText().toString());
        // Only the personal verification was passed, so the company one reads as not verified.
        assertEquals("未认证", ((TextView) host.view("comsecond")).getText().toString());

        // the review's notice is in the message centre
        host.back();
        host.back();
        assertTrue(host.waitFor(MainActivity.class, 5000));
        host.click("tab_message");
        host.clickText(host.app.getString(com.oblato.zozo.R.string.chat_title_shifu));
        assertTrue(host.waitFor(C2_MsgCenterActivity.class, 5000));
        // The notice shows the review message given above after a fixed prefix.
        assertTrue(host.describe(), host.runUntil(() -> host.describe().contains("认证审核结果：个人认证已通过"), 5000));
    }

    /** gk's personal verification as his phone sends it (pictures to uphyzs.php, then updateperson), passed by the makers. */
    static void verifiedWorker(long gk, String truename, String cert) throws Exception {
        String s = ShifuProfileTest.session(gk);
        byte[] jpg = AppHost.jpeg(120, 80, Color.BLUE);
        String[] pics = new String[3];
        for (int i = 0; i < 3; i++) {
            // Each upload's data field names the stored file; pics[0], pics[1] and pics[2] become
            // the ID front, the ID back and the certificate.
            pics[i] = Users.upload("jxapi/uphyzs.php", "1.jpg", "image/jpeg", jpg, "globalkey", "" + gk, "session", s).optString("data");
        }
        JSONObject r = Users.post("jxapi/shifu.php", "type", "updateperson", "globalkey", "" + gk, "session", s, "truename", truename,
                "idurl", pics[0], "idbkurl", pics[1], "certnames", cert, "certurls", pics[2], "hyjy", "2", "hasjob", "1");
        // The response text is the failure message if updateperson does not return status 1.
        assertEquals(r.toString(), 1, r.optInt("status"));
        ShifuPeople.review(HostApp.server(), gk, "person", 1, "");
    }
}
