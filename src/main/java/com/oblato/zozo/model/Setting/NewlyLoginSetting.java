/*
 * Keeps the details of a login (two long keys, phone, jxid, password and a session string) as a
 * JSON-backed settings record. It uses the base onLoadFaileInit, so a failed load resets the
 * fields in memory without writing the file.
 */
package com.oblato.zozo.model.Setting;

import org.json.JSONException;
import org.json.JSONObject;

public class NewlyLoginSetting extends BaseSetting
{
    public long globalkey;
    public long avatargk;
    
    public String phone;
    public String jxid;
    public String password;
    
    public String websession;
    
    public NewlyLoginSetting()
    {
        super();
        
        initDefault();
    }
    
    @Override
    public void fromJson(JSONObject jsonObject) throws JSONException
    {
        if (jsonObject != null)
        {
            globalkey = jsonObject.optLong("globalkey");
            avatargk = jsonObject.optLong("avatargk");
            
            phone = jsonObject.optString("phone");
            jxid = jsonObject.optString("jxid");
            password = jsonObject.optString("password");
            // The JSON key here is "session", not the field name, and toJson must keep using the
            // same key for a saved value to load back.
            websession = jsonObject.optString("session");
        }
    }

    @Override
    public JSONObject toJson() throws JSONException
    {
        JSONObject localItemObject = new JSONObject();
        
        localItemObject.put("globalkey", globalkey);
        localItemObject.put("avatargk", avatargk);
        localItemObject.put("phone", phone);
        localItemObject.put("jxid", jxid);
        localItemObject.put("password", password);
        localItemObject.put("session", websession);
                
        return localItemObject;
    }

    @Override
    public void initDefault()
    {
        globalkey = 0;
        avatargk = 0;
        
        phone = "";
        jxid = "";
        password = "";
        
        websession = "";
    }
    
    @Override
    protected boolean checkDataValid()
    {
        return true;
    }

}
