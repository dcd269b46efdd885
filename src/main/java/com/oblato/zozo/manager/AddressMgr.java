/*
 * Builds a three-level address table of provinces, cities and districts from the address.json
 * asset. The parse runs in the constructor and is indexed four ways: province names in file order,
 * each province's cities, every city and district by lid, and each city's districts. getLid turns
 * a province name and city name into a lid, and queryCity turns a lid back into its entry. The
 * login, logout and fini hooks do nothing.
 */
package com.oblato.zozo.manager;

import android.content.Context;
import android.util.Log;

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

/**
 * 地址的处理json序列化、地址读取和推算
 *
 */
public class AddressMgr extends BaseManager {
    /**
     * Lazily created singleton shared by every caller of instance.
     */
    private static AddressMgr inst;
    /**
     * Province names in the order they appear in the file.
     */
    public ArrayList<String> firstLevelArray;
    /**
     * Province name mapped to its level-1 city entries, in file order; getLid searches this map.
     */
    public Map<String, ArrayList<CityMapIndex>> mapProv;
    /**
     * Holds both city (level 1) and district (level 2) entries keyed by lid; if a later entry
     * reuses a lid, it replaces the earlier one.
     */
    public Map<Integer, CityMapIndex> mapCity;
    /**
     * City lid mapped to that city's level-2 district entries.
     */
    public Map<Integer, ArrayList<CityMapIndex>> mapDistrict;
    /**
     * One address entry; prov is always set, city is set for both levels, and district stays null
     * on level-1 entries.
     */
    public static class CityMapIndex {
        public String prov;
        public String city;
        public String district;
        public int level;
        public int lid;
        /**
         * Returns the name matching the entry's level: city for level 1, district for level 2, and
         * an empty string for any other level.
         */
        public String getPickerViewText() {
            if (level == 1) {
                return city;
            } else if (level == 2) {
                return district;
            } else {
                return "";
            }
        }
    }

    /**
     * The first call builds the instance with the given context and parses the asset; later calls
     * ignore their context and return that same instance.
     */
    public static AddressMgr instance(Context context){
        if (inst == null) {
            synchronized (AddressMgr.class) {
                inst = new AddressMgr(context);
            }
        }
        return inst;
    }

    @Override
    public void onInit(){
        // getJsonFromFile returns an empty string when the asset cannot be read, which skips
        // parsing and leaves the maps empty.
        String jsonText = getJsonFromFile("address.json");
        // The collections are created before parsing, so they are non-null after construction even
        // when the asset is missing or malformed.
        firstLevelArray = new ArrayList<String>();
        mapCity = new HashMap<Integer, CityMapIndex>();
        mapProv = new HashMap<String, ArrayList<CityMapIndex>>();
        mapDistrict = new HashMap<Integer, ArrayList<CityMapIndex>>();
        if (jsonText.length() > 0) {
            try {
                // Keys used: "s" province name, "a" city array, "h" city name, "i" city lid, "c"
                // district array, "d" district name, "n" district lid. A missing optString or
                // optInt field yields "" or 0. A missing array makes getJSONArray throw, and that
                // stops the whole parse.
                JSONArray jsonArray = new JSONArray(jsonText);
                for (int i=0; i<jsonArray.length(); i++) {
                    //首先解析每个省份的
                    JSONObject json_l1 = jsonArray.getJSONObject(i);
                    String prov = json_l1.optString("s");
                    firstLevelArray.add(prov);
                    JSONArray jsonCityArray = json_l1.getJSONArray("a");
                    ArrayList<CityMapIndex> listCity = new ArrayList<CityMapIndex>();
                    for (int j=0; j<jsonCityArray.length(); j++) {
                        //处理市级别的
                        JSONObject json_l2 = jsonCityArray.getJSONObject(j);
                        CityMapIndex cmiCity = new CityMapIndex();
                        cmiCity.prov = prov;
                        cmiCity.city = json_l2.optString("h");
                        cmiCity.lid = json_l2.optInt("i");
                        cmiCity.level = 1;
                        mapCity.put(cmiCity.lid, cmiCity);
                        listCity.add(cmiCity);

                        //处理县级别
                        JSONArray jsonDistrictArray = json_l2.getJSONArray("c");
                        ArrayList<CityMapIndex> listDistrict = new ArrayList<CityMapIndex>();
                        for (int k=0; k<jsonDistrictArray.length(); k++) {
                            //处理县级别的
                            JSONObject json_l3 = jsonDistrictArray.getJSONObject(k);
                            CityMapIndex cmiDistrict = new CityMapIndex();
                            cmiDistrict.prov = prov;
                            cmiDistrict.city = cmiCity.city;
                            cmiDistrict.district = json_l3.optString("d");
                            cmiDistrict.lid = json_l3.optInt("n");
                            cmiDistrict.level = 2;
                            mapCity.put(cmiDistrict.lid, cmiDistrict);
                            listDistrict.add(cmiDistrict);
                        }
                        //处理县级别的数据
                        mapDistrict.put(cmiCity.lid, listDistrict);
                    }
                    mapProv.put(prov, listCity);
                }
                Log.d("[ZOZO]", "AddressMgr init prov = " + firstLevelArray.size() + "city = " + mapCity.size());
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
     * onInit runs inside the constructor, so the asset is read and parsed on the caller's thread.
     */
    public AddressMgr(Context context) {
        super(context);
        onInit();
    }

    /**
     * Reads a UTF-8 asset line by line and joins the lines without their line breaks. The result
     * is "" if opening fails, or the lines read so far if a read fails partway.
     */
    private String getJsonFromFile(String assetsname) {
        String content = "";
        try {
            //打开assets的具体城市文件并读取成字符串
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
     * 根据省份和城市推算出城市的lid, 找不到城市时取该省第一个城市
     * @param prov 省份
     * @param city 城市
     * @return lid的数字
     */
    public int getLid(String prov, String city) {
        // A null or empty province or city returns 0, which is also the result for an unknown
        // province.
        if ((prov == null) || (city == null)) {
            return 0;
        }
        if ((prov.length() == 0) || (city.length() == 0)) {
            return 0;
        }

        int result = 0;
        // Only level-1 entries are searched, so a district name passed as the city never matches.
        // For example, getLid("P", "X") with X not among P's cities returns the lid of P's first
        // city.
        ArrayList<CityMapIndex> citylist = mapProv.get(prov);
        if (citylist != null && citylist.size() > 0) {
            boolean bfound = false;
            for (int j=0; j<citylist.size(); j++) {
                CityMapIndex cmi = citylist.get(j);
                if (cmi != null && cmi.city.equals(city)) {
                    result = cmi.lid;
                    bfound = true;
                    break;
                }
            }
            if (!bfound) {
                CityMapIndex cmi = citylist.get(0);
                result = cmi.lid;
            }
        }
        return result;
    }

    /**
     * Returns a city or a district entry, depending on the lid, or null when the lid is unknown.
     */
    public CityMapIndex queryCity(int lid) {
        CityMapIndex cmi = mapCity.get(lid);
        return cmi;
    }

}
