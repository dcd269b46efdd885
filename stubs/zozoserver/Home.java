/*
 * Stand-in for the app's backend (part of the replacement server in this package): the home and
 * position area. lbs.php (setpos, sethidepos) keeps each user's position, last-seen time and map
 * visibility. lbsz.php (gzip) answers from the stored positions of accounts, companies and goods,
 * nearest to the position sent first: findcom, findperson (sex and seen-since filters, radius in
 * metres), findperson2 (the map's people), findshangji (goods, keyword), pipei2 (smart match).
 * comppz.php (gzip) answers the home page (firstpage: nearest companies, people and goods plus the
 * smart matches) and findshangji without a position. comd.php answers a company's page as HTML.
 *
 * Companies are the table "companies" that Company (qiye.php) keeps (comid -> the company's basic
 * record, keys as zqiye.php's combasic: comid, comname, longitude, latitude, status, hangye,
 * supplys, needs, descr, office, contact, telphone, email, website). Goods are the table "goods" (sjid -> sjid, comid, status,
 * hangye, longitude, latitude, title, descr, pic, globalkey of the poster, date); the poster's
 * name, avatar, company and job are added from the account when answering. Supply and need tags
 * are lists joined by "}@$".
 *
 * Smart match: a person, company or goods post matches the caller when one of its supply tags is
 * one of the caller's needs, one of its need tags one of the caller's supplies (for goods: a need
 * of the caller named in its title or text), or it is in the caller's industry. Most shared tags
 * first, then nearest. "lastid" numbers the batches of company and goods matches sent to the
 * caller: a request with the caller's current lastid gets only the companies and goods not sent
 * before (with a new lastid), any other lastid gets them all again. People come every time.
 */
package zozoserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Home implements Area {

    static final String T_COMPANIES = "companies";
    static final String T_GOODS = "goods";
    private static final String T_PIPEI = "pipei";
    private static final String TAG_SEPARATOR = "}@$";
    /** Rows a page of findcom / findperson / findshangji. */
    private static final int PAGE = 20;
    /** Rows of each kind on the home page and in a smart-match reply. */
    private static final int FIRSTPAGE_ROWS = 20;

    private final ZozoServer server;
    private final Store store;

    Home(ZozoServer server) {
        this.server = server;
        this.store = server.store();
    }

    @Override
    public void mount(ZozoServer s) {
        s.route("jxapi/lbs.php", false, this);
        s.route("jxapi/lbsz.php", true, this);
        s.route("jxapi/comppz.php", true, this);
        s.route("jxapi/comd.php", false, this);
    }

    @Override
    public JSONObject handle(String endpoint, Req req) throws JSONException {
        String type = req.str("type");
        if (endpoint.equals("jxapi/comd.php")) {
            return companyPage(req);
        }
        JSONObject me = server.accounts().auth(req);
        if (endpoint.equals("jxapi/lbs.php")) {
            if (type.equals("setpos")) {
                return me == null ? ZozoServer.status(Accounts.SESSION_ERROR) : setPos(me, req);
            }
            if (type.equals("sethidepos")) {
                return me == null ? ZozoServer.status(Accounts.SESSION_ERROR) : setHidePos(me, req);
            }
        } else if (endpoint.equals("jxapi/lbsz.php")) {
            if (type.equals("findshifu")) {
                return Shifu.findShifu(server, req);
            }
            if (type.equals("findcom") || type.equals("findperson") || type.equals("findperson2")
                    || type.equals("findshangji") || type.equals("pipei2")) {
                if (me == null) {
                    return ZozoServer.status(Accounts.SESSION_ERROR);
                }
                double lat = req.dbl("latitude");
                double lon = req.dbl("longitude");
                JSONObject r = ZozoServer.status(Accounts.OK);
                if (type.equals("findcom")) {
                    r.put("data", page(companies(lat, lon), req.num("page")));
                } else if (type.equals("findperson")) {
                    r.put("data", page(people(me, lat, lon, req.num("sex"), req.lng("date"), req.dbl("radius"), false), req.num("page")));
                } else if (type.equals("findperson2")) {
                    r.put("data", new JSONArray(people(me, lat, lon, 2, req.lng("date"), 0, true)));
                } else if (type.equals("findshangji")) {
                    r.put("data", page(goods(lat, lon, true, req.str("keyword")), req.num("page")));
                } else {
                    pipei(me, lat, lon, req.num("lastid"), r);
                }
                return r;
            }
        } else if (endpoint.equals("jxapi/comppz.php")) {
            if (type.equals("firstpage")) {
                return me == null ? ZozoServer.status(Accounts.SESSION_ERROR) : firstPage(me, req);
            }
            if (type.equals("findshangji")) {
                if (me == null) {
                    return ZozoServer.status(Accounts.SESSION_ERROR);
                }
                JSONObject r = ZozoServer.status(Accounts.OK);
                r.put("data", page(goods(0, 0, false, req.str("keyword")), req.num("page")));
                return r;
            }
        }
        throw new ZozoServer.NotFound(endpoint + " type=" + type);
    }

    // ---------------------------------------------------------------- lbs.php

    /** type=setpos, longitude, latitude, sex, hidepos (1/0): the user's position now. */
    private JSONObject setPos(JSONObject a, Req req) throws JSONException {
        JSONObject u = Accounts.basic(a);
        u.put("latitude", req.dbl("latitude"));
        u.put("longitude", req.dbl("longitude"));
        u.put("date", Store.now());
        if (req.has("hidepos")) {
            a.put("hidepos", req.flag("hidepos"));
        }
        store.changed();
        return ZozoServer.status(Accounts.OK);
    }

    /** type=sethidepos, hidepos (1/true hide, 0/false show). */
    private JSONObject setHidePos(JSONObject a, Req req) throws JSONException {
        a.put("hidepos", req.flag("hidepos"));
        store.changed();
        return ZozoServer.status(Accounts.OK);
    }

    // ---------------------------------------------------------------- comppz.php

    /**
     * type=firstpage, longitude, latitude, cityid, lastid: header[] (ads: none are kept), com[],
     * data[] (people seen in the last three days), goods[], nearest first, and the smart matches
     * (pipei[], lastid).
     */
    private JSONObject firstPage(JSONObject me, Req req) throws JSONException {
        double lat = req.dbl("latitude");
        double lon = req.dbl("longitude");
        JSONObject r = ZozoServer.status(Accounts.OK);
        r.put("header", new JSONArray());
        r.put("com", page(companies(lat, lon), 1));
        r.put("data", page(people(me, lat, lon, 2, Store.now() - 3 * 86400, 0, false), 1));
        r.put("goods", page(goods(lat, lon, true, ""), 1));
        pipei(me, lat, lon, req.num("lastid"), r);
        return r;
    }

    // ---------------------------------------------------------------- comd.php

    /** comid: the company's page, an HTML fragment (the app puts it into its company.html). */
    private JSONObject companyPage(Req req) throws JSONException {
        JSONObject c = server.accounts().auth(req) == null ? null : store.row(T_COMPANIES, req.lng("comid"));
        if (c == null) {
            return ZozoServer.html("");
        }
        StringBuilder sb = new StringBuilder();
        sb.append("<h2>").append(esc(c.optString("comname"))).append("</h2>\n");
        if (c.optString("descr").length() > 0) {
            sb.append("<p>").append(esc(c.optString("descr"))).append("</p>\n");
        }
        sb.append("<table>\n");
        row(sb, "供应", tags(c.optString("supplys")).toString().replaceAll("^\\[|\\]$", ""));
        row(sb, "需求", tags(c.optString("needs")).toString().replaceAll("^\\[|\\]$", ""));
        row(sb, "地址", c.optString("office"));
        row(sb, "联系人", c.optString("contact"));
        row(sb, "电话", c.optString("telphone"));
        row(sb, "邮箱", c.optString("email"));
        row(sb, "网站", c.optString("website"));
        sb.append("</table>\n");
        return ZozoServer.html(sb.toString());
    }

    private static void row(StringBuilder sb, String label, String value) {
        if (value.length() > 0) {
            sb.append("<tr><th>").append(label).append("</th><td>").append(esc(value)).append("</td></tr>\n");
        }
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---------------------------------------------------------------- lists

    /** Companies with a known position, nearest first (company-item keys). */
    private List<JSONObject> companies(double lat, double lon) throws JSONException {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject c : store.rows(T_COMPANIES)) {
            if (placed(c)) {
                list.add(companyItem(c, lat, lon));
            }
        }
        return nearestFirst(list);
    }

    /**
     * People who showed a position since date (unix s) and do not hide it, within radius metres
     * (0: any), of sex (0 male, 1 female, 2 all), nearest first. forMap: the map's keys.
     */
    private List<JSONObject> people(JSONObject me, double lat, double lon, int sex, long date, double radius, boolean forMap)
            throws JSONException {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject a : store.rows("accounts")) {
            JSONObject u = Accounts.basic(a);
            if (u == null || a.optBoolean("hidepos") || !placed(u) || u.optLong("date") < date
                    || (sex != 2 && u.optInt("sex") != sex)) {
                continue;
            }
            JSONObject p = personItem(u, lat, lon, forMap);
            if (radius <= 0 || p.optDouble("distance") <= radius) {
                list.add(p);
            }
        }
        return nearestFirst(list);
    }

    /**
     * Goods whose title, text or company names the keyword ("" = all): nearest first when
     * byDistance, else newest first.
     */
    private List<JSONObject> goods(double lat, double lon, boolean byDistance, String keyword) throws JSONException {
        String k = keyword.toLowerCase();
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject g : store.rows(T_GOODS)) {
            JSONObject item = goodsItem(g, lat, lon);
            String text = (item.optString("title") + "\n" + item.optString("descr") + "\n" + item.optString("comname")).toLowerCase();
            if (k.length() == 0 || text.contains(k)) {
                list.add(item);
            }
        }
        if (byDistance) {
            return nearestFirst(list);
        }
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject x, JSONObject y) {
                return Long.compare(y.optLong("date"), x.optLong("date"));
            }
        });
        return list;
    }

    private JSONObject companyItem(JSONObject c, double lat, double lon) throws JSONException {
        JSONObject o = new JSONObject();
        for (String k : new String[] {"comid", "comname", "longitude", "latitude", "status", "supplys", "needs", "descr"}) {
            o.put(k, c.opt(k) == null ? "" : c.opt(k));
        }
        o.put("distance", distance(lat, lon, c));
        return o;
    }

    private JSONObject personItem(JSONObject u, double lat, double lon, boolean forMap) throws JSONException {
        JSONObject o = new JSONObject();
        String[] keys = forMap ? new String[] {"globalkey", "avatar", "supplys", "needs", "longitude", "latitude", "sex", "date"}
                : new String[] {"globalkey", "name", "sign", "avatar", "job", "comname", "longitude", "latitude", "sex", "date", "birth"};
        for (String k : keys) {
            o.put(k, u.opt(k) == null ? "" : u.opt(k));
        }
        o.put("distance", distance(lat, lon, u));
        return o;
    }

    private JSONObject goodsItem(JSONObject g, double lat, double lon) throws JSONException {
        JSONObject o = new JSONObject(g.toString());
        JSONObject poster = server.accounts().byGlobalkey(g.optLong("globalkey"));
        JSONObject u = poster == null ? new JSONObject() : Accounts.basic(poster);
        o.put("name", u.optString("name"));
        o.put("avatar", u.optString("avatar"));
        o.put("job", u.optString("job"));
        if (o.optString("comname").length() == 0) {
            JSONObject c = store.row(T_COMPANIES, g.optLong("comid"));
            o.put("comname", c != null ? c.optString("comname") : u.optString("comname"));
        }
        o.put("distance", distance(lat, lon, g));
        return o;
    }

    // ---------------------------------------------------------------- smart match

    /** Puts pipei[] (type 1 company, 2 person, 3 goods) and lastid for the caller into r. */
    private void pipei(JSONObject me, double lat, double lon, int lastid, JSONObject r) throws JSONException {
        JSONObject u = Accounts.basic(me);
        long gk = me.optLong("globalkey");
        Set<String> supplys = tags(u.optString("supplys"));
        Set<String> needs = tags(u.optString("needs"));
        int hangye = u.optInt("hangye");

        List<JSONObject> people = new ArrayList<JSONObject>();
        for (JSONObject p : people(me, lat, lon, 2, 0, 0, false)) {
            JSONObject v = Accounts.basic(server.accounts().byGlobalkey(p.optLong("globalkey")));
            int score = score(supplys, needs, hangye, v);
            if (p.optLong("globalkey") != gk && score > 0) {
                people.add(p.put("type", 2).put("score", score));
            }
        }
        List<JSONObject> others = new ArrayList<JSONObject>();
        for (JSONObject c : companies(lat, lon)) {
            int score = score(supplys, needs, hangye, store.row(T_COMPANIES, c.optLong("comid")));
            if (c.optLong("comid") != u.optLong("comid") && score > 0) {
                others.add(c.put("type", 1).put("score", score));
            }
        }
        for (JSONObject g : goods(lat, lon, true, "")) {
            int score = g.optInt("hangye") > 0 && g.optInt("hangye") == hangye ? 1 : 0;
            String text = g.optString("title") + "\n" + g.optString("descr");
            for (String n : needs) {
                if (text.toLowerCase().contains(n)) {
                    score++;
                }
            }
            if (g.optLong("globalkey") != gk && score > 0) {
                others.add(g.put("type", 3).put("score", score));
            }
        }

        JSONObject rec = store.row(T_PIPEI, gk);
        if (rec == null) {
            rec = new JSONObject().put("lastid", 0).put("sent", new JSONArray());
        }
        Set<String> sent = new HashSet<String>();
        if (rec.optInt("lastid") == lastid) {
            JSONArray s = rec.optJSONArray("sent");
            for (int i = 0; s != null && i < s.length(); i++) {
                sent.add(s.optString(i));
            }
        }
        List<JSONObject> fresh = new ArrayList<JSONObject>();
        for (JSONObject o : bestFirst(others)) {
            String key = o.optInt("type") == 1 ? "e." + o.optLong("comid") : "g." + o.optLong("sjid");
            if (!sent.contains(key) && fresh.size() < FIRSTPAGE_ROWS) {
                fresh.add(o);
                sent.add(key);
            }
        }
        if (fresh.size() > 0) {
            rec.put("lastid", store.nextId("pipeibatch", 1));
            rec.put("sent", new JSONArray(sent));
            store.put(T_PIPEI, gk, rec);
        }
        JSONArray out = new JSONArray();
        List<JSONObject> best = bestFirst(people);
        for (JSONObject o : best.subList(0, Math.min(FIRSTPAGE_ROWS, best.size()))) {
            out.put(o);
        }
        for (JSONObject o : fresh) {
            out.put(o);
        }
        r.put("pipei", out);
        r.put("lastid", rec.optInt("lastid"));
    }

    /** Shared tags (its supplies in my needs, its needs in my supplies) plus 1 for my industry. */
    private static int score(Set<String> supplys, Set<String> needs, int hangye, JSONObject other) {
        if (other == null) {
            return 0;
        }
        int score = hangye > 0 && other.optInt("hangye") == hangye ? 1 : 0;
        for (String s : tags(other.optString("supplys"))) {
            if (needs.contains(s)) {
                score++;
            }
        }
        for (String n : tags(other.optString("needs"))) {
            if (supplys.contains(n)) {
                score++;
            }
        }
        return score;
    }

    /** The tags of a "}@$"-joined list, trimmed and lower case. */
    static Set<String> tags(String joined) {
        Set<String> set = new java.util.LinkedHashSet<String>();
        for (String t : joined.split(java.util.regex.Pattern.quote(TAG_SEPARATOR))) {
            if (t.trim().length() > 0) {
                set.add(t.trim().toLowerCase());
            }
        }
        return set;
    }

    // ---------------------------------------------------------------- helpers

    private static boolean placed(JSONObject o) {
        return o.optDouble("latitude", 0) != 0 || o.optDouble("longitude", 0) != 0;
    }

    /** Metres between (lat, lon) and o's position (great circle). */
    static double distance(double lat, double lon, JSONObject o) {
        double r = 6371000;
        double p1 = Math.toRadians(lat);
        double p2 = Math.toRadians(o.optDouble("latitude", 0));
        double dp = p2 - p1;
        double dl = Math.toRadians(o.optDouble("longitude", 0) - lon);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return Math.round(2 * r * Math.asin(Math.min(1, Math.sqrt(h))));
    }

    private static List<JSONObject> nearestFirst(List<JSONObject> list) {
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject x, JSONObject y) {
                return Double.compare(x.optDouble("distance"), y.optDouble("distance"));
            }
        });
        return list;
    }

    /** Most shared tags first, then nearest (the sort is stable on a nearest-first list). */
    private static List<JSONObject> bestFirst(List<JSONObject> list) {
        List<JSONObject> l = new ArrayList<JSONObject>(nearestFirst(list));
        Collections.sort(l, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject x, JSONObject y) {
                return Integer.compare(y.optInt("score"), x.optInt("score"));
            }
        });
        return l;
    }

    /** Rows of 1-based page (20 a page; page < 1 reads as 1). */
    private static JSONArray page(List<JSONObject> list, int page) {
        JSONArray a = new JSONArray();
        int from = (Math.max(page, 1) - 1) * PAGE;
        for (int i = from; i < list.size() && i < from + PAGE; i++) {
            a.put(list.get(i));
        }
        return a;
    }
}
