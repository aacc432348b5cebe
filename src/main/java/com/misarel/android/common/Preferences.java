package com.misarel.android.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App-wide settings on SharedPreferences. Unset strings read as "" and unset booleans as false,
 * so callers can compare with "" directly.
 */
public class Preferences {

    private static final String NAME = "MisaRel";

    private static SharedPreferences _prefs;

    public static void init(Context context) {
        _prefs = context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key) {
        return _prefs.getString(key, "");
    }

    public static void setString(String key, String value) {
        _prefs.edit().putString(key, value).apply();
    }

    public static boolean getBoolean(String key) {
        return _prefs.getBoolean(key, false);
    }

    public static void setBoolean(String key, boolean value) {
        _prefs.edit().putBoolean(key, value).apply();
    }
}
