/*
 * Collects app-wide values in static fields: friend relation codes, location and alert limits,
 * server and page addresses, purchase item identifiers with matching descriptions and amounts, and
 * typing timers. Two helpers build file paths: getTempDir makes sure a temp folder exists under
 * the app's external files directory, and getTempFileRecordFg places a fixed audio file name
 * inside it. getAvatarResource turns a stored avatar number string into one of the bundled avatar
 * drawables, falling back to the first one when the string does not give a known number.
 */
package com.dorvira.android.application;

import android.content.Context;

import com.dorvira.android.R;

import java.io.File;

public class Constants {

    public static final int COUNT_ALERT_FOR_GPS_OFF = 10;
    public static final String DEVICE_TYPE = "1";
    /**
     * Friend relation codes form the contiguous range 0 to 4, so any stored value outside that
     * range matches none of these constants.
     */
    public static final int FRIEND_NONE = 0;
    public static final int FRIEND_RESERVED = 1;
    public static final int FRIEND_BLOCKED = 2;
    public static final int FRIEND_NORMAL = 3;
    public static final int FRIEND_FAVOURITE = 4;
    public static final String NOTIFICATION_TITLE = "Rap Chat";
    public static final String NOTIFICATION_RECEIVE_CONTENT = "You received a message.";

    // Interval for requesting the location updates (in milliseconds)
    public static final int LOCATION_UPDATE_INTERVAL = 20000; // 20 seconds
    public static final int COUNT_ALERT_FOR_GPS_PERMISSION = 3;

    public static final int MAX_PHOTO_SIZE = 1000;

    /**
     * Builds the path by string concatenation on every call, then creates the folder and any
     * missing parent folders if absent, so callers can write into it straight away; the returned
     * path has no trailing slash.
     */
    public static String getTempDir(Context context) {
        String path =  context.getExternalFilesDir(null) + "/temp";
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return path;
    }

    public static final String XMPP_SERVER_ADDRESS = "voice-app.example";

    public static final String XMPP_JID_DOMAIN = "jid-domain.example";

    public static final String URL_ABOUT_US = "https://voice-app.example/dorvira/t_uploads/appconf/about.html";
    public static final String KEY_APP_INVITE_STRING = "KEY_APP_INVITE";

    /**
     * Because getTempDir returns a path without a trailing slash, the separator is added here;
     * every call yields the same fixed file path, so all callers share one file name.
     */
    public static String getTempFileRecordFg(Context context) {
        return getTempDir(context) + "/audio.wav";
    }

    public static final String PURCHASE_MONTHLY_ITEM_SKU = "com.dorvira.android.voice.subscribe";

    /**
     * This array and the two below each hold four entries in the same listed order, from the 5
     * credit item to the 20 credit item, so one index picks matching entries across them only
     * while their lengths and order stay aligned.
     */
    public static final String[] PURCHASE_CREDIT_ITEM_SKU = {
            "com.dorvira.android.call.credit5",
            "com.dorvira.android.call.credit10",
            "com.dorvira.android.call.credit15",
            "com.dorvira.android.call.credit20"
    };

    public static final String[] CREDIT_ITEM_DESCRIPTIONS = {
            "5 Credits",
            "10 Credits",
            "15 Credits",
            "20 Credits"
    };

    public static final float[] CREDIT_DURATIONS = {
            4.99f,
            9.99f,
            14.99f,
            19.99f
    };

    public static final long TYPING_PERIOD_COMPOSE = 1500;
    public static final long TYPING_PERIOD_STOP = 2500;

    /**
     * avatarStr must be non-null because length() is called on it. An empty string skips parsing
     * and stays 0; text that Integer.valueOf rejects, such as "abc" or " 3" with a leading space,
     * is caught and also becomes 0.
     */
    public static int getAvatarResource(String avatarStr) {
        int avatarNo = 0;
        if (avatarStr.length() >= 1) {
            try {
                avatarNo = Integer.valueOf(avatarStr);
            } catch (Exception e) {
                avatarNo = 0;
            }
        }
        // This default covers any parsed number without a case: "7" maps to ic_avatar_7, but "45"
        // or "-1" falls through the switch and returns ic_avatar_0.
        int resource = R.drawable.ic_avatar_0;
        switch (avatarNo) {
            case 0: resource = R.drawable.ic_avatar_0; break;
            case 1: resource = R.drawable.ic_avatar_1; break;
            case 2: resource = R.drawable.ic_avatar_2; break;
            case 3: resource = R.drawable.ic_avatar_3; break;
            case 4: resource = R.drawable.ic_avatar_4; break;
            case 5: resource = R.drawable.ic_avatar_5; break;
            case 6: resource = R.drawable.ic_avatar_6; break;
            case 7: resource = R.drawable.ic_avatar_7; break;
            case 8: resource = R.drawable.ic_avatar_8; break;
            case 9: resource = R.drawable.ic_avatar_9; break;
            case 10: resource = R.drawable.ic_avatar_10; break;
            case 11: resource = R.drawable.ic_avatar_11; break;
            case 12: resource = R.drawable.ic_avatar_12; break;
            case 13: resource = R.drawable.ic_avatar_13; break;
            case 14: resource = R.drawable.ic_avatar_14; break;
            case 15: resource = R.drawable.ic_avatar_15; break;
            case 16: resource = R.drawable.ic_avatar_16; break;
            case 17: resource = R.drawable.ic_avatar_17; break;
            case 18: resource = R.drawable.ic_avatar_18; break;
            case 19: resource = R.drawable.ic_avatar_19; break;
            case 20: resource = R.drawable.ic_avatar_20; break;
            case 21: resource = R.drawable.ic_avatar_21; break;
            case 22: resource = R.drawable.ic_avatar_22; break;
            case 23: resource = R.drawable.ic_avatar_23; break;
            case 24: resource = R.drawable.ic_avatar_24; break;
            case 25: resource = R.drawable.ic_avatar_25; break;
            case 26: resource = R.drawable.ic_avatar_26; break;
            case 27: resource = R.drawable.ic_avatar_27; break;
            case 28: resource = R.drawable.ic_avatar_28; break;
            case 29: resource = R.drawable.ic_avatar_29; break;
            case 30: resource = R.drawable.ic_avatar_30; break;
            case 31: resource = R.drawable.ic_avatar_31; break;
            case 32: resource = R.drawable.ic_avatar_32; break;
            case 33: resource = R.drawable.ic_avatar_33; break;
            case 34: resource = R.drawable.ic_avatar_34; break;
            case 35: resource = R.drawable.ic_avatar_35; break;
            case 36: resource = R.drawable.ic_avatar_36; break;
            case 37: resource = R.drawable.ic_avatar_37; break;
            case 38: resource = R.drawable.ic_avatar_38; break;
            case 39: resource = R.drawable.ic_avatar_39; break;
            case 40: resource = R.drawable.ic_avatar_40; break;
            case 41: resource = R.drawable.ic_avatar_41; break;
            case 42: resource = R.drawable.ic_avatar_42; break;
            case 43: resource = R.drawable.ic_avatar_43; break;
            case 44: resource = R.drawable.ic_avatar_44; break;
        }
        return resource;
    }

}
