/*
 * Holds one operator's app settings: feature flags, payment and card options, URLs, currency, chat
 * keys and rules for which profile fields are shown or required. The JSON constructor reads each
 * key when it is present and otherwise falls back to a DEFAULT_ constant or a fixed value. The
 * no-argument constructor passes the constants to a private all-arguments constructor. No method
 * changes a field after construction; getters return the stored values, and
 * isOnlyOneValidPaymentMethod and isOnlyOneValidLoginMethod combine several flags into a count.
 * The inner Profile class turns a JSON string of field names into visible and required lists,
 * which show and requires then query.
 */
package com.veldavik.mobile.utils;

import com.github.underscore.$;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class POperatorSettings {
  /**
   * getZoneDisplayField can be compared against this value, but it is not the fallback: a missing
   * zonedisplayfield key gives DEFAULT_ZONE_DISPLAY, "number".
   */
  public static final String  NAME_ZONE_DISPLAY =  "name";
  /**
   * This is a value getRecentZonesType can be compared against; a missing recentzonestype key
   * gives DEFAULT_RECENT_ZONES_TYPE, "regular", instead.
   */
  public static final String NO_PARENT_RECENT_ZONES_TYPE =  "no_parent";
  private static final boolean DEFAULT_EMAIL_LOGIN_ENABLED  = true;
  private static final boolean DEFAULT_FB_LOGIN_ENABLED  = true;
  private static final boolean DEFAULT_PHONE_LOGIN_ENABLED  = true;
	/**
	 * Three billing defaults are -1 rather than 0. isOnlyOneValidPaymentMethod counts a method
	 * only when its value is above 0, so -1 and 0 both leave it out of the count.
	 */
	private static final int DEFAULT_ZONE_CASH_ENABLED = -1;
	private static final int DEFAULT_CARD_BILLING_ENABLED = -1;
	private static final int DEFAULT_VALIDATION_BILLING_ENABLED = -1;
	private static final boolean DEFAULT_VALIDATION_ENABLED  = true;
	private static final boolean DEFAULT_LICENSEPLATE_STATE_ENABLED  = true;
	private static final String DEFAULT_ZONE_DISPLAY = "number";
	private static final String DEFAULT_RECENT_ZONES_TYPE = "regular";
	private static final String DEFAULT_CURRENCY_CODE = "USD";
	private static final String DEFAULT_CURRENCY_SYMBOL = "$";
	private static final boolean DEFAULT_FINDPARKING_ENABLED  = true;
	private static final boolean DEFAULT_GET_DIRECTIONS_ENABLED  = true;
	private static final String DEFAULT_TERMS_URL = "http://operator.example/terms";
	private static final String DEFAULT_FAQ_URL = "http://operator.example/faq";
	private static final String DEFAULT_PRIVACY_URL = "http://operator.example/privacy-policy";
	private static final String DEFAULT_APP_STORE_URL = "market://details?id=com.veldavik.mobile";
	/**
	 * Kept as an opaque string; nothing in this class parses or compares versions.
	 */
	private static final String DEFAULT_MINIMUM_VERSION = "1,0,0";
	private static final int DEFAULT_REMINDER_IN_MINUTES  = 5;
	private static final String DEFAULT_HELP_NUMBER = "+15555550100";
	private static final int DEFAULT_CALL_ENABLED  = 1;
	/**
	 * With this empty default, getAcceptedCardTypes returns a one-element array holding "", not an
	 * empty array, because String.split keeps a lone empty token.
	 */
	private static final String DEFAULT_ACCEPTED_CARD_TYPES  = "";
	private static final int DEFAULT_PAYPAL_ENABLED  = 1;
	private static final boolean DEFAULT_PARKING_ENABLED  = true;
	private static final String DEFAULT_COUNTRIES_IN_LPN_ENTRY_STATESELECT  = "US";
	private static final String DEFAULT_COUNTRIES_STATE_SELECTOR  = "US";
	private static final boolean DEFAULT_BLUETOOTH_SESSION_ENABLED  = false;
	private static final int DEFAULT_FAMILY_ENABLED  = 0;
	private static final int DEFAULT_ZIP_ENABLED  = 1;
	private static final int DEFAULT_NAMEENABLED  = 0;
	private static final int DEFAULT_EMAILENABLED  = 0;
	private static final int DEFAULT_CVV_ENABLED  = 1;
	/**
	 * Parsed by Profile. With this default, show("firstname") is true, requires("emailaddress") is
	 * true, and requires("lastname") is false because lastname is visible but not listed as
	 * required.
	 */
	private static final String DEFAULT_PROFILE_SETTINGS  = "{\"visible\":[\"firstname\",\"lastname\",\"emailaddress\"],\"required\":[\"emailaddress\"]}";

	/**
	 * A null default carries through to getDefaultState, and the JSON path also yields null when
	 * default_state is missing, so callers must handle null.
	 */
	private static final String DEFAULT_STATE  = null;
	private static final int DEFAULT_CHAT_ENABLED  = 0; //no chat feature
	private static final String DEFAULT_PUBNUB_PUBLISHKEY  = "YOUR_PUBNUB_PUBLISH_KEY";
	private static final String DEFAULT_PUBNUB_SUBSCRIBEKEY  = "YOUR_PUBNUB_SUBSCRIBE_KEY";
	private static final String DEFAULT_CHAT_SUPPORT_CHANNEL  = "pp_chatsupport";
	private static final int DEFAULT_CHAT_SUPPORT_NORESPONSE_TIMEOUT_SECS = 300; // no response until  5 minutes
	private static final boolean DEFAULT_ALWAYS_PLAY_REMINDER_SOUND  = false; // Never
	private static final int DEFAULT_SINGLE_RATE_FORWARD_ENABLED  = 1; // Forward Funding Source for Single Rate Enabled
  private static final boolean DEFAULT_MAP_GROUPING_ENABLED  = true;
  private static final boolean DEFAULT_HIDE_ZONE_INFO_OPTIONS  = false;
  private static final boolean DEFAULT_WALLET_FUNDING_CC_ENABLED  = false;
  private static final boolean DEFAULT_WALLET_FUNDING_PAYPAL_ENABLED  = false;
	private static final int DEFAULT_VALIDATION_MERCHANT_LIST_ENABLED  = 0; //validation merchant list  disabled
  private static final boolean DEFAULT_PARKING_APP_CITATION_PAYMENT_ENABLED  = false;
  private static final int DEFAULT_WHITELABEL_ZONECASH_ONLY_PAYMENT_METHOD  = 0;
  private static final int DEFAULT_WHITELABEL_ZONECASH_ONLY_SIGNUP  = 0;
  private static final int DEFAULT_WHITELABEL_DISABLE_CARD_FRIENDLY_NAME  = 0;
  private static final boolean DEFAULT_ZONE_SEARCH_FOCUS_ON_MAP  = false;
  private static final boolean DEFAULT_FAST_PASS_ENABLED  = false;
	private static final int DEFAULT_CARD_SCAN_ENABLED  = 1;
  private static final int DEFAULT_SAVE_CARD_ENABLED  = 1;
  private static final boolean DEFAULT_SHOW_POWERED_BY_PASSPORT_LOGO  = true;
  private static final int DEFAULT_RECENT_ZONES_LIMIT  = 0;
  private static final boolean DEFAULT_ZONE_ENTRY_ALTERNATIVE_IMAGE_PERSISTENT  = false;
	private static final boolean DEFAULT_LPN_HELP_OVERLAY_ENABLED  = false;
  private static final boolean DEFAULT_ALPHANUMERIC_ZONES  = false;
  private static final boolean DEFAULT_GATED_PARKONECT = false;

  private static final int DEFAULT_ZONE_INFO_BUTTON_SHOULD_LAUNCH_ACTIVITY  = 0;

	private static final boolean DEFAULT_VEHICLES_ENABLED  = true;

  /**
   * Integer settings are copied as received, with no range check. Their meaning depends on how
   * callers compare them, for example the above-zero test in isOnlyOneValidPaymentMethod.
   */
  private int zonecashEnabled;
  private int cardBillingEnabled;
  private int validationBillingEnabled;
  private boolean validationEnabled;
  private boolean fbLoginEnabled;
  private boolean phoneLoginEnabled;
  private boolean emailLoginEnabled;
  private String currencyCode;
  private boolean licenseStateEnabled;
  private String zoneDisplayField;
  private String recentZonesType;
  private String currencySymbol;
  private boolean findParkingEnabled;
  private boolean getDirectionsEnabled;
  // URLS
  private String termsURL;
  private String faqURL;
  private String privacyURL;
  private String acceptedCardTypes;
  private String helpnumber;
  private String androidAppStoreURL;
  private String minimumVersion;
  private int paypalEnabled;
  private int chatEnabled;
  private String chatSupportChannel;
  private String pubnubPublishKey;
  private String pubnubSubscribeKey;
  private int chatSupportNoResponseTimeoutInSecs;
  private int callEnabled;
  private boolean parkingEnabled;
  private boolean bluetoothSessionEnabled;
  private String countriesStateSelector;
  /**
   * The class is non-static, so each Profile is tied to the POperatorSettings instance that built
   * it and can only be created through one.
   */
  public class Profile {
    /**
     * Both lists are filled only in the constructor. They keep the JSON order and any duplicates.
     */
    private final ArrayList<String> visible = new ArrayList<>();
    private final ArrayList<String> required = new ArrayList<>();

    //parse JSON
    public Profile(String settings) {
      // For null, the text "null" in any letter case with surrounding spaces, or a blank string,
      // both lists stay empty, so show and requires return false for every name.
      if (settings == null || settings.trim().toLowerCase().equals("null") || settings.trim().isEmpty())
      return;
      try {
        // Malformed text makes JSONObject throw here, and the catch below handles it. Nothing is
        // added to either list in that case.
        JSONObject jsonSettings = new JSONObject(settings);
        if (jsonSettings.has("visible")) {
          JSONArray jsonVisible = jsonSettings.getJSONArray("visible");
          for (int i = 0; i < jsonVisible.length(); i++) {
            // Each element is stored through toString, so a numeric entry such as 5 becomes the
            // name "5".
            visible.add(jsonVisible.get(i).toString());
          }
        }
        if (jsonSettings.has("required")) {
          JSONArray jsonRequired = jsonSettings.getJSONArray("required");
          for (int i = 0; i < jsonRequired.length(); i++) {
            required.add(jsonRequired.get(i).toString());
          }
        }
      } catch (JSONException e) {
        // The exception is logged, not rethrown, so parsing stops where it failed and entries
        // added before that remain. For example, a valid visible array followed by a required
        // value that is not an array keeps the visible names and leaves required empty.
        e.printStackTrace();
        PLog.i("exception in creating profile object in POperatorSettings");
        PLog.i(e.getMessage());
      }


    }
    public boolean show(String fieldName){
      // This is an exact, case-sensitive match against the visible names.
      return visible.contains(fieldName);
    }
    public boolean requires(String fieldName){

      // A name counts as required only when it is also visible. A name listed only under required
      // therefore gives false here, and show also returns false for it.
      return show(fieldName) && required.contains(fieldName);
    }
  }
  /**
   * The field is null only when the JSON constructor receives a null object. Every other path
   * builds a Profile, possibly an empty one.
   */
  private Profile profile;
  private int zipEnabled;
  private int cvvEnabled;
  private String defaultState;
  private boolean mapGroupingEnabled;
  private boolean hideZoneInfoOptionsEnabled;
  private int validationMerchantListEnabled;
  private int whitelabelZonecashOnlyPaymentMethod;
  private int whitelabelDisableCardFriendlyName;
  private boolean alwaysPlayReminderSound;
  private boolean walletFundingCCEnabled;
  private boolean walletFundingPaypalEnabled;
  private boolean parkingAppCitationPaymentEnabled;
  private boolean zoneSearchFocusOnMap;
  private boolean fastPassEnabled;
  private int singleRateForwardEnabled;
  private boolean showPoweredByPassportLogo;
  private int recentZonesLimit;
  private boolean zoneEntryAlternativeImagePersistent;
	private boolean lpnHelpOverlayEnabled;
  private boolean alphanumericZones;
  private int cardHolderNameEnabled;
  private int cardHolderEmailEnabled;
  private int reminderTimeInMinutes;
  private int familyAccountBillingEnabled;
	private int saveCardEnabled;
  private int cardScanEnabled;
  private int zoneInfoButtonShouldLaunchActivity;
  private boolean vehiclesEnabled;
  private int whitelabelZonecashOnlySignup;
  /**
   * Only the JSON constructor assigns this. The no-argument path leaves the Java default, false.
   */
  private boolean smsOffersEnabled;
  /**
   * Derived from whether the gated_parking object has entries, not read from a 0/1 flag.
   */
  private boolean gatedParkingEnabled;


  /**
   * The constants are passed by position. Many neighbouring parameters share the same type, so a
   * reordering here or in the private constructor would still compile while putting values into
   * the wrong fields.
   */
  public POperatorSettings() {
    this(DEFAULT_ZONE_CASH_ENABLED,
        DEFAULT_CARD_BILLING_ENABLED,
        DEFAULT_VALIDATION_BILLING_ENABLED,
        DEFAULT_VALIDATION_ENABLED,
        DEFAULT_FB_LOGIN_ENABLED,
        DEFAULT_PHONE_LOGIN_ENABLED,
        DEFAULT_EMAIL_LOGIN_ENABLED,
        DEFAULT_CURRENCY_CODE,
        DEFAULT_LICENSEPLATE_STATE_ENABLED,
        DEFAULT_ZONE_DISPLAY,
        DEFAULT_RECENT_ZONES_TYPE,
        DEFAULT_FINDPARKING_ENABLED,
        DEFAULT_GET_DIRECTIONS_ENABLED,
        DEFAULT_TERMS_URL,
        DEFAULT_FAQ_URL,
        DEFAULT_PRIVACY_URL,
        DEFAULT_ACCEPTED_CARD_TYPES,
        DEFAULT_HELP_NUMBER,
        DEFAULT_APP_STORE_URL,
        DEFAULT_MINIMUM_VERSION,
        DEFAULT_PAYPAL_ENABLED,
        DEFAULT_PARKING_ENABLED,
        DEFAULT_COUNTRIES_IN_LPN_ENTRY_STATESELECT,
        DEFAULT_BLUETOOTH_SESSION_ENABLED,
        DEFAULT_PROFILE_SETTINGS,
        DEFAULT_ZIP_ENABLED,
        DEFAULT_CVV_ENABLED,
        DEFAULT_STATE,
        DEFAULT_MAP_GROUPING_ENABLED,
        DEFAULT_HIDE_ZONE_INFO_OPTIONS,
        DEFAULT_VALIDATION_MERCHANT_LIST_ENABLED,
				DEFAULT_WHITELABEL_ZONECASH_ONLY_PAYMENT_METHOD,
				DEFAULT_WHITELABEL_DISABLE_CARD_FRIENDLY_NAME,
				DEFAULT_CHAT_ENABLED,
				DEFAULT_CHAT_SUPPORT_CHANNEL,
				DEFAULT_PUBNUB_PUBLISHKEY,
				DEFAULT_PUBNUB_SUBSCRIBEKEY,
				DEFAULT_CHAT_SUPPORT_NORESPONSE_TIMEOUT_SECS,
				DEFAULT_ALWAYS_PLAY_REMINDER_SOUND,
				DEFAULT_SINGLE_RATE_FORWARD_ENABLED,
				DEFAULT_CALL_ENABLED,
        DEFAULT_WALLET_FUNDING_CC_ENABLED,
        DEFAULT_WALLET_FUNDING_PAYPAL_ENABLED,
				DEFAULT_PARKING_APP_CITATION_PAYMENT_ENABLED,
				DEFAULT_ZONE_SEARCH_FOCUS_ON_MAP,
				DEFAULT_FAST_PASS_ENABLED,
				DEFAULT_SHOW_POWERED_BY_PASSPORT_LOGO,
				DEFAULT_RECENT_ZONES_LIMIT,
				DEFAULT_ZONE_ENTRY_ALTERNATIVE_IMAGE_PERSISTENT,
        DEFAULT_ALPHANUMERIC_ZONES,
        DEFAULT_NAMEENABLED,
        DEFAULT_EMAILENABLED);
  }

	/**
	 * Throws JSONException when a key is present but its value cannot be converted by getInt,
	 * getString or getJSONArray-style accessors. No field after the failing key is assigned.
	 */
	public POperatorSettings(JSONObject jsonObj) throws JSONException {
		// A null object returns at once and leaves every field at its Java default (0, false,
		// null), including a null profile.
		if (jsonObj == null) return ;
		// Integer keys use a has-then-get pattern, so a missing key takes the matching default
		// while a present key is used as is, even 0 or a negative number.
		this.zonecashEnabled = jsonObj.has("zonecashenabled") ? jsonObj.getInt("zonecashenabled") : DEFAULT_ZONE_CASH_ENABLED;
		this.cardBillingEnabled = jsonObj.has("cardbillingenabled") ? jsonObj.getInt("cardbillingenabled") : DEFAULT_CARD_BILLING_ENABLED;
		this.validationBillingEnabled = jsonObj.has("validationbillingenabled") ? jsonObj.getInt("validationbillingenabled") : DEFAULT_VALIDATION_BILLING_ENABLED;
		// Default-on flags: a missing key gives true, and a present key gives true only for
		// exactly 1. For example, 0 or 2 gives false.
		this.validationEnabled = !jsonObj.has("validationenabled") || jsonObj.getInt("validationenabled") == 1;
		this.fbLoginEnabled = !jsonObj.has("fbloginenabled") || jsonObj.getInt("fbloginenabled") == 1;
		this.phoneLoginEnabled = !jsonObj.has("phoneloginenabled") || jsonObj.getInt("phoneloginenabled") == 1;
		this.emailLoginEnabled = !jsonObj.has("emailloginenabled") || jsonObj.getInt("emailloginenabled") == 1;
		// Unlike the no-argument path, this one sets currencySymbol, falling back to "$".
		this.currencySymbol = jsonObj.has("currency_symbol") ? jsonObj .getString("currency_symbol") : DEFAULT_CURRENCY_SYMBOL;
		this.currencyCode = jsonObj.has("currency_iso_code") ? jsonObj .getString("currency_iso_code") : DEFAULT_CURRENCY_CODE;
		this.licenseStateEnabled = !jsonObj.has("licenseplatestateenabled") || jsonObj.getInt("licenseplatestateenabled") == 1;
    this.zoneDisplayField = jsonObj.has("zonedisplayfield")?  jsonObj.getString("zonedisplayfield") : DEFAULT_ZONE_DISPLAY;
		this.recentZonesType = jsonObj.has("recentzonestype") ? jsonObj.getString("recentzonestype") : DEFAULT_RECENT_ZONES_TYPE;
    this.findParkingEnabled = !jsonObj.has("mobilefindparkingenabled") || jsonObj.getInt("mobilefindparkingenabled") == 1;
    this.getDirectionsEnabled = !jsonObj.has("getdirectionsenabled") || jsonObj.getInt("getdirectionsenabled") == 1;
    this.termsURL = jsonObj.has("termsurl") ? jsonObj.getString("termsurl") : DEFAULT_TERMS_URL;
    this.faqURL = jsonObj.has("faqurl") ? jsonObj.getString("faqurl") : DEFAULT_FAQ_URL;
    this.privacyURL = jsonObj.has("privacyurl") ? jsonObj.getString("privacyurl") : DEFAULT_PRIVACY_URL;
    this.androidAppStoreURL = jsonObj.has("androidappstoreurl") ? jsonObj.getString("androidappstoreurl") : DEFAULT_APP_STORE_URL;
		// A missing key gives 5 minutes. The value is not checked, so 0 or a negative number is
		// stored as sent.
		this.reminderTimeInMinutes = jsonObj.has("reminderinminutes") ? jsonObj.getInt("reminderinminutes") : DEFAULT_REMINDER_IN_MINUTES;
    this.acceptedCardTypes = jsonObj.has("acceptedcardtypes") ? jsonObj.getString("acceptedcardtypes") : DEFAULT_ACCEPTED_CARD_TYPES;
    this.helpnumber = jsonObj.has("helpnumber") ? jsonObj.getString("helpnumber") : DEFAULT_HELP_NUMBER;
    this.minimumVersion =jsonObj.has("android_minversion") ? jsonObj.getString("android_minversion") : DEFAULT_MINIMUM_VERSION;
		this.callEnabled = jsonObj.has("enable_call_support") ? jsonObj.getInt("enable_call_support") : DEFAULT_CALL_ENABLED ;
		this.paypalEnabled = jsonObj.has("paypalenabled") ? jsonObj.getInt("paypalenabled") : DEFAULT_PAYPAL_ENABLED ;
		this.familyAccountBillingEnabled = jsonObj.has("familyaccountbillingenabled") ? jsonObj.getInt("familyaccountbillingenabled") : DEFAULT_FAMILY_ENABLED ;
		this.zipEnabled = jsonObj.has("mobilepay_zipenabled") ? jsonObj.getInt("mobilepay_zipenabled") : DEFAULT_ZIP_ENABLED ;
		// Both cardholder settings fall back to a literal 0, the same value the no-argument path
		// passes through DEFAULT_NAMEENABLED and DEFAULT_EMAILENABLED.
		this.cardHolderNameEnabled = jsonObj.has("whitelabel_cardholder_name_enabled") ? jsonObj.getInt("whitelabel_cardholder_name_enabled") : 0;
		this.cardHolderEmailEnabled = jsonObj.has("whitelabel_cardholder_email_enabled") ? jsonObj.getInt("whitelabel_cardholder_email_enabled") : 0;
		this.cvvEnabled = jsonObj.has("mobilepay_cvvenabled") ? jsonObj.getInt("mobilepay_cvvenabled") : DEFAULT_CVV_ENABLED ;
		this.saveCardEnabled = jsonObj.has("mobilepay_savecard") ? jsonObj.getInt("mobilepay_savecard") : DEFAULT_SAVE_CARD_ENABLED ;
		this.cardScanEnabled = jsonObj.has("card_scan_enabled") ? jsonObj.getInt("card_scan_enabled") : DEFAULT_CARD_SCAN_ENABLED;
		this.zoneInfoButtonShouldLaunchActivity = jsonObj.has("zone_info_button_should_launch_activity") ? jsonObj.getInt("zone_info_button_should_launch_activity") : DEFAULT_ZONE_INFO_BUTTON_SHOULD_LAUNCH_ACTIVITY ;
		this.vehiclesEnabled = !jsonObj.has("vehicles_enabled") || jsonObj.getInt("vehicles_enabled") == 1 ;
    this.whitelabelZonecashOnlySignup = jsonObj.has("whitelabel_zonecash_only_signup") ? jsonObj.getInt("whitelabel_zonecash_only_signup") : DEFAULT_WHITELABEL_ZONECASH_ONLY_SIGNUP;
    this.whitelabelZonecashOnlyPaymentMethod = jsonObj.has("whitelabel_zonecash_only_payment_method") ? jsonObj.getInt("whitelabel_zonecash_only_payment_method") : DEFAULT_WHITELABEL_ZONECASH_ONLY_PAYMENT_METHOD;
    this.whitelabelDisableCardFriendlyName = jsonObj.has("whitelabel_disable_card_friendly_name") ? jsonObj.getInt("whitelabel_disable_card_friendly_name") : DEFAULT_WHITELABEL_DISABLE_CARD_FRIENDLY_NAME;
		this.parkingEnabled = !jsonObj.has("parking_enabled") || jsonObj.getInt("parking_enabled") == 1 ;
		// This key is camel-cased unlike its neighbours, and JSON keys are case-sensitive, so it
		// must be spelled exactly as written here.
		this.countriesStateSelector = jsonObj.has("countriesInLPNentryStateSelect") ? jsonObj.getString("countriesInLPNentryStateSelect") : DEFAULT_COUNTRIES_STATE_SELECTOR;
		// profileSettings is read as a string holding JSON, not as a nested object, and Profile
		// parses it in a second step.
		if (jsonObj.has("profileSettings")) {
      String profileSettingsJSON = jsonObj.getString("profileSettings");
      // unescape quotes sent as \" so the settings parse as JSON
      profileSettingsJSON = profileSettingsJSON.replace("\\\"", "\"");
      this.profile = new Profile(profileSettingsJSON);
    } else {
      // An empty string yields a Profile with empty lists, so getProfile is non-null after this
      // constructor even when the key is absent.
      this.profile = new Profile("");
    }

		// Default-off flags use the opposite pattern: a missing key gives false, and only a
		// present value of exactly 1 gives true.
		this.smsOffersEnabled = jsonObj.has("smsoffersenabled") && jsonObj.getInt("smsoffersenabled") == 1;
		this.defaultState = jsonObj.has("default_state") ? jsonObj.getString("default_state") : DEFAULT_STATE;
		this.lpnHelpOverlayEnabled = jsonObj.has("lpn_help_overlay_enabled") && jsonObj.getInt("lpn_help_overlay_enabled") == 1;
    this.mapGroupingEnabled = !jsonObj.has("findparking_map_grouping") || jsonObj.getInt("findparking_map_grouping") == 1;
    this.hideZoneInfoOptionsEnabled = jsonObj.has("hide_zone_info_options") && jsonObj.getInt("hide_zone_info_options") == 1;
    this.validationMerchantListEnabled = jsonObj.has("validation_merchant_list_enabled") ? jsonObj.getInt("validation_merchant_list_enabled") : DEFAULT_VALIDATION_MERCHANT_LIST_ENABLED;
		this.chatEnabled = jsonObj.has("chatenabled") ? jsonObj.getInt("chatenabled") : DEFAULT_CHAT_ENABLED;
		this.chatSupportChannel = jsonObj.has("chatsupport_default_channel") ? jsonObj.getString("chatsupport_default_channel") : DEFAULT_CHAT_SUPPORT_CHANNEL;
		this.pubnubPublishKey = jsonObj.has("pubnub_publishkey") ? jsonObj.getString("pubnub_publishkey") : DEFAULT_PUBNUB_PUBLISHKEY;
		this.pubnubSubscribeKey = jsonObj.has("pubnub_subscribekey") ? jsonObj.getString("pubnub_subscribekey") : DEFAULT_PUBNUB_SUBSCRIBEKEY;
		this.chatSupportNoResponseTimeoutInSecs = jsonObj.has("chat_support_noresponse_timeout_in_secs") ? jsonObj.getInt("chat_support_noresponse_timeout_in_secs") : DEFAULT_CHAT_SUPPORT_NORESPONSE_TIMEOUT_SECS;
		this.alwaysPlayReminderSound = jsonObj.has("always_play_reminder_sound") && jsonObj.getInt("always_play_reminder_sound") == 1;
    this.singleRateForwardEnabled = jsonObj.has("enable_forward_for_single_rate") ? jsonObj.getInt("enable_forward_for_single_rate") : DEFAULT_SINGLE_RATE_FORWARD_ENABLED;
		this.walletFundingCCEnabled = jsonObj.has("walletfundingccenabled") && jsonObj.getInt("walletfundingccenabled") == 1;
		this.walletFundingPaypalEnabled = jsonObj.has("walletfundingpaypalenabled") && jsonObj.getInt("walletfundingpaypalenabled") == 1;
		this.parkingAppCitationPaymentEnabled = jsonObj.has("parking_app_citation_payments_enabled") && jsonObj.getInt("parking_app_citation_payments_enabled") == 1;
		this.zoneSearchFocusOnMap = jsonObj.has("zonesearchfocusonmap") && jsonObj.getInt("zonesearchfocusonmap") == 1;
    this.fastPassEnabled = jsonObj.has("fast_pass_enabled") && jsonObj.getInt("fast_pass_enabled") == 1;
    this.showPoweredByPassportLogo = !jsonObj.has("showpoweredbypassportlogo") || jsonObj.getInt("showpoweredbypassportlogo") == 1;
		// A missing key gives 0. The value is stored without clamping.
		this.recentZonesLimit = jsonObj.has("recent_zones_limit") ? jsonObj.getInt("recent_zones_limit") : DEFAULT_RECENT_ZONES_LIMIT;
		this.zoneEntryAlternativeImagePersistent = jsonObj.has("zone_entry_alternative_image_persistent") && jsonObj.getInt("zone_entry_alternative_image_persistent") == 1;
    // Unlike the other flags, any non-zero value counts here. For example, 2 or -1 gives true,
    // while the same 2 under validationenabled gives false.
    this.alphanumericZones = jsonObj.has("alphanumeric_zones") && jsonObj.getInt("alphanumeric_zones") != 0;
    if (jsonObj.has("gated_parking")) {
      // optJSONObject returns null when the value is a string, number or array rather than an
      // object, which leads to false below.
      JSONObject gated_parking = jsonObj.optJSONObject("gated_parking");
      if (gated_parking == null) {
        this.gatedParkingEnabled = false;
      } else {
        // Any object with at least one key enables the feature, whatever it contains. An empty
        // object {} disables it.
        this.gatedParkingEnabled = gated_parking.length() != 0;
      }
    } else {
      this.gatedParkingEnabled = false;
    }
	}

  /**
   * Being private, this constructor is reachable only from this class, where the no-argument
   * constructor is its one caller. Its parameter order must match that call exactly.
   */
  private POperatorSettings(
      int zoneCashEnabled,
      int cardBillingEnabled,
      int validationBillingEnabled,
      boolean validationEnabled,
      boolean fbLoginEnabled,
      boolean phoneLoginEnabled,
      boolean emailLoginEnabled,
      String currencyCode,
      boolean licenseStateEnabled,
      String zoneDisplayField,
      String recentZonesType,
      boolean findParkingEnabled,
      boolean getDirectionsEnabled,
      String termsURL,
      String faqURL,
      String privacyURL,
      String acceptedcardtypes,
      String helpnumber,
      String androidAppStoreURL,
      String minimumVersion,
      int paypalEnabled,
      boolean parkingEnabled,
      String countriesStateSelector,
      boolean bluetoothSessionEnabled,
      String defaultProfileSettings,
      int mobile_zipenabled,
      int mobile_cvvenabled,
      String defaultstate,
      boolean mapgroupingenabled,
      boolean hidezoneinfooptions,
      int validationMerchantListEnabled,
      int whitelabelZonecashOnlyPaymentMethod,
      int whitelabelDisableCardFriendlyName,
      int chatEnabled,
      String chatSupportDefaultChannel,
      String default_pubnub_publishkey,
      String default_pubnub_subscribekey,
      int default_chat_support_noresponse_timeout_secs,
      boolean alwaysPlayReminderSound,
      int singleRateForwardEnabled,
      int call_enabled,
      boolean walletFundingCCEnabled,
      boolean walletFundingPaypalEnabled,
      boolean parkingAppCitationPaymentEnabled,
			boolean zoneSearchFocusOnMap,
      boolean fastPassEnabled,
      boolean showPoweredByPassportLogo,
      int recentZonesLimit,
			boolean zoneEntryAlternativeImagePersistent,
      boolean alphanumericZones,
      int mobilepay_nameenabled,
      int mobilepay_emailenabled
  ) {
    this.zonecashEnabled = zoneCashEnabled;
    this.cardBillingEnabled = cardBillingEnabled;
    this.validationBillingEnabled = validationBillingEnabled;
    this.validationEnabled = validationEnabled;
    this.fbLoginEnabled = fbLoginEnabled;
    this.phoneLoginEnabled = phoneLoginEnabled;
    this.emailLoginEnabled = emailLoginEnabled;
    this.currencyCode = currencyCode;
    this.licenseStateEnabled = licenseStateEnabled;
    this.zoneDisplayField = zoneDisplayField;
    this.recentZonesType = recentZonesType;
    this.findParkingEnabled = findParkingEnabled;
    this.getDirectionsEnabled = getDirectionsEnabled;
    this.termsURL = termsURL;
    this.faqURL = faqURL;
    this.privacyURL = privacyURL;
    this.acceptedCardTypes  = acceptedcardtypes;
    this.helpnumber = helpnumber;
    this.androidAppStoreURL  = androidAppStoreURL;
    this.minimumVersion = minimumVersion;
    this.paypalEnabled = paypalEnabled;
    this.chatEnabled = chatEnabled;
    this.chatSupportChannel = chatSupportDefaultChannel;
    this.pubnubPublishKey = default_pubnub_publishkey;
    this.pubnubSubscribeKey = default_pubnub_subscribekey;
    this.chatSupportNoResponseTimeoutInSecs = default_chat_support_noresponse_timeout_secs;
    this.callEnabled = call_enabled;
    this.parkingEnabled = parkingEnabled;
    this.bluetoothSessionEnabled = bluetoothSessionEnabled;
    this.countriesStateSelector = countriesStateSelector;
    // The profile string goes through the same Profile parsing, so the null, blank and malformed
    // cases behave as described there.
    this.profile = new Profile(defaultProfileSettings);
    this.zipEnabled = mobile_zipenabled;
    this.cvvEnabled = mobile_cvvenabled;
    this.defaultState = defaultstate;
    this.mapGroupingEnabled = mapgroupingenabled;
    this.hideZoneInfoOptionsEnabled = hidezoneinfooptions;
    this.validationMerchantListEnabled = validationMerchantListEnabled;
    this.whitelabelZonecashOnlyPaymentMethod = whitelabelZonecashOnlyPaymentMethod;
    this.whitelabelDisableCardFriendlyName = whitelabelDisableCardFriendlyName;
    this.alwaysPlayReminderSound = alwaysPlayReminderSound;
    this.walletFundingCCEnabled = walletFundingCCEnabled;
    this.walletFundingPaypalEnabled = walletFundingPaypalEnabled;
    this.parkingAppCitationPaymentEnabled = parkingAppCitationPaymentEnabled;
    this.zoneSearchFocusOnMap = zoneSearchFocusOnMap;
    this.fastPassEnabled = fastPassEnabled;
    this.singleRateForwardEnabled = singleRateForwardEnabled;
    this.showPoweredByPassportLogo = showPoweredByPassportLogo;
    this.recentZonesLimit = recentZonesLimit;
		this.zoneEntryAlternativeImagePersistent = zoneEntryAlternativeImagePersistent;
    this.alphanumericZones = alphanumericZones;
    this.cardHolderNameEnabled = mobilepay_nameenabled;
    this.cardHolderEmailEnabled = mobilepay_emailenabled;
  }

  /**
   * Counts five payment methods that could be offered and reports whether exactly one applies. The
   * two wallet-funding booleans are parameters that shadow the fields of the same name, so the
   * caller's values are used, not the stored ones.
   */
  public boolean isOnlyOneValidPaymentMethod(int validZoneCashOffers, boolean applicationZCPurchase, boolean applicationZCSourcePurchase, boolean walletFundingCCEnabled, boolean walletFundingPaypalEnabled) {
    // Let A mean applicationZCPurchase or applicationZCSourcePurchase. The card term counts 1 when
    // A is true and walletFundingCCEnabled is true, or when A is false and cardBillingEnabled is
    // above 0.
    int validPaymentMethodsCount =
            ((applicationZCPurchase || applicationZCSourcePurchase || this.cardBillingEnabled > 0) && !(!walletFundingCCEnabled && (applicationZCPurchase || applicationZCSourcePurchase)) ? 1 : 0) + // for card billing
            ((this.zonecashEnabled > 0 && validZoneCashOffers >= 1 && !applicationZCPurchase && !applicationZCSourcePurchase) ? 1 : 0) + // for ZoneCash
            ((this.familyAccountBillingEnabled > 0 && Session.getCurrentFamilyCount() > 0) ? 1 : 0) + // for family billing account
            ((this.validationBillingEnabled > 0 && !applicationZCPurchase && !applicationZCSourcePurchase) ? 1 : 0) + // for validation
            ((applicationZCPurchase || applicationZCSourcePurchase || this.paypalEnabled > 0) && !(!walletFundingPaypalEnabled && (applicationZCPurchase || applicationZCSourcePurchase)) ? 1 : 0); //for paypal
    // Zero methods also returns false. For example, with A false, card 1, ZoneCash enabled but no
    // offers, no family, validation -1 and PayPal 0, the count is 1 and the result is true.
    return validPaymentMethodsCount == 1;
  }

  public String[] getAcceptedCardTypes() {
    // Splits on bare commas with no trimming, so "VISA, MC" gives "VISA" and " MC" with a leading
    // space.
    return this.acceptedCardTypes.split(",");
  }

	public boolean isOnlyOneValidLoginMethod(){
		// The list holds exactly three flags: phone, email and Facebook login.
		List<Boolean> options = Arrays.asList(this.isPhoneLoginEnabled(),
				this.isEmailLoginEnabled(),
				this.isFbLoginEnabled());
		// Keeps only the true flags and checks that exactly one remains. When all three keys are
		// missing from the JSON, every flag defaults to true, the count is 3 and the result is
		// false.
		return 1 == $.size($.filter(options, (login) -> login));
	}

  /**
   * The value comes from the non-zero test in the JSON constructor. It is not set on the
   * no-argument path, so there it stays false.
   */
  public boolean getAlphanumericZones (){
    return this.alphanumericZones;
  }

	public boolean getAlwaysPlayReminderSound (){
		return this.alwaysPlayReminderSound;
	}

	/**
	 * A missing vehicles_enabled key gives true in the JSON path. The no-argument path does not
	 * set this field, so it stays false there.
	 */
	public boolean getVehiclesEnabled(){
		return this.vehiclesEnabled;
	}

  public boolean isBluetoothSessionEnabled() {
    return this.bluetoothSessionEnabled;
  }

  public boolean isEmailLoginEnabled(){
		return this.emailLoginEnabled;
	}

  public boolean isFastPassEnabled(){
    return this.fastPassEnabled;
  }

  public boolean isFbLoginEnabled() {
    return this.fbLoginEnabled;
  }

  public boolean isFindParkingEnabled() {
    return this.findParkingEnabled;
  }

	public boolean isGetDirectionsEnabled() {
		return this.getDirectionsEnabled;
	}

  /**
   * True only when gated_parking was a non-empty JSON object.
   */
  public boolean isGatedParkingEnabled() {
    return this.gatedParkingEnabled;
  }

	public boolean isHideZoneInfoOptionsEnabled() {
		return this.hideZoneInfoOptionsEnabled;
	}

	public boolean isLicenseStateEnabled() {
		return this.licenseStateEnabled;
	}

  public boolean isLpnHelpOverlayEnabled() {
    return this.lpnHelpOverlayEnabled;
  }

	public boolean isMapGroupingEnabled() {
		return this.mapGroupingEnabled;
	}

	public boolean isParkingAppCitationPaymentsEnabled () {
		return this.parkingAppCitationPaymentEnabled;
	}

  public boolean isParkingEnabled() {
		return this.parkingEnabled;
	}

  public boolean isPhoneLoginEnabled() {
    return this.phoneLoginEnabled;
  }

  public boolean isSMSOffersEnabled() {
    return this.smsOffersEnabled;
  }

  public boolean isValidationEnabled() {
    return this.validationEnabled;
  }

	public boolean isWalletFundingCCEnabled() {
		return this.walletFundingCCEnabled;
	}

	public boolean isWalletFundingPaypalEnabled() {
		return this.walletFundingPaypalEnabled;
	}

	public boolean isZoneEntryAlternativeImagePersistent() {
		return this.zoneEntryAlternativeImagePersistent;
	}

	public boolean isZoneSearchFocusOnMap () {
		return this.zoneSearchFocusOnMap;
	}

	/**
	 * A missing showpoweredbypassportlogo key gives true. Only exactly 1 keeps it true when the
	 * key is present.
	 */
	public boolean showPoweredByPassportLogo() {
    return this.showPoweredByPassportLogo;
  }

  /**
   * The raw integer is returned, so the -1 default is distinct from an explicit 0 here.
   */
  public int getCardBillingEnabled() {
		return this.cardBillingEnabled;
	}

	/**
	 * The JSON path falls back to 1.
	 */
	public int getCardScanEnabled(){
  	return cardScanEnabled;
	}

	/**
	 * This value is in seconds. The default of 300 applies on both construction paths.
	 */
	public int getChatSupportNoResponseTimeoutSecs(){
		return this.chatSupportNoResponseTimeoutInSecs;
	}

	/**
	 * The value is 1 by default on both paths.
	 */
	public int getCvvEnabled() {
		return this.cvvEnabled;
	}

  /**
   * The JSON path falls back to 0. isOnlyOneValidPaymentMethod also requires a non-zero family
   * count from Session before it counts this method.
   */
  public int getFamilyAccountEnabled() {
		return this.familyAccountBillingEnabled;
	}

	public int getPaypalEnabled() {
		return this.paypalEnabled;
	}

  public int getRecentZonesLimit() {
    return this.recentZonesLimit;
  }

  public int getReminderTimeInMinutes(){
  	return this.reminderTimeInMinutes;
	}

	public int getSaveCardEnabled(){
		return saveCardEnabled;
	}

	public int getSingleRateForwardEnabled() {
		return this.singleRateForwardEnabled;
	}

  public int getValidationBillingEnabled() {
		return this.validationBillingEnabled;
	}

	public int getValidationMerchantListEnabled() {
		return this.validationMerchantListEnabled;
	}

  public int getWhitelabelDisableCardFriendlyName() {
    return whitelabelDisableCardFriendlyName;
  }

  public int getWhitelabelZonecashOnlyPaymentMethod() {
    return whitelabelZonecashOnlyPaymentMethod;
  }

  public int getWhitelabelZonecashOnlySignup() { return whitelabelZonecashOnlySignup; }

	public int getZonecashEnabled() {
		return this.zonecashEnabled;
	}

	public int getZoneInfoButtonShouldLaunchActivity() {
		return this.zoneInfoButtonShouldLaunchActivity;
	}

  /**
   * Despite the is prefix, this and the following is-methods return the raw integer setting, not a
   * boolean. Call support falls back to 1.
   */
  public int isCallEnabled(){
		return this.callEnabled;
	}

  /**
   * This falls back to 0 on both paths.
   */
  public int isChatEnabled(){
		return this.chatEnabled;
	}

  /**
   * This falls back to 1 on both paths.
   */
  public int isZipEnabled(){
		return zipEnabled;
	}

  public int isCardHolderNameEnabled(){
		return cardHolderNameEnabled;
	}

  public int isCardHolderEmailEnabled(){
		return cardHolderEmailEnabled;
	}

  /**
   * This returns null only after the JSON constructor received a null object.
   */
  public Profile getProfile() {
		return this.profile;
	}

	public String getAndroidAppStoreURL(){
		return this.androidAppStoreURL;
	}

	public String getChatSupportDefaultChannel(){
		return this.chatSupportChannel;
	}

	public String getCountriesStateSelector(){
		return this.countriesStateSelector;
	}

	public String getCurrencyCode() {
		return this.currencyCode;
	}

  /**
   * The no-argument constructor has no parameter for the symbol, so only the JSON path supplies
   * its "$" fallback.
   */
  public String getCurrencySymbol(){
		return this.currencySymbol;
	}

  /**
   * This can be null on both paths when no default_state was sent.
   */
  public String getDefaultState(){
		return this.defaultState;
	}

  public String getFaqURL() {
    return this.faqURL;
  }

  public String getHelpnumber() {
    return this.helpnumber;
  }

	public String getMinimumVersion(){
		return this.minimumVersion;
	}

  public String getPrivacyURL() {
    return this.privacyURL;
  }

	/**
	 * Both keys are returned exactly as configured. Missing JSON keys fall back to the
	 * DEFAULT_PUBNUB_ constants.
	 */
	public String getPubnubPublishKey(){
		return this.pubnubPublishKey;
	}

	public String getPubnubSubscribeKey(){
		return this.pubnubSubscribeKey;
	}

	/**
	 * This can be compared with NO_PARENT_RECENT_ZONES_TYPE. The fallback value is "regular".
	 */
	public String getRecentZonesType() {
		return this.recentZonesType;
	}

  public String getTermsURL() {
    return this.termsURL;
  }

  /**
   * This can be compared with NAME_ZONE_DISPLAY. The fallback value is "number".
   */
  public String getZoneDisplayField() {
    return this.zoneDisplayField;
  }

}
