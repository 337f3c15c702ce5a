/*
 * Wraps the app's default SharedPreferences in static typed getters and setters keyed by string.
 * Each getter reads through getPrefs. Each setter opens a fresh editor through getEditor and calls
 * commit, so the value is written before the call returns. Dates are stored as epoch milliseconds
 * in a long, with -1 meaning no date, so putDate and getDate must be used as a pair on the same
 * key.
 */
package com.beardedhen.common.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Date;

/**
 * Allows storage and retrieval of data between screen sessions and application executions.
 */
public class PreferenceStore {

    private static SharedPreferences getPrefs(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c);
    }

    private static SharedPreferences.Editor getEditor(Context c) {
        return getPrefs(c).edit();
    }

    protected static String getString2(Context c, String key, String defaultValue) {
        return getPrefs(c).getString(key, defaultValue);
    }

    protected static String getStringOrNull(Context c, String key) {
        return getPrefs(c).getString(key, null);
    }

    protected static void putString2(Context c, String key, String value) {
        getEditor(c).putString(key, value).commit();
    }

    protected static int getInt2(Context c, String key, int defaultVal) {
        return getPrefs(c).getInt(key, defaultVal);
    }

    protected static int getIntOrZero(Context c, String key) {
        return getPrefs(c).getInt(key, 0);
    }

    protected static void putInt2(Context c, String key, int value) {
        getEditor(c).putInt(key, value).commit();
    }

    protected static long getLong2(Context c, String key, long defaultValue) {
        return getPrefs(c).getLong(key, defaultValue);
    }

    protected static long getLongOrZero(Context c, String key) {
        return getPrefs(c).getLong(key, 0L);
    }

    protected static void putLong2(Context c, String key, long value) {
        getEditor(c).putLong(key, value).commit();
    }

    protected static boolean getBoolean2(Context c, String key, boolean defaultVal) {
        return getPrefs(c).getBoolean(key, defaultVal);
    }

    protected static boolean getBooleanOrFalse(Context c, String key) {
        return getPrefs(c).getBoolean(key, false);
    }

    protected static void putBoolean2(Context c, String key, boolean value) {
        getEditor(c).putBoolean(key, value).commit();
    }

    /**
     * A missing key reads as -1, the same as a stored null date, and both return defaultVal. Any
     * other value becomes a Date; for example, 0 gives the epoch instant.
     */
    protected static Date getDate(Context c, String key, Date defaultVal) {
        long timeSet = getPrefs(c).getLong(key, -1);
        Date date = defaultVal;
        if (timeSet != -1) {
            date = new Date(timeSet);
        }
        return date;
    }

    protected static Date getDateOrNull(Context c, String key) {
        return getDate(c, key, null);
    }

    protected static void putDate(Context c, String key, Date value) {
        // A null date is written as -1 rather than removing the key. A later getDate on that key
        // therefore returns its default, and getDateOrNull returns null.
        long millisSinceEpoch = -1;
        if (value != null) {
            millisSinceEpoch = value.getTime();
        }
        getEditor(c).putLong(key, millisSinceEpoch).commit();
    }

}
