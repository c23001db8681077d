package com.zenrilin.recorder;

import android.content.SharedPreferences;

/**
 * Resets the version-check preferences VersionChecker writes.
 */
public class VersionHelper {
    public static void resetPreferences() {
        SharedPreferences prefs = BBApplication.getPreferences();
        SharedPreferences.Editor editor = prefs.edit().remove("pref_item_server_latest_version");
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith("pref_item_chkregstate_urpr")) {
                editor.remove(key);
            }
        }
        editor.apply();
    }
}
