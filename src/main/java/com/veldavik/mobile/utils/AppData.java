/*
 * Every call looks the SharedPreferences file up again through MobileApp's application context, so
 * the class keeps no state of its own. Each write ends with apply, which changes the in-memory
 * values at once and saves them to disk in the background.
 */
package com.veldavik.mobile.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.veldavik.mobile.MobileApp;

/**
 * Persistent key/value store of the app, backed by one SharedPreferences file of the application
 * context. Missing values read as "", false or 0 unless a default is given; an empty string counts
 * as missing for has.
 */
public final class AppData {

    private static final String PREFERENCES_NAME = "AppData";

    private AppData() {
    }

    private static SharedPreferences preferences() {
        return MobileApp.getCustomAppContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static boolean has(String key) {
        // getAll lets has see a value of any type, so a stored false or 0 counts as present; only
        // a missing key or an empty string does not.
        final Object value = preferences().getAll().get(key);
        return value != null && !"".equals(value);
    }

    /**
     * With no keys the loop never runs and the answer is true.
     */
    public static boolean hasAll(String... keys) {
        for (String key : keys) {
            if (!has(key)) {
                return false;
            }
        }
        return true;
    }

    public static String getString(String key) {
        return getString(key, "");
    }

    public static String getString(String key, String defaultValue) {
        // SharedPreferences throws ClassCastException when the key holds a value of another type.
        return preferences().getString(key, defaultValue);
    }

    public static void setString(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }

    public static boolean getBoolean(String key) {
        return preferences().getBoolean(key, false);
    }

    public static void setBoolean(String key, boolean value) {
        preferences().edit().putBoolean(key, value).apply();
    }

    public static int getInt(String key) {
        return getInt(key, 0);
    }

    public static int getInt(String key, int defaultValue) {
        return preferences().getInt(key, defaultValue);
    }

    public static void setInt(String key, int value) {
        preferences().edit().putInt(key, value).apply();
    }

    public static void remove(String... keys) {
        // All removals go through one editor, so they are saved together by a single apply.
        final SharedPreferences.Editor editor = preferences().edit();
        for (String key : keys) {
            editor.remove(key);
        }
        editor.apply();
    }

    public static void clear() {
        // Drops every key in the file, not only those set through the typed setters.
        preferences().edit().clear().apply();
    }
}
