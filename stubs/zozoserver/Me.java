/*
 * Stand-in for the app's backend (part of the replacement server in this package): the "Me" and
 * settings area. feedback.php keeps what a user writes to the makers; share.php (sharepromote)
 * registers the share code that a user's "recommend to friends" link carries. (Own profile:
 * member.php updateuser lives in Accounts beside getuserbasic; map visibility: lbs.php sethidepos
 * in Home; the update check: download/androidversion in ZozoServer.)
 *
 * The share code is checked with the rule of the screens that make it: sharecode =
 * H(H(phone) + salt), code = H(sharecode + salt), H = lowercase hex MD5, where Settings uses the
 * salt ".YOUR_SHARE_SALT" and the message tab ".SHARE_SALT_PLACEHOLDER" (both kept as given).
 */
package zozoserver;

import org.json.JSONException;
import org.json.JSONObject;

public final class Me implements Area {

    /** The salts of F1_SettingActivity and C0_MessageFragment. */
    static final String[] SHARE_SALTS = {".YOUR_SHARE_SALT", ".SHARE_SALT_PLACEHOLDER"};

    private static final String T_FEEDBACK = "feedback";
    private static final String T_SHARES = "shares";

    private final ZozoServer server;
    private final Store store;

    Me(ZozoServer server) {
        this.server = server;
        this.store = server.store();
    }

    @Override
    public void mount(ZozoServer s) {
        s.route("jxapi/feedback.php", false, this);
        s.route("jxapi/share.php", false, this);
    }

    @Override
    public JSONObject handle(String endpoint, Req req) throws JSONException {
        String type = req.str("type");
        if (endpoint.equals("jxapi/feedback.php")) {
            return feedback(req);
        }
        if (endpoint.equals("jxapi/share.php") && type.equals("sharepromote")) {
            return sharePromote(req);
        }
        throw new ZozoServer.NotFound(endpoint + " type=" + type);
    }

    /** auth, msg (no type): kept with its sender and time. 0 for an empty text. */
    private JSONObject feedback(Req req) throws JSONException {
        JSONObject a = server.accounts().auth(req);
        if (a == null) {
            return ZozoServer.status(Accounts.SESSION_ERROR);
        }
        if (req.str("msg").length() == 0) {
            return ZozoServer.status(Accounts.BAD_REQUEST);
        }
        JSONObject f = new JSONObject();
        f.put("globalkey", a.optLong("globalkey"));
        f.put("msg", req.raw("msg"));
        f.put("time", Store.now());
        store.put(T_FEEDBACK, store.nextId("feedback", 1), f);
        return ZozoServer.status(Accounts.OK);
    }

    /**
     * type=sharepromote, phone, market, title, content, url, sharecode, code: the share code of
     * a registered phone, kept for its account. 100 phone not registered, 404 a code pair
     * that the phone does not give.
     */
    private JSONObject sharePromote(Req req) throws JSONException {
        String phone = req.str("phone");
        JSONObject a = server.accounts().byPhone(phone);
        if (a == null) {
            return ZozoServer.status(Accounts.PHONE_NOT_EXIST);
        }
        String sharecode = req.str("sharecode");
        boolean ok = false;
        for (String salt : SHARE_SALTS) {
            String sc = Store.md5(Store.md5(phone) + salt);
            if (sc.equals(sharecode) && Store.md5(sc + salt).equals(req.str("code"))) {
                ok = true;
            }
        }
        if (!ok) {
            return ZozoServer.status(Accounts.UNAUTH);
        }
        JSONObject s = new JSONObject();
        s.put("globalkey", a.optLong("globalkey"));
        s.put("phone", phone);
        s.put("market", req.num("market"));
        s.put("title", req.raw("title"));
        s.put("content", req.raw("content"));
        s.put("url", req.raw("url"));
        s.put("sharecode", sharecode);
        s.put("code", req.str("code"));
        s.put("time", Store.now());
        store.put(T_SHARES, a.optLong("globalkey"), s);
        return ZozoServer.status(Accounts.OK);
    }
}
