package com.veldavik.mobile.utils;

import com.google.android.gms.maps.model.LatLng;
import com.veldavik.mobile.services.GPSService;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The app's language, the user's country and the user's location, each with its fallbacks.
 */
public final class LocaleUtils {

    private static final List<String> ISO_LANGUAGES = Arrays.asList(Locale.getISOLanguages());
    private static final List<String> ISO_COUNTRIES = Arrays.asList(Locale.getISOCountries());

    private LocaleUtils() {
    }

    /**
     * The language picked in the options, else the operator's default locale, else the device's.
     */
    public static Locale getLocale() {
        Locale locale = parseLocale(AppData.getString("IN_APP_LANGUAGE_SETTING"));
        if (locale == null) {
            locale = parseLocale(Whitelabel.getOperatorSettings().getString(OperatorSettings.Keys.DEFAULT_LOCALE));
        }
        return locale != null ? locale : Locale.getDefault();
    }

    /**
     * The name of a locale code such as "en_US" in its own language, e.g. "English (United
     * States)", or "" when the code is not a usable locale.
     */
    public static String formatLocale(String localeCode) {
        final Locale locale = parseLocale(localeCode);
        if (locale == null) {
            return "";
        }
        final String name = locale.getDisplayName(locale);
        if (name.isEmpty()) {
            return "";
        }
        return name.substring(0, 1).toUpperCase(locale) + name.substring(1);
    }

    /**
     * The country picked on the country screen, else the device's country; "" when neither is
     * known.
     */
    public static String getCountryCode() {
        final String countryCode = AppData.getString("COUNTRY_ISO_CODE");
        if (countryCodeIsValid(countryCode)) {
            return countryCode;
        }
        return Locale.getDefault().getCountry();
    }

    /**
     * Whether the code is a two-letter ISO 3166 country code, in any case.
     */
    public static boolean countryCodeIsValid(String countryCode) {
        return countryCode != null && ISO_COUNTRIES.contains(countryCode.toUpperCase(Locale.US));
    }

    /**
     * The last GPS fix, else the operator's default map coordinates ("latitude,longitude"), else
     * 0,0. Never null.
     */
    public static LatLng getUserLocation() {
        final LatLng gpsLocation = GPSService.getUserLocation();
        if (gpsLocation != null) {
            return gpsLocation;
        }
        try {
            final String[] coordinates = Whitelabel.getOperatorSettings()
                    .getString(OperatorSettings.Keys.DEFAULT_MAP_COORDINATES).split(",");
            return new LatLng(Double.parseDouble(coordinates[0].trim()), Double.parseDouble(coordinates[1].trim()));
        } catch (RuntimeException e) {
            return new LatLng(0, 0);
        }
    }

    /**
     * Reads "ll", "ll_CC" or "ll-CC"; null when the language or country is not an ISO code.
     */
    private static Locale parseLocale(String localeCode) {
        if (localeCode == null) {
            return null;
        }
        final String[] parts = localeCode.trim().split("[_-]");
        final String language = parts[0].toLowerCase(Locale.US);
        if (!ISO_LANGUAGES.contains(language)) {
            return null;
        }
        if (parts.length == 1) {
            return new Locale(language);
        }
        final String country = parts[1].toUpperCase(Locale.US);
        if (!ISO_COUNTRIES.contains(country)) {
            return null;
        }
        return new Locale(language, country);
    }
}
