/*
 * Holds process-wide configuration for one branded build of the app in static fields. These cover
 * the active operator id, feature flags, font file names, a sound resource, a map offset, an
 * analytics tracker and operator settings fetched from the server. Startup code sets these through
 * the setters before screens read the getters; every field is shared by the whole process with no
 * synchronization. Nested classes pair brand labels with numeric operator ids, and two of them
 * pick their id at call time from PRestService.SERVER_MODE. loadOperatorSettings fills
 * operatorSettings and rmcSubDomain from a server response, and the single-zone helpers read back
 * from those settings.
 */
package com.veldavik.mobile.utils;

import com.annimon.stream.Optional;
import com.google.android.gms.analytics.Tracker;
import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.server.PRestService;

import org.json.JSONException;
import org.json.JSONObject;

public class Whitelabel {

    /**
     * Starts at a build default and is replaced only through setId; hasSingleZoneNumber compares
     * against it, so it should be set before that check runs.
     */
    private static int id = 512;

    public static class Base {
        public static final int ID = 0;
    }

    public static int getId() {
        return id;
    }

    public static void setId(int id) {
        Whitelabel.id = id;
    }

    public static class GoParkCity {
        public static final int ID = 651;
    }

    public static class ParkChicago {
        public static final int ID = 64;
    }

    public static class GoTucson {
        public static final int ID = 237;
    }

    public static class ParkMontreal {
        /**
         * Computed on each call rather than held in a constant, so a change to SERVER_MODE after
         * class load is seen; any mode other than STAGING gets the second id.
         */
        public static int getId() {
            if (PRestService.SERVER_MODE == PRestService.ServerModes.STAGING) {
                return 578;
            }
            return 306;
        }
    }

    public static class ParkRight {
        /**
         * Same rule as the getId above: STAGING gets its own id and every other server mode shares
         * the second one.
         */
        public static int getId() {
            if (PRestService.SERVER_MODE == PRestService.ServerModes.STAGING) {
                return 419;
            }
            return 12;
        }
    }

    public static class EasyPark {
        public static final int ID = 294;
    }

    public static class ParkWhitePlains {
        public static final int ID = 315;
    }

    public static class NuestroEspacio_SLP {
        public static final int ID = 847;
    }

    /**
     * Only setSingleZone writes this, and only package code can read it; nothing here derives it
     * from operatorSettings.
     */
    private static PZone singleZone;

    /**
     * Starts as an empty settings object and is only ever replaced with a newly built one, so
     * getOperatorSettings never returns null, even before a load succeeds.
     */
    private static OperatorSettings operatorSettings = new OperatorSettings();

    private static String cloudMessagingSenderId;
    private static boolean shouldCheckPermissions = true;
    private static boolean hasHomeActivity;
    private static boolean isFleetApp;

    private static Class<?> homeActivityClass;
    private static boolean welcomeActivityMenuEnabled;
    private static boolean hasCustomMapMarker;
    private static boolean hasRecentZonesArrow = true;
    private static String defaultFont = "Roboto-Regular.ttf";
    private static String defaultFontBold = "Roboto-Bold.ttf";
    private static String defaultFontHeavy = "Roboto-Bold.ttf";
    private static String defaultFontLight = "Roboto-Light.ttf";
    private static String defaultFontLightCondensed = "Roboto-Light.ttf";
    private static String helpFont = "NothingYouCouldDo.ttf";
    private static String titleFont = "Roboto-Regular.ttf";

    private static int sessionExpiringSoundResource = R.raw.caralarm;

    private static float mapInfoWindowOffset = 0.5f;

    /**
     * Stays empty until a loaded response carries operator_details.domainname; a later response
     * without that key leaves the previous value in place.
     */
    private static String rmcSubDomain = "";

    private static Tracker analyticsTracker;

    /**
     * Wrapped in Optional because the tracker stays null until setAnalyticsTracker is called, so
     * callers must handle that case.
     */
    public static Optional<Tracker> getAnalyticsTracker() {
        return Optional.ofNullable(analyticsTracker);
    }

    /**
     * Enables automatic activity tracking and attaches build identifiers to later hits before
     * storing. A null argument throws on the first call, and the stored field is left unchanged.
     */
    public static void setAnalyticsTracker(Tracker analyticsTracker) {
        analyticsTracker.enableAutoActivityTracking(true);
        analyticsTracker.set("GIT_COMMIT", "f00f7c55d");
        analyticsTracker.set("BUILD_TIME", "02-09-21 3:58:28 PM EST");
        Whitelabel.analyticsTracker = analyticsTracker;
    }

    public static Optional<String> getCloudMessagingSenderId() {
        return Optional.ofNullable(cloudMessagingSenderId);
    }

    public static void setCloudMessagingSenderId(String senderId) {
        cloudMessagingSenderId = senderId;
    }

    public static void setShouldCheckPermissions(boolean shouldCheckPermissions) {
        Whitelabel.shouldCheckPermissions = shouldCheckPermissions;
    }

    public static boolean shouldCheckPermissions() {
        return shouldCheckPermissions;
    }

    public static boolean hasHomeActivity() {
        return hasHomeActivity;
    }

    public static boolean isFleetApp() {
        return isFleetApp;
    }

    /**
     * Returns the value it stored, so a call can also be used inside an expression.
     */
    @SuppressWarnings({"SameParameterValue", "UnusedReturnValue"})
    public static boolean setIsFleetApp(boolean isFleetApp) {
        Whitelabel.isFleetApp = isFleetApp;
        return isFleetApp;
    }

    public static void setHasHomeActivity(boolean hasHomeActivity) {
        Whitelabel.hasHomeActivity = hasHomeActivity;
    }

