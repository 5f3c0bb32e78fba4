/*
 * Static helpers shared across the app: reading manifest meta-data and the package version through
 * the application context, turning the parker status response into Session and AppData values,
 * placing zone-cash purchases, and saving an alternate landing activity with its extras as JSON so
 * it can be rebuilt as an Intent later. Several methods depend on AppData keys written elsewhere
 * in the class: getDefaultCard reads PAYMENT_METHODS stored by parseParkerStatus, and
 * getAlternateLandingActivityIntent rebuilds what setAlternateLandingActivityWithParams stored.
 * Network helpers go through PRestService callbacks. Most failures are caught and logged, and the
 * method then returns a fallback or a partial result instead of throwing.
 */
package com.veldavik.mobile.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;

import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.server.utils.JSONCallback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Utils {
    /**
     * Reads the manifest meta-data bundle of the app's own package. The bundle is null when no
     * meta-data is declared, so the getters below then throw inside their try and return the
     * fallback.
     */
    private static Bundle getMetaData() throws PackageManager.NameNotFoundException {
        return MobileApp.getCustomAppContext().getPackageManager().getApplicationInfo(MobileApp.getCustomAppContext().getPackageName(), PackageManager.GET_META_DATA).metaData;
    }

    /**
     * sub is returned only when the lookup throws; a key that is simply absent yields Bundle's own
     * null, not sub.
     */
    public static String getMetaDataString(String key, String sub) {
        try {
            return getMetaData().getString(key);
        } catch (Exception e) {
            e.printStackTrace();
            return sub;
        }
    }

    /**
     * getInt gives 0, not sub, for a missing or non-integer key; sub is returned only when the
     * lookup throws.
     */
    public static Integer getMetaDataInteger(String key, Integer sub) {
        try {
            return getMetaData().getInt(key);
        } catch (Exception e) {
            e.printStackTrace();
            return sub;
        }
    }

    /**
     * getBoolean gives false, not sub, for a missing key; sub is returned only when the lookup
     * throws.
     */
    public static Boolean getMetaDataBoolean(String key, Boolean sub) {
        try {
            return getMetaData().getBoolean(key);
        } catch (Exception e) {
            e.printStackTrace();
            return sub;
        }
    }

    private static PackageInfo getPackageInfo() throws PackageManager.NameNotFoundException {
        return MobileApp.getCustomAppContext().getPackageManager().getPackageInfo(MobileApp.getCustomAppContext().getPackageName(), 0);
    }

    /**
     * Falls back to the literal unknown when the package info cannot be read.
     */
    public static String getAppVersion() {
        try {
            return getPackageInfo().versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return "unknown";
        }
    }

    /**
     * Lines are joined with no separator, so line breaks are dropped, and the bytes are decoded
     * with the platform default charset. On an IOException, any text already read is discarded and
     * an empty string is returned.
     */
    public static String loadRawString(int resource) {
        InputStream inputStream = MobileApp.getCustomAppContext().getResources().openRawResource(resource);
        StringBuilder rawString = new StringBuilder();

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            String line;

            while ((line = reader.readLine()) != null) {
                rawString.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
            rawString.setLength(0);
        }

        return rawString.toString();
    }

    /**
     * Null, empty, non-numeric or out-of-range text all map to 0. For example, "42" gives 42,
     * while "abc" and "2147483648" both give 0.
     */
    public static int stringToInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Blocking GET of the store details page for the package; true only for a 200 response.
     * Android rejects network calls on the main thread, so call this from a background thread.
     * Connection errors propagate as IOException, and the finally block disconnects in every case.
     */
    public static boolean isPackageAvailableOnGooglePlayStore(String packageName) throws IOException {
        HttpURLConnection httpURLConnection = (HttpURLConnection) new URL("https://play.google.com/store/apps/details?id=" + packageName).openConnection();
        try {
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.connect();
            return httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK;
        } finally {
            httpURLConnection.disconnect();
        }
    }

    /**
     * A formatter is created per call because SimpleDateFormat is not thread-safe. Locale.US keeps
     * the numeric fields independent of the device locale, and the device's default time zone
     * applies.
     */
    static Date parseDateTime(String date) throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(date);
    }

    /**
     * All writes run in order inside one try. A JSONException at any required getter, for example
     * a missing recent_zones or familyzonecash array, stops the remaining writes, and the values
     * already stored stay in place.
     */
    public static void parseParkerStatus(JSONObject jsonObject) {
        try {
            JSONUtils.loadSession(jsonObject);
            JSONObject data = jsonObject.getJSONObject("data");
            JSONObject paymentMethods = data.getJSONObject("paymentmethods");

            // An empty cards array marks the parker as having no card.
            Session.setParkerHasSetCard(paymentMethods.getJSONArray("cards").length() > 0);
            // isNull is true for both a missing key and a JSON null, so each flag below becomes
            // false in either case and takes the JSON boolean otherwise.
            AppData.setBoolean("PAYPAL_APPROVED", !data.isNull("paypalapproved") && data.getBoolean("paypalapproved"));
            AppData.setBoolean("HAS_PHONE_NUMBER", !data.isNull("hasphonenumber") && data.getBoolean("hasphonenumber"));
            AppData.setBoolean("SMS_REMINDERS_ENABLED", !data.isNull("sendreminder") && data.getBoolean("sendreminder"));
            AppData.setBoolean("EMAIL_RECEIPT", !data.isNull("enablereceipt") && data.getBoolean("enablereceipt"));
            AppData.setBoolean("SMS_OFFERS_ENABLED", !data.isNull("smsoffersenabled") && data.getBoolean("smsoffersenabled"));
            // Stored as raw JSON text. A missing recent_zones array throws here and skips
            // everything after it.
            AppData.setString("RECENT_ZONES", data.getJSONArray("recent_zones").toString());
            // Absent or null names and email are stored as empty strings.
            AppData.setString("EMAIL_ADDRESS", !data.isNull("emailaddress") ? data.getString("emailaddress") : "");
            AppData.setString("USER_FIRST_NAME", !data.isNull("firstname") ? data.getString("firstname") : "");
            AppData.setString("USER_LAST_NAME", !data.isNull("lastname") ? data.getString("lastname") : "");
            // getDefaultCard later re-parses this JSON text to find the card ranked 1.
            AppData.setString("PAYMENT_METHODS", data.getJSONObject("paymentmethods").toString());

            // Only when this operator setting is 1 is the first zonecash entry kept; further
            // entries are ignored. An empty array leaves the existing session account as it was,
            // because nothing clears it.
            if (MobileApp.getOperatorSettings().getWhitelabelZonecashOnlyPaymentMethod() == 1) {
                final JSONArray zoneCashData = paymentMethods.getJSONArray("zonecash");

                if (zoneCashData.length() > 0) {
                    Session.setWhitelabelZoneCashAccount(new PParkerZoneCash(zoneCashData.getJSONObject(0)));
                }
            }

            // Read whatever the operator setting is. A missing familyzonecash array throws and
            // skips the family-account counts below.
            final JSONArray familyZoneCashData = paymentMethods.getJSONArray("familyzonecash");

            if (familyZoneCashData.length() > 0) {
                Session.setFamilyZoneCashAccount(new FamilyZoneCash(familyZoneCashData.getJSONObject(0)));
            }

            // The total is active memberships plus owned accounts. For example, 2 active and 1
            // owned give a family count of 3 and a member count of 2. When familyaccounts is null
            // or absent, both counts keep their previous values.
            if (!data.isNull("familyaccounts")) {
                final JSONObject familyAccountsData = data.getJSONObject("familyaccounts");
                final JSONArray owned = familyAccountsData.getJSONArray("owned");
                final JSONObject member = familyAccountsData.getJSONObject("member");
                final JSONArray activeMember = member.getJSONArray("active");

                Session.setCurrentFamilyCount(activeMember.length() + owned.length());
                Session.setCurrentMemberFamilyCount(activeMember.length());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans the cached cards in array order and returns the first whose rank is the string 1.
     * Returns null when no card matches, the array is empty or the stored JSON does not parse.
     */
    public static PCard getDefaultCard() {
        try {
            JSONObject object = new JSONObject(AppData.getString("PAYMENT_METHODS"));
            JSONArray cards = object.getJSONArray("cards");

            for (int i = 0; i < cards.length(); i++) {
                PCard currentCard = new PCard(cards.getJSONObject(i));

                if (currentCard.getCardRank().equals("1")) {
                    return currentCard;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Overload that sends neither amount key.
     */
    public static void purchaseZoneCashOffer(String offerId, String billingTypeId, String cardId, JSONCallback goodCallback) {
        purchaseZoneCashOffer(offerId, billingTypeId, cardId, null, null, goodCallback);
    }

    /**
     * Shows a spinner and posts the purchase; both callbacks hide the spinner before doing
     * anything else. cardId is sent only for billing type 1 with a non-null card, and each amount,
     * given in cents as a string, is sent only when non-null.
     */
    public static void purchaseZoneCashOffer(final String offerId, final String billingTypeId, final String cardId, final String buyAmountInCents, final String rechargeAmountInCents, final JSONCallback goodCallback) {
        ViewUtils.showCurrentActivitySpinner(Strings.get(R.string.zcp_buying_offer));
        PRestService.acceptZoneCashOffer(new HashMap<String, String>() {{
            put("offerId", offerId);
            put("billingTypeId", billingTypeId);

            if (billingTypeId.equals("1") && cardId != null) {
                put("cardId", cardId);
            }

            if (buyAmountInCents != null) {
                put("buyAmountInCents", buyAmountInCents);
            }

            if (rechargeAmountInCents != null) {
                put("rechargeAmountInCents", rechargeAmountInCents);
            }
        }}, jsonObject -> {
            ViewUtils.hideCurrentActivitySpinner();

            try {
                // A success response whose data has duplicate set to true is shown as an API error
                // and does not reach goodCallback. A response without a data object falls into the
                // catch and shows the generic error.
                if (!jsonObject.getJSONObject("data").isNull("duplicate") && jsonObject.getJSONObject("data").getBoolean("duplicate")) {
                    ViewUtils.showApiErrorMessage(jsonObject);
                } else {
                    goodCallback.call(jsonObject);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ViewUtils.showApiErrorMessage();
            }
        }, jsonObject -> {
            ViewUtils.hideCurrentActivitySpinner();

            try {
                // Card-not-accepted gets its own title and message. Declined, invalid-card and
                // not-found share the auth error, with a different message text in the fleet app.
                // Any other status, or a response with no status, falls through to the generic API
                // error below.
                final int status = jsonObject.getInt("status");

                if (status == PRestService.StatusCodes.CARD_NOT_ACCEPTED) {
                    ViewUtils.showApiErrorMessage(jsonObject, Strings.get(R.string.sa_card_type_not_accepted_title), Strings.get(R.string.sa_card_type_not_accepted_message));
                    return;
                } else if (status == PRestService.StatusCodes.DECLINED || status == PRestService.StatusCodes.INVALID_CARD || status == PRestService.StatusCodes.NOT_FOUND) {
                    final String message;

                    if (Whitelabel.isFleetApp()) {
                        message = Strings.get(R.string.csa_sp_auth_error_fleet);
                    } else {
                        message = Strings.get(R.string.csa_sp_auth_error);
                    }

                    ViewUtils.showApiErrorMessage(jsonObject, Strings.get(R.string.csa_sp_auth_error_title), message);
                    return;
                }
            } catch (JSONException ignored) {}

            ViewUtils.showApiErrorMessage(jsonObject);
        });
    }

    /**
     * A null class removes any stored landing target. Otherwise each Bundle extra is copied into a
     * JSON object, and the class name goes under the key activity, which overwrites a bundle extra
     * of the same name because it is put last.
     */
    public static void setAlternateLandingActivityWithParams(Class<?> activityClass, Bundle landingParameters) {
        if (activityClass == null) {
            AppData.remove("ALTERNATE_LANDING_ACTIVITY");
            return;
        }

        final JSONObject landingParametersJson = new JSONObject();
        Set<String> keys = landingParameters.keySet();

        Stream.of(keys)
                .forEach(key -> {
                    Object value = null;

                    try {
                        value = landingParameters.get(key);

                        // Enums are stored as "className:constantName"
                        if (value instanceof Enum) {
                            value = ((Enum) value).getClass().getName() + ":" + value.toString();
                        }

                        // Values that JSONObject.put rejects, such as a non-finite double, are
                        // logged and skipped, so one bad extra does not drop the others.
                        landingParametersJson.put(key, value);
                    } catch (Exception e) {
                        PLog.i("error setting " + key + " to landing activity params" + ((value != null) ? (" with value " + value) : ""));
                    }
                });

        try {
            landingParametersJson.put("activity", activityClass.getName());
        } catch (Exception e) {
            AppData.remove("ALTERNATE_LANDING_ACTIVITY");
            return;
        }

        // Stored as a single JSON string, which getAlternateLandingActivityIntent reads back.
        AppData.setString("ALTERNATE_LANDING_ACTIVITY", landingParametersJson.toString());
    }

    @SuppressWarnings("unchecked")
    static Optional<Intent> getAlternateLandingActivityIntent() {
        Intent landingIntent = null;

        try {
            final String landingParametersJsonString = AppData.getString("ALTERNATE_LANDING_ACTIVITY", null);

            if (landingParametersJsonString == null) {
                return Optional.empty();
            }

            final JSONObject landingParametersJson = new JSONObject(landingParametersJsonString);
            final Iterator<String> keys = landingParametersJson.keys();

            landingIntent = new Intent();

            while (keys.hasNext()) {
                final String key = keys.next();

                if ("activity".equals(key)) {
                    try {
                        landingIntent.setClass(MobileApp.getCustomAppContext(), Class.forName(landingParametersJson.getString(key)));
                    } catch (Exception e) {
                        landingIntent.setClass(MobileApp.getCustomAppContext(), null);
                    }
                } else {
                    try {
                        final Object value = landingParametersJson.get(key);

                        // Parsed JSON numbers arrive as Integer, Long or Double depending on their
                        // text, so after the round trip an extra's type follows the parsed value
                        // rather than the type originally put in the Bundle.
                        if (value instanceof Boolean) {
                            landingIntent.putExtra(key, (Boolean) value);
                        } else if (value instanceof Double) {
                            landingIntent.putExtra(key, (Double) value);
                        } else if (value instanceof Integer) {
                            landingIntent.putExtra(key, (Integer) value);
                        } else if (value instanceof Long) {
                            landingIntent.putExtra(key, (Long) value);
                        } else if (value instanceof String) {
                            // A string that splits on colons into exactly two parts is tried as
                            // className:constantName and restored as an enum constant. If the
                            // class or the constant is not found, the original string is kept. For
                            // example, "a:b:c" has three parts and stays a String.
                            String[] sValues = ((String) value).split(":");

                            if (sValues.length == 2) {
                                try {
                                    final Class<?> invokingClass = Class.forName(sValues[0]);
                                    final Enum sValue = Enum.valueOf((Class<Enum>) invokingClass, sValues[1]);
                                    landingIntent.putExtra(key, sValue);
                                } catch (Exception e) {
                                    landingIntent.putExtra(key, (String) value);
                                }
                            } else {
                                landingIntent.putExtra(key, (String) value);
                            }
                        } else if (value instanceof Serializable) {
                            landingIntent.putExtra(key, (Serializable) value);
                        }
                    } catch (Exception e) {
                        PLog.i("Problem encountered extracting landing activity intent -- key " + key);
                    }
                }
            }

            if (landingIntent.getClass() == null) {
                landingIntent = null;
            }
        } catch (Exception e) {
            // There was something wrong with parsing the json data
            landingIntent = null;
        }

        return Optional.ofNullable(landingIntent);
    }

    /**
     * Checks whether activityName occurs anywhere in the stored text, which holds all recorded
     * names concatenated together.
     */
    public static boolean wasHelpOverlayShown(String activityName) {
        return AppData.getString("HELP_OVERLAYS_SHOWN").contains(activityName);
    }

    /**
     * Appends the name with no separator, and only when it is not already found, so repeated calls
     * leave the text unchanged.
     */
    public static void setHelpOverlayShown(String activityName) {
        if (!wasHelpOverlayShown(activityName)) {
            AppData.setString("HELP_OVERLAYS_SHOWN", AppData.getString("HELP_OVERLAYS_SHOWN").concat(activityName));
        }
    }

    /**
     * Generates a random UUID the first time and persists it, so later calls return the same id
     * for as long as AppData keeps the key.
     */
    public static String getInstallationId() {
        if (!AppData.has("INSTALLATION_ID")) {
            AppData.setString("INSTALLATION_ID", UUID.randomUUID().toString());
        }

        return AppData.getString("INSTALLATION_ID");
    }

    /**
     * With map availability enabled, each zone becomes one item per space: the zone's id is copied
     * into the space as zone_id and its rate as rate. For example, two zones with 3 and 0 spaces
     * give 3 items. With the setting off, each zone is one item. A JSONException, such as a zone
     * without a spaces array, stops parsing and returns the items built so far.
     */
    public static ArrayList<ZoneItem> parseZoneItems(JSONArray zoneData) {
        ArrayList<ZoneItem> availabilityZoneItems = new ArrayList<>();

        try {
            for (JSONObject zoneItem : JSONUtils.jsonArrayToList(zoneData)) {
                if (Whitelabel.getOperatorSettings().isEnabled("map_availability_enabled")) {
                    for (JSONObject space : JSONUtils.jsonArrayToList(zoneItem.getJSONArray("spaces"))) {
                        if (!zoneItem.isNull("id")) {
                            space.put("zone_id", zoneItem.getString("id"));
                        }

                        if (!zoneItem.isNull("rate")) {
                            space.put("rate", zoneItem.getJSONObject("rate"));
                        }

                        // One specific whitelabel id gets AvailabilityZoneItem; all other ids get
                        // a plain ZoneItem.
                        if (Whitelabel.getId() == Whitelabel.ParkRight.getId()) {
                            availabilityZoneItems.add(new AvailabilityZoneItem(space));
                        } else {
                            availabilityZoneItems.add(new ZoneItem(space));
                        }
                    }
                } else {
                    availabilityZoneItems.add(new ZoneItem(zoneItem));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return availabilityZoneItems;
    }

    /**
     * MAP_FILTER_OPTIONS holds an array of categories, each with a name and an options array of
     * name/enabled pairs. It becomes category name to option name to enabled. For example, a
     * category Type with option Garage enabled gives {Type={Garage=true}}. A parse error silently
     * returns whatever was built so far, which may be empty.
     */
    public static HashMap<String, HashMap<String, Boolean>> loadMapFilterSettings() {
        HashMap<String, HashMap<String, Boolean>> settings = new HashMap<>();

        try {
            JSONArray json = new JSONArray(AppData.getString("MAP_FILTER_OPTIONS"));

            for (JSONObject object : JSONUtils.jsonArrayToList(json)) {
                HashMap<String, Boolean> catSettings = new HashMap<>();
                JSONArray options = object.getJSONArray("options");

                for (JSONObject option : JSONUtils.jsonArrayToList(options)) {
                    catSettings.put(option.getString("name"), option.getBoolean("enabled"));
                }

                settings.put(object.getString("name"), catSettings);
            }
        } catch (JSONException e) {}

        return settings;
    }

    /**
     * The message is assembled from optional string resources. Bullet points are nested, so point
     * 2 appears only when point 1 is present and point 3 only when point 2 is. The second bottom
     * paragraph likewise needs the first one. The last constructor argument is a callback that
     * sets DISABLE_ZONE_ENTRY_TUTORIAL_DIALOG.
     */
    public static void showZoneEntryTutorialDialog(Context context) {
        final StringBuilder message = new StringBuilder();

        message.append(Strings.get(R.string.zone_entry_tutorial_dialog_message_top));

        if (Strings.isPresent(R.string.zone_entry_tutorial_dialog_message_point_1)) {
            // Each bullet is a bullet character followed by four spaces; the left gravity set
            // below keeps these lines aligned.
            message.append("\n\n").append('\u2022').append("    ").append(Strings.get(R.string.zone_entry_tutorial_dialog_message_point_1));

            if (Strings.isPresent(R.string.zone_entry_tutorial_dialog_message_point_2)) {
                message.append('\n').append('\u2022').append("    ").append(Strings.get(R.string.zone_entry_tutorial_dialog_message_point_2));

                if (Strings.isPresent(R.string.zone_entry_tutorial_dialog_message_point_3)) {
                    message.append('\n').append('\u2022').append("    ").append(Strings.get(R.string.zone_entry_tutorial_dialog_message_point_3));
                }
            }
        }

        if (Strings.isPresent(R.string.zone_entry_tutorial_dialog_message_bottom)) {
            message.append("\n\n").append(Strings.get(R.string.zone_entry_tutorial_dialog_message_bottom));

            if (Strings.isPresent(R.string.zone_entry_tutorial_dialog_message_bottom_2)) {
                message.append("\n\n").append(Strings.get(R.string.zone_entry_tutorial_dialog_message_bottom_2));
            }
        }

        final PDialog zoneEntryTutorialDialog = new PDialog(
                context,
                Strings.get(R.string.zone_entry_tutorial_dialog_title),
                message.toString(),
                null,
                () -> AppData.setBoolean("DISABLE_ZONE_ENTRY_TUTORIAL_DIALOG", true)
        );

        zoneEntryTutorialDialog.setPositiveButtonText(Strings.get(R.string.ok));
        zoneEntryTutorialDialog.setNegativeButtonText(Strings.get(R.string.zone_entry_tutorial_dialog_button_accept_dismiss));
        zoneEntryTutorialDialog.setMessageGravity(Gravity.LEFT);
        zoneEntryTutorialDialog.setShouldStackButtons(true);
        zoneEntryTutorialDialog.setTitleTextColor(ViewUtils.getColor(context, R.color.zone_entry_tutorial_dialog_title_color));
        zoneEntryTutorialDialog.setButtonColor(ViewUtils.getColor(context, R.color.zone_entry_tutorial_dialog_button_color));
        zoneEntryTutorialDialog.setImageResourceId(R.drawable.zone_entry_tutorial_image);
        zoneEntryTutorialDialog.show();
    }

    /**
     * Clears the session's parking-flow state before routing to zone entry from the root, so the
     * flow starts over.
     */
    public static void goToZoneEntry() {
        Session.resetParkingFlow();
        Router.goFromRoot(ViewUtils.getZoneEntryIntent());
    }

    /**
     * Sends latitude, longitude and accuracy in meters as strings, and passes each response
     * unchanged to success or failure.
     */
    public static void getLocationBasedZones(String lat, String lon, String accuracy, JSONCallback success, JSONCallback failure) {
        PRestService.nearbyZonesCheck(new HashMap<String, String>() {{
            put("latitude", lat);
            put("longitude", lon);
            put("accuracyinmeters", accuracy);
        }}, response -> {
            success.call(response);
        }, response -> {
            failure.call(response);
        });
    }
}
