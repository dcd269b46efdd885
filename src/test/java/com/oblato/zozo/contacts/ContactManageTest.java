/*
 * Robolectric tests of contact management, each set up with Phone users made friends on the
 * in-process server and a host opened on the contacts list. Every UI step is checked twice:
 * against the friend and group rows in the server store (through stored and serverGroup) and
 * against the list text returned by rows. Group and friend state live only on the server here, so
 * a test reads the "gtype" of my relation to a friend to see which group, protected set or removal
 * he ended in.
 */
package com.oblato.zozo.contacts;

import static com.oblato.zozo.contacts.ContactsTest.contacts;
import static com.oblato.zozo.contacts.ContactsTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.Spinner;

import com.oblato.zozo.R;
import com.oblato.zozo.activity.A3_PasswordActivity_;
import com.oblato.zozo.activity.D3_2_GroupSelActivity_;
import com.oblato.zozo.activity.D4_1_SecretPwdActivity_;
import com.oblato.zozo.activity.D4_2_ContactPwdSafeActivity;
import com.oblato.zozo.activity.D4_GroupManageActivity_;
import com.oblato.zozo.activity.D6_MemoActivity_;
import com.oblato.zozo.activity.E0_1_1_CancelProtectActivity;
import com.oblato.zozo.activity.E0_1_1_ProtectContactsActivity;
import com.oblato.zozo.activity.E0_1_SecretaryActivity;
import com.oblato.zozo.activity.F2_FriendViewActivity_;
import com.oblato.zozo.activity.F2_MoreInfoActivity_;
import com.oblato.zozo.activity.MainActivity;
import com.oblato.zozo.activity.NewerActivity;
import com.oblato.zozo.activity.ReportIllegalActivity_;
import com.oblato.zozo.activity.SettingTextActivity_;
import com.oblato.zozo.host.AppHost;
import com.oblato.zozo.host.HostApp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Groups, memos, deleting and reporting, password-protected friends. */
@RunWith(RobolectricTestRunner.class)
public class ContactManageTest {

    /**
     * The row is keyed by a user's gk for the friend and group tables, and by a plain id for
     * reports.
     */
    private static JSONObject stored(String table, long gk) {
        return HostApp.server().store().row(table, gk);
    }

    /** The group my server-side relation to friend puts him in, or -1 when he is no friend of mine. */
    private static int serverGroup(Phone me, Phone friend) {
        // My row in "friends" holds one object per friend, keyed by his gk as a string.
        JSONObject rel = stored("friends", me.gk).optJSONObject("" + friend.gk);
        return rel == null ? -1 : rel.optInt("gtype");
    }

    /**
     * Pressing back until MainActivity is on top requires MainActivity to be on the back stack.
     * The 300 ms run then lets the list refresh.
     */
    private static void toMain(AppHost host) {
        while (!(host.top() instanceof MainActivity)) {
            host.back();
        }
        host.run(300);
    }

    private static void moreInfo(AppHost host, String friend) {
        host.clickText(friend);
        assertTrue(host.waitFor(F2_FriendViewActivity_.class, 3000));
        host.menu("action_more");
        assertTrue(host.waitFor(F2_MoreInfoActivity_.class, 3000));
    }

    /**
     * It expects the text screen to be opening already, so callers click what opens it first.
     */
    private static void typeAndSave(AppHost host, String text) {
        assertTrue(host.waitFor(SettingTextActivity_.class, 3000));
        host.type("editview", text);
        host.menu("submit");
        host.run(500);
    }

    @Test
    public void groupsAreAddedRenamedAndDeletedAndAFriendMoves() {
        Phone me = new Phone("13900000501", "我");
        Phone friend = new Phone("13900000502", "郑一").befriend(me, 1, 1);
        AppHost host = contacts(me);
        host.menu("action_groupmanager");
        assertTrue(host.waitFor(D4_GroupManageActivity_.class, 3000));
        host.click("addgroup");
        typeAndSave(host, "客户");
        assertTrue(host.describe(), host.describe().contains("title: 客户"));
        // The first group added gets key "10". anEleventhGroupIsRefused shows that addgroup counts
        // up from 10.
        assertEquals("客户", stored("cgroups", me.gk).optJSONObject("10").optString("name"));
        host.longClickText("客户");
        host.dialogItem("修改分组名称");
        typeAndSave(host, "大客户");
        // Renaming changes only the name, which is still stored under key "10".
        assertEquals("大客户", stored("cgroups", me.gk).optJSONObject("10").optString("name"));

        // move the friend into it (his profile, more, group)
        toMain(host);
        moreInfo(host, "郑一");
        host.click("groupinfo");
        assertTrue(host.waitFor(D3_2_GroupSelActivity_.class, 3000));
        host.clickText("大客户");
        host.menu("submit");
        // The toast is compared with the app's resource string and polled, because the group
        // change is saved asynchronously.
        assertTrue(host.runUntil(() -> host.app.getString(R.string.contact_modi_group_ok).equals(host.toast()), 3000));
        assertTrue(host.describe(), host.describe().contains("groupname: 大客户"));
        assertEquals(10, serverGroup(me, friend));
        toMain(host);
        ((Spinner) host.view("spinner")).setSelection(4);
        host.run(300);
        assertEquals("Z 郑一", rows(host));

        // delete the group: its friend goes to "no group"
        host.menu("action_groupmanager");
        host.longClickText("大客户");
        host.dialogItem("删除分组");
        host.dialogButton(DialogInterface.BUTTON_POSITIVE);
        host.run(500);
        assertFalse(host.describe().contains("大客户"));
        assertFalse(stored("cgroups", me.gk).has("10"));
        // Once group 10 is deleted, the server puts him under gtype 4, which the list then shows
        // as 未分组.
        assertEquals(4, serverGroup(me, friend));
        toMain(host);
        ((Spinner) host.view("spinner")).setSelection(4);
        host.run(300);
        assertTrue(host.describe(), host.describe().contains("未分组"));
        assertEquals("Z 郑一", rows(host));
    }

