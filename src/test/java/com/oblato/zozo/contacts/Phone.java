package com.oblato.zozo.contacts;

import static org.junit.Assert.assertEquals;

import com.oblato.zozo.host.ImPeer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Another phone with its own account (an ImPeer: web session and, once online, the IM link), with
 * what the contact tests ask of it: friend requests with a chosen group, and its friends as the
 * server lists them.
 */
final class Phone {
    final ImPeer peer;
    final long gk;
    final String number;
    final String password;

    Phone(String number, String name) {
        this.number = number;
        this.password = "pw" + number;
        peer = ImPeer.register(number, name, password);
        gk = peer.gk;
    }

    JSONObject post(String path, String... kv) {
        return peer.post(path, kv);
    }

    /** Asks other for friendship, putting him in group mine: the request's token. */
    String ask(Phone other, int mine) {
        JSONObject r = post("jxapi/member.php", "type", "queryaddfriend", "friendgk", "" + other.gk, "gtype", "" + mine);
        assertEquals(r.toString(), 1, r.optInt("status"));
        return r.optString("data");
    }

    /** This phone and other become friends: this one puts him in group mine, he this one in group his. */
    Phone befriend(Phone other, int mine, int his) {
        String token = ask(other, mine);
        assertEquals(1, other.post("jxapi/member.php", "type", "agreebefriend", "friendgk", "" + gk, "gtype", "" + his,
                "seccode", token).optInt("status"));
        return this;
    }

    /** The global keys of this phone's friends, with the group he gave each: "gk:gtype ...". */
    String friends() {
        JSONArray f = post("jxapi/getgf.php").optJSONArray("friend");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < f.length(); i++) {
            sb.append(i == 0 ? "" : " ").append(f.optJSONObject(i).optLong("globalkey")).append(':').append(f.optJSONObject(i).optInt("gtype"));
        }
        return sb.toString();
    }
}
