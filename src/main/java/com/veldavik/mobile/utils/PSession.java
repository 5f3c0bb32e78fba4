/*
 * Builds a snapshot of one parking session from a JSON object. Almost every key is optional: a has
 * check leaves null when the key is missing, except entryexittype and qrtoken, which default to
 * "". The raw JSON text is captured once and returned by toString. A nested zone_data object
 * supplies both the zone info and the operator settings. shouldPromptForAdditionalInfoCompletion
 * compares the labels of the parsed additional-info items against the keys of entryinfo.
 */
package com.veldavik.mobile.utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class PSession
{
    private String city;
    private String enablereminders;
    private String entryExitType;

    private String currentFeeInCents;
    private String entryTime;
    private String exitTime;
    private String exitTimeUTC;
    private String entryTimeUTC;
    private String licenseNumber;
    /**
     * The boxed Integer fields stay null when their key is absent, so callers must check before
     * unboxing.
     */
    private Integer parkingDurationInSeconds;
    private String sessionData;
    private String state;
    private Integer timeToLogOffInSeconds;
    private PValidation validation;
    private Integer zoneId;
    private String zoneMaxParkingTimeInSecs;
    private String zoneName;
    private String zoneNumber;
    private String spacenumber;
    private Integer zoneGraceTimeInSecs;
    private POperatorSettings operatorSettings;
    private PZone zoneInfo;
    private String qrToken;
    private Integer entryId;
    private String zoneparentname;
    private String zoneparentnumber;
    private final List<PConfirmationItem> confirmationItems = new ArrayList<PConfirmationItem>();
    private final List<AdditionalInfoItem> additionalInfoItems = new ArrayList<AdditionalInfoItem>();
    private JSONObject entryInfo;

    public PSession(final JSONObject jsonSession) throws JSONException
    {
        city = jsonSession.has("city") ? jsonSession.getString("city") : null;
        currentFeeInCents = jsonSession.has("currentfeeincents") ? jsonSession.getString("currentfeeincents") : null;
        enablereminders = jsonSession.has("enablereminders") ? jsonSession.getString("enablereminders") : null;
        entryExitType = jsonSession.has("entryexittype") ? jsonSession.getString("entryexittype") : "";
        // has is also true for a key holding a non-numeric value, and then getInt throws
        // JSONException and construction fails.
        entryId = jsonSession.has("entryid") ? jsonSession.getInt("entryid") : null;
        // null for a missing key or a JSON null; otherwise optJSONObject still yields null if the
        // value is not an object.
        entryInfo = !jsonSession.isNull("entryinfo") ? jsonSession.optJSONObject("entryinfo") : null;
        entryTime = jsonSession.has("entrytime") ? jsonSession.getString("entrytime") : null;
        entryTimeUTC = jsonSession.has("entrytime_utc") ? jsonSession.getString("entrytime_utc") : null;
        exitTime = jsonSession.has("exittime") ? jsonSession.getString("exittime") : null;
        exitTimeUTC = jsonSession.has("exittime_utc") ? jsonSession.getString("exittime_utc") : null;
        licenseNumber = jsonSession.has("licenseplatenumber") ? jsonSession.getString("licenseplatenumber") : null;
        parkingDurationInSeconds = jsonSession.has("parkingdurationinsecs") ? jsonSession.getInt("parkingdurationinsecs") : null;
        // A text snapshot taken at construction, so later edits to the passed object do not show
        // up in toString.
        sessionData = jsonSession.toString();
        state = jsonSession.has("stateabbreviation") ? jsonSession.getString("stateabbreviation") : null;
        // timetologoffinsecs is the only integer read that is guarded: a value that will not
        // parse, such as "", leaves null instead of failing construction.
        try
        {
            timeToLogOffInSeconds = jsonSession.has("timetologoffinsecs") ? jsonSession.getInt("timetologoffinsecs") : null;
        }
        catch(JSONException ex)
        {
            timeToLogOffInSeconds = null;
        }
        validation = jsonSession.has("validation") ? new PValidation(jsonSession.getJSONObject("validation")) : null;
        qrToken = jsonSession.has("qrtoken") ? jsonSession.getString("qrtoken") : "";
        zoneGraceTimeInSecs = jsonSession.has("zonegracetimeinsecs") ? jsonSession.getInt("zonegracetimeinsecs") : null;
        zoneId = jsonSession.has("zoneid") ? jsonSession.getInt("zoneid") : null;
        zoneMaxParkingTimeInSecs = jsonSession.has("maxparkingtimeinsecs") ? jsonSession.getString("maxparkingtimeinsecs") : null;
        zoneName = jsonSession.has("zonename") ? jsonSession.getString("zonename") : null;
        zoneNumber = jsonSession.has("zonenumber") ? jsonSession.getString("zonenumber") : null;
        // Text equal to "null" in any letter case, such as "NULL", is stored as null, just like a
        // missing key.
        zoneparentname = jsonSession.has("zoneparentname") && (!jsonSession.getString("zoneparentname").equalsIgnoreCase("null")) ? jsonSession.getString("zoneparentname") : null;
        zoneparentnumber = jsonSession.has("zoneparentnumber") && (!jsonSession.getString("zoneparentnumber").equalsIgnoreCase("null")) ? jsonSession.getString("zoneparentnumber") : null;
        spacenumber = jsonSession.has("spacenumber") && (!jsonSession.getString("spacenumber").equalsIgnoreCase("null")) ? jsonSession.getString("spacenumber") : null;

        // operatorSettings is null when zone_data is absent, and also when zone_data has no
        // operator_settings object.
        if(jsonSession.optJSONObject("zone_data") != null)
        {
            final JSONObject opSettings = jsonSession.optJSONObject("zone_data").optJSONObject("operator_settings");
            if(opSettings != null)
                operatorSettings = new POperatorSettings(opSettings);
        } else {
            operatorSettings = null;
        }

        // zoneInfo is null without zone_data, and getOperatorId relies on it being set.
        if(jsonSession.optJSONObject("zone_data") != null) {
            zoneInfo = new PZone(jsonSession.optJSONObject("zone_data"));
        } else {
            zoneInfo = null;
        }

        final JSONArray jsonConfirmationItems = jsonSession.optJSONArray("confirmationitems");
        // Elements that are not objects are skipped, and the rest keep their order.
        if ((jsonConfirmationItems != null) && (jsonConfirmationItems.length() > 0))
        {
            for (int i = 0; i < jsonConfirmationItems.length(); i++)
            {
                final JSONObject jsonConfirmationItem = jsonConfirmationItems.optJSONObject(i);
                if(jsonConfirmationItem != null)
                {
                    final PConfirmationItem citem = new PConfirmationItem(jsonConfirmationItem);
                    confirmationItems.add(citem);
                }
            }
        }

        // getJSONObject throws on a non-object element, which aborts the constructor.
        final JSONArray additionalInfoItemsJson = jsonSession.optJSONArray("additionalinfoitems");
        if(additionalInfoItemsJson != null)
        {
            for (int i = 0; i < additionalInfoItemsJson.length(); i++)
            {
                AdditionalInfoItem additionalInfoItem = new AdditionalInfoItem(additionalInfoItemsJson.getJSONObject(i));
                additionalInfoItems.add(additionalInfoItem);

            }
        }
    }

    public String getZoneparentname()
    {
        // The constructor already turned any case of "null" into null, so this check only repeats
        // that rule for exact-case text.
        if(zoneparentname == null || zoneparentname.equals("null"))
        {
            return null;
        }
        else
        {
            return zoneparentname;
        }

    }

    public String getZoneparentnumber()
    {
        if(zoneparentnumber == null || zoneparentnumber.equals("null"))
        {
            return null;
        }
        else
        {
            return zoneparentnumber;
        }
    }

    /**
     * Returns false when entryinfo is missing, and also when any item lacks an entryinfo response
     * and reports that it should prompt before the session ends. Otherwise it returns true,
     * including for an empty item list. For example, with a prompting item A and a non-prompting
     * item B, entryinfo {A: "x"} gives true and entryinfo {} gives false.
     */
    public boolean shouldPromptForAdditionalInfoCompletion()
    {
        // no info to prompt for!
        if(entryInfo == null)
        {
            return false;
        }

        for(AdditionalInfoItem additionalInfoItem : additionalInfoItems)
        {
            // Each item's label serves as the key looked up in entryinfo.
            if(!entryInfo.has(additionalInfoItem.getLabel()) && additionalInfoItem.shouldPromptResponseBeforeSessionEnd())
            {
                return false;
            }
        }

        return true;
    }

    public Integer getEntryId()
    {
        return entryId;
    }

    public Integer getParkingDurationInSeconds()
    {
        return parkingDurationInSeconds;
    }

    public Integer getTimeToLogOffInSeconds()
    {
        return timeToLogOffInSeconds;
    }

    public Integer getZoneId()
    {
        return zoneId;
    }

    /**
     * Valid only when zone_data was present; otherwise zoneInfo is null and this call throws
     * NullPointerException.
     */
    public String getOperatorId() { return zoneInfo.getOperatorId();}

    public Integer getZoneGraceTimeInSecs()
    {
        return zoneGraceTimeInSecs;
    }

    /**
     * Both list getters return the live internal lists, so callers' edits change this session.
     */
    public List<PConfirmationItem> getConfirmationItems() { return confirmationItems; }

    public List<AdditionalInfoItem> getAdditionalInfoItems() { return additionalInfoItems; }

    public POperatorSettings getOperatorSettings() {
        return operatorSettings;
    }

    public PValidation getValidation()
    {
        return validation;
    }

    public PZone getZoneInfo() { return zoneInfo; }

    public String getCity()
    {
        return city;
    }

    public String getCurrentFeeInCents()
    {
        return currentFeeInCents;
    }

    public String getEnableReminders()
    {
        return enablereminders;
    }

    public String getEntryExitType()
    {
        return entryExitType;
    }

    public String getEntryTime()
    {
        return entryTime;
    }

    public String getEntrytimeInUTC()
    {
        return entryTimeUTC;
    }

    public String getExitTime()
    {
        return exitTime;
    }

    public String getExittimeInUTC()
    {
        return exitTimeUTC;
    }

    public String getLicenseNumber()
    {
        return licenseNumber;
    }

    public String getQrToken()
    {
        return qrToken;
    }

    public String getState()
    {
        return state;
    }

    public String getZoneMaxParkingTimeInSecs()
    {
        return zoneMaxParkingTimeInSecs;
    }

    public String getZoneName()
    {
        return zoneName;
    }

    public String getZoneNumber()
    {
        return zoneNumber;
    }

    public String getSpacenumber()
    {
        return spacenumber;
    }

    /**
     * Returns the JSON text captured by the constructor, not a fresh serialization of the fields.
     */
    public String toString()
    {
        return sessionData;
    }
}
