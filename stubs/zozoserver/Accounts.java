/*
 * Stand-in for the app's backend (part of the replacement server in this package): the account
 * area. register.php (checkphone, register), login.php (loginbyphone, loginbyglobalkey,
 * loginbyjxid, exit = web logout), rspwd.php (1 reset session, 2 login password, 3 pay
 * password), member.php (getuserbasic, updateuser) and upavatar.php. Other areas check a request's
 * globalkey + session through auth().
 *
 * Passwords are kept as the app sends them (its hash H(H(password)+salt)); the server never sees
 * or makes a plain password. The check values of rspwd.php are recomputed with the rule and the
 * placeholder key of the screen that sends them.
 */
package zozoserver;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class Accounts implements Area {

    /** Key of the check value sent by A4_1_ResetPwdNextActivity (rspwd.php type 2). */
    static final String RESET_LOGIN_KEY = "YOUR_PRIVATE_KEY";
    /** Key of the check value sent by F8_4_1_ResetPwdActivity (rspwd.php type 3). */
    static final String RESET_PAY_KEY = "YOUR_PASSWORD_SALT";

    /** The first global key handed out. */
    static final long FIRST_GLOBALKEY = 100001;
    /** The avatar version lives in the upper bits of a user's ver (TContact.ver & ~0xFFFF). */
    static final long AVATAR_VER_STEP = 0x10000;

    // status codes (WebConst)
    static final int OK = 1;
    static final int BAD_REQUEST = 0;
    static final int PHONE_NOT_EXIST = 100;
    static final int PHONE_EXISTS = 101;
    static final int USER_NOT_FOUND = 106;
    static final int PASSWORD_ERROR = 200;
    static final int SESSION_ERROR = 201;
    static final int LOGGED_IN_ELSEWHERE = 203;
    static final int UNAUTH = 404;

    private static final String T_ACCOUNTS = "accounts";
    private static final String T_RESETS = "rspwd";

    private final ZozoServer server;
    private final Store store;

    Accounts(ZozoServer server) {
        this.server = server;
        this.store = server.store();
    }

    @Override
    public void mount(ZozoServer s) {
        s.route("jxapi/register.php", false, this);
        s.route("jxapi/login.php", true, this);
        s.route("jxapi/rspwd.php", false, this);
        s.route("jxapi/member.php", false, this);
        s.route("jxapi/upavatar.php", false, this);
    }

    @Override
    public JSONObject handle(String endpoint, Req req) throws JSONException {
        String type = req.str("type");
        if (endpoint.equals("jxapi/register.php")) {
            if (type.equals("checkphone")) {
                return checkPhone(req);
            }
            if (type.equals("register")) {
                return register(req);
            }
        } else if (endpoint.equals("jxapi/login.php")) {
            if (type.equals("loginbyphone")) {
                return login(req, byPhone(req.str("phone")));
            }
            if (type.equals("loginbyglobalkey")) {
                return login(req, byGlobalkey(req.lng("globalkey")));
            }
            if (type.equals("loginbyjxid")) {
                return login(req, byJxid(req.str("jxid")));
            }
            if (type.equals("exit")) {
                return exit(req);
            }
        } else if (endpoint.equals("jxapi/rspwd.php")) {
            if (type.equals("1")) {
                return resetSession(req);
            }
            if (type.equals("2") || type.equals("3")) {
                return resetPassword(req, type.equals("2"));
            }
        } else if (endpoint.equals("jxapi/member.php")) {
            if (type.equals("getuserbasic")) {
                return userBasic(req);
            }
            if (type.equals("updateuser")) {
                return updateUser(req);
            }
        } else if (endpoint.equals("jxapi/upavatar.php")) {
            return uploadAvatar(req);
        }
        throw new ZozoServer.NotFound(endpoint + " type=" + type);
    }

    // ---------------------------------------------------------------- lookups

    public JSONObject byGlobalkey(long gk) {
        return gk > 0 ? store.row(T_ACCOUNTS, gk) : null;
    }

    public JSONObject byPhone(String phone) {
        if (phone.length() == 0) {
            return null;
        }
        for (JSONObject a : store.rows(T_ACCOUNTS)) {
            if (phone.equals(a.optString("phone"))) {
                return a;
            }
        }
        return null;
    }

    public JSONObject byJxid(String jxid) {
        if (jxid.length() == 0) {
            return null;
        }
        for (JSONObject a : store.rows(T_ACCOUNTS)) {
            if (jxid.equals(a.optString("jxid"))) {
                return a;
            }
        }
        return null;
    }

    /**
     * The account of a logged-in request: its globalkey names an account whose current web
     * session equals the request's session. null otherwise (reply SESSION_ERROR).
     */
    public JSONObject auth(Req req) {
        JSONObject a = byGlobalkey(req.lng("globalkey"));
        String session = req.str("session");
        if (a == null || session.length() == 0 || !session.equals(a.optString("session"))) {
            return null;
        }
        return a;
    }

    /** The password hash the account logs in with (also what the IM login is checked against). */
    public String passwordOf(long gk) {
        JSONObject a = byGlobalkey(gk);
        return a == null ? null : a.optString("password");
    }

    /** The user record (User JSON keys) of an account; the live object, not a copy. */
    static JSONObject basic(JSONObject account) {
        return account.optJSONObject("basic");
    }

    // ---------------------------------------------------------------- register.php

    /** type=checkphone, phone: 1 free, 101 taken. */
    private JSONObject checkPhone(Req req) throws JSONException {
        String phone = req.str("phone");
        if (phone.length() == 0) {
            return ZozoServer.status(BAD_REQUEST);
        }
        return ZozoServer.status(byPhone(phone) != null ? PHONE_EXISTS : OK);
    }

    /**
     * type=register, phone, password (hash), captcha, name, referee, logintype, devtype, devid,
     * sex, area. A new account, logged in on the registering device. 101 when the phone is taken.
     */
    private JSONObject register(Req req) throws JSONException {
        String phone = req.str("phone");
        String password = req.str("password");
        String name = req.str("name");
        if (phone.length() == 0 || password.length() == 0 || name.length() == 0) {
            return ZozoServer.status(BAD_REQUEST);
        }
        if (byPhone(phone) != null) {
            return ZozoServer.status(PHONE_EXISTS);
        }
        long gk = store.nextId("globalkey", FIRST_GLOBALKEY);
        long now = Store.now();

        JSONObject u = new JSONObject();
        u.put("name", name);
        u.put("avatar", "");
        u.put("globalkey", gk);
        u.put("memo", "");
        u.put("ctype", 0);
        u.put("gtype", 0);
        u.put("phone", phone);
        u.put("comid", 0);
        u.put("jxid", "zx" + gk);
        u.put("ver", 1);
        u.put("subver", 0);
        u.put("rights", 0);
        u.put("sign", "");
        u.put("comname", "");
        u.put("job", "");
        u.put("truename", "");
        u.put("degree", 1);
        u.put("jifen", 0);
        u.put("birth", 0);
        u.put("sex", req.num("sex"));
        u.put("area", req.num("area"));
        u.put("hangye", 0);
        u.put("email", "");
        u.put("supplys", "");
        u.put("needs", "");
        u.put("telphone", "");
        u.put("website", "");
        u.put("interest", "");
        u.put("hometownarea", 0);
        u.put("hometown", "");
        u.put("dialect", "");
        u.put("memophone", "");
        u.put("latitude", 0.0);
        u.put("longitude", 0.0);
        u.put("date", 0);

        JSONObject a = new JSONObject();
        a.put("globalkey", gk);
        a.put("phone", phone);
        a.put("jxid", "zx" + gk);
        a.put("password", password);
        a.put("paypwd", "");
        a.put("referee", req.str("referee"));
        a.put("regtime", now);
        a.put("hidepos", false);
        a.put("basic", u);
        store.put(T_ACCOUNTS, gk, a);
        startSession(a, req);
        server.log("registered " + phone + " as globalkey " + gk);

        return loginReply(a);
    }

    // ---------------------------------------------------------------- login.php

    /**
     * loginbyphone / loginbyglobalkey / loginbyjxid with password (hash), logintype (1 auto,
     * 2 manual), devtype, devid, softver. 106 no such account, 200 wrong password, 203 an auto
     * login from a device other than the one that holds the account's session.
     */
    private JSONObject login(Req req, JSONObject a) throws JSONException {
        if (a == null) {
            return ZozoServer.status(USER_NOT_FOUND);
        }
        if (!req.str("password").equals(a.optString("password"))) {
            return ZozoServer.status(PASSWORD_ERROR);
        }
        if (req.num("logintype") == 1 && a.optString("session").length() > 0
                && !req.str("devid").equals(a.optString("devid"))) {
            return ZozoServer.status(LOGGED_IN_ELSEWHERE);
        }
        startSession(a, req);
        return loginReply(a);
    }

    /**
     * The account's web session for the request's device: the one it has when the same device
     * logs in again, a new one (ending the other device's) otherwise.
     */
    private void startSession(JSONObject a, Req req) throws JSONException {
        String devid = req.str("devid");
        if (a.optString("session").length() == 0 || !devid.equals(a.optString("devid"))) {
            a.put("session", store.token(16));
        }
        a.put("devid", devid);
        a.put("devtype", req.num("devtype"));
        a.put("softver", req.str("softver"));
        a.put("logintype", req.num("logintype"));
        a.put("loginby", req.str("type"));
        a.put("logintime", Store.now());
        store.changed();
    }

    /** What SettingMgr.onLoginSuccess / onRegisterSuccess (and MsgMgr.onLoginResult) read. */
    private JSONObject loginReply(JSONObject a) throws JSONException {
        long gk = a.optLong("globalkey");
        JSONObject r = ZozoServer.status(OK);
        r.put("globalkey", gk);
        r.put("jxid", a.optString("jxid"));
        r.put("session", a.optString("session"));
        r.put("host", server.host());
        r.put("hidepos", a.optBoolean("hidepos"));
        r.put("mybasic", new JSONObject(basic(a).toString()));
        String[] range = server.messages().offlineRange(gk);
        r.put("minid", range[0]);
        r.put("maxid", range[1]);
        r.put("msgid", server.messages().reservedMsgid(gk));
        r.put("time", Store.now());
        return r;
    }

    /** type=exit, globalkey, session: ends the web session. 201 when it is not the current one. */
    private JSONObject exit(Req req) throws JSONException {
        JSONObject a = auth(req);
        if (a == null) {
            return ZozoServer.status(SESSION_ERROR);
        }
        a.put("session", "");
        store.changed();
        return ZozoServer.status(OK);
    }

    // ---------------------------------------------------------------- rspwd.php

    /** type=1, phone: a reset session for the phone in data; 100 not registered. */
    private JSONObject resetSession(Req req) throws JSONException {
        JSONObject a = byPhone(req.str("phone"));
        if (a == null) {
            return ZozoServer.status(PHONE_NOT_EXIST);
        }
        String session = store.token(8);
        JSONObject rs = new JSONObject();
        rs.put("phone", a.optString("phone"));
        rs.put("session", session);
        rs.put("time", Store.now());
        store.put(T_RESETS, a.optLong("globalkey"), rs);
        JSONObject r = ZozoServer.status(OK);
        r.put("data", session);
        return r;
    }

    /**
     * type=2 (login password, A4_1) / type=3 (pay password, F8_4_1), phone, yzm, check, password.
     * check must be H(H(session + "." + yzm + "." + phone) + key).substring(8, 24) with the reset
     * session last given to that phone and key = "YOUR_PRIVATE_KEY" (type 2) or
     * "YOUR_PASSWORD_SALT" (type 3); then password (hash, kept as sent) replaces the login or
     * pay password and the reset session is used up. 100 not registered, 404 no reset session or
     * a check that does not match.
     */
    private JSONObject resetPassword(Req req, boolean login) throws JSONException {
        JSONObject a = byPhone(req.str("phone"));
        if (a == null) {
            return ZozoServer.status(PHONE_NOT_EXIST);
        }
        long gk = a.optLong("globalkey");
        JSONObject rs = store.row(T_RESETS, gk);
        String password = req.str("password");
        if (rs == null || password.length() == 0) {
            return ZozoServer.status(UNAUTH);
        }
        String key = login ? RESET_LOGIN_KEY : RESET_PAY_KEY;
        String f = rs.optString("session") + "." + req.str("yzm") + "." + req.str("phone");
        String check = Store.md5(Store.md5(f) + key).substring(8, 24);
        if (!check.equals(req.str("check"))) {
            return ZozoServer.status(UNAUTH);
        }
        a.put(login ? "password" : "paypwd", password);
        store.remove(T_RESETS, gk);
        server.log((login ? "login" : "pay") + " password reset for " + a.optString("phone"));
        return ZozoServer.status(OK);
    }

    // ---------------------------------------------------------------- member.php

    /**
     * type=getuserbasic, auth, friendgk (the user asked for; the caller himself when missing):
     * data = that user's record (User JSON keys). 106 no such user.
     */
    private JSONObject userBasic(Req req) throws JSONException {
        JSONObject me = auth(req);
        if (me == null) {
            return ZozoServer.status(SESSION_ERROR);
        }
        long gk = req.has("friendgk") ? req.lng("friendgk") : me.optLong("globalkey");
        JSONObject a = byGlobalkey(gk);
        if (a == null) {
            return ZozoServer.status(USER_NOT_FOUND);
        }
        JSONObject r = ZozoServer.status(OK);
        r.put("data", new JSONObject(basic(a).toString()));
        return r;
    }

    /** member.php updateuser: the User JSON key of each form field F3_SettingMineInfoActivity sends. */
    private static final String[] UPDATE_FIELDS = {"name", "truename", "comname", "job", "sign", "birth", "sex",
            "area", "hangye", "supplys", "needs", "telphone", "email", "website", "interest"};

    /**
     * type=updateuser, auth, mark (the edited fields as a bitmask) and the edited fields (User
     * JSON keys; numbers for birth, sex, area, hangye): they replace the user's values and the info
     * version (low 16 bits of ver) goes up by one. 0 for an empty name or nothing to change.
     */
    private JSONObject updateUser(Req req) throws JSONException {
        JSONObject a = auth(req);
        if (a == null) {
            return ZozoServer.status(SESSION_ERROR);
        }
        if (req.num("mark") == 0 || (req.has("name") && req.str("name").length() == 0)) {
            return ZozoServer.status(BAD_REQUEST);
        }
        JSONObject u = basic(a);
        for (String k : UPDATE_FIELDS) {
            if (req.has(k)) {
                boolean number = k.equals("birth") || k.equals("sex") || k.equals("area") || k.equals("hangye");
                u.put(k, number ? (Object) req.lng(k) : req.raw(k));
            }
        }
        long ver = u.optLong("ver");
        u.put("ver", (ver & ~0xFFFFL) | ((ver + 1) & 0xFFFFL));
        store.changed();
        return ZozoServer.status(OK);
    }

    // ---------------------------------------------------------------- upavatar.php

    /**
     * auth + upfile (image): kept as resource/avatar/<gk>_<n>.<ext>; the user's avatar names it
     * and the avatar version (upper bits of ver) goes up by one. data = the file name.
     */
    private JSONObject uploadAvatar(Req req) throws JSONException {
        JSONObject a = auth(req);
        if (a == null) {
            return ZozoServer.status(SESSION_ERROR);
        }
        Req.Upload up = req.files.get("upfile");
        if (up == null || up.data.length == 0) {
            return ZozoServer.status(BAD_REQUEST);
        }
        JSONObject u = basic(a);
        long ver = u.optLong("ver") + AVATAR_VER_STEP;
        String ext = up.fileName.lastIndexOf('.') >= 0 ? up.fileName.substring(up.fileName.lastIndexOf('.')).toLowerCase() : "";
        if (!ext.matches("\\.[a-z0-9]{1,5}")) {
            ext = ".jpg";
        }
        String name = a.optLong("globalkey") + "_" + (ver / AVATAR_VER_STEP) + ext;
        try {
            store.writeFile("resource/avatar", name, up.data);
        } catch (IOException e) {
            server.log("avatar not saved: " + e);
            return ZozoServer.status(BAD_REQUEST);
        }
        u.put("avatar", name);
        u.put("ver", ver);
        store.changed();
        JSONObject r = ZozoServer.status(OK);
        r.put("data", name);
        return r;
    }
}
