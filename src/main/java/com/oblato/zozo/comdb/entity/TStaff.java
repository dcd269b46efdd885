package com.oblato.zozo.comdb.entity;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A staff member of the company. did is the staff record's own id; fids is the comma list of the
 * departments ("3,7") the member belongs to. fidlist and afid are not stored: anlyseFids fills
 * fidlist from fids, and a member without any fid belongs under afid.
 */
public class TStaff implements Serializable {

    private Long bid;
    private int did;
    private long globalkey;
    private String name;
    private String pinyin;
    private String fids;
    private String zhiwu;
    private String phone;
    private String telephone;
    private String workid;
    private boolean hide;
    private String avatar;

    public int afid;
    public List<Integer> fidlist;

    public TStaff() {
    }

    public TStaff(Long bid, int did, long globalkey, String name, String pinyin, String fids, String zhiwu, String phone, String telephone, String workid, boolean hide, String avatar) {
        this.bid = bid;
        this.did = did;
        this.globalkey = globalkey;
        this.name = name;
        this.pinyin = pinyin;
        this.fids = fids;
        this.zhiwu = zhiwu;
        this.phone = phone;
        this.telephone = telephone;
        this.workid = workid;
        this.hide = hide;
        this.avatar = avatar;
    }

    /** Copies the stored fields only. */
    public TStaff(TStaff value) {
        this(value, false);
    }

    /** withFids also takes over afid and the parsed fidlist. */
    public TStaff(TStaff value, boolean withFids) {
        this.bid = value.getBid();
        this.did = value.getDid();
        this.globalkey = value.getGlobalkey();
        this.name = value.getName();
        this.pinyin = value.getPinyin();
        this.fids = value.getFids();
        this.zhiwu = value.getZhiwu();
        this.phone = value.getPhone();
        this.telephone = value.getTelephone();
        this.workid = value.getWorkid();
        this.hide = value.getHide();
        this.avatar = value.getAvatar();
        if (withFids) {
            this.afid = value.afid;
            this.fidlist = value.fidlist;
        }
    }

    /** A new staff member with no null strings, ready to edit. */
    public static TStaff safeGetATStaff() {
        TStaff s = new TStaff(null, 0, 0, "", "", "", "", "", "", "", false, "");
        return s;
    }

    /** Reads an org record of type 0: did, globalkey, name, fid, zhiwu, phone, telphone, workid, hide, avatar. */
    public void fromJson(JSONObject json) {
        if (json == null)
            return;
        this.did = json.optInt("did");
        this.globalkey = json.optLong("globalkey");
        this.name = json.optString("name");
        this.fids = json.optString("fid");
        this.zhiwu = json.optString("zhiwu");
        this.phone = json.optString("phone");
        this.telephone = json.optString("telphone");
        this.workid = json.optString("workid");
        Object h = json.opt("hide");
        this.hide = Boolean.TRUE.equals(h) || "true".equals(h) || "1".equals(String.valueOf(h));
        this.avatar = json.optString("avatar");
    }

    /** Parses fids into fidlist; fidlist stays null when fids holds no id. */
    public void anlyseFids() {
        List<Integer> list = new ArrayList<Integer>();
        getFids(list);
        fidlist = list.size() > 0 ? list : null;
    }

    /** True when the member belongs to the department did. */
    public boolean isParent(int did) {
        if (fidlist == null) {
            return did == afid;
        }
        return fidlist.contains(did);
    }

    /** Adds the department ids of fids to out, in their order. */
    public void getFids(List<Integer> out) {
        if (fids == null || out == null)
            return;
        String[] parts = fids.split(",");
        for (String p : parts) {
            p = p.trim();
            if (p.length() == 0)
                continue;
            try {
                out.add(Integer.parseInt(p));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    public Long getBid() {
        return bid;
    }

    public void setBid(Long bid) {
        this.bid = bid;
    }

    public int getDid() {
        return did;
    }

    public void setDid(int did) {
        this.did = did;
    }

    public long getGlobalkey() {
        return globalkey;
    }

    public void setGlobalkey(long globalkey) {
        this.globalkey = globalkey;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPinyin() {
        return pinyin;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    public String getFids() {
        return fids;
    }

    public void setFids(String fids) {
        this.fids = fids;
    }

    public String getZhiwu() {
        return zhiwu;
    }

    public void setZhiwu(String zhiwu) {
        this.zhiwu = zhiwu;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getWorkid() {
        return workid;
    }

    public void setWorkid(String workid) {
        this.workid = workid;
    }

    public boolean getHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

}
