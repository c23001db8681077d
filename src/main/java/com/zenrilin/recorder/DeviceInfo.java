/*
 * Static helpers for the call recorder that read device, package, permission, storage and audio
 * facts and do small file and string chores. Several facts are looked up once and then kept in
 * static fields whose initial value (0, -1 or null) means "not loaded yet": version, build number,
 * distribute code, target SDK, SELinux mode, storage mode and alternative storage path. Permission
 * queries share one mutable table. Each of them first calls refreshPermissionStatus(false), so the
 * first query fills the table and later queries read the cached flags until a forced refresh. Log,
 * temp and mount paths all derive from getStorageRoot, whose writability probe runs once per
 * process.
 */
package com.zenrilin.recorder;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaDrm;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.Browser;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.system.Os;
import android.telephony.TelephonyManager;
import android.util.TypedValue;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Holds no instance state; every member is static, so the cached fields below are shared across
 * the whole process.
 */
public class DeviceInfo {
	public static final String TAG="CALLRECORDER";
	public static final boolean LOG_ENABLED=true;
	/**
	 * Lower numbers mean higher scheduling priority; setThreadPriority starts from one of these
	 * values and steps toward 10 until one is accepted.
	 */
	private static final int PRIORITY_AUDIO=-16;                                   //Process.THREAD_PRIORITY_AUDIO
	private static final int PRIORITY_FOREGROUND=-2;                               //Process.THREAD_PRIORITY_FOREGROUND
	private static final int PRIORITY_BOOST=2;
	private static final int PRIORITY_LEVEL_5=5;
	private static final int PRIORITY_BACKGROUND=10;                               //Process.THREAD_PRIORITY_BACKGROUND

	/**
	 * 0 doubles as "not loaded", so the lookup is retried on every call for as long as it keeps
	 * failing.
	 */
	private static int versionCode=0;
	private static String versionName=null;
	private static int distributeCode=0;
	private static int targetSdk=0;
	private static int selinuxMode=0;                                              //0:not tested;1:non-enforcing;2:enforcing
	private static int sdcardMode=0;                                               //0:not tested;1:external storage path;2:/sdcard
	/**
	 * -1 means not read; getBuildNumber sets it to 0 before reading, so a missing or unreadable
	 * resource is cached as 0 and not read again.
	 */
	private static int buildNumber=-1;
	/**
	 * null means not probed; after probing it holds either the app's secondary files directory or
	 * "", meaning no alternative path is needed.
	 */
	private static String altStoragePath=null;
	/**
	 * Set by refreshPermissionStatus before it does its work, so later non-forced refreshes are
	 * skipped.
	 */
	private static boolean permissionsChecked = false;
	/**
	 * These indices must match the row order of permissionTable; reordering or inserting rows
	 * requires updating them.
	 */
	private static final int CONTACTS_INDEX = 4;                                   //permission item index of READ_CONTACTS
	private static final int OVERLAY_INDEX = 5;                                    //permission item index of SYSTEM_ALERT_WINDOW
	private static final int NETWORK_STATE_INDEX = 7;                              //permission item index of NETWORK_STATE
	private static final int INTERNET_INDEX = 8;                                   //permission item index of INTERNET
	private static final int OUTGOING_CALLS_INDEX = 13;                            //permission item index of PROCESS_OUTGOING_CALLS
	private static final int CALL_LOG_INDEX = 14;                                  //permission item index of READ_CALL_LOG
	/*
	 ************************************* Permission table *************************************
	 * [0]:bool - is in Manifest
	 * [1]:bool - is required
	 * [2]:bool - is approved
	 * [3]:string - name
	 * [4]:string - minsdk (0: no lower limit)
	 * [5]:string - maxsdk (0: no upper limit)
	 **/
	private static String[][] permissionTable = {
			{ "1", "1", "1", Manifest.permission.RECORD_AUDIO, "0", "0" },
			{ "1", "1", "1", Manifest.permission.MODIFY_AUDIO_SETTINGS, "0", "0" },
			{ "1", "1", "1", Manifest.permission.READ_PHONE_STATE, "0", "0" },
			{ "1", "0", "1", Manifest.permission.WAKE_LOCK, "0", "0" },
			{ "1", "0", "1", Manifest.permission.READ_CONTACTS, "0", "0" },
			{ "1", "1", "1", Manifest.permission.SYSTEM_ALERT_WINDOW, "0", "0" },
			{ "0", "0", "0", Manifest.permission.BLUETOOTH, "0", "0" },
			{ "1", "0", "1", Manifest.permission.ACCESS_NETWORK_STATE, "0", "0" },
			{ "1", "0", "1", Manifest.permission.INTERNET, "0", "0" },
			{ "1", "1", "1", Manifest.permission.WRITE_EXTERNAL_STORAGE, "0", "0" },
			{ "1", "0", "1", Manifest.permission.RECEIVE_BOOT_COMPLETED, "0", "0" },
			{ "1", "1", "1", Manifest.permission.FOREGROUND_SERVICE, "28", "0" },
			{ "0", "0", "0", "com.android.vending.BILLING", "0", "0" },
			{ "1", "1", "1", Manifest.permission.PROCESS_OUTGOING_CALLS, "0", "0" },
			{ "1", "1", "1", Manifest.permission.READ_CALL_LOG, "28", "0" },
	};

	/**
	 * Return the recording settings summary
	 * @return
	 */
	public static StringBuilder buildSettingsInfo() {
		// Preference values are stored as strings and parsed with Integer.parseInt, so a
		// non-numeric stored value throws NumberFormatException out of this method.
		int rootMode = FixRecordIssueActivity.isServerEnabled() ? 1 : 0;
		int recordSource = Integer.parseInt(BBApplication.getPreferences().getString("pref_item_record_source_call", String.valueOf(1)));
		int hardwareDevice = Integer.parseInt(BBApplication.getPreferences().getString("pref_item_record_hardware_device", String.valueOf(-1)));
		int hardwareRate = Integer.parseInt(BBApplication.getPreferences().getString("pref_item_record_hardware_rate", String.valueOf(-1)));
		int hardwareBits = Integer.parseInt(BBApplication.getPreferences().getString("pref_item_record_hardware_bits", String.valueOf(-1)));
		int hardwareChannels = Integer.parseInt(BBApplication.getPreferences().getString("pref_item_record_hardware_channels", String.valueOf(-1)));
		int recordFormat = SettingsActivity.getEffectiveFormat(0, recordSource,
				Integer.parseInt(BBApplication.getPreferences().getString("pref_item_record_format_call", String.valueOf(31))));
		// ADI holds either the auto-detect maximum or the answered-state delay, depending on the
		// toggle; the summary does not say which one was used.
		int incomingDetect = BBApplication.getPreferences().getBoolean("pref_item_incoming_auto_detect", true) ? SettingsActivity.getIncomingAutoDetectMaxTime(false)
				: SettingsActivity.getIncomingAnsweredStateDelay(false);
		int outgoingDetect = BBApplication.getPreferences().getBoolean("pref_item_outgoing_auto_detect", true) ? SettingsActivity.getOutgoingAutoDetectMaxTime(false)
				: SettingsActivity.getOutgoingAnsweredStateDelay(false);
		int fixSpeakerOn = BBApplication.getPreferences().getBoolean("pref_item_fix_speakeron", false) ? 1 : 0;
		int fixNsec = BBApplication.getPreferences().getBoolean("pref_item_fix_nsec", false) ? 1 : 0;
		int fixTuneEffect = BBApplication.getPreferences().getBoolean("pref_item_fix_tune_effect", false) ? 1 : 0;
		int fixSamsung1 = BBApplication.getPreferences().getBoolean("pref_item_fix_tune_samsung1", false) ? 1 : 0;
		int fixSamsung2 = BBApplication.getPreferences().getBoolean("pref_item_fix_tune_samsung2", false) ? 1 : 0;
		// The default depends on the manufacturer string, so two devices with no stored value can
		// report different SA3 values.
		int fixSamsung3 = Integer.parseInt(BBApplication.getPreferences().getString("pref_item_fix_tune_samsung3",
				String.valueOf(Build.MANUFACTURER.toLowerCase().contains("samsung") ? 1 : 0)));
		int fixRoute = Integer.parseInt(BBApplication.getPreferences().getString("pref_item_fix_tune_route", String.valueOf(3)));
		int fixHtc01 = Integer.parseInt(BBApplication.getPreferences().getString("pref_item_fix_tune_htc01", String.valueOf(1)));
		int fixChangeAlsa = BBApplication.getPreferences().getBoolean("pref_item_fix_change_alsa", false) ? 1 : 0;
		int fixStartInput = BBApplication.getPreferences().getBoolean("pref_item_fix_start_input", false) ? 1 : 0;
		long lastCheckTime = ClipActivity.getLastCheckTime();
		// A stored check time of 0 means none was recorded, so the age is measured from the first
		// install instead.
		long sinceTime = lastCheckTime == 0 ? getFirstInstallTime() : lastCheckTime;
		// Integer division truncates to whole days: 3.5 days of milliseconds, 302400000, becomes
		// 3.
		long days = (System.currentTimeMillis() - sinceTime) / 1000 / 3600 / 24;
		// A negative age, from a clock set backwards, or one over 99 is reported as 99, so LPC
		// never exceeds two digits.
		if (days < 0 || days > 99) {
			days = 99;
		}
		// Each field is appended as " KEY:value", so the result starts with a space and callers
		// can append further " KEY:value" pairs in the same format.
		return new StringBuilder(128).append(" API:" + Build.VERSION.SDK_INT).append(" APV:" + getAppVersion()).append(" ROT:" + rootMode)
				.append(" INP:" + recordSource).append(" HWD:" + hardwareDevice).append(" HWR:" + hardwareRate)
				.append(" HWB:" + hardwareBits).append(" HWC:" + hardwareChannels).append(" FMT:" + recordFormat).append(" ADI:" + incomingDetect)
				.append(" ADO:" + outgoingDetect).append(" SPK:" + fixSpeakerOn).append(" BTS:" + fixNsec).append(" EFF:" + fixTuneEffect)
				.append(" SA1:" + fixSamsung1).append(" SA2:" + fixSamsung2).append(" SA3:" + fixSamsung3).append(" ROU:" + fixRoute)
				.append(" H01:" + fixHtc01).append(" ALS:" + fixChangeAlsa).append(" SIN:" + fixStartInput).append(" LPC:" + days);
	}

