/*
 * Reads and writes two app-wide flags in the default SharedPreferences for the stored Context. One
 * says whether notifications are shown and defaults to true; the other says whether option lists
 * have been synced and defaults to false. Writes use commit, so each setter blocks until the value
 * is saved.
 */
package com.beardedhen.formhatcher.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceStore {

    private static final String showNotificationsKey = "showNotifications";
    private static final String syncedOptionListsKey = "syncedOptionLists";

    private Context context;

    public PreferenceStore(Context context) {
        this.context = context;
    }

    /**
     * Each call fetches the default preferences again, so every read sees values written through
     * any other path.
     */
    private SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private SharedPreferences.Editor getEditor(Context context) {
        return getPreferences(context).edit();
    }

    public boolean isShowNotifications() {
        SharedPreferences prefs = getPreferences(context);
        return prefs.getBoolean(showNotificationsKey, true);
    }
    public void setShowNotifications(boolean showNotifications) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putBoolean(showNotificationsKey, showNotifications).commit();
    }

    public boolean isOptionListsSynced() {
        SharedPreferences prefs = getPreferences(context);
        return prefs.getBoolean(syncedOptionListsKey, false);
    }
    /**
     * Only ever sets the flag to true; nothing in this class sets it back to false.
     */
    public void markOptionListsSynced() {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putBoolean(syncedOptionListsKey, true).commit();
    }
}
