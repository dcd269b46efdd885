/*
 * Keeps the home screen's cached feed. The server's JSON is written whole to one cache file, read
 * back later, and parsed into four lists: ads, nearby companies, nearby people and business posts.
 * saveToDisk and loadFromDisk share the file at pathSave. loadFromDisk hands what it reads to
 * fromSaveDict, which rebuilds every list. The lists are public and filled in place, so holders of
 * them see the change after each successful parse.
 */
package com.oblato.zozo.model.Home;

import android.util.Log;

import com.oblato.zozo.ZozoApp;
import com.oblato.zozo.model.Login;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//首页缓存数据
public class HomeBufData {

    private final static String HOMEBUFDATASAVEPATH = "homebufdata";

    /**
     * Computed once per instance. The cache directory path is joined with no separator added, so
     * it must already end with one.
     */
    public String pathSave = ZozoApp.getInstance().getCacheDataPath() + HOMEBUFDATASAVEPATH;

    public List<HomeAd> adPageArray = new ArrayList<HomeAd>();
    public List<HomePost> nearbyEntDataSource = new ArrayList<HomePost>();
    public List<HomePost> nearbyPersonDataSource = new ArrayList<HomePost>();
    public List<HomePost> goodsDataSource = new ArrayList<HomePost>();

    /**
     * A null object writes nothing. Otherwise the file is created or overwritten with the compact
     * JSON text. Failures are only printed, so callers cannot tell whether the save worked.
     */
    public void saveToDisk(JSONObject json){
        if (json != null){
            File file = new File(this.pathSave);

            try {
                String result = json.toString();

                FileOutputStream fos = new FileOutputStream(file);
                PrintStream ps = new PrintStream(fos);
                ps.print(result);
                ps.close();
                fos.close();

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing when the file is absent, so the lists keep whatever they held.
     */
    public void loadFromDisk() {
        Log.i("[ZOZO]", "home buf loadFromDisk");

        File file = new File(this.pathSave);
        if (file.exists()) {
            try {
                InputStream inputStream = new FileInputStream(file);
                InputStreamReader reader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(reader);
                String result = "";
                String line = "";
                try {
                    // Lines are joined without their breaks. This is harmless for JSON, since a
                    // line break there is only whitespace between tokens.
                    while ((line = bufferedReader.readLine()) != null) {
                        result += line;
                    }
                } finally {
                    bufferedReader.close();
                    reader.close();
                    inputStream.close();
                }

                // Parsing happens before fromSaveDict clears anything, so a corrupt file throws
                // here and leaves the old lists intact.
                JSONObject jsonObject = new JSONObject(result);

                this.fromSaveDict(jsonObject);

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads "header" into ads, "com" into companies, "data" into people and "goods" into business
     * posts. A missing or empty array leaves that list empty. Each item is wrapped in a HomePost
     * whose hptype tells its kind.
     */
    public void fromSaveDict(JSONObject json){
        if (json != null){
            // Clearing first keeps repeated loads from appending duplicates. A null argument skips
            // this and keeps the old contents.
            this.adPageArray.clear();
            this.nearbyEntDataSource.clear();
            this.nearbyPersonDataSource.clear();
            this.goodsDataSource.clear();

            //解析广告数据
            JSONArray adArray = json.optJSONArray("header");
            if(adArray != null && adArray.length()> 0){
                Log.i("[ZOZO]","解析首页-->广告数据:"+adArray.length());
                for(int i = 0;i<adArray.length();i++){
                    JSONObject jo = adArray.optJSONObject(i);
                    // Elements that are not objects give null from optJSONObject and are skipped.
                    if(jo != null){
                        HomeAd had = new HomeAd();
                        had.fromJson(jo);
                        this.adPageArray.add(had);
                    }
                }
            }

            //解析公司数据
            JSONArray comArray = json.optJSONArray("com");
            if(comArray != null && comArray.length()> 0){
                Log.i("[ZOZO]","解析首页-->公司数据:"+comArray.length());
                for(int i = 0;i<comArray.length();i++){
                    JSONObject jo = comArray.optJSONObject(i);
                    if(jo != null){
                        HomePost hp = new HomePost();
                        NearbyEnt ne = new NearbyEnt();
                        ne.fromJson(jo);
                        hp.pdata = ne;
                        hp.hptype = HomePost.HPT_ENT;
                        this.nearbyEntDataSource.add(hp);
                    }
                }
            }

            //解析附近的人数据
            JSONArray personArray = json.optJSONArray("data");
            if(personArray != null && personArray.length()> 0){
                Log.i("[ZOZO]","解析首页-->附近的人数据:"+personArray.length());
                for(int i = 0;i<personArray.length();i++){
                    JSONObject jo = personArray.optJSONObject(i);
                    if(jo != null){
                        HomePost hp = new HomePost();
                        NearbyPerson np = new NearbyPerson();
                        np.fromJson(jo);
                        hp.pdata = np;
                        hp.hptype = HomePost.HPT_PERSON;
                        // The logged-in user's own record is parsed but dropped, so they never see
                        // themselves among nearby people.
                        if (np.globalkey != Login.instance().globalkey){
                            this.nearbyPersonDataSource.add(hp);
                        }
                    }
                }
            }

            //解析附近商机数据
            JSONArray goodsArray = json.optJSONArray("goods");
            if(goodsArray != null && goodsArray.length()> 0){
                Log.i("[ZOZO]","解析首页-->附近商机数据:"+goodsArray.length());
                for(int i = 0;i<goodsArray.length();i++){
                    JSONObject jo = goodsArray.optJSONObject(i);
                    if(jo != null){
                        HomePost hp = new HomePost();
                        GoodsPost post = new GoodsPost();
                        post.fromJson(jo);
                        hp.pdata = post;
                        hp.hptype = HomePost.HPT_GOODS;
                        this.goodsDataSource.add(hp);
                    }
                }
            }
        }
    }

}
