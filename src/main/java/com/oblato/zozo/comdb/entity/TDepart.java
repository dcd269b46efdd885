package com.oblato.zozo.comdb.entity;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.List;

/**
 * A department of the company's org chart. did is its id, fid the did of its parent (0 = directly
 * under the company, whose root node has did 0 and fid -1). departs, staffs and totalStaffs are
 * the in-memory tree built by Company and are not stored.
 */
public class TDepart implements Serializable {

    private Long aid;
    private int did;
    private int fid;
    private int seq;
    private String name;
    private long globalkey;//部门负责人

    public List<TDepart> departs;
    public List<TStaff> staffs;
    public int totalStaffs;

    public TDepart() {
    }

    public TDepart(Long aid, int did, int fid, int seq, String name, long globalkey) {
        this.aid = aid;
        this.did = did;
        this.fid = fid;
        this.seq = seq;
        this.name = name;
        this.globalkey = globalkey;
    }

    /** Copies the stored fields only. */
    public TDepart(TDepart value) {
        this(value, false);
    }

    /** withTree also takes over the children lists and the staff count. */
    public TDepart(TDepart value, boolean withTree) {
        this.aid = value.getAid();
        this.did = value.getDid();
        this.fid = value.getFid();
        this.seq = value.getSeq();
        this.name = value.getName();
        this.globalkey = value.getGlobalkey();
        if (withTree) {
            this.departs = value.departs;
            this.staffs = value.staffs;
            this.totalStaffs = value.totalStaffs;
        }
    }

    /** A new depart with no null strings, ready to edit. */
    public static TDepart safeGetATDepart() {
        TDepart d = new TDepart(null, 0, 0, 0, "", 0);
        return d;
    }

    /** Reads an org record of type 1: did, fid, seq, name, globalkey. */
    public void fromJson(JSONObject json) {
        if (json == null)
            return;
        this.did = json.optInt("did");
        this.fid = json.optInt("fid");
        this.seq = json.optInt("seq");
        this.name = json.optString("name");
        this.globalkey = json.optLong("globalkey");
    }

    public Long getAid() {
        return aid;
    }

    public void setAid(Long aid) {
        this.aid = aid;
    }

    public int getDid() {
        return did;
    }

    public void setDid(int did) {
        this.did = did;
    }

    public int getFid() {
        return fid;
    }

    public void setFid(int fid) {
        this.fid = fid;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getGlobalkey() {
        return globalkey;
    }

    public void setGlobalkey(long globalkey) {
        this.globalkey = globalkey;
    }

    @Override
    public String toString() {
        return "did:" + did + " fid:" + fid + " seq:" + seq + " name:" + name;
    }

}
