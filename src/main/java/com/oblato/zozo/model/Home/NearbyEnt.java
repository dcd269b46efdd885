/*
 * Parses one nearby company entry from JSON, taking its name, id, coordinates, status,
 * description, and supply and need texts.
 */
package com.oblato.zozo.model.Home;

import org.json.JSONObject;

public class NearbyEnt {
    public String company = "";         //发布的公司
    public String area = "";

    public String desc = "";         //背景
    public String supplys = "";
    public String needs = "";

    public long comid = 0;             //公司ID
    public int status = 0;
    public double longitude = 0;
    public double latitude = 0;

    public void fromJson(JSONObject json){
        this.company = json.optString("comname");
        this.comid = json.optLong("comid");
        this.longitude = json.optDouble("longitude");
        this.latitude = json.optDouble("latitude");
        this.status = json.optInt("status");
        this.supplys = json.optString("supplys");
        this.needs = json.optString("needs");
        this.desc = json.optString("descr");

        // Every literal "}@$" joiner becomes a space, so "steel}@$wood" reads "steel wood". The
        // backslashes keep the regex from treating } and $ as special.
        this.supplys = this.supplys.replaceAll("\\}@\\$", " ");
        this.needs = this.needs.replaceAll("\\}@\\$", " ");
    }
}
