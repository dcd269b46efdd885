package com.oblato.zozo.company;

import static com.oblato.zozo.company.CompanyTest.addTile;
import static com.oblato.zozo.company.CompanyTest.create;
import static com.oblato.zozo.company.CompanyTest.openAccount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.oblato.zozo.ZozoApp;
import com.oblato.zozo.activity.C2_MsgCenterActivity;
import com.oblato.zozo.activity.MainActivity;
import com.oblato.zozo.activity.work.G5_5_EditStaffActivity_;
import com.oblato.zozo.activity.work.G5_9_SearchUserActivity;
import com.oblato.zozo.activity.work.G5_OrgViewActivity;
import com.oblato.zozo.host.AppHost;
import com.oblato.zozo.host.HostApp;
import com.oblato.zozo.host.ImPeer;
import com.oblato.zozo.host.Users;
import com.oblato.zozo.model.Company;
import com.oblato.zozo.model.Login;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The manager invites a user found by his phone number; an invited user accepts in the message centre. */
@RunWith(RobolectricTestRunner.class)
public class InviteTest {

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

    /** Org view → add staff → search a user by phone. */
    private static void searchStaff(AppHost host, String phone) {
        host.click("add_staff");
        assertTrue(host.waitFor(G5_5_EditStaffActivity_.class, 3000));
        host.menu("action_search");
        assertTrue(host.waitFor(G5_9_SearchUserActivity.class, 3000));
        host.type("search_src_text", phone);
        host.click("searchbtn");
    }

    /** The manager creates a company and opens its org chart (企业账号 → 组织架构). */
    private static AppHost orgChart(String phone, String account, String comname) throws Exception {
        AppHost host = create(phone, account, comname, "mgr-secret");
        host.dialogButton(DialogInterface.BUTTON_POSITIVE);
        host.back();
        // the manager password set from another client as G4 hashes it (the app's create keeps another salt's hash)
        CompanyTest.setMgrPwdElsewhere(account, "mgr-secret");
        addTile(host, "企业账号");
        openAccount(host, "mgr-secret");
        host.click("comorg");
        assertTrue(host.waitFor(G5_OrgViewActivity.class, 3000));
        return host;
    }

    /** Add staff → the user found by his phone → his staff form. */
    private static void addFound(AppHost host, String phone, String name) {
        searchStaff(host, phone);
        assertTrue(host.runUntil(() -> host.describe().contains(name), 3000));
        host.click("statusBtn");
        assertTrue(host.waitFor(G5_5_EditStaffActivity_.class, 3000));
    }

    @Test
    public void theManagerInvitesAUserFoundByHisPhoneNumber() throws Exception {
        AppHost host = orgChart("13900001501", "invite-1", "邀请测试公司");
        ImPeer sun = ImPeer.register("13900001502", "孙七", "pw-sunqi").connect();
        addFound(host, "13900001502", "孙七");
        assertEquals("孙七", CompanyTest.text(host, "namevalue"));
        host.type("zhiwuvalue", "会计");
        host.menu("submit");
        host.runUntil(() -> host.describe().contains("dialog:"), 3000);
        host.dialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(host.runUntil(() -> host.top() instanceof G5_OrgViewActivity, 3000));

        ImPeer.Frame frame = sun.await(host, 'M', 5000);
        assertEquals('a', frame.text.charAt(0));
        JSONObject invite = new JSONObject(frame.text.substring(1));
        assertEquals("邀请测试公司", invite.optString("c"));
        assertEquals(Login.instance().getCompany().comid, invite.optLong("d"));
        assertEquals(4, HostApp.server().store().row("companies", invite.optLong("d")).optJSONObject("joins").optInt("" + sun.gk));
        // found again, he shows as invited
        searchStaff(host, "13900001502");
        assertTrue(host.describe(), host.runUntil(() -> host.describe().contains("已邀请"), 3000));
        sun.close();
    }

    /** After 继续 (add another) the next person, typed in by his number, is the one invited, not the one before. */
    @Test
    public void theNextStaffTypedInAfterContinueIsTheOneInvited() throws Exception {
        AppHost host = orgChart("13900001521", "invite-2", "继续测试公司");
        ImPeer sun = ImPeer.register("13900001522", "孙九", "pw-sunjiu").connect();
        ImPeer zhou = ImPeer.register("13900001523", "周十", "pw-zhoushi").connect();
        addFound(host, "13900001522", "孙九");
        host.type("zhiwuvalue", "会计");
        host.menu("submit");
        host.runUntil(() -> host.describe().contains("dialog:"), 3000);
        host.dialogButton(DialogInterface.BUTTON_POSITIVE);   // continue with an empty form
        sun.await(host, 'M', 5000);

        host.type("namevalue", "周十");
        host.type("zhiwuvalue", "出纳");
        host.type("phonevalue", "13900001523");
        host.menu("submit");
        assertEquals('a', zhou.await(host, 'M', 5000).text.charAt(0));
        assertNull(sun.take('M'));
        sun.close();
        zhou.close();
    }

    @Test
    public void anInvitedUserAcceptsInTheMessageCentre() throws Exception {
        ImPeer boss = ImPeer.register("13900001511", "周老板", "pw-zhou").connect();
        long comid = boss.post("jxapi/qiye.php", "type", "create", "comname", "周氏工坊", "comaccount", "zhoushi",
                "mgrpwd", "h2", "comtype", "1", "area", "1").optLong("data");
        long gk = Users.register("13900001512", "吴八", "pw-wuba");
        JSONObject r = boss.post("jxapi/qiye.php", "type", "invite", "comid", "" + comid, "mgrpwd", "h2", "friendgk", "" + gk,
                "fid", "0", "name", "吴八", "zhiwu", "技工", "phone", "13900001512", "telphone", "", "workid", "", "hide", "false");
        assertEquals(1, r.optInt("status"));
        boss.send('M', gk, "a{\"c\":\"周氏工坊\",\"u\":\"周老板\",\"d\":" + comid + "}", 1);

        AppHost host = new AppHost();
        Users.login(host, "13900001512", "pw-wuba");
        host.click("tab_message");
        assertTrue(host.runUntil(() -> host.describe().contains("消息中心"), 5000));
        host.clickText("消息中心");
        assertTrue(host.waitFor(C2_MsgCenterActivity.class, 3000));
        assertTrue(host.describe(), host.runUntil(() -> host.describe().contains("周氏工坊"), 3000));
        host.clickText("同意");
        assertTrue(host.runUntil(() -> Login.instance().getCompany().comid == comid, 5000));

        JSONObject staff = OrgTest.row("comstaff", "吴八");
        assertEquals(comid, staff.optLong("comid"));
        assertEquals("技工", staff.optString("zhiwu"));
        ImPeer.Frame frame = boss.await(host, 'M', 5000);
        assertEquals('b', frame.text.charAt(0));
        assertEquals(comid, new JSONObject(frame.text.substring(1)).optLong("d"));
        // his app holds the company: the contacts header names it, and its basic row is kept for the next start
        host.back();
        assertTrue(host.runUntil(() -> host.top() instanceof MainActivity, 3000));
        host.click("tab_contact");
        assertTrue(host.describe(), host.runUntil(() -> host.describe().contains("companyname: 周氏工坊"), 3000));
        Company kept = new Company();
        kept.loadFromDisk();
        assertEquals("周氏工坊", kept.comname);
        // a second answer to the same invitation is refused
        assertEquals(404, Users.post("jxapi/qiye.php", "type", "invitereply", "globalkey", "" + gk, "session",
                Login.instance().websession, "comid", "" + comid, "pass", "1").optInt("status"));
        boss.close();
    }
}
