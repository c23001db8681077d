/*
 * Resets the app's shared preferences to a fixed set of defaults, then rewrites the recording and
 * call-detection entries according to API level, device identity strings, native configuration
 * fields and whether server mode is enabled. applyDefaultPrefs computes a few values first, writes
 * every default, then calls applyDeviceTuning. applyDeviceTuning reads several of the just-written
 * entries back as its starting point, layers device rules on top in a fixed order where a later
 * rule wins, and writes the results back. All state lives in the preferences returned by
 * BBApplication.getPreferences(), and each write is a separate edit committed with apply().
 */
package com.zenrilin.recorder;

import android.os.Build;

public class AudioRestorer {
    /**
     * Default for the pref_item_fix_tune_route entry, used both when writing defaults and as the
     * fallback when the entry is missing; applyDeviceTuning also resets the route to it on API 19
     * and above before any device rule runs.
     */
    public static final int DEFAULT_TUNE_ROUTE = 3;

    public static void applyDefaultPrefs() {
        // Captured before any write and stored back under pref_item_auto_record_calls_enabled, so
        // the reset keeps whatever RecordService reports at this moment instead of forcing a fixed
        // value.
        boolean computedAutoCall = RecordService.isAutoRecordCallsEnabled();
        boolean computedChangeAlsa = false;
        boolean computedPatchMs = false;
        boolean computedStartInput = false;

        // The three fix flags stay false unless server mode is on. Then change-alsa is set,
        // patch-ms follows DeviceRouting's support check, and start-input is set only below API 26
        // (API 25 gives true, API 26 gives false).
        if (FixRecordIssueActivity.isServerEnabled()) {
            computedChangeAlsa = true;
            computedPatchMs = DeviceRouting.isPatchSupported();
            computedStartInput = Build.VERSION.SDK_INT < 26;
        }

        BBApplication.getPreferences().edit().putBoolean(
                "pref_item_backup_using_wifi_only", true).apply();
        BBApplication.getPreferences().edit().putBoolean(
                "pref_item_backup_auto_delete", false).apply();
        // The standby indicator is on unless battery optimizations are being ignored and
        // isOreoCompatible is false; ignoring=true with compatible=false gives false, and every
        // other combination gives true.
        BBApplication.getPreferences().edit().putBoolean(
                "pref_item_standby_indicator",
                !DeviceInfo.isIgnoringBatteryOptimizations2() || BBApplication.isOreoCompatible()).apply();
        BBApplication.getPreferences().edit().putString(
                "pref_item_standby_indicator_icon",
                String.valueOf(1)).apply();
        BBApplication.getPreferences().edit().putBoolean(
                "pref_item_recording_indicator", true).apply();
        BBApplication.getPreferences().edit().putString(
                "pref_item_recording_indicator_icon",
                String.valueOf(0)).apply();
        BBApplication.getPreferences().edit().putString(
                "pref_item_indicator_text_line1", "").apply();
        BBApplication.getPreferences().edit().putString(
                "pref_item_indicator_text_line2", "").apply();
        // The in-call button is hidden on low-RAM devices and shown otherwise.
        BBApplication.getPreferences().edit().putBoolean(
                "pref_item_record_button_incall_show",
                !DeviceInfo.isLowRamDevice2()).apply();
        BBApplication.getPreferences().edit().putString(
                "pref_item_record_button_incall_press",
                String.valueOf(1)).apply();
        BBApplication.getPreferences().edit().putBoolean(
                "pref_item_record_button_incall_mov", true).apply();
        BBApplication.getPreferences().edit().putBoolean(
                "pref_item_record_button_inapp_show", true).apply();
        BBApplication.getPreferences().edit().putString(
                "pref_item_record_button_inapp_press",
                String.valueOf(2)).apply();
        BBApplication.getPreferences().edit().putString(
                "pref_item_record_button_widget_press",
                String.valueOf(2)).apply();
        BBApplication.getPreferences().edit().putBoolean(
                "pref_item_fix_speakeron", false).apply();
        BBApplication.getPreferences().edit().putBoolean(
                "pref_item_fix_nsec", false).apply();
        BBApplication.getPreferences().edit().putBoolean(
                "pref_item_fix_tune_effect", false).apply();
        BBApplication.getPreferences().edit().putString(
                "pref_item_fix_tune_route",
                String.valueOf(DEFAULT_TUNE_ROUTE)).apply();

        // Chooses the samsung1/samsung2/samsung3 defaults from the manufacturer name and API
        // level: a match at API 19 or lower gives true, true, "1", and everything else gives
        // false, false, "0". Both branches write all three keys, so none keeps a stale value.
        if (Build.MANUFACTURER.toUpperCase().contains("SAMSUNG")
                && Build.VERSION.SDK_INT <= 19) {
            BBApplication.getPreferences().edit().putBoolean(
                    "pref_item_fix_tune_samsung1", true).apply();
            BBApplication.getPreferences().edit().putBoolean(
                    "pref_item_fix_tune_samsung2", true).apply();
            BBApplication.getPreferences().edit().putString(
                    "pref_item_fix_tune_samsung3",
                    String.valueOf(1)).apply();
        } else {
            BBApplication.getPreferences().edit().putBoolean(
                    "pref_item_fix_tune_samsung1", false).apply();
            BBApplication.getPreferences().edit().putBoolean(
                    "pref_item_fix_tune_samsung2", false).apply();
            BBApplication.getPreferences().edit().putString(
                    "pref_item_fix_tune_samsung3",
                    String.valueOf(0)).apply();
        }

        BBApplication.getPreferences().edit().putString(
                "pref_item_fix_tune_htc01",
                String.valueOf(1)).apply();
        // Stores the values computed at the top of the method; applyDeviceTuning reads these three
        // entries back and may change them.
        BBApplication.getPreferences().edit().putBoolean(
                "pref_item_fix_change_alsa",
                computedChangeAlsa).apply();
        BBApplication.getPreferences().edit().putBoolean(
                "pref_item_fix_patch_ms",
                computedPatchMs).apply();
        BBApplication.getPreferences().edit().putBoolean(
                "pref_item_fix_start_input",
                computedStartInput).apply();
        BBApplication.getPreferences().edit().putString(
                "pref_item_record_source_call",
                String.valueOf(1)).apply();
        BBApplication.getPreferences().edit().putString(
                "pref_item_record_source_memo",
                String.valueOf(1)).apply();
        BBApplication.getPreferences().edit().putString(
                "pref_item_record_format_call",
                String.valueOf(31)).apply();
        BBApplication.getPreferences().edit().putString(
                "pref_item_record_format_memo",
                String.valueOf(31)).apply();
        BBApplication.getPreferences().edit().putString(
                "pref_item_record_encoder_call",
                String.valueOf(1)).apply();
        BBApplication.getPreferences().edit().putString(
                "pref_item_record_encoder_memo",
                String.valueOf(1)).apply();
        BBApplication.getPreferences().edit().putString(
                "pref_item_record_hardware_device",
                String.valueOf(-1)).apply();
        BBApplication.getPreferences().edit().putString(
                "pref_item_record_hardware_bits",
                String.valueOf(-1)).apply();
        BBApplication.getPreferences().edit().putString(
                "pref_item_record_hardware_channels",
                String.valueOf(-1)).apply();
        BBApplication.getPreferences().edit().putString(
                "pref_item_record_hardware_rate",
                String.valueOf(-1)).apply();
        BBApplication.getPreferences().edit().putString(
                "pref_item_record_wav_rate_call",
                String.valueOf(-1)).apply();
        BBApplication.getPreferences().edit().putString(
                "pref_item_record_wav_rate_memo",
                String.valueOf(-1)).apply();
        BBApplication.getPreferences().edit().putString(
                "pref_item_record_wav_inc_vol_call",
                String.valueOf(0)).apply();
        BBApplication.getPreferences().edit().putString(
                "pref_item_record_wav_inc_vol_memo",
                String.valueOf(0)).apply();
        BBApplication.getPreferences().edit().putBoolean(
                "pref_item_auto_record_calls_enabled",
                computedAutoCall).apply();
        BBApplication.getPreferences().edit().putString(
                "pref_item_auto_record_calls",
                String.valueOf(0)).apply();
        BBApplication.getPreferences().edit().putString(
                "pref_item_abandon_short_record",
                String.valueOf(3)).apply();
        BBApplication.getPreferences().edit().putBoolean(
                "pref_item_ask_before_save_call", false).apply();
        BBApplication.getPreferences().edit().putBoolean(
                "pref_item_ask_before_save_memo", false).apply();
        BBApplication.getPreferences().edit().putString(
                "pref_item_file_name_format",
                String.valueOf(0)).apply();
        BBApplication.getPreferences().edit().putString(
                "pref_item_max_space_limited_call",
                String.valueOf(0)).apply();
        BBApplication.getPreferences().edit().putString(
                "pref_item_max_space_limited_memo",
                String.valueOf(0)).apply();
        BBApplication.getPreferences().edit().putBoolean(
                "pref_item_outgoing_begin_upon_offhook", false).apply();
        // Removed rather than given a value, so later reads fall back to whatever default the
        // reader supplies.
        BBApplication.getPreferences().edit().remove(
                "pref_item_language").apply();
        BBApplication.getPreferences().edit().putBoolean(
                "pref_item_do_not_ask_again_notification", false).apply();
        BBApplication.getPreferences().edit().putBoolean(
                "pref_item_do_not_ask_again_api29_silent", false).apply();

        // Must run after every default above is written, because applyDeviceTuning reads the call
        // source, format, tune route, samsung keys and fix flags back from preferences. apply()
        // updates the in-memory preferences at once, so those reads see the new values before the
        // disk write finishes.
        applyDeviceTuning();
        ClipActivity.resetPlaybackPrefs();
        VersionHelper.resetPreferences();
        CallFixHelper.resetPreferences();
        DeviceRouting.resetPreferences();
        RecordService.clearSavedPreferences();
    }

