/*
 * Robolectric test of the manager's org chart, backed by the company DB and checked against the
 * rows the in-process server stores. Each step first works the UI through AppHost, then reads the
 * server rows by name with row. clickBeside and find reach views inside list rows that have no
 * unique id. The steps depend on one another in order: a department is made and renamed, then a
 * group is created inside it, then the staff member is edited and removed, and finally department
 * deletion is tried.
 */
package com.oblato.zozo.company;

import static com.oblato.zozo.company.CompanyTest.addTile;
import static com.oblato.zozo.company.CompanyTest.asManager;
import static com.oblato.zozo.company.CompanyTest.create;
import static com.oblato.zozo.company.CompanyTest.openAccount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.oblato.zozo.activity.work.G5_1_DepartSelActivity_;
import com.oblato.zozo.activity.work.G5_2_AddOrgActivity_;
import com.oblato.zozo.activity.work.G5_5_EditStaffActivity_;
import com.oblato.zozo.activity.work.G5_6_StaffSelActivity;
import com.oblato.zozo.activity.work.G5_OrgViewActivity;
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

/** The org chart from the company DB; departments added, renamed and deleted; staff edited and removed. */
@RunWith(RobolectricTestRunner.class)
public class OrgTest {

    @Before
    @After
    public void forgetTheCompany() {
        Login.instance().setCompany(null);
    }

    /** The server's department or staff row showing name, or null. */
    static JSONObject row(String table, String name) {
        // This is a linear scan that returns the first row whose "name" matches. The names used
        // must therefore be unique within the table for the result to be meaningful.
        for (JSONObject r : HostApp.server().store().rows(table)) {
            if (name.equals(r.optString("name"))) {
                return r;
            }
        }
        return null;
    }

    /** Clicks the view with that id name beside (in the same row as) the text shown. */
    static void clickBeside(AppHost host, String text, String idName) {
        // The matching TextView's parent is taken as the list row, and idName is looked up only
        // inside it. The text must be on screen.
        View t = find(host.top().getWindow().getDecorView(), text);
        ((View) t.getParent()).findViewById(host.id(idName)).performClick();
        // The 100 ms run lets the click's effects take place before the caller continues.
        host.run(100);
    }

