/*
 * Wraps the app's default SharedPreferences. getInstance builds a new wrapper on every call, so
 * wrappers share nothing except the preferences file itself.
 */
package com.teldaza.basehellowords.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** Reads the app's default preferences. */
public class SharedPreferenceUtils {
    private final SharedPreferences preferences;

    private SharedPreferenceUtils(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static SharedPreferenceUtils getInstance(Context context) {
        return new SharedPreferenceUtils(context);
    }

    /** The int stored under key, 0 when unset. */
    public int getSharedKeyInt(String key) {
        // A missing key and a stored 0 read the same.
        return preferences.getInt(key, 0);
    }
}
