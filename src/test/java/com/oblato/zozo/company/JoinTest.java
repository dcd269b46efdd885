/*
 * Robolectric tests run the company-join flow from both sides, each against the in-process server
 * (HostApp.server()) and an ImPeer acting as the other phone. In the first test the applicant
 * drives the app while the manager answers through server calls and an IM frame sent by the test.
 * The second test reverses the roles. Both tests share the static Login singleton, so the company
 * is cleared before and after each test and the session is ended after each one. Each step waits
 * with waitFor or runUntil, because the app answers asynchronously.
 */
package com.oblato.zozo.company;

import static com.oblato.zozo.company.CompanyTest.create;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.oblato.zozo.ZozoApp;
import com.oblato.zozo.activity.C2_MsgCenterActivity;
import com.oblato.zozo.activity.MainActivity;
import com.oblato.zozo.activity.work.G1_2_SearchCompanyActivity;
import com.oblato.zozo.activity.work.G1_3_AuthCompanyActivity_;
import com.oblato.zozo.activity.work.G1_ApplyCompanyActivity_;
import com.oblato.zozo.activity.work.G4_PwdVerifyActivity_;
import com.oblato.zozo.activity.work.G5_5_EditStaffActivity_;
import com.oblato.zozo.host.AppHost;
import com.oblato.zozo.host.HostApp;
import com.oblato.zozo.host.ImPeer;
import com.oblato.zozo.host.Users;
import com.oblato.zozo.model.Login;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A user applies to a company found by its name; its manager approves him from the message centre. */
@RunWith(RobolectricTestRunner.class)
public class JoinTest {

    /**
     * Running before as well as after keeps a company from an earlier test out of Login, so the
     * later comid polls can only succeed through this test's own join.
     */
    @Before
    @After
    public void forgetTheCompany() {
        Login.instance().setCompany(null);
    }

    /** Each test's session ends as at a logout: the app keeps its managers in static singletons, and the next test logs in another user. */
    @After
    public void endSession() {
        ZozoApp.getInstance().logoutFini();
    }

    @Test
    public void aUserFindsACompanyByNameAndAppliesToItsManager() throws Exception {
        // The manager is a separate IM client, so it can both call the server API and receive the
        // frames the app sends.
        ImPeer boss = ImPeer.register("13900001401", "星辰老板", "pw-boss").connect();
        // The company is made directly through the server API, and its new comid comes back in
        // "data", which the test reads again later.
        JSONObject made = boss.post("jxapi/qiye.php", "type", "create", "comname", "星辰贸易有限公司", "comaccount", "xingchen",
                "mgrpwd", "h1", "comtype", "1", "area", "1");
        assertEquals(1, made.optInt("status"));
        Users.register("13900001402", "李四", "pw-lisi");
        AppHost host = new AppHost();
        Users.login(host, "13900001402", "pw-lisi");
        // The 500 ms run gives the contacts tab time before its org menu is clicked.
        host.click("tab_contact");
        host.run(500);
        host.click("menu_org");
        assertTrue(host.waitFor(G1_ApplyCompanyActivity_.class, 3000));
        host.click("searchadd");
        assertTrue(host.waitFor(G1_2_SearchCompanyActivity.class, 3000));
        host.type("search_src_text", "星辰");
        host.click("searchbtn");
        // The search result arrives asynchronously, so the company name is polled for up to 3 s.
        assertTrue(host.runUntil(() -> host.describe().contains("星辰贸易有限公司"), 3000));
        host.click("rbutton");
        assertTrue(host.waitFor(G1_3_AuthCompanyActivity_.class, 3000));
        host.type("editview", "我是李四，想加入贵公司");
        host.menu("submit");
        // The test waits until the auth screen has left the top of the stack, and only then reads
        // the toast it showed.
        assertTrue(host.runUntil(() -> !(host.top() instanceof G1_3_AuthCompanyActivity_), 3000));
        assertEquals("申请已发送，请等待企业管理员审核", host.toast());

        // the manager's phone gets the application over IM
        ImPeer.Frame frame = boss.await(host, 'M', 5000);
        // The frame text is a one-letter kind followed by JSON, so substring(1) drops the letter
        // before parsing.
        JSONObject apply = new JSONObject(frame.text.substring(1));
        assertEquals('c', frame.text.charAt(0));
        assertEquals("李四", apply.optString("u"));
        assertEquals("我是李四，想加入贵公司", apply.optString("i"));
        assertEquals(made.optLong("data"), apply.optLong("d"));
        // The server's company row keeps a "joins" object keyed by the applicant's globalkey as a
        // string. After an application it holds 2 here, while InviteTest expects 4 after an
        // invitation.
        assertEquals(2, HostApp.server().store().row("companies", made.optLong("data")).optJSONObject("joins")
                .optInt("" + Login.instance().globalkey));

        // the manager approves on his phone and tells him (101): his app holds the company and reads the notice
        long comid = made.optLong("data");
        // The approval is made on the server with the "h1" manager password given at creation. The
        // app only learns of it through the frame sent on the next line.
        assertEquals(1, boss.post("jxapi/qiye.php", "type", "joinagree", "comid", "" + comid, "mgrpwd", "h1", "pass", "1",
                "friendgk", "" + Login.instance().globalkey, "fid", "0", "name", "李四", "zhiwu", "采购").optInt("status"));
        boss.send('M', Login.instance().globalkey, "d{\"u\":\"星辰老板\",\"d\":" + comid + ",\"r\":1}", 1);
        // The applicant's app sets its company from that frame, which is given up to 10 s.
        assertTrue(host.runUntil(() -> Login.instance().getCompany().comid == comid, 10000));
        // The two backs leave the apply screens and return to MainActivity.
        host.back();
        host.back();
        assertTrue(host.runUntil(() -> host.top() instanceof MainActivity, 3000));
        assertTrue(host.describe(), host.describe().contains("companyname: 星辰贸易有限公司"));
        host.click("tab_message");
        host.clickText("消息中心");
        assertTrue(host.waitFor(C2_MsgCenterActivity.class, 3000));
        assertTrue(host.describe(), host.runUntil(() -> host.describe().contains("企业管理员星辰老板同意了你加入企业的申请"), 3000));
        // Once the application is answered, the notice shows no rbutton.
        assertFalse(host.describe(), host.describe().contains("rbutton"));
        boss.close();
    }

