package com.oblato.zozo.shifu;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;

import com.oblato.zozo.activity.shifu.H0_MainActivity;
import com.oblato.zozo.host.AppHost;
import com.oblato.zozo.host.ImPeer;
import com.oblato.zozo.host.Users;

import org.json.JSONObject;

/** The order market as other phones use it (shifu.php), and the way into it from the start. */
final class Orders {
    private Orders() {
    }

    /** p publishes an open order of service sid (deadline tomorrow, at most 5 applicants) at a place in Shanghai; returns its tid. */
    static int publish(ImPeer p, String title, int sid, int price) {
        long now = System.currentTimeMillis() / 1000;
        JSONObject r = p.post("jxapi/shifu.php", "type", "publish", "hangye", "0", "title", title, "cover", "", "area", "802", "area2", "0",
                "service", "" + sid, "settlement", "1", "starttime", "" + (now + 2 * 86400), "endtime", "" + (now + 3 * 86400),
                "applyendtime", "" + (now + 86400), "applylimit", "5", "price", "" + price, "latitude", "31.23", "longitude", "121.47",
                "addr", "人民大道200号", "citystring", "上海市 黄浦区", "content", title + "，请带工具", "doc", "{\"telephone\":\"13900000000\"}");
        assertEquals(r.toString(), 1, r.optInt("status"));
        return r.optInt("data");
    }

    /** shifu.php type with kv, as the phone with that global key and session. */
    static JSONObject post(long gk, String session, String type, String... kv) {
        String[] all = new String[kv.length + 6];
        System.arraycopy(new String[] {"type", type, "globalkey", "" + gk, "session", session}, 0, all, 0, 6);
        System.arraycopy(kv, 0, all, 6, kv.length);
        return Users.post("jxapi/shifu.php", all);
    }

    /** From the start: logs in, Home tab → 找师傅, accepts the terms (first time) and leaves verification for later. */
    static void enter(AppHost host, String phone) {
        Users.login(host, phone, "secret");
        host.click("tab_home");
        host.clickText("找师傅");
        if (!(host.top() instanceof H0_MainActivity)) {
            host.menu("action_accept");
            host.dialogButton(DialogInterface.BUTTON_NEGATIVE);
        }
    }
}
