/*
 * Parses a zone JSON object into a model that does not change after construction, since every
 * setter is private and only the constructor calls them. Scalar settings, occupancy counts,
 * operator details and flags are copied from keys. Nested arrays and objects become PLockout,
 * PZoneCashOffer, AdditionalInfoItem, POperatorSettings, PRate, PermitOptions and
 * NonstandardAttributes instances. The raw JSON text is kept for toString. getInfo reads the
 * parsed rate's external description and falls back to a localized string.
 */
package com.veldavik.mobile.utils;

import com.veldavik.mobile.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PZone {
    
    /**
     * String codes for the zone type; compare them with getZoneTypeId, which holds the zonetype_id
     * text.
     */
    public class ZoneType {
        public static final String GATED = "1";
        public static final String SPACE = "2";
        public static final String LPN = "3";
        public static final String SINGLE_SPACE = "6";
    }
    
	private final String zoneData;
	private final String name;
	private final int mobileUseFeeInCents;
	private final String zoneId;
	private final String zoneTypeId;
    private final String zoneNumber;
    private final int enablestopparking;
	private final int enablevalidation;
	private final String stateAbbreviation;
    private final String latitude;
	private final String longitude;
	private final String smsOffersEnabled;

	/**
	 * Occupancy fields are written by private setters from the constructor; missing counts hold -1
	 * rather than 0.
	 */
	private String occupancyInputMethodId;
	private int availableSpaces;
	private int occupiedSpaces;
	private int totalSpaces;
	private String freeFormInfo;

	private int mobile;

	private final int convinenceFeeThresholdMinutes;

	private final String operatorId;
	private final String operatorName;
	private final String city;
	private final String contactNumber;
	private final int hasChildren;
	private final boolean alphanumericSpaces;
	private final boolean extensionsEnabled;
	private final boolean isSingleSpaceZone;
	private final String singleSpaceNumber;
	/**
	 * Stays null unless the JSON rate value is an object; getInfo depends on this to pick its
	 * fallback text.
	 */
	private PRate rate = null;

	/**
	 * These lists start empty and are filled in the constructor, and the getters return these same
	 * list objects.
	 */
	private final List<PZoneCashOffer> zonecashoffers = new ArrayList<PZoneCashOffer>();
	private final List<PLockout> lockouts = new ArrayList<PLockout>();
    private final List<PLockout> notifications = new ArrayList<PLockout>();
	private final List<AdditionalInfoItem> additionalInfoItems = new ArrayList<AdditionalInfoItem>();
	private POperatorSettings operatorSettings = null;
    private PermitOptions permitOptions;
	private NonstandardAttributes nonstandardAttributes;

	/**
	 * Codes for occupancy_inputmethod_id. OFF, "0", is the default the constructor uses when the
	 * key is absent.
	 */
	public static final String OCCUPANCY_INPUTMETHOD_OFF = "0";
	public static final String OCCUPANCY_INPUTMETHOD_INTEGRATION_SPACES = "1";
	public static final String OCCUPANCY_INPUTMETHOD_INTEGRATION_ZONES = "2";
	public static final String OCCUPANCY_INPUTMETHOD_SPACE_COUNT = "3";
	public static final String OCCUPANCY_INPUTMETHOD_ESTIMATE_LOW = "4";
	public static final String OCCUPANCY_INPUTMETHOD_ESTIMATE_MEDIUM = "5";
	public static final String OCCUPANCY_INPUTMETHOD_ESTIMATE_HIGH = "6";


	/**
	 * Lenient opt* reads give "", 0 or the stated default for missing keys. Any get* call, or
	 * getJSONObject on a present value of the wrong type, makes the constructor throw
	 * JSONException.
	 */
	public PZone(JSONObject zone) throws JSONException {
		zoneData = zone.toString();
		name = zone.optString("name");
		mobileUseFeeInCents = zone.optInt("mobileusefeeincents");

		// The zone id may come as 'zoneid', 'id' or 'zone_id'
		if(zone.has("zoneid"))
			zoneId = zone.optString("zoneid");
		else if(zone.has("id"))
			zoneId = zone.optString("id");
		else if (zone.has("zone_id"))
			zoneId = zone.optString("zone_id");
		else
			zoneId = null;

		// mobile reads as 0 when the key is absent.
		setMobile(zone.optInt("mobile"));
		zoneTypeId = zone.optString("zonetype_id");
		zoneNumber = zone.optString("number");
        enablestopparking = zone.optInt("enablestopparking");
        enablevalidation = zone.optInt("enablevalidation");
        stateAbbreviation = zone.optString("stateabbreviation");
        latitude = zone.optString("latitude");
        longitude = zone.optString("longitude");
    	smsOffersEnabled = zone.optString("sms_offers_enabled");

		setOccupancyInputMethodId(zone.optString("occupancy_inputmethod_id", OCCUPANCY_INPUTMETHOD_OFF));
		// -1 marks a missing count, so a zone with no data differs from one reporting zero spaces,
		// for example available_spaces absent gives -1 while 0 means full.
		setAvailableSpaces(zone.optInt("available_spaces",-1));
		setOccupiedSpaces(zone.optInt("occupied_spaces",-1));
		setTotalSpaces(zone.optInt("total_spaces",-1));
		setFreeFormInfo(zone.optString("freeform_info",""));

		// 0 when the key is absent.
		convinenceFeeThresholdMinutes = zone.optInt("conveniencefeethresholdinmins", 0);

		operatorId = zone.optString("operator_id");
		operatorName = zone.optString("operatorname");
		city = zone.optString("city");
		contactNumber = zone.optString("parkerhelpnumber", "");
		hasChildren = zone.optInt("haschildren");

		// Any nonzero value, not only 1, turns alphanumeric spaces on; a missing key reads as 0
		// and leaves them off.
		alphanumericSpaces=zone.optInt("alphanumeric_spaces", 0)==0? false : true;
		// A missing key reads as 1, so extensions default to enabled. Any present value other than
		// 1, for example 0 or 2, disables them.
		this.extensionsEnabled=zone.optInt("extensions_enabled", 1)==1;

		// Only exactly 1 marks a single-space zone; a missing key reads as 0.
		this.isSingleSpaceZone=zone.optInt("issinglespacezone", 0)==1;
		singleSpaceNumber = zone.optString("singlespacenumber", "");

		// Array entries that are not JSON objects are skipped, as optJSONObject gives null for
		// them.
		JSONArray jsonZoneLockouts = zone.optJSONArray("currentlockouts");
		if(jsonZoneLockouts != null && jsonZoneLockouts.length() > 0){
			for (int i = 0; i < jsonZoneLockouts.length(); i++) {
				JSONObject jsonLockout = jsonZoneLockouts.optJSONObject(i);
				if (jsonLockout != null) {
					PLockout lockout = new PLockout(jsonLockout);
					lockouts.add(lockout);
				}
			}
		}

        // Notifications use the same PLockout type as lockouts but go into their own list, with
        // the same skipping of non-object entries.
        JSONArray jsonZoneNotifications = zone.optJSONArray("currentnotifications");
        if(jsonZoneNotifications != null && jsonZoneNotifications.length() > 0){
            for (int i = 0; i < jsonZoneNotifications.length(); i++) {
                JSONObject jsonLockout = jsonZoneNotifications.optJSONObject(i);
                if (jsonLockout != null) {
                    PLockout notification = new PLockout(jsonLockout);
                    notifications.add(notification);
                }
            }
        }

		JSONArray jsonZoneCashOffersList = zone.optJSONArray("zonecashoffers");
		if(jsonZoneCashOffersList != null && jsonZoneCashOffersList.length() > 0) {
			for(int i = 0; i < jsonZoneCashOffersList.length(); i++) {
				JSONObject jsonOffer = jsonZoneCashOffersList.optJSONObject(i);
				final PZoneCashOffer offer = new PZoneCashOffer(jsonOffer);
				zonecashoffers.add(offer);
			}
		}
		
		// getJSONObject is used per entry, so an entry that is not an object throws JSONException
		// out of the constructor instead of being skipped.
		JSONArray additionalZoneInfo = zone.optJSONArray("additionalinfoitems");
        if (additionalZoneInfo != null) {
        	for (int i = 0; i < additionalZoneInfo.length(); i++) {
        		additionalInfoItems.add(new AdditionalInfoItem(additionalZoneInfo.getJSONObject(i)));
        	}
        }

		// Built only when operator_settings is a JSON object; any other value or a missing key
		// leaves the field null.
		if(zone.optJSONObject("operator_settings") != null) {
			operatorSettings = new POperatorSettings(zone.optJSONObject("operator_settings"));
		} else{
			operatorSettings = null;
		}

		// A rate given as a string, number or JSON null leaves the field null, and getInfo then
		// returns its fallback text.
		if (zone.has("rate")) {
		    // only parse the rate when it is an object
		    Object item = zone.get("rate");
            if (item instanceof JSONObject) {
        		rate = new PRate(zone.getJSONObject("rate"));
            }
		}

        // Both checks are needed: has rules out a missing key and isNull rules out an explicit
        // JSON null before getJSONObject is called.
        if(zone.has("permitoptions") && !zone.isNull("permitoptions")) {
	        permitOptions = new PermitOptions(zone.getJSONObject("permitoptions"));
        }

		// isNull is also true for a missing key, so absent attributes leave the field null.
		if(!zone.isNull("nonstandard_attributes")){
			nonstandardAttributes = new NonstandardAttributes(zone.getJSONObject("nonstandard_attributes"));
		}

	}

	/**
	 * Returns null for stored null or the literal text "null" in any letter case. Any other text,
	 * including an empty string, goes to Double.parseDouble, which throws NumberFormatException
	 * unless it parses as a number.
	 */
	public Double getLatitude()
    {
	    if(latitude ==null || "null".equalsIgnoreCase(latitude))
	    	return null;
	    else
        	return Double.parseDouble(latitude);
	}

	/**
	 * Same rules as getLatitude, applied to the longitude text.
	 */
	public Double getLongitude()
	{
		if(longitude==null || "null".equalsIgnoreCase(longitude))
			return null;
		else
			return Double.parseDouble(longitude);
	}

	/**
	 * Uses the rate's external description, trimmed, when a rate exists and the trimmed text is
	 * neither empty nor the literal "null". For " Free after 6pm " it returns "Free after 6pm".
	 * For "null", blank text or no rate it returns the zone_info_not_available string.
	 */
	public String getInfo(){
		return (getRate() != null
                && getRate().getExternalDescription() != null
                && !"null".equals(getRate().getExternalDescription().trim())
                && !"".equals(getRate().getExternalDescription().trim()))
                ? getRate().getExternalDescription().trim()
                : Strings.get(R.string.zone_info_not_available);
	}

	public String toString() {
		return zoneData;
	}

	public String getStateAbbreviation() {
		return stateAbbreviation;
	}

    public int getEnableStopParking() {
        return enablestopparking;
    }

	public String getZoneNumber(){
		return zoneNumber;
	}

	public String getName() {
		return name;
	}

	/**
	 * Package-private, so only classes in this package can read the fee.
	 */
	int getMobileUseFeeInCents() {
		return mobileUseFeeInCents;
	}

	public String getZoneId() {
		return zoneId;
	}

	public String getZoneTypeId() {
		return zoneTypeId;
	}

	/**
	 * Package-private, like getMobileUseFeeInCents; notifications have a public getter instead.
	 */
	List<PLockout> getLockouts() {
		return lockouts;
	}

    public List<PLockout> getNotifications() {
        return notifications;
    }

	public List<PZoneCashOffer> getZoneCashOffers() {
		return zonecashoffers;
	}


	public POperatorSettings getOperatorSettings() {
		return operatorSettings;
	}

	public int getConvinenceFeeThresholdMinutes() {
		return convinenceFeeThresholdMinutes;
	}

	public String getOperatorId() {
		return operatorId;
	}

	public String getOperatorName() {
		return operatorName;
	}

	public String getCity() {
		return city;
	}

	public String getContactNumber() {
		return contactNumber;
	}

	public int getHasChildren() {
		return hasChildren;
	}

	/**
	 * Private, so getInfo is the only reader of the parsed rate.
	 */
	private PRate getRate() {
		return rate;
	}

    public int getEnablevalidation() {
        return enablevalidation;
    }

	public String getOccupancyInputMethodId() {
		return occupancyInputMethodId;
	}

	private void setOccupancyInputMethodId(String occupancyInputMethodId) {
		this.occupancyInputMethodId = occupancyInputMethodId;
	}

	public int getAvailableSpaces() {
		return availableSpaces;
	}

	private void setAvailableSpaces(int availableSpaces) {
		this.availableSpaces = availableSpaces;
	}

	public int getOccupiedSpaces() {
		return occupiedSpaces;
	}

	private void setOccupiedSpaces(int occupiedSpaces) {
		this.occupiedSpaces = occupiedSpaces;
	}

	public int getTotalSpaces() {
		return totalSpaces;
	}

	private void setTotalSpaces(int totalSpaces) {
		this.totalSpaces = totalSpaces;
	}

	public String getFreeFormInfo() {
		return freeFormInfo;
	}

	private void setFreeFormInfo(String freeFormInfo) {
		this.freeFormInfo = freeFormInfo;
	}

	public int getMobile() {
		return mobile;
	}

	private void setMobile(int mobile) {
		this.mobile = mobile;
	}

	public PermitOptions getPermitOptions() {
		return permitOptions;
	}

	public String getSMSOffersStatus() {
		return smsOffersEnabled;
	}

	public boolean getAlphanumericSpaces()
	{
		return alphanumericSpaces;
	}

	/**
	 * A non-static inner class, so each instance belongs to a PZone; the zone's constructor
	 * creates it only when nonstandard_attributes is present and not null.
	 */
	public class NonstandardAttributes {
		private String categoryName;
		private String message;
		private int overrideColor;

		NonstandardAttributes(JSONObject nonstandardAttributes) {
			categoryName = nonstandardAttributes.optString("category_name");
			message = nonstandardAttributes.optString("message");
			// The color text is converted to an int once here, and getOverrideColor returns that
			// stored result.
			overrideColor = ViewUtils.parseColor(nonstandardAttributes.optString("override_color"));
		}

		public String getCategoryName() {
			return categoryName;
		}

		public String getMessage() {
			return message;
		}

		public int getOverrideColor() {
			return overrideColor;
		}
	}

	public NonstandardAttributes getNonstandardAttributes() {
		return nonstandardAttributes;
	}

	public boolean isExtensionsEnabled() {
		return extensionsEnabled;
	}

	public boolean isSingleSpaceZone() {
		return isSingleSpaceZone;
	}

	public String getSingleSpaceNumber() {
		return singleSpaceNumber;
	}

	public List<AdditionalInfoItem> getAdditionalInfoItems() {
		return additionalInfoItems;
	}
}
