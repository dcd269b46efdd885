/*
 * Stand-in for the app's backend (part of the replacement server in this package): the people
 * side of the shifu (service-order) module, answered for Shifu's shifu.php/shifuz.php: ratings
 * between the two sides of an order (appraise, getappraise), a worker's profile and grade
 * (getperson) and the verifications (updateperson, updatecom, updateservice; "renzhen" gives Shifu
 * the caller's record for getqiangdanlist). Its own endpoints:
 * uphyzs.php keeps a verification picture as resource/zhengshu/<name>, and jxapi/questions.html
 * is the FAQ page.
 *
 * A submitted verification waits for the makers' review (review(), which only the stand-in's
 * reviewer role calls; in tests, the test): its code becomes 2 (in review) until then. A
 * rating needs an order in Shifu.T_ORDERS between the two (publisher globalkey, worker globalkeyb)
 * that is paid (status 100) and not yet rated by the rater; the order then moves on: A rated
 * 210, B rated 220, both 230. Grade points (jifen): 100 per finished order and 10 per star
 * received; level 1..5 at 1000/5000/10000/15000 points, as the app's grade screens count them.
 */
package zozoserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ShifuPeople implements Area {

    /* Verifications: globalkey -> bpersonv, bcomv, bservicev, personv{}, comv{}, servicev{} (getperson's data keys). */
    static final String T_VERIFY = "shifverify";
    /* Ratings: aid -> aid, tid, globalkey (rater), friendgk (rated), msg, star1..star4, pic, time. */
    static final String T_APPRAISE = "shifappraise";

    static final String ZHENGSHU = "resource/zhengshu";
    /** Comments in one getappraise page. */
    static final int PAGE = 10;
    static final int V_IN_REVIEW = 2;
    // order statuses (Shifu.status in the app)
    static final int PAID = 100;
    static final int A_RATED = 210;
    static final int B_RATED = 220;
    static final int BOTH_RATED = 230;

    private final ZozoServer server;
    private final Store store;

    ShifuPeople(ZozoServer server) {
        this.server = server;
        this.store = server.store();
    }

    @Override
    public void mount(ZozoServer s) {
        s.route("jxapi/uphyzs.php", false, this);
        s.route("jxapi/questions.html", false, this);
    }

    /**
     * questions.html: the FAQ page (GET, no login). uphyzs.php: auth, upfile (a JPEG, PNG or GIF);
     * status 1 and data = its name under resource/zhengshu, 0 for anything else.
     */
    @Override
    public JSONObject handle(String endpoint, Req req) throws JSONException {
        if (endpoint.equals("jxapi/questions.html")) {
            return ZozoServer.html("<html><head><meta charset=\"utf-8\"><title>常见问题</title></head><body>"
                    + "<h3>如何接单？</h3><p>完成认证后，在订单列表中点“马上抢”，发布人从抢单人中选定师傅。</p>"
                    + "<h3>钱款何时到账？</h3><p>发布人验收合格并付款后，托管的钱款转入师傅的钱包。</p>"
                    + "<h3>如何评价？</h3><p>订单付款后，双方可在订单详情中互相评价。</p></body></html>");
        }
        JSONObject a = server.accounts().auth(req);
        if (a == null) {
            return ZozoServer.status(Accounts.SESSION_ERROR);
        }
        Req.Upload up = req.files.get("upfile");
        String ext = up == null ? null : Media.pictureExt(up.data);
        if (ext == null) {
            return ZozoServer.status(Accounts.BAD_REQUEST);
        }
        String name = a.optLong("globalkey") + "_" + store.nextId("zhengshu", 1) + ext;
        try {
            store.writeFile(ZHENGSHU, name, up.data);
        } catch (IOException e) {
            server.log("verification picture not saved: " + e);
            return ZozoServer.status(Accounts.BAD_REQUEST);
        }
        return ZozoServer.status(Accounts.OK).put("data", name);
    }

    /** The answer to type, or null for a type this part does not know. */
    JSONObject answer(String type, Req req) throws JSONException {
        if (!type.equals("renzhen") && !type.equals("getperson") && !type.equals("getappraise") && !type.equals("appraise")
                && !type.equals("updateperson") && !type.equals("updatecom") && !type.equals("updateservice")) {
            return null;
        }
        JSONObject a = server.accounts().auth(req);
        if (a == null) {
            return ZozoServer.status(Accounts.SESSION_ERROR);
        }
        long gk = a.optLong("globalkey");
        if (type.equals("renzhen")) {
            return verification(gk);
        }
        if (type.equals("getperson")) {
            return person(req.lng("friendgk"));
        }
        if (type.equals("getappraise")) {
            return appraisals(req.lng("friendgk"), req.num("appraise"), req.num("aid"));
        }
        if (type.equals("appraise")) {
            return appraise(gk, req);
        }
        return verify(gk, type, req);
    }

    /**
     * The makers' review of gk's verification part ("person", "com" or "service"): its code
     * becomes code (1 verified, 0 refused, or the ShifuV.VSTATE_E* bits of the fields to mend),
     * and gk is told over IM (a message-center notice, 127: 'n' + {"i": info}).
     */
    public static void review(ZozoServer server, long gk, String part, int code, String info) throws JSONException {
        synchronized (server.store()) {
            new ShifuPeople(server).verification(gk).put("b" + part + "v", code);
            server.store().changed();
        }
        server.imServer().sendNotice(0, gk, (byte) 77, "n" + new JSONObject().put("i", info));
    }

    /** The verification record of gk (getperson's data), created when missing. */
    JSONObject verification(long gk) throws JSONException {
        JSONObject v = store.row(T_VERIFY, gk);
        if (v == null) {
            v = new JSONObject().put("bpersonv", 0).put("bcomv", 0).put("bservicev", 0);
            store.put(T_VERIFY, gk, v);
        }
        return v;
    }

    /** friendgk: data = verification, basic = name, counts, grade. 106 no such user. */
    private JSONObject person(long friendgk) throws JSONException {
        JSONObject acc = server.accounts().byGlobalkey(friendgk);
        if (acc == null) {
            return ZozoServer.status(Accounts.USER_NOT_FOUND);
        }
        JSONObject u = Accounts.basic(acc);
        JSONObject b = new JSONObject();
        b.put("globalkey", friendgk);
        b.put("name", u.optString("name"));
        b.put("sfname", trueName(friendgk));
        b.put("avatar", u.optString("avatar"));
        int[] kinds = new int[4];
        int stars = 0;
        for (JSONObject c : store.rows(T_APPRAISE)) {
            if (c.optLong("friendgk") == friendgk) {
                kinds[kind(c)]++;
                stars += c.optInt("star1") + c.optInt("star2");
            }
        }
        int done = 0;
        int cancelled = 0;
        for (JSONObject o : store.rows(Shifu.T_ORDERS)) {
            int st = o.optInt("status");
            boolean isA = o.optLong("globalkey") == friendgk;
            boolean isB = o.optLong("globalkeyb") == friendgk;
            if ((isA || isB) && st >= PAID && st < 310) {
                done++;
            } else if ((isA && (st == 310 || st == 330)) || (isB && (st == 320 || st == 340))) {
                cancelled++;
            }
        }
        int jifen = done * 100 + stars * 10;
        b.put("haoping", kinds[1]);
        b.put("zhongping", kinds[2]);
        b.put("chaping", kinds[3]);
        b.put("jifen", jifen);
        b.put("level", jifen < 1000 ? 1 : jifen < 5000 ? 2 : jifen < 10000 ? 3 : jifen < 15000 ? 4 : 5);
        b.put("completenum", done);
        b.put("cancelnum", cancelled);
        JSONObject r = ZozoServer.status(Accounts.OK);
        r.put("data", verification(friendgk));
        r.put("basic", b);
        return r;
    }

    /** The verified real name of gk (personal, else company), "" when none. */
    private String trueName(long gk) {
        JSONObject v = store.row(T_VERIFY, gk);
        if (v == null) {
            return "";
        }
        if (v.optInt("bpersonv") == 1) {
            return v.optJSONObject("personv").optString("truename");
        }
        return v.optInt("bcomv") == 1 ? v.optJSONObject("comv").optString("truename") : "";
    }

    /** 1 good (4-5 stars on average), 2 middle (2-3), 3 bad (1), as H3_2_1 names a rating. */
    private static int kind(JSONObject c) {
        int sum = c.optInt("star1") + c.optInt("star2");
        return sum >= 8 ? 1 : sum >= 4 ? 2 : 3;
    }

    /** friendgk, appraise (0 all, 1..3 one kind), aid (0 first page, else older than it): newest first. */
    private JSONObject appraisals(long friendgk, int appraise, int aid) throws JSONException {
        List<JSONObject> list = new ArrayList<JSONObject>();
        int[] kinds = new int[4];
        for (JSONObject c : store.rows(T_APPRAISE)) {
            if (c.optLong("friendgk") == friendgk) {
                kinds[kind(c)]++;
                if ((appraise == 0 || kind(c) == appraise) && (aid <= 0 || c.optInt("aid") < aid)) {
                    list.add(c);
                }
            }
        }
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject x, JSONObject y) {
                return Integer.compare(y.optInt("aid"), x.optInt("aid"));
            }
        });
        JSONArray data = new JSONArray();
        for (int i = 0; i < list.size() && i < PAGE; i++) {
            JSONObject c = list.get(i);
            JSONObject rater = Accounts.basic(server.accounts().byGlobalkey(c.optLong("globalkey")));
            JSONObject o = new JSONObject();
            for (String k : new String[] {"aid", "globalkey", "pic", "msg", "star1", "star2", "time"}) {
                o.put(k, c.get(k));
            }
            o.put("name", rater.optString("name"));
            o.put("sfname", trueName(c.optLong("globalkey")));
            o.put("avatar", rater.optString("avatar"));
            data.put(o);
        }
        JSONObject r = ZozoServer.status(Accounts.OK);
        r.put("haoping", kinds[1]);
        r.put("zhongping", kinds[2]);
        r.put("chaping", kinds[3]);
        r.put("data", data);
        return r;
    }

    /**
     * friendgk, tid, msg, star1..star4 (1..5 for the first two), pic (opt): the rater's rating of
     * the other side of order tid; data = the order's new status. 404 when the two are not its
     * publisher and worker, 0 for an order not paid yet or already rated by the rater, an empty
     * text or stars out of range.
     */
    private JSONObject appraise(long gk, Req req) throws JSONException {
        long friendgk = req.lng("friendgk");
        JSONObject o = store.row(Shifu.T_ORDERS, req.lng("tid"));
        long pub = o == null ? 0 : o.optLong("globalkey");
        long worker = o == null ? 0 : o.optLong("globalkeyb");
        boolean isA = gk == pub && friendgk == worker;
        if (o == null || worker == 0 || !(isA || (gk == worker && friendgk == pub))) {
            return ZozoServer.status(Accounts.UNAUTH);
        }
        int st = o.optInt("status");
        boolean open = st == PAID || st == (isA ? B_RATED : A_RATED);
        int s1 = req.num("star1");
        int s2 = req.num("star2");
        if (!open || req.str("msg").length() == 0 || s1 < 1 || s1 > 5 || s2 < 1 || s2 > 5) {
            return ZozoServer.status(Accounts.BAD_REQUEST);
        }
        long aid = store.nextId("shifuaid", 1);
        JSONObject c = new JSONObject();
        c.put("aid", aid);
        c.put("tid", req.lng("tid"));
        c.put("globalkey", gk);
        c.put("friendgk", friendgk);
        c.put("msg", req.raw("msg"));
        c.put("star1", s1);
        c.put("star2", s2);
        c.put("star3", req.num("star3"));
        c.put("star4", req.num("star4"));
        c.put("pic", req.str("pic"));
        c.put("time", Store.now());
        store.put(T_APPRAISE, aid, c);
        int next = st == PAID ? (isA ? A_RATED : B_RATED) : BOTH_RATED;
        o.put("status", next);
        store.changed();
        return ZozoServer.status(Accounts.OK).put("data", next);
    }

    /**
     * updateperson (truename, idurl, idbkurl required: pictures sent to uphyzs.php), updatecom /
     * updateservice (truename, yyzz required): kept as the record's personv / comv / servicev,
     * whose code becomes 2 (in review).
     */
    private JSONObject verify(long gk, String type, Req req) throws JSONException {
        boolean person = type.equals("updateperson");
        String[] keys = person
                ? new String[] {"truename", "idurl", "idbkurl", "lastcom", "memo", "service", "certnames", "certurls"}
                : new String[] {"truename", "yyzz", "contact", "telphone", "office", "memo", "service", "certnames", "certurls"};
        String[] pics = person ? new String[] {"idurl", "idbkurl"} : new String[] {"yyzz"};
        if (req.str("truename").length() == 0) {
            return ZozoServer.status(Accounts.BAD_REQUEST);
        }
        List<String> names = new ArrayList<String>();
        for (String p : pics) {
            names.add(req.str(p));
        }
        if (req.str("certurls").length() > 0) {
            Collections.addAll(names, req.str("certurls").split(","));
        }
        for (String n : names) {
            if (n.length() == 0 || n.contains("/") || !store.file(ZHENGSHU, n).isFile()) {
                return ZozoServer.status(Accounts.BAD_REQUEST);
            }
        }
        JSONObject d = new JSONObject();
        for (String k : keys) {
            d.put(k, req.raw(k));
        }
        String[] nums = person ? new String[] {"hyjy", "hasjob"} : new String[] {"time", "scale", "money"};
        for (String k : nums) {
            d.put(k, req.lng(k));
        }
        String part = person ? "person" : type.equals("updatecom") ? "com" : "service";
        JSONObject v = verification(gk);
        v.put(part + "v", d);
        v.put("b" + part + "v", V_IN_REVIEW);
        store.changed();
        return ZozoServer.status(Accounts.OK);
    }
}
