/*
 * Logging helpers and diagnostic strings for the recorder. Messages go to the Android log under
 * LOG_TAG when BBApplication reports the main process, and otherwise to
 * RecordService.setNativeFileFlag; two variants add a "*" or "#" suffix. getBanner builds a title
 * line and caches it in static fields across calls. getDebugInfo reads the call-detection and
 * tuning preferences that AudioRestorer writes and joins them into one dash-separated line.
 */
package com.zenrilin.recorder;

import android.os.Build;
import android.util.Log;

public class RecordLog {
    public final static String LOG_TAG = "BBSL";
    public final static String START_MARKER = "#bbslstart#";
    public final static String CODE_1 = "1";
    public final static String CODE_2 = "2";
    public final static String CODE_3 = "3";
    public final static String CODE_4 = "4";
    public final static String CODE_5 = "5";
    public final static String CODE_11 = "11";
    public final static String CODE_12 = "12";
    public final static String CODE_13 = "13";
    public final static String CODE_21 = "21";
    public final static String CODE_22 = "22";
    public final static String CODE_23 = "23";
    public final static String CODE_24 = "24";
    public final static String CODE_25 = "25";
    public final static String CODE_26 = "26";
    public final static String CODE_27 = "27";
    public final static String CODE_28 = "28";
    public final static String CODE_29 = "29";
    public final static String CODE_30 = "30";
    public final static String CODE_31 = "31";
    public final static String CODE_32 = "32";
    public final static String CODE_33 = "33";
    public final static String CODE_34 = "34";
    public final static String CODE_35 = "35";
    public final static String CODE_36 = "36";
    public final static String CODE_61 = "61";
    public final static String CODE_62 = "62";
    public final static String CODE_63 = "63";
    public final static String CODE_64 = "64";
    public final static String CODE_65 = "65";
    public final static String CODE_71 = "71";
    public final static String CODE_72 = "72";

    /**
     * The getters return these arrays themselves, not copies, so a caller that writes an element
     * changes it for every later caller.
     */
    private static final String[] ACTIVE_SET_LABELS =
            new String[] { "Telecom", ", active set explicitly" };
    private static final String[] ACTIVE_COM_LABELS =
            new String[] { "Telecom", ", ACTIVE, com." };
    private static final String[] INCALL_LABELS = new String[] { "InCall", " -> INCALL" };

    /**
     * These start as 0 and null; the null check in getBanner forces a build on the first call even
     * for level 0, which would otherwise match the initial lastLevel.
     */
    private static int lastLevel;
    private static String cachedBanner;

    /**
     * Outside the main process the message is handed to RecordService.setNativeFileFlag instead of
     * Log.i.
     */
    public static void logInfo(String message) {
        if (BBApplication.isMainProcess()) {
            Log.i(RecordLog.LOG_TAG, message);
        } else {
            RecordService.setNativeFileFlag(message, true, true);
        }
    }

    public static void logStarred(String message) {
        // Routed the same way as logInfo, with "*" appended.
        String text = message + "*";
        if (BBApplication.isMainProcess()) {
            Log.i(RecordLog.LOG_TAG, text);
        } else {
            RecordService.setNativeFileFlag(text, true, true);
        }
    }

    public static void logHashed(String message) {
        // Routed the same way as logInfo, with "#" appended.
        String text = message + "#";
        if (BBApplication.isMainProcess()) {
            Log.i(RecordLog.LOG_TAG, text);
        } else {
            RecordService.setNativeFileFlag(text, true, true);
        }
    }

    public static String[] getActiveSetLabels() {
        return ACTIVE_SET_LABELS;
    }

    public static String[] getActiveComLabels() {
        return ACTIVE_COM_LABELS;
    }

    public static String[] getInCallLabels() {
        return INCALL_LABELS;
    }

