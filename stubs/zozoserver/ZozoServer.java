/*
 * Stand-in for the app's backend: a small working replacement server for what WebMgr talks to
 * (HTTP POST forms to jxapi/<name>.php and api2/<name>.php, JSON replies with a "status" field,
 * raw gzip replies for WebMgr's zip endpoints, files under resource/... and download/...).
 * It keeps its own data (Store) and computes every answer from the request and that data.
 * Plain Java (JDK http server) and org.json only, so it runs inside tests and from the command
 * line alike. One dispatcher routes by endpoint name to one class per area (Accounts, Home,
 * Messages so far).
 *
 * Settings (system properties; the command line's --port/--host/--data/--fresh override them):
 *   zozo.server.port   port to listen on (start(): default 0 = a free one; main: default 8080;
 *                      start(int) takes the port as its argument)
 *   zozo.server.host   host this machine is reached at: advertised in the login reply's "host"
 *                      (the IM server, port 5555) and used in baseUrl() (default 127.0.0.1)
 *   zozo.server.bind   address to listen on (default 0.0.0.0)
 *   zozo.server.data   data folder (default target/zozoserver)
 *   zozo.server.fresh  true: start with an empty store instead of loading data/store.json
 *   zozo.server.log    false: no request log on stderr
 *   zozo.im.port       port of the IM server (ImServer), started and stopped with this one
 *                      (default 5555, the port the app connects to; 0 = a free one)
 *   zozo.server.versionCode / versionName / apk  what download/androidversion announces when
 *                      data/download/androidversion does not exist (default 1 / 1.0 / zozo.apk)
 * The app reaches it through its own setting: -Dzozo.server=<baseUrl()> (WebMgr's BASE_JOIN).
 */
package zozoserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public final class ZozoServer {

    /** Thrown by an area for a request it has no answer for (unknown type): HTTP 404. */
    static final class NotFound extends RuntimeException {
        private static final long serialVersionUID = 1L;

        NotFound(String what) {
            super(what);
        }
    }

    private static final class Route {
        final Area area;
        final boolean gzip;

        Route(Area area, boolean gzip) {
            this.area = area;
            this.gzip = gzip;
        }
    }

    private final String host;
    private final Store store;
    private final boolean log;
    private final Map<String, Route> routes = new HashMap<String, Route>();
    private final Accounts accounts;
    private final Home home;
    private final Messages messages;
    private HttpServer http;
    private ImServer im;
    private ExecutorService executor;

    private ZozoServer(String host, Store store, boolean log) {
        this.host = host;
        this.store = store;
        this.log = log;
        accounts = new Accounts(this);
        home = new Home(this);
        messages = new Messages(this);
        accounts.mount(this);
        home.mount(this);
        messages.mount(this);
        new Wallet(this).mount(this);
        new Me(this).mount(this);
        new Contacts(this).mount(this);
        new Media(this).mount(this);
        new Tweets(this).mount(this);
        new Shifu(this).mount(this);
        new ShifuPeople(this).mount(this);
        new Company(this).mount(this);
    }

    /** Starts a server with the settings above on zozo.server.port (default 0 = a free one). */
    public static ZozoServer start() throws IOException {
        return start(Integer.parseInt(System.getProperty("zozo.server.port", "0")));
    }

    /** Starts a server with the settings above on port (0 = a free one). */
    public static ZozoServer start(int port) throws IOException {
        String host = System.getProperty("zozo.server.host", "127.0.0.1");
        String bind = System.getProperty("zozo.server.bind", "0.0.0.0");
        File data = new File(System.getProperty("zozo.server.data", "target/zozoserver"));
        boolean fresh = Boolean.parseBoolean(System.getProperty("zozo.server.fresh", "false"));
        boolean log = Boolean.parseBoolean(System.getProperty("zozo.server.log", "true"));
        ZozoServer s = new ZozoServer(host, new Store(data, fresh), log);
        s.listen(bind, port);
        try {
            s.im = ImServer.start(s, bind, Integer.parseInt(System.getProperty("zozo.im.port", "5555")));
        } catch (IOException e) {
            s.stop();
            throw e;
        }
        return s;
    }

    private void listen(String bind, int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(bind, port), 0);
        executor = Executors.newFixedThreadPool(8, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "zozoserver-http");
                t.setDaemon(true);
                return t;
            }
        });
        http.setExecutor(executor);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                serve(ex);
            }
        });
        http.start();
        log("listening on " + baseUrl() + " (data " + store.dir().getAbsolutePath() + ")");
    }

    /** Stops listening (HTTP and IM) and saves the store. */
    public void stop() {
        if (im != null) {
            im.stop();
            im = null;
        }
        if (http != null) {
            http.stop(0);
            http = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
        synchronized (store) {
            try {
                store.saveIfChanged();
            } catch (IOException e) {
                log("save failed: " + e);
            }
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** e.g. "http://127.0.0.1:8080/": the value for the app's zozo.server setting. */
    public String baseUrl() {
        return "http://" + host + ":" + port() + "/";
    }

    /** The host that the login reply names for the IM server. */
    public String host() {
        return host;
    }

    public Store store() {
        return store;
    }

    public Accounts accounts() {
        return accounts;
    }

    public Home home() {
        return home;
    }

    public Messages messages() {
        return messages;
    }

    /** The IM server started with this one. */
    public ImServer imServer() {
        return im;
    }

    /** Stops the IM server alone, as if killed: every IM connection drops; HTTP and the store stay. */
    public void stopIm() {
        if (im != null) {
            im.stop();
            im = null;
        }
    }

    /** Starts the IM server again (after stopIm) with the settings of start() and the same store. */
    public void startIm() throws IOException {
        if (im == null) {
            im = ImServer.start(this, System.getProperty("zozo.server.bind", "0.0.0.0"),
                    Integer.parseInt(System.getProperty("zozo.im.port", "5555")));
        }
    }

    /** Routes endpoint (e.g. "jxapi/login.php") to area; gzip: reply as raw gzip bytes. */
    void route(String endpoint, boolean gzip, Area area) {
        routes.put(endpoint, new Route(area, gzip));
    }

    void log(String msg) {
        if (log) {
            System.err.println("[zozoserver] " + msg);
        }
    }

    static JSONObject status(int status) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("status", status);
        return o;
    }

    /** A reply sent as the text/html page body instead of JSON (e.g. comd.php's company page). */
    static JSONObject html(String body) throws JSONException {
        return new JSONObject().put(HTML, body);
    }

    private static final String HTML = " text/html";

    private void serve(HttpExchange ex) throws IOException {
        try {
            Req req = new Req(ex.getRequestMethod(), ex.getRequestURI().getPath(), ex.getRequestURI().getRawQuery(),
                    ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestBody());
            Route route = routes.get(req.path);
            if (route != null) {
                serveApi(ex, req, route);
            } else if (req.path.startsWith("resource/") || req.path.startsWith("download/") || req.path.startsWith(Tweets.PIC_FOLDER + "/")) {
                serveFile(ex, req);
            } else {
                log(req.method + " " + req.path + " -> 404 (no such endpoint)" + req.describe());
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            log("error: " + e);
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void serveApi(HttpExchange ex, Req req, Route route) throws IOException {
        JSONObject reply;
        synchronized (store) {
            try {
                reply = route.area.handle(req.path, req);
            } catch (NotFound e) {
                log(req.method + " " + req.path + " -> 404 (" + e.getMessage() + ")" + req.describe());
                send(ex, 404, "text/plain", e.getMessage().getBytes(StandardCharsets.UTF_8));
                return;
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            store.saveIfChanged();
        }
        log(req.method + " " + req.path + req.describe() + " -> " + (reply.has(HTML) ? "html" : reply.optInt("status")));
        if (reply.has(HTML)) {
            send(ex, 200, "text/html; charset=utf-8", reply.optString(HTML).getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        if (route.gzip) {
            // WebMgr.base_postzipjson inflates the body itself: raw gzip bytes and no
            // Content-Encoding header (the HTTP client would inflate them first).
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            GZIPOutputStream gz = new GZIPOutputStream(bout);
            gz.write(body);
            gz.close();
            send(ex, 200, "application/octet-stream", bout.toByteArray());
        } else {
            send(ex, 200, "application/json; charset=utf-8", body);
        }
    }

    /** GET resource/<folder>/<name> and download/<name> from the data folder. */
    private void serveFile(HttpExchange ex, Req req) throws IOException {
        int slash = req.path.lastIndexOf('/');
        String folder = req.path.substring(0, slash);
        String name = req.path.substring(slash + 1);
        if (name.length() == 0 || name.startsWith(".") || folder.contains("..") || folder.contains("\\")) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        File f = store.file(folder, name);
        byte[] body;
        if (f.isFile()) {
            body = Store.readFile(f);
        } else if (req.path.equals("download/androidversion")) {
            body = versionFile();
        } else {
            log(req.method + " " + req.path + " -> 404");
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        log(req.method + " " + req.path + " -> " + body.length + " bytes");
        send(ex, 200, contentType(name), body);
    }

    /** AppUpdateUtil's version file: GBK text "versionCode:<n>;<name>;app:<apk>". */
    private byte[] versionFile() {
        String text = "versionCode:" + System.getProperty("zozo.server.versionCode", "1")
                + ";" + System.getProperty("zozo.server.versionName", "1.0")
                + ";app:" + System.getProperty("zozo.server.apk", "zozo.apk");
        return text.getBytes(Charset.forName("GBK"));
    }

    /** The exact types the app's BinaryHttpResponseHandler accepts. */
    private static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        if (n.endsWith(".png")) {
            return "image/png";
        }
        if (n.endsWith(".gif")) {
            return "image/gif";
        }
        return "application/octet-stream";
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    /**
     * Command line: java -cp <android-all jar>:<classes> zozoserver.ZozoServer
     *     [--port N] [--host H] [--data DIR] [--fresh]
     */
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(System.getProperty("zozo.server.port", "8080"));
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if (a.equals("--fresh")) {
                System.setProperty("zozo.server.fresh", "true");
            } else if (i + 1 < args.length && a.equals("--port")) {
                port = Integer.parseInt(args[++i]);
            } else if (i + 1 < args.length && a.equals("--host")) {
                System.setProperty("zozo.server.host", args[++i]);
            } else if (i + 1 < args.length && a.equals("--data")) {
                System.setProperty("zozo.server.data", args[++i]);
            } else {
                System.err.println("usage: zozoserver.ZozoServer [--port N] [--host H] [--data DIR] [--fresh]");
                System.exit(2);
            }
        }
        final ZozoServer s = start(port);
        System.out.println("zozoserver: " + s.baseUrl() + "  (start the app with -Dzozo.server=" + s.baseUrl() + ")");
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                s.stop();
            }
        });
    }
}
