/*
 * Loads a two-level service-type catalogue from the bundled asset sfservicetype.json once, when
 * the single instance is built, and answers lookups from memory. onInit parses an array of groups,
 * each with a name under s and entries under a; each entry has a name h and an integer id i. Every
 * entry lands in three places: the ordered group-name list, its group's entry list, and the id map
 * that getData reads.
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

public class ShifuServiceTypeMgr extends BaseManager {

    private static ShifuServiceTypeMgr inst;
    public static ShifuServiceTypeMgr instance(Context context) {
        if (inst == null) {
            synchronized (ShifuServiceTypeMgr.class) {
                inst = new ShifuServiceTypeMgr(context);
            }
        }
        return inst;
    }

    public ArrayList<String> firstLevelArray;
    public Map<String, ArrayList<ServiceTypeMapIndex>> secondLevelMap;
    public Map<Integer, ServiceTypeMapIndex> sidMapService;

    /**
     * One catalogue entry with its group name copied in, so an id lookup alone yields both levels.
     */
    public class ServiceTypeMapIndex {
        public String big;
        public String second;
        public int sid;
    }

    public ShifuServiceTypeMgr(Context context) {
        super(context);
        onInit();
    }

    @Override
    public void onInit() {
        String jsonText = getJsonFromFile("sfservicetype.json");
        firstLevelArray = new ArrayList<String>();
        sidMapService = new HashMap<Integer, ServiceTypeMapIndex>();
        secondLevelMap = new HashMap<String, ArrayList<ServiceTypeMapIndex>>();

        // An empty or unreadable asset leaves all three collections empty. A parse error stops at
        // that point and keeps the groups already added.
        if (jsonText.length()>0) {
            try {
                JSONArray jsonArray = new JSONArray(jsonText);
                for (int i = 0; i<jsonArray.length();i++) {
                    JSONObject json_l1 = jsonArray.optJSONObject(i);
                    String big = json_l1.optString("s");
                    firstLevelArray.add(big);

                    JSONArray secondLevelDictArray = json_l1.optJSONArray("a");
                    ArrayList<ServiceTypeMapIndex> secondLevelArray = new ArrayList<ServiceTypeMapIndex>();
                    for (int j=0; j<secondLevelDictArray.length();j++) {
                        JSONObject json_l2 = secondLevelDictArray.optJSONObject(j);
                        ServiceTypeMapIndex smi = new ServiceTypeMapIndex();
                        smi.big = big;
                        smi.second = json_l2.optString("h");
                        smi.sid = json_l2.optInt("i");
                        // A repeated id overwrites the earlier entry in this map, while both
                        // entries stay in their group lists.
                        sidMapService.put(smi.sid, smi);
                        secondLevelArray.add(smi);
                    }
                    // A repeated group name appears twice in firstLevelArray, but the map keeps
                    // only the later list.
                    secondLevelMap.put(big, secondLevelArray);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onLoginInit() {
    }
    @Override
    public void onLogoutFini() {
    }
    @Override
    public void onFini() {
    }

    /**
     * Joins the asset's lines with no separator, so line breaks are dropped. On any read error it
     * returns what was read so far, which may be nothing.
     */
    private String getJsonFromFile(String assetsname) {
        String content="";
        try{
            InputStream is = ctx.getAssets().open(assetsname);
            InputStreamReader input = new InputStreamReader(is, "UTF-8");
            BufferedReader bf = new BufferedReader(input);
            String line = "";
            while (true) {
                line = bf.readLine();
                if (line == null) {
                    break;
                }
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

    public ServiceTypeMapIndex getData(int sid) {
        // Returns null for an id that is not in the catalogue.
        return sidMapService.get(sid);
    }
}
