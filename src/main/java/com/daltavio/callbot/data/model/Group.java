/*
 * Holds a named list of contacts with a cached size, a call count, an icon and a colour. Contacts
 * are loaded lazily from DataManager on first access when the group has an id. addContact keeps
 * the list free of empty or repeated phone numbers and sorted by Contact.compareTo. New icons
 * rotate through GroupIcon.COLORS, with the last index kept in SettingsManager so that successive
 * groups get different colours. getData writes only the scalar fields, not the contacts.
 */
package com.daltavio.callbot.data.model;

import com.daltavio.callbot.data.DataManager;
import com.daltavio.callbot.data.SettingsManager;
import com.daltavio.callbot.views.groups.GroupIcon;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class Group implements PersistentData {
    public String name;
    public String id;
    /**
     * Can come from stored JSON before the contacts load; getContacts recomputes it only while it
     * is 0.
     */
    public int size;
    public int callCount;
    public String icon;
    public int color;

    private ArrayList<Contact> contacts;
    public boolean contactsLoaded;

    public Group() {
        this.contacts = new ArrayList<>();
    }

    /**
     * Returns false and changes nothing when the phone is null, empty, or already in the group;
     * duplicates are found by exact string equality.
     */
    public boolean addContact(Contact contact) {
        String phone = contact.getPhone();
        if (phone == null || phone.length() == 0)
            return false;
        // Goes through getContacts so that the duplicate check also covers contacts that have not
        // been loaded yet.
        ArrayList<Contact> contacts = getContacts();
        for (Contact c : contacts) {
            if (phone.equals(c.getPhone())) {
                return false;
            }
        }
        contacts.add(contact);
        this.size++;
        // Re-sorts after every insertion, so the list stays in name-then-phone order.
        sortContacts();
        return true;
    }

    public void sortContacts() {
        Collections.sort(getContacts());
    }

    public void removeContact(Contact contact) {
        getContacts().remove(contact);
        this.size--;
    }

    public void setNewIcon() {
        this.icon = GroupIcon.getDefaultIcon();
        SettingsManager settings = SettingsManager.getInstance();
        // Advances to the next colour; when lastIconColor is the final index, i reaches
        // COLORS.length and wraps back to 0.
        int i = settings.lastIconColor + 1;
        if (i >= GroupIcon.COLORS.length) {
            i = 0;
        }
        this.color = GroupIcon.COLORS[i];
        settings.lastIconColor = i;
        // Persists the index so the rotation continues across restarts.
        settings.save();
    }

    public ArrayList<Contact> getContacts() {
        if (!this.contactsLoaded) {
            // With no id there is nothing stored to load, so the in-memory list is treated as
            // complete.
            if (this.id != null) {
                DataManager.getInstance().loadGroupContacts(this);
            } else {
                this.contactsLoaded = true;
            }
            // Keeps a size already read from JSON and fills it from the list only when it is still
            // 0.
            if (this.size == 0) {
                this.size = this.contacts.size();
            }
        }
        return this.contacts;
    }

    public void setContacts(ArrayList<Contact> contacts) {
        this.contacts = contacts;
    }

    /**
     * Every field but icon is required, and a missing one throws. When icon is missing, as
     * getData leaves it for a null icon, a fresh icon and colour are assigned.
     */
    public void setData(JSONObject data) throws JSONException {
        this.id = data.getString("id");
        this.name = data.getString("name");
        this.size = data.getInt("size");
        this.callCount = data.getInt("callCount");
        this.icon = data.isNull("icon") ? null : data.getString("icon");
        this.color = data.getInt("color");
        if (this.icon == null) {
            setNewIcon();
        }
    }

    /**
     * Contacts are not included here and are stored separately.
     */
    public JSONObject getData() throws JSONException {
        JSONObject data = new JSONObject();
        data.put("id", this.id);
        data.put("name", this.name);
        data.put("size", this.size);
        data.put("callCount", this.callCount);
        data.put("icon", this.icon);
        data.put("color", this.color);
        return data;
    }

}