    @Test
    public void anEleventhGroupIsRefused() {
        Phone me = new Phone("13900000511", "我");
        for (int i = 1; i <= 10; i++) {
            // Each call returns the new group's id, 9 + i: ten calls give ids 10 to 19, so the
            // first one is 10 and the last is 19.
            assertEquals(9 + i, me.post("jxapi/group.php", "type", "addgroup", "groupname", "组" + i, "isprivate", "0").optInt("data"));
        }
        // Renaming group 10 to 组2, the name group 11 already holds, is expected to answer status
        // 113.
        assertEquals(113, me.post("jxapi/group.php", "type", "updategroup", "gtype", "10", "groupname", "组2").optInt("status"));
        AppHost host = contacts(me);
        host.menu("action_groupmanager");
        host.click("addgroup");
        typeAndSave(host, "第十一组");
        // The eleventh group is refused in the app with the max-group error, and the store still
        // holds ten entries.
        assertEquals(host.app.getString(R.string.cgm_error_maxgroup), host.toast());
        assertEquals(10, stored("cgroups", me.gk).length());
    }

    @Test
    public void aMemoAndMemoPhoneAreSetOnAFriend() {
        Phone me = new Phone("13900000601", "我");
        Phone friend = new Phone("13900000602", "卫二").befriend(me, 1, 1);
        AppHost host = contacts(me);
        // The friend is polled for until he is listed, so the long click finds him.
        host.runUntil(() -> rows(host).contains("卫二"), 3000);
        host.longClickText("卫二");
        host.dialogItem("设置备注");
        assertTrue(host.waitFor(D6_MemoActivity_.class, 3000));
        host.type("editmemo", "老卫");
        host.type("editmemophone", "010-88886666");
        host.menu("submit");
        assertTrue(host.runUntil(() -> host.app.getString(R.string.contact_modi_memo_ok).equals(host.toast()), 3000));
        JSONObject rel = stored("friends", me.gk).optJSONObject("" + friend.gk);
        assertEquals("老卫", rel.optString("memo"));
        assertEquals("010-88886666", rel.optString("memophone"));
        // After the memo is set, the list shows the memo as his name and his real name as the
        // memo.
        assertTrue(host.describe(), host.describe().contains("name: 老卫") && host.describe().contains("memo: 卫二"));
        host.clickText("老卫");
        assertTrue(host.waitFor(F2_FriendViewActivity_.class, 3000));
        assertTrue(host.describe(), host.describe().contains("010-88886666"));
    }