    /**
     * The banner is rebuilt only when level differs from the previous call. Otherwise the cached
     * string is returned, so a version change shows only after a level change. For example, level
     * 2 with version "7" gives "----- Zenrilin Recorder V7 -----". Levels outside 1 to 4 use five
     * spaces.
     */
    public static String getBanner(int level) {
        if (level != lastLevel || cachedBanner == null) {
            String spacer;
            if (level == 1) {
                spacer = ".....";
            } else if (level == 2) {
                spacer = "-----";
            } else if (level == 3) {
                spacer = "=====";
            } else if (level == 4) {
                spacer = "_____";
            } else {
                spacer = "     ";
            }

            lastLevel = level;
            cachedBanner = spacer + " Zenrilin Recorder";

            // When the version is null or empty the " V" part is left out, and only the two
            // spacers surround the title.
            String version = DeviceInfo.getAppVersion();
            if (version != null && version.length() > 0) {
                cachedBanner = cachedBanner + " V" + version;
            }

            cachedBanner = cachedBanner + " " + spacer;
        }

        return cachedBanner;
    }

    /**
     * Role 1 reports the outgoing settings, and any other value reports the incoming ones. delay
     * holds the auto-detect max time when auto-detect is on, and the answered-state delay
     * otherwise.
     */
    public static String getDebugInfo(int role) {
        boolean autoDetect;
        int delay;
        boolean restart;
        if (role == 1) {
            autoDetect = BBApplication.getPreferences().getBoolean(
                    "pref_item_outgoing_auto_detect", true);
            int maxTime;
            if (autoDetect) {
                maxTime = SettingsActivity.getOutgoingAutoDetectMaxTime(false);
            } else {
                maxTime = SettingsActivity.getOutgoingAnsweredStateDelay(false);
            }
            delay = maxTime;
            restart = BBApplication.getPreferences().getBoolean(
                    "pref_item_outgoing_restart_upon_answered", true);
        } else {
            autoDetect = BBApplication.getPreferences().getBoolean(
                    "pref_item_incoming_auto_detect", true);
            int maxTime = autoDetect
                    ? SettingsActivity.getIncomingAutoDetectMaxTime(false)
                    : SettingsActivity.getIncomingAnsweredStateDelay(false);
            delay = maxTime;
            restart = BBApplication.getPreferences().getBoolean(
                    "pref_item_incoming_restart_upon_answered", true);
        }

        boolean offhookStart = BBApplication.getPreferences().getBoolean(
                "pref_item_outgoing_begin_upon_offhook", false);
        boolean nsec = BBApplication.getPreferences().getBoolean(
                "pref_item_fix_nsec", false);
        boolean effect = BBApplication.getPreferences().getBoolean(
                "pref_item_fix_tune_effect", false);
        // Stored strings are parsed with Integer.parseInt, so a non-numeric entry throws
        // NumberFormatException.
        int route = Integer.parseInt(BBApplication.getPreferences().getString(
                "pref_item_fix_tune_route", String.valueOf(AudioRestorer.DEFAULT_TUNE_ROUTE)));
        boolean samsung1 = BBApplication.getPreferences().getBoolean(
                "pref_item_fix_tune_samsung1", false);
        boolean samsung2 = BBApplication.getPreferences().getBoolean(
                "pref_item_fix_tune_samsung2", false);
        // The manufacturer-based fallback applies only while the key is absent; once AudioRestorer
        // has written the key, the stored value is used.
        int samsung3 = Integer.parseInt(BBApplication.getPreferences().getString(
                "pref_item_fix_tune_samsung3",
                String.valueOf(Build.MANUFACTURER.toLowerCase().contains("samsung") ? 1 : 0)));
        boolean alsa = BBApplication.getPreferences().getBoolean(
                "pref_item_fix_change_alsa", false);
        boolean startInput = BBApplication.getPreferences().getBoolean(
                "pref_item_fix_start_input", false);

        // Groups are separated by " - " and fields within a group by commas. For example, role 2
        // with auto-detect on, max time 4, restart on and offhook start off gives
        // "2,true,4,true,false" as the third group.
        return Build.VERSION.SDK_INT + " - " + Build.FINGERPRINT + " - " + role + ","
                + autoDetect + "," + delay + "," + restart + "," + offhookStart + " - "
                + nsec + "," + effect + "," + route + " - " +
                samsung1 + "," + samsung2 + "," + samsung3 + " - " + alsa + "," + startInput;
    }
}
