/*
 * Serves one settings page, chosen by the launching intent's action, and keeps the visible and
 * enabled rows on that page in step with the stored preferences. onCreate first normalises the
 * clip-storage settings and keeps a snapshot of them. It then inflates the XML page that matches
 * the action, records the page in currentCategory, looks up the rows that page needs and attaches
 * click listeners. onResume and every SharedPreferences change run all the refresh methods, and
 * only the one whose category matches does any work. Clicks open pickers or dialogs, and
 * onActivityResult writes the chosen folder back. onPause unregisters the listener and repairs
 * numeric values, onDestroy pushes the new settings to the recording service, and the static
 * helpers work out the effective record format, encoder and source support.
 */
package com.zenrilin.recorder;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.support.v4.provider.DocumentFile;
import android.view.View;

/**
 * Handles both listener interfaces itself. onClicked serves the plain clickable rows, onClicked2
 * serves the rows that show their value as a summary, and onSharedPreferenceChanged re-runs the
 * visibility logic.
 */
public class SettingsActivity extends BaseActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener,
        BBEditTextPreferenceClickMonSum.SummaryClickListener,
        BBEditTextPreferenceClickMon.ClickListener {

    /**
     * Keys into the app's SharedPreferences from BBApplication.getPreferences(); these six are the
     * rows on the cloud backup page, and refreshCloudPrefs hides all of them except the drive row
     * when the drive value is 0.
     */
    public static final String KEY_BACKUP_CLOUD_DRIVE = "pref_item_backup_cloud_drive";
    public static final String KEY_BACKUP_CLOUD_ACCOUNT = "pref_item_backup_cloud_account";
    public static final String KEY_BACKUP_CLOUD_FOLDER = "pref_item_backup_cloud_folder";
    public static final String KEY_BACKUP_USING_WIFI_ONLY = "pref_item_backup_using_wifi_only";
    public static final String KEY_BACKUP_AUTO_DELETE = "pref_item_backup_auto_delete";
    public static final String KEY_BACKUP_INITIAL_SYNC = "pref_item_backup_initial_sync";

    /**
     * Per-provider state for drive value 1; onActivityResult writes the folder path and id here
     * after a cloud folder is picked while that drive is selected.
     */
    public static final String KEY_GOOGLE_AUTHORIZED = "pref_item_google_authorized";
    public static final String KEY_GOOGLE_ACCOUNT_ID = "pref_item_google_account_id";
    public static final String KEY_GOOGLE_ACCOUNT_NAME = "pref_item_google_account_name";
    public static final String KEY_GOOGLE_FOLDER_ID = "pref_item_google_folder_id";
    public static final String KEY_GOOGLE_FOLDER_PATH = "pref_item_google_folder_path";

    /**
     * Per-provider state for drive value 2; onActivityResult writes the folder path and id here in
     * the same way as for drive 1.
     */
    public static final String KEY_DROPBOX_AUTHORIZED = "pref_item_dropbox_authorized";
    public static final String KEY_DROPBOX_ACCOUNT_ID = "pref_item_dropbox_account_id";
    public static final String KEY_DROPBOX_ACCOUNT_NAME = "pref_item_dropbox_account_name";
    public static final String KEY_DROPBOX_FOLDER_ID = "pref_item_dropbox_folder_id";
    public static final String KEY_DROPBOX_FOLDER_PATH = "pref_item_dropbox_folder_path";

    /**
     * Clip save location: the drive mode (0, 1 or 2) picks which of the folder rows
     * refreshAppPrefs shows, and the SAF URI key holds the tree picked through the document-tree
     * flow.
     */
    public static final String KEY_CLIP_SAVE_DRIVE = "pref_item_clip_save_drive";
    public static final String KEY_CLIP_SAVE_FOLDER = "pref_item_clip_save_folder";
    public static final String KEY_CLIP_SAVE_FOLDER2_APP = "pref_item_clip_save_folder2_app";
    public static final String KEY_CLIP_SAVE_FOLDER2_SAF = "pref_item_clip_save_folder2_saf";
    public static final String KEY_CLIP_SAVE_FOLDER2_SAF_URI = "pref_item_clip_save_folder2_saf_uri";
    /**
     * The three _OLD keys are written only in onDestroy, and only when clips remain at the
     * location that was in effect before the page opened, just before MoveFileActivity is
     * launched.
     */
    public static final String KEY_CLIP_SAVE_DRIVE_OLD = "pref_item_clip_save_drive_old";
    public static final String KEY_CLIP_SAVE_FOLDER_OLD = "pref_item_clip_save_folder_old";
    public static final String KEY_CLIP_SAVE_FOLDER2_SAF_URI_OLD = "pref_item_clip_save_folder2_saf_uri_old";

    /**
     * Category keys name preference groups in the XML; refreshCallPrefs removes the manual-record
     * and fix-issues groups by these keys when they do not apply.
     */
    public static final String KEY_CAT_BACKUP_CLOUD = "pref_cat_backup_cloud";

    /**
     * Indicator keys; refreshAppPrefs shows or hides these rows from the notification channel
     * support, and isStandbyIndicatorEnabled reads KEY_STANDBY_INDICATOR with a computed default.
     */
    public static final String KEY_STANDBY_INDICATOR = "pref_item_standby_indicator";
    public static final String KEY_STANDBY_INDICATOR_ICON = "pref_item_standby_indicator_icon";
    public static final String KEY_RECORDING_INDICATOR = "pref_item_recording_indicator";
    public static final String KEY_RECORDING_INDICATOR_ICON = "pref_item_recording_indicator_icon";
    public static final String KEY_INDICATOR_TEXT = "pref_item_indicator_text";
    public static final String KEY_INDICATOR_TEXT_LINE1 = "pref_item_indicator_text_line1";
    public static final String KEY_INDICATOR_TEXT_LINE2 = "pref_item_indicator_text_line2";

    /**
     * Record button keys; only KEY_RECORD_BUTTON_INCALL_SHOW is read in this class, by
     * isInCallButtonShown, with a default of true.
     */
    public static final String KEY_RECORD_BUTTON_INAPP_SHOW = "pref_item_record_button_inapp_show";
    public static final String KEY_RECORD_BUTTON_INAPP_PRESS = "pref_item_record_button_inapp_press";
    public static final String KEY_RECORD_BUTTON_INCALL_SHOW = "pref_item_record_button_incall_show";
    public static final String KEY_RECORD_BUTTON_INCALL_PRESS = "pref_item_record_button_incall_press";
    public static final String KEY_RECORD_BUTTON_INCALL_MOV = "pref_item_record_button_incall_mov";
    public static final String KEY_RECORD_BUTTON_INCALL_X = "pref_item_record_button_incall_x";
    public static final String KEY_RECORD_BUTTON_INCALL_Y = "pref_item_record_button_incall_y";
    public static final String KEY_RECORD_BUTTON_WIDGET_ADD = "pref_item_record_button_widget_add";
    public static final String KEY_RECORD_BUTTON_WIDGET_PRESS = "pref_item_record_button_widget_press";
    public static final String KEY_RECORD_CALLS_HOTKEY = "pref_item_record_calls_hotkey";
    public static final String KEY_ASK_BEFORE_SAVE_CALL = "pref_item_ask_before_save_call";
    public static final String KEY_ASK_BEFORE_SAVE_MEMO = "pref_item_ask_before_save_memo";
    public static final String KEY_RECORD_SOURCE_CALL = "pref_item_record_source_call";
    public static final String KEY_RECORD_SOURCE_MEMO = "pref_item_record_source_memo";
    public static final String KEY_RECORD_ENCODER_CALL = "pref_item_record_encoder_call";
    public static final String KEY_RECORD_ENCODER_MEMO = "pref_item_record_encoder_memo";
    public static final String KEY_RECORD_HARDWARE_DEVICE = "pref_item_record_hardware_device";
    public static final String KEY_RECORD_HARDWARE_BITS = "pref_item_record_hardware_bits";
    public static final String KEY_RECORD_HARDWARE_CHANNELS = "pref_item_record_hardware_channels";
    public static final String KEY_RECORD_HARDWARE_RATE = "pref_item_record_hardware_rate";
    /**
     * Stored as a string; clampNumericPrefs rewrites it to "3" whenever it does not parse as an
     * integer.
     */
    public static final String KEY_ABANDON_SHORT_RECORD = "pref_item_abandon_short_record";
    public static final String KEY_SOME_CALLS_NOT_RECORDED = "pref_item_some_calls_not_recorded";
    public static final String KEY_DO_NOT_ASK_AGAIN_NOTIFICATION = "pref_item_do_not_ask_again_notification";
    public static final String KEY_DO_NOT_ASK_AGAIN_TELENUMBER = "pref_item_do_not_ask_again_telenumber";
    public static final String KEY_PROTECT_LIST = "pref_item_protect_list";

    /**
     * Fix toggles; onCreate forces KEY_FIX_CHANGE_ALSA, KEY_FIX_PATCH_MS and KEY_FIX_START_INPUT
     * to false whenever the fix server is not enabled.
     */
    public static final String KEY_FIX_TUNE_SAMSUNG3 = "pref_item_fix_tune_samsung3";
    public static final String KEY_FIX_CHANGE_ALSA = "pref_item_fix_change_alsa";

    public static final String KEY_DO_NOT_ASK_AGAIN_API29_SILENT = "pref_item_do_not_ask_again_api29_silent";

    /**
     * Space limits are stored as strings and reset to "0" by clampNumericPrefs when they do not
     * parse.
     */
    public static final String KEY_MAX_SPACE_LIMITED_CALL = "pref_item_max_space_limited_call";
    public static final String KEY_MAX_SPACE_LIMITED_MEMO = "pref_item_max_space_limited_memo";
    /**
     * Call detection settings for each direction: the boolean auto-detect flag picks whether the
     * max-time row or the answered-delay row is shown, and both numeric values are capped by
     * clampNumericPrefs (120 and 20).
     */
    public static final String KEY_INCOMING_AUTO_DETECT = "pref_item_incoming_auto_detect";
    public static final String KEY_INCOMING_AUTO_DETECT_MAX_TIME = "pref_item_incoming_auto_detect_max_time";
    public static final String KEY_INCOMING_ANSWERED_STATE_DELAY = "pref_item_incoming_answered_state_delay";
    public static final String KEY_INCOMING_RESTART_UPON_ANSWERED = "pref_item_incoming_restart_upon_answered";
    public static final String KEY_OUTGOING_AUTO_DETECT = "pref_item_outgoing_auto_detect";
    public static final String KEY_OUTGOING_AUTO_DETECT_MAX_TIME = "pref_item_outgoing_auto_detect_max_time";
    public static final String KEY_OUTGOING_ANSWERED_STATE_DELAY = "pref_item_outgoing_answered_state_delay";
    public static final String KEY_OUTGOING_RESTART_UPON_ANSWERED = "pref_item_outgoing_restart_upon_answered";
    public static final String KEY_OUTGOING_BEGIN_UPON_OFFHOOK = "pref_item_outgoing_begin_upon_offhook";
    /**
     * The remaining item keys; those looked up with findPreference in onCreate must match the
     * android:key values in the settings XML pages, or the lookups return null.
     */
    public static final String KEY_FILE_NAME_FORMAT = "pref_item_file_name_format";
    public static final String KEY_NOTIFICATION_SETTINGS = "pref_item_notification_settings";
    public static final String KEY_USE_DARK_THEME = "pref_item_use_dark_theme";
    public static final String KEY_RECORD_FORMAT_CALL = "pref_item_record_format_call";
    public static final String KEY_RECORD_FORMAT_MEMO = "pref_item_record_format_memo";
    public static final String KEY_FIX_SPEAKERON = "pref_item_fix_speakeron";
    public static final String KEY_FIX_NSEC = "pref_item_fix_nsec";
    public static final String KEY_FIX_TUNE_EFFECT = "pref_item_fix_tune_effect";
    public static final String KEY_FIX_TUNE_ROUTE = "pref_item_fix_tune_route";
    public static final String KEY_FIX_TUNE_SAMSUNG1 = "pref_item_fix_tune_samsung1";
    public static final String KEY_FIX_TUNE_SAMSUNG2 = "pref_item_fix_tune_samsung2";
    public static final String KEY_FIX_TUNE_HTC01 = "pref_item_fix_tune_htc01";
    public static final String KEY_FIX_CALLRECFIX_MODULE = "pref_item_fix_callrecfix_module";
    public static final String KEY_FIX_ROOTED_OPTIONS = "pref_item_fix_rooted_options";
    public static final String KEY_FIX_START_INPUT = "pref_item_fix_start_input";
    public static final String KEY_FIX_PATCH_MS = "pref_item_fix_patch_ms";
    public static final String KEY_FIX_INSTALL_OPTIONS = "pref_item_fix_install_options";
    public static final String KEY_FIX_UNINSTALL_OPTIONS = "pref_item_fix_uninstall_options";
    /**
     * Set-default row on the header page; confirming its dialog restores defaults through
     * AudioRestorer and reloads the service settings two seconds later.
     */
    public static final String KEY_SET_DEFAULT_SETTINGS = "pref_item_set_default_settings";
    public static final String KEY_AUTO_RECORD_CALLS_ENABLED = "pref_item_auto_record_calls_enabled";
    public static final String KEY_AUTO_RECORD_CALLS = "pref_item_auto_record_calls";
    public static final String KEY_INCLUDE_LIST = "pref_item_include_list";
    public static final String KEY_EXCLUDE_LIST = "pref_item_exclude_list";
    public static final String KEY_PASSWORD = "pref_item_password";
    public static final String KEY_PRIVACY_POLICY = "pref_item_privacy_policy";
    /**
     * One-shot flag read in onResume: when true, the fix server state is queried again and the
     * flag is cleared to false.
     */
    public static final String KEY_JUST_INS_UNINS_AL = "pref_just_ins_unins_al";
    /**
     * WAV options per mode; the rate row is hidden for compressed output, and the volume row is
     * always removed from the page by refreshCallPrefs and refreshMemoPrefs.
     */
    public static final String KEY_WAV_RATE_CALL = "pref_item_record_wav_rate_call";
    public static final String KEY_WAV_INC_VOL_CALL = "pref_item_record_wav_inc_vol_call";
    public static final String KEY_WAV_RATE_MEMO = "pref_item_record_wav_rate_memo";
    public static final String KEY_WAV_INC_VOL_MEMO = "pref_item_record_wav_inc_vol_memo";
    /**
     * Header-page rows; refreshGeneralPrefs shows each one only when its condition holds (missing
     * permissions, supported device language, partial locale match, known translators).
     */
    public static final String KEY_GRANT_PERMISSIONS = "pref_item_grant_permissions";
    public static final String KEY_LANGUAGE = "pref_item_language";
    public static final String KEY_TRANSLATION = "pref_item_translation";
    public static final String KEY_TRANSLATORS = "pref_item_translators";

    /**
     * Group keys for the call sub-pages; onCreate does not look these up, because each sub-page is
     * chosen by intent action instead.
     */
    public static final String KEY_CAT_OUTGOING = "pref_cat_outgoing";
    public static final String KEY_CAT_INCOMING = "pref_cat_incoming";
    public static final String KEY_CAT_AUTO_RECORD_CALLS = "pref_cat_auto_record_calls";
    public static final String KEY_CAT_MANU_RECORD_CALLS = "pref_cat_manu_record_calls";
    public static final String KEY_CAT_MEMO_RECORD_BUTTON = "pref_cat_memo_record_button";

    public static final String KEY_CAT_FIX_REC_ISSUES = "pref_cat_fix_rec_issues";

    /**
     * Page identifiers stored in currentCategory. Each matches one intent action string in
     * onCreate, and CATEGORY_NONE is only the value held before the action is read.
     */
    private static final int CATEGORY_DEFAULT = 0;
    private static final int CATEGORY_NONE = 1;
    private static final int CATEGORY_APP = 2;
    private static final int CATEGORY_CALL = 3;
    private static final int CATEGORY_MEMO = 4;
    private static final int CATEGORY_CLOUD = 21;
    private static final int CATEGORY_CALL_MANU_REC = 31;
    private static final int CATEGORY_CALL_AUTO_REC = 32;
    private static final int CATEGORY_CALL_INCOMING = 33;
    private static final int CATEGORY_CALL_OUTGOING = 34;
    private static final int CATEGORY_CALL_FIX_ISSUES = 35;
    private static final int CATEGORY_MEMO_RECORD_BUTTON = 41;

    /**
     * Request codes for startActivityForResult, each told apart in onActivityResult; the SAF flow
     * goes HOWTO, then TREE.
     */
    private static final int REQUEST_FOLDER_PICK = 1;
    private static final int REQUEST_SAF_HOWTO = 2;
    private static final int REQUEST_SAF_TREE = 3;
    private static final int REQUEST_CLOUD_FOLDER_PICK = 11;
    /**
     * Token passed to lockOrientation and unlockOrientation around the SAF timing check, so the
     * same lock is released when the check finishes.
     */
    private static final int SAF_CHECK_ID = 11;

    // thresholds for the time taken by the test file operations on a chosen SAF folder
    public static final int DELAY_SHORT_MS = 1000;
    /**
     * Used in the SAF check: a diff below DELAY_SHORT_MS is accepted silently, a diff from
     * DELAY_SHORT_MS up to DELAY_LONG_MS is accepted with a warning, and a diff of DELAY_LONG_MS
     * or more is rejected.
     */
    public static final int DELAY_LONG_MS = 2000;

    /**
     * Row handles looked up in onCreate; only those on the inflated page are non-null, and the
     * refresh methods touch only the rows of their own category.
     */
    private Preference notificationPref;
    private Preference standbyIndicatorPref;
    private Preference standbyIconPref;
    private Preference recordingIndicatorPref;
    private Preference recordingIconPref;
    private Preference indicatorTextPref;
    private Preference recordSourceCallPref;
    private Preference recordFormatCallPref;
    private Preference recordEncoderCallPref;
    private Preference hardwareDevicePref;
    private Preference hardwareBitsPref;
    private Preference hardwareChannelsPref;
    private Preference hardwareRatePref;
    private Preference wavRateCallPref;
    private Preference wavIncVolCallPref;
    private Preference someCallsNotRecordedPref;
    private Preference autoRecordCallsPref;
    private Preference includeListPref;
    private Preference excludeListPref;
    private Preference privacyPolicyPref;
    private Preference clipSaveDrivePref;
    private Preference clipSaveFolderPref;
    private Preference appFolderPref;
    private Preference safFolderPref;
    private Preference setDefaultSettingsPref;
    private Preference cloudDrivePref;
    private Preference cloudAccountPref;
    private Preference cloudFolderPref;
    private Preference cloudWifiOnlyPref;
    private Preference cloudAutoDeletePref;
    private Preference cloudInitialSyncPref;
    private Preference manuRecordCategoryPref;
    private Preference fixNsecPref;
    private Preference fixIssuesCategoryPref;
    private Preference fixSamsung1Pref;
    private Preference fixSamsung2Pref;
    private Preference fixHtc01Pref;
    private Preference fixChangeAlsaPref;
    private Preference fixRootedOptionsPref;
    private Preference fixStartInputPref;
    private Preference fixSamsung3Pref;
    private Preference fixPatchMsPref;
    private Preference callRecFixModulePref;
    private Preference fixInstallOptionsPref;
    private Preference fixUninstallOptionsPref;
    private Preference grantPermissionsPref;
    private Preference languagePref;
    private Preference translationPref;
    private Preference translatorsPref;

    /**
     * Shared by the incoming and outgoing pages: onCreate binds them to the incoming or outgoing
     * keys depending on the action.
     */
    private Preference autoDetectMaxTimePref;
    private Preference answeredStateDelayPref;

    /**
     * Set once in onCreate from the intent action; every refresh method returns at once unless it
     * equals its own category.
     */
    private int currentCategory;
    /**
     * These volatile fields are written on the UI thread in onCreate and onResume, and
     * clipSaveDriveMode, clipSaveFolder and clipSafUri are read by the thread started in
     * onDestroy.
     */
    private volatile boolean fixRecordInstalled = false;
    private volatile boolean useDarkTheme = true;
    /**
     * Language chosen when the header page opened; onDestroy compares the current selection with
     * it to decide whether to ask for a restart.
     */
    private volatile String initialLanguage = "";
    /**
     * Snapshot of the clip location taken in onCreate; onDestroy compares the stored values
     * against it to detect a change of save location.
     */
    private volatile int clipSaveDriveMode = 0;
    private volatile String clipSaveFolder = null;
    private volatile String clipSafUri = null;

    /**
     * Stays null until the end of onCreate; onResume and onPause register or unregister the change
     * listener only when it is set.
     */
    private PreferenceScreen preferenceScreen = null;

    // resets numeric settings that cannot be parsed or are out of range
    private void clampNumericPrefs() {
        // 限制最大空间
        try {
            // Only parsing is checked here: a missing key yields "" and Integer.valueOf throws, so
            // the value becomes "0". A stored non-string also throws ClassCastException and is
            // caught the same way.
            Integer.valueOf(BBApplication.getPreferences().getString(KEY_MAX_SPACE_LIMITED_CALL, ""));
        } catch(Exception e) {
            BBApplication.getPreferences().edit().putString(KEY_MAX_SPACE_LIMITED_CALL, "0").apply();
        }

        try {
            Integer.valueOf(BBApplication.getPreferences().getString(KEY_MAX_SPACE_LIMITED_MEMO, ""));
        } catch(Exception e) {
            BBApplication.getPreferences().edit().putString(KEY_MAX_SPACE_LIMITED_MEMO, "0").apply();
        }

        // 限制音量
        try {
            Integer.valueOf(BBApplication.getPreferences().getString(KEY_WAV_INC_VOL_CALL, ""));
        } catch(Exception e) {
            BBApplication.getPreferences().edit().putString(KEY_WAV_INC_VOL_CALL, "0").apply();
        }

        try {
            Integer.valueOf(BBApplication.getPreferences().getString(KEY_WAV_INC_VOL_MEMO, ""));
        } catch(Exception e) {
            BBApplication.getPreferences().edit().putString(KEY_WAV_INC_VOL_MEMO, "0").apply();
        }

        // 确保 abandon_short_record 数值合法
        try {
            Integer.valueOf(BBApplication.getPreferences().getString(KEY_ABANDON_SHORT_RECORD, ""));
        } catch(Exception e) {
            // Unlike the keys above, an unparsable value here falls back to 3 rather than 0, for
            // example "x" becomes "3".
            BBApplication.getPreferences().edit().putString(KEY_ABANDON_SHORT_RECORD, String.valueOf(3)).apply();
        }

        // Reused by the four capped checks below: true means "write the cap", and it is set both
        // when the value is over the limit and when parsing fails.
        boolean val1;

        // incoming AutoDetectMaxTime ≤ 120 && AnsweredStateDelay ≤ 20
        try {
            // Only the upper bound is applied: "150" becomes "120", "" becomes "120", and "60" is
            // left unchanged.
            int val = Integer.valueOf(BBApplication.getPreferences().getString(KEY_INCOMING_AUTO_DETECT_MAX_TIME, ""));
            val1 = val > 120;
        } catch(Exception e) {
            val1 = true;
        }
        if (val1) {
            BBApplication.getPreferences().edit().putString(KEY_INCOMING_AUTO_DETECT_MAX_TIME, String.valueOf(120)).apply();
        }

        try {
            // Cap of 20 for the answered-state delay: "25" becomes "20", while "5" stays as it is.
            int val = Integer.valueOf(BBApplication.getPreferences().getString(KEY_INCOMING_ANSWERED_STATE_DELAY, ""));
            val1 = val > 20;
        } catch(Exception e) {
            val1 = true;
        }
        if (val1) {
            BBApplication.getPreferences().edit().putString(KEY_INCOMING_ANSWERED_STATE_DELAY, String.valueOf(20)).apply();
        }

        // outgoing AutoDetectMaxTime ≤ 120 && AnsweredStateDelay ≤ 20
        try {
            // The outgoing pair gets the same caps as the incoming pair: 120 for the max time and
            // 20 for the delay.
            int val = Integer.valueOf(BBApplication.getPreferences().getString(KEY_OUTGOING_AUTO_DETECT_MAX_TIME, ""));
            val1 = val > 120;
        } catch(Exception e) {
            val1 = true;
        }
        if (val1) {
            BBApplication.getPreferences().edit().putString(KEY_OUTGOING_AUTO_DETECT_MAX_TIME, String.valueOf(120)).apply();
        }

        try {
            int val = Integer.valueOf(BBApplication.getPreferences().getString(KEY_OUTGOING_ANSWERED_STATE_DELAY, ""));
            val1 = val > 20;
        } catch(Exception e) {
            val1 = true;
        }
        if (val1) {
            BBApplication.getPreferences().edit().putString(KEY_OUTGOING_ANSWERED_STATE_DELAY, String.valueOf(20)).apply();
        }
    }

    /**
     * On the memo page the call-named fields hold the memo rows, because onCreate binds them to
     * the memo keys. Unlike refreshCallPrefs, the stored format is used directly, and the encoder
     * is computed as if the source were 1.
     */
    private void refreshMemoPrefs(String key) {
        if (currentCategory != CATEGORY_MEMO) {
            return;
        }

        int recordFormat = Integer.parseInt(BBApplication.getPreferences().getString(KEY_RECORD_FORMAT_MEMO, String.valueOf(31)));
        // With source 1, hasFixedFormat is false, so the encoder depends only on the format. For
        // example, format 31 gives -1 and format 6 gives 3.
        int recordEncoder = getEffectiveEncoder(1, recordFormat, Integer.parseInt(BBApplication.getPreferences().getString(KEY_RECORD_ENCODER_MEMO, String.valueOf(1))));

        if (hasEncoderChoice(recordFormat)) {
            preferenceScreen.addPreference(recordEncoderCallPref);
        } else {
            preferenceScreen.removePreference(recordEncoderCallPref);
        }

        // Example: for format 1 with encoder 1 the output counts as compressed and the WAV rate
        // row is hidden; for format 31 the row is shown.
        if (isCompressedOutput(recordFormat, recordEncoder)) {
            preferenceScreen.removePreference(wavRateCallPref);
        } else {
            preferenceScreen.addPreference(wavRateCallPref);
        }

        preferenceScreen.removePreference(wavIncVolCallPref);
    }

    /**
     * Returns false below API 23. From API 23 it stays true unless the app is not Oreo-compatible
     * and the standby channel is enabled; in that case the stored value is read, and its default
     * is the opposite of isIgnoringBatteryOptimizations2().
     */
    public static boolean isStandbyIndicatorEnabled() {
        boolean enabled = true;
        if (Build.VERSION.SDK_INT >= 23) {
            if (!BBApplication.isOreoCompatible() && NotificationActivity.isStandbyChannelEnabled()) {
                // Within this branch isOreoCompatible() is already false, so the expression
                // reduces to !isIgnoringBatteryOptimizations2(); when optimizations are ignored
                // the default becomes false.
                boolean defValue = !(DeviceUtils.isIgnoringBatteryOptimizations2() && !BBApplication.isOreoCompatible());
                enabled = BBApplication.getPreferences().getBoolean(KEY_STANDBY_INDICATOR, defValue);
            }
        } else {
            enabled = false;
        }
        return enabled;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Disables only the vertical scroll bar of the list that hosts the preferences.
        getListView().setVerticalScrollBarEnabled(false);

        // Every row handle is reset to null, so the null checks that attach click listeners below
        // skip rows that the chosen page does not contain.
        currentCategory = CATEGORY_NONE;
        manuRecordCategoryPref = null;
        fixIssuesCategoryPref = null;
        clipSaveDrivePref = null;
        clipSaveFolderPref = null;
        appFolderPref = null;
        safFolderPref = null;
        cloudDrivePref = null;
        cloudAccountPref = null;
        cloudFolderPref = null;
        cloudWifiOnlyPref = null;
        cloudAutoDeletePref = null;
        cloudInitialSyncPref = null;
        notificationPref = null;
        standbyIndicatorPref = null;
        standbyIconPref = null;
        recordingIndicatorPref = null;
        recordingIconPref = null;
        indicatorTextPref = null;
        privacyPolicyPref = null;
        autoRecordCallsPref = null;
        includeListPref = null;
        excludeListPref = null;
        recordSourceCallPref = null;
        recordFormatCallPref = null;
        recordEncoderCallPref = null;
        hardwareDevicePref = null;
        hardwareBitsPref = null;
        hardwareChannelsPref = null;
        hardwareRatePref = null;
        wavRateCallPref = null;
        wavIncVolCallPref = null;
        someCallsNotRecordedPref = null;
        fixNsecPref = null;
        fixSamsung1Pref = null;
        fixSamsung2Pref = null;
        fixSamsung3Pref = null;
        fixHtc01Pref = null;
        callRecFixModulePref = null;
        fixChangeAlsaPref = null;
        fixPatchMsPref = null;
        fixStartInputPref = null;
        fixRootedOptionsPref = null;
        fixInstallOptionsPref = null;
        fixUninstallOptionsPref = null;
        autoDetectMaxTimePref = null;
        answeredStateDelayPref = null;
        setDefaultSettingsPref = null;
        grantPermissionsPref = null;
        languagePref = null;
        translationPref = null;
        translatorsPref = null;

        // here we don't call getPreferenceScreen()

        fixRecordInstalled = FixRecordIssueActivity.isServerEnabled();

        // First run: when no clip folder is stored yet, the defaults are applied and drive mode 0
        // with the default recording path is written before anything reads them.
        if (!BBApplication.getPreferences().contains(KEY_CLIP_SAVE_FOLDER)) {
            AudioRestorer.applyDefaultPrefs();
            BBApplication.getPreferences().edit().putString(KEY_CLIP_SAVE_DRIVE, String.valueOf(0)).apply();
            BBApplication.getPreferences().edit().putString(KEY_CLIP_SAVE_FOLDER, FileManager.getRecordingLocation().path).apply();
        }

        // A drive mode other than 0 needs a secondary storage path; without one the mode falls
        // back to 0 with the default recording folder.
        clipSaveDriveMode = Integer.parseInt(BBApplication.getPreferences().getString(KEY_CLIP_SAVE_DRIVE, String.valueOf(0)));
        String path = DeviceUtils.getAltStoragePath();
        if (clipSaveDriveMode != 0) {
            if (path == null || path.length() == 0) {
                BBApplication.getPreferences().edit().putString(KEY_CLIP_SAVE_DRIVE, String.valueOf(0)).apply();
                BBApplication.getPreferences().edit().putString(KEY_CLIP_SAVE_FOLDER, FileManager.getRecordingLocation().path).apply();
            }
        }
        // The app-folder row always shows the current secondary storage path, refreshed on each
        // open.
        BBApplication.getPreferences().edit().putString(KEY_CLIP_SAVE_FOLDER2_APP, DeviceUtils.getAltStoragePath()).apply();

        // Read again after the fallback above, so the snapshot that onDestroy compares against
        // reflects any reset made here.
        clipSaveDriveMode = Integer.parseInt(BBApplication.getPreferences().getString(KEY_CLIP_SAVE_DRIVE, String.valueOf(0)));
        clipSaveFolder = BBApplication.getPreferences().getString(KEY_CLIP_SAVE_FOLDER, FileManager.getRecordingLocation().path);
        clipSafUri = BBApplication.getPreferences().getString(KEY_CLIP_SAVE_FOLDER2_SAF_URI, "");

        // Without the fix server these three toggles could not take effect, so they are stored as
        // off before any page is shown.
        if (!fixRecordInstalled) {
            BBApplication.getPreferences().edit().putBoolean(KEY_FIX_CHANGE_ALSA, false).apply();
            BBApplication.getPreferences().edit().putBoolean(KEY_FIX_PATCH_MS, false).apply();
            BBApplication.getPreferences().edit().putBoolean(KEY_FIX_START_INPUT, false).apply();
        }

        String activityAction = getIntent().getAction();

        // The action chooses the XML page; a null or unknown action falls through to the header
        // page with CATEGORY_DEFAULT.
        if (activityAction != null && activityAction.equals("CATEGORY_APP")) {
            addPreferencesFromResource(R.xml.settings_app);

            currentCategory = CATEGORY_APP;

            clipSaveDrivePref = findPreference(KEY_CLIP_SAVE_DRIVE);
            clipSaveFolderPref = findPreference(KEY_CLIP_SAVE_FOLDER);
            appFolderPref = findPreference(KEY_CLIP_SAVE_FOLDER2_APP);
            safFolderPref = findPreference(KEY_CLIP_SAVE_FOLDER2_SAF);

            notificationPref = findPreference(KEY_NOTIFICATION_SETTINGS);
            standbyIndicatorPref = findPreference(KEY_STANDBY_INDICATOR);
            standbyIconPref = findPreference(KEY_STANDBY_INDICATOR_ICON);
            recordingIndicatorPref = findPreference(KEY_RECORDING_INDICATOR);
            recordingIconPref = findPreference(KEY_RECORDING_INDICATOR_ICON);
            indicatorTextPref = findPreference(KEY_INDICATOR_TEXT);

            privacyPolicyPref = findPreference(KEY_PRIVACY_POLICY);

            // The theme flag is captured at open so onDestroy can tell whether it changed while
            // the app page was showing.
            useDarkTheme = BBApplication.getPreferences().getBoolean(KEY_USE_DARK_THEME, true);
        } else if (activityAction != null && activityAction.equals("CATEGORY_CALL")) {
            addPreferencesFromResource(R.xml.settings_call);

            currentCategory = CATEGORY_CALL;

            manuRecordCategoryPref = findPreference(KEY_CAT_MANU_RECORD_CALLS);
            fixIssuesCategoryPref = findPreference(KEY_CAT_FIX_REC_ISSUES);

            recordSourceCallPref = findPreference(KEY_RECORD_SOURCE_CALL);
            recordFormatCallPref = findPreference(KEY_RECORD_FORMAT_CALL);
            recordEncoderCallPref = findPreference(KEY_RECORD_ENCODER_CALL);
            hardwareDevicePref = findPreference(KEY_RECORD_HARDWARE_DEVICE);
            hardwareBitsPref = findPreference(KEY_RECORD_HARDWARE_BITS);
            hardwareChannelsPref = findPreference(KEY_RECORD_HARDWARE_CHANNELS);
            hardwareRatePref = findPreference(KEY_RECORD_HARDWARE_RATE);
            wavRateCallPref = findPreference(KEY_WAV_RATE_CALL);
            wavIncVolCallPref = findPreference(KEY_WAV_INC_VOL_CALL);

            someCallsNotRecordedPref = findPreference(KEY_SOME_CALLS_NOT_RECORDED);
        } else if (activityAction != null && activityAction.equals("CATEGORY_MEMO")) {
            addPreferencesFromResource(R.xml.settings_memo);

            currentCategory = CATEGORY_MEMO;

            // The memo page reuses the call-named fields, so refreshMemoPrefs can share the
            // encoder and WAV logic with the call page.
            recordFormatCallPref = findPreference(KEY_RECORD_FORMAT_MEMO);
            recordEncoderCallPref = findPreference(KEY_RECORD_ENCODER_MEMO);
            wavRateCallPref = findPreference(KEY_WAV_RATE_MEMO);
            wavIncVolCallPref = findPreference(KEY_WAV_INC_VOL_MEMO);
        } else if (activityAction != null && activityAction.equals("CATEGORY_APP_CLOUD")) {
            addPreferencesFromResource(R.xml.settings_app_cloud);

            currentCategory = CATEGORY_CLOUD;

            cloudDrivePref = findPreference(KEY_BACKUP_CLOUD_DRIVE);
            cloudAccountPref = findPreference(KEY_BACKUP_CLOUD_ACCOUNT);
            cloudFolderPref = findPreference(KEY_BACKUP_CLOUD_FOLDER);
            cloudWifiOnlyPref = findPreference(KEY_BACKUP_USING_WIFI_ONLY);
            cloudAutoDeletePref = findPreference(KEY_BACKUP_AUTO_DELETE);
            cloudInitialSyncPref = findPreference(KEY_BACKUP_INITIAL_SYNC);
        } else if (activityAction != null && activityAction.equals("CATEGORY_CALL_MANU_REC")) {
            addPreferencesFromResource(R.xml.settings_call_manu_rec);

            currentCategory = CATEGORY_CALL_MANU_REC;
        } else if (activityAction != null && activityAction.equals("CATEGORY_CALL_AUTO_REC")) {
            addPreferencesFromResource(R.xml.settings_call_auto_rec);

            currentCategory = CATEGORY_CALL_AUTO_REC;

            autoRecordCallsPref = findPreference(KEY_AUTO_RECORD_CALLS);
            includeListPref = findPreference(KEY_INCLUDE_LIST);
            excludeListPref = findPreference(KEY_EXCLUDE_LIST);
        } else if (activityAction != null && activityAction.equals("CATEGORY_CALL_INCOMING")) {
            addPreferencesFromResource(R.xml.settings_call_incoming);

            currentCategory = CATEGORY_CALL_INCOMING;

            autoDetectMaxTimePref = findPreference(KEY_INCOMING_AUTO_DETECT_MAX_TIME);
            answeredStateDelayPref = findPreference(KEY_INCOMING_ANSWERED_STATE_DELAY);
        } else if (activityAction != null && activityAction.equals("CATEGORY_CALL_OUTGOING")) {
            addPreferencesFromResource(R.xml.settings_call_outgoing);

            currentCategory = CATEGORY_CALL_OUTGOING;

            autoDetectMaxTimePref = findPreference(KEY_OUTGOING_AUTO_DETECT_MAX_TIME);
            answeredStateDelayPref = findPreference(KEY_OUTGOING_ANSWERED_STATE_DELAY);
        } else if (activityAction != null && activityAction.equals("CATEGORY_CALL_FIX_ISSUES")) {
            addPreferencesFromResource(R.xml.settings_call_fix_issues);

            currentCategory = CATEGORY_CALL_FIX_ISSUES;

            fixNsecPref = findPreference(KEY_FIX_NSEC);
            fixSamsung1Pref = findPreference(KEY_FIX_TUNE_SAMSUNG1);
            fixSamsung2Pref = findPreference(KEY_FIX_TUNE_SAMSUNG2);
            fixSamsung3Pref = findPreference(KEY_FIX_TUNE_SAMSUNG3);
            fixHtc01Pref = findPreference(KEY_FIX_TUNE_HTC01);
            callRecFixModulePref = findPreference(KEY_FIX_CALLRECFIX_MODULE);
            fixChangeAlsaPref = findPreference(KEY_FIX_CHANGE_ALSA);
            fixPatchMsPref = findPreference(KEY_FIX_PATCH_MS);
            fixStartInputPref = findPreference(KEY_FIX_START_INPUT);
            fixRootedOptionsPref = findPreference(KEY_FIX_ROOTED_OPTIONS);
            fixInstallOptionsPref = findPreference(KEY_FIX_INSTALL_OPTIONS);
            fixUninstallOptionsPref = findPreference(KEY_FIX_UNINSTALL_OPTIONS);
        } else if (activityAction != null && activityAction.equals("CATEGORY_MEMO_RECORD_BUTTON")) {
            addPreferencesFromResource(R.xml.settings_memo_record_button);

            currentCategory = CATEGORY_MEMO_RECORD_BUTTON;
        } else {
            addPreferencesFromResource(R.xml.settings_header);

            currentCategory = CATEGORY_DEFAULT;

            setDefaultSettingsPref = findPreference(KEY_SET_DEFAULT_SETTINGS);
            grantPermissionsPref = findPreference(KEY_GRANT_PERMISSIONS);
            languagePref = findPreference(KEY_LANGUAGE);
            translationPref = findPreference(KEY_TRANSLATION);
            translatorsPref = findPreference(KEY_TRANSLATORS);

            // Captured only for the header page, since onDestroy compares languages only in
            // CATEGORY_DEFAULT.
            initialLanguage = LanguageManager.getSelectedLanguage();
        }

        /** call getPreferenceScreen() **/
        preferenceScreen = getPreferenceScreen();

        // Rows that show a value summary are cast to BBEditTextPreferenceClickMonSum and reported
        // through onClicked2; the rows from 579 on are cast to BBEditTextPreferenceClickMon and
        // reported through onClicked. Each XML row must be of the matching class, or the cast
        // throws.
        if (clipSaveFolderPref != null) {
            ((BBEditTextPreferenceClickMonSum) clipSaveFolderPref).setClickListener(this);
        }
        if (appFolderPref != null) {
            ((BBEditTextPreferenceClickMonSum) appFolderPref).setClickListener(this);
        }
        if (safFolderPref != null) {
            ((BBEditTextPreferenceClickMonSum) safFolderPref).setClickListener(this);
        }
        if (cloudAccountPref != null) {
            ((BBEditTextPreferenceClickMonSum) cloudAccountPref).setClickListener(this);
        }
        if (cloudFolderPref != null) {
            ((BBEditTextPreferenceClickMonSum) cloudFolderPref).setClickListener(this);
        }

        if (notificationPref != null) {
            ((BBEditTextPreferenceClickMon) notificationPref).setClickListener(this);
        }
        if (callRecFixModulePref != null) {
            ((BBEditTextPreferenceClickMon) callRecFixModulePref).setClickListener(this);
        }
        if (someCallsNotRecordedPref != null) {
            ((BBEditTextPreferenceClickMon) someCallsNotRecordedPref).setClickListener(this);
        }
        if (privacyPolicyPref != null) {
            ((BBEditTextPreferenceClickMon) privacyPolicyPref).setClickListener(this);
        }
        if (setDefaultSettingsPref != null) {
            ((BBEditTextPreferenceClickMon) setDefaultSettingsPref).setClickListener(this);
        }
        if (translationPref != null) {
            ((BBEditTextPreferenceClickMon) translationPref).setClickListener(this);
        }
        if (translatorsPref != null) {
            ((BBEditTextPreferenceClickMon) translatorsPref).setClickListener(this);
        }
    }

    @Override
    public void onDestroy() {
        // On the header page, a changed language brings up an OK dialog through
        // ConfirmSaveClipActivity, and its button kills the process only while nothing is
        // recording.
        if (currentCategory == CATEGORY_DEFAULT) {
            if (!LanguageManager.getSelectedLanguage().equals(initialLanguage)) {
                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Both recorder checks must pass; during a recording the OK button only
                        // closes the dialog, and the process stays alive.
                        if (RecordReceiver.isNotRecording() && !RecordService.isRecording()) {
                            Process.killProcess(Process.myPid());
                        }
                    }
                };

                String confirmText = getString(R.string.general_ok);
                ConfirmSaveClipActivity.addOrUpdateDialog(false, 9,
                        getString(R.string.app_name),
                        getString(R.string.msg_language_changed),
                        false, false, confirmText, null, onClickListener, null);
            }
        } else if (currentCategory == CATEGORY_APP) {
            // The app page always pushes its settings to the service, and then deals with either a
            // theme change or a possible folder move, never both.
            RecordService.reloadSettings(true);

            if (BBApplication.getPreferences().getBoolean(KEY_USE_DARK_THEME, true) != useDarkTheme) {
                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (RecordReceiver.isNotRecording() && !RecordService.isRecording()) {
                            Process.killProcess(Process.myPid());
                        }
                    }
                };

                String confirmText = getString(R.string.general_ok);
                ConfirmSaveClipActivity.addOrUpdateDialog(false, 9,
                        getString(R.string.app_name),
                        getString(R.string.msg_theme_changed),
                        false, false, confirmText, null, onClickListener, null);
            } else {
                // Runs on a new thread because counting clips and touching storage can be slow; it
                // compares the stored location with the snapshot taken in onCreate.
                Runnable saveTask = new Runnable() {
                    @Override
                    public void run() {
                        DeviceUtils.warmUpStorage();

                        int newClipDriveMode = Integer.parseInt(BBApplication.getPreferences().getString(KEY_CLIP_SAVE_DRIVE, String.valueOf(0)));
                        String newClipFolder = BBApplication.getPreferences().getString(KEY_CLIP_SAVE_FOLDER, FileManager.getRecordingLocation().path);
                        String newClipSafUri = BBApplication.getPreferences().getString(KEY_CLIP_SAVE_FOLDER2_SAF_URI, "");

                        boolean movePath = false;
                        // A change of drive mode always counts as a move. With the same mode, mode
                        // 0 compares folder paths and mode 2 compares SAF URIs, while mode 1 never
                        // triggers a move.
                        if (newClipDriveMode != clipSaveDriveMode) {
                            movePath = true;
                        } else if (newClipDriveMode == 0) {
                            if (newClipFolder != null && !newClipFolder.equals(clipSaveFolder)) {
                                movePath = true;
                            }
                        } else if (newClipDriveMode == 2) {
                            if (newClipSafUri != null && !newClipSafUri.equals(clipSafUri)) {
                                movePath = true;
                            }
                        }

                        if (movePath) {
                            // FileManager.reset() comes before getClipLocation() so the current
                            // location is read from the new settings. The old location is rebuilt
                            // from the snapshot.
                            FileManager.reset();
                            FileManager currentSaveLocation = FileManager.getClipLocation();
                            FileManager oldSaveLocation = new FileManager(clipSaveDriveMode, clipSaveFolder, clipSafUri);
                            if (oldSaveLocation.getDocumentFile() != null) {
                                if (!currentSaveLocation.isSameLocation(oldSaveLocation)) {
                                    int[] fileCounts = oldSaveLocation.countClips();
                                    // countClips returns at least two counts that are summed, for
                                    // example {3, 2} gives 5; the dialog opens only when the sum
                                    // is positive.
                                    int totalFiles = fileCounts[0] + fileCounts[1];
                                    if (totalFiles > 0) {
                                        BBApplication.getPreferences().edit().putString(KEY_CLIP_SAVE_DRIVE_OLD, String.valueOf(clipSaveDriveMode)).apply();
                                        BBApplication.getPreferences().edit().putString(KEY_CLIP_SAVE_FOLDER_OLD, clipSaveFolder).apply();
                                        BBApplication.getPreferences().edit().putString(KEY_CLIP_SAVE_FOLDER2_SAF_URI_OLD, clipSafUri).apply();

                                        // The placeholders are replaced with String.replace
                                        // instead of a format call, so the quoted setting title
                                        // fills %s and the count fills %d, for example "5".
                                        String msg = getString(R.string.movefile_msg_changedfolder).replace("%s", "\"" + getString(R.string.pref_item_clip_save_folder) + "\"").replace("%d", "" + totalFiles);

                                        Intent intent = new Intent(SettingsActivity.this, MoveFileActivity.class);
                                        intent.putExtra("mdt", msg);
                                        intent.putExtra("iff", oldSaveLocation.serialize());
                                        intent.putExtra("acf", false);
                                        startActivity(intent);
                                    }
                                }
                            }
                        }
                    }
                };

                new Thread(saveTask).start();
            }
        } else if (currentCategory == CATEGORY_CALL) {
            // The call page needs no restart check; it only pushes the new settings to the
            // service.
            RecordService.reloadSettings(true);
        }

        super.onDestroy();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onResume() {
        super.onResume();

        // A pending flag means the fix server may have changed while the screen was away, so it is
        // queried again before the refresh calls below use fixRecordInstalled.
        if (BBApplication.getPreferences().getBoolean(KEY_JUST_INS_UNINS_AL, false)) {
            fixRecordInstalled = FixRecordIssueActivity.isServerEnabled();

            BBApplication.getPreferences().edit().putBoolean(KEY_JUST_INS_UNINS_AL, false).apply();
        }

        BBApplication.getPreferences().getString(KEY_RECORD_SOURCE_CALL, String.valueOf(1));

        // Only the call page binds this row; it is cast to BBListPreferenceRecordMode and
        // re-synced before refreshCallPrefs reads the source.
        if (recordSourceCallPref != null) {
            ((BBListPreferenceRecordMode) recordSourceCallPref).syncValueFromSettings();
        }

        // All ten are called and each returns unless currentCategory matches, so only the current
        // page's rows are changed; the null key marks a full refresh.
        refreshGeneralPrefs(null);
        refreshAppPrefs(null);
        refreshCallPrefs(null);
        refreshMemoPrefs(null);
        refreshCloudPrefs(null);
        refreshManuRecordPrefs(null);
        refreshAutoRecordPrefs(null);
        refreshFixIssuePrefs(null);
        refreshIncomingPrefs(null);
        refreshOutgoingPrefs(null);

        // Registering in onResume and unregistering in onPause keeps change callbacks to the time
        // this page is in the foreground.
        if (preferenceScreen != null) {
            BBApplication.getPreferences().registerOnSharedPreferenceChangeListener(this);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPause() {
        super.onPause();

        if (preferenceScreen != null) {
            // The listener is removed before clampNumericPrefs, so the values it rewrites do not
            // trigger a refresh while the page is paused.
            BBApplication.getPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        clampNumericPrefs();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // None of the refresh methods reads key, so any single change re-evaluates every
        // visibility rule of the current page.
        refreshGeneralPrefs(key);
        refreshAppPrefs(key);
        refreshCallPrefs(key);
        refreshMemoPrefs(key);
        refreshCloudPrefs(key);
        refreshManuRecordPrefs(key);
        refreshAutoRecordPrefs(key);
        refreshFixIssuePrefs(key);
        refreshIncomingPrefs(key);
        refreshOutgoingPrefs(key);
    }

    private void refreshGeneralPrefs(String key) {
        if (currentCategory != CATEGORY_DEFAULT) {
            return;
        }

        // The grant-permissions row appears only on API 23 and above, and only while some
        // permission is still missing.
        if (Build.VERSION.SDK_INT >= 23 && !DeviceUtils.areAllPermissionsGranted()) {
            preferenceScreen.addPreference(grantPermissionsPref);
        } else {
            preferenceScreen.removePreference(grantPermissionsPref);
        }

        if (!LanguageManager.isDeviceLanguageSupported()) {
            preferenceScreen.removePreference(languagePref);
        } else {
            preferenceScreen.addPreference(languagePref);
        }

        if (!LanguageManager.hasPartialLocaleMatch()) {
            preferenceScreen.removePreference(translationPref);
        } else {
            preferenceScreen.addPreference(translationPref);
        }

        if (!LanguageManager.hasTranslators()) {
            preferenceScreen.removePreference(translatorsPref);
        } else {
            preferenceScreen.addPreference(translatorsPref);
        }
    }

    private void refreshAppPrefs(String key) {
        if (currentCategory != CATEGORY_APP) {
            return;
        }

        // A non-empty secondary path makes the drive selector visible, and the stored drive mode
        // then picks exactly one folder row: 2 shows the SAF row, 1 shows the app row, and
        // anything else shows the plain folder row.
        String secondPath = DeviceUtils.getAltStoragePath();
        if (secondPath != null && secondPath.length() != 0) {
            preferenceScreen.addPreference(clipSaveDrivePref);

            int clipDrive = Integer.parseInt(BBApplication.getPreferences().getString(KEY_CLIP_SAVE_DRIVE, String.valueOf(0)));
            if (clipDrive == 2) {
                preferenceScreen.removePreference(clipSaveFolderPref);
                preferenceScreen.removePreference(appFolderPref);
                preferenceScreen.addPreference(safFolderPref);
            } else if (clipDrive == 1) {
                preferenceScreen.removePreference(clipSaveFolderPref);
                preferenceScreen.addPreference(appFolderPref);
                preferenceScreen.removePreference(safFolderPref);
            } else {
                preferenceScreen.addPreference(clipSaveFolderPref);
                preferenceScreen.removePreference(appFolderPref);
                preferenceScreen.removePreference(safFolderPref);
            }
        } else {
            preferenceScreen.removePreference(clipSaveDrivePref);
            preferenceScreen.addPreference(clipSaveFolderPref);
            preferenceScreen.removePreference(appFolderPref);
            preferenceScreen.removePreference(safFolderPref);
        }

        // Before Lollipop the notification settings row is removed; nothing in this method adds it
        // back.
        if (!NotificationActivity.isLollipopOrLater()) {
            preferenceScreen.removePreference(notificationPref);
        }

        // The three values are gathered first and the rules below run in order; later rules can
        // remove rows that earlier ones added.
        boolean standbySupported = NotificationActivity.isStandbyChannelEnabled();
        boolean recordingSupported = NotificationActivity.isRecordingChannelEnabled();
        boolean standbyEnabled = isStandbyIndicatorEnabled();
        boolean indicatorTextSupported = isIndicatorTextSupported();

        if (!standbySupported) {
            preferenceScreen.removePreference(standbyIndicatorPref);
            preferenceScreen.removePreference(standbyIconPref);
        } else {
            preferenceScreen.addPreference(standbyIndicatorPref);
            preferenceScreen.addPreference(standbyIconPref);
        }

        if (!recordingSupported) {
            preferenceScreen.removePreference(recordingIndicatorPref);
            preferenceScreen.removePreference(recordingIconPref);
        } else {
            preferenceScreen.addPreference(recordingIndicatorPref);
            preferenceScreen.addPreference(recordingIconPref);
        }

        // The standby icon row stays only while the standby indicator is in effect, even when its
        // channel is supported.
        if (!standbyEnabled) {
            preferenceScreen.removePreference(standbyIconPref);
        }

        // The recording indicator row, when shown, is always greyed out and cannot be selected.
        recordingIndicatorPref.setEnabled(false);
        recordingIndicatorPref.setSelectable(false);

        // The text row is removed when neither channel is supported, or on Nougat and later.
        if (!standbySupported && !recordingSupported || NotificationActivity.isNougatOrLater()
                || !standbyEnabled && !indicatorTextSupported) {
            preferenceScreen.removePreference(indicatorTextPref);
        } else {
            preferenceScreen.addPreference(indicatorTextPref);
        }

        // Below API 23 the standby rows are removed regardless of channel support, matching
        // isStandbyIndicatorEnabled returning false there.
        if (Build.VERSION.SDK_INT < 23) {
            preferenceScreen.removePreference(standbyIndicatorPref);
            preferenceScreen.removePreference(standbyIconPref);
        }

        // Oreo-compatible builds drop both indicator switches, while the icon rows follow the
        // rules above.
        if (BBApplication.isOreoCompatible()) {
            preferenceScreen.removePreference(standbyIndicatorPref);
            preferenceScreen.removePreference(recordingIndicatorPref);
        }
    }

    private void refreshAutoRecordPrefs(String key) {
        if (currentCategory != CATEGORY_CALL_AUTO_REC) {
            return;
        }

        // With the master switch off, the mode row is shown greyed out and both lists are hidden,
        // whatever mode is stored.
        boolean autoRecord = BBApplication.getPreferences().getBoolean(KEY_AUTO_RECORD_CALLS_ENABLED, false);
        if (!autoRecord) {
            autoRecordCallsPref.setEnabled(false);
            autoRecordCallsPref.setSelectable(false);

            preferenceScreen.removePreference(includeListPref);
            preferenceScreen.removePreference(excludeListPref);
        } else {
            autoRecordCallsPref.setEnabled(true);
            autoRecordCallsPref.setSelectable(true);

            // Stored mode 1 shows the include list, 2 shows the exclude list, and 0 or any other
            // value shows neither; the default is 0.
            int autoRecordCalls = Integer.parseInt(BBApplication.getPreferences().getString(KEY_AUTO_RECORD_CALLS, String.valueOf(0)));

            switch (autoRecordCalls) {
                case 1:
                    preferenceScreen.addPreference(includeListPref);
                    preferenceScreen.removePreference(excludeListPref);
                    break;
                case 2:
                    preferenceScreen.addPreference(excludeListPref);
                    preferenceScreen.removePreference(includeListPref);
                    break;
                default:
                    preferenceScreen.removePreference(includeListPref);
                    preferenceScreen.removePreference(excludeListPref);
                    break;
            }
        }
    }

    private void refreshIncomingPrefs(String key) {
        if (currentCategory != CATEGORY_CALL_INCOMING) {
            return;
        }

        // Auto-detect defaults to on: then only the max-time row is shown, and when it is off only
        // the answered-state delay row is shown.
        if (BBApplication.getPreferences().getBoolean(KEY_INCOMING_AUTO_DETECT, true)) {
            preferenceScreen.addPreference(autoDetectMaxTimePref);
            preferenceScreen.removePreference(answeredStateDelayPref);
        } else {
            preferenceScreen.addPreference(answeredStateDelayPref);
            preferenceScreen.removePreference(autoDetectMaxTimePref);
        }
    }

    private void refreshOutgoingPrefs(String key) {
        if (currentCategory != CATEGORY_CALL_OUTGOING) {
            return;
        }

        // Same rule as the incoming page, bound to the outgoing keys through the shared row
        // fields.
        if (BBApplication.getPreferences().getBoolean(KEY_OUTGOING_AUTO_DETECT, true)) {
            preferenceScreen.addPreference(autoDetectMaxTimePref);
            preferenceScreen.removePreference(answeredStateDelayPref);
        } else {
            preferenceScreen.addPreference(answeredStateDelayPref);
            preferenceScreen.removePreference(autoDetectMaxTimePref);
        }
    }

    /**
     * The manual-record page has no dynamic rows; only the category guard is present.
     */
    private void refreshManuRecordPrefs(String key) {
        if (currentCategory != CATEGORY_CALL_MANU_REC) {
            return;
        }
    }

    private void refreshFixIssuePrefs(String key) {
        if (currentCategory != CATEGORY_CALL_FIX_ISSUES) {
            return;
        }

        // The nsec row is shown from API 14 up.
        if (Build.VERSION.SDK_INT >= 14) {
            preferenceScreen.addPreference(fixNsecPref);
        } else {
            preferenceScreen.removePreference(fixNsecPref);
        }

        // Samsung
        if (!Build.MANUFACTURER.toLowerCase().contains("samsung")) {
            preferenceScreen.removePreference(fixSamsung1Pref);
            preferenceScreen.removePreference(fixSamsung2Pref);
            preferenceScreen.removePreference(fixSamsung3Pref);
        } else {
            if (RecordService.isSamsungTune3Available()) {
                fixSamsung3Pref.setEnabled(true);
            } else {
                fixSamsung3Pref.setEnabled(false);
            }
        }

        // HTC 01
        int fixTuneRouteVal = Integer.parseInt(BBApplication.getPreferences().getString(KEY_FIX_TUNE_ROUTE, String.valueOf(3)));
        if (fixTuneRouteVal != 0) {
            if (RecordService.isHtcTuneAvailable()) {
                preferenceScreen.addPreference(fixHtc01Pref);
            } else {
                preferenceScreen.removePreference(fixHtc01Pref);
            }
        } else {
            preferenceScreen.removePreference(fixHtc01Pref);
        }

        // The install and uninstall rows swap with fixRecordInstalled: without the server only
        // install is offered, and the module, ALSA, patch and start-input rows are hidden.
        if (!fixRecordInstalled) {
            preferenceScreen.addPreference(fixInstallOptionsPref);

            preferenceScreen.removePreference(callRecFixModulePref);

            preferenceScreen.removePreference(fixChangeAlsaPref);
            preferenceScreen.removePreference(fixPatchMsPref);
            preferenceScreen.removePreference(fixStartInputPref);

            preferenceScreen.removePreference(fixUninstallOptionsPref);
        } else {
            preferenceScreen.addPreference(fixChangeAlsaPref);

            // With the server installed, pre-Lollipop devices get the patch row instead of the
            // module row, and Lollipop and later get the module row instead.
            if (RecordState.isBeforeLollipopSdk()) {
                preferenceScreen.removePreference(callRecFixModulePref);
                preferenceScreen.addPreference(fixPatchMsPref);
            } else {
                preferenceScreen.addPreference(callRecFixModulePref);
                preferenceScreen.removePreference(fixPatchMsPref);
            }

            // The start-input row is shown only while fixModuleStatus equals 1001, the same value
            // that isStartInputFixActive and isFixStartInputActive test.
            if (RecordService.fixModuleStatus == 1001) {
                preferenceScreen.addPreference(fixStartInputPref);
            } else {
                preferenceScreen.removePreference(fixStartInputPref);
            }

            preferenceScreen.addPreference(fixUninstallOptionsPref);

            preferenceScreen.removePreference(fixInstallOptionsPref);
        }
    }

    @Override
    protected int getActionBarIconRes() {
        return DeviceUtils.getThemeResourceId(this, R.attr.img_action_settings);
    }

    // handles clicks on the plain clickable preferences
    @Override
    public void onClicked(Preference preference) {
        if (preference == notificationPref) {
            NotificationActivity.openNotificationSettings(this);
        } else if (preference == privacyPolicyPref) {
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Any failure to open the page, such as no activity able to handle
                    // ACTION_VIEW, is swallowed, so the dialog simply closes.
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/privacy_policy.html"));
                        startActivity(intent);
                    } catch (Exception e) {
                    }
                }
            };

            new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setIcon(DeviceUtils.getThemeResourceId(this, R.attr.icon_dialog_normal))
                    .setMessage(R.string.pref_item_privacy_policy_sum)
                    .setPositiveButton(R.string.general_ok, onClickListener)
                    .setNegativeButton(R.string.general_cancel, null)
                    .show();
        } else if (preference == callRecFixModulePref) {
            // Installation runs on a background thread after warming up storage; the dialog below
            // is built right away without waiting for that thread.
            CallRecordingFixInstaller installer = new CallRecordingFixInstaller(DeviceUtils.getStorageRoot(), DeviceUtils.getTempDir());

            Runnable fileCreator = new Runnable() {
                @Override
                public void run() {
                    DeviceUtils.warmUpStorage();

                    installer.installModule(SettingsActivity.this);
                }
            };

            new Thread(fileCreator).start();

            // RecordState is initialised on the UI thread and checked in order: ready gives the ok
            // text, no-permission and stopped give error texts with an error icon, and otherwise
            // the description text stays.
            RecordState.initialize();

            int resId = R.string.callrecfix_module_desc;
            int iconId = R.attr.icon_dialog_normal;

            if (RecordState.isReady()) {
                resId = R.string.callrecfix_module_ok;
            } else if (RecordState.isNoPermission()) {
                resId = R.string.callrecfix_module_client_too_old;
                iconId = R.attr.icon_dialog_error;
            } else if (RecordState.isStopped()) {
                resId = R.string.callrecfix_module_server_too_old;
                iconId = R.attr.icon_dialog_error;
            }

            // %s is replaced with the quoted module directory, for example "\"/dir\"" in place of
            // %s.
            String message = getString(resId).replace("%s", "\"" + installer.getModuleDir() + "\"");

            new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setIcon(DeviceUtils.getThemeResourceId(this, iconId))
                    .setPositiveButton(R.string.general_ok, null)
                    .setMessage(message)
                    .show();
        } else if (preference == someCallsNotRecordedPref) {
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String url;

                    String lang = DeviceUtils.getLocale();
                    // Locales starting with "zh" get the Chinese page; every other locale gets the
                    // default page.
                    if (lang.startsWith("zh")) {
                        url = "https://www.vendor.example/android/call_recorder_troubleshooting_cn.html";
                    } else {
                        url = "https://www.vendor.example/android/call_recorder_troubleshooting.html";
                    }

                    DeviceUtils.openUrlInBrowser(SettingsActivity.this, url);
                }
            };

            new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setIcon(DeviceUtils.getThemeResourceId(this, R.attr.icon_dialog_normal))
                    .setMessage(R.string.msg_troubleshooting)
                    .setPositiveButton(R.string.general_ok, onClickListener)
                    .setNegativeButton(R.string.general_cancel, null)
                    .show();
        } else if (preference == setDefaultSettingsPref) {
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Defaults are restored and service state and notification channels are reset
                    // synchronously; only reloadSettings waits 2000 ms on the main handler, and a
                    // failure to post is ignored.
                    AudioRestorer.applyDefaultPrefs();
                    RecordService.resetState();

                    NotificationActivity.cleanUpChannels();

                    new AlertDialog.Builder(SettingsActivity.this)
                            .setTitle(R.string.app_name)
                            .setIcon(DeviceUtils.getThemeResourceId(SettingsActivity.this, R.attr.icon_dialog_normal))
                            .setPositiveButton(R.string.general_ok, null)
                            .setMessage(R.string.msg_set_default_settings_ok)
                            .show();

                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            RecordService.reloadSettings(true);
                        }
                    };
                    try {
                        BBApplication.getMainHandler().postDelayed(runnable, 2000);
                    } catch (Exception e) {
                    }
                }
            };

            new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setIcon(DeviceUtils.getThemeResourceId(this, R.attr.icon_dialog_normal))
                    .setMessage(R.string.msg_set_default_settings)
                    .setPositiveButton(R.string.general_ok, onClickListener)
                    .setNegativeButton(R.string.general_cancel, null)
                    .show();
        } else if (preference == translationPref) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.pref_item_translation)
                    .setIcon(DeviceUtils.getThemeResourceId(this, R.attr.icon_dialog_normal))
                    .setMessage(R.string.translation_message)
                    .setPositiveButton(R.string.general_ok, null)
                    .show();
        } else if (preference == translatorsPref) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.pref_item_translators)
                    .setIcon(DeviceUtils.getThemeResourceId(this, R.attr.icon_dialog_normal))
                    .setMessage(LanguageManager.getTranslatorCredits())
                    .setPositiveButton(R.string.general_ok, null)
                    .show();
        }
    }

    // handles clicks on the preferences that show their value as summary
    @SuppressLint("InlinedApi")
    @Override
    public void onClicked2(Preference preference) {
        if (preference == clipSaveFolderPref) {
            // The picker starts at the current clip folder and offers the default recording path;
            // its result returns under REQUEST_FOLDER_PICK.
            String lastPath = FileManager.getClipFolderLocation().path;
            String defPath = FileManager.getRecordingLocation().path;

            Intent intent = new Intent(this, FolderPickerActivity.class);
            intent.putExtra("sbd", true);
            intent.putExtra("sbn", true);
            intent.putExtra("dhf", true);
            intent.putExtra("dfa", true);
            intent.putExtra("mus", true);
            intent.putExtra("top", "/");
            intent.putExtra("sta", lastPath);
            intent.putExtra("def", defPath);
            startActivityForResult(intent, REQUEST_FOLDER_PICK);
        } else if (preference == appFolderPref) {
            // The app-folder row only explains itself; the text switches to the API 21 variant
            // from Lollipop on.
            int msgResId = R.string.clip_save_drive_second_app_alert44;
            if (Build.VERSION.SDK_INT >= 21) {
                msgResId = R.string.clip_save_drive_second_app_alert50;
            }

            new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setIcon(DeviceUtils.getThemeResourceId(this, R.attr.icon_dialog_normal))
                    .setPositiveButton(R.string.general_ok, null)
                    .setMessage(msgResId)
                    .show();
        } else if (preference == safFolderPref) {
            // First shows the how-to screen; only a RESULT_OK from it leads to the system tree
            // picker in onActivityResult.
            Intent intent = new Intent(this, HowToChooseSecondSdcardFolderActivity.class);
            startActivityForResult(intent, REQUEST_SAF_HOWTO);
        } else if (preference == cloudAccountPref) {
            // No cloud backend or no network ends the click; with a network, an idle cloud service
            // is asked to stop before the account screen opens.
            if (CloudBackupBase.getInstance() == null) {
                return;
            }

            if (!DeviceUtils.isNetworkConnected(-1)) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.app_name)
                        .setIcon(DeviceUtils.getThemeResourceId(this, R.attr.icon_dialog_error))
                        .setPositiveButton(R.string.general_ok, null)
                        .setMessage(getString(R.string.msg_network_error))
                        .show();
                return;
            }

            if (CloudService.stopIfUnused()) {
                CloudService.requestStop();
            }

            // Drive type 1 opens the Google account screen and type 2 the Dropbox one; any other
            // type opens nothing.
            if (CloudBackupBase.getInstance().getDriveType() == 1) {
                Intent intent = new Intent(this, CloudAccountGoogleActivity.class);
                startActivity(intent);
            }

            if (CloudBackupBase.getInstance().getDriveType() == 2) {
                Intent intent = new Intent(this, CloudAccountDropboxActivity.class);
                startActivity(intent);
            }
        } else if (preference == cloudFolderPref) {
            if (CloudBackupBase.getInstance() == null) {
                return;
            }

            // Returns without action when isAvailable() reports true, before the network check and
            // before showing the loading indicator.
            if (CloudBackupBase.getInstance().isAvailable()) {
                return;
            }

            if (!DeviceUtils.isNetworkConnected(-1)) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.app_name)
                        .setIcon(DeviceUtils.getThemeResourceId(this, R.attr.icon_dialog_error))
                        .setPositiveButton(R.string.general_ok, null)
                        .setMessage(getString(R.string.msg_network_error))
                        .show();
                return;
            }

            // The loading indicator shown here is hidden in onAuthResult whatever the outcome;
            // only a successful authentication opens the cloud folder picker.
            showLoading();

            if (CloudService.stopIfUnused()) {
                CloudService.requestStop();
            }

            CloudBackupBase.ResultCallback callback = new CloudBackupBase.ResultCallback() {
                @Override
                public void onAuthResult(boolean success, int errCode, String errMsg) {
                    hideLoading();

                    if (success) {
                        Intent intent = new Intent(SettingsActivity.this, FolderPickerCloudActivity.class);
                        startActivityForResult(intent, REQUEST_CLOUD_FOLDER_PICK);
                    }
                }
            };
            // The backend is disconnected before authenticate, so authentication starts from a
            // fresh connection.
            CloudBackupBase.getInstance().disconnect();
            CloudBackupBase.getInstance().authenticate(callback);
        }
    }

    @Override
    @SuppressLint("InlinedApi")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_FOLDER_PICK) {
            if (resultCode == RESULT_OK) {
                // The chosen path is kept only if FileManager resolves it to an existing
                // directory; it is then replaced by the normalised sl.path and written into the
                // folder row.
                Bundle bd = data.getExtras();

                String save = null;
                if (bd != null) {
                    save = bd.getString("result");
                    if (save != null && save.length() > 0) {
                        FileManager sl = new FileManager(save);

                        if (sl.getDocumentFile() != null) {
                            if (sl.getDocumentFile().exists()) {
                                if (sl.getDocumentFile().isDirectory()) {
                                    save = sl.path;
                                } else {
                                    save = null;
                                }
                            } else {
                                save = null;
                            }
                        } else {
                            save = null;
                        }

                        if (save != null) {
                            if (clipSaveFolderPref != null) {
                                ((BBEditTextPreferenceClickMonSum) clipSaveFolderPref).setText(save);
                            }
                        }
                    }
                }
            }
        } else if (requestCode == REQUEST_SAF_HOWTO) {
            if (resultCode == RESULT_OK) {
                // The system document-tree picker is opened; its result returns as
                // REQUEST_SAF_TREE.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                startActivityForResult(intent, REQUEST_SAF_TREE);
            }
        } else if (requestCode == REQUEST_SAF_TREE) {
            if (resultCode == RESULT_OK) {
                Uri treeUri = data.getData();
                final DocumentFile treeFile = DocumentFile.fromTreeUri(this, treeUri);
                final String name = treeFile.getName();
                // The tree must be a writable directory; otherwise the folder name is quoted into
                // the bad-folder error message.
                if (treeFile.isDirectory() && treeFile.canWrite()) {
                    // A tree URI containing this primary-storage segment is refused with the
                    // clip_save_drive_bad message, so only other volumes can be chosen.
                    if (treeUri.toString().contains("/tree/primary%3A")) {
                        String msgs = getString(R.string.clip_save_drive_bad);
                        String msg = msgs.replace("%s", "\"" + getString(R.string.pref_item_clip_save_drive) + "\"");
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.app_name)
                                .setIcon(DeviceUtils.getThemeResourceId(this, R.attr.icon_dialog_error))
                                .setPositiveButton(R.string.general_ok, null)
                                .setMessage(msg)
                                .show();
                    } else {
                        // Orientation is locked and a progress dialog shown before the thread
                        // starts; both are released from that thread once the timing ends.
                        lockOrientation(SAF_CHECK_ID);

                        showProgress(false, getString(R.string.clip_save_drive_checking), true, null);

                        // A one-element array lets the anonymous Runnable below assign the start
                        // time, since captured locals must be effectively final.
                        final long[] timeStamp = new long[1];

                        // times a few test file operations to judge whether the folder is usable
                        Runnable saveTask = new Runnable() {
                            @Override
                            public void run() {
                                DeviceUtils.warmUpStorage();

                                // Drive mode 2 with the picked name and URI builds the same kind
                                // of location the app later saves to, so the timing reflects real
                                // use.
                                FileManager sl = new FileManager(2, name, treeUri.toString());
                                String filename = "bb" + System.currentTimeMillis() + ".wav";

                                timeStamp[0] = System.currentTimeMillis();

                                // Four timed steps on a unique file name: look up, create, look up
                                // again, delete. Progress moves 0 to 4 of 4 around them.
                                updateProgress(4, 0);
                                sl.findFile(filename);
                                updateProgress(4, 1);
                                sl.createFile(filename);
                                updateProgress(4, 2);
                                sl.findFile(filename);
                                updateProgress(4, 3);
                                sl.deleteFile(filename);
                                updateProgress(4, 4);

                                // The elapsed time covers all four steps, for example 1500 ms, and
                                // is logged with the tree name and URI.
                                final long diff = System.currentTimeMillis() - timeStamp[0];

                                HardwareLogger.writeLog("saf=" + name + " uri=" + treeUri.toString() + " diff=" + diff, true);

                                dismissProgress();

                                unlockOrientation(SAF_CHECK_ID);

                                // The result is applied on the main handler after 10 ms, because
                                // it updates rows and shows dialogs.
                                Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        // Example: 400 ms keeps the folder with no dialog; 1500 ms
                                        // keeps it and warns that it is slow; 2500 ms clears the
                                        // URI and name and reports the folder unusable.
                                        if (diff < DELAY_LONG_MS) {
                                            // The persistable grant keeps read and write access to
                                            // the tree across restarts, and it is taken only for
                                            // accepted folders.
                                            getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                            BBApplication.getPreferences().edit().putString(KEY_CLIP_SAVE_FOLDER2_SAF_URI, treeUri.toString()).apply();
                                            if (safFolderPref != null) {
                                                ((BBEditTextPreferenceClickMonSum) safFolderPref).setText(name);
                                            }
                                        } else {
                                            BBApplication.getPreferences().edit().putString(KEY_CLIP_SAVE_FOLDER2_SAF_URI, "").apply();
                                            if (safFolderPref != null) {
                                                ((BBEditTextPreferenceClickMonSum) safFolderPref).setText("");
                                            }
                                        }

                                        if (diff >= DELAY_SHORT_MS) {
                                            String msg = getString(R.string.clip_save_drive_slow);

                                            if (diff >= DELAY_LONG_MS) {
                                                msg = getString(R.string.clip_save_drive_unusable);
                                            }

                                            new AlertDialog.Builder(SettingsActivity.this)
                                                    .setTitle(R.string.app_name)
                                                    .setIcon(DeviceUtils.getThemeResourceId(SettingsActivity.this, R.attr.icon_dialog_error))
                                                    .setPositiveButton(R.string.general_ok, null)
                                                    .setMessage(msg)
                                                    .show();
                                        }
                                    }
                                };

                                try {
                                    BBApplication.getMainHandler().postDelayed(runnable, 10);
                                } catch (Exception e) {
                                }
                            }
                        };
                        new Thread(saveTask).start();
                    }
                } else {
                    String msgs = getString(R.string.directorychooser_badfolder_error);
                    String msg = msgs.replace("%s", "\"" + name + "\"");
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.app_name)
                            .setIcon(DeviceUtils.getThemeResourceId(this, R.attr.icon_dialog_error))
                            .setPositiveButton(R.string.general_ok, null)
                            .setMessage(msg)
                            .show();
                }
            }
        } else if (requestCode == REQUEST_CLOUD_FOLDER_PICK) {
            if (resultCode == RESULT_OK) {
                Bundle bd = data.getExtras();

                if (bd != null) {
                    // A missing path or id becomes an empty string, so the stored values are never
                    // null.
                    String resultPath = bd.getString("result_path");
                    String resultId = bd.getString("result_id");

                    if (resultPath == null) {
                        resultPath = "";
                    }

                    if (resultId == null) {
                        resultId = "";
                    }

                    if (cloudFolderPref != null) {
                        ((BBEditTextPreferenceClickMonSum) cloudFolderPref).setText(resultPath);

                        // The path and id go to the Google keys for drive 1 and to the Dropbox
                        // keys for drive 2; any other drive updates only the row text.
                        int cloudDrive = Integer.parseInt(BBApplication.getPreferences().getString(KEY_BACKUP_CLOUD_DRIVE, String.valueOf(0)));
                        switch (cloudDrive) {
                            case 1:
                                BBApplication.getPreferences().edit().putString(KEY_GOOGLE_FOLDER_PATH, resultPath).apply();
                                BBApplication.getPreferences().edit().putString(KEY_GOOGLE_FOLDER_ID, resultId).apply();
                                break;
                            case 2:
                                BBApplication.getPreferences().edit().putString(KEY_DROPBOX_FOLDER_PATH, resultPath).apply();
                                BBApplication.getPreferences().edit().putString(KEY_DROPBOX_FOLDER_ID, resultId).apply();
                                break;
                        }
                    }
                }
            }
        }
    }

    private void refreshCloudPrefs(String key) {
        if (currentCategory != CATEGORY_CLOUD) {
            return;
        }

        // Below API 9 the drive selector is removed; from 9 up it is shown.
        if (Build.VERSION.SDK_INT < 9) {
            preferenceScreen.removePreference(cloudDrivePref);
        } else {
            preferenceScreen.addPreference(cloudDrivePref);
        }

        int cloudDrive = Integer.parseInt(BBApplication.getPreferences().getString(KEY_BACKUP_CLOUD_DRIVE, String.valueOf(0)));
        // Drive 0 hides every backup row except the selector; any other value shows all five and
        // fills them below.
        if (cloudDrive == 0) {
            preferenceScreen.removePreference(cloudAccountPref);
            preferenceScreen.removePreference(cloudFolderPref);
            preferenceScreen.removePreference(cloudWifiOnlyPref);
            preferenceScreen.removePreference(cloudAutoDeletePref);
            preferenceScreen.removePreference(cloudInitialSyncPref);
        } else {
            preferenceScreen.addPreference(cloudAccountPref);
            preferenceScreen.addPreference(cloudFolderPref);
            preferenceScreen.addPreference(cloudWifiOnlyPref);
            preferenceScreen.addPreference(cloudAutoDeletePref);
            preferenceScreen.addPreference(cloudInitialSyncPref);

            // With no backend instance, or an empty account id, the account row shows the
            // choose-account prompt.
            String accountIdVal = null;
            if (CloudBackupBase.getInstance() != null) {
                accountIdVal = CloudBackupBase.getInstance().getAccountId();
            }

            if (accountIdVal == null || accountIdVal.length() == 0) {
                ((BBEditTextPreferenceClickMonSum) cloudAccountPref).setText(getString(R.string.choose_cloud_account));
            } else {
                // The account row shows getAccountName() when non-empty, else the account id.
                String accountName = CloudBackupBase.getInstance().getAccountName();
                if (accountName == null || accountName.length() == 0) {
                    accountName = accountIdVal;
                }
                ((BBEditTextPreferenceClickMonSum) cloudAccountPref).setText(accountName);
            }

            String rootNameVal = null;
            // The folder, Wi-Fi and auto-delete prefs are enabled only with an account id and a
            // login. The root id is read only then, so otherwise the folder row shows the prompt.
            if (accountIdVal != null && accountIdVal.length() > 0) {
                if (CloudBackupBase.getInstance().isLoggedIn()) {
                    rootNameVal = CloudBackupBase.getInstance().getRootFolderId();

                    cloudFolderPref.setEnabled(true);
                    cloudWifiOnlyPref.setEnabled(true);
                    cloudAutoDeletePref.setEnabled(true);
                } else {
                    cloudFolderPref.setEnabled(false);
                    cloudWifiOnlyPref.setEnabled(false);
                    cloudAutoDeletePref.setEnabled(false);
                }
            } else {
                cloudFolderPref.setEnabled(false);
                cloudWifiOnlyPref.setEnabled(false);
                cloudAutoDeletePref.setEnabled(false);
            }

            // A non-empty root id means an account and a login are present. The folder id is shown
            // if set, else the root id, and either is passed through restorePath for display.
            if (rootNameVal == null || rootNameVal.length() == 0) {
                ((BBEditTextPreferenceClickMonSum) cloudFolderPref).setText(getString(R.string.choose_cloud_folder));
            } else {
                String truePathVal = CloudBackupBase.getInstance().getFolderId();
                if (truePathVal == null || truePathVal.length() == 0) {
                    truePathVal = rootNameVal;
                }
                String restoredPath = CloudBackupBase.restorePath(truePathVal);
                ((BBEditTextPreferenceClickMonSum) cloudFolderPref).setText(restoredPath);
            }

            // The initial-sync row is enabled only while CloudBackupBase.isReady() holds,
            // separately from the login checks above.
            if (CloudBackupBase.isReady()) {
                cloudInitialSyncPref.setEnabled(true);
            } else {
                cloudInitialSyncPref.setEnabled(false);
            }
        }
    }

    private void refreshCallPrefs(String key) {
        if (currentCategory != CATEGORY_CALL) {
            return;
        }

        // The source defaults to 1 and the format to 31. The format is adjusted by
        // getEffectiveFormat in mode 0 before the encoder is derived from it.
        int recordSource = Integer.parseInt(BBApplication.getPreferences().getString(KEY_RECORD_SOURCE_CALL, String.valueOf(1)));

        int recordFormat = getEffectiveFormat(0, recordSource, Integer.parseInt(BBApplication.getPreferences().getString(KEY_RECORD_FORMAT_CALL, String.valueOf(31))));
        int recordEncoder = getEffectiveEncoder(recordSource, recordFormat, Integer.parseInt(BBApplication.getPreferences().getString(KEY_RECORD_ENCODER_CALL, String.valueOf(1))));

        // Sources with a fixed format hide the format row. The row's choices are still repopulated
        // for the current source on each refresh.
        if (hasFixedFormat(recordSource)) {
            preferenceScreen.removePreference(recordFormatCallPref);
        } else {
            preferenceScreen.addPreference(recordFormatCallPref);
        }

        ((FormatListPreference) recordFormatCallPref).populateFormats(recordSource);

        // The encoder row appears only for formats 1 and 2 where a choice is allowed; the WAV rate
        // row is hidden for compressed output.
        if (hasEncoderChoice(recordFormat)) {
            preferenceScreen.addPreference(recordEncoderCallPref);
        } else {
            preferenceScreen.removePreference(recordEncoderCallPref);
        }

        if (isCompressedOutput(recordFormat, recordEncoder)) {
            preferenceScreen.removePreference(wavRateCallPref);
        } else {
            preferenceScreen.addPreference(wavRateCallPref);
        }

        preferenceScreen.removePreference(wavIncVolCallPref);

        // Source 50 alone shows the four hardware rows: device, bits, channels and rate.
        if (recordSource == 50) {
            preferenceScreen.addPreference(hardwareDevicePref);
            preferenceScreen.addPreference(hardwareBitsPref);
            preferenceScreen.addPreference(hardwareChannelsPref);
            preferenceScreen.addPreference(hardwareRatePref);
        } else {
            preferenceScreen.removePreference(hardwareDevicePref);
            preferenceScreen.removePreference(hardwareBitsPref);
            preferenceScreen.removePreference(hardwareChannelsPref);
            preferenceScreen.removePreference(hardwareRatePref);
        }

        // The troubleshooting row is shown from API 23 up.
        if (Build.VERSION.SDK_INT < 23) {
            preferenceScreen.removePreference(someCallsNotRecordedPref);
        } else {
            preferenceScreen.addPreference(someCallsNotRecordedPref);
        }

        // The manual-record group is removed when the in-call button is unsupported, and the fix
        // group when the service has neither fix nor tune options; neither is added back here.
        if (DeviceUtils.isInCallButtonUnsupported()) {
            preferenceScreen.removePreference(manuRecordCategoryPref);
        }

        if (!RecordService.hasFixOptions() && !RecordService.hasTuneOptions()) {
            preferenceScreen.removePreference(fixIssuesCategoryPref);
        }
    }

    /**
     * With inResume true the built-in default of 3 is returned without reading preferences.
     * Otherwise the stored text is parsed, and unparsable text throws NumberFormatException.
     */
    public static int getIncomingAnsweredStateDelay(boolean inResume) {
        int delay = 3;

        if (inResume) {
            return delay;
        }

        return Integer.parseInt(BBApplication.getPreferences().getString(KEY_INCOMING_ANSWERED_STATE_DELAY, String.valueOf(delay)));
    }

    /**
     * Default 100; with inResume false the stored value is parsed, and clampNumericPrefs keeps it
     * at 120 or below once this page has paused.
     */
    public static int getIncomingAutoDetectMaxTime(boolean inResume) {
        int delay = 100;

        if (inResume) {
            return delay;
        }
        return Integer.parseInt(BBApplication.getPreferences().getString(KEY_INCOMING_AUTO_DETECT_MAX_TIME, String.valueOf(delay)));
    }

    /**
     * Same pattern as the incoming delay: default 3, read from the outgoing key when inResume is
     * false.
     */
    public static int getOutgoingAnsweredStateDelay(boolean inResume) {
        int delay = 3;

        if (inResume) {
            return delay;
        }

        return Integer.parseInt(BBApplication.getPreferences().getString(KEY_OUTGOING_ANSWERED_STATE_DELAY, String.valueOf(delay)));
    }

    public static int getOutgoingAutoDetectMaxTime(boolean inResume) {
        int delay;

        // The default depends on the platform: 3 from API 16 up without the fix server, else 100.
        // This default also applies when the key is missing.
        if (Build.VERSION.SDK_INT >= 16 && !FixRecordIssueActivity.isServerEnabled()) {
            delay = 3;
        } else {
            delay = 100;
        }

        if (inResume) {
            return delay;
        }
        return Integer.parseInt(BBApplication.getPreferences().getString(KEY_OUTGOING_AUTO_DETECT_MAX_TIME, String.valueOf(delay)));
    }

    /**
     * True only for formats 1 and 2, on API 14 and above, when the device does not block encoder
     * choice.
     */
    public static boolean hasEncoderChoice(int format) {
        return !DeviceUtils.isEncoderChoiceBlocked() && Build.VERSION.SDK_INT >= 14 && (format == 1 || format == 2);
    }

    /**
     * Rules in order: formats 0 and 31 give -1, format 6 gives 3, and formats without a choice
     * give 1. Finally a fixed-format source forces -1. For example, source 31 with format 1 gives
     * -1.
     */
    public static int getEffectiveEncoder(int source, int format, int encoder) {
        int result = encoder;
        if (format == 0 || format == 31) {
            result = -1;
        } else if (format == 6) {
            result = 3;
        } else if (!hasEncoderChoice(format)) {
            result = 1;
        }

        if (hasFixedFormat(source)) {
            result = -1;
        }

        return result;
    }

    public static int getEffectiveFormat(int mode, int source, int format) {
        int defFormat = format;

        // Only formats 1, 2, 3 and 6 are adjusted; others pass through until the source overrides
        // below.
        if (format == 1 || format == 2 || format == 3 || format == 6) {
            // In mode 0, the format becomes 31 when any of these holds: source 7, 50 or 60 below
            // API 21; source 50 above API 23 unless auto-detect is forced; or API 23 and up
            // without the fix server. Example: mode 0, source 7, API 19, format 2 gives 31.
            int adjusted = mode == 0 && ((source == 7 || source == 50 || source == 60) && Build.VERSION.SDK_INT < 21
                    || source == 50 && Build.VERSION.SDK_INT > 23 && !DeviceUtils.isAutoDetectForced()
                    || Build.VERSION.SDK_INT >= 23 && !FixRecordIssueActivity.isServerEnabled()) ? 31 : format;
            // Format 6 without encoder capabilities becomes 31 whatever the mode, and this takes
            // precedence over the adjustment above.
            if (format == 6 && !EncoderCapabilities.isAvailable()) {
                defFormat = 31;
            } else {
                defFormat = adjusted;
            }
        }

        // The source overrides come last: a default-only source returns 0 and a format-3-only
        // source returns 3, whatever format was requested.
        if (usesDefaultFormatOnly(source)) {
            return 0;
        }

        if (usesFormat3Only(source)) {
            return 3;
        }

        return defFormat;
    }

    /**
     * True for formats 0 and 31, and for formats where isAltEncoderAvailable holds in the given
     * mode.
     */
    public static boolean isWithoutEncoderChoice(int mode, int format) {
        return format == 0
                || format == 31
                || isAltEncoderAvailable(mode, format);
    }

    public static boolean isIndicatorTextSupported() {
        return true;
    }

    public static boolean usesDefaultFormatOnly(int source) {
        // Only source 61 in its extended form qualifies, and only when source61Flags is from 1 to
        // 5 inclusive.
        if (source == 61 && RecordService.source61Extended) {
            int flags = RecordService.source61Flags;
            if (flags >= 1 && flags <= 5) {
                return true;
            }
        }
        return false;
    }

    public static boolean usesFormat3Only(int source) {
        // Sources 31 to 34 always qualify; extended source 61 qualifies only for the two exact
        // flag values listed.
        if (source < 31 || source > 34) {
            if (source == 61 && RecordService.source61Extended) {
                int flags = RecordService.source61Flags;
                if (flags == 33554432 || flags == 50331648) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public static boolean hasFixedFormat(int source) {
        return usesDefaultFormatOnly(source) || usesFormat3Only(source);
    }

    /**
     * Requires service support, mode 0, API 21 or above, and one of formats 1, 2, 3 or 6.
     */
    public static boolean isAltEncoderAvailable(int mode, int format) {
        return RecordService.isAltEncoderSupported()
                && mode == 0
                && Build.VERSION.SDK_INT >= 21
                && (format == 1 || format == 2 || format == 3 || format == 6);
    }

    /**
     * All three must hold: the stored toggle, mode 0 and fixModuleStatus of 1001.
     */
    public static boolean isStartInputFixActive(int mode) {
        return BBApplication.getPreferences().getBoolean(KEY_FIX_START_INPUT, false) && mode == 0
                && RecordService.fixModuleStatus == 1001;
    }

    public static boolean isSourceUnsupported(int source, boolean moduleEnabled, boolean hardwareAvailable) {
        // A source is unsupported when any clause matches: 7 below API 18; 21 to 34 from Lollipop
        // on or without the module; 31 to 34 unless the status is 1001; 60 or 61 when the service
        // lacks them; or 50 without hardware.
        boolean unsupported = source == 7 && Build.VERSION.SDK_INT < 18
                || source >= 21 && source <= 34 && (!RecordState.isBeforeLollipopSdk() || !moduleEnabled)
                || source >= 31 && source <= 34 && RecordService.fixModuleStatus != 1001
                || source == 60 && !RecordService.source60Available
                || source == 61 && (!RecordService.source61Available || !RecordState.isBeforeLollipopSdk() || !moduleEnabled)
                || source == 50 && !hardwareAvailable;
        // Sources of 21 and above count as unsupported outright when the service has neither fix
        // nor tune options; below 21 the clauses above decide. Example: source 1 gives false.
        return source < 21 || RecordService.hasFixOptions() || RecordService.hasTuneOptions() ? unsupported : true;
    }

    public static boolean isSourceDisallowed(int source, boolean moduleEnabled, boolean hardwareAvailable) {
        boolean unsupported = isSourceUnsupported(source, moduleEnabled, hardwareAvailable);
        // Unsupported sources 50, and 21 to 34 before Lollipop, are not disallowed; every other
        // unsupported source is. Example: source 50 without hardware gives false.
        return unsupported && (source == 50 || source >= 21 && source <= 34 && RecordState.isBeforeLollipopSdk()) ? false : unsupported;
    }

    public static boolean isCompressedOutput(int format, int encoder) {
        // Formats 1 and 2 count as compressed only with encoder 1, format 3 always does, and every
        // other format does not.
        if (format == 1 || format == 2) {
            return encoder == 1;
        } else {
            return format == 3;
        }
    }

    /**
     * Source 61 belongs to exactly one of this group and the plain group, depending on
     * source61Extended; 31 to 34 are always in this group.
     */
    public static boolean isAdvancedModuleSource(int source) {
        return (source >= 31 && source <= 34)
                || (source == 61 && RecordService.source61Extended);
    }

    public static boolean isPlainModuleSource(int source) {
        return (source >= 21 && source <= 24)
                || (source == 61 && !RecordService.source61Extended);
    }

    /**
     * True when the stored incoming max time equals 111 or auto-detect is forced.
     */
    public static boolean isCallRecordingUnavailable() {
        return ((getIncomingAutoDetectMaxTime(false) == 111)
                || (DeviceUtils.isAutoDetectForced()));
    }

    /**
     * Shown by default, unless the device is marked as not supporting the in-call button.
     */
    public static boolean isInCallButtonShown() {
        return (BBApplication.getPreferences().getBoolean(KEY_RECORD_BUTTON_INCALL_SHOW, true))
                && !(DeviceUtils.isInCallButtonUnsupported());
    }

    /**
     * Unlike isStartInputFixActive, this takes no mode, and any route other than 0 makes it true
     * even when the toggle is off; the route default is 3.
     */
    public static boolean isFixStartInputActive() {
        boolean fixStartInput = BBApplication.getPreferences().getBoolean(SettingsActivity.KEY_FIX_START_INPUT, false);
        int fixTuneRoute = Integer.parseInt(BBApplication.getPreferences().getString(SettingsActivity.KEY_FIX_TUNE_ROUTE, String.valueOf(3)));
        return (fixStartInput && RecordService.fixModuleStatus == 1001) || fixTuneRoute != 0;
    }

    /**
     * Covers 21 to 24, 31 to 34, and source 61 whether extended or not.
     */
    public static boolean isModuleSource(int source) {
        return (source >= 21 && source <= 24) || source >= 31 && source <= 34 || source == 61;
    }
}
