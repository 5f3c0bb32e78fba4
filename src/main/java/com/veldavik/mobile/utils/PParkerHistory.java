/*
 * Builds a read-only record of one past parking entry from a JSON object, turning nested arrays
 * into typed item lists and choosing defaults for missing optional keys. The constructor does all
 * the work in a fixed order: it reads the required scalar keys, builds operator settings, marks
 * the entry active by matching its id against Session.getParkedSessions(), lets a parent zone
 * override the zone name and number, and then fills the three item lists. After construction only
 * isExpanded can change; the getters expose the parsed values and the live lists.
 */
package com.veldavik.mobile.utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class PParkerHistory
{
    private String id;
    private String zoneId;
    private String zoneNumber;
    private String zoneName;
    private String zoneType;
    private String spaceNumber;
    /**
     * Public and mutable, and never set or read anywhere else in this class.
     */
    public boolean isExpanded = false;
    private boolean isActive = false;
    /**
     * Filled only by the constructor; the getters hand out these same list instances, so changes
     * made by callers show up here.
     */
    private final List<PConfirmationItem> confirmationItems = new ArrayList<PConfirmationItem>();
    private final List<PSubItem> subItems = new ArrayList<PSubItem>();
    private final List<AdditionalInfoItem> additionalInfoItems = new ArrayList<AdditionalInfoItem>();
    private OperatorSettings operatorSettings;
    private String exitTimeUTC;
    private String formattedEntryTime;
    private String formattedTotalFeeInCents;
    private String recordType;
    private static final String RECORD_TYPE_PARKING = "parking";

    public PParkerHistory(final JSONObject jsonParker) throws JSONException
    {
        // getString throws JSONException when a key is missing, so these six keys,
        // formatted_entrytime and formatted_totalfeeincents are required and construction fails
        // without any one of them.
        id = jsonParker.getString("parkerentryid");
        zoneId = jsonParker.getString("zone_id");
        zoneName = jsonParker.getString("zonename");
        zoneNumber = jsonParker.getString("zonenumber");
        zoneType = jsonParker.getString("zonetype");
        spaceNumber = jsonParker.getString("spacenumber");
        // An entry without exittime_utc keeps null here instead of failing.
        exitTimeUTC = jsonParker.has("exittime_utc") ? jsonParker.getString("exittime_utc") : null;
        setFormattedEntryTime(jsonParker.getString("formatted_entrytime"));
        setFormattedTotalFeeInCents(jsonParker.getString("formatted_totalfeeincents"));
        // A missing record_type falls back to "parking".
        setRecordType(jsonParker.has("record_type") ? jsonParker.getString("record_type") : RECORD_TYPE_PARKING);

        // optJSONObject gives null for a missing key or a non-object value; the else branch then
        // builds a default, so getOperatorSettings never returns null.
        if (jsonParker.optJSONObject("operator_settings") != null)
        {
            operatorSettings = new OperatorSettings(jsonParker.getJSONObject("operator_settings"));
        }
        else
        {
            operatorSettings = new OperatorSettings();
        }


        isActive = false;
        //Check for active sessions and if we are currently parked
        if (Session.getParkedSessions() != null)
        {
            for (final PSession sess : Session.getParkedSessions())
            {
                // id must be a decimal integer string, because Integer.parseInt throws
                // NumberFormatException otherwise. For example, id "1234" matches a parked session
                // whose entry id is 1234.
                if (sess.getEntryId().intValue() == Integer.parseInt(id))
                {
                    isActive = true;
                    // One match is enough to mark the entry active, so the loop stops scanning.
                    break;
                }
            }
        }

        if (jsonParker.has("parentzonename"))
        {
            // The literal text "null" counts as no parent. parentzonenumber is read with
            // getString, so it must be present whenever a usable parent name is.
            if (jsonParker.getString("parentzonename") != null && !jsonParker.getString("parentzonename").equals("null"))
            {
                // Only the name and number switch to the parent's values; zoneId, zoneType and
                // spaceNumber keep the values of the entry's own zone.
                zoneName = jsonParker.getString("parentzonename");
                zoneNumber = jsonParker.getString("parentzonenumber");
            }
        }

        final JSONArray jsonConfirmationItems = jsonParker.optJSONArray("historydetailitems");
        // Elements that are not JSON objects are skipped silently, and the rest keep their array
        // order.
        if ((jsonConfirmationItems != null) && (jsonConfirmationItems.length() > 0))
        {
            for (int i = 0; i < jsonConfirmationItems.length(); i++)
            {
                final JSONObject jsonConfirmationItem = jsonConfirmationItems.optJSONObject(i);
                if (jsonConfirmationItem != null)
                {
                    final PConfirmationItem citem = new PConfirmationItem(jsonConfirmationItem);
                    confirmationItems.add(citem);
                }
            }
        }

        final JSONArray jsonSubItems = jsonParker.optJSONArray("historysubitems");
        if ((jsonSubItems != null) && (jsonSubItems.length() > 0))
        {
            for (int i = 0; i < jsonSubItems.length(); i++)
            {
                final JSONObject jsonSubItem = jsonSubItems.optJSONObject(i);
                if (jsonSubItem != null)
                {
                    final PSubItem subitem = new PSubItem(jsonSubItem);
                    subItems.add(subitem);
                }
            }
        }

        // Unlike the two loops above, getJSONObject throws on a non-object element here, and that
        // aborts the whole constructor.
        final JSONArray additionalInfoItemsJson = jsonParker.optJSONArray("additionalinfoitems");
        if(additionalInfoItemsJson != null)
        {
            for (int i = 0; i < additionalInfoItemsJson.length(); i++)
            {
                AdditionalInfoItem additionalInfoItem = new AdditionalInfoItem(additionalInfoItemsJson.getJSONObject(i));
                additionalInfoItems.add(additionalInfoItem);

            }
        }
    }


    public String getId()
    {
        return id;
    }


    public String getZoneId()
    {
        return zoneId;
    }

    public String getZoneNumber()
    {
        return zoneNumber;
    }

    public String getZoneType()
    {
        return zoneType;
    }
    public String getZoneName()
    {
        return zoneName;
    }

    public String getSpaceNumber()
    {
        return spaceNumber;
    }

    /**
     * Autoboxes the primitive, so the result is never null.
     */
    public Boolean getIsActive()
    {
        return isActive;
    }

    public OperatorSettings getOperatorSettings()
    {
        return operatorSettings;
    }

    public List<PConfirmationItem> getConfirmationItems()
    {
        return confirmationItems;
    }

    public List<PSubItem> getSubItems()
    {
        return subItems;
    }

    public List<AdditionalInfoItem> getAdditionalInfoItems()
    {
        return additionalInfoItems;
    }

    public String getExitTimeUTC()
    {
        return exitTimeUTC;
    }

    public String getFormattedEntryTime()
    {
        return formattedEntryTime;
    }

    private void setFormattedEntryTime(String formattedEntryTime)
    {
        this.formattedEntryTime = formattedEntryTime;
    }

    public String getFormattedTotalFeeInCents()
    {
        return formattedTotalFeeInCents;
    }

    private void setFormattedTotalFeeInCents(String formattedTotalFeeInCents)
    {
        this.formattedTotalFeeInCents = formattedTotalFeeInCents;
    }

    private void setRecordType(String recordType)
    {
        this.recordType = recordType;
    }
}
