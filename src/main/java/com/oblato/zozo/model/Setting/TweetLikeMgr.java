/*
 * Keeps the liked state of tweet ids in memory and mirrors it to a file whose name ends with the
 * current login's globalkey. The constructor loads that file, and addLiked and removeLiked each
 * rewrite the whole file after changing the map, so every change reaches disk at once. The path is
 * rebuilt from Login on each save rather than stored.
 */
package com.oblato.zozo.model.Setting;

import com.oblato.zozo.ZozoApp;
import com.oblato.zozo.model.Login;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TweetLikeMgr extends BaseSetting
{
    private static final String TWEETLIKEFILE = "tweetl";
    
    private static final String JSONKEY_TID         = "tid";
    private static final String JSONKEY_LIKED       = "liked";
    
    /**
     * addLiked only ever puts true, and removeLiked deletes the entry, so a false value can come
     * only from a loaded file.
     */
    private Map<Long, Boolean> tweetLikeDict;
    
    public TweetLikeMgr()
    {
        super();
        tweetLikeDict = new HashMap<Long, Boolean>();
        
        Login llogin = Login.instance();
        String path = pathTweetLikeByGK(llogin.globalkey);
        
        // A missing file is not created here, because onLoadFaileInit is overridden to do nothing.
        // The map stays empty until the first addLiked saves it.
        loadFromFile(path);
    }
    
    public boolean queryIsLiked(long tid)
    {
        boolean liked = false;
        
        // containsKey is checked first so that a missing id yields false instead of unboxing a
        // null from get.
        if (tweetLikeDict.containsKey(tid))
        {
            liked = tweetLikeDict.get(tid);
        }
        
        return liked;
    }
    
    public void addLiked(long tid)
    {
        tweetLikeDict.put(tid, true);
        
        Login llogin = Login.instance();
        String path = pathTweetLikeByGK(llogin.globalkey);
        
        saveToFile(path);
    }
    
    public void removeLiked(long tid)
    {
        tweetLikeDict.remove(tid);

        Login llogin = Login.instance();
        String path = pathTweetLikeByGK(llogin.globalkey);
        
        saveToFile(path);
    }
    
    public static String pathTweetLikeByGK(long gk)
    {
        // For example, with globalkey 42 the path is the cache config path followed directly by
        // tweetl42, with no separator or extension.
        String path = ZozoApp.getInstance().getCacheConfigPath() + TWEETLIKEFILE + gk;
        return path;
    }
    
    @Override
    public JSONObject toJson() throws JSONException
    {
        JSONObject localItemObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        if (tweetLikeDict.size() > 0)
        {
            for (Long l : tweetLikeDict.keySet())
            {
                JSONObject record = new JSONObject();
                record.put(JSONKEY_TID, l.longValue());
                
                boolean b = tweetLikeDict.get(l);
                record.put(JSONKEY_LIKED, b);
                
                jsonArray.put(record);
            }
        }

        // total repeats the array length; fromJson ignores it and reads only data.
        localItemObject.put("total", jsonArray.length());
        localItemObject.put("data", jsonArray);

        return localItemObject;
    }

    @Override
    public void fromJson(final JSONObject jsonObject) throws JSONException
    {
        if (jsonObject != null)
        {
            JSONArray jsonArray = jsonObject.optJSONArray("data");
            if (jsonArray != null && jsonArray.length() > 0)
            {
                // Entries are merged into the existing map without clearing it, and a repeated tid
                // overwrites the earlier one.
                for (int i = 0; i < jsonArray.length(); i++)
                {
                    JSONObject json = jsonArray.optJSONObject(i);
                    if (json != null)
                    {
                        // A record lacking tid gets 0 from optLong, so all such records share key
                        // 0.
                        long tid = json.optLong(JSONKEY_TID);
                        boolean b = json.optBoolean(JSONKEY_LIKED);
                        
                        tweetLikeDict.put(tid, b);
                    }
                }
            }
        }
    }

    @Override
    public void initDefault()
    {
    }

    @Override
    protected void onLoadFaileInit(String path)
    {
    }

    @Override
    protected boolean checkDataValid()
    {
        return true;
    }
}
