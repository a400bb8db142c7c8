/*
 * Holds the app's settings as public fields in one lazily made singleton, loading them from a
 * private SharedPreferences file on first use and writing them back on each save(). Only some
 * fields are persisted. The URLs, call limits and purchasing flag always come from reset().
 */
package com.daltavio.callbot.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.daltavio.callbot.MainApplication;

import java.util.UUID;

public class SettingsManager {

    private static String FILE_PATH = "com.daltavio.callbot.preferences";
    private static SettingsManager INSTANCE;

    public boolean soundOn;
    public int version;
    public int lastIconColor;
    public String deviceId;
    public String phone;
    public String userId;
    public boolean trialUsed;
    public boolean trialWarning;
    /**
     * Holds "calling" or "failed", set here in this file, or whatever string the server returns.
     */
    public String validated;

    public String servicesURL;
    public String uploadURL;
    public String servicesKey;
    public int freeCalls;
    public int maxCalls;
    public boolean purchasingOn;

    private SettingsManager() {
        // Defaults come first so that restore() only overwrites what it finds stored.
        reset();
    }

    public static SettingsManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new SettingsManager();
            INSTANCE.restore();
        }
        return INSTANCE;
    }

    public void reset() {
        version = 4;
        soundOn = true;
        freeCalls = 20;
        maxCalls = 300;
        purchasingOn = true;
        lastIconColor = 4;
        servicesURL = "https://www.voiceapp.example/services/";
        uploadURL = "https://audio-uploads.example/";
    }

    public void restore() {
        Context context = MainApplication.getInstance();
        SharedPreferences defaults = context.getSharedPreferences(FILE_PATH, context.MODE_PRIVATE);

        // A missing "v" reads as 0, so a fresh install also takes this branch and clears data,
        // keeping the reset() defaults.
        if (defaults.getInt("v", 0) < version) {
            DataManager.getInstance().clearData();
        } else {
            deviceId = defaults.getString("udid", null);
            soundOn = defaults.getBoolean("so", true);
            phone = defaults.getString("ph", null);
            servicesKey = defaults.getString("ske", null);
            userId = defaults.getString("uid", null);
            validated = defaults.getString("val", null);
            trialUsed = defaults.getBoolean("tri", false);
            trialWarning = defaults.getBoolean("triw", false);
            // A stored settings file with no "icon" yields 0 here, not the 4 set in reset().
            lastIconColor = defaults.getInt("icon", 0);
        }

        if (deviceId == null) {
            // A new id is made only in memory and survives a restart only once save() is called.
            deviceId = UUID.randomUUID().toString();
        }
    }

    public void save() {
        Context context = MainApplication.getInstance();
        SharedPreferences defaults = context.getSharedPreferences(FILE_PATH, context.MODE_PRIVATE);
        SharedPreferences.Editor editor = defaults.edit();
        editor.putInt("v", version);
        editor.putBoolean("so", soundOn);
        editor.putString("udid", deviceId);
        editor.putString("ph", phone);
        editor.putString("ske", servicesKey);
        editor.putString("uid", userId);
        editor.putString("val", validated);
        editor.putBoolean("tri", trialUsed);
        editor.putBoolean("triw", trialWarning);
        editor.putInt("icon", lastIconColor);
        // commit writes synchronously, so the values are on disk when save() returns.
        editor.commit();
    }
}
