/*
 * Collects the app's calls to the parking server. It keeps the JSON field names and numeric status
 * codes used to read replies, picks base URLs for one of four server modes, and sends each request
 * through RestService. There are two calling styles. Callback methods go through getJSONWithPath,
 * which runs the request on a new thread, parses the reply and posts it to the main looper, where
 * each wrapper branches on the reply's status field. Methods that return PResponse run the request
 * on the caller's thread and mark only exceptions as FAILURE, so the server's status stays in the
 * reply for the caller to check. setServerMode must run before any request, because the URL fields
 * are assigned only there and in setCitationApiBase.
 */
package com.veldavik.mobile.server;

import static com.veldavik.mobile.server.PResponse.RequestStatus.FAILURE;
import static com.veldavik.mobile.server.PResponse.RequestStatus.SUCCESS;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.activity.NoConnectionActivity;
import com.veldavik.mobile.server.utils.JSONCallback;
import com.veldavik.mobile.server.utils.RestService;
import com.veldavik.mobile.utils.AdditionalInfoItemController;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.LocaleUtils;
import com.veldavik.mobile.utils.LoginUtils;
import com.veldavik.mobile.utils.PLog;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.SessionHelper;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.Utils;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.utils.Whitelabel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All request methods and URL fields are static, so callers use the class as a namespace. The
 * nested classes below only group constants. They are inner classes holding compile-time
 * constants, so callers write PRestService.JSONKeys.STATUS without creating an instance.
 */
@SuppressLint("SimpleDateFormat")
public class PRestService {
    /**
     * Card type names kept as strings, for comparing with card type text in the app. Values are
     * compared exactly, so the mixed case in AmericanExpress and Mastercard matters.
     */
    public class CardTypes {
        public static final String AMEX = "AmericanExpress";
        public static final String DISCOVER = "Discover";
        public static final String MASTERCARD = "Mastercard";
        public static final String VISA = "Visa";
    }

    /**
     * Mixed app constants. The billing types are strings while the offer types are ints, so
     * compare each one with a value of the same type: a billing type against a string field, an
     * offer type against an int.
     */
    public class Constants {
        public static final String APPNAME = "mobilepayandroid";
        public static final String BILLING_TYPE_CB = "4";
        public static final String BILLING_TYPE_CC = "1";
        public static final String BILLING_TYPE_PAYPAL = "5";
        public static final String BILLING_TYPE_VALIDATION = "3";
        public static final String BILLING_TYPE_ZONE_CASH = "2";
        public static final int OFFER_TYPE_DISCOUNT = 2;
        public static final int OFFER_TYPE_SIMPLE = 1;
        public static final String OSNAME = "android";
        public static final int PARKER_HISTORY_ITEMS_LIMIT = 10;
        /**
         * 300000 milliseconds is 300 seconds, which is five minutes.
         */
        public static final int REMINDER_TIME_IN_MILLISECONDS = 300000;
        public static final String TAG = "PassportMobile";
        public static final String ZONE_CASH_HISTORY_TYPE_PURCHASE = "purchase";
        public static final String ZONE_CASH_HISTORY_TYPE_USAGE = "usage";
    }

