/*
 * A phone contact belonging to a group, saved as JSON with only its name and phone, and ordered by
 * name and then by phone so that group lists sort consistently.
 */
package com.daltavio.callbot.data.model;

import com.daltavio.callbot.util.PhoneUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class Contact implements PersistentData, Comparable<Contact> {
    public String name;
    public String id;
    /**
     * Private so that every value set through setPhone passes through PhoneUtil.unformatNumber.
     */
    private String phone;

    public void setPhone(String phone) {
        this.phone = PhoneUtil.unformatNumber(phone);
    }

    public String getPhone() {
        return this.phone;
    }

    public void setData(JSONObject data) throws JSONException {
        this.name = data.isNull("name") ? null : data.getString("name");
        // Stores the phone exactly as read, without going through unformatNumber.
        this.phone = data.getString("phone");
    }

    public JSONObject getData() throws JSONException {
        JSONObject data = new JSONObject();
        if (this.name != null) {
            data.put("name", this.name);
        } else {
            // Writes an explicit JSON null so the key is always present; setData's isNull check
            // accepts either form.
            data.put("name", JSONObject.NULL);
        }
        data.put("phone", this.phone);
        return data;
    }

    @Override
    public int compareTo(Contact contact) {
        int r = 0;
        // A contact without a name comes before named ones.
        if (this.name != null && contact.name != null) {
            r = this.name.compareTo(contact.name);
        } else if (this.name != contact.name) {
            r = this.name == null ? -1 : 1;
        }
        if (r == 0) {
            if (this.phone == null) {
                r = -1;
            } else {
                // Example: ("Ann", "555…") against ("Ann", "777…") ties on name, so the phone
                // comparison decides and the result is negative.
                r = this.phone.compareTo(contact.phone);
            }
        }
        return r;
    }
}
