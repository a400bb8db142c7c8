/*
 * Records the outcome for one contact in a call: a name, a phone and a CallResultState that starts
 * at READY. It is persisted as JSON, with the state stored by its key.
 */
package com.daltavio.callbot.data.model;

import org.json.JSONException;
import org.json.JSONObject;

public class CallResult implements PersistentData {
    public String name;
    public String phone;
    public CallResultState state = CallResultState.READY;

    public void setData(JSONObject data) throws JSONException {
        // name is optional and falls back to null; phone and state are required.
        this.name = data.optString("name", null);
        this.phone = data.getString("phone");
        // An unknown state key becomes ERROR rather than throwing.
        this.state = CallResultState.getCallResultState(data.getString("state"));
    }

    public JSONObject getData() throws JSONException {
        JSONObject data = new JSONObject();
        data.put("name", this.name);
        data.put("phone", this.phone);
        data.put("state", this.state.key);
        return data;
    }
}
