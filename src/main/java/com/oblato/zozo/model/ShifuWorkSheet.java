/*
 * Holds one work sheet parsed from JSON, splitting the comma-separated before and end picture
 * strings into the imagesA and imagesB lists. It also formats its location time and address into
 * one display string.
 */
package com.oblato.zozo.model;

import android.util.Log;

import com.oblato.zozo.common.Global;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ShifuWorkSheet implements Serializable  {
    public int qid;
    public String beforepic;//商家的图片，多张用,分割
    public String endpic;//师傅的图片，多张用,分隔
    public String content;//描述信息
    public String addr;
    public double latitude;
    public double longitude;
    public long locationtime;//秒级时间戳
    public int tid;
    public List<String> imagesA;
    public List<String> imagesB;

    public void fromJson(JSONObject json) {
        if (null != json) {
            Log.d("[ZOZO]", "ShifuWorkSheet:" + json.toString());
            tid = json.optInt("tid");
            qid = json.optInt("qid");
            beforepic = json.optString("beforepic");
            endpic = json.optString("endpic");
            content = json.optString("content");
            addr = json.optString("addr");
            latitude = json.optDouble("latitude");
            longitude = json.optDouble("longitude");
            // The seconds value comes from the date key; a missing latitude or longitude gives NaN
            // from optDouble.
            locationtime = json.optLong("date");
            // optString never returns null, so length() is safe here. An empty string leaves
            // imagesA as it was, which stays null if it was never filled. The list is created once
            // and cleared on later calls, so it holds only this parse's pictures.
            if (beforepic.length() > 0) {
                if (null == imagesA) {
                    imagesA = new ArrayList<String>();
                } else {
                    imagesA.clear();
                }
                String[] iArray = beforepic.split(",");
                if (null != iArray && iArray.length > 0) {
                    for (int i = 0; i < iArray.length; i++) {
                        imagesA.add(iArray[i]);
                    }
                }
            }
            if (endpic.length() > 0) {
                if (null == imagesB) {
                    imagesB = new ArrayList<String>();
                } else {
                    imagesB.clear();
                }
                String[] iArray = endpic.split(",");
                if (null != iArray && iArray.length > 0) {
                    for (int i = 0; i < iArray.length; i++) {
                        imagesB.add(iArray[i]);
                    }
                }
            }
        }
    }

    /**
     * Seconds are scaled by 1000 to milliseconds for Global.getTimeFull. The result is the time, a
     * space, then addr. Either part is left out when locationtime is not positive or addr is
     * empty, so the result can be an empty string.
     */
    public String getLocationString() {
        String locationstring = "";
        if (locationtime > 0) {
            String time = Global.getTimeFull(locationtime * 1000);
            locationstring = time + " ";
        }
        if (null != addr && addr.length() > 0) {
            locationstring += addr;
        }
        return locationstring;
    }
}
