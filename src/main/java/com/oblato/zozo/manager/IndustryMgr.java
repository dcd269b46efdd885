/*
 * Builds a two-level industry table from the hangye.json asset, parsing it in the constructor. It
 * indexes top-level category names in file order, each category's second-level entries, and every
 * entry by hid. getData maps an hid back to its entry. The login, logout and fini hooks do
 * nothing.
 */
package com.oblato.zozo.manager;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IndustryMgr extends BaseManager {
    /**
     * An inner, non-static class, so each entry keeps a reference to its IndustryMgr. big is the
     * parent category name and second is the entry's own name.
     */
    public class HangyeMapIndex {
        public String big;
        public String second;
        public int hid;
    }

    private static IndustryMgr inst;
    public ArrayList<String> firstLevelArray;
    /**
     * Every second-level entry keyed by hid; if a later entry reuses an hid, it replaces the
     * earlier one here.
     */
    public Map<Integer, HangyeMapIndex> hidMapHangye;
    /**
     * Category name mapped to its second-level entries in file order; entries with a reused hid
     * still appear in these lists.
     */
    public Map<String, ArrayList<HangyeMapIndex>> secondLevelMap;

    /**
     * The first call builds and parses with the given context; later calls ignore their context
     * and return the same instance.
     */
    public static IndustryMgr instance(Context context){
        if (inst == null) {
            synchronized (IndustryMgr.class) {
                inst = new IndustryMgr(context);
            }
        }
        return inst;
    }

    public IndustryMgr(Context context) {
        super(context);
        onInit();
    }

    @Override
    public void onInit(){
        // An empty string means the asset could not be read; parsing is then skipped and the
        // collections stay empty but non-null.
        String jsonText = getJsonFromFile("hangye.json");
        firstLevelArray = new ArrayList<String>();
        hidMapHangye = new HashMap<Integer, HangyeMapIndex>();
        secondLevelMap = new HashMap<String, ArrayList<HangyeMapIndex>>();
        if (jsonText.length() > 0) {
            try {
                JSONArray jsonArray = new JSONArray(jsonText);
                for (int i=0; i<jsonArray.length(); i++) {
                    // The opt accessors return null for a missing or non-object element rather
                    // than throwing JSONException. Keys: "s" category name, "a" entry array, "h"
                    // entry name, "i" hid.
                    JSONObject json_l1 = jsonArray.optJSONObject(i);
                    String big = json_l1.optString("s");
                    firstLevelArray.add(big);
                    JSONArray secondLevelDictArray = json_l1.optJSONArray("a");
                    ArrayList<HangyeMapIndex> secondLevelArray = new ArrayList<HangyeMapIndex>();
                    for (int j=0; j<secondLevelDictArray.length(); j++) {
                        JSONObject json_l2 = secondLevelDictArray.optJSONObject(j);
                        HangyeMapIndex hmi = new HangyeMapIndex();
                        hmi.big = big;
                        hmi.second = json_l2.optString("h");
                        hmi.hid = json_l2.optInt("i");
                        hidMapHangye.put(hmi.hid, hmi);
                        secondLevelArray.add(hmi);
                    }
                    secondLevelMap.put(big, secondLevelArray);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onLoginInit(){

    }

    @Override
    public void onLogoutFini() {

    }

    @Override
    public void onFini() {

    }

    /**
     * Reads a UTF-8 asset line by line and joins the lines without their line breaks. The result
     * is "" if opening fails, or the lines read so far if a read fails partway.
     */
    private String getJsonFromFile(String assetsname) {
        String content = "";
        try {
            //打开assets的文件并读取成字符串
            InputStream is = ctx.getAssets().open(assetsname);
            InputStreamReader input = new InputStreamReader(is, "UTF-8");
            BufferedReader bf = new BufferedReader(input);
            String line;
            while ((line = bf.readLine()) != null) {
                content += line;
            }
            bf.close();
            input.close();
            is.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return content;
    }

    /**
     * Returns null for an hid that is not in the table.
     */
    public HangyeMapIndex getData(int hid) {
        return hidMapHangye.get(hid);
    }
}
