/*
 * Normalises, formats and checks phone numbers for a country. Each public method first strips its
 * input to bare digits with deformatPhoneNumber. Formatting feeds those digits through
 * libphonenumber's as-you-type formatter for a country code. parsePhoneNumber combines a
 * digit-count check with a full libphonenumber parse and validation.
 */
package com.veldavik.mobile.utils;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

public final class PhoneNumberUtils {
  private static final String US_CANADA_PREFIX = "+1";

  /**
   * Uses the stored phone country code when LocaleUtils accepts it, else the device locale's
   * country. Upper-casing with Locale.US keeps the device locale's case rules from changing the
   * result.
   */
  static String getPhoneCountryCode() {
    String phoneCountryCode = AppData.getString("PHONE_COUNTRY_ISO_CODE");

    if (!LocaleUtils.countryCodeIsValid(phoneCountryCode)) {
      phoneCountryCode = LocaleUtils.getCountryCode();
    }

    return phoneCountryCode.toUpperCase(Locale.US);
  }

  public static String deformatPhoneNumber(String formattedPhoneNumber) {
    // Drops every non-digit, including a leading plus sign: "(555) 123-4567" becomes "5551234567".
    return formattedPhoneNumber.replaceAll("[^0-9]", "");
  }

  public static String formatPhoneNumber(String unformattedPhone) {
    return formatPhoneNumber(unformattedPhone, getPhoneCountryCode());
  }

  public static String formatPhoneNumber(String unformattedPhone, String countryCode) {
    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
    AsYouTypeFormatter formatter = phoneUtil.getAsYouTypeFormatter(countryCode);
    String formattedText = "";

    // Digits are fed one at a time and only the formatter's last output is kept, so input with no
    // digits returns "".
    char[] chars = deformatPhoneNumber(unformattedPhone).toCharArray();
    for (char c : chars) {
      formattedText = formatter.inputDigit(c);
    }

    return formattedText;
  }

  public static boolean phoneNumberIsValid(String unformattedPhone) {
    // An empty country code matches no case in the switch, so only the five-digit minimum applies.
    return phoneNumberIsValid(unformattedPhone, "");
  }

  private static boolean phoneNumberIsValid(String unformattedPhone, String countryCode) {
    String phoneNumberWithoutSpaces = deformatPhoneNumber(unformattedPhone);

    // "+1" requires exactly ten digits, as in "555 123 4567"; any other code requires at least
    // five.
    switch (countryCode) {
      case US_CANADA_PREFIX:
        return phoneNumberWithoutSpaces.length() == 10;
      default:
        return phoneNumberWithoutSpaces.length() >= 5;
    }
  }

  public static boolean parsePhoneNumber(String unformattedPhone, String region) {
    try {
      PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
      boolean basicValidationFailed = !phoneNumberIsValid(unformattedPhone, region);
      if (basicValidationFailed) {
        return false;
      }

      // With a null default region the library can only read a number that starts with an
      // international prefix such as "+1". Otherwise parse throws, and the exception is logged and
      // reported as false.
      Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(region + unformattedPhone, null);
      return phoneUtil.isValidNumber(phoneNumber);
    } catch (NumberParseException e) {
      PLog.e("NumberParseException", e.toString());
      return false;
    }
  }
}
