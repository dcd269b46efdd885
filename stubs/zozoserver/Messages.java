/*
 * Stand-in for the app's backend (part of the replacement server in this package): messages kept
 * for users who were offline. offmsg.php (gzip) hands a user the messages kept for him (records
 * as TMessage.fromOfflineMsg reads them) and drops them once handed out. The IM server keeps them
 * through keep() for users who are offline when a frame or a notice is addressed to them.
 * The message ids: each app numbers its user's messages itself (receivers tell messages apart by
 * sender and id) and reserves the ids in blocks: upmsgid.php keeps the highest id reserved for the
 * user, and the login reply hands it back ("msgid", see Accounts), so that the app on a new device
 * goes on above every id used before.
 */
package zozoserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Messages implements Area {

    private static final String T_OFFMSG = "offmsg";
    /** gk -> {msgid}: the highest message id reserved by the user. */
    private static final String T_MSGIDS = "msgids";

    private final ZozoServer server;
    private final Store store;

    Messages(ZozoServer server) {
        this.server = server;
        this.store = server.store();
    }

    @Override
    public void mount(ZozoServer s) {
        s.route("jxapi/offmsg.php", true, this);
        s.route("jxapi/upmsgid.php", false, this);
    }

    @Override
    public JSONObject handle(String endpoint, Req req) throws JSONException {
        return endpoint.equals("jxapi/upmsgid.php") ? reserveMsgids(req) : offlineMessages(req);
    }

    /** auth, msgid: reserves the user's ids up to msgid (never lowers what was reserved); data = the reserved top. */
    private JSONObject reserveMsgids(Req req) throws JSONException {
        JSONObject a = server.accounts().auth(req);
        if (a == null) {
            return ZozoServer.status(Accounts.SESSION_ERROR);
        }
        long msgid = req.lng("msgid");
        if (msgid <= 0) {
            return ZozoServer.status(Accounts.BAD_REQUEST);
        }
        long gk = a.optLong("globalkey");
        long top = Math.max(reservedMsgid(gk), msgid);
        JSONObject row = new JSONObject();
        row.put("msgid", top);
        store.put(T_MSGIDS, gk, row);
        JSONObject r = ZozoServer.status(Accounts.OK);
        r.put("data", top);
        return r;
    }

    /** The highest message id reserved by gk, 0 when none (the login reply's "msgid"). */
    long reservedMsgid(long gk) {
        JSONObject row = store.row(T_MSGIDS, gk);
        return row == null ? 0 : row.optLong("msgid");
    }

    /**
     * Keeps a message for togk: from (sender's globalkey), msgid (sender's message id), type
     * (frame type), control, msg (payload text). Returns the record's id.
     */
    public long keep(long togk, long from, long msgid, int type, int control, String msg) throws JSONException {
        long id = store.nextId("offmsg", 1);
        JSONObject m = new JSONObject();
        m.put("id", id);
        m.put("togk", togk);
        m.put("globalkey", from);
        m.put("msgid", msgid);
        m.put("date", Store.now());
        m.put("type", type);
        m.put("control", control);
        m.put("msg", msg);
        store.put(T_OFFMSG, id, m);
        return id;
    }

    /** The messages kept for gk, oldest first. */
    List<JSONObject> keptFor(long gk) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject m : store.rows(T_OFFMSG)) {
            if (m.optLong("togk") == gk) {
                list.add(m);
            }
        }
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject x, JSONObject y) {
                return Long.compare(x.optLong("id"), y.optLong("id"));
            }
        });
        return list;
    }

    /** {minid, maxid} of the messages kept for gk, "0" when there are none (login reply). */
    String[] offlineRange(long gk) {
        List<JSONObject> list = keptFor(gk);
        if (list.isEmpty()) {
            return new String[] {"0", "0"};
        }
        return new String[] {String.valueOf(list.get(0).optLong("id")),
                String.valueOf(list.get(list.size() - 1).optLong("id"))};
    }

    /**
     * auth, minid, maxid (optional, 0 = no bound): status 1 and data[] = the messages kept for
     * the caller within the bounds, each {id, globalkey, msgid, date, type, control, msg}; they
     * are dropped from the store once handed out.
     */
    private JSONObject offlineMessages(Req req) throws JSONException {
        JSONObject a = server.accounts().auth(req);
        if (a == null) {
            return ZozoServer.status(Accounts.SESSION_ERROR);
        }
        long minid = req.lng("minid");
        long maxid = req.lng("maxid");
        JSONArray data = new JSONArray();
        for (JSONObject m : keptFor(a.optLong("globalkey"))) {
            long id = m.optLong("id");
            if ((minid > 0 && id < minid) || (maxid > 0 && id > maxid)) {
                continue;
            }
            JSONObject out = new JSONObject(m.toString());
            out.remove("togk");
            data.put(out);
            store.remove(T_OFFMSG, id);
        }
        JSONObject r = ZozoServer.status(Accounts.OK);
        r.put("data", data);
        return r;
    }
}