    /**
     * Field names read from or sent in the server's JSON. Several constants share one value:
     * EMAILADDRESS and EMAIL_ADDRESS; STATE, STATE_ABBREVIATION and MAILING_ADDRESS_STATE_ABBR;
     * CITY and MAILING_ADDRESS_CITY; ID and VEHICLE_ID; NAME, OFFER_NAME, VEHICLE_NAME and
     * SUB_ITEMS_NAME; LPN and VEHICLE_LPN. Changing one of them changes only that alias, not the
     * others.
     */
    public class JSONKeys {
        public static final String ACCEPTED_CARD_TYPES = "acceptedcardtypes";
        public static final String ACTIVE = "active";
        public static final String ADDITIONAL_INFO_ITEMS = "additionalinfoitems";
        public static final String ALPHANUMERIC_SPACES = "alphanumeric_spaces";
        public static final String ALPHANUMERIC_ZONES = "alphanumeric_zones";
        public static final String ALWAYS_PLAY_REMINDER_SOUND = "always_play_reminder_sound";
        public static final String AMOUNTINCENTS = "amountincents";
        public static final String ANDROID_APP_STORE_URL = "androidappstoreurl";
        public static final String ANDROID_MINVERSION = "android_minversion";
        public static final String APP_UUID = "app_uuid";
        public static final String AUTORECHARGE_THRESHOLD = "rechargethresholdincents";
        public static final String AUTOREFILL = "autorefill";
        public static final String BACKGROUNDCOLOR = "backgroundcolor";
        public static final String BALANCE = "balance";
        public static final String BALANCE_IN_CENTS = "balanceincents";
        public static final String BUY_AMOUNT = "buyamount";
        public static final String BUY_AMOUNT_IN_CENTS = "buyamountincents";
        public static final String BYPASS_ID = "bypassid";
        public static final String CALL_ENABLED = "enable_call_support";
        public static final String CARD = "card";
        public static final String CARDS = "cards";
        public static final String CARD_BILLING_ENABLED = "cardbillingenabled";
        public static final String CARD_DETAILS = "cardDetails";
        public static final String CARD_EXP_MONTH = "expmonth";
        public static final String CARD_EXP_YEAR = "expyear";
        public static final String CARD_HASH = "cardhash";
        public static final String CARD_ID = "cardid";
        public static final String CARD_RANK = "rank";
        public static final String CARD_SCAN_ENABLED = "card_scan_enabled";
        public static final String CARD_TAIL = "tail";
        public static final String CARD_TYPE = "cardtype";
        public static final String CARD_TYPES = "cardTypes";
        public static final String CHARGE_AMT = "chargeamount";
        public static final String CHARGE_AMT_IN_CENTS = "chargeamountincents";
        public static final String CHAT_ENABLED = "chatenabled";
        public static final String CHAT_SUPPORT_DEFAULT_CHANNEL = "chatsupport_default_channel";
        public static final String CHAT_SUPPORT_NORESPONSE_TIMEOUT_SECS = "chat_support_noresponse_timeout_in_secs";
        public static final String CITY = "city";
        public static final String COLOR = "color";
        public static final String COMMAND = "command";
        public static final String CONDITION_URL = "condition_url";
        public static final String CONFIRMATION_ITEMS = "confirmationitems";
        public static final String CONFIRMATION_ITEMS_LABEL = "namelabel";
        public static final String CONFIRMATION_ITEMS_VALUE = "namevalue";
        public static final String CONTACT_INFO = "contact_info";
        public static final String CONVENIENCE_FEE_THRESHOLD_MINUTES = "conveniencefeethresholdinmins";
        public static final String CONV_FEE_BREAK_BASED_ON_THRESHOLD = "convfeebreakbasedonthreshold";
        public static final String CONV_FEE_IN_CENTS = "conveniencefeeincents";
        public static final String COUNTRIES_IN_LPN_ENTRY_STATESELECT = "countriesInLPNentryStateSelect";
        public static final String CREDIT_AMT = "creditamount";
        public static final String CREDIT_AMT_IN_CENTS = "creditamountincents";
        public static final String CURRENCY_CODE = "currency_iso_code";
        public static final String CURRENCY_SYMBOL = "currency_symbol";
        public static final String CURRENT_FEE_IN_CENTS = "currentfeeincents";
        public static final String CURRENT_LOCKOUTS = "currentlockouts";
        public static final String CURRENT_LOCKOUT_MESSAGE = "lockout_message";
        public static final String CURRENT_LOCKOUT_TITLE = "lockout_title";
        public static final String CURRENT_NOTIFICATIONS = "currentnotifications";
        public static final String CVV_ENABLED = "mobilepay_cvvenabled";
        public static final String DATA = "data";
        public static final String DEFAULT_PICKER_DURATION = "defaulttimeInMinutes";
        public static final String DEFAULT_STATE = "default_state";
        /**
         * The names and values cross over here. DESCRIPTION holds "offer_description", while
         * OFFER_DESCRIPTION and PLACE_DESCRIPTION both hold the plain "description". Choose the
         * constant by the key the JSON actually uses.
         */
        public static final String DESCRIPTION = "offer_description";
        public static final String DISCOUNT_DETAILS = "discount_details";
        public static final String DISCOUNT_RATE = "rate";
        public static final String DISCOUNT_TYPE = "type_name";
        public static final String DISTANCE_IN_FEET = "distanceinfeet";
        public static final String DOMAINNAME = "domainname";
        public static final String DUPLICATE = "duplicate";
        public static final String DUPLICATE_SESSION = "duplicatesession";
        public static final String ELIGIBILITY_DEFAULT_VALUE = "default";
        public static final String ELIGIBILITY_IDENTIFIER = "identifier";
        public static final String ELIGIBILITY_SIGNUP_INSTRUCTION = "signup_instruction";
        public static final String ELIGIBILITY_VERIFICATION_ID = "verification_id";
        public static final String EMAIL = "email";
        /**
         * Same value as EMAIL_ADDRESS further down. updateAccountInfo and linkFbToParker use this
         * spelling, and either one reads the same field.
         */
        public static final String EMAILADDRESS = "emailaddress";
        public static final String EMAILTYPE_ID = "emailtype_id";
        public static final String EMAIL_ADDRESS = "emailaddress";
        public static final String EMAIL_LOGIN_ENABLED = "emailloginenabled";
        public static final String EMAIL_RECEIPT = "enablereceipt";
        public static final String ENABLED = "enabled";
        public static final String ENABLE_IN_APP = "enable_in_app";
        public static final String ENABLE_REMINDERS = "enablereminders";
        public static final String ENABLE_STOP_PARKING = "enablestopparking";
        public static final String ENABLE_VALIDATION = "enablevalidation";
        public static final String ENCRYPTEDSESSION = "encryptedsession";
        public static final String END_TIME = "endtime";
        public static final String END_TIME_UTC = "endtime_utc";
        public static final String ENTRY_EXIT_TYPE = "entryexittype";
        public static final String ENTRY_ID = "entryid";
        public static final String ENTRY_INFO = "entryinfo";
        public static final String ENTRY_TIME = "entrytime";
        public static final String ENTRY_TIME_UTC = "entrytime_utc";
        public static final String ERROR_CODE = "errorcode";
        public static final String EXIT_TIME = "exittime";
        public static final String EXIT_TIME_UTC = "exittime_utc";
        public static final String EXTENSIONS_ENABLED = "extensions_enabled";
        public static final String EXTERNAL_DESCRIPTION = "externaldescription";
        public static final String FACEBOOK_ID = "fb_id";
        public static final String FAMILY_ACCOUNTS = "familyaccounts";
        public static final String FAMILY_ACCOUNT_ID = "familyaccount_id";
        public static final String FAMILY_ACCOUNT_NAME = "familyaccount_name";
        public static final String FAMILY_BILLING = "familyaccountbillingenabled";
        public static final String FAMILY_ZONECASH = "familyzonecash";
        public static final String FAQ_URL = "faqurl";
        public static final String FARENAME = "farename";
        public static final String FARE_ID = "fare_id";
        /**
         * Differs from FAST_PASS_ENABLED on the next line by an underscore in the value, so the
         * two keys name different JSON fields. saveParkerVehicle and updateParkerVehicle send this
         * one.
         */
        public static final String FASTPASS_ENABLED = "fastpass_enabled";
        public static final String FAST_PASS_ENABLED = "fast_pass_enabled";
        public static final String FB_LOGIN_ENABLED = "fbloginenabled";
        public static final String FINDPARKING_MAP_GROUPING = "findparking_map_grouping";
        public static final String FIRST_NAME = "firstname";
        public static final String FIRST_NAME_SNAKE = "first_name";
        public static final String FORCED_AUTO_RECHARGE = "forcedautorecharge";
        public static final String FORMATED_ENTRYTIME = "formatted_entrytime";
        public static final String FORMATTED = "formatted";
        public static final String FORMATTED_TOTALFEEINCENTS = "formatted_totalfeeincents";
        public static final String FREEFORM_INFO = "freeform_info";
        public static final String FULL_NAME = "fulldisplaydetails";
        public static final String GATED_PARKONECT = "gated_parking";
        public static final String GEOMETRY = "geometry";
        public static final String GET_DIRECTIONS_ENABLED = "getdirectionsenabled";
        public static final String GRACE_TIME_IN_SECS = "zonegracetimeinsecs";
        public static final String HAS_CHILDREN = "haschildren";
        public static final String HAS_PHONE_NUMBER = "hasphonenumber";
        public static final String HAS_PIN = "haspin";
        public static final String HELP_NUMBER = "helpnumber";
        public static final String HIDE_ZONE_INFO_OPTIONS = "hide_zone_info_options";
        public static final String HISTORY_CONFIRMATION_ITEMS = "historydetailitems";
        public static final String HISTORY_SUB_ITEMS = "historysubitems";
        public static final String ID = "id";
        public static final String INCENTS = "incents";
        public static final String INCREMENTAL_MINUTES = "incrementalMinutes";
        public static final String INCREMENT_AMT_IN_CENTS = "incrementamountincents";
        public static final String INSUFFICIENTVALIDATIONFUNDS = "insufficientvalidationfunds";
        public static final String INTERNAL_DESCRIPTION = "internaldescription";
        public static final String INVITES = "invites";
        public static final String ISO_CODE = "iso_code";
        public static final String IS_SINGLE_SPACE_ZONE = "issinglespacezone";
        public static final String LABEL = "label";
        public static final String LAST_NAME = "lastname";
        public static final String LAST_NAME_SNAKE = "last_name";
        public static final String LAT = "lat";
        public static final String LATITUDE = "latitude";
        public static final String LETTER = "letter";
        public static final String LICENSEPLATE_STATE_ENABLED = "licenseplatestateenabled";
        public static final String LICENSE_PLATE_NUMBER = "licenseplatenumber";
        public static final String LNG = "lng";
        public static final String LOCATION = "location";
        public static final String LOCKOUT_MESSAGE = "lockoutmessage";
        public static final String LOCKOUT_TITLE = "lockouttitle";
        public static final String LONGITUDE = "longitude";
        public static final String LPN = "lpn";
        public static final String LPN_HELP_OVERLAY_ENABLED = "lpn_help_overlay_enabled";
        public static final String MAC = "mac";
        public static final String MAILING_ADDRESS_2 = "address2";
        public static final String MAILING_ADDRESS_CITY = "city";
        public static final String MAILING_ADDRESS_COUNTRY = "country_abbreviation";
        public static final String MAILING_ADDRESS_STATE_ABBR = "stateabbreviation";
        public static final String MAILING_ADDRESS_STREET = "address";
        public static final String MAILING_ADDRESS_ZIP = "zipcode";
        public static final String MANUAL_RECHARGE_ENABLED = "manualrechargeenabled";
        public static final String MAX_AMT_IN_CENTS = "maxamountincents";
        public static final String MAX_BUYABLE = "max_buyable";
        public static final String MAX_PARKING_TIME_IN_SECS = "maxparkingtimeinsecs";
        public static final String MAX_TIME_IN_SECONDS = "maxtimeInSeconds";
        public static final String MEMBER = "member";
        public static final String MESSAGE = "message";
        public static final String MIN_AMT_IN_CENTS = "minamountincents";
        public static final String MIN_PARKING_TIME_MINUTES = "minparkingtimeinmins";
        public static final String MIN_TIME_IN_SECONDS = "mintimeInSeconds";
        public static final String MOBILE_FINDPARKING_ENABLED = "mobilefindparkingenabled";
        public static final String MOBILE_USE_FEE_IN_CENTS = "mobileusefeeincents";
        public static final String MULTITICKET = "multiticket";
        public static final String NAME = "name";
        public static final String NEW_BALANCE = "newbalance";
        public static final String NEW_CARD_OK = "newCardOk";
        public static final String NUMBER = "number";
        public static final String NUMBER_OF_TICKETS = "numberoftickets";
        public static final String OCCUPANCY_INPUTMETHOD_ID = "occupancy_inputmethod_id";
        public static final String OFFER = "offer";
        public static final String OFFER_DESCRIPTION = "description";
        public static final String OFFER_NAME = "name";
        public static final String OFFER_OPTIONS = "offeroptions";
        public static final String OFFER_TYPE_ID = "offertype_id";
        public static final String OPERATOR_DETAILS = "operator_details";
        public static final String OPERATOR_ID = "operator_id";
        public static final String OPERATOR_NAME = "operatorname";
        public static final String OPERATOR_SETTINGS = "operator_settings";
        public static final String OPTIONS = "options";
        public static final String OWNED = "owned";
        public static final String OWNER_ID = "owner_id";
        public static final String PARENT_ZONE_NAME = "parentzonename";
        public static final String PARENT_ZONE_NUMBER = "parentzonenumber";
        public static final String PARKERPAYPAL_ID = "parkerpaypal_id";
        public static final String PARKER_ENTRY_ID = "parkerentryid";
        public static final String PARKER_HELP_NUMBER = "parkerhelpnumber";
        public static final String PARKER_ID = "parkerid";
        public static final String PARKING_APP_CITATION_PAYMENTS_ENABLED = "parking_app_citation_payments_enabled";
        public static final String PARKING_DURATION_IN_SECS = "parkingdurationinsecs";
        public static final String PARKING_ENABLED = "parking_enabled";
        public static final String PARKOPEDIA_ID = "parkopedia_id";
        public static final String PARTNER_NAME = "partner_name";
        public static final String PAYMENT_METHODS = "paymentmethods";
        public static final String PAYPAL_APPROVED = "paypalapproved";
        public static final String PAYPAL_ENABLED = "paypalenabled";
        public static final String PENDING = "pending";
        /**
         * PERMIT_OPTIONS and PERMIT_OPTIONS_ZONE differ only in letter case. org.json keys are
         * case-sensitive, so each one matches only its own spelling.
         */
        public static final String PERMIT_OPTIONS = "permitOptions";
        public static final String PERMIT_OPTIONS_ZONE = "permitoptions";
        public static final String PHONENUMBER = "phonenumber";
        public static final String PHONETYPE_ID = "phonetype_id";
        public static final String PHONE_LOGIN_ENABLED = "phoneloginenabled";
        public static final String PHONE_PREFIX = "phoneprefix";
        public static final String PLACE_DESCRIPTION = "description";
        public static final String PLACE_ID = "place_id";
        public static final String PRIVACY_URL = "privacyurl";
        public static final String PROFILE_SETTINGS = "profileSettings";
        public static final String PUBNUB_PUBLISHKEY = "pubnub_publishkey";
        public static final String PUBNUB_SUBSCRIBEKEY = "pubnub_subscribekey";
        public static final String QRTOKEN = "qrtoken";
        public static final String QUOTED_LOCALTIME = "quotedlocaltime";
        public static final String RATE = "rate";
        public static final String RATE_IN_CENTS = "rateincents";
        public static final String REASON_CLIENT = "reasonclient";
        public static final String REASON_CLIENT_MSG = "reasonclientmsg";
        public static final String REASON_CLIENT_TITLE = "reasonclienttitle";
        public static final String RECENT_ZONES = "recent_zones";
        public static final String RECENT_ZONES_LIMIT = "recent_zones_limit";
        public static final String RECENT_ZONES_TYPE = "recentzonestype";
        public static final String RECHARGE_THRESHOLD = "rechargethreshold";
        public static final String RECORD_TYPE = "record_type";
        public static final String REFILL_AMT = "refillamount";
        public static final String REFILL_AMT_IN_CENTS = "refillamountincents";
        public static final String REMINDER_IN_MINUTES = "reminderinminutes";
        public static final String REMOVED = "removed";
        public static final String REPARK_TIME = "reparktime";
        public static final String REPARK_TIME_IN_MINUTES = "reparktimeinmins";
        public static final String REQUIRED = "required";
        public static final String SAVE_CARD_ENABLED = "mobilepay_savecard";
        public static final String SEND_REMINDER = "sendreminder";
        public static final String SERVER_TIME = "servertime";
        public static final String SESSIONS = "sessions";
        public static final String SESSION_PARKER_KEY = "ppsessiondata";
        public static final String SHOW_POWERED_BY_PASSPORT_LOGO = "showpoweredbypassportlogo";
        public static final String SIDEMENU_LINKS = "sideMenuLinks";
        public static final String SINGLE_RATE_FORWARD_ENABLED = "enable_forward_for_single_rate";
        public static final String SINGLE_SPACE_NUMBER = "singlespacenumber";
        public static final String SMS_OFFERS_ENABLED = "smsoffersenabled";
        public static final String SPACE_NUMBER = "spacenumber";
        public static final String START_TIME = "starttime";
        public static final String START_TIME_UTC = "starttime_utc";
        /**
         * STATE and STATE_ABBREVIATION hold the same string. startParking, startParkingByDateTime,
         * getRateShortcuts and checkDuplicateVehicleSession send STATE_ABBREVIATION for the
         * plate's state.
         */
        public static final String STATE = "stateabbreviation";
        public static final String STATE_ABBREVIATION = "stateabbreviation";
        public static final String STATUS = "status";
        public static final String STRING_KEY = "string_key";
        public static final String SUBDOMAIN = "subdomain";
        public static final String SUB_ITEMS_ITEMS = "items";
        public static final String SUB_ITEMS_NAME = "name";
        public static final String TERM = "term";
        public static final String TERMS_URL = "termsurl";
        public static final String TERM_URL = "term_url";
        public static final String TICKET = "ticket";
        public static final String TIME_TO_LOGOFF_IN_SECS = "timetologoffinsecs";
        public static final String TOKENS = "tokens";
        public static final String TOTALRATEINCENTS = "totalrateincents";
        public static final String TRANSACTION_DATE = "transactiondate";
        public static final String TRANSIT_DEEPLINK_ALIAS = "transit_deeplink_alias";
        public static final String TRANSIT_DEEPLINK_ANDROID = "transit_deeplink_android";
        public static final String TRANSIT_DEEPLINK_ANDROID_PLAYSTORE_URL = "transit_deeplink_android_playstore_url";
        public static final String TYPE = "type";
        public static final String UPGRADE = "upgrade";
        public static final String USED_BY = "used_by";
        public static final String VALIDATED_AMOUNT_IN_CENTS = "validatedamountincents";
        public static final String VALIDATION = "validation";
        public static final String VALIDATION_BILLING_ENABLED = "validationbillingenabled";
        public static final String VALIDATION_ENABLED = "validationenabled";
        public static final String VALIDATION_MERCHANT_LIST_ENABLED = "validation_merchant_list_enabled";
        public static final String VALID_FROM = "valid_from";
        public static final String VALID_TO = "valid_to";
        public static final String VALUE = "value";
        public static final String VALUE_IN_CENTS = "valueincents";
        public static final String VALUE_IN_SECONDS = "valueinseconds";
        public static final String VEHICLES = "vehicles";
        public static final String VEHICLES_ENABLED = "vehicles_enabled";
        /**
         * VEHICLE_ID and the vehicle keys below reuse plain values such as "id", "lpn" and "name".
         * They differ from the top-level keys only by where they are read, not by their text.
         */
        public static final String VEHICLE_ID = "id";
        public static final String VEHICLE_LPN = "lpn";
        public static final String VEHICLE_NAME = "name";
        public static final String VEHICLE_STATE = "state";
        public static final String VEHICLE_STATE_ABBR = "abbreviation";
        public static final String VEHICLE_TYPE_ID = "vehicle_type_id";
        public static final String VERIFICATION_DESCRIPTION = "verification_description";
        public static final String VERIFICATION_TYPE_LOGO = "vt_logo";
        public static final String VERIFIED_PARKER_KEY = "ppverifiedparker";
        public static final String VISIBLE = "visible";
        public static final String WALLET_FUNDING_CC_ENABLED = "walletfundingccenabled";
        public static final String WALLET_FUNDING_PAYPAL_ENABLED = "walletfundingpaypalenabled";
        public static final String WALLET_ID = "wallet_id";
        public static final String WHITELABEL_CARDHOLDER_EMAIL_ENABLED = "whitelabel_cardholder_email_enabled";
        public static final String WHITELABEL_CARDHOLDER_NAME_ENABLED = "whitelabel_cardholder_name_enabled";
        public static final String WHITELABEL_DISABLE_CARD_FRIENDLY_NAME = "whitelabel_disable_card_friendly_name";
        public static final String WHITELABEL_ZONECASH_ONLY_PAYMENT_METHOD = "whitelabel_zonecash_only_payment_method";
        public static final String WHITELABEL_ZONECASH_ONLY_SIGNUP = "whitelabel_zonecash_only_signup";
        public static final String ZIP_ENABLED = "mobilepay_zipenabled";
        public static final String ZONECASHID = "zonecash_id";
        public static final String ZONECASH_RECHARGED_REQUIRED = "zonecashrechargerequired";
        public static final String ZONEID = "zoneid";
        public static final String ZONENUMBER = "zonenumber";
        public static final String ZONE_CASH = "zonecash";
        public static final String ZONE_CASH_ENABLED = "zonecashenabled";
        public static final String ZONE_CASH_OFFERS = "zonecashoffers";
        public static final String ZONE_DATA = "zone_data";
        public static final String ZONE_DISPLAY_FIELD = "zonedisplayfield";
        public static final String ZONE_ENTRY_ALTERNATIVE_IMAGE_PERSISTENT = "zone_entry_alternative_image_persistent";
        public static final String ZONE_ID = "zone_id";
        public static final String ZONE_INFO_BUTTON_SHOULD_LAUNCH_ACTIVITY = "zone_info_button_should_launch_activity";
        public static final String ZONE_MOBILE = "mobile";
        public static final String ZONE_NAME = "zonename";
        public static final String ZONE_NUMBER = "number";
        public static final String ZONE_PARENT_NAME = "zoneparentname";
        public static final String ZONE_PARENT_NUMBER = "zoneparentnumber";
        public static final String ZONE_SEARCH_FOCUS_ON_MAP = "zonesearchfocusonmap";
        public static final String ZONE_SMS_OFFERS_ENABLED = "sms_offers_enabled";
        public static final String ZONE_TYPE = "zonetype";
        public static final String ZONE_TYPE_ID = "zonetype_id";

        /**
         * Keys for the availability part of zone data, kept under JSONKeys so they read as
         * JSONKeys.Availability.SPACES and so on.
         */
        public class Availability {
            public static final String AVAILABILITY = "availability";
            public static final String AVAILABLE_SPACES = "available_spaces";
            public static final String ICON = "icon";
            public static final String OCCUPIED_SPACES = "occupied_spaces";
            public static final String PAID = "paid";
            public static final String SPACES = "spaces";
            public static final String TOTAL_SPACES = "total_spaces";
        }

        /**
         * Keys for per-zone attributes outside the standard set. MESSAGE repeats the value of the
         * top-level JSONKeys.MESSAGE.
         */
        public class NonstandardZoneAttributes {
            public static final String CATEGORY_NAME = "category_name";
            public static final String MESSAGE = "message";
            public static final String NONSTANDARD_ATTRIBUTES = "nonstandard_attributes";
            public static final String OVERRIDE_COLOR = "override_color";
        }

        /**
         * Profile keys. The address fields carry a leading "p" and match the paddress keys that
         * updateAccountInfo forwards under their own names. EMAIL and PHONE match the top-level
         * EMAILADDRESS and PHONENUMBER.
         */
        public class Profile {
            public static final String ADDR1 = "paddress";
            public static final String ADDR2 = "paddress2";
            public static final String CITY = "paddresscity";
            public static final String COUNTRY = "paddresscountry";
            public static final String EMAIL = "emailaddress";
            public static final String FIRST_NAME = "firstname";
            public static final String LAST_NAME = "lastname";
            public static final String PHONE = "phonenumber";
            public static final String STATE = "paddressstateabbreviation";
            public static final String ZIP = "paddresszip";
        }
    }

    /**
     * Values for the int stored under "SERVER_MODE" in AppData, which setServerMode switches on.
     * Any other stored int matches no case there and leaves the URL fields unchanged.
     */
    public class ServerModes {
        public static final int DEVELOPMENT = 0;
        public static final int PRODUCTION = 1;
        public static final int STAGING = 2;
        public static final int VIRTUALBOX = 3;
    }

