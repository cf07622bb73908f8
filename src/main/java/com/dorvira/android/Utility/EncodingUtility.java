package com.dorvira.android.Utility;

import android.util.Base64;

public class EncodingUtility {
    public static String getEncodedString(String value) {
        try {
            // NO_WRAP emits no line breaks. On any failure the input is returned unchanged.
            return Base64.encodeToString(value.getBytes(), Base64.NO_WRAP);
        } catch (Exception e) {
            return value;
        }
    }

    public static String getDecodedString(String value) {
        try {
            return new String(Base64.decode(value, Base64.NO_WRAP));
        } catch (Exception e) {
            return value;
        }
    }
}
