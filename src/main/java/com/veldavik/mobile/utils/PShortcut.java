/*
 * Wraps one rate shortcut read from a JSON object. The constructor copies its display text, type,
 * rate, time limits and value fields once, and getters expose them. The original JSON text is kept
 * so toString can return it unchanged.
 */
package com.veldavik.mobile.utils;

import org.json.JSONObject;

public class PShortcut {

    /**
     * Integer codes compared against the shortcut's type field. PICKER is the value 2 that the
     * constructor checks before keeping valueinseconds.
     */
    public class RateShortcutTypes {
        public static final int TIME_OF_DAY = 0;
        public static final int DURATION = 1;
        public static final int PICKER = 2;
    }

    private final String shortcutData;
    private final String fullName;
    private final int type;
    private final int totalrateincents;
    private final String value;
    private final int incrementalMinutes;
    private final int defaultTimeInMinutes;
    private final boolean convFeeBreakBasedOnThreshold;
    /**
     * Left null when the key is absent or the shortcut type is 2, so callers of getValueInSeconds
     * must handle null.
     */
    private String valueinseconds;
    private final int maxtimeInSeconds;
    private final int mintimeInSeconds;
    /**
     * Null unless the JSON carries quotedlocaltime.
     */
    private String quotedlocaltime;

    public PShortcut(JSONObject shortcut) {

        this.shortcutData = shortcut.toString();
        this.fullName = shortcut.optString("fulldisplaydetails");
        this.type = shortcut.optInt("type");
        this.value = shortcut.optString("value");
        this.totalrateincents = shortcut.optInt("totalrateincents");
        this.incrementalMinutes = shortcut.optInt("incrementalMinutes");
        this.defaultTimeInMinutes = shortcut.optInt("defaulttimeInMinutes");
        this.convFeeBreakBasedOnThreshold = shortcut.optBoolean("convfeebreakbasedonthreshold", false);
        // Type 2 matches RateShortcutTypes.PICKER, and for that type the seconds value is dropped
        // even when the key is present.
        if(shortcut.has("valueinseconds") && this.type != 2)
            valueinseconds = shortcut.optString("valueinseconds");
        // A missing limit becomes 0, the same result optInt gives for an absent key. A stored 0
        // therefore cannot be told apart from an explicit zero in the JSON.
        if(shortcut.has("maxtimeInSeconds"))
            this.maxtimeInSeconds = shortcut.optInt("maxtimeInSeconds");
        else
            this.maxtimeInSeconds = 0;
        if(shortcut.has("mintimeInSeconds"))
            this.mintimeInSeconds = shortcut.optInt("mintimeInSeconds");
        else
            this.mintimeInSeconds = 0;
        if(shortcut.has("quotedlocaltime"))
            this.quotedlocaltime = shortcut.optString("quotedlocaltime");
    }

    public String toString() {
        return shortcutData;
    }

    public String getFullName() {
        return fullName;
    }

    public int getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public int getTotalRateInCents() {
        return totalrateincents;
    }
    
    public int getMaxtimeInSeconds() {
    	return maxtimeInSeconds;
    }

    public int getIncrementalMinutes() {
		return incrementalMinutes;
	}

    public String getValueInSeconds()
    {
    	return valueinseconds;
    }

    public boolean isConvFeeBreakBasedOnThreshold() {
        return convFeeBreakBasedOnThreshold;
    }

    public String getQuotedlocaltime() {
        return quotedlocaltime;
    }

    public int getMintimeInSeconds() {
        return mintimeInSeconds;
    }

    public int getDefaultTimeInMinutes() {
        return defaultTimeInMinutes;
    }
}
