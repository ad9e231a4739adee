package com.cybetra.homesdk;

import android.content.Context;
import android.content.SharedPreferences;

/** The SDK's own preferences. */
public class SessionManager {

    private static SessionManager instance;
    private final Context context;
    private final SharedPreferences preferences;

    private SessionManager(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("homesdk_session", Context.MODE_PRIVATE);
    }

    public static synchronized SessionManager getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new SessionManager(context.getApplicationContext());
        }
        return instance;
    }

    public String get(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    /** True when the value was written. */
    public boolean set(String key, String value) {
        return preferences.edit().putString(key, value).commit();
    }
}
