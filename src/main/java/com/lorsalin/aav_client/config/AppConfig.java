/*
 * Wraps the app's private preferences file so the id and password are stored together in one edit.
 * Every appConf call returns a new wrapper over the same named file.
 */
package com.lorsalin.aav_client.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings: the id and password of the last successful session.
 */
public class AppConfig {
    static final String PREFS_NAME = "AppConfig";
    static final String KEY_ID = "id";
    static final String KEY_PW = "pw";

    private final SharedPreferences prefs;

    private AppConfig(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static AppConfig appConf(Context context) {
        return new AppConfig(context);
    }

    public void saveIDPw(String id, String pw) {
        // apply updates the in-memory values at once and writes the file in the background, so the
        // caller gets no result from the disk write.
        prefs.edit().putString(KEY_ID, id).putString(KEY_PW, pw).apply();
    }
}
