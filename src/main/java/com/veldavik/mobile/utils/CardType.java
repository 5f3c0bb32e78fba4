package com.veldavik.mobile.utils;

import com.veldavik.mobile.server.PRestService;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * A card number with the brand read from its leading digits (BIN). fromBin is for a number still
 * being typed: it is valid once the brand is known. fromNumber is for a complete number: it is
 * valid when the brand is known, the length fits the brand and the Luhn check passes.
 */
public class CardType {

    private enum Brand {
        VISA(PRestService.CardTypes.VISA, "Visa",
                "^4",
                new int[]{13, 16, 19}, new int[]{4, 4, 4, 4, 3}, "^[0-9]{3}$"),
        MASTERCARD(PRestService.CardTypes.MASTERCARD, "Mastercard",
                "^(5[1-5]|222[1-9]|22[3-9][0-9]|2[3-6][0-9]{2}|27[01][0-9]|2720)",
                new int[]{16}, new int[]{4, 4, 4, 4}, "^[0-9]{3}$"),
        AMERICAN_EXPRESS(PRestService.CardTypes.AMEX, "American Express",
                "^3[47]",
                new int[]{15}, new int[]{4, 6, 5}, "^[0-9]{4}$"),
        DISCOVER(PRestService.CardTypes.DISCOVER, "Discover",
                "^(6011|65|64[4-9]|622(12[6-9]|1[3-9][0-9]|[2-8][0-9]{2}|9[01][0-9]|92[0-5]))",
                new int[]{16, 17, 18, 19}, new int[]{4, 4, 4, 4, 3}, "^[0-9]{3}$");

        final String operatorSetting;
        final String displayName;
        final Pattern prefix;
        final int[] lengths;
        final int[] groups;
        final String cvvRegex;

        Brand(String operatorSetting, String displayName, String prefix, int[] lengths, int[] groups, String cvvRegex) {
            this.operatorSetting = operatorSetting;
            this.displayName = displayName;
            this.prefix = Pattern.compile(prefix);
            this.lengths = lengths;
            this.groups = groups;
            this.cvvRegex = cvvRegex;
        }

        int maxLength() {
            return lengths[lengths.length - 1];
        }

        boolean allowsLength(int length) {
            for (int allowed : lengths) {
                if (allowed == length) {
                    return true;
                }
            }
            return false;
        }

        static Brand detect(String digits) {
            for (Brand brand : values()) {
                if (brand.prefix.matcher(digits).find()) {
                    return brand;
                }
            }
            return null;
        }
    }

    /**
     * Any CVV of 3 or 4 digits when the brand is unknown.
     */
    private static final String ANY_CVV_REGEX = "^[0-9]{3,4}$";

    private final String cardNumber;
    private final Brand brand;
    private final boolean complete;

    private CardType(String cardNumber, boolean complete) {
        this.cardNumber = cardNumber;
        this.brand = Brand.detect(cardNumber);
        this.complete = complete;
    }

    /**
     * For a number being typed; formatting characters are ignored.
     */
    public static CardType fromBin(String partialNumber) {
        return new CardType(deformat(partialNumber), false);
    }

    /**
     * For a complete number; formatting characters are ignored.
     */
    public static CardType fromNumber(String number) {
        return new CardType(deformat(number), true);
    }

    /**
     * The digits of the text, e.g. "4111 1111 1111 1111" gives "4111111111111111".
     */
    public static String deformat(String formatted) {
        return formatted.replaceAll("[^0-9]", "");
    }

    public boolean isValid() {
        if (brand == null) {
            return false;
        }
        if (!complete) {
            return true;
        }
        return brand.allowsLength(cardNumber.length()) && passesLuhnCheck(cardNumber);
    }

    /**
     * The brand as the operator's accepted card types name it, in lower case as the setting lists
     * them ("visa", "mastercard", "americanexpress", "discover"), or "" when the brand is unknown.
     */
    public String getOperatorSetting() {
        return brand != null ? brand.operatorSetting.toLowerCase(Locale.US) : "";
    }

    /**
     * The brand's name for the card's friendly name, or "" when the brand is unknown.
     */
    public String getType() {
        return brand != null ? brand.displayName : "";
    }

    public String getCvvRegex() {
        return brand != null ? brand.cvvRegex : ANY_CVV_REGEX;
    }

    /**
     * The digits only.
     */
    public String getCardNumber() {
        return cardNumber;
    }

    /**
     * The digits in the brand's groups separated by spaces, cut at the brand's longest number,
     * e.g. "4111 1111 1111 1111" or "3782 822463 10005". An unknown brand is grouped by four.
     */
    public String format() {
        final String digits = brand != null && cardNumber.length() > brand.maxLength()
                ? cardNumber.substring(0, brand.maxLength())
                : cardNumber;
        final int[] groups = brand != null ? brand.groups : new int[]{4, 4, 4, 4, 4};

        final StringBuilder formatted = new StringBuilder();
        int position = 0;
        for (int group = 0; position < digits.length(); group++) {
            final int size = group < groups.length ? groups[group] : 4;
            final int end = Math.min(position + size, digits.length());
            if (formatted.length() > 0) {
                formatted.append(' ');
            }
            formatted.append(digits, position, end);
            position = end;
        }
        return formatted.toString();
    }

    private static boolean passesLuhnCheck(String digits) {
        if (digits.isEmpty()) {
            return false;
        }
        int sum = 0;
        boolean doubleDigit = false;
        for (int i = digits.length() - 1; i >= 0; i--) {
            int digit = digits.charAt(i) - '0';
            if (doubleDigit) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
            doubleDigit = !doubleDigit;
        }
        return sum % 10 == 0;
    }
}
