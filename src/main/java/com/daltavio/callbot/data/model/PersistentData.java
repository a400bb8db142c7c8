/*
 * Contract for model objects that read their fields from, and write them to, a JSONObject.
 */
package com.daltavio.callbot.data.model;

import org.json.JSONException;
import org.json.JSONObject;

public interface PersistentData {
    public void setData(JSONObject data) throws JSONException;
    public JSONObject getData() throws JSONException;
}
