package com.oblato.zozo.host;

import org.json.JSONObject;

import zozoserver.ImServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Another account on another phone, for tests: it logs in on the web (its own session, device
 * "peer-<phone>") and on the IM server (port 5555 of the replacement server) with the frames of
 * src/main/jni/zozosec/zozosec.c, built by the IM server's own frame code, sends general frames and keeps
 * what it receives: general frames (each ACKed, as the app does) and the server's ACKs of its own.
 */
public final class ImPeer implements Closeable {
    /** A general frame as received: frame type, sender's message id, from, to, control, payload text. */
    public static final class Frame {
        public char type;
        public long msgid;
        public long from;
        public long to;
        public int control;
        public String text;

        @Override
        public String toString() {
            return type + " #" + msgid + " " + from + "->" + to + " c" + control + " " + text;
        }
    }


    public final long gk;
    public final String phone;
    public final String session;
    private final String hash;
    private Socket socket;
    private OutputStream out;
    private byte[] imSession;
    private long msgid = 1000;
    private final List<Frame> frames = new ArrayList<Frame>();
    private final List<Long> acks = new ArrayList<Long>();

    private ImPeer(String phone, String password) {
        this.phone = phone;
        this.hash = Users.loginHash(password);
        JSONObject r = Users.post("jxapi/login.php", "type", "loginbyphone", "phone", phone, "password", hash,
                "devid", "peer-" + phone, "devtype", "2", "logintype", "2");
        if (r.optInt("status") != 1) {
            throw new IllegalStateException("login " + phone + ": " + r);
        }
        gk = r.optLong("globalkey");
        session = r.optString("session");
    }

    /** Registers an account and logs it in on the web (not yet on IM). */
    public static ImPeer register(String phone, String name, String password) {
        Users.register(phone, name, password);
        return new ImPeer(phone, password);
    }

    /** POSTs as this phone (its global key and session first). */
    public JSONObject post(String path, String... kv) {
        String[] all = new String[kv.length + 4];
        all[0] = "globalkey";
        all[1] = String.valueOf(gk);
        all[2] = "session";
        all[3] = session;
        System.arraycopy(kv, 0, all, 4, kv.length);
        return Users.post(path, all);
    }

    /** This phone asks other for friendship, other agrees: friends on the server, both in group 1. */
    public void befriend(ImPeer other) {
        String token = post("jxapi/member.php", "type", "queryaddfriend", "friendgk", "" + other.gk, "gtype", "1").optString("data");
        JSONObject r = other.post("jxapi/member.php", "type", "agreebefriend", "friendgk", "" + gk, "gtype", "1", "seccode", token);
        if (r.optInt("status") != 1) {
            throw new IllegalStateException("agreebefriend: " + r);
        }
    }

    // ------------------------------------------------------------------ IM

    /** Connects, negotiates and logs in on the IM server; throws if it is refused. */
    public ImPeer connect() throws IOException {
        socket = new Socket(HostApp.server() != null ? HostApp.server().host() : "127.0.0.1", HostApp.server() != null ? HostApp.server().imServer().port() : 5555);
        socket.setSoTimeout(5000);
        out = socket.getOutputStream();
        InputStream in = socket.getInputStream();
        byte[] gkd = String.valueOf(gk).getBytes(StandardCharsets.US_ASCII);
        write(ImServer.protocolFrame((byte) '%', gkd));
        byte[] nego = readFrame(in);
        if (nego == null || nego[4] != '&') {
            throw new IOException("no negotiation answer");
        }
        String pwd = Users.md5(hash + new String(nego, 5, 4, StandardCharsets.US_ASCII));
        byte[] dev = ("peer-" + phone).getBytes(StandardCharsets.US_ASCII);
        byte[] body = new byte[5 + 32 + 2 + dev.length];
        ImServer.pack5(gk, body, 0);
        System.arraycopy(pwd.getBytes(StandardCharsets.US_ASCII), 0, body, 5, 32);
        body[37] = 1;
        body[38] = 2;
        System.arraycopy(dev, 0, body, 39, dev.length);
        write(ImServer.protocolFrame((byte) '(', body));
        byte[] rsp = readFrame(in);
        if (rsp == null || rsp[4] != '*') {
            throw new IOException("login refused");
        }
        imSession = Arrays.copyOfRange(rsp, 5, 7);
        socket.setSoTimeout(0);
        Thread t = new Thread("impeer-" + phone) {
            @Override
            public void run() {
                readLoop();
            }
        };
        t.setDaemon(true);
        t.start();
        return this;
    }

