package com.oblato.zozo.home;

import com.oblato.zozo.host.HostApp;
import com.oblato.zozo.host.Users;

import org.json.JSONObject;

import zozoserver.Store;

/**
 * Test data for the home tab: other phones' accounts at a position (registered and reported through the
 * server's register.php and lbs.php), and companies, goods and users' supply/need tags written straight into
 * the server's store (companies are made by the company screens, and the app has no screen that posts goods).
 */
final class HomeData {
    private HomeData() {
    }

    /** Another phone registers and reports its position; its supply/need tags are set in the store. Returns its global key. */
    static long person(String phone, String name, int sex, double lat, double lon, String supplys, String needs) {
        JSONObject r = Users.post("jxapi/register.php", "type", "register", "phone", phone, "name", name,
                "password", Users.loginHash("pw"), "sex", "" + sex, "area", "0", "devid", "phone-" + phone, "devtype", "2", "logintype", "2");
        long gk = r.optLong("globalkey");
        Users.post("jxapi/lbs.php", "type", "setpos", "globalkey", "" + gk, "session", r.optString("session"),
                "latitude", "" + lat, "longitude", "" + lon, "sex", "" + sex, "hidepos", "0");
        tags(gk, supplys, needs);
        return gk;
    }

    /** The user was last seen secondsAgo (as if its last setpos came then). */
    static void seen(long gk, long secondsAgo) throws Exception {
        Store store = HostApp.server().store();
        synchronized (store) {
            HostApp.server().accounts().byGlobalkey(gk).getJSONObject("basic").put("date", Store.now() - secondsAgo);
            store.changed();
        }
    }

    /** A user's supply and need tags (lists joined by "}@$"). */
    static void tags(long gk, String supplys, String needs) {
        Store store = HostApp.server().store();
        synchronized (store) {
            JSONObject u = HostApp.server().accounts().byGlobalkey(gk).optJSONObject("basic");
            try {
                u.put("supplys", supplys).put("needs", needs);
            } catch (org.json.JSONException e) {
                throw new IllegalStateException(e);
            }
            store.changed();
        }
    }

    /** A company at a position (test data: the company's basic record, as zqiye.php's combasic). */
    static void company(long comid, String name, double lat, double lon, String supplys, String needs, String descr) throws Exception {
        JSONObject c = new JSONObject().put("comid", comid).put("comname", name).put("latitude", lat).put("longitude", lon)
                .put("status", 0).put("hangye", 0).put("supplys", supplys).put("needs", needs).put("descr", descr)
                .put("office", "人民大道200号").put("telphone", "021-12345678");
        Store store = HostApp.server().store();
        synchronized (store) {
            store.put("companies", comid, c);
        }
    }

    /** A goods post of poster at a position (test data); returns its id. */
    static long goods(long poster, String title, String descr, double lat, double lon) throws Exception {
        Store store = HostApp.server().store();
        synchronized (store) {
            long sjid = store.nextId("sjid", 1);
            store.put("goods", sjid, new JSONObject().put("sjid", sjid).put("comid", 0).put("status", 0).put("hangye", 0)
                    .put("latitude", lat).put("longitude", lon).put("title", title).put("descr", descr).put("pic", "")
                    .put("globalkey", poster).put("date", Store.now()));
            return sjid;
        }
    }

    /** The program's start again (Start in a new JVM) on the saved storage, typing commands; the last screen it showed. */
    static String restart(java.io.File storage, java.io.File dir, String commands) throws Exception {
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "-Djava.library.path=" + System.getProperty("java.library.path"), "-Drobolectric.usePreinstrumentedJars=false",
                "-Dzozo.host.storage=" + storage, "-Dzozo.server=" + System.getProperty("zozo.server"), com.oblato.zozo.host.Start.class.getName())
                .directory(dir).redirectErrorStream(true).start();
        p.getOutputStream().write(commands.getBytes("UTF-8"));
        p.getOutputStream().close();
        String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
        org.junit.Assert.assertEquals(out, 0, p.waitFor());
        return out.substring(out.lastIndexOf("screen: "));
    }
}
