package com.oblato.zozo.company;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.oblato.zozo.R;
import com.oblato.zozo.ZozoApp;
import com.oblato.zozo.activity.home.B6_AppManagerActivity_;
import com.oblato.zozo.activity.work.G0_ComAccountMgrActivity_;
import com.oblato.zozo.activity.work.G4_PwdVerifyActivity_;
import com.oblato.zozo.comdb.entity.TDepart;

import com.oblato.zozo.activity.MainActivity;
import com.oblato.zozo.activity.work.G1_1_RegisterActivity_;
import com.oblato.zozo.activity.work.G1_ApplyCompanyActivity_;
import com.oblato.zozo.activity.work.G2_EditProfileActivity_;
import com.oblato.zozo.host.AppHost;
import com.oblato.zozo.host.HostApp;
import com.oblato.zozo.host.ImPeer;
import com.oblato.zozo.host.Users;
import com.oblato.zozo.model.Login;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A company is created with its manager password (the home tab shows it); G4 refuses that
 * password (its hash has another salt); with the password set elsewhere as G4 hashes it, the company account fetches the company's data.
 */
@RunWith(RobolectricTestRunner.class)
public class CompanyTest {

    /** Login is a singleton that outlives a test in this JVM: each test starts, as a new process does, with no company loaded. */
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

    /** The server's record of the company with that short id. */
    static JSONObject company(String comaccount) {
        for (JSONObject c : HostApp.server().store().rows("companies")) {
            if (comaccount.equals(c.optString("comaccount"))) {
                return c;
            }
        }
        return null;
    }

    static String text(AppHost host, String name) {
        return ((TextView) host.view(name)).getText().toString();
    }

    /** From the start: log in, contacts tab, the company entry, create; fills the form and submits it. */
    static AppHost create(String phone, String sid, String name, String pwd) {
        Users.register(phone, "老板" + phone.substring(9), "pw" + phone);
        AppHost host = new AppHost();
        Users.login(host, phone, "pw" + phone);
        host.click("tab_contact");
        host.run(500);
        host.click("menu_org");
        assertTrue(host.waitFor(G1_ApplyCompanyActivity_.class, 3000));
        host.click("createcom");
        assertTrue(host.waitFor(G1_1_RegisterActivity_.class, 3000));
        host.type("idvalue", sid);
        host.click("checkid");
        host.runUntil(() -> text(host, "idhint").length() > 0, 3000);
        assertEquals("该企业号可以使用", text(host, "idhint"));
        host.type("namevalue", name);
        host.type("pwdvalue", pwd);
        host.click("comtype");
        host.wheel(0, 0);
        host.clickText("确定");
        host.click("area");
        host.wheel(0, 1);
        host.clickText("确定");
        host.click("submit");
        host.runUntil(() -> company(sid) != null, 5000);
        host.run(500);
        return host;
    }

