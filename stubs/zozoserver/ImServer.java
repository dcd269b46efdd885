/*
 * Stand-in for the app's IM server (part of the replacement server in this package): the TCP
 * server that XFrameMgr talks to on port 5555 of the host the login reply names. Frames are laid
 * out, checksummed and D1-coded as src/main/jni/zozosec/zozosec.c fixes them, and cut from the
 * stream as the app's PickupFrameDecoder cuts them. It negotiates ('%' -> '&'), checks the login
 * ('(' -> '*') against the account's password hash, answers heartbeats, ACKs message frames and
 * relays them to the addressee when he is online or keeps them for offmsg.php (Messages.keep)
 * when he is not, kicks out ('!') an older login of the same user and ends a session on ')'.
 * Other areas send notices to a user through sendNotice().
 *
 * Setting: zozo.im.port (default 5555, the port the app connects to; 0 = a free one), read by
 * ZozoServer.start(), which starts and stops this server with the HTTP one.
 */
package zozoserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;

public final class ImServer {

    static final int HEAD = 0xFF;
    public static final int ENC_D1 = 0xD1;
    public static final int ENC_PLAIN = 0xA1;
    static final int ACK_CHAR = 0xFC;
    static final int C2S_HEART = 0xFE;
    static final int S2C_HEART = 0xFD;
    static final int FUNC_MIN = 0xF0;
    static final int FUNC_MAX = 0xFE;

    static final byte TYPE_NEGO = '%';
    static final byte TYPE_NEGO_RSP = '&';
    static final byte TYPE_LOGIN = '(';
    static final byte TYPE_LOGOUT = ')';
    static final byte TYPE_LOGIN_RSP = '*';
    static final byte TYPE_KICK = '!';
    static final byte TYPE_NORMAL_START = '0';

    /** General frame: header up to the payload, and header + end byte. */
    static final int PAYLOAD_OFFSET = 28;
    static final int NORMAL_EXTRA_LEN = 29;

    /** Message ids of the server's own notices start here, above the ids the clients count. */
    static final long FIRST_NOTICE_ID = 0x40000000L;
    /** Session bytes and control byte of the server's own notices. */
    static final byte[] NOTICE_SESSION = {0x01, 0x01};
    static final int NOTICE_CONTROL = 1;

    private static final byte[] D1KEY = "xF9#d1-Kq7$mW2pL".getBytes(StandardCharsets.US_ASCII);
    private static final String NEGO_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private final ZozoServer server;
    private final Store store;
    private final ServerSocket listener;
    private final SecureRandom random = new SecureRandom();
    /** Logged-in users: globalkey -> his connection. */
    private final Map<Long, Conn> online = new ConcurrentHashMap<Long, Conn>();
    private final Set<Conn> conns = ConcurrentHashMap.newKeySet();
    /** Users who ended a session with a logout frame carrying their own globalkey. */
    private final Set<Long> loggedOut = ConcurrentHashMap.newKeySet();
    private volatile boolean stopped;

    private ImServer(ZozoServer server, ServerSocket listener) {
        this.server = server;
        this.store = server.store();
        this.listener = listener;
    }

