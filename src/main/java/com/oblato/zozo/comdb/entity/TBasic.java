package com.oblato.zozo.comdb.entity;

/**
 * The company's basic info, kept as one JSON string in a single row.
 */
public class TBasic {

    private Long cid;
    private String json;

    public TBasic() {
    }

    public TBasic(Long cid, String json) {
        this.cid = cid;
        this.json = json;
    }

    public TBasic(TBasic value) {
        this.cid = value.getCid();
        this.json = value.getJson();
    }

    public Long getCid() {
        return cid;
    }

    public void setCid(Long cid) {
        this.cid = cid;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

}
