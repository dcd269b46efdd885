/*
 * Holds a contact group's gid key, gtype code, name, memo and version number, built by
 * constructor, copied from another group, or refreshed from a JSON object.
 */
package com.oblato.zozo.db.entity;

import org.json.JSONObject;

public class TContactsGroup {

    private Long gid;
    private short gtype;
    private String name;
    private String memo;
    private int ver;

    public TContactsGroup() {
    }

    public TContactsGroup(Long gid) {
        this.gid = gid;
    }

    public TContactsGroup(Long gid, short gtype, String name, String memo, int ver) {
        this.gid = gid;
        this.gtype = gtype;
        this.name = name;
        this.memo = memo;
        this.ver = ver;
    }

    public Long getGid() {
        return gid;
    }

    public void setGid(Long gid) {
        this.gid = gid;
    }

    public short getGtype() {
        return gtype;
    }

    public void setGtype(short gtype) {
        this.gtype = gtype;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public int getVer() {
        return ver;
    }

    public void setVer(int ver) {
        this.ver = ver;
    }

    /**
     * Copies every field including gid; group must not be null.
     */
    public TContactsGroup(TContactsGroup group) {
        this.gid = group.getGid();
        this.gtype = group.getGtype();
        this.name = group.getName();
        this.memo = group.getMemo();
        this.ver = group.getVer();
    }

    /**
     * Updates only gtype, name, memo and ver, so gid keeps its value. A missing key gives 0
     * through optInt or an empty string through optString, and gtype is narrowed from int to
     * short; json must not be null.
     */
    public void setGroupByJson(JSONObject json) {
        this.gtype = (short)json.optInt("gtype");
        this.name = json.optString("name");
        this.memo = json.optString("memo");
        this.ver = json.optInt("ver");
    }

}
