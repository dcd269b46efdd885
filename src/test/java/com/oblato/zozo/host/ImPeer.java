package com.oblato.zozo.host;

import org.json.JSONObject;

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
 * src/main/jni/zozosec/zozosec.c (checksums, D1 codec, packed ids), sends general frames and keeps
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

    private static final byte[] D1KEY = "xF9#d1-Kq7$mW2pL".getBytes(StandardCharsets.US_ASCII);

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
        write(protocolFrame('%', gkd));
        byte[] nego = readFrame(in);
        if (nego == null || nego[4] != '&') {
            throw new IOException("no negotiation answer");
        }
        String pwd = Users.md5(hash + new String(nego, 5, 4, StandardCharsets.US_ASCII));
        byte[] dev = ("peer-" + phone).getBytes(StandardCharsets.US_ASCII);
        byte[] body = new byte[5 + 32 + 2 + dev.length];
        pack5(gk, body, 0);
        System.arraycopy(pwd.getBytes(StandardCharsets.US_ASCII), 0, body, 5, 32);
        body[37] = 1;
        body[38] = 2;
        System.arraycopy(dev, 0, body, 39, dev.length);
        write(protocolFrame('(', body));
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
        byte[] plain = text.getBytes(StandardCharsets.UTF_8);
        byte[] payload = d1 ? d1Encode(plain) : plain;
        byte[] f = new byte[29 + payload.length];
        f[0] = (byte) 0xFF;
        f[1] = (byte) (d1 ? 0xD1 : 0xA1);
        f[4] = (byte) type;
        pack5(id, f, 5);
        pack5(gk, f, 10);
        pack5(togk, f, 15);
        pack5(System.currentTimeMillis() / 1000, f, 20);
        f[25] = imSession[0];
        f[26] = imSession[1];
        f[27] = (byte) control;
        System.arraycopy(payload, 0, f, 28, payload.length);
        checksum(f);
        write(f);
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
                        acks.add(unpack5(f, 2));
                    }
                } else if (b1 < 0xF0 && f[4] >= '0' && f.length >= 29) {
                    Frame m = new Frame();
                    m.type = (char) f[4];
                    m.msgid = unpack5(f, 5);
                    m.from = unpack5(f, 10);
                    m.to = unpack5(f, 15);
                    m.control = f[27];
                    byte[] p = Arrays.copyOfRange(f, 28, f.length - 1);
                    m.text = new String(b1 == 0xD1 ? d1Decode(p) : p, StandardCharsets.UTF_8);
                    byte[] ack = new byte[8];
                    ack[0] = (byte) 0xFF;
                    ack[1] = (byte) 0xFC;
                    pack5(m.msgid, ack, 2);
                    write(ack);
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

    private static byte[] protocolFrame(char type, byte[] body) {
        byte[] f = new byte[6 + body.length];
        f[0] = (byte) 0xFF;
        f[1] = (byte) 0xA1;
        f[4] = (byte) type;
        System.arraycopy(body, 0, f, 5, body.length);
        checksum(f);
        return f;
    }

    private static void checksum(byte[] f) {
        int sum = 0;
        int x = 0;
        for (int i = 4; i < f.length - 1; i++) {
            sum += f[i] & 0xFF;
            x ^= f[i] & 0xFF;
        }
        f[2] = (byte) (sum & 0x7F);
        f[3] = (byte) (x & 0x7F);
    }

    private static void pack5(long v, byte[] p, int off) {
        int[] b = {(int) (v >>> 24) & 0xFF, (int) (v >>> 16) & 0xFF, (int) (v >>> 8) & 0xFF, (int) v & 0xFF};
        int hi = 0;
        for (int i = 0; i < 4; i++) {
            p[off + i] = (byte) (b[i] & 0x7F);
            hi |= (b[i] >> 7) << (3 - i);
        }
        p[off + 4] = (byte) hi;
    }

    private static long unpack5(byte[] p, int off) {
        long v = 0;
        for (int i = 0; i < 4; i++) {
            v = (v << 8) | (p[off + i] & 0x7F) | (((p[off + 4] >> (3 - i)) & 1) << 7);
        }
        return v;
    }

    private static byte[] d1Encode(byte[] in) {
        java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
        for (int i = 0; i < in.length; i++) {
            int c = (in[i] ^ D1KEY[i % D1KEY.length]) & 0xFF;
            if (c == 0x00 || c == 0x01 || c == 0xFF) {
                o.write(0x01);
                o.write(c == 0x00 ? 0x02 : c == 0x01 ? 0x03 : 0x04);
            } else {
                o.write(c);
            }
        }
        return o.toByteArray();
    }

    private static byte[] d1Decode(byte[] in) {
        java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
        int n = 0;
        for (int i = 0; i < in.length; i++) {
            int c = in[i] & 0xFF;
            if (c == 0x01 && i + 1 < in.length) {
                int e = in[++i] & 0xFF;
                c = e == 0x02 ? 0x00 : e == 0x03 ? 0x01 : 0xFF;
            }
            o.write(c ^ D1KEY[n++ % D1KEY.length]);
        }
        return o.toByteArray();
    }
}
