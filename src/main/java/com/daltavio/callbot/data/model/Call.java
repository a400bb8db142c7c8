/*
 * Represents one run of automated calls to a group. It copies the group's name, icon and colour
 * and builds one READY CallResult per contact, then records the duration, the progress counts and
 * the date. Its scalar fields round-trip through getData and setData. The per-contact results are
 * kept in a separate list that is loaded lazily through DataManager when the call has an id.
 * getAudioFile names the recording after that id.
 */
package com.daltavio.callbot.data.model;

import android.text.format.DateFormat;

import com.daltavio.callbot.MainActivity;
import com.daltavio.callbot.data.DataManager;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Call implements PersistentData {
    public String id;
    public String serverId;
    public String groupId;
    public String groupName;
    public float duration;
    /**
     * The results screen compares called with toCall and stops syncing once called reaches toCall.
     */
    public int called;
    public int toCall;
    public String groupIcon;
    public int groupColor;
    public Date date;
    /**
     * A nonzero lastSync lets the results screen start syncing even when the call's date is more
     * than six hours old.
     */
    public double lastSync;
    public String receipt;
    /**
     * False means getResults must still obtain the results before returning them.
     */
    public boolean resultsLoaded;

    private ArrayList<CallResult> results;

    /**
     * Used when rebuilding a call from stored JSON; results start empty with room for 20 entries.
     */
    public Call() {
        this.results = new ArrayList<>(20);
    }

    public Call(Group group) {
        this.setGroup(group);
    }

    public String getFormattedDate() {
        // Produces the medium date and the time joined by ", ", or an empty string when the call
        // has no date.
        return (this.date != null ? DateFormat.getMediumDateFormat(MainActivity.getInstance()).format(this.date) + ", " + DateFormat.getTimeFormat(MainActivity.getInstance()).format(this.date) : "");
    }

    public void setGroup(Group group) {
        this.groupName = group.name;
        this.groupId = group.id;
        this.groupIcon = group.icon;
        this.groupColor = group.color;
        // getContacts may first load the group's contacts through DataManager.
        ArrayList<Contact> contacts = group.getContacts();
        this.results = new ArrayList<>(contacts.size());

        for (Contact contact : contacts) {
            CallResult result = new CallResult();
            result.name = contact.name;
            result.phone = contact.getPhone();
            this.results.add(result);
        }

        // A group with no contacts gives toCall 0 and an empty results list.
        this.toCall = contacts.size();
        // Marks the freshly built list as loaded so getResults returns it instead of loading.
        this.resultsLoaded = true;
    }

    public String getAudioFile() {
        // For id "abc" this gives <callDir>/abc.wav; a call without an id uses
        // <callDir>/recording.wav.
        return this.id != null ? DataManager.getInstance().getCallDirectory().getAbsolutePath() + "/" + this.id + ".wav" : DataManager.getInstance().getCallDirectory().getAbsolutePath() + "/recording.wav";
    }

    public ArrayList<CallResult> getResults() {
        if (!this.resultsLoaded) {
            // Without an id there is nothing to load, so the current list is marked loaded and
            // returned as is.
            if (this.id != null) {
                DataManager.getInstance().loadCallResults(this);
            } else {
                this.resultsLoaded = true;
            }
        }
        return this.results;
    }

    public void setResults(ArrayList<CallResult> results) {
        this.results = results;
    }

    public void setData(JSONObject data) throws JSONException {
        // id, duration, toCall, called and date are required and throw when missing; each optional
        // field has its own try, so a missing key leaves that field unchanged.
        this.id = data.getString("id");
        try {
            this.serverId = data.getString("serverId");
        } catch (JSONException ignored) {}
        try {
            this.groupName = data.getString("groupName");
        } catch (JSONException ignored) {}
        try {
            this.groupId = data.getString("groupId");
        } catch (JSONException ignored) {}
        this.duration = (float) data.getDouble("duration");
        this.toCall = data.getInt("toCall");
        this.called = data.getInt("called");
        try {
            this.groupIcon = data.getString("groupIcon");
        } catch (JSONException ignored) {}
        try {
            this.groupColor = data.getInt("groupColor");
        } catch (JSONException ignored) {}
        // A date of 0 means no date, matching the 0 that getData writes for a null date.
        if (data.getLong("date") > 0) {
            this.date = new Date(data.getLong("date"));
        }
    }

    public JSONObject getData() throws JSONException {
        JSONObject data = new JSONObject();
        data.put("id", this.id);
        // With org.json, putting a null value removes the key, so null optional fields are simply
        // absent and setData skips them.
        data.put("serverId", this.serverId);
        data.put("groupName", this.groupName);
        data.put("groupId", this.groupId);
        data.put("duration", this.duration);
        data.put("toCall", this.toCall);
        data.put("called", this.called);
        data.put("groupIcon", this.groupIcon);
        data.put("groupColor", this.groupColor);
        if (this.date != null) {
            data.put("date", this.date.getTime());
        } else {
            data.put("date", 0);
        }
        return data;
    }

}
