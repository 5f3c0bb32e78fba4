package com.veldavik.mobile.utils;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Formats a phone number field as the user types, for the stored phone country (see
 * PhoneNumberUtils.formatPhoneNumber). Deleting a formatting character also deletes the digit
 * before it, because the formatting would otherwise put the character straight back.
 */
public class FormattedPhoneNumberTextWatcher implements TextWatcher {

    /**
     * Set while this watcher rewrites the text, so its own change does not format again.
     */
    private boolean selfChange = false;

    /**
     * Index of the first deleted character when the last change deleted only formatting
     * characters, else -1.
     */
    private int deletedSeparatorAt = -1;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (selfChange) {
            return;
        }
        deletedSeparatorAt = (count > 0 && after == 0 && !containsDigit(s, start, start + count)) ? start : -1;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (selfChange) {
            return;
        }
        selfChange = true;
        try {
            String text = s.toString();
            if (deletedSeparatorAt > 0) {
                // Drop the last digit in front of the deleted separator.
                for (int i = Math.min(deletedSeparatorAt, text.length()) - 1; i >= 0; i--) {
                    if (Character.isDigit(text.charAt(i))) {
                        text = text.substring(0, i) + text.substring(i + 1);
                        break;
                    }
                }
            }
            deletedSeparatorAt = -1;

            final String formatted = PhoneNumberUtils.formatPhoneNumber(text);
            if (!formatted.equals(s.toString())) {
                s.replace(0, s.length(), formatted);
            }
        } finally {
            selfChange = false;
        }
    }

    private static boolean containsDigit(CharSequence s, int from, int to) {
        for (int i = from; i < to && i < s.length(); i++) {
            if (Character.isDigit(s.charAt(i))) {
                return true;
            }
        }
        return false;
    }
}