    @Test
    public void theManagerApprovesAnApplicationInTheMessageCentre() throws Exception {
        // The company is made through the app, so this host is logged in as its manager and Login
        // holds the comid read below.
        AppHost host = create("13900001411", "approve-1", "审批测试公司", "mgr-secret");
        host.dialogButton(DialogInterface.BUTTON_POSITIVE);
        host.back();
        long comid = Login.instance().getCompany().comid;
        ImPeer zhao = ImPeer.register("13900001412", "赵六", "pw-zhao").connect();
        // The applicant joins through the server, then the test itself sends the IM notice in the
        // same 'c' shape that the first test checks.
        assertEquals(1, zhao.post("jxapi/qiye.php", "type", "join", "comid", "" + comid, "msg", "请批准").optInt("status"));
        zhao.send('M', Login.instance().globalkey, "c{\"u\":\"赵六\",\"d\":" + comid + ",\"i\":\"请批准\"}", 1);
        // the manager password set from another client as G4 hashes it (the app's create keeps another salt's hash)
        CompanyTest.setMgrPwdElsewhere("approve-1", "mgr-secret");

        host.click("tab_message");
        assertTrue(host.runUntil(() -> host.describe().contains("消息中心"), 5000));
        host.clickText("消息中心");
        assertTrue(host.waitFor(C2_MsgCenterActivity.class, 3000));
        assertTrue(host.describe(), host.runUntil(() -> host.describe().contains("赵六申请加入企业，附言：请批准"), 3000));
        host.clickText("同意");
        // Agreeing first asks for the manager password, then opens the staff form for the
        // applicant.
        assertTrue(host.waitFor(G4_PwdVerifyActivity_.class, 3000));
        host.type("editPassword", "mgr-secret");
        host.menu("submit");
        assertTrue(host.waitFor(G5_5_EditStaffActivity_.class, 3000));
        host.type("zhiwuvalue", "销售");
        host.type("phonevalue", "13900001412");
        host.menu("submit");
        assertTrue(host.runUntil(() -> host.top() instanceof C2_MsgCenterActivity, 5000));

        // he is staff on the server and in the company DB; his phone is told over IM
        JSONObject staff = OrgTest.row("comstaff", "赵六");
        assertEquals(comid, staff.optLong("comid"));
        assertEquals("销售", staff.optString("zhiwu"));
        // The server reports the new comid when asked from the applicant's own session.
        assertEquals(comid, zhao.post("jxapi/member.php", "type", "getuserbasic").optJSONObject("data").optLong("comid"));
        // The manager's in-app company now finds him by his globalkey.
        assertEquals("赵六", Login.instance().getCompany().queryAStaff(zhao.gk).getName());
        ImPeer.Frame frame = zhao.await(host, 'M', 5000);
        // The reply has the same 'd' kind and "r" 1 that the first test sends by hand.
        assertEquals('d', frame.text.charAt(0));
        assertEquals(1, new JSONObject(frame.text.substring(1)).optInt("r"));
        assertTrue(host.describe(), host.describe().contains("已同意"));
        host.back();
        assertTrue(host.runUntil(() -> host.top() instanceof MainActivity, 3000));
        zhao.close();
    }
}
