/*
 * Stand-in for the app's backend (part of the replacement server in this package): the media of
 * chat messages. uppicture.php keeps a message's picture as resource/picture/<gk>_<msgid>.<ext>
 * and upspx.php its voice (Ogg Speex) as resource/voice/<gk>_<msgid>.spx; the server hands them
 * out again from there (ZozoServer.serveFile, image/jpeg|png|gif or application/octet-stream).
 */
package zozoserver;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class Media implements Area {

    private final ZozoServer server;
    private final Store store;

    Media(ZozoServer server) {
        this.server = server;
        this.store = server.store();
    }

    @Override
    public void mount(ZozoServer s) {
        s.route("jxapi/uppicture.php", false, this);
        s.route("jxapi/upspx.php", false, this);
    }

    /**
     * auth, msgid (the sender's message id), upfile: a JPEG, PNG or GIF picture (uppicture.php)
     * or an Ogg file (upspx.php). status 1 and data = the file name under resource/picture or
     * resource/voice; 0 when the file is missing or of another kind.
     */
    @Override
    public JSONObject handle(String endpoint, Req req) throws JSONException {
        JSONObject a = server.accounts().auth(req);
        if (a == null) {
            return ZozoServer.status(Accounts.SESSION_ERROR);
        }
        Req.Upload up = req.files.get("upfile");
        long msgid = req.lng("msgid");
        boolean voice = endpoint.equals("jxapi/upspx.php");
        String ext = up == null ? null : (voice ? (starts(up.data, "OggS") ? ".spx" : null) : pictureExt(up.data));
        if (ext == null || msgid <= 0) {
            return ZozoServer.status(Accounts.BAD_REQUEST);
        }
        String name = a.optLong("globalkey") + "_" + msgid + ext;
        try {
            store.writeFile(voice ? "resource/voice" : "resource/picture", name, up.data);
        } catch (IOException e) {
            server.log("media not saved: " + e);
            return ZozoServer.status(Accounts.BAD_REQUEST);
        }
        JSONObject r = ZozoServer.status(Accounts.OK);
        r.put("data", name);
        return r;
    }

    /** The extension of a picture's format, by its first bytes; null for anything else. */
    static String pictureExt(byte[] d) {
        if (d.length > 3 && (d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8 && (d[2] & 0xff) == 0xff) {
            return ".jpg";
        }
        if (starts(d, "\u0089PNG")) {
            return ".png";
        }
        return starts(d, "GIF8") ? ".gif" : null;
    }

    private static boolean starts(byte[] d, String magic) {
        if (d.length < magic.length()) {
            return false;
        }
        for (int i = 0; i < magic.length(); i++) {
            if ((d[i] & 0xff) != magic.charAt(i)) {
                return false;
            }
        }
        return true;
    }
}