    public static Class<?> getHomeActivityClass() {
        return homeActivityClass;
    }

    /**
     * Despite the name, this stores the activity class itself; it does not touch the
     * hasHomeActivity flag.
     */
    public static void setHasHomeActivityClass(Class<?> homeActivityClass) {
        Whitelabel.homeActivityClass = homeActivityClass;
    }

    public static boolean isWelcomeActivityMenuEnabled() {
        return welcomeActivityMenuEnabled;
    }

    public static void setWelcomeActivityMenuEnabled(boolean welcomeActivityMenuEnabled) {
        Whitelabel.welcomeActivityMenuEnabled = welcomeActivityMenuEnabled;
    }

    public static void setHasCustomMapMarker(boolean hasCustomMapMarker) {
        Whitelabel.hasCustomMapMarker = hasCustomMapMarker;
    }

    public static boolean hasCustomMapMarker() {
        return hasCustomMapMarker;
    }

    public static void setHasRecentZonesArrow(boolean hasRecentZonesArrow) {
        Whitelabel.hasRecentZonesArrow = hasRecentZonesArrow;
    }

    public static boolean hasRecentZonesArrow() {
        return hasRecentZonesArrow;
    }

    public static void setDefaultFont(String defaultFont) {
        Whitelabel.defaultFont = defaultFont;
    }

    /**
     * The font getters are package-private, so only code in this package reads these asset file
     * names.
     */
    static String getDefaultFont() {
        return defaultFont;
    }

    public static void setDefaultFontBold(String defaultFontBold) {
        Whitelabel.defaultFontBold = defaultFontBold;
    }

    static String getDefaultFontBold() {
        return defaultFontBold;
    }

    public static void setDefaultFontHeavy(String defaultFontHeavy) {
        Whitelabel.defaultFontHeavy = defaultFontHeavy;
    }

    static String getDefaultFontHeavy() {
        return defaultFontHeavy;
    }

    public static void setDefaultFontLight(String defaultFontLight) {
        Whitelabel.defaultFontLight = defaultFontLight;
    }

    static String getDefaultFontLight() {
        return defaultFontLight;
    }

    public static void setDefaultFontLightCondensed(String defaultFontLightCondensed) {
        Whitelabel.defaultFontLightCondensed = defaultFontLightCondensed;
    }

    static String getDefaultFontLightCondensed() {
        return defaultFontLightCondensed;
    }

    public static void setHelpFont(String font) {
        Whitelabel.helpFont = font;
    }

    static String getHelpFont() {
        return helpFont;
    }

    public static void setTitleFont(String titleFont) {
        Whitelabel.titleFont = titleFont;
    }

    static String getTitleFont() {
        return titleFont;
    }

    public static void setSessionExpiringSoundResource(int resId) {
        Whitelabel.sessionExpiringSoundResource = resId;
    }

    public static int getSessionExpiringSoundResource() {
        return sessionExpiringSoundResource;
    }

    public static void setMapInfoWindowOffset(float offset) {
        Whitelabel.mapInfoWindowOffset = offset;
    }

    public static float getMapInfoWindowOffset() {
        return mapInfoWindowOffset;
    }

    private static void setRmcSubDomain(String domain) {
        Whitelabel.rmcSubDomain = domain;
    }

    public static String getRmcSubDomain() {
        return Whitelabel.rmcSubDomain;
    }

    public static OperatorSettings getOperatorSettings() {
        return operatorSettings;
    }

    private static void setOperatorSettings(OperatorSettings settings) {
        operatorSettings = settings;
    }

    /**
     * Both callbacks may be null. A JSONException inside the success handler and a request failure
     * both end in onError, and onCompleted runs only after every step has finished.
     */
    public static void loadOperatorSettings(final Runnable onCompleted, final Runnable onError) {
        PRestService.getOperatorSettings((JSONObject response) -> {
            try {
                final JSONObject data = response.getJSONObject("data");
                // Settings are replaced first. If a later step throws, for example on a malformed
                // operator_details, onError still runs, but the new settings stay in place.
                setOperatorSettings(new OperatorSettings(data));

                MobileApp.loadOperatorSettings(data);

                // isNull is true both for a missing key and for a JSON null, so either case skips
                // the subdomain update instead of throwing.
                if (!data.isNull("operator_details")) {
                    final JSONObject operatorDetails = data.getJSONObject("operator_details");
                    if (!operatorDetails.isNull("domainname")) {
                        setRmcSubDomain(operatorDetails.getString("domainname"));
                    }
                }

                // Runs only after the settings and subdomain have been stored from this response.
                PRestService.setCitationApiBase();

                if (onCompleted != null) {
                    onCompleted.run();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if (onError != null) {
                    onError.run();
                }
            }
        }, error -> {
            // Request failure path: operatorSettings and rmcSubDomain keep their earlier values.
            if (onError != null) {
                onError.run();
            }
        });
    }

    static PZone getSingleZone() {
        return singleZone;
    }

    public static void setSingleZone(PZone zone) {
        singleZone = zone;
    }

    public static String getSingleZoneNumber() {
        // Falls back to "0" when the settings have no single_zone_number; hasSingleZoneNumber
        // treats "0" as no zone.
        return operatorSettings.getString("single_zone_number", "0");
    }

    public static boolean hasSingleZoneNumber() {
        // Example: a single_zone_number of "14" gives true unless the current id equals the id
        // returned by that nested getId for the active server mode; a missing key yields "0" and
        // gives false.
        return !getSingleZoneNumber().equals("0") && getId() != ParkMontreal.getId();
    }

}