	public static boolean hasContactsPermission() {
		DeviceInfo.refreshPermissionStatus(false);
		// True only if the row is still marked as declared and is currently granted.
		return DeviceInfo.permissionTable[CONTACTS_INDEX][0].equals("1") && DeviceInfo.permissionTable[CONTACTS_INDEX][2].equals("1");
	}

	/**
	 * return true if all permissions in the manifest are granted
	 * @return
	 */
	public static boolean hasAllPermissionsGranted() {
		// Unlike areAllRequiredPermissionsGranted, this checks every declared row, optional ones
		// included.
		DeviceInfo.refreshPermissionStatus(false);
		boolean hasOptionalOverlay = SettingsActivity.isInCallButtonShown();
		for (int i = 0; i < DeviceInfo.permissionTable.length; i++) {
			int minsdk = Integer.valueOf(DeviceInfo.permissionTable[i][4]);
			int maxsdk = Integer.valueOf(DeviceInfo.permissionTable[i][5]);
			// For example, on API 27 the FOREGROUND_SERVICE row has minsdk "28", so 27 < 28 and
			// the row is skipped. The overlay row counts only while the in-call button setting is
			// on.
			if ((minsdk != 0 && Build.VERSION.SDK_INT < minsdk)
					|| (maxsdk != 0 && Build.VERSION.SDK_INT > maxsdk)
					|| ( ! hasOptionalOverlay && i == OVERLAY_INDEX)
				) {
				continue;
			}
			if (DeviceInfo.permissionTable[i][0].equals("1") && DeviceInfo.permissionTable[i][2].equals("0")) {
				return false;
			}
		}
		return true;
	}

	public static boolean hasNetworkPermissions() {
		DeviceInfo.refreshPermissionStatus(false);
		// Both network rows must be declared and granted; either one missing gives false.
		return DeviceInfo.permissionTable[NETWORK_STATE_INDEX][0].equals("1") && DeviceInfo.permissionTable[NETWORK_STATE_INDEX][2].equals("1")
				&& DeviceInfo.permissionTable[INTERNET_INDEX][0].equals("1") && DeviceInfo.permissionTable[INTERNET_INDEX][2].equals("1");
	}

	public static boolean hasOverlayPermission() {
		DeviceInfo.refreshPermissionStatus(false);
		return DeviceInfo.permissionTable[OVERLAY_INDEX][0].equals("1") && DeviceInfo.permissionTable[OVERLAY_INDEX][2].equals("1");
	}

	public static boolean hasCallLogPermissions() {
		DeviceInfo.refreshPermissionStatus(false);
		return DeviceInfo.permissionTable[OUTGOING_CALLS_INDEX][0].equals("1") && DeviceInfo.permissionTable[OUTGOING_CALLS_INDEX][2].equals("1")
				&& DeviceInfo.permissionTable[CALL_LOG_INDEX][0].equals("1") && DeviceInfo.permissionTable[CALL_LOG_INDEX][2].equals("1");
	}

	public static boolean isEmulator() {
		String qemu = getSystemProperty("ro.kernel.qemu");
		String ro_hw = getSystemProperty("ro.hardware");
		String ro_prod_dev = getSystemProperty("ro.product.device");
		if (qemu == null) { qemu = ""; }
		if (ro_hw == null) { ro_hw = ""; }
		if (ro_prod_dev == null) { ro_prod_dev = ""; }
		// Missing properties were turned into "" above, so these tests never see null. Each name
		// is matched exactly, as a prefix or as a suffix.
		boolean suspicious = (qemu.equals("1") || ro_hw.equals("goldfish") || ro_hw.startsWith("goldfish_") || ro_hw.endsWith("_goldfish")
				|| ro_prod_dev.equals("generic") || ro_prod_dev.startsWith("generic_") || ro_prod_dev.endsWith("_generic")
				|| Build.PRODUCT.equals("sdk") || Build.PRODUCT.startsWith("sdk_") || Build.PRODUCT.endsWith("_sdk")
				|| Build.MODEL.equals("sdk") || Build.MODEL.startsWith("sdk_") || Build.MODEL.endsWith("_sdk"));
		return suspicious;
	}

	/**
	 * return false if any supported ABI contains "x86"
	 * @return
	 */
	public static boolean isArmAbi() {
		String[] abis = null;
		// SUPPORTED_ABIS exists from API 21; older devices, or an empty array, fall back to the
		// two legacy single-ABI fields.
		if (Build.VERSION.SDK_INT >= 21) {
			abis = Build.SUPPORTED_ABIS;
		}
		if (abis == null || abis.length == 0) {
			abis = new String[] { Build.CPU_ABI, Build.CPU_ABI2 };
		}
		for (String abi : abis) {
			if (abi == null || abi.length() == 0) {
				continue;
			}
			// Any entry containing x86, x86_64 included, gives false. If no usable ABI string is
			// found at all, the method still returns true.
			if (abi.toLowerCase().contains("x86")) {
				return false;
			}
		}
		return true;
	}

	/**
	 * return true if Play Store is installed.
	 * @return
	 */
	public static boolean isPlayStoreInstalled() {
		boolean result = false;
		try {
			PackageManager pm = BBApplication.getAppContext().getPackageManager();
			// A missing package throws NameNotFoundException, which leaves the result false.
			if ((String) pm.getPackageInfo("com.android.vending", PackageManager.GET_ACTIVITIES).applicationInfo.loadLabel(pm) != null) {
				result = true;
			}
		}
		catch (PackageManager.NameNotFoundException e) {
		}
		return result;
	}

	public static boolean isGooglePlayBuild() {
		return DeviceInfo.getDistributeCode() == 2;
	}

	/**
	 * return true if in battery whitelist
	 * @return
	 */
	public static boolean isIgnoringBatteryOptimizations2() {
		// Battery optimization does not exist below API 23, so the app is treated as already
		// exempt there.
		boolean isIgnoringBattery = true;
		if (Build.VERSION.SDK_INT >= 23) {
			String packageName = BBApplication.getAppContext().getPackageName();
			isIgnoringBattery = BBApplication.getPowerManager().isIgnoringBatteryOptimizations(packageName);
		}
		return isIgnoringBattery;
	}

	/**
	 * Check if the current thread is UI thread
	 * @return
	 */
	public static boolean isMainThread() {
		return Thread.currentThread() == Looper.getMainLooper().getThread();
	}

	public static boolean isSelinuxEnforcing() {
		if (selinuxMode == 0) {
			// Marked as tested before the shell runs, so a failed or silent command caches "not
			// enforcing" and the command is never rerun.
			selinuxMode = 1;
			ArrayList<String> resultLines = new ArrayList<String>();
			ShellExecutor.runCommandCollect("getenforce", resultLines, 3);
			for (String line : resultLines) {
				// The match is on lowercased text; a line such as "Permissive" does not contain
				// the word and leaves the mode at 1.
				if (line.toLowerCase().contains("enforcing")) {
					selinuxMode = 2;
					break;
				}
			}
		}
		return (selinuxMode == 2);
	}

	public static boolean isDistributeCodeThree() {
		return DeviceInfo.getDistributeCode()==3;
	}

	/**
	 * Check if the network is connected
	 * @param networkType: 0 : mobile; 1 : Wi-Fi; -1 : any network
	 * @return
	 */
	public static boolean isNetworkConnected(int networkType) {
		ConnectivityManager connectivity = (ConnectivityManager)BBApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = null;
		// A negative type asks for the active network of any kind; 0 or more is passed to
		// getNetworkInfo as a network type constant.
		if (networkType < 0) {
			network = connectivity.getActiveNetworkInfo();
		}
		else {
			network = connectivity.getNetworkInfo(networkType);
		}
		return (network != null && network.isConnected());
	}

	/**
	 * return true if the operator code has the Chinese MCC 460
	 * @return
	 */
	public static boolean isChinaMobileNetwork() {
		String code = getOperatorCode();
		return (code != null && code.startsWith("460"));
	}

	public static int getLogLevel() {
		return 2;
	}

	public static void logDebugStub(String msg) {

	}

	public static void logInfoStub(String msg) {

	}

	public static void logDashLine() {
		logInfoStub("------------------------------");
	}

	public static void logDoubleLine() {
		logInfoStub("==============================");
	}

	public static void ensureLogDir() {
		// getLogDir may probe storage on its first call; a mkdirs failure is not reported, so
		// callers must still expect a missing directory.
		final File logDir = new File(getLogDir());
		if ( ! logDir.exists()) {
			logDir.mkdirs();
		}
	}

	public static void ensureTempDir() {
		final File tmpDir = new File(getTempDir());
		if ( ! tmpDir.exists()) {
			tmpDir.mkdirs();
		}
	}

	public static boolean isSamsungApi18Plus() {
		if (Build.VERSION.SDK_INT >= 18 && Build.MANUFACTURER.equalsIgnoreCase("Samsung")) {
			return true;
		}
		return false;
	}

	public static boolean needsAudioWorkaround() {
		// True for every device on API 21 and later, and for API 18 to 20 only when the
		// manufacturer matches.
		if (Build.VERSION.SDK_INT > 20 || (Build.VERSION.SDK_INT >= 18 && Build.MANUFACTURER.equalsIgnoreCase("Samsung"))) {
			return true;
		}
		return false;
	}

	public static boolean isOreoOrLater() {
		if (Build.VERSION.SDK_INT >= 26) {
			return true;
		}
		return false;
	}

	public static boolean isLowRamDevice2() {
		boolean has = false;
		// Queried only from API 29; on older devices, or if the call throws, the result is false.
		if (Build.VERSION.SDK_INT >= 29) {
			try {
				return ((ActivityManager) BBApplication.getAppContext().getSystemService(Context.ACTIVITY_SERVICE)).isLowRamDevice();
			}
			catch (Exception e) {

			}
		}
		return has;
	}

