/*
 * Wraps one private SharedPreferences file with typed getters and setters, plus named accessors
 * for the library login, the language choices and the access token. getInstance builds a new
 * wrapper on each call over the application context, and every wrapper reads and writes the same
 * file. Each write goes through edit().apply(), which updates the in-memory values at once and
 * writes to disk in the background, so a read right after a put already sees the new value.
 * clearLibraryPrefs undoes the library setters in one edit.
 */
package com.evrorex.bibliotheca.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings in one SharedPreferences file. getBoolean(key) reads a missing key as true and
 * getString(key) reads it as "".
 */
public class AppPreferences {

    /**
     * Renaming this file points every wrapper at a new, empty file, and all earlier settings stop
     * being read.
     */
    private static final String PREFS_NAME = "evrorex_prefs";

    private static final String LIBRARY_USER_ID = "library_user_id";
    private static final String LIBRARY_CARD_NUMBER = "library_card_number";
    private static final String LIBRARY_PIN = "library_pin";
    private static final String LIBRARY_NAME = "library_name";
    private static final String LIBRARY_EMAIL = "library_email";
    private static final String LIBRARY_ACCESS_TOKEN = "library_access_token";
    private static final String LIBRARY_LOGIN_TYPE = "library_login_type";
    private static final String LIBRARY_ID = "library_id";
    private static final String LANGUAGES = "languages";
    private static final String LANGUAGE_PREF = "language_pref";

    private SharedPreferences preferences;

    private AppPreferences(Context context) {
        // The application context is used, so the wrapper keeps no reference to an activity that
        // was passed in. MODE_PRIVATE limits the file to this app.
        preferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static AppPreferences getInstance(Context context) {
        return new AppPreferences(context);
    }

    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key) {
        // A missing key reads as true here, unlike the two-argument form, so a switch read this
        // way counts as on until false is stored.
        return preferences.getBoolean(key, true);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key) {
        // Missing int keys read as 0, and missing long keys read as 0L through getLong below.
        return preferences.getInt(key, 0);
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public long getLong(String key) {
        return preferences.getLong(key, 0L);
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }

    // The library's access token, stored at login
    public String getAuthToken(Context context) {
        // Returns "" when no token has been stored or after clearLibraryPrefs.
        return getString(LIBRARY_ACCESS_TOKEN);
    }

    // The account calls of AccountSyncer carry the same token
    public String getLoginDetails(Context context) {
        return getAuthToken(context);
    }

    public String getSyncData(Context context) {
        return getAuthToken(context);
    }

    // Comma-separated language codes, the first one is used as the filter
    public String getLanguages() {
        return getString(LANGUAGES);
    }

    // "code,name" of the language picked in search
    public String getLanguagePref() {
        return getString(LANGUAGE_PREF);
    }

    public void setLanguagePref(String value) {
        putString(LANGUAGE_PREF, value);
    }

    public String getLibUserId() {
        return getString(LIBRARY_USER_ID);
    }

    public void setLibraryUserId(String value) {
        putString(LIBRARY_USER_ID, value);
    }

    public String getLibraryId() {
        return getString(LIBRARY_ID);
    }

    public void setLibraryId(String value) {
        putString(LIBRARY_ID, value);
    }

    public String getLibraryName() {
        return getString(LIBRARY_NAME);
    }

    public void setLibraryName(String value) {
        putString(LIBRARY_NAME, value);
    }

    public void setLibraryCardNumber(String value) {
        putString(LIBRARY_CARD_NUMBER, value);
    }

    public void setLibraryPin(String value) {
        putString(LIBRARY_PIN, value);
    }

    public void setLibraryEmail(String value) {
        putString(LIBRARY_EMAIL, value);
    }

    public void setLibraryAccessToken(String value) {
        putString(LIBRARY_ACCESS_TOKEN, value);
    }

    public void setLibraryLoginType(String value) {
        putString(LIBRARY_LOGIN_TYPE, value);
    }

    public void clearLibraryPrefs() {
        // Removes only the eight library keys in one edit. The languages, the language pick and
        // any key written through the generic setters stay.
        preferences.edit()
                .remove(LIBRARY_USER_ID)
                .remove(LIBRARY_CARD_NUMBER)
                .remove(LIBRARY_PIN)
                .remove(LIBRARY_NAME)
                .remove(LIBRARY_EMAIL)
                .remove(LIBRARY_ACCESS_TOKEN)
                .remove(LIBRARY_LOGIN_TYPE)
                .remove(LIBRARY_ID)
                .apply();
    }
}