    // Adjusts recording and call-detection preferences for known devices and chipsets.
    public static void applyDeviceTuning() {
        // Every value the rules use is copied into a local first. The rules change only these
        // locals, apart from a few direct writes, and everything is stored together at the end, so
        // a rule further down overrides an earlier one for the same value.
        boolean isServerEnabled = FixRecordIssueActivity.isServerEnabled();
        boolean isPatchEnabled = FixRecordIssueActivity.isPatchEnabled();
        boolean isNativeFlagI = RecordService.isNativeFlagI(1);
        // toUpperCase() is called directly on the native configuration strings and build fields,
        // so each must be non-null here or the method throws NullPointerException before anything
        // is written.
        String platformName = RecordService.nativeCfgA.toUpperCase();
        String chipName = RecordService.nativeCfgC.toUpperCase();
        String manufacturer = Build.MANUFACTURER.toUpperCase();
        String model = Build.MODEL.toUpperCase();
        Build.BOARD.toUpperCase();
        String fingerprint = Build.FINGERPRINT.toUpperCase();
        String configD = RecordService.nativeCfgD.toUpperCase();
        String configE = RecordService.nativeCfgE.toUpperCase();
        // Stored values are parsed with Integer.parseInt; a non-numeric string in any of these
        // entries throws NumberFormatException and aborts the tuning.
        int recordSource = Integer.parseInt(BBApplication.getPreferences().getString(
                "pref_item_record_source_call", String.valueOf(1)));
        int recordFormat = Integer.parseInt(BBApplication.getPreferences().getString(
                "pref_item_record_format_call", String.valueOf(31)));
        // fixNsec, samsung1 and samsung2 are changed by no rule below and are written back with
        // the values read here.
        boolean fixNsec = BBApplication.getPreferences().getBoolean(
                "pref_item_fix_nsec", false);
        int tuneRoute = Integer.parseInt(BBApplication.getPreferences().getString(
                "pref_item_fix_tune_route", String.valueOf(DEFAULT_TUNE_ROUTE)));
        boolean samsung1 = BBApplication.getPreferences().getBoolean(
                "pref_item_fix_tune_samsung1", false);
        boolean samsung2 = BBApplication.getPreferences().getBoolean(
                "pref_item_fix_tune_samsung2", false);
        int samsung3 = Integer.parseInt(BBApplication.getPreferences().getString(
                "pref_item_fix_tune_samsung3", String.valueOf(0)));
        boolean changeAlsa = BBApplication.getPreferences().getBoolean(
                "pref_item_fix_change_alsa", false);
        boolean patchMs = BBApplication.getPreferences().getBoolean(
                "pref_item_fix_patch_ms", false);
        boolean startInput = BBApplication.getPreferences().getBoolean(
                "pref_item_fix_start_input", false);
        // Outgoing auto-detect starts enabled, and only the chip-family rule further down turns it
        // off.
        boolean outgoingAutoDetect = true;
        // The starting detection times come from SettingsActivity; the chip and manufacturer rules
        // below can replace them.
        int incomingMaxTime = SettingsActivity.getIncomingAutoDetectMaxTime(true);
        int incomingDelay = SettingsActivity.getIncomingAnsweredStateDelay(true);
        int outgoingMaxTime = SettingsActivity.getOutgoingAutoDetectMaxTime(true);
        int outgoingDelay = SettingsActivity.getOutgoingAnsweredStateDelay(true);

        // On API 19 and above the stored source, format and route are discarded and the rules
        // start from 1, 31 and DEFAULT_TUNE_ROUTE; below API 19 the stored values are the starting
        // point.
        if (Build.VERSION.SDK_INT >= 19) {
            recordFormat = 31;
            recordSource = 1;
            tuneRoute = DEFAULT_TUNE_ROUTE;
        }

        // With patching enabled and supported, alertRouteId 1001 picks the source by chip name:
        // "MSM8960" gives 24 and a chip in the first list gives 34. Any other chip gives 21 unless
        // isNativeFlagI(1) is true, in which case the source is left as it was. Any other
        // alertRouteId gives 21. Without patching, API 26 and above with route id 1001 sets the
        // format to 3.
        if (isServerEnabled) {
            if (isPatchEnabled && DeviceRouting.isPatchSupported()) {
                if (RecordService.alertRouteId == 1001) {
                    if (chipName.equals("MSM7K") || chipName.equals("MSM7X30")
                            || chipName.equals("MSM7627A") || chipName.equals("MSM8610")
                            || chipName.equals("MSM8660")) {
                        recordSource = 34;
                    } else if (chipName.equals("MSM8960")) {
                        recordSource = 24;
                    } else if (!isNativeFlagI) {
                        recordSource = 21;
                    }
                } else {
                    recordSource = 21;
                }
            } else if (Build.VERSION.SDK_INT >= 26
                    && RecordService.alertRouteId == 1001) {
                recordFormat = 3;
            }
            // samsung3 is cleared for every server-mode device, but the model rules further down
            // can set it again.
            samsung3 = 0;
        }

        // For this platform the call WAV rate is written straight to preferences for two specific
        // models (16000 or 8000), and the format becomes 0 for every model on it.
        if (platformName.contains("U8500")) {
            if (model.equals("GT-I8190")) {
                BBApplication.getPreferences().edit().putString(
                        "pref_item_record_wav_rate_call", String.valueOf(16000)).apply();
            }
            if (model.equals("GT-I8190N")) {
                BBApplication.getPreferences().edit().putString(
                        "pref_item_record_wav_rate_call", String.valueOf(8000)).apply();
            }
            recordFormat = 0;
        }

        // For this chip family the source becomes 5, outgoing auto-detect is turned off and the
        // outgoing answered-state delay becomes 7.
        if (chipName.contains("SC8810") || chipName.contains("SC8820")
                || chipName.contains("SC8830") || chipName.contains("SC6820")) {
            recordSource = 5;
            outgoingAutoDetect = false;
            outgoingDelay = 7;
        }

        // A non-empty configD forces the source back to 1, overriding the chip rules above; the
        // manufacturer rules below can still change it.
        if (configD != null && configD.length() > 0) {
            recordSource = 1;
        }

        // Every path below assigns incomingRestart. It is false only for the one model at API 21,
        // which also raises the incoming max time to 120.
        boolean incomingRestart;
        if (manufacturer.contains("SAMSUNG")) {
            if (model.contains("GT-P6800")) {
                samsung3 = 3;
                recordSource = 1;
                incomingRestart = true;
            } else if (model.contains("SGH-I337") || model.contains("SCH-I545")) {
                // samsung3 becomes 2 only at API 19 with a release string containing "4.4.4", and
                // 1 otherwise; this runs after the server-mode rule, so it replaces the 0 set
                // there.
                samsung3 = (Build.VERSION.SDK_INT == 19
                        && Build.VERSION.RELEASE.contains("4.4.4")) ? 2 : 1;
                incomingRestart = true;
            } else if (model.contains("GT-I9505") && Build.VERSION.SDK_INT == 21) {
                incomingMaxTime = 120;
                incomingRestart = false;
            } else {
                incomingRestart = true;
            }
        } else {
            incomingRestart = true;
        }

        // Written directly rather than through a local, so it overrides the "1" that
        // applyDefaultPrefs stored.
        if (manufacturer.contains("HTC") && fingerprint.contains("M8_GOOGLE")) {
            BBApplication.getPreferences().edit().putString(
                    "pref_item_fix_tune_htc01", String.valueOf(2)).apply();
        }

        if (manufacturer.contains("MOTOROLA") && platformName.contains("MSM8226")) {
            BBApplication.getPreferences().edit().putBoolean(
                    "pref_item_outgoing_begin_upon_offhook", true).apply();
        }

        // Server mode on this model sets source 50, replacing any earlier choice.
        if (manufacturer.contains("LGE") && model.contains("NEXUS 5X") && isServerEnabled) {
            recordSource = 50;
        }

        if (manufacturer.contains("HUAWEI")) {
            // Applies only below API 21, and only with server mode and patching both on.
            if (chipName.equals("HI3635") && isServerEnabled && isPatchEnabled
                    && Build.VERSION.SDK_INT < 21) {
                recordSource = 23;
            }

            // Model prefixes are checked in order and at most one branch applies; the encoder and
            // timing changes after them apply to every model of this manufacturer.
            if (model.contains("MHA-")) {
                tuneRoute = 1;
            } else if (model.contains("FRD-")) {
                recordSource = 11;
            } else if (model.contains("NEXUS 6P") && isServerEnabled) {
                // Start-input is on only below API 26, and hardware channels are written directly
                // as 2.
                startInput = Build.VERSION.SDK_INT < 26;
                recordSource = 50;
                patchMs = false;
                changeAlsa = true;
                BBApplication.getPreferences().edit().putString(
                        "pref_item_record_hardware_channels", String.valueOf(2)).apply();
            }

            BBApplication.getPreferences().edit().putString(
                    "pref_item_record_encoder_call", String.valueOf(3)).apply();
            BBApplication.getPreferences().edit().putString(
                    "pref_item_record_encoder_memo", String.valueOf(3)).apply();
            // All four detection times become 4, replacing the SettingsActivity values and the
            // chip rule's outgoing delay of 7.
            incomingMaxTime = 4;
            incomingDelay = 4;
            outgoingMaxTime = 4;
            outgoingDelay = 4;
        }

        // Runs after the manufacturer rules, so a non-empty configE above API 22 turns start-input
        // off even where a model rule turned it on.
        if (configE != null && configE.length() > 0 && Build.VERSION.SDK_INT > 22) {
            startInput = false;
        }

        // From Android 10 the record source depends on the service and routing state.
        if (Build.VERSION.SDK_INT >= 29) {
            // Replaces every earlier source choice. With server mode on, routing enabled and the
            // accessibility service enabled for RecordService the result is 12; with server mode
            // on and routing disabled it is 50; with server mode off it is always 12. The tune
            // route is forced to 1 as well.
            recordSource = (isServerEnabled && (!DeviceRouting.isEnabled()
                    || !DeviceInfo.isAccessibilityServiceEnabled(
                    BBApplication.getAppContext(), RecordService.class))) ? 50 : 12;
            tuneRoute = 1;
        }

        // All locals are written back here; incoming auto-detect and outgoing
        // restart-upon-answered are always stored as true, whatever the rules above decided.
        BBApplication.getPreferences().edit().putString(
                "pref_item_record_source_call", String.valueOf(recordSource)).apply();
        BBApplication.getPreferences().edit().putString(
                "pref_item_record_format_call", String.valueOf(recordFormat)).apply();
        BBApplication.getPreferences().edit().putBoolean(
                "pref_item_fix_nsec", fixNsec).apply();
        BBApplication.getPreferences().edit().putString(
                "pref_item_fix_tune_route", String.valueOf(tuneRoute)).apply();
        BBApplication.getPreferences().edit().putBoolean(
                "pref_item_fix_tune_samsung1", samsung1).apply();
        BBApplication.getPreferences().edit().putBoolean(
                "pref_item_fix_tune_samsung2", samsung2).apply();
        BBApplication.getPreferences().edit().putString(
                "pref_item_fix_tune_samsung3", String.valueOf(samsung3)).apply();
        BBApplication.getPreferences().edit().putBoolean(
                "pref_item_fix_change_alsa", changeAlsa).apply();
        BBApplication.getPreferences().edit().putBoolean(
                "pref_item_fix_patch_ms", patchMs).apply();
        BBApplication.getPreferences().edit().putBoolean(
                "pref_item_fix_start_input", startInput).apply();
        BBApplication.getPreferences().edit().putBoolean(
                "pref_item_incoming_auto_detect", true).apply();
        BBApplication.getPreferences().edit().putString(
                "pref_item_incoming_auto_detect_max_time", String.valueOf(incomingMaxTime)).apply();
        BBApplication.getPreferences().edit().putString(
                "pref_item_incoming_answered_state_delay", String.valueOf(incomingDelay)).apply();
        BBApplication.getPreferences().edit().putBoolean(
                "pref_item_incoming_restart_upon_answered", incomingRestart).apply();
        BBApplication.getPreferences().edit().putBoolean(
                "pref_item_outgoing_auto_detect", outgoingAutoDetect).apply();
        BBApplication.getPreferences().edit().putString(
                "pref_item_outgoing_auto_detect_max_time", String.valueOf(outgoingMaxTime)).apply();
        BBApplication.getPreferences().edit().putString(
                "pref_item_outgoing_answered_state_delay", String.valueOf(outgoingDelay)).apply();
        BBApplication.getPreferences().edit().putBoolean(
                "pref_item_outgoing_restart_upon_answered", true).apply();
    }
}
