/*
 * Persists a read timestamp, a count and a JSON string as one settings record, with each value
 * stored under a key that matches its field name. The defaults are zero and empty; they are
 * applied at construction and, when a load fails, also saved back to the file.
 */
package com.oblato.zozo.model.Setting;

import org.json.JSONException;
import org.json.JSONObject;

public class HYTJSetting extends BaseSetting
{
    public long lastReadDate;
    /**
     * Stored as a string nested inside the outer JSON, so it is escaped on save and comes back as
     * plain text that the caller parses itself.
     */
    public String contactsJsonString;
    public int contactsNum;
    
    public HYTJSetting()
    {
        super();
        
        initDefault();
    }
    
    @Override
    public void fromJson(JSONObject jsonObject) throws JSONException
    {
        if (jsonObject != null)
        {
            lastReadDate = jsonObject.optLong("lastReadDate");
            contactsJsonString = jsonObject.optString("contactsJsonString");
            contactsNum = jsonObject.optInt("contactsNum");
        }
    }

    @Override
    public JSONObject toJson() throws JSONException
    {
        JSONObject localItemObject = new JSONObject();
        
        localItemObject.put("lastReadDate", lastReadDate);
        localItemObject.put("contactsJsonString", contactsJsonString);
        localItemObject.put("contactsNum", contactsNum);
        
        return localItemObject;
    }

    @Override
    public void initDefault()
    {
        lastReadDate = 0;
        
        contactsNum = 0;
        contactsJsonString = "";
    }
    
    @Override
    protected void onLoadFaileInit(String path)
    {
        initDefault();
        
        saveToFile(path);
    }

    @Override
    protected boolean checkDataValid()
    {
        return true;
    }

}
