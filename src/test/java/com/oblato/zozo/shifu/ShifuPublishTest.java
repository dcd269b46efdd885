/*
 * Drives the order publish screen end to end on a Robolectric host and checks what the in-process
 * server stored. The first test fills in a whole order (title, service type, price, a recorded
 * voice, place, apply limit, dates, invoice profile and a cover photo) and submits it. It then
 * reads the order row back by title and waits for the IM notice that only the worker placed near
 * the order should receive. The second test publishes a plainer order and pays its deposit from a
 * wallet written directly into the store, then checks escrow, balance and payment state.
 */
package com.oblato.zozo.shifu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Color;

import com.oblato.zozo.activity.VoiceRecordActivity;
import com.oblato.zozo.activity.F8_5_PayActivity;
import com.oblato.zozo.activity.shifu.H0_MainActivity;
import com.oblato.zozo.activity.shifu.H1_1_PublishActivity_;
import com.oblato.zozo.common.photopick.PhotoPickActivity;
import com.oblato.zozo.host.AppHost;
import com.oblato.zozo.host.HostApp;
import com.oblato.zozo.host.ImPeer;
import com.oblato.zozo.host.Users;
import com.oblato.zozo.model.Login;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/** An order published in H1_1_PublishActivity with a photo, a voice, a place and dates; the nearby worker gets the IM notice. */
@RunWith(RobolectricTestRunner.class)
public class ShifuPublishTest {
    @Test
    public void anOrderIsPublishedAndTheNearbyWorkerIsTold() throws Exception {
        // The near worker sits within a few hundred metres of the place picked in place(), the far
        // one several degrees of latitude away, so only the near one should match the nearby
        // search and get the notice.
        ImPeer near = worker("13800001222", "周师傅", 31.2310, 121.4750);
        ImPeer far = worker("13800001223", "吴师傅", 39.9087, 116.3975);
        Users.register("13800001221", "郑老板", "secret");
        AppHost host = new AppHost();
        // The gallery holds this one grey picture, which the photo picker offers later as the
        // cover.
        host.addToGallery(AppHost.picture("tap.jpg", AppHost.jpeg(160, 120, Color.GRAY)));
        Orders.enter(host, "13800001221");
        host.menu("action_new");
        assertTrue(host.waitFor(H1_1_PublishActivity_.class, 5000));

        host.type("titlevalue", "换卫生间水龙头");
        host.click("servicetype");
        host.clickText("维修保养");
        host.clickText("水电维修");
        // Confirms the service type; the pair picked here is expected back as service 301.
        host.menu("submit");
        host.type("moneyvalue", "350");
        host.microphone(440);
        host.click("startrecord");
        assertTrue(host.top() instanceof VoiceRecordActivity);
        host.click("btnRecord");
        // Holds the record button for about 1.9 seconds of wall-clock time before the second click
        // stops it; runUntil keeps the host running meanwhile.
        long end = System.currentTimeMillis() + 1900;
        host.runUntil(() -> System.currentTimeMillis() > end, 60000);
        host.click("btnRecord");
        assertTrue(host.waitFor(H1_1_PublishActivity_.class, 10000));

        place(host);
        // The search result dialog must report exactly one worker found; the host's screen dump is
        // the failure message.
        assertTrue(host.describe(), host.runUntil(() -> host.describe().contains("搜索到1人"), 10000));
        host.dialogButton(DialogInterface.BUTTON_POSITIVE);

        host.click("maxapply");
        // Picks the first entry of the apply limit wheel, which the later check expects to give an
        // apply limit of 5.
        host.wheel(0, 0);
        host.clickText("确定");
        date(host, "starttime", 2);
        date(host, "endtime", 3);
        date(host, "qiangendtime", 1);
        // Creates the invoice profile straight through the API with the logged-in session, so the
        // list opened below already holds it without the add form.
        Users.post("jxapi/fapiao.php", "type", "addfapiao", "globalkey", "" + Login.instance().globalkey, "session", Login.instance().websession,
                "comname", "郑氏公司", "swdjhao", "91310000123456789X", "bankcardno", "6222000011112222", "bankname", "工商银行",
                "office", "人民大道200号", "addr", "人民大道200号", "contact", "郑老板", "telphone", "021-12345678", "phone", "13800001221");
        host.click("fapiaosel");
        // Picks the second entry of the invoice-need wheel; once confirmed and after a short run,
        // the fapiao row leads to the profile list.
        host.wheel(0, 1);
        host.clickText("确定");
        host.run(500);
        host.click("fapiao");
        host.runUntil(() -> host.describe().contains("郑氏公司"), 5000);
        host.clickText("郑氏公司");
        // The first grid cell opens the photo picker, and cell 1 in the picker chooses the gallery
        // picture.
        host.clickItemAt("gridView", 0);
        assertTrue(host.waitFor(PhotoPickActivity.class, 5000));
        host.clickItemAt("gridView", 1);
        host.menu("action_pick_done");
        assertTrue(host.waitFor(H1_1_PublishActivity_.class, 5000));
        host.menu("submit");
        // The publish screen closing is the sign that the submit went through.
        assertTrue(host.describe(), host.runUntil(() -> host.find(H1_1_PublishActivity_.class) == null, 15000));

        JSONObject o = order("换卫生间水龙头");
        assertEquals("换卫生间水龙头", o.getString("title"));
        assertEquals(301, o.getInt("service"));
        assertEquals(350, o.getDouble("price"), 0);
        assertEquals(5, o.getInt("applylimit"));
        assertEquals("上海市 黄浦区", o.getString("citystring"));
        // The apply end, start and end were set one, two and three days ahead, so the stored times
        // must rise in that order.
        assertTrue(o.getLong("applyendtime") < o.getLong("starttime") && o.getLong("starttime") < o.getLong("endtime"));
        assertEquals("郑氏公司", new JSONObject(o.getString("fapiao")).getString("comname"));
        assertEquals(21, new JSONObject(o.getString("doc")).getDouble("fapiaov"), 0);   // 6 % of the price
        // The cover picture and the voice recording must each exist as a file under
        // resource/hangye, named by the order's fields.
        assertTrue(HostApp.server().store().file("resource/hangye", o.getString("cover")).isFile());
        assertTrue(HostApp.server().store().file("resource/hangye", o.getString("voice")).isFile());
        // The notice arrives as an 'M' frame whose text is an 'l' marker followed by JSON with the
        // order id in d and the title in t.
        ImPeer.Frame got = near.await(host, 'M', 10000);
        assertEquals('l', got.text.charAt(0));
        JSONObject notice = new JSONObject(got.text.substring(1));
        assertEquals(o.getInt("tid"), notice.getInt("d"));
        assertEquals("换卫生间水龙头", notice.getString("t"));
        assertNull(far.take('M'));
    }