    /**
     * Codes compared with a reply's "status" field, and in the fleet-membership checks also with
     * its "errorcode" field. Several reuse HTTP-like numbers such as 200, 401 and 404, but they
     * are always read from the parsed JSON body.
     */
    public class StatusCodes {
        public static final int BLACKLISTED_PARKER = 815;
        public static final int CANNOT_UPDATE_SESSION_ACTIVE = 205;
        public static final int CARD_NOT_ACCEPTED = 851;
        public static final int DECLINED = 104;
        public static final int EMAIL_ADDRESS_NOT_FOUND = 706;
        public static final int EXTEND_PARKING_ERROR = 700;
        /**
         * Package-private, unlike most codes here. getRateShortcuts uses it to send a reply to its
         * onExtensionMaxTimeReached callback.
         */
        static final int EXTEND_PARKING_MAX_TIME = 305;
        public static final int E_FAMILYACCOUNT_GROUP_OWNER_INVITE_ERROR = 861;
        /**
         * Compared with the reply's errorcode, never with its status, and only after the status
         * has matched UNAUTHORIZED (401).
         */
        public static final int E_FLEET_MEMBERSHIP_REQUIRED = 866;
        public static final int FAMILYACCOUNT_INVALID_CONTACT_INFO = 860;
        public static final int FAMILYACCOUNT_INVITE_ALREADY_EXISTS = 859;
        public static final int FAMILYACCOUNT_MEMBER_ALREADY_EXISTS = 858;
        public static final int FAMILY_WALLET_INSUFFICIENT_FUNDING = 106;
        public static final int INSUFFICIENT_BALANCE_RECHARGE_DISABLED = 507;
        public static final int INSUFFICIENT_VALIDATION_AMOUNT_FOR_EXTENSION = 863;
        public static final int INTERNAL_SERVER_ERROR = 500;
        public static final int INVALID_CARD = 103;
        public static final int INVALID_PARKING_SESSION = 303;
        public static final int INVALID_SPACE = 301;
        public static final int MAX_PARK_TIME_ERROR = 307;
        public static final int MIN_PARK_TIME_ERROR = 306;
        public static final int NOT_ENOUGH_BALANCE = 812;
        public static final int NOT_FOUND = 404;
        /**
         * getParkerStatus sends this status to onNoActiveSessions after parsing it.
         * getZoneCashOffers accepts the same number, 302, as a literal next to SUCCESS.
         */
        public static final int NO_ACTIVE_PARKING = 302;
        /**
         * Package-private. scanGatedTicket sends a reply with this status to ticketAlreadyUsed,
         * and getStrings sends it to onNoStringsUpdate when that callback is given.
         */
        static final int NO_CHANGE = 204;
        public static final int NO_PAYMENT_CARD = 101;
        public static final int PAYPAL_ACTIVE_SESSION_ERROR = 853;
        public static final int QUOTED_PRICES_EXPIRED = 813;
        public static final int REPARK_SPACE_TIME = 308;
        public static final int REPARK_ZONE_TIME = 313;
        public static final int SPACE_LOCKOUT = 311;
        public static final int STOP_PARKING_DENIED = 854;
        public static final int SUCCESS = 200;
        public static final int TRANSACTION_ERROR = 100;
        public static final int UNAUTHORIZED = 401;
        public static final int ZONECASH_AUTO_RECHARGE_DISABLED = 217;
        public static final int ZONECASH_PAYMENT_FAILURE = 105;
        public static final int ZONE_LOCKOUT = 310;
    }

    /**
     * Taken once, when the class is first loaded, from MobileApp.getCustomAppContext(). Every URL
     * resource lookup in setServerMode and setCitationApiBase calls getString on it, so it must be
     * non-null by then.
     */
    @SuppressLint("StaticFieldLeak")
    private static final Context appContext = MobileApp.getCustomAppContext();
    /**
     * Mutable and written by setServerMode. Callback methods pass the current value to
     * getJSONWithPath when they are called, so a mode change affects only calls made after it, not
     * requests already in flight.
     */
    private static String API_BASE_URL = "";
    private static String CARDSTORE_API_URL = "";
    /**
     * Index file names. searchForViolations and the two RmcPay getters append one of them and a
     * slash to PAY_CITATION_BASE_URL to form their base path.
     */
    private static final String RMCPAY_BASE_INDEX = "index.php";
    private static final String RMCPAY_VIOLATION_INDEX = "violation_index.php";
    private static String OUR_DOMAIN = "";
    private static String PAY_CITATION_BASE_URL = "";
    private static String PAYPAL_URL = "";
    private static String PLOGBACK_URL = "";
    /**
     * One formatter shared by startParking and startParkingByDateTime for entry and exit times. It
     * sets no time zone, so it uses the device's default zone. HH is a 24-hour field, so 9 pm
     * comes out as 21.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    /**
     * Starts as PRODUCTION. setServerMode replaces it with the stored mode and uses the current
     * value as the fallback, so with nothing stored it keeps whatever it already holds.
     */
    public static int SERVER_MODE = ServerModes.PRODUCTION;
    /**
     * Fallbacks passed to AppData.getString in setServerMode, for when no staging build number or
     * virtual box host has been stored.
     */
    private static final String stagingBuildNumber = "";
    private static final String virtualBoxUrl = "";

    public static int getServerMode() {
        return SERVER_MODE;
    }

    /**
     * Returns whatever setServerMode last assigned. Before that method runs, it returns the
     * field's initial value.
     */
    public static String getApiBaseUrl() {
        return API_BASE_URL;
    }

    public static String getOurDomain() {
        return OUR_DOMAIN;
    }

    public static String getPaypalUrl() {
        return PAYPAL_URL;
    }

    public static String getPlogbackUrl() {
        return PLOGBACK_URL;
    }

    public static void setCitationApiBase() {
        String url = "https://";
        // A subdomain equal to "" adds nothing, so the host is the bare domain. Otherwise the
        // subdomain and a dot go in front of it.
        if (!"".equals(Whitelabel.getRmcSubDomain())) {
            url = url + Whitelabel.getRmcSubDomain() + ".";
        }
        // searchForViolations, getRmcPayStrings and getRmcPayStates read this field when they are
        // called, so this method must run before any of them.
        PAY_CITATION_BASE_URL = url + appContext.getString(R.string.prod_rmc_domain) + "/api/";
    }

    /**
     * Loads the stored mode and fills all five URL fields from that mode's string resources, so
     * every later request goes to the chosen environment. It does not touch PAY_CITATION_BASE_URL.
     */
    public static void setServerMode() {
        PLog.i("-----", "Set server mode called");
        SERVER_MODE = AppData.getInt("SERVER_MODE", SERVER_MODE);
        // Each case assigns all five fields. A mode value outside 0 to 3 matches no case and
        // leaves the earlier URLs in place.
        switch (SERVER_MODE) {
            case ServerModes.DEVELOPMENT:
                API_BASE_URL = appContext.getString(R.string.dev_api_base_url);
                CARDSTORE_API_URL = appContext.getString(R.string.dev_cardstore_api_url);
                PAYPAL_URL = appContext.getString(R.string.dev_paypal_url);
                OUR_DOMAIN = appContext.getString(R.string.dev_our_domain);
                PLOGBACK_URL = appContext.getString(R.string.dev_plogback_url);
                break;
            case ServerModes.PRODUCTION:
                API_BASE_URL = appContext.getString(R.string.prod_api_base_url);
                CARDSTORE_API_URL = appContext.getString(R.string.prod_cardstore_api_url);
                PAYPAL_URL = appContext.getString(R.string.prod_paypal_url);
                OUR_DOMAIN = appContext.getString(R.string.prod_our_domain);
                PLOGBACK_URL = appContext.getString(R.string.prod_plogback_url);
                break;
            case ServerModes.STAGING:
                // The staging resource contains the token STAGING_BUILD_NUMBER, which is replaced
                // with the stored build number. The API URL falls back to the stagingBuildNumber
                // field, while the PLOGBACK_URL line below uses its own literal default.
                API_BASE_URL = appContext.getString(R.string.staging_api_base_url).replace("STAGING_BUILD_NUMBER", AppData.getString("STAGING_BUILD_NUMBER", stagingBuildNumber));
                // In staging, the card store, PayPal and domain resources are used as written,
                // with no token replaced.
                CARDSTORE_API_URL = appContext.getString(R.string.staging_cardstore_api_url);
                PAYPAL_URL = appContext.getString(R.string.staging_paypal_url);
                OUR_DOMAIN = appContext.getString(R.string.staging_our_domain);
                PLOGBACK_URL = appContext.getString(R.string.staging_plogback_url).replace("STAGING_BUILD_NUMBER", AppData.getString("STAGING_BUILD_NUMBER", ""));
                break;
            case ServerModes.VIRTUALBOX:
                API_BASE_URL = appContext.getString(R.string.vbox_api_base_url).replace("VIRTUAL_BOX_URL", "http://" + AppData.getString("VIRTUAL_BOX_URL", virtualBoxUrl));
                CARDSTORE_API_URL = appContext.getString(R.string.vbox_cardstore_api_url);
                PAYPAL_URL = appContext.getString(R.string.vbox_paypal_url);
                OUR_DOMAIN = appContext.getString(R.string.vbox_our_domain).replace("VIRTUAL_BOX_URL", "http://" + AppData.getString("VIRTUAL_BOX_URL", virtualBoxUrl));
                PLOGBACK_URL = appContext.getString(R.string.vbox_plogback_url).replace("VIRTUAL_BOX_URL", "http://" + AppData.getString("VIRTUAL_BOX_URL", virtualBoxUrl));
                break;
        }
        PLog.i("-----", "Server URL set: " + API_BASE_URL);
    }

    /**
     * Form for endpoints with no parameters. It passes a new empty map, so the request carries
     * only what RestService adds itself.
     */
    private static void getJSONWithPath(String baseUrl, String method, JSONCallback success, JSONCallback failure) {
        getJSONWithPath(baseUrl, method, new HashMap<String, String>(), success, failure);
    }

    /**
     * Sets isPlainAuth and isEncrypted to true. In the shown code, only getFavoriteZones,
     * zoneCheck, storeCard, searchForViolations, getRmcPayStrings and getRmcPayStates use the
     * seven-argument form with other values.
     */
    private static void getJSONWithPath(String baseUrl, String method, HashMap<String, String> params, JSONCallback success, JSONCallback failure) {
        getJSONWithPath(baseUrl, method, true, true, params, success, failure);
    }