    /** Home tab: the app manager (toolbar menu) turns on the tile with that title, and Back saves the grid. */
    static void addTile(AppHost host, String title) {
        host.click("tab_home");
        host.menu("action_appmanager");
        assertTrue(host.waitFor(B6_AppManagerActivity_.class, 3000));
        ListView list = (ListView) host.view("listView");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (title.equals(((TextView) row.findViewById(R.id.name)).getText().toString())) {
                row.findViewById(R.id.onoffBtn).performClick();
            }
        }
        host.back();
        host.runUntil(() -> host.top() instanceof MainActivity, 3000);
    }

    /** The hash G4_PwdVerifyActivity sends for a manager password (the company's mgrpwd from then on). */
    static String mgrHash(String pwd) {
        return Users.md5(Users.md5(pwd) + "PWD_SALT_PLACEHOLDER");
    }

    /**
     * The manager password set again outside this app (from another client): the server now keeps the hash that
     * G4_PwdVerifyActivity sends. The app's own create keeps G1_1's hash (another salt), which G4 never matches.
     */
    static void setMgrPwdElsewhere(String sid, String pwd) throws JSONException {
        JSONObject c = company(sid);
        c.put("mgrpwd", mgrHash(pwd));
        HostApp.server().store().put("companies", c.optLong("comid"), c);
    }

    /** A manager's request to qiye.php from another device of the logged-in user. */
    static JSONObject asManager(String pwd, String... kv) {
        String[] all = new String[kv.length + 8];
        System.arraycopy(new String[] {"globalkey", "" + Login.instance().globalkey, "session", Login.instance().websession,
                "comid", "" + Login.instance().getCompany().comid, "mgrpwd", mgrHash(pwd)}, 0, all, 0, 8);
        System.arraycopy(kv, 0, all, 8, kv.length);
        return Users.post("jxapi/qiye.php", all);
    }

    /** From the home tab: the company account tile, the manager password; the account screen. */
    static void openAccount(AppHost host, String pwd) {
        host.clickText("企业账号");
        assertTrue(host.waitFor(G4_PwdVerifyActivity_.class, 3000));
        host.type("editPassword", pwd);
        host.menu("submit");
        assertTrue(host.describe(), host.waitFor(G0_ComAccountMgrActivity_.class, 5000));
    }

    static String departs() {
        StringBuilder sb = new StringBuilder();
        for (TDepart d : Login.instance().getCompany().departsList()) {
            sb.append(sb.length() == 0 ? "" : " ").append(d.getName());
        }
        return sb.toString();
    }

    @Test
    public void theManagerPasswordOpensTheCompanyAccountWhichFetchesTheCompanyData() throws Exception {
        AppHost host = create("13900001201", "acct-1", "账号测试公司", "mgr-secret");
        host.dialogButton(DialogInterface.BUTTON_POSITIVE);
        host.back();
        addTile(host, "企业账号");

        // the password given at creation is refused: G4 hashes it with its own salt
        host.clickText("企业账号");
        assertTrue(host.waitFor(G4_PwdVerifyActivity_.class, 3000));
        host.type("editPassword", "mgr-secret");
        host.menu("submit");
        host.runUntil(() -> host.toast() != null, 3000);
        assertEquals("管理密码错误", host.toast());
        host.back();
        // meanwhile, from another device, the password is set as G4 hashes it and a department is made
        setMgrPwdElsewhere("acct-1", "mgr-secret");
        assertEquals(1, asManager("mgr-secret", "type", "createdept", "name", "销售部", "friendgk", "0", "fid", "0").optInt("status"));
        openAccount(host, "mgr-secret");
        assertEquals("未认证", text(host, "yzvalue"));
        assertTrue(host.runUntil(() -> departs().contains("销售部"), 5000));
        assertEquals("账号测试公司 销售部", departs());
        assertEquals(mgrHash("mgr-secret"), Login.instance().getCompany().passwd);
    }

    /** Logging in on another phone, the manager finds the company that his account's record names. */
    @Test
    public void aManagerOnAnotherPhoneFindsHisCompany() throws Exception {
        ImPeer boss = ImPeer.register("13900001301", "钱老板", "pw-qian");
        assertEquals(1, boss.post("jxapi/qiye.php", "type", "create", "comname", "钱氏商行", "comaccount", "qianshi",
                "mgrpwd", "h3", "comtype", "1", "area", "1").optInt("status"));
        AppHost host = new AppHost();
        Users.login(host, "13900001301", "pw-qian");
        host.click("tab_home");
        assertTrue(host.runUntil(() -> "钱氏商行".equals("" + host.find(MainActivity.class).getSupportActionBar().getTitle()), 5000));
        host.click("tab_contact");
        assertTrue(host.describe(), host.describe().contains("companyname: 钱氏商行"));
    }

    @Test
    public void aCompanyIsCreatedWithItsManagerPasswordAndHomeShowsItsName() {
        AppHost host = create("13900001101", "oblato-1", "奥布拉托科技", "mgr-secret");
        JSONObject c = company("oblato-1");
        assertEquals("奥布拉托科技", c.optString("comname"));
        assertEquals(Login.instance().globalkey, c.optLong("mgrgk"));
        assertEquals(1, c.optInt("comtype"));
        assertTrue(c.optInt("area") > 0);
        assertEquals(Users.md5(Users.md5("mgr-secret") + "PASSWORD_SALT_PLACEHOLDER"), c.optString("mgrpwd"));
        assertEquals(c.optLong("comid"), Login.instance().getCompany().comid);

        host.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.waitFor(G2_EditProfileActivity_.class, 3000));
        host.back();
        host.runUntil(() -> host.top() instanceof MainActivity, 3000);
        host.click("tab_home");
        host.run(500);
        assertEquals("奥布拉托科技", host.find(MainActivity.class).getSupportActionBar().getTitle().toString());
        // the company's members: the creator, on the server and in the company DB
        assertEquals(1, Login.instance().getCompany().staffMap().size());

        // the same short id is refused for another company
        JSONObject r = Users.post("jxapi/qiye.php", "type", "checkaccount", "globalkey", "" + Login.instance().globalkey,
                "session", Login.instance().websession, "comaccount", "oblato-1");
        assertEquals(420, r.optInt("status"));
    }
}
