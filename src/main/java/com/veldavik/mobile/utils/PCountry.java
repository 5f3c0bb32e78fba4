package com.veldavik.mobile.utils;

import com.veldavik.mobile.server.PRestService;

import org.json.JSONObject;

/**
 * A country with its ISO code and phone prefix, from the getcountries API or the country_prefixes
 * resource. Missing fields read as "".
 */
public class PCountry {

    private final String name;
    private final String isoCode;
    private final String phonePrefix;

    public PCountry(JSONObject json) {
        name = json.optString(PRestService.JSONKeys.NAME);
        isoCode = json.optString(PRestService.JSONKeys.ISO_CODE);
        phonePrefix = json.optString(PRestService.JSONKeys.PHONE_PREFIX);
    }

    public String getName() {
        return name;
    }

    public String getIsoCode() {
        return isoCode;
    }

    public String getPhonePrefix() {
        return phonePrefix;
    }
}
