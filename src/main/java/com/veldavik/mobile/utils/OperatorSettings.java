package com.veldavik.mobile.utils;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class used for storing any/all operator specific settings.
 */
public class OperatorSettings {

    /**
     * All values are held as strings and parsed when they are read.
     */
    private final HashMap<String, String> operatorSettings = new HashMap<>();

    /**
     * Empty settings: every getter returns its default.
     */
    public OperatorSettings() {
    }

    /**
     * Copies each key as a string. If getString throws on one value, the keys copied so far stay
     * and the rest are skipped. Key order is not specified.
     */
    public OperatorSettings(JSONObject operatorSettingsJson) {

        try {

            Iterator<String> keyIterator = operatorSettingsJson.keys();

            while (keyIterator.hasNext()) {

                String key = keyIterator.next();
                operatorSettings.put(key, operatorSettingsJson.getString(key));
            }

        } catch (JSONException ex) {

            ex.printStackTrace();
        }
    }

    /**
     * @param key variable name
     * @return null-safe value from whatever this OperatorSettings instance represents
     */

    public String getString(String key) {

        return getString(key, "");
    }

    /**
     * @param key          variable name
     * @param defaultValue fallback value in case the key parameter returns a null result
     * @return null-safe value from whatever this OperatorSettings instance represents
     */

    public String getString(String key, String defaultValue) {

        // A key mapped to null is treated as missing.
        return operatorSettings.containsKey(key) && operatorSettings.get(key) != null
                ? operatorSettings.get(key)
                : defaultValue;
    }

    /**
     * @param key variable name
     * @return null-safe value from whatever this OperatorSettings instance represents
     */

    public int getInt(String key) {

        return getInt(key, 0);
    }

    /**
     * @param key          variable name
     * @param defaultValue fallback value in case the value is missing or not a valid integer
     * @return null-safe value from whatever this OperatorSettings instance represents
     */

    public int getInt(String key, int defaultValue) {

        try {

            // A missing key gives "", which fails to parse and so returns the default. "12" gives
            // 12; "12.5" gives the default.
            return Integer.parseInt(getString(key));

        } catch (NumberFormatException ex) {

            return defaultValue;
        }
    }

    /**
     * @param key variable name
     * @return null-safe value from whatever this OperatorSettings instance represents
     */

    public float getFloat(String key) {

        return getFloat(key, 0);
    }

    /**
     * @param key          variable name
     * @param defaultValue fallback value in case the value is missing or not a valid float
     * @return null-safe value from whatever this OperatorSettings instance represents
     */

    public float getFloat(String key, float defaultValue) {

        try {

            // "1.5" gives 1.5f; a missing or non-numeric value gives the default.
            return Float.parseFloat(getString(key));

        } catch (NumberFormatException ex) {

            return defaultValue;
        }
    }

    /**
     * @param key variable name
     * @return whether the key parameter resolves to the string "1"
     */

    public boolean isEnabled(String key) {

        // Only the exact string "1" counts as enabled; "true" or " 1" do not.
        return getString(key).equals("1");
    }

    /**
     * A set of keys used for looking up operator settings.
     */

    public final class Keys {

        // region Find Parking Keys
        public static final String FIND_PARKING_SEARCH_HELP_BAR_ENABLED = "find_parking_search_help_bar_enabled";
        public static final String FIND_PARKING_DEFAULT_ZOOM_LEVEL = "find_parking_default_zoom_level";
        // endregion

        // region Other Keys
        public static final String USE_DEFAULT_CARD = "use_default_card";
        public static final String GARAGE_PARKING_BUTTON_ENABLE = "garage_parking_button_enable";
        public static final String ON_STREET_PARKING_BUTTON_ENABLE = "on_street_parking_button_enable";
        public static final String SHOW_APP_SPLIT_DIALOG = "show_app_split_dialog";
        public static final String ZONE_ENTRY_EXTERNAL_LINK = "whitelabel_zone_entry_external_link";
        public static final String SIDE_MENU_ITEM_HELP_ENABLED = "side_menu_item_help_enabled";
        public static final String MAP_AVAILABILITY_ENABLED = "map_availability_enabled";
        public static final String SAVE_VEHICLE_TYPE_REQUIRED = "save_vehicle_type_required";
        public static final String ZONE_ENTRY_TUTORIAL_DIALOG_ENABLED = "zone_entry_tutorial_dialog_enabled";
        public static final String ANDROID_MINVERSION_FLEET = "android_minversion_fleet";
        public static final String PAY_TICKET_ENABLED = "payticketenabled";
        public static final String SESSION_FIX_ENABLED = "sessionfixenabled";
        public static final String RECENT_ZONES_EXPIRED_TIMER_ENABLED = "recent_zones_expired_timer_enabled";
        public static final String RECENT_ZONES_EXPIRED_TIMEOUT_IN_SECONDS = "recent_zones_expired_timeout_in_seconds";
        public static final String LOCATION_BASED_ZONE_SELECTION_ENABLED = "location_based_zone_selection_enabled";
        public static final String MAP_FILTERS_ENABLED = "map_filters_enabled";
        public static final String DEFAULT_MAP_COORDINATES = "default_map_coordinates";
        public static final String GATED_PARKING_SETUP = "gated_parking";
        public static final String DISPUTE_TICKET_ENABLED = "disputeticketenabled";
        public static final String RMC_CITATION_APP_QUERY_FIELDS = "rmc_citation_app_query_fields";
        public static final String ENABLE_SMS_REMINDER_SETTING = "enable_sms_reminder_setting";
        public static final String SINGLE_ZONE_NUMBER = "single_zone_number";
        public static final String LOCATION_LIST_MODE_ENABLED = "location_list_mode_enabled";
        public static final String MOBILE_GPS_ENABLED = "mobilegpsenabled";
        public static final String LANGUAGES_ENABLED = "languagesenabled";
        public static final String DEFAULT_LOCALE = "default_locale";
        public static final String COUNTRY_ISO_CODE = "country_iso_code";
        public static final String ALLOW_PARKING_SESSION_RENEWAL = "allow_parking_session_renewal";
        public static final String INFORMATIONAL_FLOW_ENABLED = "informational_flow_enabled";
        public static final String TRANSIT_DEEPLINK_ALIAS = "transit_deeplink_alias";
        public static final String TRANSIT_DEEPLINK_ANDROID = "transit_deeplink_android";
        public static final String TRANSIT_DEEPLINK_ANDROID_PLAYSTORE_URL = "transit_deeplink_android_playstore_url";
        // endregion
    }
}
