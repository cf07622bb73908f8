/*
 * Classifies trimmed input: 1 for an email address, 2 for "+" followed by 7 to 13 digits,
 * otherwise 0.
 */
package com.dorvira.android.Utility;

import android.util.Patterns;

public class PhoneEmailValidator {
    public static int getPhoneEmailType(String input) {
        String trimmed = input.trim();
        if (Patterns.EMAIL_ADDRESS.matcher(trimmed).matches()) {
            return 1;
        }
        return trimmed.matches("^\\+[0-9]{7,13}$") ? 2 : 0;
    }
}
