/*
 * Stand-in for the app's backend (part of the replacement server in this package): one HTTP
 * request, its form fields (query string, url-encoded body or multipart body) and its uploaded
 * files.
 */
package zozoserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Req {

    /** A file sent in a multipart body. */
    public static final class Upload {
        public final String field;
        public final String fileName;
        public final String contentType;
        public final byte[] data;

        Upload(String field, String fileName, String contentType, byte[] data) {
            this.field = field;
            this.fileName = fileName;
            this.contentType = contentType;
            this.data = data;
        }
    }

    public final String method;
    /** Path without the leading slash, e.g. "jxapi/login.php". */
    public final String path;
    public final Map<String, String> params = new LinkedHashMap<String, String>();
    public final Map<String, Upload> files = new LinkedHashMap<String, Upload>();

    Req(String method, String path, String query, String contentType, InputStream body) throws IOException {
        this.method = method;
        String p = path == null ? "" : path;
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        this.path = p;
        if (query != null) {
            parseUrlEncoded(query);
        }
        byte[] data = readAll(body);
        if (data.length > 0) {
            String ct = contentType == null ? "" : contentType;
            if (ct.toLowerCase().startsWith("multipart/")) {
                parseMultipart(data, boundaryOf(ct));
            } else {
                parseUrlEncoded(new String(data, StandardCharsets.UTF_8));
            }
        }
    }

    public boolean has(String key) {
        return params.containsKey(key);
    }

    /** The field as sent; "" when missing. */
    public String raw(String key) {
        String v = params.get(key);
        return v == null ? "" : v;
    }

    /** The field, trimmed; "" when missing. */
    public String str(String key) {
        String v = params.get(key);
        return v == null ? "" : v.trim();
    }

    public long lng(String key) {
        try {
            return Long.parseLong(str(key));
        } catch (NumberFormatException e) {
            try {
                return (long) Double.parseDouble(str(key));
            } catch (NumberFormatException e2) {
                return 0;
            }
        }
    }

    public int num(String key) {
        return (int) lng(key);
    }

    public double dbl(String key) {
        try {
            return Double.parseDouble(str(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** "1" or "true" (any case) is true; the app sends both forms. */
    public boolean flag(String key) {
        String v = str(key);
        return v.equals("1") || v.equalsIgnoreCase("true");
    }

    /** The fields for the log, with the secrets left out. */
    String describe() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            String k = e.getKey();
            String v = e.getValue();
            if (k.equals("password") || k.equals("check") || k.equals("session") || k.equals("privatekey")) {
                v = "*";
            } else if (v.length() > 40) {
                v = v.substring(0, 40) + "...";
            }
            sb.append(' ').append(k).append('=').append(v);
        }
        for (Upload u : files.values()) {
            sb.append(' ').append(u.field).append("=<").append(u.fileName).append(", ").append(u.data.length).append(" bytes>");
        }
        return sb.toString();
    }

    private void parseUrlEncoded(String s) {
        for (String pair : s.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(decode(k), decode(v));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static String boundaryOf(String contentType) {
        for (String part : contentType.split(";")) {
            String p = part.trim();
            if (p.toLowerCase().startsWith("boundary=")) {
                String b = p.substring("boundary=".length());
                if (b.startsWith("\"") && b.endsWith("\"") && b.length() >= 2) {
                    b = b.substring(1, b.length() - 1);
                }
                return b;
            }
        }
        return "";
    }

    private void parseMultipart(byte[] data, String boundary) {
        if (boundary.length() == 0) {
            return;
        }
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(data, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            // "--" right after the delimiter closes the body
            if (start + 1 < data.length && data[start] == '-' && data[start + 1] == '-') {
                break;
            }
            if (start + 1 < data.length && data[start] == '\r' && data[start + 1] == '\n') {
                start += 2;
            }
            int next = indexOf(data, delim, start);
            if (next < 0) {
                break;
            }
            int end = next;
            if (end >= 2 && data[end - 2] == '\r' && data[end - 1] == '\n') {
                end -= 2;
            }
            readPart(data, start, end);
            pos = next;
        }
    }

    private void readPart(byte[] data, int start, int end) {
        byte[] sep = {'\r', '\n', '\r', '\n'};
        int hend = indexOf(data, sep, start);
        if (hend < 0 || hend > end) {
            return;
        }
        String headers = new String(data, start, hend - start, StandardCharsets.UTF_8);
        String name = null;
        String fileName = null;
        String type = "application/octet-stream";
        for (String line : headers.split("\r\n")) {
            String lower = line.toLowerCase();
            if (lower.startsWith("content-disposition:")) {
                name = headerParam(line, "name");
                fileName = headerParam(line, "filename");
            } else if (lower.startsWith("content-type:")) {
                type = line.substring("content-type:".length()).trim();
            }
        }
        if (name == null) {
            return;
        }
        int bstart = hend + sep.length;
        byte[] body = new byte[Math.max(0, end - bstart)];
        System.arraycopy(data, bstart, body, 0, body.length);
        if (fileName != null) {
            files.put(name, new Upload(name, fileName, type, body));
        } else {
            params.put(name, new String(body, StandardCharsets.UTF_8));
        }
    }

    private static String headerParam(String line, String key) {
        for (String part : line.split(";")) {
            String p = part.trim();
            int eq = p.indexOf('=');
            if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(key)) {
                String v = p.substring(eq + 1).trim();
                if (v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2) {
                    v = v.substring(1, v.length() - 1);
                }
                return v;
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pat, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) {
                if (data[i + j] != pat[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in == null) {
            return out.toByteArray();
        }
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
