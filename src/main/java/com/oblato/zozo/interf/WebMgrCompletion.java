/*
 * Web request callbacks: done, and parseJson with the response JSONObject and an int tag.
 */
package com.oblato.zozo.interf;

import org.json.JSONObject;

public interface WebMgrCompletion {
    public void done();
    public void parseJson(JSONObject obj, int tag);
}
