/*
 * Holds one friend-add record: the two parties' global keys, a message id and text, contact
 * details for display, and small codes for source, progress, direction and state. It can be filled
 * field by field, copied from another TAddFriend, built from the fields a TMessage shares, or
 * loaded from a JSON object where the current login supplies the sender key. fid is a boxed Long
 * so it can stay null until a key is assigned.
 */
package com.oblato.zozo.db.entity;

import com.oblato.zozo.model.Login;

import org.json.JSONObject;

public class TAddFriend {

    private Long fid;
    private long fromgk;
    private long togk;
    private long messageid;
    private short source;
    private short progress;
    private short dir;
    private String message;
    private String name;
    private String avatar;
    private String phone;
    private short msgstate;
    private long msgdate;
    private long bereadtime;
    /**
     * pbname lies outside the full constructor; only setPbname and the copy constructor set it.
     */
    private String pbname;

    public TAddFriend() {
    }

    public TAddFriend(Long fid) {
        this.fid = fid;
    }

    /**
     * Takes every field except pbname, which stays null.
     */
    public TAddFriend(Long fid, long fromgk, long togk, long messageid, short source, short progress, short dir, String message, String name, String avatar, String phone, short msgstate, long msgdate, long bereadtime) {
        this.fid = fid;
        this.fromgk = fromgk;
        this.togk = togk;
        this.messageid = messageid;
        this.source = source;
        this.progress = progress;
        this.dir = dir;
        this.message = message;
        this.name = name;
        this.avatar = avatar;
        this.phone = phone;
        this.msgstate = msgstate;
        this.msgdate = msgdate;
        this.bereadtime = bereadtime;
    }

    public Long getFid() {
        return fid;
    }

    public void setFid(Long fid) {
        this.fid = fid;
    }

    public long getFromgk() {
        return fromgk;
    }

    public void setFromgk(long fromgk) {
        this.fromgk = fromgk;
    }

    public long getTogk() {
        return togk;
    }

    public void setTogk(long togk) {
        this.togk = togk;
    }

    public long getMessageid() {
        return messageid;
    }

    public void setMessageid(long messageid) {
        this.messageid = messageid;
    }

    public short getSource() {
        return source;
    }

    public void setSource(short source) {
        this.source = source;
    }

    public short getProgress() {
        return progress;
    }

    public void setProgress(short progress) {
        this.progress = progress;
    }

    public short getDir() {
        return dir;
    }

    public void setDir(short dir) {
        this.dir = dir;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public short getMsgstate() {
        return msgstate;
    }

    public void setMsgstate(short msgstate) {
        this.msgstate = msgstate;
    }

    public long getMsgdate() {
        return msgdate;
    }

    public void setMsgdate(long msgdate) {
        this.msgdate = msgdate;
    }

    public long getBereadtime() {
        return bereadtime;
    }

    public void setBereadtime(long bereadtime) {
        this.bereadtime = bereadtime;
    }

    public String getPbname() {
        return pbname;
    }

    public void setPbname(String pbname) {
        this.pbname = pbname;
    }

    /**
     * Copies every field, pbname included; the String fields share the same instances as the
     * source, and value must not be null.
     */
    public TAddFriend(TAddFriend value) {
        this.fid = value.getFid();
        this.fromgk = value.getFromgk();
        this.togk = value.getTogk();
        this.messageid = value.getMessageid();
        this.source = value.getSource();
        this.progress = value.getProgress();
        this.dir = value.getDir();
        this.message = value.getMessage();
        this.name = value.getName();
        this.avatar = value.getAvatar();
        this.phone = value.getPhone();
        this.msgstate = value.getMsgstate();
        this.msgdate = value.getMsgdate();
        this.bereadtime = value.getBereadtime();
        this.pbname = value.getPbname();
    }

    /**
     * Takes only the fields a TMessage shares with this type, with fid null; source, progress and
     * bereadtime keep their default 0 and pbname stays null. name, avatar and phone become empty
     * strings, not null, and the msgdir value goes into dir.
     */
    public TAddFriend(TMessage value) {
        this.fid = null;
        this.fromgk = value.getFromgk();
        this.togk = value.getTogk();
        this.messageid = value.getMessageid();
        this.msgdate = value.getMsgdate();
        this.message = value.getMessage();
        this.dir = value.getMsgdir();
        this.msgstate = value.getMsgstate();

        this.name = "";
        this.avatar = "";
        this.phone = "";
    }

    /**
     * togk, name, avatar and phone come from the JSON, where optLong gives 0 and optString gives
     * an empty string for a missing key, and fromgk is the globalkey of Login.instance(). dir,
     * progress and source get the fixed codes 1, 1 and 2, messageid 0 and message an empty string.
     * msgstate, msgdate, bereadtime and pbname are not touched and keep their prior values; json
     * must not be null.
     */
    public void dataFromJson(JSONObject json) {
        this.fid = null;
        this.togk = json.optLong("globalkey");
        this.name = json.optString("name");
        this.avatar = json.optString("avatar");
        this.phone = json.optString("phone");
        this.dir = 1;
        this.messageid = 0;
        this.progress = 1;
        this.source = 2;
        this.fromgk = Login.instance().globalkey;
        this.message = "";
    }

}
