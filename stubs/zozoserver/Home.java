/*
 * Stand-in for the app's backend (part of the replacement server in this package): the home and
 * position area, as far as the start of the app uses it. lbs.php (setpos, sethidepos) keeps the
 * user's position and map visibility; comppz.php (firstpage, gzip) answers the home page with the
 * lists it has (none yet: ads, companies, nearby people, goods and smart matches come with the
 * home step).
 */
package zozoserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Home implements Area {

    private final ZozoServer server;
    private final Store store;

    Home(ZozoServer server) {
        this.server = server;
        this.store = server.store();
    }

    @Override
    public void mount(ZozoServer s) {
        s.route("jxapi/lbs.php", false, this);
        s.route("jxapi/comppz.php", true, this);
    }

    @Override
    public JSONObject handle(String endpoint, Req req) throws JSONException {
        String type = req.str("type");
        if (endpoint.equals("jxapi/lbs.php")) {
            if (type.equals("setpos")) {
                return setPos(req);
            }
            if (type.equals("sethidepos")) {
                return setHidePos(req);
            }
        } else if (endpoint.equals("jxapi/comppz.php")) {
            if (type.equals("firstpage")) {
                return firstPage(req);
            }
        }
        throw new ZozoServer.NotFound(endpoint + " type=" + type);
    }

    /** type=setpos, auth, longitude, latitude, sex, hidepos (1/0): the user's position now. */
    private JSONObject setPos(Req req) throws JSONException {
        JSONObject a = server.accounts().auth(req);
        if (a == null) {
            return ZozoServer.status(Accounts.SESSION_ERROR);
        }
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

    /** type=sethidepos, auth, hidepos (1/true hide, 0/false show). */
    private JSONObject setHidePos(Req req) throws JSONException {
        JSONObject a = server.accounts().auth(req);
        if (a == null) {
            return ZozoServer.status(Accounts.SESSION_ERROR);
        }
        a.put("hidepos", req.flag("hidepos"));
        store.changed();
        return ZozoServer.status(Accounts.OK);
    }

    /**
     * type=firstpage, auth, longitude, latitude, cityid, lastid: header[] (ads), com[]
     * (companies), data[] (people), goods[], pipei[] (smart matches newer than lastid), lastid.
     */
    private JSONObject firstPage(Req req) throws JSONException {
        JSONObject a = server.accounts().auth(req);
        if (a == null) {
            return ZozoServer.status(Accounts.SESSION_ERROR);
        }
        JSONObject r = ZozoServer.status(Accounts.OK);
        r.put("header", new JSONArray());
        r.put("com", new JSONArray());
        r.put("data", new JSONArray());
        r.put("goods", new JSONArray());
        r.put("pipei", new JSONArray());
        r.put("lastid", req.num("lastid"));
        return r;
    }
}
