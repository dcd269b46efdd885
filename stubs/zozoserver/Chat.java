/*
 * Stand-in for the app's backend (part of the replacement server in this package): the message ids
 * of the chat area. Each app numbers its user's messages itself (receivers tell messages apart by
 * sender and id) and reserves the ids in blocks: upmsgid.php keeps the highest id reserved for the
 * user, and the login reply hands it back ("msgid", see Accounts), so that the app on a new device
 * goes on above every id used before. The messages themselves go over the IM server (ImServer),
 * and those kept for offline users through offmsg.php (Messages).
 */
package zozoserver;

import org.json.JSONException;
import org.json.JSONObject;

public final class Chat implements Area {

    /** gk -> {msgid}: the highest message id reserved by the user. */
    private static final String T_MSGIDS = "msgids";

    private final ZozoServer server;
    private final Store store;

    Chat(ZozoServer server) {
        this.server = server;
        this.store = server.store();
    }

    @Override
    public void mount(ZozoServer s) {
        s.route("jxapi/upmsgid.php", false, this);
    }

    /** auth, msgid: reserves the user's ids up to msgid (never lowers what was reserved); data = the reserved top. */
    @Override
    public JSONObject handle(String endpoint, Req req) throws JSONException {
        JSONObject a = server.accounts().auth(req);
        if (a == null) {
            return ZozoServer.status(Accounts.SESSION_ERROR);
        }
        long msgid = req.lng("msgid");
        if (msgid <= 0) {
            return ZozoServer.status(Accounts.BAD_REQUEST);
        }
        long gk = a.optLong("globalkey");
        long top = Math.max(reservedMsgid(store, gk), msgid);
        JSONObject row = new JSONObject();
        row.put("msgid", top);
        store.put(T_MSGIDS, gk, row);
        JSONObject r = ZozoServer.status(Accounts.OK);
        r.put("data", top);
        return r;
    }

    /** The highest message id reserved by gk, 0 when none (the login reply's "msgid"). */
    static long reservedMsgid(Store store, long gk) {
        JSONObject row = store.row(T_MSGIDS, gk);
        return row == null ? 0 : row.optLong("msgid");
    }
}