    @Test
    public void aFriendIsReportedAndDeleted() {
        Phone me = new Phone("13900000701", "我");
        Phone friend = new Phone("13900000702", "蒋三").befriend(me, 1, 1);
        AppHost host = contacts(me);
        moreInfo(host, "蒋三");
        host.click("report");
        assertTrue(host.waitFor(ReportIllegalActivity_.class, 3000));
        host.menu("send");
        // Sending without a chosen reason is refused by a toast, and the report screen stays open.
        assertEquals(host.app.getString(R.string.report_choose_reason), host.toast());
        host.clickText("广告骚扰");
        host.type("descEdit", "天天发广告");
        host.menu("send");
        assertTrue(host.runUntil(() -> host.top() instanceof F2_MoreInfoActivity_, 3000));
        // Row 1 is the store's first report.
        JSONObject report = stored("reports", 1);
        assertEquals(friend.gk, report.optLong("usergk"));
        // The stored content is the chosen reason and the description joined by one space.
        assertEquals("广告骚扰 天天发广告", report.optString("content"));

        host.click("toolbar_remove");
        host.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.runUntil(() -> host.app.getString(R.string.user_remove_ok).equals(host.toast()), 3000));
        // Removal ends the relation on both sides: my relation is gone, his friend list is empty,
        // and my contacts list is empty.
        assertEquals(-1, serverGroup(me, friend));
        assertEquals("", friend.friends());
        toMain(host);
        assertEquals("", rows(host));
    }

    /** Protects friend with password on the password-safe list that shows (D4_2 or the secretary's). */
    private static void protect(AppHost host, String friend, String password) {
        // Clicking a friend on either password-safe list opens the password screen. The same
        // password goes into both fields, and the protect-now dialog is confirmed.
        host.clickText(friend);
        assertTrue(host.waitFor(A3_PasswordActivity_.class, 3000));
        host.type("newPassword", password);
        host.type("confirmPassword", password);
        host.menu("submit");
        assertTrue(host.describe(), host.runUntil(() -> host.describe().contains(host.app.getString(R.string.pwdsafe_btn_protect_immediate)), 3000));
        host.dialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    private static void unlock(AppHost host, String password) {
        assertTrue(host.waitFor(D4_1_SecretPwdActivity_.class, 3000));
        host.type("editview", password);
        host.menu("submit");
    }

    @Test
    public void aFriendIsHiddenBehindAPasswordLockedAndUnlocked() {
        Phone me = new Phone("13900000801", "我");
        Phone friend = new Phone("13900000802", "冯二").befriend(me, 1, 1);
        new Phone("13900000803", "陈三").befriend(me, 1, 1);
        AppHost host = contacts(me);
        host.menu("action_groupmanager");
        host.click("passwordfriend");
        assertTrue(host.waitFor(D4_2_ContactPwdSafeActivity.class, 3000));
        protect(host, "冯二", "mima123");
        // A protected friend's server gtype is 40. He leaves the safe list and the contacts list,
        // leaving only 陈三.
        assertEquals(40, serverGroup(me, friend));
        assertFalse(host.describe().contains("冯二"));
        toMain(host);
        assertEquals("C 陈三", rows(host));

        // a wrong password unlocks nothing; the right one shows him again
        host.menu("action_groupmanager");
        host.click("unlockcontact");
        unlock(host, "wrong99");
        // A wrong password gives the pwdsafe_unlock_ok_0 toast and the screen stays, so the same
        // unlock step can be tried again with the right one.
        assertEquals(host.app.getString(R.string.pwdsafe_unlock_ok_0), host.toast());
        unlock(host, "mima123");
        assertTrue(host.runUntil(() -> host.top() instanceof D4_GroupManageActivity_, 3000));
        toMain(host);
        // Unlocked, he is listed again in letter order after 陈三.
        assertEquals("C 陈三 F 冯二", rows(host));

        // lock all at once
        host.menu("action_groupmanager");
        // One-key lock hides the protected friend again without asking for the password.
        host.click("onekeylock");
        toMain(host);
        assertEquals("C 陈三", rows(host));
    }

    @Test
    public void theSecretaryProtectsAFriendAndCancelsTheProtection() {
        Phone me = new Phone("13900000811", "我");
        Phone friend = new Phone("13900000812", "褚四").befriend(me, 1, 1);
        AppHost host = contacts(me);
        host.runUntil(() -> rows(host).contains("褚四"), 3000);
        host.click("tab_func");
        host.click("txms");
        assertTrue(host.waitFor(E0_1_SecretaryActivity.class, 3000));
        // The secretary's guide entry is opened and closed before the protection entries are used.
        host.clickText("新手指南");
        assertTrue(host.waitFor(NewerActivity.class, 3000));
        host.back();

        host.clickText("保护联系人");
        assertTrue(host.waitFor(E0_1_1_ProtectContactsActivity.class, 3000));
        protect(host, "褚四", "mima456");
        assertEquals(40, serverGroup(me, friend));
        host.back();

        // cancel: the locked friend must be unlocked first, then moves back to a group
        host.clickText("取消联系人保护");
        assertTrue(host.waitFor(E0_1_1_CancelProtectActivity.class, 3000));
        // Cancelling first asks for confirmation, then the unlock password. Only after that can
        // the friend be picked and confirmed, and the group picker opens.
        host.dialogButton(DialogInterface.BUTTON_POSITIVE);
        unlock(host, "mima456");
        assertTrue(host.runUntil(() -> host.top() instanceof E0_1_1_CancelProtectActivity, 3000));
        host.clickText("褚四");
        host.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.waitFor(D3_2_GroupSelActivity_.class, 3000));
        host.clickText("同事");
        host.menu("submit");
        // Choosing 同事 moves him to server gtype 2, and spinner entry 2 then lists him.
        assertTrue(host.runUntil(() -> serverGroup(me, friend) == 2, 3000));
        toMain(host);
        host.click("tab_contact");
        host.run(300);
        ((Spinner) host.view("spinner")).setSelection(2);
        host.run(300);
        assertEquals("C 褚四", rows(host));
    }
}
