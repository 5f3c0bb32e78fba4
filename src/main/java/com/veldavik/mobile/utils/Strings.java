/*
 * Serves display text from a cache of server-supplied strings and falls back to the requested key
 * when no entry exists. The cache is filled lazily from the JSON that AppData holds under
 * SERVER_STRINGS. Integer lookups first turn an Android resource id into its entry name and use
 * that name as the key, with optional String.format parameters. isPresent relies on the key
 * fallback to tell real entries from missing ones. getRmcPayString reads a second JSON blob in the
 * same way but does not cache it.
 */
package com.veldavik.mobile.utils;

import android.content.res.Resources;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.veldavik.mobile.MobileApp;

import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Strings {

    private static final HashMap<String, String> strings = new HashMap<>();

    /**
     * Loads when forced, or when the cache is empty and AppData has server strings; a forced load
     * adds and overwrites entries rather than clearing the cache first.
     */
    public static void mapFromAppData(boolean force) {
        if (force || (strings.isEmpty() && AppData.has("SERVER_STRINGS"))) {
            mapFromJSON(AppData.getString("SERVER_STRINGS"));
        }
    }

    /**
     * A malformed document only prints a stack trace, and any entries put before the error stay in
     * the cache.
     */
    public static void mapFromJSON(String json) {
        try {
            JSONObject jsonStrings = new JSONObject(json);
            Iterator<?> keys = jsonStrings.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                strings.put(key, jsonStrings.getString(key));
            }
        } catch (JSONException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Returns the resource's entry name, so a string resource named welcome yields the key
     * welcome; an unknown id yields "".
     */
    private static String getStringKeyFromResourceId(int id) {
        try {
            return MobileApp.getCustomAppContext().getResources().getResourceEntryName(id);
        } catch (Resources.NotFoundException e) {
            ThrowableExtension.printStackTrace(e);
            return "";
        }
    }

    /**
     * Falls back to the key itself: get("welcome") returns "welcome" when the server sent no such
     * entry. Values that are found pass through clean first.
     */
    public static String get(String id) {
        mapFromAppData(false);
        String string = strings.get(id);
        if (string != null) {
            return clean(string);
        }
        return id;
    }

    public static String get(int id) {
        return get(getStringKeyFromResourceId(id));
    }

    /**
     * If the text does not fit the given params as a format, the error is logged and the
     * unformatted text is returned.
     */
    public static String get(int id, Object... params) {
        String format = get(id);
        try {
            return String.format(format, params);
        } catch (IllegalFormatException e) {
            PLog.i("strings", "could not format string " + getStringKeyFromResourceId(id) + ": " + format);
            return format;
        }
    }

    /**
     * Unescapes "&amp;" and drops any backslash before a character. For example, Don\'t &amp; go
     * becomes Don't & go.
     */
    private static String clean(String string) {
        return string.replace("&amp;", "&").replaceAll("\\\\(.)", "$1");
    }

    public static boolean isPresent(int id) {
        return isPresent(getStringKeyFromResourceId(id));
    }

    /**
     * True only for a non-blank value that differs from its key. Because get returns the key when
     * an entry is missing, a missing key fails the second test, and a server value equal to its
     * own key also counts as absent.
     */
    public static boolean isPresent(String id) {
        mapFromAppData(false);
        return !"".equals(get(id).trim()) && !get(id).equals(id);
    }

    /**
     * Parses RMC_PAY_STRINGS on each call and returns the key when the entry is absent or the JSON
     * cannot be parsed.
     */
    public static String getRmcPayString(String key) {
        try {
            JSONObject strings = new JSONObject(AppData.getString("RMC_PAY_STRINGS"));
            if (strings.has(key)) {
                return strings.getString(key);
            }
        } catch (JSONException e) {
            ThrowableExtension.printStackTrace(e);
        }
        return key;
    }

    /**
     * Joins brand and last four digits with a hyphen, so Visa and 1234 give Visa-1234.
     */
    public static String getCardFriendlyName(String cardBrand, String lastFour) {
        return String.format("%1$s-%2$s", cardBrand, lastFour);
    }

}
