/*
 * Creates a company through the app, changes its short id, and fills the profile: text fields, a
 * scale picker, supply and need tags, a logo and a certificate photo. It then saves the profile
 * and checks the server's companies record and stored files against what was entered. Next it
 * reopens the company account with a manager password set as G4 hashes it, to see the saved values
 * return to the form. Login's company is cleared before and after each test because Login outlives
 * a test in this JVM.
 */
package com.oblato.zozo.company;

import static com.oblato.zozo.company.CompanyTest.company;
import static com.oblato.zozo.company.CompanyTest.create;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Color;

import com.oblato.zozo.activity.BusineesOPActivity_;
import com.oblato.zozo.activity.MainActivity;
import com.oblato.zozo.activity.work.G2_1_ModifyComSIDActivity_;
import com.oblato.zozo.activity.work.G2_EditProfileActivity_;
import com.oblato.zozo.host.AppHost;
import com.oblato.zozo.host.HostApp;
import com.oblato.zozo.me.ProfileTest;
import com.oblato.zozo.model.Login;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The company profile (fields, a picker, tags, logo, a certificate) and a new short id. */
@RunWith(RobolectricTestRunner.class)
public class CompanyProfileTest {

    /**
     * Runs both before and after the test, so neither this test nor the next starts with a company
     * loaded in Login.
     */
    @Before
    @After
    public void forgetTheCompany() {
        Login.instance().setCompany(null);
    }

    /** The camera's next picture, then the row's photo dialog: the picture is taken and uploaded. */
    private static void photo(AppHost host, String row, int color) throws Exception {
        // The camera's next picture is a 400x300 JPEG in one colour, named after the row, so the
        // logo and certificate uploads are distinct files.
        host.camera = AppHost.picture(row + ".jpg", AppHost.jpeg(400, 300, color));
        host.click(row);
        // Choosing the item takes host.camera's picture; callers confirm the upload by polling the
        // server record.
        host.dialogItem("拍照");
    }

    @Test
    public void theProfileIsFilledInAfterTheCompanyIsCreatedAndItsShortIdChanged() throws Exception {
        AppHost host = create("13900001601", "prof-1", "资料测试公司", "mgr-secret");
        host.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.waitFor(G2_EditProfileActivity_.class, 3000));

        host.click("idedit");
        assertTrue(host.waitFor(G2_1_ModifyComSIDActivity_.class, 3000));
        host.type("idvalue", "prof-2");
        host.click("submit");
        assertTrue(host.runUntil(() -> host.top() instanceof G2_EditProfileActivity_, 3000));
        // Once the edit screen is back on top, Login's company must already carry the new short
        // id.
        assertEquals("prof-2", Login.instance().getCompany().sComID);

        host.type("farenvalue", "张法人");
        host.type("moneyvalue", "500");
        host.type("telephonevalue", "010-12345678");
        host.type("emailvalue", "hr@example.com");
        host.click("scale");
        // The picker's position 2 is stored as scale 3 and shown as 151-500人 when the profile is
        // reopened.
        host.wheel(0, 2);
        host.clickText("确定");
        host.click("supplylayout");
        assertTrue(host.waitFor(BusineesOPActivity_.class, 3000));
        ProfileTest.addTag(host, "tag_supply", "钢材");
        ProfileTest.addTag(host, "tag_need", "物流");
        host.menu("submit");
        assertTrue(host.waitFor(G2_EditProfileActivity_.class, 3000));
        photo(host, "avatarlayout", Color.BLUE);
        // The logo is uploaded in the background, so the test polls the server record for a logo
        // name, with up to 10 seconds of app time.
        assertTrue(host.runUntil(() -> company("prof-2").optString("logo").length() > 0, 10000));
        photo(host, "yyzz", Color.GREEN);
        assertTrue(host.runUntil(() -> company("prof-2").optString("urlYYZZ").length() > 0, 10000));
        host.menu("submit");
        assertTrue(host.runUntil(() -> host.top() instanceof MainActivity, 5000));

        JSONObject c = company("prof-2");
        // All seven values are joined with |, so one failed assertion shows every field at once.
        assertEquals("张法人|500|010-12345678|hr@example.com|3|钢材|物流", c.optString("faren") + "|" + c.optInt("money") + "|"
                + c.optString("telphone") + "|" + c.optString("email") + "|" + c.optInt("scale") + "|" + c.optString("supplys")
                + "|" + c.optString("needs"));
        assertEquals(c.optString("logo"), Login.instance().getCompany().logo);
        // The record holds only file names; the files themselves must exist in the store under
        // resource/avatar and resource/zhengshu.
        assertTrue(HostApp.server().store().file("resource/avatar", c.optString("logo")).isFile());
        assertTrue(HostApp.server().store().file("resource/zhengshu", c.optString("urlYYZZ")).isFile());
        // After the save, the app's copy of the company must carry the same ver as the server's
        // record.
        assertEquals(c.optInt("ver"), Login.instance().getCompany().ver);

        // opened again from the company account, the profile shows what was saved
        // the manager password set from another client as G4 hashes it (the app's create keeps another salt's hash)
        CompanyTest.setMgrPwdElsewhere("prof-2", "mgr-secret");
        CompanyTest.addTile(host, "企业账号");
        CompanyTest.openAccount(host, "mgr-secret");
        host.click("cominfo");
        assertTrue(host.waitFor(G2_EditProfileActivity_.class, 3000));
        assertEquals("151-500人", CompanyTest.text(host, "scalevalue"));
        assertEquals("张法人", CompanyTest.text(host, "farenvalue"));
    }
}
