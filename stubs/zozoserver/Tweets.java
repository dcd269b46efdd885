/*
 * Stand-in for the app's backend (part of the replacement server in this package): the tweets
 * ("动态") of api2. topiclist.php (gzip) lists tweets newest first (thread_list, paged by the
 * last tid seen) and a tweet's comments (thread_detail); topicpost.php posts a tweet, its
 * pictures (kept as data/attachment/forum/<gk>_<n>.<ext> and served from there) and comments,
 * and deletes one's own tweet or comment; like.php keeps who likes which tweet.
 * Reports of a tweet go to jxapi/report.php (Contacts).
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

public final class Tweets implements Area {

    /** Folder of the tweet pictures; the app puts WebMgr's base before it. */
    static final String PIC_FOLDER = "data/attachment/forum";

    /** tid -> {tid, pid, globalkey, name, avatar, dateline, views, message, likers[]} */
    private static final String T_TWEETS = "tweets";
    /** pid -> comment {tid, pid, globalkey, name, avatar, dateline, message} */
    private static final String T_COMMENTS = "tweetcomments";

    private final ZozoServer server;
    private final Store store;

    Tweets(ZozoServer server) {
        this.server = server;
        this.store = server.store();
    }

    @Override
    public void mount(ZozoServer s) {
        s.route("api2/topiclist.php", true, this);
        s.route("api2/topicpost.php", false, this);
        s.route("api2/like.php", false, this);
    }

    @Override
    public JSONObject handle(String endpoint, Req req) throws JSONException {
        String type = req.str("type");
        JSONObject a = server.accounts().auth(req);
        if (a == null) {
            return ZozoServer.status(Accounts.SESSION_ERROR);
        }
        long gk = a.optLong("globalkey");
        if (endpoint.equals("api2/topiclist.php") && type.equals("thread_list")) {
            return list(req);
        } else if (endpoint.equals("api2/topiclist.php") && type.equals("thread_detail")) {
            return detail(req);
        } else if (endpoint.equals("api2/topicpost.php") && type.equals("post_pic")) {
            return postPic(gk, req);
        } else if (endpoint.equals("api2/topicpost.php") && (type.equals("post") || type.equals("reply"))) {
            return post(a, req, type.equals("reply"));
        } else if (endpoint.equals("api2/topicpost.php") && type.equals("delete")) {
            return delete(gk, req);
        } else if (endpoint.equals("api2/like.php") && (type.equals("like") || type.equals("unlike"))) {
            return like(gk, req, type.equals("like"));
        }
        throw new ZozoServer.NotFound(endpoint + " type=" + type);
    }

    /** tid 0: the newest pagesize tweets; else the pagesize tweets older than tid. */
    private JSONObject list(Req req) throws JSONException {
        long before = req.lng("tid");
        int size = req.has("pagesize") ? (int) req.lng("pagesize") : 20;
        List<JSONObject> rows = sorted(T_TWEETS, "tid", true);
        JSONArray data = new JSONArray();
        for (JSONObject t : rows) {
            if ((before <= 0 || t.optLong("tid") < before) && data.length() < size) {
                data.put(tweet(t));
            }
        }
        JSONObject r = ZozoServer.status(Accounts.OK);
        r.put("data", data);
        return r;
    }

    /** The comments of tid, newest first (as the detail screen adds new ones on top), page (from 1) of pagesize; 404 for no such tweet. */
    private JSONObject detail(Req req) throws JSONException {
        long tid = req.lng("tid");
        JSONObject t = store.row(T_TWEETS, tid);
        if (t == null) {
            return ZozoServer.status(Accounts.UNAUTH);
        }
        t.put("views", t.optInt("views") + 1);
        store.changed();
        int size = req.has("pagesize") ? (int) req.lng("pagesize") : 20;
        int skip = (int) Math.max(0, req.lng("page") - 1) * size;
        JSONArray data = new JSONArray();
        for (JSONObject c : comments(tid)) {
            if (skip-- <= 0 && data.length() < size) {
                data.put(c);
            }
        }
        JSONObject r = ZozoServer.status(Accounts.OK);
        r.put("data", data);
        return r;
    }

    /** upfile (JPEG, PNG or GIF): data = its path under data/attachment/forum/. */
    private JSONObject postPic(long gk, Req req) throws JSONException {
        Req.Upload up = req.files.get("upfile");
        String ext = up == null ? null : Media.pictureExt(up.data);
        if (ext == null) {
            return ZozoServer.status(Accounts.BAD_REQUEST);
        }
        String name = gk + "_" + store.nextId("tweetpic", 1) + ext;
        try {
            store.writeFile(PIC_FOLDER, name, up.data);
        } catch (IOException e) {
            server.log("tweet picture not saved: " + e);
            return ZozoServer.status(Accounts.BAD_REQUEST);
        }
        JSONObject r = ZozoServer.status(Accounts.OK);
        r.put("data", name);
        return r;
    }

    /** post: name, message -> data = the new tweet; reply: tid, message -> data = the comment. */
    private JSONObject post(JSONObject a, Req req, boolean reply) throws JSONException {
        String message = req.raw("message").trim();
        JSONObject t = reply ? store.row(T_TWEETS, req.lng("tid")) : new JSONObject();
        if (message.length() == 0 || t == null) {
            return ZozoServer.status(Accounts.BAD_REQUEST);
        }
        JSONObject basic = Accounts.basic(a);
        JSONObject p = new JSONObject();
        long pid = store.nextId("tweetpid", 1);
        p.put("tid", reply ? t.optLong("tid") : store.nextId("tweettid", 1));
        p.put("pid", pid);
        p.put("globalkey", a.optLong("globalkey"));
        p.put("name", reply || req.str("name").length() == 0 ? basic.optString("name") : req.str("name"));
        p.put("avatar", basic.optString("avatar"));
        p.put("dateline", Store.now());
        p.put("message", message);
        if (reply) {
            store.put(T_COMMENTS, pid, p);
        } else {
            p.put("views", 0);
            p.put("likers", new JSONArray());
            store.put(T_TWEETS, p.optLong("tid"), p);
            p = tweet(p);
        }
        JSONObject r = ZozoServer.status(Accounts.OK);
        r.put("data", p);
        return r;
    }

    /**
     * tid, pid: pid of the tweet's first post deletes the tweet with its comments (its owner
     * only); another pid deletes that comment (its writer or the tweet's owner). 404 otherwise.
     */
    private JSONObject delete(long gk, Req req) throws JSONException {
        JSONObject t = store.row(T_TWEETS, req.lng("tid"));
        long pid = req.lng("pid");
        if (t == null) {
            return ZozoServer.status(Accounts.UNAUTH);
        }
        boolean mine = t.optLong("globalkey") == gk;
        if (pid == t.optLong("pid") && mine) {
            for (JSONObject c : comments(t.optLong("tid"))) {
                store.remove(T_COMMENTS, c.optLong("pid"));
            }
            store.remove(T_TWEETS, t.optLong("tid"));
            return ZozoServer.status(Accounts.OK);
        }
        JSONObject c = store.row(T_COMMENTS, pid);
        if (c == null || c.optLong("tid") != t.optLong("tid") || !(mine || c.optLong("globalkey") == gk)) {
            return ZozoServer.status(Accounts.UNAUTH);
        }
        store.remove(T_COMMENTS, pid);
        return ZozoServer.status(Accounts.OK);
    }

    /** tid: adds or removes the caller among the tweet's likers. */
    private JSONObject like(long gk, Req req, boolean like) throws JSONException {
        JSONObject t = store.row(T_TWEETS, req.lng("tid"));
        if (t == null) {
            return ZozoServer.status(Accounts.UNAUTH);
        }
        JSONArray likers = t.optJSONArray("likers");
        JSONArray out = new JSONArray();
        for (int i = 0; i < likers.length(); i++) {
            if (likers.optLong(i) != gk) {
                out.put(likers.optLong(i));
            }
        }
        if (like) {
            out.put(gk);
        }
        t.put("likers", out);
        store.changed();
        return ZozoServer.status(Accounts.OK);
    }

    /** A tweet as the app reads it, with its counters. */
    private JSONObject tweet(JSONObject t) throws JSONException {
        JSONObject o = new JSONObject(t.toString());
        o.remove("likers");
        o.put("likes", t.optJSONArray("likers").length());
        o.put("replies", comments(t.optLong("tid")).size());
        return o;
    }

    private List<JSONObject> comments(long tid) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject c : sorted(T_COMMENTS, "pid", true)) {
            if (c.optLong("tid") == tid) {
                out.add(c);
            }
        }
        return out;
    }

    private List<JSONObject> sorted(String table, final String key, final boolean newestFirst) {
        List<JSONObject> rows = store.rows(table);
        Collections.sort(rows, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject x, JSONObject y) {
                int c = Long.compare(x.optLong(key), y.optLong(key));
                return newestFirst ? -c : c;
            }
        });
        return rows;
    }
}
