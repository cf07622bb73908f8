/*
 * Keeps the user id, current user, settings, passcode, friend and blocked lists and two tokens in
 * the SharedPreferences the caller supplies. Objects are read back as new instances on each call,
 * so changing what a getter returns stores nothing until the matching save runs. Saves use
 * apply(), which updates the in-memory preferences at once and writes to disk in the background.
 */
package com.dorvira.android.application;

import android.content.SharedPreferences;

import com.dorvira.android.model.MessageFriend;
import com.dorvira.android.model.UserInfo;
import com.dorvira.android.model.UserSettings;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * SharedPreferences-backed store of the signed-in user, settings and local lists. Objects are kept
 * as Gson JSON strings; every getter answers a usable default on a fresh install.
 */
public class AppInfo {
    private static final String KEY_USER_ID = "KEY_USER_ID";
    private static final String KEY_CURRENT_USER = "KEY_CURRENT_USER";
    private static final String KEY_USER_SETTINGS = "KEY_USER_SETTINGS";
    private static final String KEY_PASSCODE = "KEY_PASSCODE";
    private static final String KEY_FRIEND_USERS = "KEY_FRIEND_USERS";
    private static final String KEY_BLOCKED_USERS = "KEY_BLOCKED_USERS";
    // the same keys SigninActivity stores the tokens of app_info under
    private static final String KEY_TWILIO_ACCESS_TOKEN = "twilio_access_token";
    private static final String KEY_TWILIO_ACCESS_TOKEN_PHONE = "twilio_access_token_ph";

    private final SharedPreferences mPrefs;
    private final Gson mGson = new Gson();

    public AppInfo(SharedPreferences prefs) {
        mPrefs = prefs;
    }

    public int getUserId() {
        // 0 means nobody is signed in; sign-out writes 0 back.
        return mPrefs.getInt(KEY_USER_ID, 0);
    }

    public void saveUserId(int userId) {
        mPrefs.edit().putInt(KEY_USER_ID, userId).apply();
    }

    /** An empty UserInfo when nobody has signed in yet. */
    public UserInfo getCurrentUser() {
        // getString gives null for an absent key, Gson answers null for a null string, and that
        // case falls back to a new UserInfo.
        UserInfo user = mGson.fromJson(mPrefs.getString(KEY_CURRENT_USER, null), UserInfo.class);
        return user != null ? user : new UserInfo();
    }

    public void saveCurrentUser(UserInfo user) {
        mPrefs.edit().putString(KEY_CURRENT_USER, mGson.toJson(user)).apply();
    }

    /** Notification and sound are on (1) until the server's settings say otherwise. */
    public UserSettings getUserSettings() {
        UserSettings settings = mGson.fromJson(mPrefs.getString(KEY_USER_SETTINGS, null), UserSettings.class);
        return settings != null ? settings : new UserSettings(0, 0, 1, 1, 0, 0);
    }

    public void saveUserSettings(UserSettings settings) {
        mPrefs.edit().putString(KEY_USER_SETTINGS, mGson.toJson(settings)).apply();
    }

    /**
     * Both getters parse the whole settings object from JSON on every call, so the defaults of
     * getUserSettings apply here too.
     */
    public int getAppNotifSetting() {
        return getUserSettings().nSetAppNotification;
    }

    public int getAppSoundSetting() {
        return getUserSettings().nSetAppSound;
    }

    /** "" while no passcode is set. */
    public String getPasscode() {
        return mPrefs.getString(KEY_PASSCODE, "");
    }

    public void savePasscode(String passcode) {
        mPrefs.edit().putString(KEY_PASSCODE, passcode).apply();
    }

    public ArrayList<MessageFriend> getFriendList() {
        return getFriends(KEY_FRIEND_USERS);
    }

    public void saveFriendUsers(ArrayList<MessageFriend> friends) {
        mPrefs.edit().putString(KEY_FRIEND_USERS, mGson.toJson(friends)).apply();
    }

    public void saveBlockedUsers(ArrayList<MessageFriend> blocked) {
        mPrefs.edit().putString(KEY_BLOCKED_USERS, mGson.toJson(blocked)).apply();
    }

    public boolean isSenderBlocked(int senderId) {
        for (MessageFriend friend : getFriends(KEY_BLOCKED_USERS)) {
            // A sender counts as blocked only if a saved entry has that user id and still carries
            // the FRIEND_BLOCKED relation. With no saved list the loop runs over an empty list and
            // answers false.
            if (friend.nRelation == Constants.FRIEND_BLOCKED && friend.oFriendInfo.nUserId == senderId) return true;
        }
        return false;
    }

    private ArrayList<MessageFriend> getFriends(String key) {
        // The TypeToken keeps ArrayList<MessageFriend> at runtime, which erasure would lose, so
        // Gson builds MessageFriend objects rather than maps.
        ArrayList<MessageFriend> friends = mGson.fromJson(mPrefs.getString(key, null),
                new TypeToken<ArrayList<MessageFriend>>() {}.getType());
        return friends != null ? friends : new ArrayList<MessageFriend>();
    }

    public String getTwilioAccessToken() {
        // Through getStringWithKey, an empty string when no token was stored.
        return getStringWithKey(KEY_TWILIO_ACCESS_TOKEN);
    }

    public void setKeyTwilioAccessToken(String token) {
        saveStringWithKey(token, KEY_TWILIO_ACCESS_TOKEN);
    }

    public String getTwilioAccessTokenForPhone() {
        return getStringWithKey(KEY_TWILIO_ACCESS_TOKEN_PHONE);
    }

    public void setKeyTwilioAccessTokenForPhone(String token) {
        saveStringWithKey(token, KEY_TWILIO_ACCESS_TOKEN_PHONE);
    }

    /** "ThemePreview" answers -1 when unset (no preview pending); every other key 0. */
    public int getIntWithKey(String key) {
        return mPrefs.getInt(key, "ThemePreview".equals(key) ? -1 : 0);
    }

    public void saveIntWithKey(int value, String key) {
        mPrefs.edit().putInt(key, value).apply();
    }

    public String getStringWithKey(String key) {
        // With a non-null default, an absent key gives "" and never null.
        return mPrefs.getString(key, "");
    }

    public void saveStringWithKey(String value, String key) {
        mPrefs.edit().putString(key, value).apply();
    }
}
