/*
 * Reads permit settings from a JSON object, keeping the defaults (disabled, empty subdomain) for
 * any key that is missing.
 */
package com.veldavik.mobile.utils;

import org.json.JSONObject;

public class PermitOptions {

    private boolean enabledInApp = false;
    private String subdomain = "";

    public PermitOptions(JSONObject permitOptions) {

        // Any exception is logged and keeps whatever fields were set before it. enable_in_app
        // counts as on only when its string is exactly "1".
        try {

            if (permitOptions.has("enable_in_app")) {
                enabledInApp = permitOptions.getString("enable_in_app").equals("1");
            }

            if (permitOptions.has("subdomain")) {
                subdomain = permitOptions.getString("subdomain");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isEnabledInApp() {
        return enabledInApp;
    }

    public String getSubdomain() {
        return subdomain;
    }
}