    /**
     * This is a depth-first search in child order, so the first TextView whose whole text equals
     * the argument wins.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    @Test
    public void theManagerBuildsTheOrgChartAndEditsAndRemovesStaff() throws Exception {
        AppHost host = create("13900001301", "org-1", "组织测试公司", "mgr-secret");
        host.dialogButton(DialogInterface.BUTTON_POSITIVE);
        host.back();
        // the manager password set from another client as G4 hashes it (the app's create keeps another salt's hash)
        CompanyTest.setMgrPwdElsewhere("org-1", "mgr-secret");
        // a user applied from his phone and the manager took him in from another device
        ImPeer wang = ImPeer.register("13900001302", "王小二", "pw-wang");
        long comid = Login.instance().getCompany().comid;
        assertEquals(1, wang.post("jxapi/qiye.php", "type", "join", "comid", "" + comid, "msg", "我要加入").optInt("status"));
        // asManager sends the join approval with the manager password, the same approval another
        // device would make.
        assertEquals(1, asManager("mgr-secret", "type", "joinagree", "pass", "1", "friendgk", "" + wang.gk, "fid", "0",
                "name", "王小二", "zhiwu", "工程师", "phone", "13900001302", "telphone", "", "workid", "7", "hide", "false").optInt("status"));

        addTile(host, "企业账号");
        openAccount(host, "mgr-secret");
        // Polling until the company DB holds two staff means 王小二 is loaded before the chart opens.
        // The result is not asserted here, but the describe check below catches a miss.
        host.runUntil(() -> Login.instance().getCompany().staffMap().size() == 2, 5000);
        host.click("comorg");
        assertTrue(host.waitFor(G5_OrgViewActivity.class, 3000));
        assertTrue(host.describe(), host.describe().contains("王小二"));

        // a department
        host.click("add_depart");
        assertTrue(host.waitFor(G5_2_AddOrgActivity_.class, 3000));
        host.type("namevalue", "研发部");
        host.menu("submit");
        assertTrue(host.runUntil(() -> host.top() instanceof G5_OrgViewActivity && host.describe().contains("研发部"), 5000));
        // The new department's server row belongs to this company.
        assertEquals(comid, row("comdepts", "研发部").optLong("comid"));
        host.longClickText("研发部");
        host.dialogItem("编辑");
        assertTrue(host.waitFor(G5_2_AddOrgActivity_.class, 3000));
        host.type("namevalue", "研发中心");
        host.menu("submit");
        assertTrue(host.runUntil(() -> host.top() instanceof G5_OrgViewActivity && host.describe().contains("研发中心"), 5000));
        // Renaming keeps a single row: the old name is gone and the new one is present.
        assertTrue(row("comdepts", "研发部") == null && row("comdepts", "研发中心") != null);

        // a group inside it, with 王小二 at its head
        host.click("add_depart");
        assertTrue(host.waitFor(G5_2_AddOrgActivity_.class, 3000));
        host.type("namevalue", "测试组");
        host.click("depart");
        assertTrue(host.waitFor(G5_1_DepartSelActivity_.class, 3000));
        // In the department picker this selects the 研发中心 row's node_selector, which sets the new
        // group's parent.
        clickBeside(host, "研发中心", "node_selector");
        host.menu("submit");
        assertTrue(host.waitFor(G5_2_AddOrgActivity_.class, 3000));
        host.click("charger");
        assertTrue(host.waitFor(G5_6_StaffSelActivity.class, 3000));
        host.clickText("王小二");
        assertTrue(host.waitFor(G5_2_AddOrgActivity_.class, 3000));
        // Both picked values are checked together in one assertion, joined by "|".
        assertEquals("研发中心|王小二", CompanyTest.text(host, "departvalue") + "|" + CompanyTest.text(host, "chargervalue"));
        host.menu("submit");
        assertTrue(host.runUntil(() -> host.top() instanceof G5_OrgViewActivity, 5000));
        JSONObject group = row("comdepts", "测试组");
        // The group's fid is its parent's did, and its globalkey is the chosen head's gk.
        assertEquals(row("comdepts", "研发中心").optInt("did"), group.optInt("fid"));
        assertEquals(wang.gk, group.optLong("globalkey"));

        // the staff member: new job title, then out of the company
        host.longClickText("王小二");
        host.dialogItem("编辑");
        assertTrue(host.waitFor(G5_5_EditStaffActivity_.class, 3000));
        host.type("zhiwuvalue", "主管");
        host.menu("submit");
        assertTrue(host.runUntil(() -> host.top() instanceof G5_OrgViewActivity, 5000));
        assertEquals("主管", row("comstaff", "王小二").optString("zhiwu"));
        host.longClickText("王小二");
        host.dialogItem("删除");
        host.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.runUntil(() -> !host.describe().contains("王小二"), 5000));
        assertEquals(null, row("comstaff", "王小二"));
        // Asked with his own globalkey and session, the server now gives him comid 0.
        assertEquals(0, Users.post("jxapi/member.php", "type", "getuserbasic", "globalkey", "" + wang.gk, "session", wang.session)
                .optJSONObject("data").optLong("comid"));

        // a department with a group inside is not removed; the empty group is
        host.longClickText("研发中心");
        host.dialogItem("删除");
        // With a child group present, the delete is refused by a toast alone, with no confirm
        // dialog.
        assertEquals("该部门下还有子部门，不能删除", host.toast());
        // Clicking the department opens it, and its child group is then shown.
        host.clickText("研发中心");
        assertTrue(host.runUntil(() -> host.describe().contains("测试组"), 3000));
        host.longClickText("测试组");
        host.dialogItem("删除");
        host.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.runUntil(() -> !host.describe().contains("测试组"), 5000));
        assertEquals(null, row("comdepts", "测试组"));
        // After these steps only the company root and 研发中心 are left.
        assertEquals("组织测试公司 研发中心", CompanyTest.departs());
    }
}
