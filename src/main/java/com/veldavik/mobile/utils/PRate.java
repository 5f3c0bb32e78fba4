/*
 * Holds a rate's external and internal description text from a JSON object; optString turns a
 * missing key into an empty string rather than throwing.
 */
package com.veldavik.mobile.utils;

import org.json.JSONObject;

class PRate
{
    private final String externalDescription;
    private final String internalDescription;

    PRate(final JSONObject jsonRate)
    {
        externalDescription = jsonRate.optString("externaldescription");
        internalDescription = jsonRate.optString("internaldescription");
    }

    public String getExternalDescription()
    {
        return externalDescription;
    }

    public String getInternalDescription()
    {
        return internalDescription;
    }
}
