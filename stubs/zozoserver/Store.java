/*
 * Stand-in for the app's backend (part of the replacement server in this package): the server's
 * own data. Held in memory as JSON tables (table name -> id -> row) with id sequences, and saved
 * to <data folder>/store.json after each request that changed something. Uploaded and served
 * files live beside it under <data folder>/resource/... and <data folder>/download/.
 * Callers hold the store's lock (synchronized on the store) while they read or change it.
 */
package zozoserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class Store {

    private final File dir;
    private final File file;
    private JSONObject root;
    private boolean changed;
    private final SecureRandom random = new SecureRandom();

    /** Opens the store in dir; loads dir/store.json unless fresh is set or the file is missing. */
    Store(File dir, boolean fresh) throws IOException {
        this.dir = dir;
        this.file = new File(dir, "store.json");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        root = new JSONObject();
        if (!fresh && file.isFile()) {
            try {
                root = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException("bad " + file + ": " + e.getMessage());
            }
        }
        changed = fresh;
    }

    public File dir() {
        return dir;
    }

    /** A table (id -> row), created when missing. */
    public synchronized JSONObject table(String name) {
        JSONObject t = root.optJSONObject(name);
        if (t == null) {
            t = new JSONObject();
            try {
                root.put(name, t);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return t;
    }

    /** The rows of a table, in no particular order. */
    public synchronized List<JSONObject> rows(String name) {
        JSONObject t = table(name);
        List<JSONObject> list = new ArrayList<JSONObject>();
        Iterator<String> it = t.keys();
        while (it.hasNext()) {
            JSONObject row = t.optJSONObject(it.next());
            if (row != null) {
                list.add(row);
            }
        }
        return list;
    }

    public synchronized JSONObject row(String name, long id) {
        return table(name).optJSONObject(String.valueOf(id));
    }

    public synchronized void put(String name, long id, JSONObject row) throws JSONException {
        table(name).put(String.valueOf(id), row);
        changed();
    }

    public synchronized void remove(String name, long id) {
        table(name).remove(String.valueOf(id));
        changed();
    }

    /** The next value of a sequence: first on its first use, then one more each call. */
    public synchronized long nextId(String seq, long first) {
        JSONObject seqs = table("seq");
        long v = Math.max(seqs.optLong(seq, first - 1) + 1, first);
        try {
            seqs.put(seq, v);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        changed();
        return v;
    }

    public synchronized void changed() {
        changed = true;
    }

    /** Writes store.json (through a temporary file) when something changed since the last save. */
    public synchronized void saveIfChanged() throws IOException {
        if (!changed) {
            return;
        }
        File tmp = new File(dir, "store.json.tmp");
        try {
            Files.write(tmp.toPath(), root.toString(1).getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        changed = false;
    }

    /** A file under the data folder, e.g. file("resource/avatar", "1_1.jpg"). */
    public File file(String folder, String name) {
        return new File(new File(dir, folder), name);
    }

    public void writeFile(String folder, String name, byte[] data) throws IOException {
        File f = file(folder, name);
        File parent = f.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        OutputStream out = new FileOutputStream(f);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    public static byte[] readFile(File f) throws IOException {
        InputStream in = new FileInputStream(f);
        try {
            return in.readAllBytes();
        } finally {
            in.close();
        }
    }

    /** A random token of 2*bytes lowercase hex characters. */
    public String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return hex(b);
    }

    /**
     * H(x): the app's ZzcryptWrapper.make_crypt_ec_m, i.e. the MD5 digest of x's bytes (UTF-8,
     * the Android default charset) as 32 lowercase hex characters.
     */
    public static String md5(String x) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            return hex(md.digest(x.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) {
            sb.append(Character.forDigit((x >> 4) & 0xf, 16)).append(Character.forDigit(x & 0xf, 16));
        }
        return sb.toString();
    }

    /** Seconds since 1970, the unit the app uses for dates. */
    public static long now() {
        return System.currentTimeMillis() / 1000L;
    }
}