    /** Right after publishing, the deposit is offered and paid into escrow from the wallet (F8_5_PayActivity). */
    @Test
    public void theDepositOfANewOrderIsPaidFromTheWallet() throws Exception {
        ImPeer me = ImPeer.register("13800001225", "郑老板", "secret");
        // Stores the pay password as a double MD5 hash with a fixed suffix; the later payment with
        // pay123 relies on this stored form.
        me.post("jxapi/pay.php", "type", "modipwd", "password", Users.md5(Users.md5("pay123") + "YOUR_PASSWORD_SALT"));
        synchronized (HostApp.server().store()) {   // the balance (the top-up is tested in WalletTest)
            HostApp.server().store().put("wallets", me.gk, new JSONObject().put("usable", 50000L).put("frozen", 0L).put("taskfrozen", 0L));
        }
        AppHost host = new AppHost();
        Orders.enter(host, "13800001225");
        host.menu("action_new");
        host.type("titlevalue", "装一台空调");
        host.click("servicetype");
        host.clickText("安装施工");
        host.clickText("空调安装");
        host.menu("submit");
        host.type("moneyvalue", "300");
        host.click("desc");
        host.type("editview", "三楼，1.5匹");
        host.menu("submit");
        place(host);
        host.dialogButton(DialogInterface.BUTTON_POSITIVE);   // nobody around
        host.click("maxapply");
        host.wheel(0, 1);
        host.clickText("确定");
        date(host, "starttime", 2);
        date(host, "endtime", 3);
        date(host, "qiangendtime", 1);
        host.menu("submit");
        assertTrue(host.describe(), host.runUntil(() -> host.find(H1_1_PublishActivity_.class) == null, 15000));
        int tid = order("装一台空调").getInt("tid");

        host.dialogButton(DialogInterface.BUTTON_POSITIVE);   // pay the deposit now
        host.click("okbtn");
        assertTrue(host.waitFor(F8_5_PayActivity.class, 5000));
        host.click("payButton");
        host.type("pwdinputvalue", "pay123");
        host.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.describe(), host.runUntil(() -> host.top() instanceof H0_MainActivity, 5000));
        // Amounts are in hundredths of the price unit: the 300 price becomes 30000 in escrow,
        // leaving 50000 − 30000 = 20000 usable.
        assertEquals(30000, HostApp.server().store().row("escrows", tid).getLong("money"));
        assertEquals(20000, HostApp.server().store().row("wallets", me.gk).getLong("usable"));
        assertEquals(20, Users.post("jxapi/shifuz.php", "type", "getdetail", "globalkey", "" + me.gk, "session", Login.instance().websession, "tid", "" + tid).getJSONObject("detail").getInt("moneystatus"));
        assertTrue(host.describe(), host.describe().contains(host.app.getString(com.oblato.zozo.R.string.shifu_money_frozen)));
    }

    /**
     * Returns the first stored order with this title; get() throws and fails the test when none
     * matches, so titles must differ within a run.
     */
    static JSONObject order(String title) {
        return HostApp.server().store().rows("shifuorders").stream().filter(o -> title.equals(o.optString("title"))).findFirst().get();
    }

    /** The place row: a place chosen in the picker. */
    static void place(AppHost host) {
        host.click("city");
        // The city 上海市 and district 黄浦区 chosen here are what the first test expects back as the
        // stored citystring.
        host.pickPlace(31.2304, 121.4737, "上海市", "上海市", "黄浦区", "人民大道200号");
        host.run(1000);
    }

    /**
     * Stores the worker's position with hidepos 0 so the nearby search can see it, then connects
     * it to IM so frames sent to it can be awaited.
     */
    static ImPeer worker(String phone, String name, double lat, double lon) throws Exception {
        ImPeer p = ImPeer.register(phone, name, "pw");
        p.post("jxapi/lbs.php", "type", "setpos", "latitude", "" + lat, "longitude", "" + lon, "sex", "0", "hidepos", "0");
        return p.connect();
    }

    /** Taps the time row, sets the picker to days from now, and confirms. */
    static void date(AppHost host, String row, int days) {
        host.click(row);
        // Calendar.getInstance gives the current time, so offsets in days keep the dates in the
        // future and in order whenever the test runs.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        host.date(c);
        host.dialogButton(DialogInterface.BUTTON_POSITIVE);
    }
}
