package com.oblato.zozo.host;

import com.oblato.zozo.activity.A1_LoginActivity_;
import com.oblato.zozo.activity.MainActivity;
import com.oblato.zozo.activity.NewerActivity;
import com.oblato.zozoseckit.ZzsecWrapper;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Accounts for tests: made on the replacement server as another phone would make them, and logged in through the app's login screen. */
public final class Users {
    private Users() {
    }

    /** The app's login password hash (A2_2 and A1): H(H(pwd) + salt), H = lowercase hex MD5. */
    public static String loginHash(String password) {
        return md5(md5(password) + "YOUR_PASSWORD_SALT");
    }

    public static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Registers an account on the replacement server; returns its global key. */
    public static long register(String phone, String name, String password) {
        JSONObject r = post("jxapi/register.php", "type", "register", "phone", phone, "name", name,
                "password", loginHash(password), "sex", "0", "area", "0", "devid", "other-phone", "devtype", "2",
                "logintype", "1");
        if (r.optInt("status") != 1) {
            throw new IllegalStateException("register " + phone + ": " + r);
        }
        return r.optLong("globalkey");
    }

    /** POSTs a form to the replacement server the app uses, as another device; the JSON reply (gunzipped if need be). */
    public static JSONObject post(String path, String... kv) {
        try {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < kv.length; i += 2) {
                body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
            }
            HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("zozo.server") + path).openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = c.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            InputStream in = c.getInputStream();
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                b.write(buf, 0, n);
            }
            byte[] bytes = b.toByteArray();
            if (bytes.length > 1 && (bytes[0] & 0xff) == 0x1f && (bytes[1] & 0xff) == 0x8b) {
                in = new java.util.zip.GZIPInputStream(new java.io.ByteArrayInputStream(bytes));
                b.reset();
                for (int n; (n = in.read(buf)) > 0; ) {
                    b.write(buf, 0, n);
                }
                bytes = b.toByteArray();
            }
            return new JSONObject(new String(bytes, "UTF-8"));
        } catch (Exception e) {
            throw new IllegalStateException(path, e);
        }
    }

    /** POSTs a multipart form with one file (field upfile) to the replacement server, as another device; the JSON reply. */
    public static JSONObject upload(String path, String fileName, String type, byte[] data, String... kv) {
        try {
            String b = "----zozo" + System.nanoTime();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (int i = 0; i < kv.length; i += 2) {
                body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + kv[i] + "\"\r\n\r\n" + kv[i + 1] + "\r\n").getBytes("UTF-8"));
            }
            body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"upfile\"; filename=\"" + fileName
                    + "\"\r\nContent-Type: " + type + "\r\n\r\n").getBytes("UTF-8"));
            body.write(data);
            body.write(("\r\n--" + b + "--\r\n").getBytes("UTF-8"));
            HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("zozo.server") + path).openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
            c.getOutputStream().write(body.toByteArray());
            return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
        } catch (Exception e) {
            throw new IllegalStateException(path, e);
        }
    }

    /** From the start: the login screen, phone and password typed, login clicked; waits for the main screen. */
    public static void login(AppHost host, String phone, String password) {
        if (host.top() == null) {
            host.launch(0);
        }
        if (!host.waitFor(A1_LoginActivity_.class, 10000)) {
            throw new IllegalStateException("no login screen: " + host.describe());
        }
        host.type("editPhone", phone);
        host.type("editPassword", password);
        host.click("loginButton");
        if (!host.runUntil(() -> host.find(MainActivity.class) != null, 15000)) {
            throw new IllegalStateException("not logged in: " + host.describe());
        }
        leaveGuide(host);
    }

    /** The last verification code that the SMSSDK stand-in logged for phone (as a user reads it). */
    public static String smsCode(String phone) {
        String code = null;
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("SMSSDK-standin")) {
            Matcher m = Pattern.compile(" " + phone + ": (\\d+)$").matcher(l.msg);
            if (m.find()) {
                code = m.group(1);
            }
        }
        return code;
    }

    /** Logs gk in on the IM server as another phone would (negotiation, then login, built by the app's frame codec); returns that phone's connection. */
    public static java.net.Socket imLogin(long gk, String password) {
        try {
            ZzsecWrapper codec = new ZzsecWrapper(null);
            java.net.Socket s = new java.net.Socket(HostApp.server().host(), HostApp.server().imServer().port());
            s.getOutputStream().write(codec.prepareNegotiationFrame(gk));
            String nego = new String(readFrame(s.getInputStream()), 5, 4, "US-ASCII");
            byte[] pwd = md5(loginHash(password) + nego).getBytes("US-ASCII");
            byte[] devid = "other-phone-0001".getBytes("US-ASCII");
            s.getOutputStream().write(codec.prepareLoginFrame(gk, pwd, pwd.length, (byte) 1, (byte) 2, devid, devid.length));
            if (readFrame(s.getInputStream())[4] != '*') {
                throw new IllegalStateException("no IM login reply");
            }
            return s;
        } catch (java.io.IOException e) {
            throw new IllegalStateException("IM login of " + gk, e);
        }
    }

    /** One frame from the IM server: from its head 0xFF to its end byte 0x00 (which comes after the frame type). */
    private static byte[] readFrame(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0; ) {
            f.write(b);
            if (b == 0 && f.size() > 5) {
                return f.toByteArray();
            }
        }
        throw new java.io.IOException("IM connection closed");
    }

    /** The new-user guide shows over the main screen at an account's first start: the user leaves it. */
    public static void leaveGuide(AppHost host) {
        host.run(500);
        if (host.top() instanceof NewerActivity) {
            host.back();
        }
    }
}
