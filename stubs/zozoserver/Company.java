/*
 * Stand-in for the app's backend (part of the replacement server in this package): the company
 * area. qiye.php (checkpwd, checkaccount, create, search, join, joinagree, invite, tryinvite,
 * invitereply, modify, modiaccount, createdept, modidept, deldept, modimember, kickoff),
 * zqiye.php (gzip: getcombasic), uplogo.php and upzhengshu.php.
 *
 * A company is a row of the table "companies" (comid -> its basic record with zqiye.php's
 * combasic keys, which Home also reads, plus the server's own keys mgrpwd and joins).
 * Departments are the table "comdepts" (did -> comid, did, fid, seq, name, globalkey), staff the
 * table "comstaff" (staff record id did -> comid, did, globalkey, name, fid ("3,7"), zhiwu, phone,
 * telphone, workid, hide). A member's account record names his company (comid, comname, job).
 *
 * The manager password is kept as one hash per company: the mgrpwd that create sends. checkpwd
 * (password) and every manager request (mgrpwd) must send exactly that hash. Only the manager
 * (mgrgk) may do the manager's requests: 404 for another user, 200 for a wrong password.
 *
 * ver: the low 16 bits count profile changes (modify), the high 16 bits org changes, as the app
 * counts them locally; getcombasic answers 405 when the app's ver is the server's.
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

public final class Company implements Area {

    static final int OK = 1;
    static final int PHONE_NOT_EXIST = 100;
    static final int PASSWORD_ERROR = 200;
    static final int IN_OTHER_COMPANY = 402;
    static final int UNAUTH = 404;
    static final int UNCHANGED = 405;
    static final int BASIC_CHANGED = 406;
    static final int ORG_FULL = 407;
    static final int ALREADY_HAS_COMPANY = 408;
    static final int DEPART_NOT_EMPTY = 411;
    static final int ACCOUNT_EXISTS = 420;

    /** joins: a user's state towards a company (Company.OSAS_*). */
    static final int JS_STAFF = 1;
    static final int JS_APPLYING = 2;
    static final int JS_INVITING = 4;

    static final String T_DEPTS = "comdepts";
    static final String T_STAFF = "comstaff";
    static final String ACCOUNT_RULE = "^[a-zA-Z0-9_-]{2,32}$";

    /** Profile fields of modify: request key -> number or text. */
    private static final String[] TEXT_FIELDS = {"comname", "office", "faren", "contact", "telphone", "email",
            "website", "descr", "supplys", "needs"};
    private static final String[] INT_FIELDS = {"comtype", "hangye", "scale", "money", "area"};
    /** The keys of combasic (zqiye.php). */
    private static final String[] BASIC_KEYS = {"comname", "office", "faren", "urlYYZZ", "urlZZJG", "comid", "area",
            "hangye", "money", "scale", "comtype", "longitude", "latitude", "establish", "needs", "supplys", "contact",
            "telphone", "email", "website", "descr", "ver", "status", "mgrgk", "noticegk", "businessgk", "comaccount", "logo"};

    private final ZozoServer server;
    private final Store store;

    Company(ZozoServer server) {
        this.server = server;
        this.store = server.store();
    }

    @Override
    public void mount(ZozoServer s) {
        s.route("jxapi/qiye.php", false, this);
        s.route("jxapi/zqiye.php", true, this);
        s.route("jxapi/uplogo.php", false, this);
        s.route("jxapi/upzhengshu.php", false, this);
    }

    @Override
    public JSONObject handle(String endpoint, Req req) throws JSONException {
        JSONObject me = server.accounts().auth(req);
        if (me == null) {
            return ZozoServer.status(Accounts.SESSION_ERROR);
        }
        String type = req.str("type");
        if (endpoint.equals("jxapi/uplogo.php")) {
            return upload(me, req, "resource/avatar", "logo");
        } else if (endpoint.equals("jxapi/upzhengshu.php")) {
            String zs = req.str("zsname");
            if (!zs.equals("yyzz") && !zs.equals("zzjg")) {
                return ZozoServer.status(Accounts.BAD_REQUEST);
            }
            return upload(me, req, "resource/zhengshu", zs.equals("yyzz") ? "urlYYZZ" : "urlZZJG");
        } else if (endpoint.equals("jxapi/zqiye.php")) {
            if (type.equals("getcombasic")) {
                return getComBasic(me, req);
            }
            throw new ZozoServer.NotFound(endpoint + " type=" + type);
        }
        switch (type) {
            case "checkpwd":
                return checkPwd(me, req);
            case "checkaccount":
                return ZozoServer.status(byAccount(req.str("comaccount")) != null ? ACCOUNT_EXISTS : OK);
            case "create":
                return create(me, req);
            case "search":
                return search(req.str("com"));
            case "join":
                return join(me, req);
            case "joinagree":
                return joinAgree(me, req);
            case "invite":
            case "tryinvite":
                return invite(me, req);
            case "invitereply":
                return inviteReply(me, req);
            case "modify":
                return modify(me, req);
            case "modiaccount":
                return modiAccount(me, req);
            case "createdept":
                return createDept(me, req);
            case "modidept":
                return modiDept(me, req);
            case "deldept":
                return delDept(me, req);
            case "modimember":
                return modiMember(me, req);
            case "kickoff":
                return kickoff(me, req);
            default:
                throw new ZozoServer.NotFound(endpoint + " type=" + type);
        }
    }

    // ---------------------------------------------------------------- companies and rights

    private JSONObject company(long comid) {
        return comid > 0 ? store.row(Home.T_COMPANIES, comid) : null;
    }

    private JSONObject byAccount(String comaccount) {
        for (JSONObject c : store.rows(Home.T_COMPANIES)) {
            if (comaccount.length() > 0 && comaccount.equalsIgnoreCase(c.optString("comaccount"))) {
                return c;
            }
        }
        return null;
    }

    private static long gk(JSONObject account) {
        return account.optLong("globalkey");
    }

    /** The company (a row with comid) of a manager's request, or the status reply: 404 not its manager, 200 wrong password. */
    private JSONObject managed(JSONObject me, Req req) throws JSONException {
        JSONObject c = company(req.lng("comid"));
        if (c == null || c.optLong("mgrgk") != gk(me)) {
            return ZozoServer.status(UNAUTH);
        }
        String pwd = req.str("mgrpwd");
        if (pwd.length() == 0 || !pwd.equals(c.optString("mgrpwd"))) {
            return ZozoServer.status(PASSWORD_ERROR);
        }
        return c;
    }

    /** Bumps the org version (high 16 bits), as the app's *WithVerUp do. */
    private void orgChanged(JSONObject c) throws JSONException {
        int ver = c.optInt("ver");
        c.put("ver", ((((ver >>> 16) + 1) & 0xFFFF) << 16) | (ver & 0xFFFF));
        store.changed();
    }

    /** Bumps the profile version (low 16 bits), as G2_EditProfileActivity does for a save, a logo or a certificate. */
    private void basicChanged(JSONObject c) throws JSONException {
        int ver = c.optInt("ver");
        c.put("ver", (ver & 0xFFFF0000) | ((ver + 1) & 0xFFFF));
        store.changed();
    }

    private JSONObject joins(JSONObject c) throws JSONException {
        JSONObject j = c.optJSONObject("joins");
        if (j == null) {
            j = new JSONObject();
            c.put("joins", j);
        }
        return j;
    }

    /** Puts the account into (comid > 0) or out of (0) a company; its info version goes up. */
    private void setMembership(JSONObject account, long comid, String comname, String job) throws JSONException {
        JSONObject u = Accounts.basic(account);
        u.put("comid", comid);
        u.put("comname", comname);
        u.put("job", job);
        long ver = u.optLong("ver");
        u.put("ver", (ver & ~0xFFFFL) | ((ver + 1) & 0xFFFFL));
        store.changed();
    }

    private static long comidOf(JSONObject account) {
        return Accounts.basic(account).optLong("comid");
    }

    // ---------------------------------------------------------------- account and profile

    /** comid, password: 1 when it is the kept hash, 200 wrong, 404 not the company's manager. */
    private JSONObject checkPwd(JSONObject me, Req req) throws JSONException {
        JSONObject c = company(req.lng("comid"));
        if (c == null || c.optLong("mgrgk") != gk(me)) {
            return ZozoServer.status(UNAUTH);
        }
        String pwd = req.str("password");
        return ZozoServer.status(pwd.length() > 0 && pwd.equals(c.optString("mgrpwd")) ? OK : PASSWORD_ERROR);
    }

    /**
     * comname (3-254), mgrpwd, comaccount, comtype, area: data = comid, did = the
     * creator's staff record. 408 already in a company, 420 account taken.
     */
    private JSONObject create(JSONObject me, Req req) throws JSONException {
        String comname = req.str("comname");
        String comaccount = req.str("comaccount");
        if (comname.length() < 3 || comname.length() > 254 || !comaccount.matches(ACCOUNT_RULE)
                || req.str("mgrpwd").length() == 0) {
            return ZozoServer.status(Accounts.BAD_REQUEST);
        }
        if (comidOf(me) != 0) {
            return ZozoServer.status(ALREADY_HAS_COMPANY);
        }
        if (byAccount(comaccount) != null) {
            return ZozoServer.status(ACCOUNT_EXISTS);
        }
        long comid = store.nextId("comid", 1);
        while (company(comid) != null) {
            comid = store.nextId("comid", 1);
        }
        JSONObject c = new JSONObject();
        for (String k : BASIC_KEYS) {
            c.put(k, "");
        }
        for (String k : INT_FIELDS) {
            c.put(k, 0);
        }
        c.put("comid", comid);
        c.put("comname", comname);
        c.put("comaccount", comaccount);
        c.put("comtype", req.num("comtype"));
        c.put("area", req.num("area"));
        c.put("longitude", 0.0);
        c.put("latitude", 0.0);
        c.put("establish", 0);
        c.put("status", 0);
        c.put("ver", 1);
        c.put("mgrgk", gk(me));
        c.put("noticegk", gk(me));
        c.put("businessgk", gk(me));
        c.put("mgrpwd", req.str("mgrpwd"));
        store.put(Home.T_COMPANIES, comid, c);
        JSONObject u = Accounts.basic(me);
        int did = addStaff(comid, gk(me), u.optString("name"), "0", "", u.optString("phone"), "", "", false);
        joins(c).put(String.valueOf(gk(me)), JS_STAFF);
        setMembership(me, comid, comname, "");
        server.log("company " + comid + " " + comname + " created by " + gk(me));
        JSONObject r = ZozoServer.status(OK);
        r.put("data", comid);
        r.put("did", did);
        return r;
    }

    /** com (part of the name, or the short id): data[]{comname, comid, globalkey (the manager), logo}. */
    private JSONObject search(String com) throws JSONException {
        JSONArray data = new JSONArray();
        for (JSONObject c : store.rows(Home.T_COMPANIES)) {
            if (com.length() > 0 && (c.optString("comname").contains(com) || com.equalsIgnoreCase(c.optString("comaccount")))) {
                JSONObject d = new JSONObject();
                d.put("comname", c.optString("comname"));
                d.put("comid", c.optLong("comid"));
                d.put("globalkey", c.optLong("mgrgk"));
                d.put("logo", c.optString("logo"));
                data.put(d);
            }
        }
        JSONObject r = ZozoServer.status(OK);
        r.put("data", data);
        return r;
    }

    /** modify: the profile fields; the profile version (low 16 bits of ver) goes up. */
    private JSONObject modify(JSONObject me, Req req) throws JSONException {
        JSONObject c = managed(me, req);
        if (!c.has("comid")) {
            return c;
        }
        if (req.has("comname") && req.str("comname").length() < 3) {
            return ZozoServer.status(Accounts.BAD_REQUEST);
        }
        for (String k : TEXT_FIELDS) {
            if (req.has(k)) {
                c.put(k, req.raw(k));
            }
        }
        for (String k : INT_FIELDS) {
            if (req.has(k)) {
                c.put(k, req.num(k));
            }
        }
        for (String k : new String[] {"longitude", "latitude"}) {
            if (req.has(k)) {
                c.put(k, req.dbl(k));
            }
        }
        if (req.has("establish")) {
            c.put("establish", req.lng("establish"));
        }
        basicChanged(c);
        for (JSONObject s : staffOf(c.optLong("comid"))) {
            JSONObject a = server.accounts().byGlobalkey(s.optLong("globalkey"));
            if (a != null) {
                Accounts.basic(a).put("comname", c.optString("comname"));
            }
        }
        store.changed();
        return ZozoServer.status(OK);
    }

    /** comaccount (the short id): 1, 420 taken. */
    private JSONObject modiAccount(JSONObject me, Req req) throws JSONException {
        JSONObject c = managed(me, req);
        if (!c.has("comid")) {
            return c;
        }
        String comaccount = req.str("comaccount");
        if (!comaccount.matches(ACCOUNT_RULE)) {
            return ZozoServer.status(Accounts.BAD_REQUEST);
        }
        JSONObject other = byAccount(comaccount);
        if (other != null && other != c) {
            return ZozoServer.status(ACCOUNT_EXISTS);
        }
        c.put("comaccount", comaccount);
        store.changed();
        return ZozoServer.status(OK);
    }

    /** uplogo.php (comid) / upzhengshu.php (comid, mgrpwd, zsname): the file is kept, data = its name; the profile version goes up. */
    private JSONObject upload(JSONObject me, Req req, String folder, String key) throws JSONException {
        JSONObject c;
        if (key.equals("logo")) {
            c = company(req.lng("comid"));
            if (c == null || c.optLong("mgrgk") != gk(me)) {
                return ZozoServer.status(UNAUTH);
            }
        } else {
            c = managed(me, req);
            if (!c.has("comid")) {
                return c;
            }
        }
        Req.Upload up = req.files.get("upfile");
        String ext = up == null ? null : Media.pictureExt(up.data);
        if (ext == null) {
            return ZozoServer.status(Accounts.BAD_REQUEST);
        }
        String name = c.optLong("comid") + "_" + key.toLowerCase() + "_" + store.nextId("comfile", 1) + ext;
        try {
            store.writeFile(folder, name, up.data);
        } catch (IOException e) {
            server.log("company file not saved: " + e);
            return ZozoServer.status(Accounts.BAD_REQUEST);
        }
        c.put(key, name);
        basicChanged(c);
        JSONObject r = ZozoServer.status(OK);
        r.put("data", name);
        return r;
    }

    /**
     * zqiye.php getcombasic (comid, mgrpwd, ver): 405 when ver is the company's; else bs 406 with
     * combasic and os 407 with the whole org[] (type 1 departments, type 0 staff).
     */
    private JSONObject getComBasic(JSONObject me, Req req) throws JSONException {
        JSONObject c = managed(me, req);
        if (!c.has("comid")) {
            return c;
        }
        if (req.has("ver") && req.num("ver") == c.optInt("ver")) {
            return ZozoServer.status(UNCHANGED);
        }
        JSONObject basic = new JSONObject();
        for (String k : BASIC_KEYS) {
            basic.put(k, c.opt(k));
        }
        JSONArray org = new JSONArray();
        for (JSONObject d : deptsOf(c.optLong("comid"))) {
            JSONObject o = new JSONObject(d.toString());
            o.remove("comid");
            o.put("type", 1);
            org.put(o);
        }
        for (JSONObject s : staffOf(c.optLong("comid"))) {
            JSONObject o = new JSONObject(s.toString());
            o.remove("comid");
            o.put("type", 0);
            JSONObject a = server.accounts().byGlobalkey(s.optLong("globalkey"));
            o.put("avatar", a == null ? "" : Accounts.basic(a).optString("avatar"));
            org.put(o);
        }
        JSONObject r = ZozoServer.status(OK);
        r.put("bs", BASIC_CHANGED);
        r.put("combasic", basic);
        r.put("os", ORG_FULL);
        r.put("org", org);
        return r;
    }

    // ---------------------------------------------------------------- joining

    /** comid, msg: the caller applies. 402 already in a company, 404 no such company. */
    private JSONObject join(JSONObject me, Req req) throws JSONException {
        JSONObject c = company(req.lng("comid"));
        if (c == null) {
            return ZozoServer.status(UNAUTH);
        }
        if (comidOf(me) != 0) {
            return ZozoServer.status(IN_OTHER_COMPANY);
        }
        joins(c).put(String.valueOf(gk(me)), JS_APPLYING);
        store.changed();
        return ZozoServer.status(OK);
    }

    /** The manager takes an applicant (friendgk) in with the staff fields: data = his staff record id. */
    private JSONObject joinAgree(JSONObject me, Req req) throws JSONException {
        JSONObject c = managed(me, req);
        if (!c.has("comid")) {
            return c;
        }
        long friendgk = req.lng("friendgk");
        JSONObject a = server.accounts().byGlobalkey(friendgk);
        if (a == null || joins(c).optInt(String.valueOf(friendgk)) != JS_APPLYING || req.num("pass") != 1) {
            return ZozoServer.status(UNAUTH);
        }
        if (comidOf(a) != 0) {
            return ZozoServer.status(IN_OTHER_COMPANY);
        }
        return ZozoServer.status(OK).put("data", takeIn(c, a, staffFields(req)));
    }

    /**
     * invite (friendgk) / tryinvite (the user of that phone): the staff fields wait for his answer
     * (invitereply); data = his global key. 100 no such user, 402 in a company.
     */
    private JSONObject invite(JSONObject me, Req req) throws JSONException {
        JSONObject c = managed(me, req);
        if (!c.has("comid")) {
            return c;
        }
        JSONObject a = req.str("type").equals("invite") ? server.accounts().byGlobalkey(req.lng("friendgk"))
                : server.accounts().byPhone(req.str("phone"));
        if (a == null) {
            return ZozoServer.status(PHONE_NOT_EXIST);
        }
        if (comidOf(a) != 0) {
            return ZozoServer.status(IN_OTHER_COMPANY);
        }
        joins(c).put(String.valueOf(gk(a)), JS_INVITING);
        JSONObject invites = c.optJSONObject("invites");
        if (invites == null) {
            invites = new JSONObject();
            c.put("invites", invites);
        }
        invites.put(String.valueOf(gk(a)), staffFields(req));
        store.changed();
        return ZozoServer.status(OK).put("data", gk(a));
    }

    /** comid, pass=1: the invited caller joins with the fields of the invitation. 404 not invited, 402 in a company. */
    private JSONObject inviteReply(JSONObject me, Req req) throws JSONException {
        JSONObject c = company(req.lng("comid"));
        String key = String.valueOf(gk(me));
        if (c == null || joins(c).optInt(key) != JS_INVITING || req.num("pass") != 1) {
            return ZozoServer.status(UNAUTH);
        }
        if (comidOf(me) != 0) {
            return ZozoServer.status(IN_OTHER_COMPANY);
        }
        JSONObject f = c.optJSONObject("invites").optJSONObject(key);
        c.optJSONObject("invites").remove(key);
        takeIn(c, me, f);
        return ZozoServer.status(OK);
    }

    private static JSONObject staffFields(Req req) throws JSONException {
        JSONObject f = new JSONObject();
        f.put("name", req.str("name"));
        f.put("fid", req.str("fid").length() > 0 ? req.str("fid") : "0");
        f.put("zhiwu", req.str("zhiwu"));
        f.put("phone", req.str("phone"));
        f.put("telphone", req.str("telphone"));
        f.put("workid", req.str("workid"));
        f.put("hide", req.flag("hide"));
        return f;
    }

    private int takeIn(JSONObject c, JSONObject a, JSONObject f) throws JSONException {
        long comid = c.optLong("comid");
        String name = f.optString("name").length() > 0 ? f.optString("name") : Accounts.basic(a).optString("name");
        int did = addStaff(comid, gk(a), name, f.optString("fid"), f.optString("zhiwu"), f.optString("phone"),
                f.optString("telphone"), f.optString("workid"), f.optBoolean("hide"));
        joins(c).put(String.valueOf(gk(a)), JS_STAFF);
        setMembership(a, comid, c.optString("comname"), f.optString("zhiwu"));
        orgChanged(c);
        return did;
    }

    // ---------------------------------------------------------------- staff

    private List<JSONObject> staffOf(long comid) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject s : store.rows(T_STAFF)) {
            if (s.optLong("comid") == comid) {
                list.add(s);
            }
        }
        return list;
    }

    private int addStaff(long comid, long gk, String name, String fid, String zhiwu, String phone, String telphone,
            String workid, boolean hide) throws JSONException {
        int did = (int) store.nextId("comstaff", 1);
        JSONObject s = new JSONObject();
        s.put("comid", comid);
        s.put("did", did);
        s.put("globalkey", gk);
        s.put("name", name);
        s.put("fid", fid);
        s.put("zhiwu", zhiwu);
        s.put("phone", phone);
        s.put("telphone", telphone);
        s.put("workid", workid);
        s.put("hide", hide);
        store.put(T_STAFF, did, s);
        return did;
    }

    /** did (staff record), friendgk and the staff fields. 404 no such member. */
    private JSONObject modiMember(JSONObject me, Req req) throws JSONException {
        JSONObject c = managed(me, req);
        if (!c.has("comid")) {
            return c;
        }
        JSONObject s = store.row(T_STAFF, req.lng("did"));
        if (s == null || s.optLong("comid") != c.optLong("comid") || s.optLong("globalkey") != req.lng("friendgk")
                || req.str("name").length() == 0) {
            return ZozoServer.status(UNAUTH);
        }
        JSONObject f = staffFields(req);
        for (String k : new String[] {"name", "fid", "zhiwu", "phone", "telphone", "workid", "hide"}) {
            s.put(k, f.get(k));
        }
        JSONObject a = server.accounts().byGlobalkey(s.optLong("globalkey"));
        if (a != null) {
            setMembership(a, c.optLong("comid"), c.optString("comname"), f.optString("zhiwu"));
        }
        orgChanged(c);
        return ZozoServer.status(OK);
    }

    /** did (staff record), friendgk: he leaves the company. 404 no such member or the manager himself. */
    private JSONObject kickoff(JSONObject me, Req req) throws JSONException {
        JSONObject c = managed(me, req);
        if (!c.has("comid")) {
            return c;
        }
        JSONObject s = store.row(T_STAFF, req.lng("did"));
        long gk = req.lng("friendgk");
        if (s == null || s.optLong("comid") != c.optLong("comid") || s.optLong("globalkey") != gk || gk == gk(me)) {
            return ZozoServer.status(UNAUTH);
        }
        store.remove(T_STAFF, req.lng("did"));
        joins(c).remove(String.valueOf(gk));
        JSONObject a = server.accounts().byGlobalkey(gk);
        if (a != null) {
            setMembership(a, 0, "", "");
        }
        for (JSONObject d : deptsOf(c.optLong("comid"))) {
            if (d.optLong("globalkey") == gk) {
                d.put("globalkey", 0);
            }
        }
        orgChanged(c);
        return ZozoServer.status(OK);
    }

    // ---------------------------------------------------------------- departments

    private List<JSONObject> deptsOf(long comid) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject d : store.rows(T_DEPTS)) {
            if (d.optLong("comid") == comid) {
                list.add(d);
            }
        }
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return a.optInt("seq") != b.optInt("seq") ? a.optInt("seq") - b.optInt("seq") : a.optInt("did") - b.optInt("did");
            }
        });
        return list;
    }

    /** A department of the company, or null. */
    private JSONObject dept(JSONObject c, long did) {
        JSONObject d = store.row(T_DEPTS, did);
        return d != null && d.optLong("comid") == c.optLong("comid") ? d : null;
    }

    /** Whether fid may be the parent of did: the top (0) or another department of the company, not below did. */
    private boolean validParent(JSONObject c, int fid, int did) {
        while (fid != 0) {
            JSONObject p = dept(c, fid);
            if (p == null || fid == did) {
                return false;
            }
            fid = p.optInt("fid");
        }
        return true;
    }

    /** A head must be a member of the company (0 = none). */
    private boolean validHead(JSONObject c, long gk) {
        if (gk == 0) {
            return true;
        }
        for (JSONObject s : staffOf(c.optLong("comid"))) {
            if (s.optLong("globalkey") == gk) {
                return true;
            }
        }
        return false;
    }

    /** name, friendgk (head), fid (parent, 0 = top): data = the new did (its seq too). */
    private JSONObject createDept(JSONObject me, Req req) throws JSONException {
        JSONObject c = managed(me, req);
        if (!c.has("comid")) {
            return c;
        }
        String name = req.str("name");
        if (name.length() == 0 || !validParent(c, req.num("fid"), -1) || !validHead(c, req.lng("friendgk"))) {
            return ZozoServer.status(UNAUTH);
        }
        int did = (int) store.nextId("comdept", 1);
        JSONObject d = new JSONObject();
        d.put("comid", c.optLong("comid"));
        d.put("did", did);
        d.put("fid", req.num("fid"));
        d.put("seq", did);
        d.put("name", name);
        d.put("globalkey", req.lng("friendgk"));
        store.put(T_DEPTS, did, d);
        orgChanged(c);
        return ZozoServer.status(OK).put("data", did);
    }

    /**
     * did, name, friendgk, fid; seq ("d1,d2,...,self", sent when the parent changed) numbers those
     * departments 1..n in that order; without it the department's seq is its did, as the app keeps it.
     */
    private JSONObject modiDept(JSONObject me, Req req) throws JSONException {
        JSONObject c = managed(me, req);
        if (!c.has("comid")) {
            return c;
        }
        int did = req.num("did");
        JSONObject d = dept(c, did);
        String name = req.str("name");
        if (d == null || name.length() == 0 || !validParent(c, req.num("fid"), did) || !validHead(c, req.lng("friendgk"))) {
            return ZozoServer.status(UNAUTH);
        }
        d.put("name", name);
        d.put("fid", req.num("fid"));
        d.put("globalkey", req.lng("friendgk"));
        d.put("seq", did);
        if (req.has("seq")) {
            String[] ids = req.str("seq").split(",");
            for (int i = 0; i < ids.length; i++) {
                JSONObject s = dept(c, toLong(ids[i]));
                if (s != null) {
                    s.put("seq", i + 1);
                }
            }
        }
        orgChanged(c);
        return ZozoServer.status(OK);
    }

    /** did: 411 while it has departments or staff under it, 404 no such department. */
    private JSONObject delDept(JSONObject me, Req req) throws JSONException {
        JSONObject c = managed(me, req);
        if (!c.has("comid")) {
            return c;
        }
        int did = req.num("did");
        if (dept(c, did) == null) {
            return ZozoServer.status(UNAUTH);
        }
        for (JSONObject d : deptsOf(c.optLong("comid"))) {
            if (d.optInt("fid") == did) {
                return ZozoServer.status(DEPART_NOT_EMPTY);
            }
        }
        for (JSONObject s : staffOf(c.optLong("comid"))) {
            if (("," + s.optString("fid") + ",").contains("," + did + ",")) {
                return ZozoServer.status(DEPART_NOT_EMPTY);
            }
        }
        store.remove(T_DEPTS, did);
        orgChanged(c);
        return ZozoServer.status(OK);
    }

    private static long toLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