	public static boolean hasNetworkPermissionsDeclared() {
		DeviceInfo.refreshPermissionStatus(false);
		// Checks only the declared flags, not whether the permissions are granted.
		return DeviceInfo.permissionTable[NETWORK_STATE_INDEX][0].equals("1") && DeviceInfo.permissionTable[INTERNET_INDEX][0].equals("1");
	}

	/**
	 * Append chars on left until length is reached
	 * @param s
	 * @param c
	 * @param length
	 * @return
	 */
	public static String padLeft(String s, char c, int length) {
		// Length copies of c are written first, then s, and the last length characters are kept.
		// For example, "7" padded to 3 gives "0007", from which "007" is kept, while "12345" cut
		// to 3 gives "345". Length must not be negative.
		StringBuilder sb = new StringBuilder(64);
		for (int i = 0; i < length; i++) {
			sb.append(c);
		}
		if (s != null && s.length() > 0) {
			sb.append(s);
		}
		int start = sb.length() - length;
		return sb.substring(start);
	}

	/**
	 * Split a string (at most 64 parts)
	 * @param str
	 * @param delimiter
	 * @return
	 */
	public static String[] splitByDelimiter(String str, String delimiter) {
		// Returns null for empty text or an empty delimiter. Unlike splitTokens, it keeps empty
		// pieces and matches the whole delimiter string.
		if (str == null || str.length() <= 0 || delimiter == null || delimiter.length() <= 0) {
			return null;
		}
		// At most 64 pieces are recorded; any text after the 64th piece is dropped without notice.
		int[] posStart = new int[64];
		int[] posEnd = new int[64];
		int posFrom = 0;
		int count = 0;
		while (posFrom < str.length()) {
			int pos = str.indexOf(delimiter, posFrom);
			if (pos >= 0) {
				posStart[count] = posFrom;
				posEnd[count] = pos;
				count++;
				// Checked after each increment so the next write never goes past the 64-slot
				// arrays.
				if (count == posStart.length) {
					break;
				};
				posFrom = pos + delimiter.length();
				// Without this, a delimiter at the very end would end the loop with no trailing
				// piece. For example, "a,b," split on "," gives "a", "b" and "".
				if (posFrom == str.length()) {
					posStart[count] = str.length();
					posEnd[count] = str.length();
					count++;
				}
				if (count == posStart.length) {
					break;
				};
			}
			else {
				// No further delimiter: the rest of the string becomes the last piece. For
				// example, ",a" gives "" and then "a".
				posStart[count] = posFrom;
				posEnd[count] = str.length();
				count++;
				if (count == posStart.length) {
					break;
				};
				posFrom = str.length();
			}
		}
		if (count == 0) {
			return new String[] { str };
		}
		String[] result = new String[count];
		for (int i = 0; i < count; i++) {
			result[i] = str.substring(posStart[i], posEnd[i]);
		}
		return result;
	}

	public static String getAppVersion() {
		// Cached only once the name is loaded. The build number is appended when positive, so
		// "2.1" with build 57 becomes "2.1.57".
		if (versionName == null) {
			try {
				PackageManager pm = BBApplication.getAppContext().getPackageManager();
				versionName = pm.getPackageInfo(BBApplication.getAppContext().getPackageName(), 0).versionName;
			}
			catch (Exception e) {
			}
			int build = getBuildNumber();
			if (build > 0) {
				versionName += ("."+build);
			}
		}
		return versionName;
	}

	public static boolean hasCallLogPermissionsDeclared() {
		DeviceInfo.refreshPermissionStatus(false);
		return DeviceInfo.permissionTable[OUTGOING_CALLS_INDEX][0].equals("1") && DeviceInfo.permissionTable[CALL_LOG_INDEX][0].equals("1");
	}

	public static void chmodFile(String fn, String mode) {
		if (Build.VERSION.SDK_INT >= 21) {
			// The mode is parsed as octal outside the try, so "755" becomes 493 and a non-octal
			// mode throws to the caller.
			int perm = Integer.valueOf(mode, 8);
			try {
				Os.chmod(fn, perm);
			}
			catch (Exception e) {
			}
		}
		else {
			// Below API 21 the path is wrapped in double quotes for the shell; the exit status is
			// ignored.
			String cmd = "chmod "+mode+" \""+fn+"\"";
			RecordService.runShellCommand(cmd);
		}
	}

	public static void setAudioPriority() {
		setThreadPriority(PRIORITY_AUDIO);
	}

