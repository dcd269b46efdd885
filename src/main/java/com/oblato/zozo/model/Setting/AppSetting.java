/*
 * Holds app-wide preferences as public fields, each stored under a JSON key of the same name, so
 * BaseSetting's loadFromFile and saveToFile can persist them. The constructor applies the defaults
 * first, so every field keeps its default until a load replaces it. When a load fails, the
 * defaults are also written back to the same path.
 */
package com.oblato.zozo.model.Setting;

import org.json.JSONException;
import org.json.JSONObject;

public class AppSetting extends BaseSetting
{
    public String pushToken;
    
    public String hostName;
    public int hostPort;
    
    public boolean bMsgSendAlert;
    
    public boolean bMapHideMe; 

    public boolean bAcceptShifuLicense;
    
    public AppSetting()
    {
        super();
        
        initDefault();
    }
    
    /**
     * A key missing from the file gets the opt fallback (empty string, 0 or false), not the
     * initDefault value. For example, a file without hostPort loads port 0 rather than 5555.
     */
    @Override
    public void fromJson(JSONObject jsonObject) throws JSONException
    {
        if (jsonObject != null)
        {
            pushToken = jsonObject.optString("pushToken");
            hostName = jsonObject.optString("hostName");
            hostPort = jsonObject.optInt("hostPort");
            bMsgSendAlert = jsonObject.optBoolean("bMsgSendAlert");
            bMapHideMe = jsonObject.optBoolean("bMapHideMe");
            bAcceptShifuLicense = jsonObject.optBoolean("bAcceptShifuLicense");
        }
    }

    @Override
    public JSONObject toJson() throws JSONException
    {
        JSONObject localItemObject = new JSONObject();
        
        localItemObject.put("pushToken", pushToken);
        localItemObject.put("hostName", hostName);
        localItemObject.put("hostPort", hostPort);
        localItemObject.put("bMsgSendAlert", bMsgSendAlert);
        localItemObject.put("bMapHideMe", bMapHideMe);
        localItemObject.put("bAcceptShifuLicense", bAcceptShifuLicense);
        
        return localItemObject;
    }

    @Override
    public void initDefault()
    {
        pushToken = "";

        hostName = "";
        hostPort = 5555;
        bMsgSendAlert = true;
        bMapHideMe = true;
        bAcceptShifuLicense = false;
    }
    
    /**
     * Beyond resetting the fields, this saves them, so a missing or unreadable file is replaced by
     * one holding the defaults.
     */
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
