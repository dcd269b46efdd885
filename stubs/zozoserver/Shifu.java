/*
 * Stand-in for the app's backend (part of the replacement server in this package): the shifu
 * (service-order marketplace) area. shifu.php (plain) and shifuz.php (gzip) keep orders, the
 * applications to them (qiangdan), the choice of a worker (accept), the worker's work sheet
 * (getsheet, updatesheet), his submission (completework), the publisher's verdict (passwork),
 * direct removal (singlecancel) and negotiated cancellation (cancelnego, cancelack), and answer
 * the open-orders list (getqiangdanlist), an order's detail (getdetail) and one's own orders
 * (getmylist). uphangye.php / uphangyespx.php keep the pictures and voices of orders, work sheets
 * and comments under resource/hangye/. lbsz.php's findshifu comes here from Home. An order's deposit is paid through
 * Wallet (pay.php yuetuoguan, table Wallet.T_ESCROWS): an order with an escrow row is moneystatus
 * 20. Types this area does not know go to ShifuPeople (ratings, profiles, verification); it also
 * answers the type "renzhen" (the caller's verification, ShifuV keys) for getqiangdanlist.
 *
 * Statuses as the app uses them: 0 open, 20 worker chosen, 30 working, 40 submitted, 50 rejected,
 * 60 accepted, 310 removed by the publisher, 320 withdrawn by the worker, 330/340 cancelled by
 * agreement (asked by the publisher / by the worker). cancelstatus: 1 publisher asks, 5 worker
 * asks, 11/12 and 15/16 agreed/refused.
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

public final class Shifu implements Area {

    /*
     * Orders, by tid: tid, globalkey (publisher), hangye, title, cover, area, area2, service,
     * settlement, starttime, endtime, applyendtime, applylimit, price, latitude, longitude, addr,
     * citystring, content, doc, voice, fapiao (as published), orderno, date (published, unix s),
     * status, cancelstatus, globalkeyb (chosen worker, 0 none), qid (his application),
     * history [ShifuStatus rows: tid, qid, globalkey, status, time, msg], cancelnego {globalkey,
     * reasonid, reasonmsg, money} (pending request, if any), sheet {ShifuWorkSheet keys} (if any).
     * Finished orders (for ratings): status >= 60 with globalkey and globalkeyb.
     */
    static final String T_ORDERS = "shifuorders";
    /* Applications, by qid: qid, tid, globalkey (applicant), msg, time, withdrawn (true/false). */
    static final String T_APPLIES = "shifuapplies";

    static final int OK = 1;
    static final int BAD_REQUEST = 0;
    static final int QIANG_FULL = 460;
    static final int QIANG_ALREADY = 461;
    static final int QIANG_CHOSEN = 462;
    static final int NO_WORKSHEET = 463;
    static final int NEED_NEGO = 520;
    static final int UNAUTH = 404;
    static final int PAGE = 20;
    /** The "individual service" type: no deposit before a worker is chosen. */
    static final int SERVICE_TYPE = 102;

    private final ZozoServer server;
    private final Store store;
    private final ShifuPeople people;

    Shifu(ZozoServer server) {
        this.server = server;
        this.store = server.store();
        this.people = new ShifuPeople(server);
    }

    @Override
    public void mount(ZozoServer s) {
        s.route("jxapi/shifu.php", false, this);
        s.route("jxapi/shifuz.php", true, this);
        s.route("jxapi/uphangye.php", false, this);
        s.route("jxapi/uphangyespx.php", false, this);
    }

    @Override
    public JSONObject handle(String endpoint, Req req) throws JSONException {
        String type = req.str("type");
        JSONObject me = server.accounts().auth(req);
        if (me == null) {
            return ZozoServer.status(Accounts.SESSION_ERROR);
        }
        long gk = me.optLong("globalkey");
        if (endpoint.startsWith("jxapi/uphangye")) {
            return upload(gk, req, endpoint.equals("jxapi/uphangyespx.php"));
        }
        switch (type) {
        case "getqiangdanlist":
            return list(gk, req);
        case "getmylist":
            return myList(gk);
        case "getdetail":
            return detail(gk, req);
        case "publish":
            return publish(gk, req);
        case "qiangdan":
            return apply(gk, req);
        case "accept":
            return accept(gk, req);
        case "beginwork":
            return beginWork(gk, req);
        case "completework":
            return completeWork(gk, req);
        case "passwork":
            return passWork(me, req);
        case "singlecancel":
            return singleCancel(gk, req);
        case "cancelnego":
            return cancelNego(gk, req);
        case "cancelack":
            return cancelAck(gk, req);
        case "getsheet":
            return getSheet(gk, req);
        case "updatesheet":
            return updateSheet(gk, req);
        default:
            JSONObject r = people.answer(type, req);
            if (r == null) {
                throw new ZozoServer.NotFound(endpoint + " type=" + type);
            }
            return r;
        }
    }

    // ---------------------------------------------------------------- lists

    /**
     * type=getqiangdanlist, tid (0 first page, else the last tid shown), service (comma sids,
     * optional), mode (0 in area, 1 within radius km of latitude/longitude, 2 all): orders not
     * removed or cancelled, newest first, 20 a page; renzhen (and the same keys at the top) = the
     * caller's verification.
     */
    private JSONObject list(long gk, Req req) throws JSONException {
        Set<Integer> services = new HashSet<Integer>();
        for (String s : req.str("service").split(",")) {
            if (s.trim().matches("\\d+")) {
                services.add(Integer.parseInt(s.trim()));
            }
        }
        int mode = req.num("mode");
        long cursor = req.lng("tid");
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject o : newestFirst(store.rows(T_ORDERS))) {
            if (o.optInt("status") >= 310 || (cursor > 0 && o.optLong("tid") >= cursor)
                    || (services.size() > 0 && !services.contains(o.optInt("service")))
                    || (mode == 0 && req.num("area") != o.optInt("area") && req.num("area") != o.optInt("area2"))
                    || (mode == 1 && Home.distance(req.dbl("latitude"), req.dbl("longitude"), o) > req.dbl("radius") * 1000)) {
                continue;
            }
            found.add(o);
        }
        JSONArray data = new JSONArray();
        for (int i = 0; i < found.size() && i < PAGE; i++) {
            JSONObject item = item(found.get(i));
            int m = modeFor(found.get(i), gk);
            item.put("mode", m == 4 ? 0 : m);
            data.put(item);
        }
        JSONObject r = ZozoServer.status(OK);
        r.put("data", data);
        JSONObject v = people.answer("renzhen", req);
        if (v != null) {
            r.put("renzhen", v);
            for (String k : new String[] {"bpersonv", "bcomv", "bservicev", "personv", "comv", "servicev"}) {
                r.putOpt(k, v.opt(k));
            }
        }
        return r;
    }

    /** type=getmylist: the caller's orders, published (mode 1), working (2), applied (3), ended (4). */
    private JSONObject myList(long gk) throws JSONException {
        JSONArray data = new JSONArray();
        for (JSONObject o : newestFirst(store.rows(T_ORDERS))) {
            int m = modeFor(o, gk);
            if (m > 0) {
                data.put(item(o).put("mode", m));
            }
        }
        return ZozoServer.status(OK).put("data", data);
    }

    /**
     * The caller's part in o: 1 publisher, 2 chosen worker of an order in progress, 3 applicant
     * of an order still choosing, 4 worker or applicant of an order past that, 0 none.
     */
    private int modeFor(JSONObject o, long gk) {
        int status = o.optInt("status");
        if (o.optLong("globalkey") == gk) {
            return 1;
        }
        if (o.optLong("globalkeyb") == gk) {
            return status < 100 ? 2 : 4;
        }
        if (application(o.optLong("tid"), gk) != null) {
            return status < 20 ? 3 : 4;
        }
        return 0;
    }

    /**
     * type=getdetail, tid: detail (the order, mode = the caller's part), data (its history),
     * apply (the applicants: ShifuJoin and QiangPeople keys), cancelnego (a pending request).
     */
    private JSONObject detail(long gk, Req req) throws JSONException {
        JSONObject o = store.row(T_ORDERS, req.lng("tid"));
        if (o == null) {
            return ZozoServer.status(BAD_REQUEST);
        }
        JSONObject r = ZozoServer.status(OK);
        r.put("detail", item(o).put("mode", modeFor(o, gk)));
        JSONArray history = new JSONArray();
        JSONArray h = o.optJSONArray("history");
        for (int i = 0; h != null && i < h.length(); i++) {
            JSONObject s = new JSONObject(h.getJSONObject(i).toString());
            history.put(withUser(s, s.optLong("globalkey")));
        }
        r.put("data", history);
        JSONArray apply = new JSONArray();
        for (JSONObject a : applications(o.optLong("tid"))) {
            JSONObject j = withUser(new JSONObject(), a.optLong("globalkey"));
            j.put("globalkey", a.optLong("globalkey"));
            j.put("qid", a.optLong("qid"));
            j.put("tid", a.optLong("tid"));
            j.put("time", a.optLong("time"));
            j.put("completenum", completed(a.optLong("globalkey")));
            apply.put(j);
        }
        r.put("apply", apply);
        if (o.optJSONObject("cancelnego") != null) {
            r.put("cancelnego", o.getJSONObject("cancelnego"));
        }
        return r;
    }

    /** lbsz.php type=findshifu (routed here by Home): people seen since date within radius metres. */
    static JSONObject findShifu(ZozoServer server, Req req) throws JSONException {
        JSONObject me = server.accounts().auth(req);
        if (me == null) {
            return ZozoServer.status(Accounts.SESSION_ERROR);
        }
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject a : server.store().rows("accounts")) {
            JSONObject u = Accounts.basic(a);
            if (u == null || a.optLong("globalkey") == me.optLong("globalkey") || a.optBoolean("hidepos")
                    || u.optLong("date") < req.lng("date")
                    || (u.optDouble("latitude", 0) == 0 && u.optDouble("longitude", 0) == 0)) {
                continue;
            }
            double d = Home.distance(req.dbl("latitude"), req.dbl("longitude"), u);
            if (d <= req.dbl("radius")) {
                JSONObject p = new JSONObject();
                for (String k : new String[] {"globalkey", "name", "sign", "avatar", "job", "comname", "longitude", "latitude", "sex", "date", "birth"}) {
                    p.put(k, u.opt(k) == null ? "" : u.opt(k));
                }
                list.add(p.put("distance", d));
            }
        }
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject x, JSONObject y) {
                return Double.compare(x.optDouble("distance"), y.optDouble("distance"));
            }
        });
        return ZozoServer.status(OK).put("data", new JSONArray(list));
    }

    // ---------------------------------------------------------------- publish, apply, choose

    /** type=publish and the order's fields: a new open order; data = its tid. */
    private JSONObject publish(long gk, Req req) throws JSONException {
        if (req.str("title").length() == 0 || req.num("service") <= 0 || req.dbl("price") <= 0
                || req.num("applylimit") <= 0 || req.lng("applyendtime") <= Store.now()) {
            return ZozoServer.status(BAD_REQUEST);
        }
        long tid = store.nextId("shifutid", 1);
        JSONObject o = new JSONObject();
        o.put("tid", tid);
        o.put("globalkey", gk);
        for (String k : new String[] {"title", "cover", "addr", "citystring", "content", "doc", "voice", "fapiao"}) {
            o.put(k, req.str(k));
        }
        for (String k : new String[] {"hangye", "area", "area2", "service", "settlement", "applylimit"}) {
            o.put(k, req.num(k));
        }
        for (String k : new String[] {"starttime", "endtime", "applyendtime"}) {
            o.put(k, req.lng(k));
        }
        o.put("price", req.dbl("price"));
        o.put("latitude", req.dbl("latitude"));
        o.put("longitude", req.dbl("longitude"));
        o.put("date", Store.now());
        o.put("orderno", String.format("SF%d%06d", Store.now() / 86400, tid));
        o.put("status", 0);
        o.put("cancelstatus", 0);
        o.put("globalkeyb", 0);
        o.put("history", new JSONArray());
        store.put(T_ORDERS, tid, o);
        history(o, gk, 0, 0, "");
        return ZozoServer.status(OK).put("data", tid);
    }

    /** type=qiangdan, tid, msg: the caller applies; data = the history row. 460 full, 461 again. */
    private JSONObject apply(long gk, Req req) throws JSONException {
        JSONObject o = store.row(T_ORDERS, req.lng("tid"));
        if (o == null || o.optLong("globalkey") == gk) {
            return ZozoServer.status(BAD_REQUEST);
        }
        if (application(o.optLong("tid"), gk) != null) {
            return ZozoServer.status(QIANG_ALREADY);
        }
        if (o.optInt("status") != 0 || o.optLong("applyendtime") <= Store.now()) {
            return ZozoServer.status(QIANG_CHOSEN);
        }
        if (applications(o.optLong("tid")).size() >= o.optInt("applylimit")) {
            return ZozoServer.status(QIANG_FULL);
        }
        long qid = store.nextId("shifuqid", 1);
        JSONObject a = new JSONObject();
        a.put("qid", qid);
        a.put("tid", o.optLong("tid"));
        a.put("globalkey", gk);
        a.put("msg", req.str("msg"));
        a.put("time", Store.now());
        a.put("withdrawn", false);
        store.put(T_APPLIES, qid, a);
        return ZozoServer.status(OK).put("data", history(o, gk, qid, 0, req.str("msg")));
    }

    /** type=accept, tid, qid: the publisher chooses that applicant (after the deposit) → 20. */
    private JSONObject accept(long gk, Req req) throws JSONException {
        JSONObject o = store.row(T_ORDERS, req.lng("tid"));
        JSONObject a = store.row(T_APPLIES, req.lng("qid"));
        if (o == null || a == null || a.optLong("tid") != o.optLong("tid") || a.optBoolean("withdrawn")) {
            return ZozoServer.status(BAD_REQUEST);
        }
        if (o.optLong("globalkey") != gk) {
            return ZozoServer.status(UNAUTH);
        }
        if (o.optInt("status") >= 20) {
            return ZozoServer.status(QIANG_CHOSEN);
        }
        if (moneyStatus(o) < 20 && o.optInt("service") != SERVICE_TYPE) {
            return ZozoServer.status(Wallet.ORDER_NOT_ESCROWABLE);
        }
        o.put("globalkeyb", a.optLong("globalkey"));
        o.put("qid", a.optLong("qid"));
        o.put("status", 20);
        return ZozoServer.status(OK).put("data", history(o, gk, a.optLong("qid"), 20, ""));
    }

    // ---------------------------------------------------------------- work

    /** Moves an order of which the caller is the worker (or the publisher) from status to next. */
    private JSONObject move(long gk, Req req, boolean publisher, int from, int next) throws JSONException {
        JSONObject o = store.row(T_ORDERS, req.lng("tid"));
        if (o == null) {
            return ZozoServer.status(BAD_REQUEST);
        }
        if (o.optLong(publisher ? "globalkey" : "globalkeyb") != gk) {
            return ZozoServer.status(UNAUTH);
        }
        if (o.optInt("status") != from) {
            return ZozoServer.status(BAD_REQUEST);
        }
        o.put("status", next);
        return ZozoServer.status(OK).put("data", history(o, gk, o.optLong("qid"), next, ""));
    }

    /** type=beginwork, tid: the worker starts (from 20, or from 50 after a failed check) → 30. */
    private JSONObject beginWork(long gk, Req req) throws JSONException {
        JSONObject o = store.row(T_ORDERS, req.lng("tid"));
        int from = o == null ? 0 : o.optInt("status");
        return move(gk, req, false, from == 20 || from == 50 ? from : -1, 30);
    }

    /** type=completework, tid: the worker submits (from 20, 30 or 50) → 40; 463 without a sheet. */
    private JSONObject completeWork(long gk, Req req) throws JSONException {
        JSONObject o = store.row(T_ORDERS, req.lng("tid"));
        if (o != null && o.optLong("globalkeyb") == gk && o.optJSONObject("sheet") == null) {
            return ZozoServer.status(NO_WORKSHEET);
        }
        int from = o == null ? 0 : o.optInt("status");
        return move(gk, req, false, from == 20 || from == 30 || from == 50 ? from : -1, 40);
    }

    /**
     * type=passwork, tid, password (pay password hash), pass (1 accept, 2 reject): the publisher's
     * verdict on submitted work → 60 (the pay password must be right) or 50.
     */
    private JSONObject passWork(JSONObject me, Req req) throws JSONException {
        if (req.num("pass") == 1) {
            String pwd = me.optString("paypwd");
            if (pwd.length() == 0) {
                return ZozoServer.status(Wallet.PAY_PWD_NOT_SET);
            }
            if (!pwd.equals(req.str("password"))) {
                return ZozoServer.status(Wallet.PASSWORD_ERROR);
            }
        }
        return move(me.optLong("globalkey"), req, true, 40, req.num("pass") == 1 ? 60 : 50);
    }

    /** type=getsheet, tid: the work sheet (worker or publisher only); 463 none yet. */
    private JSONObject getSheet(long gk, Req req) throws JSONException {
        JSONObject o = store.row(T_ORDERS, req.lng("tid"));
        if (o == null) {
            return ZozoServer.status(BAD_REQUEST);
        }
        if (o.optLong("globalkey") != gk && o.optLong("globalkeyb") != gk) {
            return ZozoServer.status(UNAUTH);
        }
        JSONObject sheet = o.optJSONObject("sheet");
        return sheet == null ? ZozoServer.status(NO_WORKSHEET) : ZozoServer.status(OK).put("data", sheet);
    }

    /** type=updatesheet, tid, beforepic, endpic, content, date, addr, longitude, latitude: the worker's sheet. */
    private JSONObject updateSheet(long gk, Req req) throws JSONException {
        JSONObject o = store.row(T_ORDERS, req.lng("tid"));
        if (o == null || o.optInt("status") < 20 || o.optInt("status") >= 60) {
            return ZozoServer.status(BAD_REQUEST);
        }
        if (o.optLong("globalkeyb") != gk) {
            return ZozoServer.status(UNAUTH);
        }
        JSONObject s = new JSONObject();
        s.put("tid", o.optLong("tid"));
        s.put("qid", o.optLong("qid"));
        for (String k : new String[] {"beforepic", "endpic", "content", "addr"}) {
            s.put(k, req.str(k));
        }
        s.put("date", req.lng("date"));
        s.put("latitude", req.dbl("latitude"));
        s.put("longitude", req.dbl("longitude"));
        o.put("sheet", s);
        store.changed();
        return ZozoServer.status(OK);
    }

    // ---------------------------------------------------------------- cancel

    /**
     * type=singlecancel, tid: the publisher removes an order no worker is chosen for (→ 310), or an
     * applicant withdraws (→ his application only; 320 is his view of it). 520 once a worker is chosen.
     */
    private JSONObject singleCancel(long gk, Req req) throws JSONException {
        JSONObject o = store.row(T_ORDERS, req.lng("tid"));
        if (o == null) {
            return ZozoServer.status(BAD_REQUEST);
        }
        JSONObject a = application(o.optLong("tid"), gk);
        if (o.optLong("globalkey") != gk && a == null) {
            return ZozoServer.status(UNAUTH);
        }
        if (o.optInt("status") >= 20) {
            return ZozoServer.status(NEED_NEGO);
        }
        if (o.optLong("globalkey") == gk) {
            o.put("status", 310);
            history(o, gk, 0, 310, "");
        } else {
            a.put("withdrawn", true);
            history(o, gk, a.optLong("qid"), 320, "");
        }
        return ZozoServer.status(OK);
    }

    /** type=cancelnego, tid, reasonid, reasonmsg, money: one side asks to cancel; data = cancelstatus (1 or 5). */
    private JSONObject cancelNego(long gk, Req req) throws JSONException {
        JSONObject o = store.row(T_ORDERS, req.lng("tid"));
        if (o == null || o.optInt("status") < 20 || o.optInt("status") >= 60 || req.num("money") < 0) {
            return ZozoServer.status(BAD_REQUEST);
        }
        boolean fromA = o.optLong("globalkey") == gk;
        if (!fromA && o.optLong("globalkeyb") != gk) {
            return ZozoServer.status(UNAUTH);
        }
        int cs = o.optInt("cancelstatus");
        if (cs == 1 || cs == 5) {
            return ZozoServer.status(BAD_REQUEST);
        }
        JSONObject n = new JSONObject();
        n.put("globalkey", gk);
        n.put("reasonid", req.num("reasonid"));
        n.put("reasonmsg", req.str("reasonmsg"));
        n.put("money", req.num("money"));
        o.put("cancelnego", n);
        o.put("cancelstatus", fromA ? 1 : 5);
        history(o, gk, o.optLong("qid"), o.optInt("status"), req.str("reasonmsg"));
        return ZozoServer.status(OK).put("data", fromA ? 1 : 5);
    }

    /** type=cancelack, tid, agree (1/0): the other side answers a pending request; data = {status, cancelstatus}. */
    private JSONObject cancelAck(long gk, Req req) throws JSONException {
        JSONObject o = store.row(T_ORDERS, req.lng("tid"));
        if (o == null) {
            return ZozoServer.status(BAD_REQUEST);
        }
        int cs = o.optInt("cancelstatus");
        long answerer = cs == 1 ? o.optLong("globalkeyb") : cs == 5 ? o.optLong("globalkey") : -1;
        if (answerer != gk) {
            return ZozoServer.status(UNAUTH);
        }
        boolean agree = req.num("agree") == 1;
        o.put("cancelstatus", cs + (agree ? 10 : 11));
        if (agree) {
            o.put("status", cs == 1 ? 330 : 340);
        }
        o.remove("cancelnego");
        history(o, gk, o.optLong("qid"), o.optInt("status"), "");
        return ZozoServer.status(OK).put("data", new JSONObject().put("status", o.optInt("status")).put("cancelstatus", o.optInt("cancelstatus")));
    }

    /**
     * uphangye.php (a JPEG, PNG or GIF picture of an order, work sheet or comment) and
     * uphangyespx.php (an order's Ogg Speex voice), upfile: kept as resource/hangye/<name>;
     * data = the name.
     */
    private JSONObject upload(long gk, Req req, boolean voice) throws JSONException {
        Req.Upload up = req.files.get("upfile");
        String ext = up == null ? null : voice ? (new String(up.data, 0, Math.min(4, up.data.length), java.nio.charset.StandardCharsets.ISO_8859_1).equals("OggS") ? ".spx" : null)
                : Media.pictureExt(up.data);
        if (ext == null) {
            return ZozoServer.status(BAD_REQUEST);
        }
        String name = gk + "_" + store.nextId("hangyefile", 1) + ext;
        try {
            store.writeFile("resource/hangye", name, up.data);
        } catch (java.io.IOException e) {
            server.log("hangye file not saved: " + e);
            return ZozoServer.status(BAD_REQUEST);
        }
        return ZozoServer.status(OK).put("data", name);
    }

    // ---------------------------------------------------------------- helpers

    /** An order as the app's Shifu reads it: the row plus the names and avatars of both sides. */
    private JSONObject item(JSONObject o) throws JSONException {
        JSONObject r = new JSONObject(o.toString());
        r.remove("history");
        r.remove("sheet");
        r.remove("cancelnego");
        JSONObject a = user(o.optLong("globalkey"));
        r.put("name", a.optString("name"));
        r.put("avatar", a.optString("avatar"));
        JSONObject b = user(o.optLong("globalkeyb"));
        r.put("nameb", b.optString("name"));
        r.put("avatarb", b.optString("avatar"));
        r.put("applynum", applications(o.optLong("tid")).size());
        r.put("moneystatus", moneyStatus(o));
        return r;
    }

    private int moneyStatus(JSONObject o) {
        return store.row(Wallet.T_ESCROWS, o.optLong("tid")) != null ? 20 : 0;
    }

    private JSONObject user(long gk) {
        JSONObject a = gk > 0 ? server.accounts().byGlobalkey(gk) : null;
        return a == null ? new JSONObject() : Accounts.basic(a);
    }

    private JSONObject withUser(JSONObject o, long gk) throws JSONException {
        JSONObject u = user(gk);
        o.put("name", u.optString("name"));
        o.put("sfname", u.optString("name"));
        o.put("avatar", u.optString("avatar"));
        return o;
    }

    /** Appends a history row to o (ShifuStatus keys); returns it with the user's name. */
    private JSONObject history(JSONObject o, long gk, long qid, int status, String msg) throws JSONException {
        JSONObject s = new JSONObject();
        s.put("tid", o.optLong("tid"));
        s.put("qid", qid);
        s.put("globalkey", gk);
        s.put("status", status);
        s.put("time", Store.now());
        s.put("msg", msg);
        o.getJSONArray("history").put(s);
        store.changed();
        return withUser(new JSONObject(s.toString()), gk);
    }

    /** The applications to tid not withdrawn, oldest first. */
    private List<JSONObject> applications(long tid) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject a : store.rows(T_APPLIES)) {
            if (a.optLong("tid") == tid && !a.optBoolean("withdrawn")) {
                list.add(a);
            }
        }
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject x, JSONObject y) {
                return Long.compare(x.optLong("qid"), y.optLong("qid"));
            }
        });
        return list;
    }

    private JSONObject application(long tid, long gk) {
        for (JSONObject a : applications(tid)) {
            if (a.optLong("globalkey") == gk) {
                return a;
            }
        }
        return null;
    }

    /** Orders gk finished as the worker (accepted by the publisher, 60 and on, not cancelled). */
    private int completed(long gk) {
        int n = 0;
        for (JSONObject o : store.rows(T_ORDERS)) {
            if (o.optLong("globalkeyb") == gk && o.optInt("status") >= 60 && o.optInt("status") < 310) {
                n++;
            }
        }
        return n;
    }

    private static List<JSONObject> newestFirst(List<JSONObject> list) {
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject x, JSONObject y) {
                return Long.compare(y.optLong("tid"), x.optLong("tid"));
            }
        });
        return list;
    }
}
