/*
 * Contract for objects that fill themselves from a JSONObject and write themselves to one; either
 * direction may throw JSONException.
 */
package com.oblato.zozo.interf;

import org.json.JSONException;
import org.json.JSONObject;

public interface Object2Json {
    public void fromJson(JSONObject res) throws JSONException;
    public JSONObject toJson() throws JSONException;
}