    /** Sends a general frame of type to togk; returns its message id. Types 'a' and 'h' go D1-coded, as the app sends them. */
    public long send(char type, long togk, String text, int control) throws IOException {
        return send(type, ++msgid, togk, text, control);
    }

    /** The same with a given message id (e.g. to send one again). */
    public long send(char type, long id, long togk, String text, int control) throws IOException {
        boolean d1 = type == 'a' || type == 'h';
        write(ImServer.generalFrame(d1 ? ImServer.ENC_D1 : ImServer.ENC_PLAIN, (byte) type, id, gk, togk,
                System.currentTimeMillis() / 1000, imSession, control, text.getBytes(StandardCharsets.UTF_8)));
        return id;
    }

    /** Removes and returns the first received frame of that type, or null. */
    public Frame take(char type) {
        synchronized (frames) {
            for (Frame f : frames) {
                if (f.type == type) {
                    frames.remove(f);
                    return f;
                }
            }
        }
        return null;
    }

    /** The next frame of that type that reaches me while host runs; the test fails when none comes within ms. */
    public Frame await(AppHost host, char type, long ms) {
        Frame[] f = new Frame[1];
        if (!host.runUntil(() -> (f[0] = take(type)) != null, ms)) {
            throw new AssertionError("no frame " + type + " for " + phone);
        }
        return f[0];
    }

    /** Whether the server ACKed my message id. */
    public boolean acked(long id) {
        synchronized (acks) {
            return acks.contains(id);
        }
    }

    @Override
    public void close() throws IOException {
        if (socket != null) {
            socket.close();
        }
    }

    private void readLoop() {
        try {
            InputStream in = socket.getInputStream();
            byte[] f;
            while ((f = readFrame(in)) != null) {
                int b1 = f[1] & 0xFF;
                if (b1 == 0xFC) {
                    synchronized (acks) {
                        acks.add(ImServer.unpack5(f, 2));
                    }
                } else if (b1 < 0xF0 && f[4] >= '0' && f.length >= 29) {
                    Frame m = new Frame();
                    m.type = (char) f[4];
                    m.msgid = ImServer.unpack5(f, 5);
                    m.from = ImServer.unpack5(f, 10);
                    m.to = ImServer.unpack5(f, 15);
                    m.control = f[27];
                    byte[] p = Arrays.copyOfRange(f, 28, f.length - 1);
                    m.text = new String(b1 == 0xD1 ? ImServer.d1Decode(p) : p, StandardCharsets.UTF_8);
                    write(ImServer.ackFrame(m.msgid));
                    synchronized (frames) {
                        frames.add(m);
                    }
                }
            }
        } catch (IOException e) {
            // closed
        }
    }

    private synchronized void write(byte[] f) throws IOException {
        out.write(f);
        out.flush();
    }

    /** One frame from the stream: head 0xFF, then up to its end byte as the app's decoder finds it. */
    private static byte[] readFrame(InputStream in) throws IOException {
        int c;
        while ((c = in.read()) != 0xFF) {
            if (c < 0) {
                return null;
            }
        }
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        b.write(0xFF);
        int b1 = in.read();
        b.write(b1);
        if (b1 >= 0xF0 && b1 <= 0xFE) {
            int n = b1 == 0xFC ? 6 : 1;
            for (int i = 0; i < n; i++) {
                b.write(in.read());
            }
            return b.toByteArray();
        }
        for (int i = 2; i < 5; i++) {
            b.write(in.read());
        }
        int type = b.toByteArray()[4];
        int scan = type >= '0' ? 27 : (type == '!' || type == '(' || type == ')') ? 10 : 5;
        for (int i = 5; ; i++) {
            c = in.read();
            if (c < 0) {
                return null;
            }
            b.write(c);
            if (c == 0 && i >= scan) {
                return b.toByteArray();
            }
        }
    }
}
