/*
 * Stand-in for the app's backend (part of the replacement server in this package): the contacts
 * area. member.php (search, queryaddfriend, agreebefriend; getuserbasic and the account types
 * stay with Accounts, its reply gets the caller's relation to the user), getgf.php (gzip: the
 * caller's friends and groups), friendmodi.php (modifriend, delfriend), group.php (addgroup,
 * updategroup, delgroup, toprivate), haoyoutuijian.php (gzip: registered users among phone
 * numbers) and report.php.
 *
 * A friendship is kept on both sides, each side with its own group (gtype), memo and memo phone.
 * Group types as the app reads them: 1..3 fixed groups, 4 no group, 10..19 the user's own
 * groups, 40..59 password-protected groups, whose name is the key the protect screen makes. The
 * friend requests themselves travel over IM ('A' and 'B' frames, sent by the apps); the server
 * keeps the pending request and the token that the answer must bring back.
 */
package zozoserver;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Contacts implements Area {

    /** Most friends one user may have (108 / 109). */
    static final int MAX_FRIENDS = 500;
    static final int GT_NONE = 4;
    static final int GT_OWN_FIRST = 10;
    static final int GT_OWN_LAST = 19;
    static final int GT_SECRET_FIRST = 40;
    static final int GT_SECRET_LAST = 59;
    /** ctype of a friend and of a stranger in the user records the app reads. */
    static final int CT_STRANGER = 1;
    static final int CT_FRIEND = 2;
    static final int CT_ME = 3;

    // status codes (WebConst)
    static final int MYFRIEND_MAX = 108;
    static final int HISFRIEND_MAX = 109;
    static final int GROUP_MAX = 110;
    static final int GROUP_NOT_EXIST = 111;
    static final int GROUP_SAMENAME = 113;
    static final int ALREADY_REQUESTED = 202;

    /** owner gk -> {friend gk -> {gtype, memo, memophone, date}} */
    private static final String T_FRIENDS = "friends";
    /** owner gk -> {gtype -> {gtype, name, memo, ver}} */
    private static final String T_GROUPS = "cgroups";
    /** id -> {id, from, to, gtype, token, date}: friend requests not answered yet */
    private static final String T_REQUESTS = "friendreq";
    /** id -> {id, from, reporttype, usergk, postid, reasonid, content, date} */
    private static final String T_REPORTS = "reports";

    private final ZozoServer server;
    private final Store store;

    Contacts(ZozoServer server) {
        this.server = server;
        this.store = server.store();
    }

    @Override
    public void mount(ZozoServer s) {
        s.route("jxapi/member.php", false, this);
        s.route("jxapi/getgf.php", true, this);
        s.route("jxapi/friendmodi.php", false, this);
        s.route("jxapi/group.php", false, this);
        s.route("jxapi/haoyoutuijian.php", true, this);
        s.route("jxapi/report.php", false, this);
    }

    @Override
    public JSONObject handle(String endpoint, Req req) throws JSONException {
        String type = req.str("type");
        if (endpoint.equals("jxapi/member.php")) {
            if (type.equals("search")) {
                return search(req);
            }
            if (type.equals("queryaddfriend")) {
                return queryAddFriend(req);
            }
            if (type.equals("agreebefriend")) {
                return agreeBeFriend(req);
            }
            JSONObject r = server.accounts().handle(endpoint, req);
            if (type.equals("getuserbasic") && r.optJSONObject("data") != null) {
                JSONObject me = server.accounts().auth(req);
                withRelation(me.optLong("globalkey"), r.getJSONObject("data"));
            }
            return r;
        }
        JSONObject me = server.accounts().auth(req);
        if (me == null) {
            return ZozoServer.status(Accounts.SESSION_ERROR);
        }
        long mygk = me.optLong("globalkey");
        if (endpoint.equals("jxapi/getgf.php")) {
            return friendsAndGroups(mygk);
        } else if (endpoint.equals("jxapi/friendmodi.php")) {
            if (type.equals("modifriend")) {
                return modiFriend(mygk, req);
            }
            if (type.equals("delfriend")) {
                return delFriend(mygk, req.lng("friendgk"));
            }
        } else if (endpoint.equals("jxapi/group.php")) {
            if (type.equals("addgroup")) {
                return addGroup(mygk, req.str("groupname"));
            }
            if (type.equals("updategroup")) {
                return updateGroup(mygk, req.num("gtype"), req.str("groupname"));
            }
            if (type.equals("delgroup")) {
                return delGroup(mygk, req.num("gtype"));
            }
            if (type.equals("toprivate")) {
                return toPrivate(mygk, req.str("privatekey"), req.lng("friendgk"));
            }
        } else if (endpoint.equals("jxapi/haoyoutuijian.php")) {
            if (type.equals("search")) {
                return recommend(mygk, req.str("number"));
            }
        } else if (endpoint.equals("jxapi/report.php")) {
            return report(mygk, req);
        }
        throw new ZozoServer.NotFound(endpoint + " type=" + type);
    }

    // ---------------------------------------------------------------- the stored relations

    /** gk's friends: friend gk -> relation; created when missing. */
    private JSONObject friendsOf(long gk) throws JSONException {
        JSONObject f = store.row(T_FRIENDS, gk);
        if (f == null) {
            f = new JSONObject();
            store.put(T_FRIENDS, gk, f);
        }
        return f;
    }

    /** gk's relation to other, or null when other is not his friend. */
    public JSONObject relation(long gk, long other) throws JSONException {
        return friendsOf(gk).optJSONObject(String.valueOf(other));
    }

    private JSONObject groupsOf(long gk) throws JSONException {
        JSONObject g = store.row(T_GROUPS, gk);
        if (g == null) {
            g = new JSONObject();
            store.put(T_GROUPS, gk, g);
        }
        return g;
    }

    private void befriend(long gk, long other, int gtype) throws JSONException {
        JSONObject rel = new JSONObject();
        rel.put("gtype", gtype > 0 ? gtype : GT_NONE);
        rel.put("memo", "");
        rel.put("memophone", "");
        rel.put("date", Store.now());
        friendsOf(gk).put(String.valueOf(other), rel);
        store.changed();
    }

    /** A copy of the user record of other as mygk sees him: ctype, gtype, memo, memophone. */
    private JSONObject userAsSeenBy(long mygk, JSONObject account) throws JSONException {
        return withRelation(mygk, new JSONObject(Accounts.basic(account).toString()));
    }

    private JSONObject withRelation(long mygk, JSONObject u) throws JSONException {
        long gk = u.optLong("globalkey");
        JSONObject rel = relation(mygk, gk);
        u.put("ctype", gk == mygk ? CT_ME : rel != null ? CT_FRIEND : CT_STRANGER);
        u.put("gtype", rel != null ? rel.optInt("gtype") : 0);
        u.put("memo", rel != null ? rel.optString("memo") : "");
        u.put("memophone", rel != null ? rel.optString("memophone") : "");
        return u;
    }

    /** A gtype a friend can be put in by hand: 1..4 or one of the user's own groups. */
    private boolean canSelect(long mygk, int gtype) throws JSONException {
        return (gtype >= 1 && gtype <= GT_NONE)
                || (gtype >= GT_OWN_FIRST && gtype <= GT_OWN_LAST && groupsOf(mygk).has(String.valueOf(gtype)));
    }

    // ---------------------------------------------------------------- member.php

    /**
     * type=search, auth, number (digits): data[] = the users whose phone, jxid digits or global
     * key is that number, as the caller sees them (the caller himself included; the app leaves
     * him out).
     */
    private JSONObject search(Req req) throws JSONException {
        JSONObject me = server.accounts().auth(req);
        if (me == null) {
            return ZozoServer.status(Accounts.SESSION_ERROR);
        }
        String number = req.str("number");
        JSONArray data = new JSONArray();
        if (number.length() > 0) {
            for (JSONObject a : store.rows("accounts")) {
                String jxid = a.optString("jxid").replaceAll("[^0-9]", "");
                if (number.equals(a.optString("phone")) || number.equals(jxid)
                        || number.equals(String.valueOf(a.optLong("globalkey")))) {
                    data.put(userAsSeenBy(me.optLong("globalkey"), a));
                }
            }
        }
        JSONObject r = ZozoServer.status(Accounts.OK);
        r.put("data", data);
        if (req.num("getjoindata") == 1) {
            r.put("joindata", joinData(me, data));
        }
        return r;
    }

    /** Each found user's state towards the caller's company (Company.JS_*: staff, applying, invited). */
    private JSONArray joinData(JSONObject me, JSONArray users) throws JSONException {
        JSONArray joindata = new JSONArray();
        long comid = Accounts.basic(me).optLong("comid");
        JSONObject c = comid > 0 ? store.row(Home.T_COMPANIES, comid) : null;
        JSONObject joins = c != null ? c.optJSONObject("joins") : null;
        for (int i = 0; joins != null && i < users.length(); i++) {
            String gk = users.getJSONObject(i).optString("globalkey");
            if (joins.has(gk)) {
                joindata.put(new JSONObject().put("globalkey", Long.parseLong(gk)).put("joinstatus", joins.optInt(gk)));
            }
        }
        return joindata;
    }

    /**
     * type=queryaddfriend, auth, friendgk, gtype (the group the caller puts him in): keeps a
     * pending request and answers its token in data, which the request's IM frame carries.
     * 106 no such user, 202 a request to him waits already, 108/109 a side has too many friends.
     */
    private JSONObject queryAddFriend(Req req) throws JSONException {
        JSONObject me = server.accounts().auth(req);
        if (me == null) {
            return ZozoServer.status(Accounts.SESSION_ERROR);
        }
        long mygk = me.optLong("globalkey");
        long gk = req.lng("friendgk");
        if (gk == mygk || server.accounts().byGlobalkey(gk) == null) {
            return ZozoServer.status(Accounts.USER_NOT_FOUND);
        }
        if (pendingRequest(mygk, gk) != null) {
            return ZozoServer.status(ALREADY_REQUESTED);
        }
        if (friendsOf(mygk).length() >= MAX_FRIENDS) {
            return ZozoServer.status(MYFRIEND_MAX);
        }
        if (friendsOf(gk).length() >= MAX_FRIENDS) {
            return ZozoServer.status(HISFRIEND_MAX);
        }
        long id = store.nextId("friendreq", 1);
        String token = store.token(8);
        JSONObject rq = new JSONObject();
        rq.put("id", id);
        rq.put("from", mygk);
        rq.put("to", gk);
        rq.put("gtype", canSelect(mygk, req.num("gtype")) ? req.num("gtype") : GT_NONE);
        rq.put("token", token);
        rq.put("date", Store.now());
        store.put(T_REQUESTS, id, rq);
        JSONObject r = ZozoServer.status(Accounts.OK);
        r.put("data", token);
        return r;
    }

    private JSONObject pendingRequest(long from, long to) {
        for (JSONObject rq : store.rows(T_REQUESTS)) {
            if (rq.optLong("from") == from && rq.optLong("to") == to) {
                return rq;
            }
        }
        return null;
    }

    /**
     * type=agreebefriend, auth, friendgk (who asked), gtype (the caller's group for him), seccode
     * (the token of his request): both are friends from now on, each in the group he chose, and
     * no request between them waits any more. 404 no such request or another token, 108/109 a
     * side has too many friends.
     */
    private JSONObject agreeBeFriend(Req req) throws JSONException {
        JSONObject me = server.accounts().auth(req);
        if (me == null) {
            return ZozoServer.status(Accounts.SESSION_ERROR);
        }
        long mygk = me.optLong("globalkey");
        long gk = req.lng("friendgk");
        JSONObject rq = pendingRequest(gk, mygk);
        if (rq == null || !rq.optString("token").equals(req.str("seccode"))) {
            return ZozoServer.status(Accounts.UNAUTH);
        }
        if (relation(mygk, gk) == null && friendsOf(mygk).length() >= MAX_FRIENDS) {
            return ZozoServer.status(MYFRIEND_MAX);
        }
        if (relation(gk, mygk) == null && friendsOf(gk).length() >= MAX_FRIENDS) {
            return ZozoServer.status(HISFRIEND_MAX);
        }
        befriend(mygk, gk, canSelect(mygk, req.num("gtype")) ? req.num("gtype") : GT_NONE);
        befriend(gk, mygk, rq.optInt("gtype"));
        store.remove(T_REQUESTS, rq.optLong("id"));
        JSONObject mine = pendingRequest(mygk, gk);
        if (mine != null) {
            store.remove(T_REQUESTS, mine.optLong("id"));
        }
        server.log("friends: " + gk + " and " + mygk);
        return ZozoServer.status(Accounts.OK);
    }

    // ---------------------------------------------------------------- getgf.php

    /**
     * auth: friend[] = the caller's friends (user records with ctype 2, his gtype, memo and memo
     * phone for them), group[] = his own and protected groups {gtype, name, memo, ver}.
     */
    private JSONObject friendsAndGroups(long mygk) throws JSONException {
        JSONArray friends = new JSONArray();
        JSONObject f = friendsOf(mygk);
        Iterator<String> it = f.keys();
        while (it.hasNext()) {
            JSONObject a = server.accounts().byGlobalkey(Long.parseLong(it.next()));
            if (a != null) {
                friends.put(userAsSeenBy(mygk, a));
            }
        }
        JSONArray groups = new JSONArray();
        JSONObject g = groupsOf(mygk);
        it = g.keys();
        while (it.hasNext()) {
            groups.put(g.getJSONObject(it.next()));
        }
        JSONObject r = ZozoServer.status(Accounts.OK);
        r.put("friend", friends);
        r.put("group", groups);
        return r;
    }

    // ---------------------------------------------------------------- friendmodi.php

    /**
     * type=modifriend, auth, friendgk, moditype: 1 moves him to gtype (1..4 or an own group; 111
     * otherwise), 10 sets memo and memophone. 106 when he is not a friend.
     */
    private JSONObject modiFriend(long mygk, Req req) throws JSONException {
        JSONObject rel = relation(mygk, req.lng("friendgk"));
        if (rel == null) {
            return ZozoServer.status(Accounts.USER_NOT_FOUND);
        }
        int moditype = req.num("moditype");
        if (moditype == 1) {
            if (!canSelect(mygk, req.num("gtype"))) {
                return ZozoServer.status(GROUP_NOT_EXIST);
            }
            rel.put("gtype", req.num("gtype"));
        } else if (moditype == 10) {
            rel.put("memo", req.str("memo"));
            rel.put("memophone", req.str("memophone"));
        } else {
            return ZozoServer.status(Accounts.BAD_REQUEST);
        }
        store.changed();
        return ZozoServer.status(Accounts.OK);
    }

    /** type=delfriend, auth, friendgk: no longer friends, on both sides. 106 when he is not one. */
    private JSONObject delFriend(long mygk, long gk) throws JSONException {
        if (relation(mygk, gk) == null) {
            return ZozoServer.status(Accounts.USER_NOT_FOUND);
        }
        friendsOf(mygk).remove(String.valueOf(gk));
        friendsOf(gk).remove(String.valueOf(mygk));
        store.changed();
        return ZozoServer.status(Accounts.OK);
    }

    // ---------------------------------------------------------------- group.php

    /** type=addgroup, auth, groupname: data = the new group's gtype (10..19). 110 full, 113 same name. */
    private JSONObject addGroup(long mygk, String name) throws JSONException {
        if (name.length() == 0) {
            return ZozoServer.status(Accounts.BAD_REQUEST);
        }
        JSONObject groups = groupsOf(mygk);
        if (ownGroupNamed(groups, name, 0)) {
            return ZozoServer.status(GROUP_SAMENAME);
        }
        for (int gt = GT_OWN_FIRST; gt <= GT_OWN_LAST; gt++) {
            if (!groups.has(String.valueOf(gt))) {
                groups.put(String.valueOf(gt), group(gt, name, 1));
                store.changed();
                JSONObject r = ZozoServer.status(Accounts.OK);
                r.put("data", gt);
                return r;
            }
        }
        return ZozoServer.status(GROUP_MAX);
    }

    private static JSONObject group(int gtype, String name, int ver) throws JSONException {
        JSONObject g = new JSONObject();
        g.put("gtype", gtype);
        g.put("name", name);
        g.put("memo", "");
        g.put("ver", ver);
        return g;
    }

    private static boolean ownGroupNamed(JSONObject groups, String name, int except) {
        for (int gt = GT_OWN_FIRST; gt <= GT_OWN_LAST; gt++) {
            JSONObject g = groups.optJSONObject(String.valueOf(gt));
            if (gt != except && g != null && g.optString("name").equals(name)) {
                return true;
            }
        }
        return false;
    }

    /** type=updategroup, auth, gtype, groupname: renames an own group. 111 no such group, 113 same name. */
    private JSONObject updateGroup(long mygk, int gtype, String name) throws JSONException {
        JSONObject g = gtype >= GT_OWN_FIRST && gtype <= GT_OWN_LAST ? groupsOf(mygk).optJSONObject(String.valueOf(gtype)) : null;
        if (g == null) {
            return ZozoServer.status(GROUP_NOT_EXIST);
        }
        if (name.length() == 0) {
            return ZozoServer.status(Accounts.BAD_REQUEST);
        }
        if (ownGroupNamed(groupsOf(mygk), name, gtype)) {
            return ZozoServer.status(GROUP_SAMENAME);
        }
        g.put("name", name);
        g.put("ver", g.optInt("ver") + 1);
        store.changed();
        return ZozoServer.status(Accounts.OK);
    }

    /** type=delgroup, auth, gtype: deletes an own group; its friends go to no group (4). 111 no such group. */
    private JSONObject delGroup(long mygk, int gtype) throws JSONException {
        if (gtype < GT_OWN_FIRST || gtype > GT_OWN_LAST || groupsOf(mygk).remove(String.valueOf(gtype)) == null) {
            return ZozoServer.status(GROUP_NOT_EXIST);
        }
        JSONObject f = friendsOf(mygk);
        Iterator<String> it = f.keys();
        while (it.hasNext()) {
            JSONObject rel = f.getJSONObject(it.next());
            if (rel.optInt("gtype") == gtype) {
                rel.put("gtype", GT_NONE);
            }
        }
        store.changed();
        return ZozoServer.status(Accounts.OK);
    }

    /**
     * type=toprivate, auth, privatekey (the key the protect screen makes of the password),
     * friendgk: the friend goes into the protected group of that key, made when there is none
     * (named by the key). data = that group {name, gtype, memo, ver}. 110 no protected group left,
     * 106 he is not a friend.
     */
    private JSONObject toPrivate(long mygk, String key, long gk) throws JSONException {
        JSONObject rel = relation(mygk, gk);
        if (rel == null) {
            return ZozoServer.status(Accounts.USER_NOT_FOUND);
        }
        if (!key.matches("[0-9a-f]{32}")) {
            return ZozoServer.status(Accounts.BAD_REQUEST);
        }
        JSONObject groups = groupsOf(mygk);
        JSONObject g = null;
        for (int gt = GT_SECRET_FIRST; gt <= GT_SECRET_LAST && g == null; gt++) {
            JSONObject x = groups.optJSONObject(String.valueOf(gt));
            if (x != null && x.optString("name").equals(key)) {
                g = x;
            }
        }
        for (int gt = GT_SECRET_FIRST; gt <= GT_SECRET_LAST && g == null; gt++) {
            if (!groups.has(String.valueOf(gt))) {
                g = group(gt, key, 1);
                groups.put(String.valueOf(gt), g);
            }
        }
        if (g == null) {
            return ZozoServer.status(GROUP_MAX);
        }
        rel.put("gtype", g.optInt("gtype"));
        store.changed();
        JSONObject r = ZozoServer.status(Accounts.OK);
        r.put("data", new JSONObject(g.toString()));
        return r;
    }

    // ---------------------------------------------------------------- haoyoutuijian.php

    /**
     * type=search, auth, number (phones joined by commas): data[] = {globalkey, name, avatar,
     * phone} of the users registered with one of them, other than the caller and his friends.
     */
    private JSONObject recommend(long mygk, String numbers) throws JSONException {
        java.util.Set<String> phones = new java.util.HashSet<String>();
        for (String p : numbers.split(",")) {
            if (p.trim().length() > 0) {
                phones.add(p.trim());
            }
        }
        JSONArray data = new JSONArray();
        for (JSONObject a : store.rows("accounts")) {
            long gk = a.optLong("globalkey");
            if (gk != mygk && phones.contains(a.optString("phone")) && relation(mygk, gk) == null) {
                JSONObject u = Accounts.basic(a);
                JSONObject o = new JSONObject();
                o.put("globalkey", gk);
                o.put("name", u.optString("name"));
                o.put("avatar", u.optString("avatar"));
                o.put("phone", a.optString("phone"));
                data.put(o);
            }
        }
        JSONObject r = ZozoServer.status(Accounts.OK);
        r.put("data", data);
        return r;
    }

    // ---------------------------------------------------------------- report.php

    /**
     * auth, reporttype (1 a user, 2 a tweet), usergk, postid, reasonid (> 0), content: the report
     * is kept for the operators. 106 no such user.
     */
    private JSONObject report(long mygk, Req req) throws JSONException {
        if (req.num("reasonid") <= 0) {
            return ZozoServer.status(Accounts.BAD_REQUEST);
        }
        if (server.accounts().byGlobalkey(req.lng("usergk")) == null) {
            return ZozoServer.status(Accounts.USER_NOT_FOUND);
        }
        long id = store.nextId("report", 1);
        JSONObject rp = new JSONObject();
        rp.put("id", id);
        rp.put("from", mygk);
        rp.put("reporttype", req.num("reporttype"));
        rp.put("usergk", req.lng("usergk"));
        rp.put("postid", req.lng("postid"));
        rp.put("reasonid", req.num("reasonid"));
        rp.put("content", req.str("content"));
        rp.put("date", Store.now());
        store.put(T_REPORTS, id, rp);
        server.log("report " + id + " by " + mygk + " on user " + req.lng("usergk"));
        return ZozoServer.status(Accounts.OK);
    }
}