    /** Listens on bind:port (0 = a free port) and accepts connections on a daemon thread. */
    static ImServer start(ZozoServer server, String bind, int port) throws IOException {
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(InetAddress.getByName(bind), port));
        final ImServer im = new ImServer(server, ss);
        Thread t = new Thread("zozoserver-im") {
            @Override
            public void run() {
                im.acceptLoop();
            }
        };
        t.setDaemon(true);
        t.start();
        server.log("im listening on " + server.host() + ":" + im.port());
        return im;
    }

    public int port() {
        return listener.getLocalPort();
    }

    /** Stops listening and closes every connection. */
    void stop() {
        stopped = true;
        try {
            listener.close();
        } catch (IOException e) {
            // closing anyway
        }
        for (Conn c : new ArrayList<Conn>(conns)) {
            c.close();
        }
        online.clear();
    }

    /** Whether gk has a logged-in connection. */
    public boolean isOnline(long gk) {
        return online.containsKey(gk);
    }

    /** Whether gk has ever logged out with a logout frame of his own. */
    public boolean hasLoggedOut(long gk) {
        return loggedOut.contains(gk);
    }

    /**
     * Sends togk a notice from fromgk: a general frame of frametype with a server message id,
     * encode 0xA1, session 01 01, control 1 and payload as UTF-8; live when togk is online, else
     * kept for offmsg.php like any message. Returns the message id.
     */
    public long sendNotice(long fromgk, long togk, byte frametype, String payload) {
        long msgid;
        synchronized (store) {
            msgid = store.nextId("imnotice", FIRST_NOTICE_ID);
        }
        byte[] frame = generalFrame(ENC_PLAIN, frametype, msgid, fromgk, togk, Store.now(), NOTICE_SESSION,
                NOTICE_CONTROL, payload.getBytes(StandardCharsets.UTF_8));
        relay(frame);
        return msgid;
    }

    // ---------------------------------------------------------------- connections

    private void acceptLoop() {
        while (!stopped) {
            Socket s;
            try {
                s = listener.accept();
            } catch (IOException e) {
                if (!stopped) {
                    server.log("im accept failed: " + e);
                }
                return;
            }
            final Conn c = new Conn(s);
            conns.add(c);
            Thread t = new Thread("zozoserver-im-conn") {
                @Override
                public void run() {
                    c.readLoop();
                }
            };
            t.setDaemon(true);
            t.start();
        }
    }

    /** One client connection: its read buffer, negotiation string and, once logged in, gk + session. */
    private final class Conn {
        final Socket socket;
        final String peer;
        OutputStream out;
        byte[] buf = new byte[4096];
        int len;
        String nego;
        volatile long gk;
        byte[] session;

        Conn(Socket socket) {
            this.socket = socket;
            this.peer = String.valueOf(socket.getRemoteSocketAddress());
        }

        void readLoop() {
            try {
                InputStream in = socket.getInputStream();
                synchronized (this) {
                    out = socket.getOutputStream();
                }
                byte[] chunk = new byte[4096];
                int n;
                while ((n = in.read(chunk)) > 0) {
                    if (len + n > buf.length) {
                        buf = Arrays.copyOf(buf, Math.max(buf.length * 2, len + n));
                    }
                    System.arraycopy(chunk, 0, buf, len, n);
                    len += n;
                    pickup();
                }
            } catch (IOException e) {
                // connection gone
            } finally {
                close();
                if (gk != 0 && online.remove(gk, this)) {
                    server.log("im " + gk + " offline (" + peer + ")");
                }
                conns.remove(this);
            }
        }

        /** Takes the complete frames out of buf[0..len) as PickupFrameDecoder does; keeps a partial one. */
        private void pickup() {
            int pos = 0;
            while (pos < len) {
                int head = indexOfHead(pos);
                if (head < 0) {
                    pos = len;
                    break;
                }
                int next = indexOfHead(head + 1);
                int tail = next > 0 ? next - 1 : len - 1;
                int full = frameLength(buf, head, tail);
                if (full > 0) {
                    handle(Arrays.copyOfRange(buf, head, head + full));
                    pos = head + full;
                } else if (next > 0) {
                    pos = next; // no frame before the next head: dropped
                } else {
                    pos = head; // part of a frame: wait for the rest
                    break;
                }
                if (socket.isClosed()) {
                    return;
                }
            }
            System.arraycopy(buf, pos, buf, 0, len - pos);
            len -= pos;
        }

        private int indexOfHead(int from) {
            for (int i = from; i < len; i++) {
                if ((buf[i] & 0xFF) == HEAD) {
                    return i;
                }
            }
            return -1;
        }

        private void handle(byte[] f) {
            int b1 = f[1] & 0xFF;
            if (b1 >= FUNC_MIN && b1 <= FUNC_MAX) {
                if (b1 == C2S_HEART) {
                    send(new byte[] {(byte) HEAD, (byte) S2C_HEART, 0});
                }
                // ACKs of frames the client received: nothing more to do
                return;
            }
            if (!checksumOk(f)) {
                server.log("im bad checksum from " + peer);
                return;
            }
            byte type = f[4];
            if (type == TYPE_NEGO) {
                negotiate(f);
            } else if (type == TYPE_LOGIN) {
                login(f);
            } else if (type == TYPE_LOGOUT) {
                long who = unpack5(f, 5);
                if (gk != 0 && who == gk && online.remove(gk, this)) {
                    loggedOut.add(gk);
                    server.log("im " + gk + " logged out");
                } else {
                    server.log("im logout of " + who + " on the connection of " + gk + ": refused");
                }
                close();
            } else if (type >= TYPE_NORMAL_START && f.length >= NORMAL_EXTRA_LEN) {
                if (gk == 0) {
                    server.log("im message frame before login from " + peer + ": dropped");
                    return;
                }
                send(ackFrame(unpack5(f, 5)));
                relay(f);
            } else {
                server.log("im frame type " + (char) type + " from " + peer + ": ignored");
            }
        }

        /** '%' gk-digits: answer '&' with 4 fresh letters/digits kept for the login. */
        private void negotiate(byte[] f) {
            StringBuilder sb = new StringBuilder(4);
            for (int i = 0; i < 4; i++) {
                sb.append(NEGO_CHARS.charAt(random.nextInt(NEGO_CHARS.length())));
            }
            nego = sb.toString();
            byte[] body = nego.getBytes(StandardCharsets.US_ASCII);
            send(protocolFrame(TYPE_NEGO_RSP, body));
            server.log("im nego " + new String(f, 5, f.length - 6, StandardCharsets.US_ASCII) + " -> " + nego);
        }

        /**
         * '(' pack(gk) password[32] logintype devicetype deviceid: password must be
         * md5(stored hash + nego). Answers '*' with a new session and kicks out an older
         * connection of gk; a wrong login closes the socket.
         */
        private void login(byte[] f) {
            long who = unpack5(f, 5);
            if (f.length < 10 + 32 + 3 || nego == null) {
                server.log("im bad login frame from " + peer);
                close();
                return;
            }
            String pwd = new String(f, 10, 32, StandardCharsets.US_ASCII);
            byte devtype = f[43];
            String devid = new String(f, 44, f.length - 45, StandardCharsets.US_ASCII);
            String stored;
            synchronized (store) {
                stored = server.accounts().passwordOf(who);
            }
            String expect = stored == null ? null : Store.md5(stored + nego);
            nego = null;
            if (expect == null || !expect.equals(pwd)) {
                server.log("im login " + who + " refused (" + peer + ")");
                close();
                return;
            }
            byte[] s = new byte[] {(byte) (1 + random.nextInt(0x7E)), (byte) (1 + random.nextInt(0x7E))};
            session = s;
            gk = who;
            Conn old = online.put(who, this);
            if (old != null && old != this) {
                byte[] kb = new byte[8];
                pack5(who, kb, 0);
                System.arraycopy(old.session, 0, kb, 5, 2);
                kb[7] = devtype;
                old.send(protocolFrame(TYPE_KICK, kb));
                old.close();
                server.log("im " + who + " kicked out " + old.peer);
            }
            send(protocolFrame(TYPE_LOGIN_RSP, s));
            server.log("im login " + who + " ok (logintype " + f[42] + ", devtype " + devtype + ", devid " + devid
                    + ", " + peer + ")");
        }

        /** Writes a frame; false when the connection is gone. */
        boolean send(byte[] frame) {
            synchronized (this) {
                if (out == null || socket.isClosed()) {
                    return false;
                }
                try {
                    out.write(frame);
                    out.flush();
                    return true;
                } catch (IOException e) {
                    server.log("im write to " + peer + " failed: " + e);
                }
            }
            close();
            return false;
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // closed anyway
            }
        }
    }

    /** A general frame to its addressee: forwarded unchanged when he is online, else kept for offmsg.php. */
    private void relay(byte[] f) {
        long msgid = unpack5(f, 5);
        long from = unpack5(f, 10);
        long to = unpack5(f, 15);
        int type = f[4] & 0xFF;
        Conn c = online.get(to);
        if (c != null && c.send(f)) {
            server.log("im " + (char) type + " " + from + " -> " + to + " msgid " + msgid + " delivered");
            return;
        }
        byte[] payload = Arrays.copyOfRange(f, PAYLOAD_OFFSET, f.length - 1);
        if ((f[1] & 0xFF) == ENC_D1) {
            payload = d1Decode(payload);
        }
        String text = new String(payload, StandardCharsets.UTF_8);
        synchronized (store) {
            try {
                server.messages().keep(to, from, msgid, type, f[27], text);
                store.saveIfChanged();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            } catch (IOException e) {
                server.log("save failed: " + e);
            }
        }
        server.log("im " + (char) type + " " + from + " -> " + to + " msgid " + msgid + " kept offline");
    }

    // ---------------------------------------------------------------- frames (as zozosec.c)

    /**
     * The length of the frame at buf[head], whose candidate bytes end at tail (before the next
     * head or at the end of the data), as PickupFrameDecoder finds it; 0 when there is none (yet).
     */
    static int frameLength(byte[] buf, int head, int tail) {
        int framelen = tail - head + 1;
        if (framelen < 3) {
            return 0;
        }
        int b1 = buf[head + 1] & 0xFF;
        if (b1 >= FUNC_MIN && b1 <= FUNC_MAX) {
            if (b1 == C2S_HEART || b1 == S2C_HEART) {
                return buf[head + 2] == 0 ? 3 : 0;
            }
            if (b1 == ACK_CHAR) {
                return framelen >= 8 && buf[head + 7] == 0 ? 8 : 0;
            }
            return 0;
        }
        if (framelen < 6) {
            return 0;
        }
        byte type = buf[head + 4];
        int scan;
        if (type >= TYPE_NORMAL_START) {
            scan = 27;
        } else if (type == TYPE_KICK || type == TYPE_LOGIN || type == TYPE_LOGOUT) {
            scan = 10;
        } else if (type == TYPE_NEGO_RSP || type == TYPE_LOGIN_RSP) {
            scan = 4;
        } else {
            scan = 5;
        }
        for (int i = head + scan; i <= tail; i++) {
            if (buf[i] == 0) {
                return i - head + 1;
            }
        }
        return 0;
    }

    /** FF A1 ck ck type body 00 (also what the tests' protocol peer sends) */
    public static byte[] protocolFrame(byte type, byte[] body) {
        byte[] f = new byte[6 + body.length];
        f[0] = (byte) HEAD;
        f[1] = (byte) ENC_PLAIN;
        f[4] = type;
        System.arraycopy(body, 0, f, 5, body.length);
        checksum(f);
        return f;
    }

    /** FF enc ck ck type pack(msgid) pack(from) pack(to) pack(time) session[2] control payload 00 */
    public static byte[] generalFrame(int enc, byte type, long msgid, long from, long to, long time, byte[] session,
            int control, byte[] plain) {
        byte[] payload = enc == ENC_D1 ? d1Encode(plain) : plain;
        byte[] f = new byte[NORMAL_EXTRA_LEN + payload.length];
        f[0] = (byte) HEAD;
        f[1] = (byte) enc;
        f[4] = type;
        pack5(msgid, f, 5);
        pack5(from, f, 10);
        pack5(to, f, 15);
        pack5(time, f, 20);
        f[25] = session[0];
        f[26] = session[1];
        f[27] = (byte) control;
        System.arraycopy(payload, 0, f, PAYLOAD_OFFSET, payload.length);
        checksum(f);
        return f;
    }

    /** FF FC pack(msgid) 00 */
    public static byte[] ackFrame(long msgid) {
        byte[] f = new byte[8];
        f[0] = (byte) HEAD;
        f[1] = (byte) ACK_CHAR;
        pack5(msgid, f, 2);
        return f;
    }

    public static void pack5(long v, byte[] p, int off) {
        int b0 = (int) (v >>> 24) & 0xFF;
        int b1 = (int) (v >>> 16) & 0xFF;
        int b2 = (int) (v >>> 8) & 0xFF;
        int b3 = (int) v & 0xFF;
        p[off] = (byte) (b0 & 0x7F);
        p[off + 1] = (byte) (b1 & 0x7F);
        p[off + 2] = (byte) (b2 & 0x7F);
        p[off + 3] = (byte) (b3 & 0x7F);
        p[off + 4] = (byte) (((b0 >> 4) & 8) | ((b1 >> 5) & 4) | ((b2 >> 6) & 2) | ((b3 >> 7) & 1));
    }

    public static long unpack5(byte[] p, int off) {
        int hi = p[off + 4] & 0xFF;
        long b0 = (p[off] & 0xFF) | ((hi << 4) & 0x80);
        long b1 = (p[off + 1] & 0xFF) | ((hi << 5) & 0x80);
        long b2 = (p[off + 2] & 0xFF) | ((hi << 6) & 0x80);
        long b3 = (p[off + 3] & 0xFF) | ((hi << 7) & 0x80);
        return (b0 << 24) | (b1 << 16) | (b2 << 8) | b3;
    }

    /** Checksum 1 = sum, checksum 2 = xor of bytes [4] .. [len-2], each & 0x7F, into [2] and [3]. */
    static void checksum(byte[] f) {
        int sum = 0;
        int x = 0;
        for (int i = 4; i < f.length - 1; i++) {
            sum += f[i] & 0xFF;
            x ^= f[i] & 0xFF;
        }
        f[2] = (byte) (sum & 0x7F);
        f[3] = (byte) (x & 0x7F);
    }

    static boolean checksumOk(byte[] f) {
        int sum = 0;
        int x = 0;
        for (int i = 4; i < f.length - 1; i++) {
            sum += f[i] & 0xFF;
            x ^= f[i] & 0xFF;
        }
        return f[2] == (byte) (sum & 0x7F) && f[3] == (byte) (x & 0x7F);
    }

    /** Each byte XOR the key byte of its index; then 00, 01, FF are written as 01 02, 01 03, 01 04. */
    static byte[] d1Encode(byte[] in) {
        byte[] out = new byte[in.length * 2];
        int n = 0;
        for (int i = 0; i < in.length; i++) {
            int c = (in[i] ^ D1KEY[i % D1KEY.length]) & 0xFF;
            if (c == 0x00) {
                out[n++] = 0x01;
                out[n++] = 0x02;
            } else if (c == 0x01) {
                out[n++] = 0x01;
                out[n++] = 0x03;
            } else if (c == 0xFF) {
                out[n++] = 0x01;
                out[n++] = 0x04;
            } else {
                out[n++] = (byte) c;
            }
        }
        return Arrays.copyOf(out, n);
    }

    public static byte[] d1Decode(byte[] in) {
        byte[] out = new byte[in.length];
        int n = 0;
        for (int i = 0; i < in.length; i++) {
            int c = in[i] & 0xFF;
            if (c == 0x01 && i + 1 < in.length) {
                int e = in[++i] & 0xFF;
                c = e == 0x02 ? 0x00 : e == 0x03 ? 0x01 : 0xFF;
            }
            out[n] = (byte) (c ^ D1KEY[n % D1KEY.length]);
            n++;
        }
        return Arrays.copyOf(out, n);
    }
}