    /**
     * Runs one request off the main thread and delivers the result on the main looper. success
     * receives any reply that parses, whatever its status, so the wrappers check the status
     * themselves. failure receives null for any network, request or parse exception. If failure is
     * null, the default API error dialog is shown instead. If success is null, a parsed reply is
     * dropped.
     */
    private static void getJSONWithPath(final String baseUrl, final String method, final boolean isPlainAuth, final boolean isEncrypted, final HashMap<String, String> params, final JSONCallback success, final JSONCallback failure) {
        // Each call starts its own thread, with no pool and no queue, so two calls can finish in
        // either order.
        new Thread(() -> {
            // Created on the worker thread but bound to the main looper, so every posted callback
            // runs on the UI thread and may touch views.
            final Handler handler = new Handler(Looper.getMainLooper());
            // When offline, neither callback runs. The spinner is hidden straight from this worker
            // thread, and a posted dialog routes to NoConnectionActivity. A caller waiting on
            // success or failure gets no answer.
            if (!MobileApp.isConnectedToNetwork()) {
                ViewUtils.hideCurrentActivitySpinner();
                handler.post(() -> ViewUtils.showApiErrorMessage(null, () -> Router.go(NoConnectionActivity.class)));
                return;
            }
            try {
                // isPlainAuth goes to the RestService constructor. isEncrypted decides below
                // between execute and executeUnencrypted.
                RestService restService = new RestService(baseUrl, method, Boolean.valueOf(isPlainAuth));
                restService.addParams(params);
                if (isEncrypted) {
                    restService.execute();
                } else {
                    restService.executeUnencrypted();
                }
                JSONObject jso;
                // A top-level JSON array is wrapped in an object under "data"
                if (restService.getResponse().startsWith("[")) {
                    // Callers then read the list with getJSONArray("data"), the same text as
                    // JSONKeys.DATA. Such a reply has no top-level status, so the status-checking
                    // wrappers will hit a JSONException on it.
                    jso = new JSONObject();
                    jso.put("data", new JSONArray(restService.getResponse()));
                } else {
                    // Text that is not a JSON object throws JSONException here. The catch below
                    // turns it into failure(null).
                    jso = new JSONObject(restService.getResponse());
                }
                if (success != null) {
                    // jso is assigned in two branches, so it is not effectively final. This copy
                    // is what allows the lambda below to capture it.
                    JSONObject finalJso = jso;
                    handler.post(() -> success.call(finalJso));
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (failure != null) {
                    handler.post(() -> failure.call(null));
                } else {
                    // Uses the no-argument overload of showApiErrorMessage, because there is no
                    // reply to pass it.
                    handler.post(ViewUtils::showApiErrorMessage);
                }
            }
        }).start();
    }

    /**
     * Like most callback wrappers here, it splits the reply by status. SUCCESS goes to success.
     * Any other status goes to failure with the reply. A reply without an integer status throws
     * JSONException and reaches failure with null. Transport errors also reach failure with null,
     * straight from getJSONWithPath, so a null argument always means there was no usable reply.
     */
    public static void getServerTime(JSONCallback success, JSONCallback failure) {
        getJSONWithPath(API_BASE_URL, "servertime", jso -> {
            try {
                // getInt throws JSONException when the key is missing or its value cannot be read
                // as an integer.
                if (jso.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    success.call(jso);
                } else {
                    failure.call(jso);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
                failure.call(null);
            }
        }, failure);
    }

    /**
     * Sends the contact to be verified. The caller's camelCase keys are renamed for the server:
     * phoneNumber becomes phonenumber and phonePrefix becomes prefix. The email key passes through
     * unchanged. A reply with status UNAUTHORIZED and errorcode E_FLEET_MEMBERSHIP_REQUIRED goes
     * to onFleetMembershipRequired. Every other non-SUCCESS reply goes to failure.
     */
    public static void requestVerificationCode(HashMap<String, String> params, JSONCallback success, JSONCallback onFleetMembershipRequired, JSONCallback failure) {
        // The double-brace map is an anonymous HashMap subclass whose initializer runs right here,
        // on the calling thread, before the request thread starts. It captures params from the
        // enclosing call.
        getJSONWithPath(API_BASE_URL, "requestverificationcode3", new HashMap<String, String>() {
            {
                if (params.containsKey(JSONKeys.EMAIL)) {
                    put(JSONKeys.EMAIL, params.get(JSONKeys.EMAIL));
                }
                if (params.containsKey("phoneNumber")) {
                    put(JSONKeys.PHONENUMBER, params.get("phoneNumber"));
                }
                if (params.containsKey("phonePrefix")) {
                    put("prefix", params.get("phonePrefix"));
                }
                // Put even when the caller has no type key, in which case the map holds a null
                // value.
                put(JSONKeys.TYPE, params.get(JSONKeys.TYPE));
            }
        }, jso -> {
            try {
                if (jso.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    success.call(jso);
                } else if (jso.getInt(JSONKeys.STATUS) != StatusCodes.UNAUTHORIZED || jso.getInt(JSONKeys.ERROR_CODE) != StatusCodes.E_FLEET_MEMBERSHIP_REQUIRED) {
                    failure.call(jso);
                } else {
                    onFleetMembershipRequired.call(jso);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
                failure.call(null);
            }
        }, failure);
    }

    public static void verifyCode(HashMap<String, String> params, JSONCallback success, JSONCallback onInvalidCode, JSONCallback failure) {
        // The presence of the email key picks the endpoint: verifyemail2 with it,
        // verifyphonenumber3 without it. If the caller gives both an email and a phoneNumber, the
        // email path wins and the phone fields are not sent.
        getJSONWithPath(API_BASE_URL, params.containsKey(JSONKeys.EMAIL) ? "verifyemail2" : "verifyphonenumber3", new HashMap<String, String>() {
            {
                put("code", params.get("code"));
                if (params.containsKey(JSONKeys.EMAIL)) {
                    put(JSONKeys.EMAIL, params.get(JSONKeys.EMAIL));
                } else if (params.containsKey("phoneNumber")) {
                    put(JSONKeys.PHONENUMBER, params.get("phoneNumber"));
                    // prefix is sent only with a phone number. An email check never carries it,
                    // even when phonePrefix is present.
                    if (params.containsKey("phonePrefix")) {
                        put("prefix", params.get("phonePrefix"));
                    }
                }
            }
        }, jso -> {
            try {
                if (jso.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    success.call(jso);
                } else if (jso.getInt(JSONKeys.STATUS) == StatusCodes.NOT_FOUND) {
                    onInvalidCode.call(jso);
                } else {
                    failure.call(jso);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
                failure.call(null);
            }
        }, failure);
    }

    /**
     * The same Runnable runs for success, no active sessions and failure alike, so it acts as a
     * "request finished" hook. It does not run in the offline case or in the UNAUTHORIZED logout
     * case.
     */
    public static void getParkerStatus(Runnable callback) {
        getParkerStatus(callback, callback);
    }

    /**
     * Turns Runnables into JSONCallbacks that ignore the reply.
     */
    private static void getParkerStatus(Runnable success, Runnable failure) {
        getParkerStatus(jso -> success.run(), jso -> failure.run());
    }

    /**
     * Passes success twice, so a NO_ACTIVE_PARKING reply reaches success just like SUCCESS does.
     */
    public static void getParkerStatus(JSONCallback success, JSONCallback failure) {
        getParkerStatus(success, success, failure);
    }

    /**
     * Asks for zone info and sends the phone details. SUCCESS and NO_ACTIVE_PARKING both go
     * through Utils.parseParkerStatus before their callback. UNAUTHORIZED logs the user out and
     * calls no callback. Any other status goes to failure.
     */
    public static void getParkerStatus(JSONCallback success, JSONCallback onNoActiveSessions, JSONCallback failure) {
        getJSONWithPath(API_BASE_URL, "parkerstatus2", new HashMap<String, String>() {
            {
                put("getzoneinfo", "1");
                put("phonedetailjson", ViewUtils.getPhoneDetails());
            }
        }, jso -> {
            try {
                switch (jso.getInt(JSONKeys.STATUS)) {
                    case StatusCodes.SUCCESS:
                        // Parsing runs before the callback, so anything parseParkerStatus records
                        // is already updated when the callback reads it.
                        Utils.parseParkerStatus(jso);
                        success.call(jso);
                        return;
                    case StatusCodes.NO_ACTIVE_PARKING:
                        Utils.parseParkerStatus(jso);
                        onNoActiveSessions.call(jso);
                        return;
                    // A 401 without an errorcode field throws JSONException in the check below and
                    // reaches failure(null) instead of logging out.
                    case StatusCodes.UNAUTHORIZED:
                        if (jso.getInt(JSONKeys.ERROR_CODE) == StatusCodes.E_FLEET_MEMBERSHIP_REQUIRED) {
                            // For the fleet-membership error, logout waits until the dialog's
                            // action runs, so the user sees the message first. Every other 401
                            // logs out at once.
                            ViewUtils.showApiErrorMessage(jso, Strings.get(R.string.fleet_membership_required_dialog_title), Strings.get(R.string.fleet_membership_required_dialog_message), new Runnable() {
                                public void run() {
                                    LoginUtils.logout();
                                }
                            });
                            return;
                        } else {
                            LoginUtils.logout();
                            return;
                        }
                    default:
                        failure.call(jso);
                        return;
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
                failure.call(null);
            }
        }, failure);
    }

    /**
     * Both query values are fixed in the code, so every call sends the same request. The reply
     * goes through the usual SUCCESS-or-failure split.
     */
    public static void getParkerHistory(HashMap<String, String> params, JSONCallback success, JSONCallback failure) {
        getJSONWithPath(API_BASE_URL, "getparkerhistory", new HashMap<String, String>() {
            {
                put("reporttype", "5");
                put("upperlimit", "20");
            }
        }, jso -> {
            try {
                if (jso.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    success.call(jso);
                } else {
                    failure.call(jso);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
                failure.call(null);
            }
        }, failure);
    }

    /**
     * Saves a verified parker with reminders disabled. The caller's camelCase keys pinCode and
     * emailAddress become pincode and emailaddress. prefix and phone keep their names. pincode is
     * put even when missing, as a null value. The other three are added only when present.
     */
    public static void saveParker(HashMap<String, String> params, JSONCallback success, JSONCallback failure) {
        getJSONWithPath(API_BASE_URL, "saveparker", new HashMap<String, String>() {
            {
                put("disablesendreminder", "1");
                put("verified", "1");
                put("pincode", params.get("pinCode"));
                if (params.containsKey("prefix")) {
                    put("prefix", params.get("prefix"));
                }
                if (params.containsKey("phone")) {
                    put("phone", params.get("phone"));
                }
                if (params.containsKey("emailAddress")) {
                    put("emailaddress", params.get("emailAddress"));
                }
            }
        }, jso -> {
            try {
                if (jso.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    success.call(jso);
                } else {
                    failure.call(jso);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
                failure.call(null);
            }
        }, failure);
    }

    /**
     * Uses the same saveparker endpoint as saveParker, but sends profile fields and phone details
     * instead of a pin. Every field is put whether or not the caller supplied it, so missing ones
     * are null entries.
     */
    public static void saveFacebookParker(HashMap<String, String> params, JSONCallback success, JSONCallback failure) {
        getJSONWithPath(API_BASE_URL, "saveparker", new HashMap<String, String>() {
            {
                put("disablesendreminder", "1");
                put("emailaddress", params.get("emailAddress"));
                put("facebookid", params.get("facebookId"));
                put("firstname", params.get("firstName"));
                put("gender", params.get("gender"));
                put("lastname", params.get("lastName"));
                put("phonedetailjson", ViewUtils.getPhoneDetails());
                put("timezone", params.get("timezone"));
            }
        }, jso -> {
            try {
                if (jso.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    success.call(jso);
                } else {
                    failure.call(jso);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
                failure.call(null);
            }
        }, failure);
    }

    /**
     * Shares the updateaccountinfo endpoint with updateAccountInfo, but sends only the new pincode
     * and, when given, the pinresetbypassid.
     */
    public static void updateParkerPin(HashMap<String, String> params, JSONCallback success, JSONCallback failure) {
        getJSONWithPath(API_BASE_URL, "updateaccountinfo", new HashMap<String, String>() {
            {
                put("pincode", params.get("pinCode"));
                if (params.containsKey("pinResetBypassId")) {
                    put("pinresetbypassid", params.get("pinResetBypassId"));
                }
            }
        }, jso -> {
            try {
                if (jso.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    success.call(jso);
                } else {
                    failure.call(jso);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
                failure.call(null);
            }
        }, failure);
    }

    /**
     * Sends the pin with the phone number stored in AppData, not one passed in. If nothing is
     * stored under PHONE_NUMBER, the literal default is sent.
     */
    public static void verifyPin(HashMap<String, String> params, JSONCallback success, JSONCallback failure) {
        getJSONWithPath(API_BASE_URL, "verifypin", new HashMap<String, String>() {
            {
                put("pincode", params.get("pinCode"));
                put("contactInfo", AppData.getString("PHONE_NUMBER", ""));
                put("phonedetailjson", ViewUtils.getPhoneDetails());
            }
        }, jso -> {
            try {
                if (jso.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    success.call(jso);
                } else if (jso.getInt(JSONKeys.STATUS) == StatusCodes.UNAUTHORIZED && jso.getInt(JSONKeys.ERROR_CODE) == StatusCodes.E_FLEET_MEMBERSHIP_REQUIRED) {
                    // For the fleet-membership error, failure is called only from the dialog's
                    // action, so it waits until the user responds. The reply is still passed to
                    // it.
                    ViewUtils.showApiErrorMessage(jso, Strings.get(R.string.fleet_membership_required_dialog_title), Strings.get(R.string.fleet_membership_required_dialog_message), () -> failure.call(jso));
                } else {
                    failure.call(jso);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
                failure.call(null);
            }
        }, failure);
    }

    /**
     * Runs on the calling thread and never reads the reply. Every exception, including a failed
     * request, is swallowed, so the caller cannot tell whether the flag was stored.
     */
    public static void setUserNotifiedFamily(String familyId) {
        try {
            // Uses the one-argument RestService constructor with the full URL, unlike
            // getJSONWithPath, which passes base, method and auth mode separately.
            RestService restService = new RestService(API_BASE_URL + "setparkerfamilyalertshown");
            restService.addParam("family_id", familyId);
            restService.execute();
        } catch (Exception ignored) {
        }
    }

    /**
     * A blocking PResponse call. SUCCESS means only that a reply came back and parsed as a JSON
     * object. The server's own status stays inside response for the caller to read. Any exception,
     * including a reply that is a JSON array, gives FAILURE with a null response. Unlike most
     * blocking methods here, it prints no stack trace.
     */
    public static PResponse createFamilyAccount(String name, String walletId, String contactEmail) {
        PResponse response = new PResponse();
        try {
            RestService restRequest = new RestService(API_BASE_URL + "createfamilyaccount");
            restRequest.addParam("familyaccount_name", name);
            restRequest.addParam(JSONKeys.WALLET_ID, walletId);
            // The server expects the key names exactly as written: snake case for the name and
            // wallet, camelCase for contactEmail.
            restRequest.addParam("contactEmail", contactEmail);
            restRequest.execute();
            // status is set before the reply is parsed. If parsing throws, the catch overwrites it
            // with FAILURE, so a SUCCESS with no response never leaves the method.
            response.status = SUCCESS;
            response.response = new JSONObject(restRequest.getResponse());
        } catch (Exception e) {
            response.status = FAILURE;
            response.response = null;
        }
        return response;
    }

    /**
     * Same blocking pattern. The id goes under the camelCase key familyAccountId, not under
     * JSONKeys.FAMILY_ACCOUNT_ID.
     */
    public static PResponse deleteFamilyAccount(String familyAccontId) {
        PResponse response = new PResponse();
        try {
            RestService restRequest = new RestService(API_BASE_URL + "deletefamilyaccount");
            restRequest.addParam("familyAccountId", familyAccontId);
            restRequest.execute();
            response.status = SUCCESS;
            response.response = new JSONObject(restRequest.getResponse());
        } catch (Exception e) {
            response.status = FAILURE;
            response.response = null;
        }
        return response;
    }

    /**
     * Decides between email and phone by looking for "@". For example, a contact of a@b is sent
     * without prefix, while a digits-only number is sent with the given prefix.
     */
    public static PResponse sendFamilyAccountInvite(String contactInfo, String familyId, String contactName, String prefix) {
        PResponse response = new PResponse();
        try {
            RestService restRequest = new RestService(API_BASE_URL + "sendfamilyaccountinvite");
            restRequest.addParam("invite_name", contactName);
            restRequest.addParam("invite_contact_info", contactInfo);
            restRequest.addParam(JSONKeys.FAMILY_ACCOUNT_ID, familyId);
            // A null contactInfo throws NullPointerException here, which the catch turns into
            // FAILURE.
            if (!contactInfo.contains("@")) {
                restRequest.addParam("prefix", prefix);
            }
            restRequest.execute();
            response.status = SUCCESS;
            response.response = new JSONObject(restRequest.getResponse());
        } catch (Exception e) {
            response.status = FAILURE;
            response.response = null;
        }
        return response;
    }

    /**
     * Fetches the parker's family accounts with no parameters. Parse and network failures give
     * FAILURE with a null response.
     */
    public static PResponse getFamilyAccounts() {
        PResponse response = new PResponse();
        try {
            RestService restRequest = new RestService(API_BASE_URL + "getfamilyaccounts");
            restRequest.execute();
            response.status = SUCCESS;
            response.response = new JSONObject(restRequest.getResponse());
        } catch (Exception e) {
            response.status = FAILURE;
            response.response = null;
        }
        return response;
    }

    /**
     * The owner id goes under "ownerid". The reply is returned unread.
     */
    public static PResponse getFamilyAccountOwnerDetails(String ownerId) {
        PResponse response = new PResponse();
        try {
            RestService restRequest = new RestService(API_BASE_URL + "getfamilyaccountownerdetails");
            restRequest.addParam("ownerid", ownerId);
            restRequest.execute();
            response.status = SUCCESS;
            response.response = new JSONObject(restRequest.getResponse());
        } catch (Exception e) {
            response.status = FAILURE;
            response.response = null;
        }
        return response;
    }

    /**
     * Posts to deletefamilyaccountmember with "memberid". As in every blocking call here, any
     * server-side refusal shows up only in the returned JSON, not in status.
     */
    public static PResponse removeFamilyMember(String memberId) {
        PResponse response = new PResponse();
        try {
            RestService restRequest = new RestService(API_BASE_URL + "deletefamilyaccountmember");
            restRequest.addParam("memberid", memberId);
            restRequest.execute();
            response.status = SUCCESS;
            response.response = new JSONObject(restRequest.getResponse());
        } catch (Exception e) {
            response.status = FAILURE;
            response.response = null;
        }
        return response;
    }

    /**
     * Leaves by family account id, sent under JSONKeys.FAMILY_ACCOUNT_ID, the same key
     * sendFamilyAccountInvite uses.
     */
    public static PResponse leaveFamily(String familyAccountId) {
        PResponse response = new PResponse();
        try {
            RestService restRequest = new RestService(API_BASE_URL + "leavefamilyaccount");
            restRequest.addParam(JSONKeys.FAMILY_ACCOUNT_ID, familyAccountId);
            restRequest.execute();
            response.status = SUCCESS;
            response.response = new JSONObject(restRequest.getResponse());
        } catch (Exception e) {
            response.status = FAILURE;
            response.response = null;
        }
        return response;
    }

    /**
     * Joins with an invite code sent under "invite_code". No family id is needed.
     */
    public static PResponse joinFamilyAccount(String inviteCode) {
        PResponse response = new PResponse();
        try {
            RestService restRequest = new RestService(API_BASE_URL + "joinfamilyaccount");
            restRequest.addParam("invite_code", inviteCode);
            restRequest.execute();
            response.status = SUCCESS;
            response.response = new JSONObject(restRequest.getResponse());
        } catch (Exception e) {
            response.status = FAILURE;
            response.response = null;
        }
        return response;
    }

    /**
     * Removes an invite that is still pending, by invite id.
     */
    public static PResponse removePendingFamilyAccountInvite(String inviteId) {
        PResponse response = new PResponse();
        try {
            RestService restRequest = new RestService(API_BASE_URL + "deletependingfamilyaccountinvite");
            restRequest.addParam("invite_id", inviteId);
            restRequest.execute();
            response.status = SUCCESS;
            response.response = new JSONObject(restRequest.getResponse());
        } catch (Exception e) {
            response.status = FAILURE;
            response.response = null;
        }
        return response;
    }

    /**
     * Sends no parameters. The reply goes through the usual status split.
     */
    public static void acceptTermsAndConditions(JSONCallback success, JSONCallback failure) {
        getJSONWithPath(API_BASE_URL, "accepttermsandconditions", jso -> {
            try {
                if (jso.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    success.call(jso);
                } else {
                    failure.call(jso);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
                failure.call(null);
            }
        }, failure);
    }

    /**
     * Forwards only placeId from params. Any other key in the caller's map is dropped.
     */
    public static void googlePlacesDetail(HashMap<String, String> params, JSONCallback success, JSONCallback failure) {
        getJSONWithPath(API_BASE_URL, "googleplacesdetail", new HashMap<String, String>() {
            {
                put("placeId", params.get("placeId"));
            }
        }, jso -> {
            try {
                if (jso.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    success.call(jso);
                } else {
                    failure.call(jso);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
                failure.call(null);
            }
        }, failure);
    }

    /**
     * Forwards input, latitude and longitude. The caller's map must already use the JSONKeys
     * spellings "latitude" and "longitude", because those are the keys it is read with.
     */
    public static void googlePlacesAutocomplete(HashMap<String, String> params, JSONCallback success, JSONCallback failure) {
        getJSONWithPath(API_BASE_URL, "googleplacesautocomplete", new HashMap<String, String>() {
            {
                put("input", params.get("input"));
                put(JSONKeys.LATITUDE, params.get(JSONKeys.LATITUDE));
                put(JSONKeys.LONGITUDE, params.get(JSONKeys.LONGITUDE));
            }
        }, jso -> {
            try {
                if (jso.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    success.call(jso);
                } else {
                    failure.call(jso);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
                failure.call(null);
            }
        }, failure);
    }

    /**
     * Sends position, radius and rate info. When the operator setting map_availability_enabled is
     * on, it also sends every saved map filter as its own parameter. The sections are flattened,
     * so a filter keeps its name and becomes "1" for true or "0" for false.
     */
    public static void getNearZonesWithOccupancy(HashMap<String, String> params, JSONCallback success, JSONCallback failure) {
        getJSONWithPath(API_BASE_URL, "getnearzoneswithoccupancy", new HashMap<String, String>() {
            {
                put(JSONKeys.LATITUDE, params.get(JSONKeys.LATITUDE));
                put(JSONKeys.LONGITUDE, params.get(JSONKeys.LONGITUDE));
                put("searchradiusinfeet", params.get("searchRadiusInFeet"));
                put("getrateinfo", "1");
                if (Whitelabel.getOperatorSettings().isEnabled("map_availability_enabled")) {
                    HashMap<String, HashMap<String, Boolean>> sections = Utils.loadMapFilterSettings();
                    // For example, saved filters {a: {x: true}, b: {y: false}} add x=1 and y=0. If
                    // two sections share a filter name, only one of them stays, and HashMap
                    // iteration order decides which.
                    for (Map.Entry<String, HashMap<String, Boolean>> section : sections.entrySet()) {
                        HashMap<String, Boolean> settings = sections.get(section.getKey());
                        for (Map.Entry<String, Boolean> setting : settings.entrySet()) {
                            // Unboxing a null Boolean throws NullPointerException in this
                            // initializer, on the caller's thread, before any request starts.
                            put(setting.getKey(), setting.getValue() ? "1" : "0");
                        }
                    }
                }
            }
        }, jso -> {
            try {
                if (jso.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    success.call(jso);
                } else {
                    failure.call(jso);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
                failure.call(null);
            }
        }, failure);
    }

    /**
     * Sent unencrypted with plain auth. There is no status check, so success receives any parsed
     * reply, including non-SUCCESS ones, and must check the status itself. The comma-free ids
     * string goes under a single key.
     */
    public static void getFavoriteZones(HashMap<String, String> params, JSONCallback success, JSONCallback failure) {
        getJSONWithPath(API_BASE_URL, "getparkopediaspaceinfo", true, false, new HashMap<String, String>() {
            {
                put(JSONKeys.PARKOPEDIA_ID, params.get("parkopediaIds"));
                put("return_json", "true");
            }
        }, success, failure);
    }

    public static void nearbyZonesCheck(HashMap<String, String> params, JSONCallback success, JSONCallback failure) {
        // params are forwarded unchanged. success receives only the inner "data" object. If that
        // object is missing or is not an object, the result is failure(null).
        getJSONWithPath(API_BASE_URL, "getnearestzonesforselection", params, jso -> {
            try {
                if (jso.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    success.call(jso.getJSONObject("data"));
                } else {
                    failure.call(jso);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
                failure.call(null);
            }
        }, failure);
    }

    /**
     * Fetches the filter definitions with no parameters.
     */
    public static void getMapFilters(JSONCallback success, JSONCallback failure) {
        getJSONWithPath(API_BASE_URL, "mapfilters", jso -> {
            try {
                if (jso.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    success.call(jso);
                } else {
                    failure.call(jso);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
                failure.call(null);
            }
        }, failure);
    }

    /**
     * Sent unencrypted. Only one selector is used, in the order zoneNumber, then zoneId, then
     * zoneIds. zoneIds is split on commas into indexed keys, so "12,34" becomes zoneid[0]=12 and
     * zoneid[1]=34. Spaces are kept, so "12, 34" sends " 34". Each call asks for lockouts,
     * notifications, operator settings, rate info and zone cash offers.
     */
    public static void zoneCheck(HashMap<String, String> params, JSONCallback success, JSONCallback failure) {
        getJSONWithPath(API_BASE_URL, "zoneexists", true, false, new HashMap<String, String>() {
            {
                if (params.containsKey("zoneNumber")) {
                    put(JSONKeys.ZONENUMBER, params.get("zoneNumber"));
                } else if (params.containsKey("zoneId")) {
                    put(JSONKeys.ZONEID, params.get("zoneId"));
                } else if (params.containsKey("zoneIds")) {
                    String[] ids = params.get("zoneIds").split(",");
                    for (int i = 0; i < ids.length; i++) {
                        put(JSONKeys.ZONEID + "[" + i + "]", ids[i]);
                    }
                }
                put("getcurrentlockouts", "true");
                put("getcurrentnotifications", "true");
                put("getoperatorsettings", "true");
                put("getrateinfo", "true");
                put("getzonecashoffers", "true");
            }
        }, jso -> {
            try {
                if (jso.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    success.call(jso);
                } else if (jso.getInt(JSONKeys.STATUS) == StatusCodes.UNAUTHORIZED && jso.getInt(JSONKeys.ERROR_CODE) == StatusCodes.E_FLEET_MEMBERSHIP_REQUIRED) {
                    // A fleet-membership error shows a dialog and then logs out. Neither callback
                    // runs on this path.
                    ViewUtils.showApiErrorMessage(jso, Strings.get(R.string.fleet_membership_required_dialog_title), Strings.get(R.string.fleet_membership_required_dialog_message), () -> LoginUtils.logout());
                } else {
                    failure.call(jso);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
                failure.call(null);
            }
        }, failure);
    }

    /**
     * Finds a zone from a parent id and a space number. It asks for the same extras as zoneCheck
     * except rate info.
     */
    public static void getZoneFromParentAndSpace(HashMap<String, String> params, JSONCallback success, JSONCallback failure) {
        getJSONWithPath(API_BASE_URL, "getzonefromparentandspace", new HashMap<String, String>() {
            {
                put("parentid", params.get("parentId"));
                put("spacenumber", params.get("spaceNumber"));
                put("getcurrentlockouts", "true");
                put("getcurrentnotifications", "true");
                put("getoperatorsettings", "true");
                put("getzonecashoffers", "true");
            }
        }, jso -> {
            try {
                if (jso.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    success.call(jso);
                } else {
                    failure.call(jso);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
                failure.call(null);
            }
        }, failure);
    }

    /**
     * Checks a space inside a zone and asks only for lockouts and notifications. Both ids are put
     * even when missing.
     */
    public static void spaceExists(HashMap<String, String> params, JSONCallback success, JSONCallback failure) {
        getJSONWithPath(API_BASE_URL, "spaceexists", new HashMap<String, String>() {
            {
                put(JSONKeys.ZONENUMBER, params.get("zoneNumber"));
                put(JSONKeys.SPACE_NUMBER, params.get("spaceNumber"));
                put("getcurrentlockouts", "true");
                put("getcurrentnotifications", "true");
            }
        }, jso -> {
            try {
                if (jso.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    success.call(jso);
                } else {
                    failure.call(jso);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
                failure.call(null);
            }
        }, failure);
    }

    /**
     * A blocking start of a parking session. It sends the zone, payment options and a transaction
     * uuid, then either a space number or a plate, then the entry time, the optional log-off time,
     * the phone details and any additional info answers. The reply is returned for the caller to
     * check its status.
     */
    public static PResponse startParking(String zoneNumber, String zoneId, String spaceNumber, String parkerEntryId, String licensePlateState, String licensePlateNumber, Date entryTime, String logOffTimeInSeconds, String paymentOptions, String phoneDetailsJson) {
        PResponse response = new PResponse();
        try {
            RestService restRequest = new RestService(API_BASE_URL + "startparking3");
            restRequest.addParam(JSONKeys.ZONENUMBER, zoneNumber);
            restRequest.addParam(JSONKeys.ZONEID, zoneId);
            restRequest.addParam("paymentoptions", paymentOptions);
            // The uuid comes from SessionHelper on each call. This method does not create or reset
            // it.
            restRequest.addParam("transactionuuid", SessionHelper.getTransactionUuid());

            // TextUtils.isEmpty is true for both null and "", so either one leaves the entry id
            // out. Its key "parkerentry_id" differs from JSONKeys.PARKER_ENTRY_ID.
            if (!TextUtils.isEmpty(parkerEntryId)) {
                restRequest.addParam("parkerentry_id", parkerEntryId);
            }
            PLog.i("PaymentOptions " + paymentOptions);
            // A null plate number selects space parking and sends only spacenumber. Any non-null
            // plate, even an empty one, sends the state and plate and no space number.
            if (licensePlateNumber == null) {
                restRequest.addParam(JSONKeys.SPACE_NUMBER, spaceNumber);
            } else {
                restRequest.addParam(JSONKeys.STATE_ABBREVIATION, licensePlateState);
                restRequest.addParam(JSONKeys.LICENSE_PLATE_NUMBER, licensePlateNumber);
            }
            // Uses the shared formatter in the device time zone. A null entryTime throws here and
            // gives FAILURE.
            restRequest.addParam("entrytime", sdf.format(entryTime));
            if (logOffTimeInSeconds != null) {
                restRequest.addParam("logofftimeinseconds", logOffTimeInSeconds);
            }
            restRequest.addParam("phonedetailjson", phoneDetailsJson);
            // Reads the answers held by the AdditionalInfoItemController singleton and sends them
            // as JSON array text only when at least one exists. This method does not clear them.
            if (AdditionalInfoItemController.getInstance().getResponseArray().length() > 0) {
                restRequest.addParam("additionalinforesponses", AdditionalInfoItemController.getInstance().getResponseArray().toString());
            }
            restRequest.execute();
            response.status = SUCCESS;
            response.response = new JSONObject(restRequest.getResponse());
        } catch (Exception e) {
            e.printStackTrace();
            response.status = FAILURE;
            response.response = null;
        }
        return response;
    }


    /**
     * Each of barcode, vendor id and zone id is sent only when present. A NO_CHANGE status goes to
     * ticketAlreadyUsed. Any other non-SUCCESS status goes to failure.
     */
    public static void scanGatedTicket(HashMap<String, String> params, JSONCallback success, JSONCallback ticketAlreadyUsed, JSONCallback failure) {
        getJSONWithPath(API_BASE_URL, "scangatedticket", new HashMap<String, String>() {
            {
                if (params.containsKey("ticketBarcode")) {
                    put("ticketbarcode", params.get("ticketBarcode"));
                }
                if (params.containsKey("ticketVendorId")) {
                    put("ticketvendorid", params.get("ticketVendorId"));
                }
                if (params.containsKey("zoneId")) {
                    put(JSONKeys.ZONEID, params.get("zoneId"));
                }
            }
        }, jso -> {
            try {
                if (jso.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    success.call(jso);
                } else if (jso.getInt(JSONKeys.STATUS) == StatusCodes.NO_CHANGE) {
                    ticketAlreadyUsed.call(jso);
                } else {
                    failure.call(jso);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
                failure.call(null);
            }
        }, failure);
    }

    /**
     * Gets a price for a gated ticket. It uses the same paymentoptions and ticketid keys that
     * startGatedParking sends.
     */
    public static void quoteGatedParking(HashMap<String, String> params, JSONCallback success, JSONCallback failure) {
        getJSONWithPath(API_BASE_URL, "quotegatedparking", new HashMap<String, String>() {
            {
                put("paymentoptions", params.get("paymentOptions"));
                put("ticketid", params.get("ticketId"));
            }
        }, jso -> {
            try {
                if (jso.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    success.call(jso);
                } else {
                    failure.call(jso);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
                failure.call(null);
            }
        }, failure);
    }

    /**
     * The blocking step that follows quoteGatedParking. It carries the same two fields.
     */
    public static PResponse startGatedParking(String paymentOptions, String ticketId) {
        PResponse response = new PResponse();
        try {
            RestService restRequest = new RestService(API_BASE_URL + "startgatedparking");
            restRequest.addParam("paymentoptions", paymentOptions);
            restRequest.addParam("ticketid", ticketId);
            restRequest.execute();
            response.status = SUCCESS;
            response.response = new JSONObject(restRequest.getResponse());
        } catch (Exception e) {
            e.printStackTrace();
            response.status = FAILURE;
            response.response = null;
        }
        return response;
    }

    /**
     * Fetches the vehicle type list with no parameters.
     */
    public static void getVehicleTypes(JSONCallback success, JSONCallback failure) {
        getJSONWithPath(API_BASE_URL, "getvehicletypes", jso -> {
            try {
                if (jso.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    success.call(jso);
                } else {
                    failure.call(jso);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
                failure.call(null);
            }
        }, failure);
    }

    /**
     * Takes its four values as arguments instead of a params map. sessionParker goes under
     * JSONKeys.SESSION_PARKER_KEY.
     */
    public static void getGatedToken(String sessionParker, String cardId, String deviceId, String parkerId, JSONCallback success, JSONCallback failure) {
        getJSONWithPath(API_BASE_URL, "generategatedidentifier", new HashMap<String, String>() {
            {
                put(JSONKeys.SESSION_PARKER_KEY, sessionParker);
                put("cardId", cardId);
                put("deviceId", deviceId);
                put("parkerid", parkerId);
            }
        }, jso -> {
            try {
                if (jso.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    success.call(jso);
                } else {
                    failure.call(jso);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
                failure.call(null);
            }
        }, failure);
    }

    /**
     * lpn and state are put even when missing. fastPassEnabled is sent only when its key is
     * present.
     */
    public static void saveParkerVehicle(HashMap<String, String> params, JSONCallback success, JSONCallback failure) {
        getJSONWithPath(API_BASE_URL, "saveparkervehicle", new HashMap<String, String>() {
            {
                put(JSONKeys.LPN, params.get(JSONKeys.LPN));
                put("state", params.get("state"));
                put("friendlyname", params.get("friendlyName"));
                if (params.containsKey("fastPassEnabled")) {
                    put(JSONKeys.FASTPASS_ENABLED, params.get("fastPassEnabled"));
                }
                // Checks the value, not the key. A "type" key that maps to null is skipped,
                // whereas the containsKey checks elsewhere would send it.
                if (params.get("type") != null) {
                    put("vehicle_type", params.get("type"));
                }
            }
        }, jso -> {
            try {
                if (jso.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    success.call(jso);
                } else {
                    failure.call(jso);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
                failure.call(null);
            }
        }, failure);
    }

    /**
     * Takes the vehicle id directly and sends it as "vehicleid".
     */
    public static void deleteParkerVehicle(String vehicleId, JSONCallback success, JSONCallback failure) {
        getJSONWithPath(API_BASE_URL, "deleteparkervehicle", new HashMap<String, String>() {
            {
                put("vehicleid", vehicleId);
            }
        }, jso -> {
            try {
                if (jso.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    success.call(jso);
                } else {
                    failure.call(jso);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
                failure.call(null);
            }
        }, failure);
    }

    /**
     * Identifies the vehicle by id and can change only its friendly name, fast pass flag and type.
     * Plate and state are not sent.
     */
    public static void updateParkerVehicle(HashMap<String, String> params, JSONCallback success, JSONCallback failure) {
        getJSONWithPath(API_BASE_URL, "updateparkervehicle", new HashMap<String, String>() {
            {
                put("vehicleid", params.get("vehicleId"));
                put("friendlyname", params.get("friendlyName"));
                if (params.containsKey("fastPassEnabled")) {
                    put(JSONKeys.FASTPASS_ENABLED, params.get("fastPassEnabled"));
                }
                if (params.get("type") != null) {
                    put("vehicle_type", params.get("type"));
                }
            }
        }, jso -> {
            try {
                if (jso.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    success.call(jso);
                } else {
                    failure.call(jso);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
                failure.call(null);
            }
        }, failure);
    }

    /**
     * Starts a pin reset with no parameters. updateParkerPin can later send a pinResetBypassId.
     */
    public static void beginPinReset(JSONCallback success, JSONCallback failure) {
        getJSONWithPath(API_BASE_URL, "beginpinreset", jso -> {
            try {
                if (jso.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    success.call(jso);
                } else {
                    failure.call(jso);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
                failure.call(null);
            }
        }, failure);
    }

    /**
     * Sends the card id under JSONKeys.CARD_ID, the same key updateDefaultCard uses.
     */
    public static void deleteCard(HashMap<String, String> params, JSONCallback success, JSONCallback failure) {
        getJSONWithPath(API_BASE_URL, "deleteparkercreditcard", new HashMap<String, String>() {
            {
                put(JSONKeys.CARD_ID, params.get("cardId"));
            }
        }, jso -> {
            try {
                if (jso.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    success.call(jso);
                } else {
                    failure.call(jso);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
                failure.call(null);
            }
        }, failure);
    }

    /**
     * Sets the default card by the same cardid key deleteCard sends.
     */
    public static void updateDefaultCard(HashMap<String, String> params, JSONCallback success, JSONCallback failure) {
        getJSONWithPath(API_BASE_URL, "updatedefaultcard", new HashMap<String, String>() {
            {
                put(JSONKeys.CARD_ID, params.get("cardId"));
            }
        }, jso -> {
            try {
                if (jso.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    success.call(jso);
                } else {
                    failure.call(jso);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
                failure.call(null);
            }
        }, failure);
    }

    /**
     * Sends a card by its hash and tail rather than by a number, unlike storeCard. Every field is
     * put whether present or not. The three callbacks split the outcome: saveSuccess for SUCCESS,
     * saveFailure for any other status with the reply, and apiFailure with null for network, parse
     * or missing-status errors.
     */
    public static void saveCard(HashMap<String, String> params, JSONCallback saveSuccess, JSONCallback saveFailure, JSONCallback apiFailure) {
        getJSONWithPath(API_BASE_URL, "savepaymentcard3", new HashMap<String, String>() {
            {
                put(JSONKeys.CARD_HASH, params.get("cardHash"));
                put("cardName", params.get("cardName"));
                put("cardtail", params.get("cardTail"));
                put(JSONKeys.CARD_TYPE, params.get("cardType"));
                put("cvv", params.get("cvv"));
                put("expmonth", params.get("expMonth"));
                put("expyear", params.get("expYear"));
                put("multiplecardsupport", params.get("multipleCardSupport"));
                put("resetpin", params.get("resetPin"));
                put("useOnce", params.get("useOnce"));
                put("makeDefault", params.get("makeDefault"));
                put("zipcode", params.get("zipCode"));
                put("cardholdername", params.get("cardHolderName"));
                put("cardholderemail", params.get("cardHolderEmail"));
                put("bin", params.get("bin"));
            }
        }, jso -> {
            try {
                if (jso.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    saveSuccess.call(jso);
                } else {
                    saveFailure.call(jso);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
                apiFailure.call(null);
            }
        }, apiFailure);
    }

    /**
     * Goes to CARDSTORE_API_URL instead of API_BASE_URL, unencrypted and without plain auth. This
     * is the one call here that sends the full card number. cvv and zip are optional. The
     * callbacks split the outcome the same way as in saveCard.
     */
    public static void storeCard(HashMap<String, String> params, JSONCallback saveSuccess, JSONCallback saveFailure, JSONCallback apiFailure) {
        getJSONWithPath(CARDSTORE_API_URL, "savepaymentcard2", false, false, new HashMap<String, String>() {
            {
                put("accesstoken", params.get("accessToken"));
                // Both spellings are sent, because the map keys differ in case and so become two
                // separate parameters.
                put("appType", "app");
                put("apptype", "app");
                put("cardnumber", params.get("cardNumber"));
                put("customerid", params.get("customerId"));
                if (params.containsKey("cvv")) {
                    put("cvv", params.get("cvv"));
                }
                put("expmonth", params.get("expMonth"));
                put("expyear", params.get("expYear"));
                put("interface", "android");
                put("whitelabel_operator_id", String.valueOf(Whitelabel.getId()));
                if (params.containsKey("zipCode")) {
                    put("zipcode", params.get("zipCode"));
                }
            }
        }, jso -> {
            try {
                if (jso.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    saveSuccess.call(jso);
                } else {
                    saveFailure.call(jso);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
                apiFailure.call(null);
            }
        }, apiFailure);
    }

    /**
     * Asks for a single token with count 1.
     */
    public static void getPCITokens(JSONCallback success, JSONCallback failure) {
        getJSONWithPath(API_BASE_URL, "getpcitokens", new HashMap<String, String>() {
            {
                put("count", "1");
            }
        }, jso -> {
            try {
                if (jso.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    success.call(jso);
                } else {
                    failure.call(jso);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
                failure.call(null);
            }
        }, failure);
    }

    /**
     * Blocking form of getaccountinfo. It returns the raw reply for the caller to check.
     */
    public static PResponse getAccountInfo() {
        PResponse response = new PResponse();
        try {
            RestService restRequest = new RestService(API_BASE_URL + "getaccountinfo");
            restRequest.execute();
            response.status = SUCCESS;
            response.response = new JSONObject(restRequest.getResponse());
        } catch (Exception e) {
            e.printStackTrace();
            response.status = FAILURE;
            response.response = null;
        }
        return response;
    }

    /**
     * Callback form of the same endpoint. It passes the reply to success only when its status is
     * SUCCESS.
     */
    public static void getAccountInfo(JSONCallback success, JSONCallback failure) {
        getJSONWithPath(API_BASE_URL, "getaccountinfo", jso -> {
            try {
                if (jso.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    success.call(jso);
                } else {
                    failure.call(jso);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                failure.call(null);
            }
        }, failure);
    }

    /**
     * Forwards only the keys the caller includes. Name, phone, email and paddress keys keep their
     * server names. sendReminder, reminderSound, emailReceipts, setSMSOffers,
     * additionalInfoResponses, zoneId and parkerEntryId are renamed. For example, {firstname: A,
     * sendReminder: 1} sends firstname=A and sendreminder=1. Any key not listed is dropped.
     */
    public static void updateAccountInfo(HashMap<String, String> params, JSONCallback success, JSONCallback failure) {
        getJSONWithPath(API_BASE_URL, "updateaccountinfo", new HashMap<String, String>() {
            {
                if (params.containsKey(JSONKeys.FIRST_NAME)) {
                    put(JSONKeys.FIRST_NAME, params.get(JSONKeys.FIRST_NAME));
                }
                if (params.containsKey(JSONKeys.LAST_NAME)) {
                    put(JSONKeys.LAST_NAME, params.get(JSONKeys.LAST_NAME));
                }
                if (params.containsKey(JSONKeys.PHONENUMBER)) {
                    put(JSONKeys.PHONENUMBER, params.get(JSONKeys.PHONENUMBER));
                }
                if (params.containsKey(JSONKeys.EMAILADDRESS)) {
                    put(JSONKeys.EMAILADDRESS, params.get(JSONKeys.EMAILADDRESS));
                }
                if (params.containsKey("paddress")) {
                    put("paddress", params.get("paddress"));
                }
                if (params.containsKey("paddress2")) {
                    put("paddress2", params.get("paddress2"));
                }
                if (params.containsKey("paddresscity")) {
                    put("paddresscity", params.get("paddresscity"));
                }
                if (params.containsKey("paddressstateabbreviation")) {
                    put("paddressstateabbreviation", params.get("paddressstateabbreviation"));
                }
                if (params.containsKey("paddresscountry")) {
                    put("paddresscountry", params.get("paddresscountry"));
                }
                if (params.containsKey("paddresszip")) {
                    put("paddresszip", params.get("paddresszip"));
                }
                if (params.containsKey("sendReminder")) {
                    put("sendreminder", params.get("sendReminder"));
                }
                if (params.containsKey("reminderSound")) {
                    put("remindersound", params.get("reminderSound"));
                }
                if (params.containsKey("emailReceipts")) {
                    put("emailreceipts", params.get("emailReceipts"));
                }
                if (params.containsKey("setSMSOffers")) {
                    put("setsmsoffers", params.get("setSMSOffers"));
                }
                if (params.containsKey("additionalInfoResponses")) {
                    put("additionalinforesponses", params.get("additionalInfoResponses"));
                }
                if (params.containsKey("zoneId")) {
                    put(JSONKeys.ZONEID, params.get("zoneId"));
                }
                if (params.containsKey("parkerEntryId")) {
                    put(JSONKeys.PARKER_ENTRY_ID, params.get("parkerEntryId"));
                }
            }
        }, jso -> {
            try {
                if (jso.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    success.call(jso);
                } else {
                    failure.call(jso);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
                failure.call(null);
            }
        }, failure);
    }

    /**
     * Stops the session by parker entry id. Whether it stopped is read from the reply's status.
     */
    public static PResponse stopParking(String parkerEntryId) {
        PResponse response = new PResponse();
        try {
            RestService restRequest = new RestService(API_BASE_URL + "stopparking");
            restRequest.addParam(JSONKeys.PARKER_ENTRY_ID, parkerEntryId);
            restRequest.execute();
            response.status = SUCCESS;
            response.response = new JSONObject(restRequest.getResponse());
        } catch (Exception e) {
            e.printStackTrace();
            response.status = FAILURE;
            response.response = null;
        }
        return response;
    }

    /**
     * Forwards params unchanged, so the caller must use the server's key names. This and the next
     * three rate methods differ only in their endpoint.
     */
    public static PResponse calculateRate(HashMap<String, String> params) {
        PResponse response = new PResponse();
        try {
            RestService restRequest = new RestService(API_BASE_URL + "calculaterate2");
            restRequest.addParams(params);
            restRequest.execute();
            response.status = SUCCESS;
            response.response = new JSONObject(restRequest.getResponse());
        } catch (Exception e) {
            e.printStackTrace();
            response.status = FAILURE;
            response.response = null;
        }
        return response;
    }

    /**
     * The date and time form of calculateRate.
     */
    public static PResponse calculateRateByDateTime(HashMap<String, String> params) {
        PResponse response = new PResponse();
        try {
            RestService restRequest = new RestService(API_BASE_URL + "calculateratebydatetime2");
            restRequest.addParams(params);
            restRequest.execute();
            response.status = SUCCESS;
            response.response = new JSONObject(restRequest.getResponse());
        } catch (Exception e) {
            e.printStackTrace();
            response.status = FAILURE;
            response.response = null;
        }
        return response;
    }

    /**
     * The rate for extending an existing session. Any session id is part of params.
     */
    public static PResponse calculateExtensionRate(HashMap<String, String> params) {
        PResponse response = new PResponse();
        try {
            RestService restRequest = new RestService(API_BASE_URL + "calculateextensionrate2");
            restRequest.addParams(params);
            restRequest.execute();
            response.status = SUCCESS;
            response.response = new JSONObject(restRequest.getResponse());
        } catch (Exception e) {
            e.printStackTrace();
            response.status = FAILURE;
            response.response = null;
        }
        return response;
    }

    /**
     * The extension rate computed from a date and time. Its endpoint has no version suffix.
     */
    public static PResponse calculateExtensionRateByDateTime(HashMap<String, String> params) {
        PResponse response = new PResponse();
        try {
            RestService restRequest = new RestService(API_BASE_URL + "calculateextensionratebydatetime");
            restRequest.addParams(params);
            restRequest.execute();
            response.status = SUCCESS;
            response.response = new JSONObject(restRequest.getResponse());
        } catch (Exception e) {
            e.printStackTrace();
            response.status = FAILURE;
            response.response = null;
        }
        return response;
    }

    /**
     * Applies a validation code to the session given by parker entry id.
     */
    public static PResponse validate(String validationCode, String parkerEntryId) {
        PResponse response = new PResponse();
        try {
            RestService restRequest = new RestService(API_BASE_URL + "validate2");
            restRequest.addParam(JSONKeys.PARKER_ENTRY_ID, parkerEntryId);
            restRequest.addParam("validationcode", validationCode);
            restRequest.execute();
            response.status = SUCCESS;
            response.response = new JSONObject(restRequest.getResponse());
        } catch (Exception e) {
            e.printStackTrace();
            response.status = FAILURE;
            response.response = null;
        }
        return response;
    }

    /**
     * Same flow as startParking, but it sends a fixed exit time instead of an optional log-off
     * time. A null entryTime or exitTime throws during formatting and gives FAILURE.
     */
    public static PResponse startParkingByDateTime(String zoneNumber, String zoneId, String spaceNumber, String parkerEntryId, String licensePlateState, String licensePlateNumber, Date entryTime, Date exitTime, String paymentOptions, String phoneDetailsJson) {
        PResponse response = new PResponse();
        try {
            RestService restRequest = new RestService(API_BASE_URL + "startparkingbydatetime2");
            restRequest.addParam(JSONKeys.ZONENUMBER, zoneNumber);
            restRequest.addParam(JSONKeys.ZONEID, zoneId);
            restRequest.addParam("paymentoptions", paymentOptions);
            restRequest.addParam("transactionuuid", SessionHelper.getTransactionUuid());

            if (!TextUtils.isEmpty(parkerEntryId)) {
                restRequest.addParam("parkerentry_id", parkerEntryId);
            }
            if (licensePlateNumber == null) {
                restRequest.addParam(JSONKeys.SPACE_NUMBER, spaceNumber);
            } else {
                restRequest.addParam(JSONKeys.STATE_ABBREVIATION, licensePlateState);
                restRequest.addParam(JSONKeys.LICENSE_PLATE_NUMBER, licensePlateNumber);
            }
            restRequest.addParam("entrytime", sdf.format(entryTime));
            // The exit time uses JSONKeys.EXIT_TIME, which holds "exittime", while the entry time
            // above uses a literal key.
            restRequest.addParam(JSONKeys.EXIT_TIME, sdf.format(exitTime));
            restRequest.addParam("phonedetailjson", phoneDetailsJson);
            if (AdditionalInfoItemController.getInstance().getResponseArray().length() > 0) {
                restRequest.addParam("additionalinforesponses", AdditionalInfoItemController.getInstance().getResponseArray().toString());
            }
            restRequest.execute();
            response.status = SUCCESS;
            response.response = new JSONObject(restRequest.getResponse());
        } catch (Exception e) {
            e.printStackTrace();
            response.status = FAILURE;
            response.response = null;
        }
        return response;
    }

    public static void registerForPush(HashMap<String, String> params, JSONCallback success, JSONCallback failure) {
        getJSONWithPath(API_BASE_URL, "registerforpush", new HashMap<String, String>() {
            {
                // The device type is fixed as "android". Only the registration id comes from
                // params.
                put("registrationid", params.get("registrationId"));
                put("devicetype", "android");
            }
        }, jso -> {
            try {
                if (jso.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    success.call(jso);
                } else {
                    failure.call(jso);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
                failure.call(null);
            }
        }, failure);
    }

    /**
     * The id goes under JSONKeys.ENTRY_ID, "entryid", not under the parkerentryid key that most
     * session calls use.
     */
    public static PResponse sendParkingReceipt(String parkerEntryId) {
        PResponse response = new PResponse();
        try {
            RestService restRequest = new RestService(API_BASE_URL + "sendreceipt");
            restRequest.addParam(JSONKeys.ENTRY_ID, parkerEntryId);
            restRequest.execute();
            response.status = SUCCESS;
            response.response = new JSONObject(restRequest.getResponse());
        } catch (Exception e) {
            e.printStackTrace();
            response.status = FAILURE;
            response.response = null;
        }
        return response;
    }

    /**
     * The ticket number is sent as "citation". The overload below adds an email address.
     */
    public static PResponse parkerDispute(String parkerEntryId, String ticketNumber, String parkerComment) {
        PResponse response = new PResponse();
        try {
            RestService restRequest = new RestService(API_BASE_URL + "parkerdispute");
            restRequest.addParam(JSONKeys.PARKER_ENTRY_ID, parkerEntryId);
            restRequest.addParam("citation", ticketNumber);
            restRequest.addParam("parkercomment", parkerComment);
            restRequest.execute();
            response.status = SUCCESS;
            response.response = new JSONObject(restRequest.getResponse());
        } catch (Exception e) {
            e.printStackTrace();
            response.status = FAILURE;
            response.response = null;
        }
        return response;
    }

    /**
     * Same as the three-argument parkerDispute, with the email added under "emailaddress".
     */
    public static PResponse parkerDispute(String parkerEntryId, String ticketNumber, String parkerComment, String emailAddress) {
        PResponse response = new PResponse();
        try {
            RestService restRequest = new RestService(API_BASE_URL + "parkerdispute");
            restRequest.addParam(JSONKeys.PARKER_ENTRY_ID, parkerEntryId);
            restRequest.addParam("citation", ticketNumber);
            restRequest.addParam("parkercomment", parkerComment);
            restRequest.addParam("emailaddress", emailAddress);
            restRequest.execute();
            response.status = SUCCESS;
            response.response = new JSONObject(restRequest.getResponse());
        } catch (Exception e) {
            e.printStackTrace();
            response.status = FAILURE;
            response.response = null;
        }
        return response;
    }

    /** Looks up the typed ticket of a history entry; a found one carries data.amountincents. */
    public static PResponse queryTicket(String parkerEntryId, String ticketNumber) {
        // Sends the same two fields that payTicket posts to payticket, so a query and a payment
        // for one ticket take the same arguments.
        return ticketRequest("queryticket", parkerEntryId, ticketNumber);
    }

    public static PResponse payTicket(String parkerEntryId, String ticketNumber) {
        return ticketRequest("payticket", parkerEntryId, ticketNumber);
    }

    /**
     * Shared body for the two ticket calls. path is appended straight to API_BASE_URL, and the
     * ticket number goes under "citation".
     */
    private static PResponse ticketRequest(String path, String parkerEntryId, String ticketNumber) {
        PResponse response = new PResponse();
        try {
            RestService restRequest = new RestService(API_BASE_URL + path);
            restRequest.addParam(JSONKeys.PARKER_ENTRY_ID, parkerEntryId);
            restRequest.addParam("citation", ticketNumber);
            restRequest.execute();
            response.status = SUCCESS;
            response.response = new JSONObject(restRequest.getResponse());
        } catch (Exception e) {
            e.printStackTrace();
            response.status = FAILURE;
            response.response = null;
        }
        return response;
    }

    /**
     * Adds every field even when it is null. The reply is returned for the caller to check.
     */
    public static PResponse linkFbToParker(String facebookId,
                                           String firstName,
                                           String lastName,
                                           String emailAddress,
                                           String gender,
                                           String timezone,
                                           String birthday) {
        PResponse response = new PResponse();
        try {
            RestService restRequest = new RestService(API_BASE_URL + "linkfbtoparker");
            restRequest.addParam("facebookid", facebookId);
            restRequest.addParam(JSONKeys.FIRST_NAME, firstName);
            restRequest.addParam(JSONKeys.LAST_NAME, lastName);
            restRequest.addParam(JSONKeys.EMAILADDRESS, emailAddress);
            restRequest.addParam("gender", gender);
            restRequest.addParam("timezone", timezone);
            restRequest.addParam("birthday", birthday);
            restRequest.execute();
            response.status = SUCCESS;
            response.response = new JSONObject(restRequest.getResponse());
        } catch (Exception e) {
            e.printStackTrace();
            response.status = FAILURE;
            response.response = null;
        }
        return response;
    }

    public static void changeZoneCashFundingSource(HashMap<String, String> params, JSONCallback success, JSONCallback failure) {
        getJSONWithPath(API_BASE_URL, "changezonecashfundingsource", new HashMap<String, String>() {
            {
                put("zonecashid", params.get("zoneCashId"));
                put("billingtypeid", params.get("billingTypeId"));
                // When no cardId key is given, the literal "0" is sent as the card id.
                put(JSONKeys.CARD_ID, params.containsKey("cardId") ? params.get("cardId") : "0");
            }
        }, jso -> {
            try {
                if (jso.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    success.call(jso);
                } else {
                    failure.call(jso);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
                failure.call(null);
            }
        }, failure);
    }


    /**
     * Accepts a zone cash offer. rechargeAmountInCents takes priority over rechargeamount, and
     * both go out as "rechargeamount", so if both are present only the first is sent. zonecashId
     * and manualRecharge keep their camelCase names on the wire.
     */
    public static void acceptZoneCashOffer(HashMap<String, String> params, JSONCallback success, JSONCallback failure) {
        getJSONWithPath(API_BASE_URL, "acceptzonecashoffer", new HashMap<String, String>() {
            {
                put("offerid", params.get("offerId"));
                put("billingtypeid", params.get("billingTypeId"));
                if (params.containsKey("cardId")) {
                    put(JSONKeys.CARD_ID, params.get("cardId"));
                }
                if (params.containsKey("buyAmountInCents")) {
                    put(JSONKeys.BUY_AMOUNT_IN_CENTS, params.get("buyAmountInCents"));
                }
                if (params.containsKey("rechargeAmountInCents")) {
                    put("rechargeamount", params.get("rechargeAmountInCents"));
                } else if (params.containsKey("rechargeamount")) {
                    put("rechargeamount", params.get("rechargeamount"));
                }
                if (params.containsKey("zonecashId")) {
                    put("zonecashId", params.get("zonecashId"));
                }
                if (params.containsKey("manualRecharge")) {
                    put("manualRecharge", params.get("manualRecharge"));
                }
            }
        }, jso -> {
            try {
                if (jso.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    success.call(jso);
                } else {
                    failure.call(jso);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
                failure.call(null);
            }
        }, failure);
    }

    /**
     * Succeeds only if the status is SUCCESS or the literal 302 and the data array has at least
     * one element. For example, status 200 with an empty data array goes to failure with the
     * reply. A missing data array throws and gives failure(null).
     */
    public static void getZoneCashOffers(HashMap<String, String> params, JSONCallback success, JSONCallback failure) {
        getJSONWithPath(API_BASE_URL, "getzonecashoffers", new HashMap<String, String>() {
            {
                if (params.containsKey("zoneId")) {
                    put("zoneId", params.get("zoneId"));
                }
                if (params.containsKey("fareId")) {
                    put("fareId", params.get("fareId"));
                }
            }
        }, jso -> {
            try {
                if ((jso.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS || jso.getInt(JSONKeys.STATUS) == 302) && jso.getJSONArray(JSONKeys.DATA).length() > 0) {
                    success.call(jso);
                } else {
                    failure.call(jso);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
                failure.call(null);
            }
        }, failure);
    }

    /**
     * Always asks the server to calculate rates and always sends the zone id. The session id,
     * plate, state and space are sent only when present.
     */
    public static void getRateShortcuts(HashMap<String, String> params, JSONCallback success, JSONCallback onExtensionMaxTimeReached, JSONCallback failure) {
        getJSONWithPath(API_BASE_URL, "getrateshortcuts", new HashMap<String, String>() {
            {
                put("calculaterate", "1");
                put(JSONKeys.ZONEID, params.get("zoneId"));
                if (params.containsKey("parkerEntryId")) {
                    put(JSONKeys.PARKER_ENTRY_ID, params.get("parkerEntryId"));
                }
                if (params.containsKey("licensePlateNumber")) {
                    put(JSONKeys.LICENSE_PLATE_NUMBER, params.get("licensePlateNumber"));
                }
                if (params.containsKey("stateAbbreviation")) {
                    put(JSONKeys.STATE_ABBREVIATION, params.get("stateAbbreviation"));
                }
                if (params.containsKey("spaceNumber")) {
                    put(JSONKeys.SPACE_NUMBER, params.get("spaceNumber"));
                }
            }
        }, jso -> {
            try {
                // The status is read once into a local, so the checks below make no further getInt
                // calls.
                int status = jso.getInt(JSONKeys.STATUS);
                if (status == StatusCodes.SUCCESS) {
                    success.call(jso);
                } else if (status == StatusCodes.EXTEND_PARKING_MAX_TIME && onExtensionMaxTimeReached != null) {
                    onExtensionMaxTimeReached.call(jso);
                } else {
                    failure.call(jso);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
                failure.call(null);
            }
        }, failure);
    }

    /**
     * Asks the server to include its messaging keys and the name of its encrypted parameter with
     * the settings.
     */
    public static void getOperatorSettings(JSONCallback success, JSONCallback failure) {
        getJSONWithPath(API_BASE_URL, "getoperatorsettings", new HashMap<String, String>() {
            {
                put("get_pubnub_keys", "1");
                put("get_encrypted_parameter_param_name", "1");
            }
        }, jso -> {
            try {
                if (jso.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    success.call(jso);
                } else {
                    failure.call(jso);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
                failure.call(null);
            }
        }, failure);
    }

    /**
     * Fetches the white-label app settings with no parameters.
     */
    public static void getWhitelabelAppSettings(JSONCallback success, JSONCallback failure) {
        getJSONWithPath(API_BASE_URL, "getwhitelabelappsettings", jso -> {
            try {
                if (jso.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    success.call(jso);
                } else {
                    failure.call(jso);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
                failure.call(null);
            }
        }, failure);
    }

    /**
     * Converts the seconds to decimal text, so 900 is sent as "900". It adds a transaction uuid
     * the same way startParking does.
     */
    public static PResponse extendTime(String parkerEntryId, int extensionTimeInSeconds) {
        PResponse response = new PResponse();
        try {
            RestService restRequest = new RestService(API_BASE_URL + "extendparking4");
            restRequest.addParam(JSONKeys.PARKER_ENTRY_ID, parkerEntryId);
            restRequest.addParam("extensiontimeinseconds", Integer.toString(extensionTimeInSeconds));
            restRequest.addParam("transactionuuid", SessionHelper.getTransactionUuid());

            restRequest.execute();
            response.status = SUCCESS;
            response.response = new JSONObject(restRequest.getResponse());
        } catch (Exception e) {
            e.printStackTrace();
            response.status = FAILURE;
            response.response = null;
        }
        return response;
    }

    /**
     * The transaction uuid is added before the caller's params are copied in.
     */
    public static PResponse extendTimeByDateTime(HashMap<String, String> params) {
        PResponse response = new PResponse();
        try {
            RestService restRequest = new RestService(API_BASE_URL + "extendparkingbydatetime3");
            restRequest.addParam("transactionuuid", SessionHelper.getTransactionUuid());
            restRequest.addParams(params);
            restRequest.execute();
            response.status = SUCCESS;
            response.response = new JSONObject(restRequest.getResponse());
        } catch (Exception e) {
            e.printStackTrace();
            response.status = FAILURE;
            response.response = null;
        }
        return response;
    }

    /**
     * refillAmount is sent under "refillamountincents", so callers pass a value in cents.
     */
    public static PResponse updateZoneCashSettings(String zoneCashId, String autoRefill, String refillAmount) {
        PResponse response = new PResponse();
        try {
            RestService restRequest = new RestService(API_BASE_URL + "updatezonecashsettings");
            restRequest.addParam("zonecashid", zoneCashId);
            restRequest.addParam("autorefill", autoRefill);
            restRequest.addParam("refillamountincents", refillAmount);
            restRequest.execute();
            response.status = SUCCESS;
            response.response = new JSONObject(restRequest.getResponse());
        } catch (Exception e) {
            e.printStackTrace();
            response.status = FAILURE;
            response.response = null;
        }
        return response;
    }

    /**
     * Sends only the zone cash id. The reply goes through the usual status split.
     */
    public static void getZoneCashHistory(HashMap<String, String> params, JSONCallback success, JSONCallback failure) {
        getJSONWithPath(API_BASE_URL, "getzonecashdebitcredithistory", new HashMap<String, String>() {
            {
                put("zonecashid", params.get("zoneCashId"));
            }
        }, jso -> {
            try {
                if (jso.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    success.call(jso);
                } else {
                    failure.call(jso);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
                failure.call(null);
            }
        }, failure);
    }

    /**
     * On SUCCESS, the reply's data object is saved under SERVER_STRINGS before
     * Strings.mapFromAppData(true) and success run. On NO_CHANGE with a callback, that callback
     * runs first and the remap follows. NO_CHANGE with a null callback goes to failure, as does
     * any other status.
     */
    public static void getStrings(HashMap<String, String> params, JSONCallback success, JSONCallback onNoStringsUpdate, JSONCallback failure) {
        getJSONWithPath(API_BASE_URL, "getstrings", new HashMap<String, String>() {
            {
                put("version", params.get("version"));
            }
        }, jso -> {
            try {
                if (jso.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    // A missing or non-object data field throws here, before anything is stored,
                    // so the call ends in failure(null) and the saved strings stay as they were.
                    AppData.setString("SERVER_STRINGS", jso.getJSONObject(JSONKeys.DATA).toString());
                    Strings.mapFromAppData(true);
                    success.call(jso);
                    return;
                } else if (jso.getInt(JSONKeys.STATUS) == StatusCodes.NO_CHANGE && onNoStringsUpdate != null) {
                    onNoStringsUpdate.call(jso);
                    Strings.mapFromAppData(true);
                } else {
                    failure.call(jso);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
                failure.call(null);
            }
        }, failure);
    }

    /**
     * The isoCode value goes under JSONKeys.ISO_CODE. NOT_FOUND goes to onStatesNotFound only when
     * that callback is non-null. Otherwise it falls through to failure.
     */
    public static void getStates(HashMap<String, String> params, JSONCallback success, JSONCallback onStatesNotFound, JSONCallback failure) {
        getJSONWithPath(API_BASE_URL, "getstates", new HashMap<String, String>() {
            {
                put(JSONKeys.ISO_CODE, params.get("isoCode"));
            }
        }, jso -> {
            try {
                if (jso.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    success.call(jso);
                } else if (jso.getInt(JSONKeys.STATUS) == StatusCodes.NOT_FOUND && onStatesNotFound != null) {
                    onStatesNotFound.call(jso);
                } else {
                    failure.call(jso);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
                failure.call(null);
            }
        }, failure);
    }

    /**
     * Fetches the country list with no parameters.
     */
    public static void getCountries(JSONCallback success, JSONCallback failure) {
        getJSONWithPath(API_BASE_URL, "getcountries", jso -> {
            try {
                if (jso.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    success.call(jso);
                } else {
                    failure.call(jso);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
                failure.call(null);
            }
        }, failure);
    }

    /**
     * A general blocking call to any method on the main API base. params are forwarded unchanged.
     */
    public static PResponse callApiFunction(String method, HashMap<String, String> params) {
        return callApiFunction(method, params, API_BASE_URL);
    }

    /**
     * Shared body for callApiFunction. baseUrl and method are joined with no separator, so the
     * base must end where the method name begins.
     */
    private static PResponse callApiFunction(String method, HashMap<String, String> params, String baseUrl) {
        PResponse response = new PResponse();
        try {
            RestService restRequest = new RestService(baseUrl + method);
            restRequest.addParams(params);
            restRequest.execute();

            response.status = SUCCESS;
            response.response = new JSONObject(restRequest.getResponse());
        } catch (Exception e) {
            e.printStackTrace();
            response.status = FAILURE;
            response.response = null;
        }
        return response;
    }

    /**
     * Always sends lpn and zonenumber, even when missing. The state abbreviation is sent only when
     * present.
     */
    public static void checkDuplicateVehicleSession(HashMap<String, String> params, JSONCallback success, JSONCallback failure) {
        getJSONWithPath(API_BASE_URL, "lpnexists", new HashMap<String, String>() {
            {
                put(JSONKeys.LPN, params.get(JSONKeys.LPN));
                if (params.containsKey("stateAbbreviation")) {
                    put(JSONKeys.STATE_ABBREVIATION, params.get("stateAbbreviation"));
                }
                put(JSONKeys.ZONENUMBER, params.get("zoneNumber"));
            }
        }, jso -> {
            try {
                if (jso.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    success.call(jso);
                } else {
                    failure.call(jso);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
                failure.call(null);
            }
        }, failure);
    }

    /**
     * Calls deactivatepaypaluser with no parameters.
     */
    public static PResponse deactivatePaypal() {
        PResponse response = new PResponse();
        try {
            RestService restRequest = new RestService(API_BASE_URL + "deactivatepaypaluser");
            restRequest.execute();
            response.status = SUCCESS;
            response.response = new JSONObject(restRequest.getResponse());
        } catch (Exception e) {
            e.printStackTrace();
            response.status = FAILURE;
            response.response = null;
        }
        return response;
    }

    /**
     * Calls authorizepaypaluser with no parameters. The caller reads whatever the server returns
     * from the response.
     */
    public static PResponse addPaypal() {
        PResponse response = new PResponse();
        try {
            RestService restRequest = new RestService(API_BASE_URL + "authorizepaypaluser");
            restRequest.execute();
            response.status = SUCCESS;
            response.response = new JSONObject(restRequest.getResponse());
        } catch (Exception e) {
            e.printStackTrace();
            response.status = FAILURE;
            response.response = null;
        }
        return response;
    }

    /**
     * Lists deals with no parameters, using the same blocking pattern.
     */
    public static PResponse getAllAvailableDeals() {
        PResponse response = new PResponse();
        try {
            RestService restRequest = new RestService(API_BASE_URL + "getallavailabledeals");
            restRequest.execute();
            response.status = SUCCESS;
            response.response = new JSONObject(restRequest.getResponse());
        } catch (Exception e) {
            e.printStackTrace();
            response.status = FAILURE;
            response.response = null;
        }
        return response;
    }

    /**
     * Fetches identifiers with no parameters.
     */
    public static PResponse getIdentifiers() {
        PResponse response = new PResponse();
        try {
            RestService restRequest = new RestService(API_BASE_URL + "getidentifiers");
            restRequest.execute();
            response.status = SUCCESS;
            response.response = new JSONObject(restRequest.getResponse());
        } catch (Exception e) {
            e.printStackTrace();
            response.status = FAILURE;
            response.response = null;
        }
        return response;
    }

    /**
     * The verification id goes under "verification_type_id" and the identifier under
     * "eligibility_identifier". The argument order is the reverse of the order they are added.
     */
    public static PResponse getAssociates(String identifier, String verificationId) {
        PResponse response = new PResponse();
        try {
            RestService restRequest = new RestService(API_BASE_URL + "getassociates");
            restRequest.addParam("verification_type_id", verificationId);
            restRequest.addParam("eligibility_identifier", identifier);
            restRequest.execute();
            response.status = SUCCESS;
            response.response = new JSONObject(restRequest.getResponse());
        } catch (Exception e) {
            e.printStackTrace();
            response.status = FAILURE;
            response.response = null;
        }
        return response;
    }

    /**
     * Sets the default deal by identifier.
     */
    public static PResponse setDefaultDeal(String identifier) {
        PResponse response = new PResponse();
        try {
            RestService restRequest = new RestService(API_BASE_URL + "setdefaultdeal");
            restRequest.addParam("identifier", identifier);
            restRequest.execute();
            response.status = SUCCESS;
            response.response = new JSONObject(restRequest.getResponse());
        } catch (Exception e) {
            e.printStackTrace();
            response.status = FAILURE;
            response.response = null;
        }
        return response;
    }

    /**
     * Sends chatData as the single "msg" parameter.
     */
    public static PResponse sendEmailForChatSupport(String chatData) {
        PResponse response = new PResponse();
        try {
            RestService restRequest = new RestService(API_BASE_URL + "emailsupport");
            restRequest.addParam("msg", chatData);
            restRequest.execute();
            response.status = SUCCESS;
            response.response = new JSONObject(restRequest.getResponse());
        } catch (Exception e) {
            e.printStackTrace();
            response.status = FAILURE;
            response.response = null;
        }
        return response;
    }

    /**
     * Goes to the violation index under PAY_CITATION_BASE_URL, unencrypted and without plain auth,
     * and always sends the operator id. A violation number is sent under three keys at once. lpn
     * is sent only together with stateId, so a plate without a state sends neither of them. vin is
     * added when present.
     */
    public static void searchForViolations(HashMap<String, String> params, JSONCallback success, JSONCallback failure) {
        getJSONWithPath(PAY_CITATION_BASE_URL + RMCPAY_VIOLATION_INDEX + "/", "searchviolation", false, false, new HashMap<String, String>() {
            {
                put("operatorid", String.valueOf(Whitelabel.getId()));
                if (params.containsKey("violationNumber")) {
                    put("ticketnumber", params.get("violationNumber"));
                    put("violationid", params.get("violationNumber"));
                    put("violationnumber", params.get("violationNumber"));
                }
                if (params.containsKey(JSONKeys.LPN) && params.containsKey("stateId")) {
                    put(JSONKeys.LPN, params.get(JSONKeys.LPN));
                    put("stateid", params.get("stateId"));
                }
                if (params.containsKey("vin")) {
                    put("vin", params.get("vin"));
                }
            }
        }, jso -> {
            try {
                if (jso.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    success.call(jso);
                } else {
                    failure.call(jso);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
                failure.call(null);
            }
        }, failure);
    }

    /**
     * Sends the operator id and the current locale. On SUCCESS it saves the data object under
     * RMC_PAY_STRINGS before calling success. The early return means failure runs only for other
     * statuses.
     */
    public static void getRmcPayStrings(JSONCallback success, JSONCallback failure) {
        getJSONWithPath(PAY_CITATION_BASE_URL + RMCPAY_BASE_INDEX + "/", "getstrings", false, false, new HashMap<String, String>() {
            {
                put("operatorid", String.valueOf(Whitelabel.getId()));
                put("locale", LocaleUtils.getLocale().toString());
            }
        }, jso -> {
            try {
                if (jso.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    AppData.setString("RMC_PAY_STRINGS", jso.getJSONObject(JSONKeys.DATA).toString());
                    success.call(jso);
                    return;
                }
                failure.call(jso);
            } catch (JSONException ex) {
                ex.printStackTrace();
                failure.call(null);
            }
        }, failure);
    }

    /**
     * Fetches states from the citation base with the operator id. The reply goes through the usual
     * SUCCESS-or-failure split.
     */
    public static void getRmcPayStates(JSONCallback success, JSONCallback failure) {
        getJSONWithPath(PAY_CITATION_BASE_URL + RMCPAY_BASE_INDEX + "/", "getstates", false, false, new HashMap<String, String>() {
            {
                put("operatorid", String.valueOf(Whitelabel.getId()));
            }
        }, jso -> {
            try {
                if (jso.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    success.call(jso);
                } else {
                    failure.call(jso);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
                failure.call(null);
            }
        }, failure);
    }
}