	public static int getBuildNumber() {
		if (buildNumber == -1) {
			buildNumber = 0;
			try {
				// The first non-blank line, trimmed, is parsed as the number. Blank lines before
				// it are skipped, and a non-numeric line leaves the cached value at 0.
				InputStream is = BBApplication.getAppContext().getResources().openRawResource(R.raw.buildnumber);
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
				String line=null;
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					if (line.length() > 0) {
						break;
					}
				}
				reader.close();
				if (line != null && line.length() > 0) {
					buildNumber = Integer.valueOf(line);
				}
			}
			catch (Exception e) {
			}
		}
		return buildNumber;
	}

	public static void setBoostPriority() {
		setThreadPriority(PRIORITY_BOOST);
	}

	/**
	 * Return the first digit 1..9 of raw/distribute (1 if none)
	 * @return
	 */
	public static int getDistributeCode() {
		if (distributeCode == 0) {
			// The default of 1 is cached before reading, so any read failure still caches 1.
			distributeCode = 1;
			try {
				InputStream is = BBApplication.getAppContext().getResources().openRawResource(R.raw.distribute);
				// available() is taken as the whole resource size and a single read is trusted to
				// fill the buffer.
				int fileSize = is.available();
				byte[] bytes = new byte[fileSize];
				is.read(bytes);
				is.close();
				int ci = 0;
				for (ci = 0; ci < fileSize; ci++) {
					// The digit '0' and any other byte are skipped: content "x03" yields 3.
					if (bytes[ci] >= '1' && bytes[ci] <= '9') {
						break;
					}
				}
				if (ci < fileSize) {
					distributeCode = bytes[ci] - '0';
				}
			}
			catch (Exception e) {
			}
		}
		return distributeCode;
	}

	public static void setBackgroundThreadPriority() {
		setThreadPriority(PRIORITY_BACKGROUND);
	}

	public static long getFirstInstallTime() {
		long ret = 0;
		PackageManager packageManager = BBApplication.getAppContext().getPackageManager();
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(BBApplication.getAppContext().getPackageName(), 0);
			// Read by reflection; any failure, the missing field included, yields 0.
			ret = PackageInfo.class.getField("firstInstallTime").getLong(packageInfo);
		} catch (Exception e) { }
		return ret;
	}

	public static void setMediumPriority() {
		setThreadPriority(PRIORITY_LEVEL_5);
	}

	public static void setForegroundPriority() {
		setThreadPriority(PRIORITY_FOREGROUND);
	}

	/**
	 * return Device Fingerprint
	 * @return
	 */
	public static String getDeviceFingerprint() {
		long ib = getFirstInstallTime();
		int uid = DeviceInfo.getAppUid();
		// Parts are joined without separators: install time 1000, model M1, uid 10123 and
		// manufacturer X give "1000M110123X".
		String fp = ""+ib+Build.MODEL+uid+Build.MANUFACTURER;
		return fp;
	}

	/**
	 * Return last modified time of the apk file
	 * @return
	 */
	public static long getApkLastModified() {
		long ret = 0;
		PackageManager packageManager = BBApplication.getAppContext().getPackageManager();
		try {
			String sourceDir = packageManager.getApplicationInfo(BBApplication.getAppContext().getPackageName(), 0).sourceDir;
			// Returns 0 when the package lookup fails or the file time cannot be read.
			ret = new File(sourceDir).lastModified();
		} catch (Exception e) { }
		return ret;
	}

	public static int getAppUid() {
		int uid = 0;
		try {
			// Returns 0 if the package lookup fails.
			uid = BBApplication.getAppContext().getPackageManager().getApplicationInfo(BBApplication.getAppContext().getPackageName(), 0).uid;
		} catch (Exception e) { }
		return uid;
	}

	public static long getBootTimeSeconds() {
		// Wall-clock time minus time since boot, in seconds; the result moves whenever the wall
		// clock is changed.
		return (System.currentTimeMillis() - SystemClock.elapsedRealtime()) / 1000;
	}

	public static synchronized String getTempDir() {
		return getStorageRoot()+File.separator+"com.zenrilin.recorder/tmp";
	}

	public static String[] getStorageMountPaths() {
		String[] paths = null;
		// Returns null below API 24; callers must handle that.
		if (Build.VERSION.SDK_INT > 23) {
			String storageRoot = getStorageRoot();
			String mountPath = null;
			String altPath = getAltStoragePath();
			if (altPath == null || altPath.length() == 0) {
				File[] dirs = BBApplication.getAppContext().getExternalFilesDirs(null);
				if (dirs != null && dirs.length >= 2 && dirs[1] != null) {
					mountPath = dirs[1].getAbsolutePath();
				}
			}
			else {
				mountPath = altPath;
			}
			int posMountPoint = 1;
			// Finds the first path segment. For a root of "/storage/emulated/0" the scan stops at
			// index 8, giving "storage"; a root of "/sdcard" gives "sdcard".
			while (posMountPoint < storageRoot.length() && storageRoot.charAt(posMountPoint) != '/') {
				posMountPoint++;
			}
			String numMountPoint = storageRoot.substring(1, posMountPoint);
			if (mountPath == null || mountPath.length() == 0) {
				// Entries after the first have no leading slash, unlike "/data".
				paths = new String[] { "/data", numMountPoint };
			}
			else {
				posMountPoint = 1;
				while (posMountPoint < mountPath.length() && mountPath.charAt(posMountPoint) != '/') {
					posMountPoint++;
				}
				// The third entry is the first segment of the secondary mount, such as "storage"
				// from "/storage/ABCD-1234/Android/...".
				paths = new String[] { "/data", numMountPoint, mountPath.substring(1, posMountPoint) };
			}
		}
		return paths;
	}

	public static synchronized String getLogDir() {
		return getStorageRoot()+File.separator+"com.zenrilin.recorder/log";
	}

	/**
	 * Convert phone number
	 * @param number
	 * @return
	 */
	public static String normalizePhoneNumber(String number) {
		// Only a leading '-' is rewritten: "-123" becomes "+123"; any other input is returned
		// unchanged, null included.
		if (number != null && number.length() > 0 && number.charAt(0) == '-') {
			number = "+"+number.substring(1);
		}
		return number;
	}

	/**
	 * Start a service, in the foreground from API 26
	 * @param intent
	 * @return
	 */
	public static ComponentName startRecordingService(Intent intent) {
		ComponentName result = null;
		Exception error = null;
		try {
			if (Build.VERSION.SDK_INT >= 26) {
				// From API 26 a service started this way must call startForeground soon after
				// starting, or the platform stops it.
				result = BBApplication.getAppContext().startForegroundService(intent);
			}
			else {
				result = BBApplication.getAppContext().startService(intent);
			}
		} catch (Exception e) {
			error = e;
		}
		// Both a thrown exception and a null component are logged in the background; the caller
		// receives null in either case.
		if (result == null) {
			HardwareLogger.writeInBackground("startForegroundService failed. "+(error==null?"":error.getMessage()), true);
		}
		return result;
	}

	public static int getTargetSdk() {
		if (targetSdk == 0) {
			try {
				PackageManager pm = BBApplication.getAppContext().getPackageManager();
				// 0 marks "not loaded", so a failed lookup is retried on the next call.
				targetSdk = pm.getPackageInfo(BBApplication.getAppContext().getPackageName(), 0).applicationInfo.targetSdkVersion;
			}
			catch (Exception e) {
			}
		}
		return targetSdk;
	}

	/**
	 * set activity title to the activity label
	 * @param activity
	 */
	public static void applyActivityTitle(Activity activity) {
		ActivityInfo activityInfo = null;
		try {
			activityInfo = activity.getPackageManager().getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
		}
		catch (Exception e) {
		}
		// When the activity has no label resource, or its info cannot be read, the current title
		// is left as is.
		if (activityInfo != null && activityInfo.labelRes != 0) {
			activity.setTitle(activityInfo.labelRes);
		}
	}

	public static int getVersionCode() {
		if (versionCode == 0) {
			try {
				PackageManager pm = BBApplication.getAppContext().getPackageManager();
				versionCode = pm.getPackageInfo(BBApplication.getAppContext().getPackageName(), 0).versionCode;
			}
			catch (Exception e) {
			}
		}
		return versionCode;
	}

	/**
	 * Return file size in MB or KB
	 * @param bytes
	 * @return
	 */
	public static String formatFileSize(long bytes) {
		boolean isMB = false;
		double sz = (double)bytes;
		// Values below 1 MiB are shown in KB and larger ones in MB. For example, 1536 bytes gives
		// "1.5KB", 500 gives "0.5KB" and 1048576 gives "1MB".
		if (bytes < 1048576) {
			sz /= 1024.0;
		}
		else {
			isMB = true;
			sz = (double) bytes / (1024.0 * 1024.0);
		}
		// At most one decimal digit and at least one integer digit are shown; the decimal
		// separator follows the default locale.
		String num = new DecimalFormat("#0.#").format(sz);
		if (isMB) {
			return num + "MB";
		}
		else {
			return num + "KB";
		}
	}

	/**
	 * return calendar
	 * @return
	 */
	public static Calendar getCalendar() {
		return Calendar.getInstance();
	}

	/**
	 * Return names of the files under a path, without the prefix and suffix
	 * @param dir
	 * @param startwith
	 * @param endwith
	 * @return
	 */
	public static ArrayList<String> listFileNames(String dir, String startwith, String endwith) {
		// Returns an empty list, never null, when dir is null or cannot be listed.
		ArrayList<String> result = new ArrayList<String>();
		if (dir == null) {
			return result;
		}
		File d = new File(dir);
		File[] files = d.listFiles();
		if (files == null) {
			return result;
		}
		for (File f : files) {
			String name = f.getName();
			if (name == null) {
				continue;
			}
			if ( ! (startwith == null || startwith.length() == 0 || name.startsWith(startwith))) {
				continue;
			}
			if ( ! (endwith == null || endwith.length() == 0 || name.endsWith(endwith))) {
				continue;
			}
			// A null or empty prefix or suffix strips nothing. For example, "rec_001.amr" with
			// "rec_" and ".amr" gives "001".
			int start = startwith == null ? 0 : startwith.length();
			int end = name.length();
			if (endwith != null) {
				end -= endwith.length();
			}
			result.add(name.substring(start, end));
		}
		return result;
	}

	/**
	 * Copy file, falling back to shell commands
	 * @param fromFile
	 * @param toFile
	 * @return
	 */
	public static boolean copyFileFallback(String fromFile,String toFile) {
		boolean result = false;
		// The Java copy is tried first; the shell commands run only when it fails.
		result=copyFile(fromFile,toFile,true);
		if (!result) {
			final String cmd1 = "rm  \"" + toFile + "\"";
			final String cmd2 = "cat \"" + fromFile + "\" > \"" + toFile + "\"";
			int code = 0;
			// The root path is used only when the server is enabled and no recording is running.
			// The rm result is ignored and only the cat exit code decides success.
			if (FixRecordIssueActivity.isServerEnabled() && RecordService.isServiceNotRecording()) {
				RecordService.runRootCommand(cmd1);
				code = RecordService.runRootCommand(cmd2);
			}
			else {
				RecordService.runShellCommand(cmd1);
				code = RecordService.runShellCommand(cmd2);
			}
			result = (code==0);
		}
		return result;
	}

	/**
	 * Return system property value
	 * @param key
	 * @return
	 */
	public static String getSystemProperty(String key) {
		String value = null;
		// From API 28 the read is delegated to RecordService. Earlier versions call the hidden
		// class by reflection and return null after printing the error.
		if (Build.VERSION.SDK_INT >= 28) {
			value = RecordService.readSystemProperty(key);
		}
		else {
			try {
				Class<?> c = Class.forName("android.os.SystemProperties");
				Method get = c.getMethod("get", String.class);
				value = (String)get.invoke(c, key);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return value;
	}

	/**
	 * Return recording file and storage info
	 * @return
	 */
	public static String getDebugInfo() {
		// countClips returns two counts; index 0 is reported as CCF and index 1 as MCF.
		int[] countClipFiles = FileManager.getClipLocation().countClips();
		int ccf = countClipFiles[0];
		int mcf = countClipFiles[1];
		int ccd = new DataSource.ClipTypeZeroSource().getCount();
		int mcd = new DataSource.ClipTypeOneSource().getCount();
		// Starts from the settings summary, so the result is that summary followed by four clip
		// counts.
		StringBuilder sb = buildSettingsInfo();
		sb.append(" MCD:" + mcd);
		sb.append(" MCF:" + mcf);
		sb.append(" CCD:" + ccd);
		sb.append(" CCF:" + ccf);
		return sb.toString();
	}

	/**
	 * Return alternative storage path (secondary external files dir whose volume root is not writable)
	 * @return
	 */
	public static String getAltStoragePath() {
		if (altStoragePath == null) {
			altStoragePath = "";
			if (Build.VERSION.SDK_INT >= 19) {
				// Index 1 of the external files dirs is the second volume; with fewer than two
				// entries the cached value stays "".
				File[] externalDirs = BBApplication.getAppContext().getExternalFilesDirs(null);
				if (externalDirs != null && externalDirs.length >= 2) {
					String altDirPath = "";
					if (externalDirs[1] != null) {
						altDirPath = externalDirs[1].getAbsolutePath();
					}
					// The volume root is the part before "/Android/data/". For example,
					// "/storage/ABCD-1234/Android/data/pkg/files" gives "/storage/ABCD-1234". A
					// position of 0 would leave no root, so it is skipped.
					int usbEndPos = altDirPath.indexOf("/Android/data/");
					if (usbEndPos > 0) {
						String fileName = altDirPath.substring(0, usbEndPos) + File.separator + "bbrec" + System.currentTimeMillis() + ".tmp";
						File f = new File(fileName);
						boolean result = false;
						// If a file with the probe name already exists, whether it can be deleted
						// stands in for writability.
						if (f.exists()) {
							result = f.delete();
						}
						else {
							try {
								result = f.createNewFile();
							}
							catch (Exception e) {
							}
							// Deleted whether or not creation succeeded, so the probe leaves no
							// file behind.
							f.delete();
						}
						// The app's own directory on that volume is used only when the volume root
						// cannot be written.
						if ( ! result) {
							altStoragePath = altDirPath;
						}
					}
				}
			}
		}
		return altStoragePath;
	}

	/**
	 * check if we have all required permissions
	 * @param includeOverlay
	 * @return
	 */
	public static boolean areAllRequiredPermissionsGranted(boolean includeOverlay) {
		// Only rows marked required count; optional rows such as contacts never make this false.
		DeviceInfo.refreshPermissionStatus(false);
		boolean hasOptionalOverlay = SettingsActivity.isInCallButtonShown();
		for (int i = 0; i < DeviceInfo.permissionTable.length; i++) {
			int minsdk = Integer.valueOf(DeviceInfo.permissionTable[i][4]);
			int maxsdk = Integer.valueOf(DeviceInfo.permissionTable[i][5]);
			if ((minsdk != 0 && Build.VERSION.SDK_INT < minsdk)
					|| (maxsdk != 0 && Build.VERSION.SDK_INT > maxsdk)
					|| (( ! includeOverlay || ! hasOptionalOverlay) && i == OVERLAY_INDEX)
				) {
				continue;
			}
			if (DeviceInfo.permissionTable[i][0].equals("1") && DeviceInfo.permissionTable[i][1].equals("1") && DeviceInfo.permissionTable[i][2].equals("0") ) {
				return false;
			}
		}
		return true;
	}

	@SuppressLint("InlinedApi")
	public static void refreshPermissionStatus(boolean force) {
		// Runs once per process unless forced; the flag is set first, so a run that throws midway
		// is not retried.
		if (DeviceInfo.permissionsChecked == false || force) {
			int index = 0;
			DeviceInfo.permissionsChecked = true;
			String[] requestedPermissions = null;
			try {
				PackageManager pm = BBApplication.getAppContext().getPackageManager();
				PackageInfo pi = pm.getPackageInfo(BBApplication.getAppContext().getPackageName(), PackageManager.GET_PERMISSIONS);
				requestedPermissions = pi.requestedPermissions;
			}
			catch (Exception e) {
			}
			// If the package info cannot be read, the declared flags keep their previous values.
			if (requestedPermissions != null) {
				for (int i = 0; i < DeviceInfo.permissionTable.length; i++) {
					if ( ! DeviceInfo.permissionTable[i][0].equals("0")) {
						int found = 0;
						for (String p : requestedPermissions) {
							if (DeviceInfo.permissionTable[i][3].equals(p)) {
								found = 1;
								break;
							}
						}
						if (found == 0) {
							// A row that is not in the manifest is marked undeclared for the rest
							// of the process; no later refresh restores it.
							DeviceInfo.permissionTable[i][0] = "0";
						}
					}
				}
			}
			for (index = 0; index < DeviceInfo.permissionTable.length; index++) {
				// The grant flag is refreshed for every row, undeclared rows included.
				int permissionStatus = ContextCompat.checkSelfPermission(BBApplication.getAppContext(), DeviceInfo.permissionTable[index][3]);
				DeviceInfo.permissionTable[index][2] = (permissionStatus==PackageManager.PERMISSION_GRANTED)?"1":"0";
			}
			if (Build.VERSION.SDK_INT >= 23) {
				// Overlay access is a special setting and not a runtime grant, so from API 23 its
				// flag is replaced by the overlay check.
				DeviceInfo.permissionTable[OVERLAY_INDEX][2] = Settings.canDrawOverlays(BBApplication.getAppContext())?"1":"0";
			}
		}
	}

	/**
	 * Return list of permissions declared but not granted
	 * @param includeContacts
	 * @param includeOverlay
	 * @return
	 */
	public static ArrayList<String> getDeniedPermissions(boolean includeContacts,boolean includeOverlay) {
		DeviceInfo.refreshPermissionStatus(false);
		ArrayList<String> result = new ArrayList<String>();
		boolean hasOptionalOverlay = SettingsActivity.isInCallButtonShown();
		for (int i = 0; i < DeviceInfo.permissionTable.length; i++) {
			int minsdk = Integer.valueOf(DeviceInfo.permissionTable[i][4]);
			int maxsdk = Integer.valueOf(DeviceInfo.permissionTable[i][5]);
			// Returns every declared, denied row in range, required or not. Contacts are left out
			// unless asked for, and overlay unless asked for and the in-call button is on.
			if ((minsdk != 0 && Build.VERSION.SDK_INT < minsdk)
					|| (maxsdk != 0 && Build.VERSION.SDK_INT > maxsdk)
					|| (( ! includeContacts) && i == CONTACTS_INDEX)
					|| ( ! (includeOverlay && hasOptionalOverlay) && i == OVERLAY_INDEX)
				) {
				continue;
			}
			if (DeviceInfo.permissionTable[i][0].equals("1") && DeviceInfo.permissionTable[i][2].equals("0")) {
				result.add(DeviceInfo.permissionTable[i][3]);
			}
		}
		return result;
	}

	/**
	 * Return comma separated names of permissions declared but not granted
	 * @param includeContacts
	 * @param includeOverlay
	 * @return
	 */
	public static String getPermissionNames(boolean includeContacts,boolean includeOverlay) {
		DeviceInfo.refreshPermissionStatus(false);
		String result = "";
		boolean hasOptionalOverlay=SettingsActivity.isInCallButtonShown();
		for (int i = 0; i < DeviceInfo.permissionTable.length; i++) {
			int minsdk = Integer.valueOf(DeviceInfo.permissionTable[i][4]);
			int maxsdk = Integer.valueOf(DeviceInfo.permissionTable[i][5]);
			if ((minsdk != 0 && Build.VERSION.SDK_INT < minsdk)
					|| (maxsdk != 0 && Build.VERSION.SDK_INT > maxsdk)
					|| (( ! includeContacts) && i == CONTACTS_INDEX)
					|| ( ! (includeOverlay && hasOptionalOverlay) && i == OVERLAY_INDEX)
				) {
				continue;
			}
			// Uses the same filter as getDeniedPermissions; the names are joined with ", ", and ""
			// means nothing is missing.
			if (DeviceInfo.permissionTable[i][0].equals("1") && DeviceInfo.permissionTable[i][2].equals("0")) {
				if (result.length() == 0) {
					result = DeviceInfo.permissionTable[i][3];
				}
				else {
					result = result + ", " + DeviceInfo.permissionTable[i][3];
				}
			}
		}
		return result;
	}

	/**
	 * copy a raw resource to toDir/toFilename
	 * @param resId
	 * @param toDir
	 * @param toFilename
	 * @return
	 */
	public static boolean copyRawResource(int resId,String toDir,String toFilename) {
		boolean result = false;
		File toDirFile = new File(toDir);
		// mkdirs failure is detected by the exists() check below rather than by its return value.
		toDirFile.mkdirs();
		String toFile = toDir+File.separator+toFilename;
		File toFileFile = new File(toFile);
		if (toFileFile.exists()) {
			// The old target is deleted before copying, so a failed copy leaves either no file or
			// a partial one, never the previous content.
			toFileFile.delete();
		}
		if (toDirFile.exists()) {
			byte[] buffer = new byte[32 * 1024];
			InputStream is = null;
			FileOutputStream fos = null;
			try {
				is = BBApplication.getAppContext().getResources().openRawResource(resId);
				fos = new FileOutputStream(toFile);
				int done = -1;
				while ((done = is.read(buffer)) >= 0) {
					fos.write(buffer, 0, done);
				}
				// The loop ends only at -1 or with an exception, so reaching this line means the
				// whole resource was copied.
				if (done == -1) {
					result = true;
				}
				fos.close();
				is.close();
			}
			catch (Exception e) {
			}
			finally {
				// Closing again in finally covers the exception path; streams already closed above
				// are closed quietly a second time.
				closeQuietly(fos);
				closeQuietly(is);
			}
		}
		return result;
	}

	public static void deleteRecursively(File dir) {
		if (dir != null) {
			// Children are deleted before the directory itself, since deleting a non-empty
			// directory fails. Every failure is ignored.
			File[] files = dir.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					if (files[i].isFile()) {
						files[i].delete();
					}
					else if (files[i].isDirectory()) {
						deleteRecursively(files[i]);
					}
				}
			}
			dir.delete();
		}
	}

	/**
	 * Copy all files from one folder to one folder.
	 * @param fromDir
	 * @param toDir
	 * @param recursive
	 * @param filenameStartWith
	 * @param filenameContains
	 * @param filenameEndsWith
	 * @return Number of files copied
	 */
	public static int copyDirectory(File fromDir, File toDir, boolean recursive,String filenameStartWith,String filenameContains,String filenameEndsWith) {
		// Returns the number of files copied, including those in subdirectories; existing targets
		// are always overwritten.
		int result = 0;
		if (fromDir == null || toDir == null) {
			return result;
		}
		if ( ! toDir.exists()) {
			toDir.mkdirs();
		}
		File[] files = fromDir.listFiles();
		if (files == null) {
			return result;
		}
		for (File fromFile : files) {
			String fileName = fromFile.getName();
			if (fileName == null || fileName.equals(".") || fileName.equals("..")) {
				continue;
			}
			// The name filters also apply to subdirectories, so a subdirectory whose name does not
			// match is skipped with all its contents.
			if (filenameStartWith != null && filenameStartWith.length() > 0 && ! fileName.startsWith(filenameStartWith)) {
				continue;
			}
			if (filenameContains != null && filenameContains.length() > 0 && ! fileName.contains(filenameContains)) {
				continue;
			}
			if (filenameEndsWith != null&& filenameEndsWith.length() > 0 && ! fileName.endsWith(filenameEndsWith)) {
				continue;
			}
			File toFile = new File(toDir.getAbsolutePath()+File.separator+fileName);
			if (fromFile.isFile()) {
				boolean succ = copyFile(fromFile, toFile, true);
				if (succ) {
					result++;
				}
			}
			else if (fromFile.isDirectory() && recursive) {
				result += copyDirectory(fromFile, toFile, recursive,filenameStartWith,filenameContains,filenameEndsWith);
			}
		}
		return result;
	}

	/**
	 * Copy one file to another; returns true also when the target exists and is not overwritten
	 * @param fromFile
	 * @param toFile
	 * @param overwrite
	 * @return
	 */
	public static boolean copyFile(File fromFile, File toFile, boolean overwrite) {
		// Fails when the source is missing. When the target exists and overwrite is false, it
		// returns true without copying.
		if (fromFile == null || ! fromFile.exists() || toFile == null) {
			return false;
		}
		try {
			boolean doCopy = false;
			if (toFile.exists()) {
				if (overwrite) {
					// The delete result is ignored; opening the output stream truncates the target
					// in either case.
					toFile.delete();
					doCopy = true;
				}
			}
			else {
				doCopy = true;
			}
			if (doCopy) {
				InputStream is = null;
				OutputStream os = null;
				try {
					is = new FileInputStream(fromFile);
					os = new FileOutputStream(toFile);
					byte[] buf = new byte[1024];
					int len = 0;
					while ((len = is.read(buf)) > 0) {
						os.write(buf, 0, len);
					}
					is.close();
					os.close();
				}
				finally {
					closeQuietly(is);
					closeQuietly(os);
				}
			}
			// Reached after a copy or a deliberate skip; an I/O error falls through to false and
			// may leave a partial target.
			return true;
		}
		catch (Exception e) {

		}
		return false;
	}

	public static boolean copyFile(String fromFile,String toFile,boolean overwrite) {
		// Empty or null paths give false before any File is built.
		if (fromFile==null||fromFile.length()<=0||toFile==null||toFile.length()<=0) {
			return false;
		}
		return copyFile(new File(fromFile),new File(toFile),overwrite);
	}

	public static boolean copyFileOverwrite(String fromFile,String toFile) {
		return copyFile(fromFile,toFile,true);
	}

	public static String padInt(int val, int padLength) {
		// Uses padLeft, so wider values keep only their last digits: 1234 padded to 2 gives "34",
		// while 5 gives "05".
		return padLeft(String.valueOf(val), '0', padLength);
	}

	public static String padLong(long val, int padLength) {
		String str = String.valueOf(val);
		return padLeft(str, '0', padLength);
	}

	/**
	 * Compare byte sums and xors of two files
	 * @param fn_assets
	 * @param fn_acena
	 * @return
	 */
	public static boolean checksumsMatch(String fn_assets,String fn_acena) {
		// Compares a signed-byte sum and an XOR of each file, not their bytes. Files holding the
		// same bytes in a different order also match, and any open or read error gives false.
		long sum_assets=0;
		long sum_acena=0;
		byte xor_assets=0;
		byte xor_acena=0;
		byte[] bytes = new byte[32*1024];
		boolean isIdentical = false;
		FileInputStream stream_acena = null;
		InputStream stream_assets = null;
		try {
			stream_assets = new FileInputStream(fn_assets);
			while (true) {
				int count = -1;
				count = stream_assets.read(bytes);
				if (count < 0) {
					stream_assets.close();
					stream_assets=null;
					break;
				}
				for (int i = 0; i < count; i++) {
					// Bytes above 127 add negative values, identically for both files, so the
					// comparison stays consistent.
					sum_assets += bytes[i];
					xor_assets ^= bytes[i];
				}
			}
			stream_acena = new FileInputStream(fn_acena);
			while (true) {
				int count = -1;
				count = stream_acena.read(bytes);
				if (count < 0) {
					stream_acena.close();
					stream_acena = null;
					break;
				}
				for (int i = 0; i < count; i++) {
					sum_acena += bytes[i];
					xor_acena ^= bytes[i];
				}
			}
		}
		catch (Exception e) {
			return false;
		}
		finally {
			closeQuietly(stream_assets);
			closeQuietly(stream_acena);
		}
		if (sum_assets == sum_acena && xor_assets == xor_acena) {
			isIdentical = true;
		}
		return isIdentical;
	}

	/**
	 * Each character of tokens is a separate delimiter and empty tokens are skipped: "a,,b" on ","
	 * gives "a" and "b". Returns null for empty input or when there are no tokens.
	 */
	public static String[] splitTokens(String str,String tokens) {
		String[] result = null;
		if (str==null||str.length()<=0||tokens==null||tokens.length()<=0) {
			return result;
		}
		try {
			StringTokenizer st = new StringTokenizer(str,tokens);
			int count = st.countTokens();
			if (count<=0) {
				return result;
			}
			result = new String[count];
			int ci=0;
			try {
				while(ci<count) {
					result[ci]=st.nextToken();
					ci++;
				}
			}
			catch (Exception e) {

			}
		}
		catch (Exception e) {

		}
		return result;
	}

	/**
	 * Return 0/1/2 (0:file empty or unreadable; 1: different; 2: same sum and xor)
	 * @param asset_fn
	 * @param file_fn
	 * @return
	 */
	public static int compareAssetWithFile(String asset_fn,String file_fn) {
		// Errors are swallowed. If the asset cannot be opened, the file is never read, its sums
		// stay zero and the result is 0.
		long sum_asset=0;
		long sum_file=0;
		byte xor_asset=0;
		byte xor_file=0;
		final int bufSize=32*1024;
		byte[] bytes = new byte[bufSize];
		//assets
		InputStream stream_assets = null;
		InputStream stream_file = null;
		try {
			stream_assets = BBApplication.getAppContext().getAssets().open(asset_fn);
			while (true) {
				int count = -1;
				count = stream_assets.read(bytes);
				if (count < 0) {
					stream_assets.close();
					stream_assets=null;
					break;
				}
				for (int i = 0; i < count; i++) {
					sum_asset += bytes[i];
					xor_asset ^= bytes[i];
				}
			}
			stream_file = new FileInputStream(file_fn);
			while (true) {
				int count = -1;
				count = stream_file.read(bytes);
				if (count < 0) {
					stream_file.close();
					stream_file = null;
					break;
				}
				for (int i = 0; i < count; i++) {
					sum_file += bytes[i];
					xor_file ^= bytes[i];
				}
			}
		}
		catch (Exception e) {

		}
		finally {
			closeQuietly(stream_assets);
			closeQuietly(stream_file);
		}
		// A missing or empty file, or one whose bytes sum and XOR to zero, such as all-zero
		// content, gives 0 no matter what the asset holds.
		if ((sum_file!=0)||(xor_file!=0)) {
			if (sum_asset == sum_file && xor_asset == xor_file) {
				return 2;
			}
			else {
				return 1;
			}
		}
		else {
			return 0;
		}
	}

	/**
	 * Same as compareAssetWithFile, reading a raw resource instead of an asset; it returns 0 for
	 * an empty or unreadable file, 1 when they differ and 2 when sum and XOR match.
	 */
	public static int compareResourceWithFile(int resId,String file_fn) {
		long sum_resource=0;
		long sum_file=0;
		byte xor_resource=0;
		byte xor_file=0;
		final int bufSize=32*1024;
		byte[] bytes = new byte[bufSize];
		InputStream stream_resource = null;
		InputStream stream_file = null;
		try {
			stream_resource = BBApplication.getAppContext().getResources().openRawResource(resId);
			while (true) {
				int count = -1;
				count = stream_resource.read(bytes);
				if (count < 0) {
					stream_resource.close();
					stream_resource=null;
					break;
				}
				for (int i = 0; i < count; i++) {
					sum_resource += bytes[i];
					xor_resource ^= bytes[i];
				}
			}
			stream_file = new FileInputStream(file_fn);
			while (true) {
				int count = -1;
				count = stream_file.read(bytes);
				if (count < 0) {
					stream_file.close();
					stream_file = null;
					break;
				}
				for (int i = 0; i < count; i++) {
					sum_file += bytes[i];
					xor_file ^= bytes[i];
				}
			}
		}
		catch (Exception e) {

		}
		finally {
			closeQuietly(stream_resource);
			closeQuietly(stream_file);
		}
		if ((sum_file!=0)||(xor_file!=0)) {
			if (sum_resource == sum_file && xor_resource == xor_file) {
				return 2;
			}
			else {
				return 1;
			}
		}
		else {
			return 0;
		}
	}

	/**
	 * Return path string
	 * @param path
	 * @param name
	 * @return
	 */
	public static String joinPath(String path,String name) {
		String result = "";
		if (path==null||path.length()<=0) {
			result=name;
		}
		else if (name==null||name.length()<=0) {
			result=path;
		}
		else {
			// A single slash is inserted only when path lacks one; a name that starts with '/'
			// still produces a doubled slash.
			if (path.charAt(path.length() - 1) == '/') {
				result=path+name;
			}
			else {
				result=path+"/"+name;
			}
		}
		// Normalises the result to start with '/' and drop one trailing '/', except for the root.
		// For example, ("a","b") gives "/a/b", ("/x/",null) gives "/x" and (null,null) gives "/".
		if (result==null||result.length()==0) {
			result="/";
		}
		if (result.charAt(0)!='/') {
			result="/"+result;
		}
		if (result.length()>1&&result.charAt(result.length()-1)=='/') {
			result=result.substring(0, result.length()-1);
		}
		return result;
	}

	/**
	 * @param seconds
	 * @param includeHours
	 * @return
	 */
	public static String formatDuration(int seconds,boolean includeHours) {
		String result="";
		int secs=seconds;
		int hours=0;
		// Without hours, minutes are not wrapped: 3725 seconds gives "62:05", and with hours
		// "01:02:05".
		if (includeHours) {
			hours=secs/3600;
		}
		secs=secs-hours*3600;
		int minutes = secs/60;
		secs=secs-minutes*60;
		if (includeHours) {
			result=String.format(Locale.ENGLISH, "%02d:%02d:%02d",hours,minutes,secs);
		}
		else {
			result = String.format(Locale.ENGLISH, "%02d:%02d", minutes, secs);
		}
		return result;
	}

	public static boolean isTargetBelow24() {
		// True if either the app's target or the device is below API 24; a failed target lookup
		// reads as 0 and also gives true.
		return (getTargetSdk() < 24 || Build.VERSION.SDK_INT < 24);
	}

	/**
	 * Return formatted time string
	 * @param milliseconds
	 * @param iso8601Diff minutes offset from UTC, 9999 for the default time zone
	 * @param isUtc
	 * @param includeSeconds
	 * @return
	 */
	public static String formatDate(long milliseconds,int iso8601Diff,boolean isUtc,boolean includeSeconds) {
		Date date = new Date(milliseconds);
		// isUtc only chooses the English locale; the zone itself comes from iso8601Diff alone.
		Locale locale = isUtc ? Locale.ENGLISH : BBApplication.getDefaultLocale();
		SimpleDateFormat fmt = new SimpleDateFormat(includeSeconds ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd HH:mm", locale);
		// 9999 keeps the default zone; any other value is a fixed offset in minutes, so 480
		// formats at UTC+8 with no daylight saving.
		if (iso8601Diff != 9999) {
			TimeZone tz = TimeZone.getTimeZone("UTC");
			tz.setRawOffset(iso8601Diff * 60000);
			fmt.setTimeZone(tz);
		}
		String result = fmt.format(date);
		return result;
	}

	/**
	 * Return sdcard root path
	 * @return
	 */
	public static synchronized String getStorageRoot() {
		String rootPath = Environment.getExternalStorageDirectory().getPath();
		String rootPathNew = File.separator + "sdcard";
		// The probe runs once; the class-level lock, shared with getTempDir and getLogDir, keeps
		// concurrent first calls from probing twice.
		if (sdcardMode == 0) {
			String tmpFileName = rootPathNew + File.separator + "bb" + System.currentTimeMillis() + ".tmp";
			File tmpFile = new File(tmpFileName);
			boolean tmpFileCreated = false;
			try {
				tmpFileCreated = tmpFile.createNewFile();
			}
			catch (Exception e) {
			}
			tmpFile.delete();
			sdcardMode = 1;
			// Mode 2 uses "/sdcard" only when a temp file could be created there; otherwise the
			// platform's external storage path is kept.
			if (tmpFileCreated) {
				sdcardMode = 2;
			}
		}
		if (sdcardMode == 2) {
			rootPath = rootPathNew;
		}
		return rootPath;
	}

	public static boolean extractFromApk(String filename, String toDir) {
		File toDirFile = new File(toDir);
		toDirFile.mkdirs();
		boolean result = false;
		if (toDirFile.exists()) {
			String srcPkgFile = null;
			try {
				PackageManager pm = BBApplication.getAppContext().getPackageManager();
				srcPkgFile = pm.getApplicationInfo(BBApplication.getAppContext().getPackageName(), 0).sourceDir;
			}
			catch (Exception e) {
			}
			if (srcPkgFile != null && srcPkgFile.length() > 0) {
				ArrayList<String> fileNames = new ArrayList<String>();
				fileNames.add(filename);
				// Only the named entry is extracted from the installed package file, and only a
				// return of 1 counts as success.
				int unzResult = ZipUtil.unzipFile(srcPkgFile, toDirFile, fileNames, true);
				if (unzResult == 1) {
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Return md5 of a string (hex digits of each byte without zero padding)
	 * @param s
	 * @return
	 */
	public static String md5Hex(String s) {
		// Each digest byte becomes hex without zero padding, so 0x0a gives "a" and the output can
		// be shorter than 32 characters. Text is encoded with the platform default charset, and
		// empty or null input returns "".
		if (s != null && s.length() > 0) {
			try {
				MessageDigest md = MessageDigest.getInstance("MD5");
				md.update(s.getBytes());
				byte[] b = md.digest();
				StringBuffer buf = new StringBuffer();
				for (int offset = 0; offset < b.length; offset++) {
					buf.append(Integer.toHexString(b[offset] & 0xff));
				}
				s = buf.toString();
			}
			catch (NoSuchAlgorithmException e) {
			}
		}
		else {
			s = "";
		}
		return s;
	}

	/**
	 * Copy a file from assets to toDir/toFilename
	 * @param filename
	 * @return
	 */
	public static boolean copyAsset(String filename, String toDir, String toFilename) {
		File toDirFile = new File(toDir);
		toDirFile.mkdirs();
		String toFile = toDir+File.separator+toFilename;
		File toFileFile = new File(toFile);
		if (toFileFile.exists()) {
			toFileFile.delete();
		}
		boolean result = false;
		if (toDirFile.exists()) {
			byte[] buffer = new byte[32 * 1024];
			InputStream is = null;
			FileOutputStream fos = null;
			try {
				is = BBApplication.getAppContext().getAssets().open(filename);
				fos = new FileOutputStream(toFile);
				int done = -1;
				while ((done = is.read(buffer)) >= 0) {
					fos.write(buffer, 0, done);
				}
				if (done == -1) {
					result = true;
				}
				fos.close();
				is.close();
			}
			catch (Exception e) {
			}
			finally {
				closeQuietly(fos);
				closeQuietly(is);
			}
		}
		return result;
	}

	/**
	 * Return the default locale
	 * @return
	 */
	public static String getLocale() {
		return Locale.getDefault().toString();
	}

	/**
	 * return device name
	 * @return
	 */
	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// The manufacturer is prefixed unless the model already begins with it, ignoring case. For
		// example, "acme" with "X1" gives "acme X1", then "Acme X1".
		if (manufacturer.length() > 0 && ! model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
			model = manufacturer + " " + model;
		}
		if (model.length() > 1) {
			model = Character.toUpperCase(model.charAt(0)) + model.substring(1);
		}
		return model.length() == 0 ? "Unknown" : model;
	}

	/**
	 * return android id padded or cut to 16 chars, as is if shorter than 4
	 * @return
	 */
	public static String getDeviceIdShort() {
		final String id;
		final int IDLEN=16;
		// Emulators without root access get "", so they share no usable id.
		if (isEmulator() && ! RecordService.hasSuAccess()) {
			return "";
		}
		String androidIdFull = getAndroidId();
		// Ids of 4 or more characters are padded with zeros and cut to 16; a 15-character id gains
		// one '0'. Shorter ids, "" included, are returned unchanged.
		if (androidIdFull.length() >= 4) {
			androidIdFull=androidIdFull+"0000000000000000";
			id = androidIdFull.substring(0, IDLEN);
		}
		else {
			id=androidIdFull;
		}
		return id;
	}

	public static int getBufferSize() {
		int buffer_size = 320;//4 * 80
		// Later checks override earlier ones: 320 below API 25, 400 on API 25 and 560 from API 26.
		if (Build.VERSION.SDK_INT >= 25) {
			buffer_size = 400;//4 * 100;
		}
		if (Build.VERSION.SDK_INT >= 26) {
			buffer_size = 560;//4 * 140
		}
		return buffer_size;
	}

	/**
	 * return android id
	 * @return
	 */
	private static String getAndroidId() {
		String androidId = null;
		try {
			androidId = Settings.Secure.getString(BBApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		catch (Exception e) {

		}
		// Never returns null, so callers can call length() directly.
		if (androidId == null) {
			androidId = "";
		}
		return androidId;
	}

	/**
	 * return the deviceUniqueId property of the first DRM scheme that has one
	 * @return
	 */
	@TargetApi(18)
	private static String getDrmDeviceId() {
		UUID widevineUuid = new UUID(-1301668207276963122L, -6645017420763422227L);
		UUID commonPsshUuid = new UUID(1186680826959645954L, -5988876978535335093L);
		UUID clearKeyUuid = new UUID(-2129748144642739255L, 8654423357094679310L);
		UUID playReadyUuid = new UUID(-7348484286925749626L, -6083546864340672619L);
		// The four schemes are tried in a fixed order, and each one only while the previous result
		// is null or empty.
		byte[] id = null;
		try {
			id = new MediaDrm(widevineUuid).getPropertyByteArray("deviceUniqueId");
		}
		catch (Exception e) {
		}
		if (id == null || id.length == 0) {
			try {
				id = new MediaDrm(commonPsshUuid).getPropertyByteArray("deviceUniqueId");
			}
			catch (Exception e) {
			}
			if (id == null || id.length == 0) {
				try {
					id = new MediaDrm(clearKeyUuid).getPropertyByteArray("deviceUniqueId");
				}
				catch (Exception e) {
				}
				if (id == null || id.length == 0) {
					try {
						id = new MediaDrm(playReadyUuid).getPropertyByteArray("deviceUniqueId");
					}
					catch (Exception e) {
					}
				}
			}
		}
		// Only null returns "" here; an empty array from the last attempt also gives "" because
		// the loop appends nothing.
		if (id == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : id) {
			// Two lowercase hex digits per byte, so a 16-byte id gives 32 characters.
			sb.append(String.format(Locale.ENGLISH, "%02x", b & 0xff));
		}
		return sb.toString();
	}

	public static String getOperatorCode() {
		String mccmnc = null;
		try {
			TelephonyManager tm = (TelephonyManager)BBApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
			// CDMA phones read the home operator from a system property; other phones use the
			// resource configuration.
			if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
				mccmnc = getSystemProperty("ro.cdma.home.operator.numeric");
			}
			else {
				Configuration config = BBApplication.getAppContext().getResources().getConfiguration();//用getConfiguration的方法获取
				int mcc_mnc[] = new int[2];
				mcc_mnc[0] = config.mcc;
				mcc_mnc[1] = config.mnc;
				// 0xFFFF is normalised to 0 before formatting.
				if (mcc_mnc[1] == 0xFFFF) {
					mcc_mnc[1] = 0;
				}
				// An MCC of 0 leaves the code unset so the SIM and network fallbacks below are
				// tried. Otherwise the code is three digits each: MCC 310 with MNC 26 gives
				// "310026".
				if (mcc_mnc[0] != 0x000) {
					mccmnc = String.format(Locale.ENGLISH,"%03d%03d",mcc_mnc[0],mcc_mnc[1]);
				}
			}
			// The SIM operator is used only when the SIM is ready, and the network operator only
			// when everything earlier gave nothing. It may still return null.
			if ((mccmnc==null||mccmnc.length()==0)&&(tm.getSimState()==TelephonyManager.SIM_STATE_READY)) {
				mccmnc = tm.getSimOperator();
			}
			if (mccmnc == null || mccmnc.length() == 0) {
				mccmnc = tm.getNetworkOperator();
			}
		}
		catch (Exception e) {
		}
		return mccmnc;
	}

	/**
	 * return device manufacturer and model
	 * @return
	 */
	public static String getDeviceInfo() {
		int alsaPlatform=RecordService.getExecutableBits("/system/bin/audioserver");
		// Any result other than 32 or 64 from the audio server binary triggers a second check on
		// the media server binary.
		if (alsaPlatform != 32 && alsaPlatform != 64) {
			alsaPlatform = RecordService.getExecutableBits("/system/bin/mediaserver");
		};
		StringBuilder sb = new StringBuilder();
		sb.append("MANUFACTURER:"+ Build.MANUFACTURER + " | ");
		sb.append("MODEL:"+ Build.MODEL + " | ");
		sb.append("PRODUCT:"+ Build.PRODUCT + " | ");
		sb.append("BOARD:"+ Build.BOARD + " | ");
		sb.append("BRAND:"+ Build.BRAND + " | ");
		sb.append("DEVICE:"+ Build.DEVICE + " | ");
		sb.append("RELEASE:"+ Build.VERSION.RELEASE + " | ");
		sb.append("SDK_INT:"+ Build.VERSION.SDK_INT + " | ");
		sb.append("PLATFORM:" + getSystemProperty("ro.board.platform") + " | ");
		sb.append("MEDIATEK:" + getSystemProperty("ro.mediatek.platform") + " | ");
		sb.append("CMDEVICE:" + getSystemProperty("ro.cm.device") + " | ");
		sb.append("MCCMNC:" + getOperatorCode() + " | ");
		sb.append("SLOTNUM:" + ImeiManager.getImeiCount() + " | ");
		sb.append("ABIS:" + Build.CPU_ABI + "," + Build.CPU_ABI2 + " | ");
		sb.append("HARDWARE:" + Build.HARDWARE + " | ");
		sb.append("RADIOVERSION:" + Build.getRadioVersion() + " | ");
		sb.append("BOOTLOADER:" + Build.BOOTLOADER + " | ");
		sb.append("BUILD_ID:" + Build.ID + " | ");
		sb.append("BUILD_TIME_NUM:" + Build.TIME + " | ");
		// Offset 0 with isUtc true formats the build time in UTC with the English locale.
		sb.append("BUILD_TIME_STR:" + DeviceInfo.formatDate(Build.TIME, 0, true, true) + " | ");
		sb.append("PLATFORM_APP:" + (RecordService.is32BitApp() ? 32 : 64) + " | ");
		sb.append("PLATFORM_CHN:" + (DeviceInfo.isGooglePlayBuild() ? "GP" : "ST") + " | ");
		sb.append("PLATFORM_AUDIO:" + alsaPlatform + " | ");
		// Each field ends with " | " except this last one, so the string has no trailing
		// separator.
		sb.append("FINGERPRINT:" + Build.FINGERPRINT);
		return sb.toString();
	}

	/**
	 * return system version, fingerprint, operator and recorder info
	 * @return
	 */
	public static String getSystemInfo() {
		final String systemVersion = Build.VERSION.RELEASE;
		final String fingerprint = Build.FINGERPRINT;
		// A stored recorder config is preferred; HIS:1 marks it, while HIS:0 marks a summary
		// freshly built from current settings.
		String debugInfo = RecordService.readRecorderConfig();
		if (debugInfo != null && debugInfo.length() > 0) {
			debugInfo = debugInfo + " HIS:1";
		}
		else {
			debugInfo = getDebugInfo();
			debugInfo = debugInfo + " HIS:0";
		}
		String operaCode = getOperatorCode();
		String oper = "";
		if ((operaCode != null) && (operaCode.length() > 0)) {
			oper = " (" + operaCode + ")";
		}
		String result = systemVersion;
		if ( ! (fingerprint == null || fingerprint.length() == 0)) {
			// The layout is "release || fingerprint (operator) ## info"; the fingerprint part and
			// operator are dropped when absent.
			result += " || "+fingerprint+oper;
		}
		result += " ## "+debugInfo;
		return result;
	}

	/**
	 * Open an url in Chrome, or else in any browser
	 * @return
	 */
	public static boolean openUrlInBrowser(Context context,String url) {
		boolean result = false;
		Intent intent = null;
		// Without network permissions or a live connection, an error dialog is queued instead and
		// the method returns false.
		if (DeviceInfo.hasNetworkPermissions() && DeviceInfo.isNetworkConnected(-1)) {
			// abrir el enlace en el navegador
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// The named browser package is tried first; if it is not installed, startActivity
			// throws and a plain view intent is tried.
			intent.setPackage("com.android.chrome");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra(Browser.EXTRA_APPLICATION_ID, "com.android.chrome");//避免直接走到系统默认的浏览器中
			boolean chromeResult = false;
			try {
				context.startActivity(intent);
				chromeResult = true;
			}
			catch (Exception e) {
			}
			if ( ! chromeResult) {
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				try {
					context.startActivity(intent);
					result = true;
				}
				catch (Exception e) {
				}
			}
			else {
				result = true;
			}
		}
		else {
			String okMessage = context.getString(R.string.general_ok);
			ConfirmSaveClipActivity.addOrUpdateDialog(true, 9, null, context.getString(R.string.msg_network_error), true, false, okMessage, null, null, null);
		}
		return result;
	}

	public static int getFileDescriptorInt(FileDescriptor fd) {
		// Reads the private descriptor field by reflection only below API 28; returns -1 there on
		// failure and always on newer versions.
		if (fd != null && Build.VERSION.SDK_INT < 28) {
			Class cls = fd.getClass();
			try {
				Field intField = cls.getDeclaredField("descriptor");
				intField.setAccessible(true);
				int tmpFd = (int)intField.get(fd);
				return tmpFd;
			}
			catch (Exception e) {
			}
		}
		return -1;
	}

	public static int getFileDescriptorInt(ParcelFileDescriptor fd) {
		// -1 for null, matching the other overload.
		return fd != null ? fd.getFd() : -1;
	}

	/**
	 * Return the id of the built-in mic, else of the last aux line, IP, bus or USB headset input (0 if none)
	 * @return
	 */
	@TargetApi(26)
	public static int findInputDeviceId() {
		int sourceDeviceId = 0;
		if (Build.VERSION.SDK_INT >= 23) {
			AudioDeviceInfo[] deviceInfoList = BBApplication.getAudioManager().getDevices(AudioManager.GET_DEVICES_INPUTS);
			// The first built-in mic found wins at once through the outer break.
			for (AudioDeviceInfo deviceInfo : deviceInfoList) {
				if (deviceInfo.isSource()) {
					if (deviceInfo.getType() == AudioDeviceInfo.TYPE_BUILTIN_MIC) {
						sourceDeviceId = deviceInfo.getId();
						break;
					}
				}
			}
			// The inner break leaves only the type loop, so the last source matching any of the
			// four types is returned.
			if (sourceDeviceId == 0) {
				int[] types = new int[] { AudioDeviceInfo.TYPE_AUX_LINE, AudioDeviceInfo.TYPE_IP, AudioDeviceInfo.TYPE_BUS, AudioDeviceInfo.TYPE_USB_HEADSET };
				for (AudioDeviceInfo deviceInfo : deviceInfoList) {
					if (deviceInfo.isSource()) {
						for (int typeIndex = 0; typeIndex < types.length; typeIndex++) {
							if (deviceInfo.getType() == types[typeIndex]) {
								sourceDeviceId = deviceInfo.getId();
								break;
							}
						}
					}
				}
			}
		}
		return sourceDeviceId;
	}

	public static Bitmap loadBitmap(int drawableId) {
		// Null when the resource cannot be decoded; prepareToDraw is called only on a decoded
		// bitmap.
		Bitmap b = BitmapFactory.decodeResource(BBApplication.getAppContext().getResources(),drawableId);
		if (b != null) {
			b.prepareToDraw();
		}
		return b;
	}

	/**
	 * Return the resource id of a theme attribute
	 * @param context null for the application context
	 * @param attr
	 * @return
	 */
	public static int getThemeResourceId(Context context, int attr) {
		// resolveRefs is true, so references are followed to the final resource id; an unresolved
		// attribute leaves 0.
		TypedValue value = new TypedValue();
		(context == null ? BBApplication.getAppContext() : context).getTheme().resolveAttribute(attr, value, true);
		return value.resourceId;
	}

	/**
	 * Return the data of a theme attribute
	 * @param context null for the application context
	 * @param attr
	 * @return
	 */
	public static int getThemeAttrData(Context context, int attr) {
		// resolveRefs is false, so the raw data of the attribute is returned without following
		// references.
		TypedValue value = new TypedValue();
		(context == null ? BBApplication.getAppContext() : context).getTheme().resolveAttribute(attr, value, false);
		return value.data;
	}

	/**
	 * Return "#00rrggbb", quoted if asked
	 * @param quoted
	 * @param color
	 * @return
	 */
	public static String colorToHex(boolean quoted, int color) {
		// The alpha channel is always written as 00: 0xFFFF8000 gives "#00ff8000".
		String hex = "#00" + String.format("%02x", Color.red(color))
				+ String.format("%02x", Color.green(color))
				+ String.format("%02x", Color.blue(color));
		return quoted ? "\"" + hex + "\"" : hex;
	}

	public static boolean isAccessibilityServiceEnabled(Context context, Class<?> serviceClass) {
		String enabledServices = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
		// Matches the text "package/ClassName" anywhere in the setting, which is null when no
		// service is enabled.
		return enabledServices != null && enabledServices.contains(context.getPackageName() + "/" + serviceClass.getName());
	}

	/**
	 * Return contact name of a number, retrying with the part after the last '*' or '#'
	 * @param number
	 * @param resolver
	 * @return
	 */
	public static String getContactName(String number, ContentResolver resolver) {
		String name = null;
		if (number != null && number.length() > 0 && hasContactsPermission()) {
			name = lookupContactName(number, resolver);
			if (name == null || name.length() == 0) {
				// The retry uses the part after the later of the last '*' and the last '#'. For
				// example, "*31#5551234" retries with "5551234". With neither symbol, or a symbol
				// at the end, no retry happens.
				int pos = number.lastIndexOf('*');
				int posHash = number.lastIndexOf('#');
				if (pos <= posHash) {
					pos = posHash;
				}
				if (pos >= 0 && pos < number.length()) {
					pos++;
					String subNumber = number.substring(pos);
					if (subNumber != null && subNumber.length() > 0) {
						name = lookupContactName(subNumber, resolver);
					}
				}
			}
		}
		return name;
	}

	private static String lookupContactName(String number, ContentResolver resolver) {
		String name = null;
		if (number != null && number.length() > 0) {
			// The number is URL-encoded before being appended to the lookup URI.
			Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
			String[] projection = { ContactsContract.PhoneLookup.DISPLAY_NAME };
			Cursor cursor = null;
			try {
				cursor = resolver.query(uri, projection, null, null, null);
			}
			catch (Exception e) {
			}
			if (cursor != null) {
				// Only the first matching row's display name is returned; a failed query or no
				// match gives null.
				if (cursor.moveToFirst()) {
					name = cursor.getString(0);
				}
				cursor.close();
			}
		}
		return name;
	}

	public static String getNativeLibDir() {
		return BBApplication.getAppContext().getApplicationInfo().nativeLibraryDir;
	}

	/**
	 * Try priorities from requestedPriority up to background until one is applied
	 * @param requestedPriority
	 */
	private static void setThreadPriority(int requestedPriority) {
		// Steps toward lower priority, one level at a time, until the thread reports the requested
		// value. A request of 2 tries 2, 3 and so on up to 10, then stops even if none was
		// applied.
		for (int i = requestedPriority; i <= 10/*Process.THREAD_PRIORITY_BACKGROUND*/; i++) {
			try {
				android.os.Process.setThreadPriority(i);
			}
			catch (Exception e) {
			}
			// Success is read back from the thread rather than assumed, since a failed call is
			// swallowed above.
			if (android.os.Process.getThreadPriority(android.os.Process.myTid()) == i) {
				break;
			}
		}
	}

	/**
	 * Null is allowed, and close errors are swallowed so cleanup in finally blocks never throws.
	 */
	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			}
			catch (Exception e) {
			}
		}
	}

}
