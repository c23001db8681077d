/*
 * Static helpers for the recorder: device and build queries, permission bookkeeping, file copy and
 * checksum comparison, storage-path probing, string and date formatting, thread priorities,
 * contact lookup and the diagnostic strings that bundle preferences and device facts. Most device
 * facts are computed on first use and kept in static fields for the life of the process: build
 * variant and number, version, target SDK, SELinux state, the /sdcard probe and the alternate
 * storage path. The permission queries share permissionTable; each one first calls
 * refreshPermissionStatus, which fills the declared and granted columns once unless forced. The
 * storage getters build on getStorageRoot and getAltStoragePath, whose file probes warmUpStorage
 * can run early.
 */
package com.zenrilin.recorder;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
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
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.system.Os;
import android.telephony.TelephonyManager;
import android.util.TypedValue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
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

public class DeviceUtils
{
	public final static String LOG_TAG = "ZENRILIN";
	
	public static final boolean DEBUG = true;

  // Row indexes in permissionTable
  private final static int contacts = 4;
  /**
   * Index of the SYSTEM_ALERT_WINDOW row. On API 23+ refreshPermissionStatus takes its granted
   * flag from Settings.canDrawOverlays, and the "all granted" checks skip it unless the in-call
   * button is shown.
   */
  private final static int sourcesfile = 5;
  /**
   * Index of the ACCESS_NETWORK_STATE row. hasNetworkPermissions needs it together with the row at
   * openfile.
   */
  private final static int network = 7;
  /**
   * Index of the INTERNET row, the second half of the network permission pair.
   */
  private final static int openfile = 8;
  /**
   * Index of the PROCESS_OUTGOING_CALLS row. The call-log checks need it together with the row at
   * readlog.
   */
  private final static int calllog = 13;
  /**
   * Index of the READ_CALL_LOG row. Its sdkfrom of 28 makes the loop-based checks skip it below
   * API 28, but hasCallLogPermissionsGranted reads it on every API level.
   */
  private final static int readlog = 14;

  /**
   * Set by the first refreshPermissionStatus call. After that, later calls without force return at
   * once, so a grant the user changes later is only seen after a forced refresh.
   */
  private static boolean permissionsChecked = false;

  /**
   * Each row is {declared, required, granted, permission name, sdkfrom, sdkuntil}. The first three
   * hold "1" or "0"; the last two are API levels where "0" means no bound. Declared starts from
   * this table and can only be cleared by refreshPermissionStatus, never set, so a row written as
   * "0" here is never reported missing. Granted is rewritten on every refresh.
   */
  private static String[][] permissionTable = {
    //declared  required  granted     permission                        sdkfrom   sdkuntil 
    {"1",       "1",      "1",        "android.permission.RECORD_AUDIO", "0",  "0"},
    {"1",       "1",      "1",        "android.permission.MODIFY_AUDIO_SETTINGS", "0",  "0"},
    {"1",       "1",      "1",        "android.permission.READ_PHONE_STATE", "0",  "0"},
    {"1",       "0",      "1",        "android.permission.WAKE_LOCK", "0",  "0"},
    {"1",       "0",      "1",        "android.permission.READ_CONTACTS", "0", "0"},
    {"1",       "1",      "1",        "android.permission.SYSTEM_ALERT_WINDOW", "0", "0"},
    {"0",       "0",      "0",        "android.permission.BLUETOOTH", "0", "0"},
    {"1",       "0",      "1",        "android.permission.ACCESS_NETWORK_STATE", "0", "0"},
    {"1",       "0",      "1",        "android.permission.INTERNET", "0", "0"},
    {"1",       "1",      "1",        "android.permission.WRITE_EXTERNAL_STORAGE", "0", "0"},
    {"1",       "0",      "1",        "android.permission.RECEIVE_BOOT_COMPLETED", "0", "0"},
    {"1",       "1",      "1",        "android.permission.FOREGROUND_SERVICE", "28", "0"},        
    {"0",       "0",      "0",        "com.android.vending.BILLING", "0", "0"},                   
    {"1",       "1",      "1",        "android.permission.PROCESS_OUTGOING_CALLS", "0", "0"},
    {"1",       "1",      "1",        "android.permission.READ_CALL_LOG", "28", "0"},
  };


	/**
	 * -1 means the build-number resource has not been read yet; 0 means it was read but gave no
	 * usable number. It is not retried after that.
	 */
	private static int buildNumber = -1;
  /**
   * 0 means not read yet. getBuildVariant sets it to 1 before reading, so a failed read leaves 1
   * for good.
   */
  private static int buildVariant = 0;
	/**
	 * 0 means unknown. Because a failed lookup leaves it 0, getTargetSdk retries on each call
	 * until one succeeds.
	 */
	private static int targetSdk = 0;
	/**
	 * 0 means unknown, so a failed lookup is retried on the next getVersionCode call.
	 */
	private static int versionCode = 0;
  /**
   * null until getAppVersion first runs. After that it holds the version name, with the build
   * number appended when that number is positive.
   */
  private static String versionName = null;

  /**
   * 0 means getenforce has not been run, 1 means not enforcing or no output, 2 means enforcing.
   */
  private static int selinuxState    = 0;
  /**
   * 0 means /sdcard has not been probed, 1 means a file could not be created there, 2 means it
   * could. getStorageRoot sets it under the class lock.
   */
  private static int sdcardState    = 0;
  /**
   * null means not probed. "" means there is no secondary storage, or the root of that storage is
   * writable. Any other value is the app folder on the secondary storage.
   */
  private static String altStoragePath = null;

  /**
   * Linux nice values passed to Process.setThreadPriority, where a lower number gets more CPU.
   * setThreadPriority walks from the requested value up to 10 until one is accepted.
   */
  private static final int PRIORITY_AUDIO = -16;
  private static final int PRIORITY_FOREGROUND = -2;
  private static final int PRIORITY_BOOST = 2;
  private static final int PRIORITY_MEDIUM = 5;
  private static final int PRIORITY_BACKGROUND = 10;

  /**
   * Compares the calling thread with the main looper's thread. This is true only on the UI thread.
   */
  public static boolean isMainThread()
  {
    return Thread.currentThread() == Looper.getMainLooper().getThread();
  }


	/**
	 * True on API 21 and later for any maker, and on API 18 to 20 only when Build.MANUFACTURER
	 * matches the name case-insensitively.
	 */
	public static boolean needsAudioWorkaround()
	{
    return (Build.VERSION.SDK_INT > 20 || (Build.VERSION.SDK_INT >= 18 && Build.MANUFACTURER.equalsIgnoreCase("Samsung")));
	}

	public static boolean isSamsungApi18Plus()
	{
		return (Build.VERSION.SDK_INT >= 18 && Build.MANUFACTURER.equalsIgnoreCase("Samsung"));
	}

  /**
   * The variant comes from the digit in the raw resource that getBuildVariant reads; 1 is its
   * default when nothing is found.
   */
  public static boolean isBuildVariantThree()
  {
    return (DeviceUtils.getBuildVariant() == 3);
  }

  /**
   * Variant 2 is also what getDeviceInfo reports as channel "GP"; every other variant is reported
   * as "ST".
   */
  public static boolean isGooglePlayBuild()
  {
    return (DeviceUtils.getBuildVariant() == 2);
  }

  /**
   * True when either the app's targetSdkVersion or the running platform is below 24. A failed
   * target lookup gives 0, so the result is also true then.
   */
  public static boolean isTargetBelow24()
  {
    return (DeviceUtils.getTargetSdk() < 24 || Build.VERSION.SDK_INT < 24);
  }

	/**
	 * Returns false as soon as any listed ABI contains "x86", so a device that lists both ARM and
	 * x86 ABIs counts as non-ARM. It returns true when no ABI string is available at all.
	 */
	public static boolean isArmAbi()
	{
		String cpuabi[] = null;
    // SUPPORTED_ABIS exists only from API 21. Older devices fall back to the deprecated CPU_ABI
    // and CPU_ABI2 pair, where either may be empty.
    if (Build.VERSION.SDK_INT >= 21) {
      cpuabi = Build.SUPPORTED_ABIS;
    }
    if (cpuabi == null || cpuabi.length == 0)
    	cpuabi = new String[]{Build.CPU_ABI, Build.CPU_ABI2};
    for (String abi : cpuabi)
    {
    	if (abi == null || abi.length() == 0) continue;
    	if (abi.toLowerCase().contains("x86")) return false;
    }
    return true;
	}

	/**
	 * Only NameNotFoundException is caught, giving false. Any other failure from the package
	 * manager propagates to the caller.
	 */
	public static boolean isPlayStoreInstalled()
	{
    try {
      PackageManager pm = BBApplication.getAppContext().getPackageManager();
      PackageInfo info = pm.getPackageInfo("com.android.vending", PackageManager.GET_ACTIVITIES);
      String label = (String)info.applicationInfo.loadLabel(pm);
      return (label != null);
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
	}
	
	public static int getBuildVariant()
	{
    // Reads the resource only once. The default of 1 is stored before the read, so a missing
    // resource or an exception still leaves a cached value.
    if (buildVariant == 0) {
      buildVariant = 1; // default
      try {
	      InputStream inputStream = BBApplication.getAppContext().getResources().openRawResource(R.raw.bir_b);
        int length = inputStream.available();
        byte[] buffer = new byte[length];
        inputStream.read(buffer);
        inputStream.close();
        int i = 0;
        // first digit '1'..'9' in the resource
        for (i = 0; i < length; i++) {
          // Scans for the first byte in the ASCII range '1' to '9'; '0' and all other bytes are
          // skipped. For content "rel=2" the loop stops at '2' and the variant becomes 2; for "10"
          // it becomes 1.
          if (buffer[i] < 0x31 || buffer[i] > 0x39) continue;
          break;
        }
        if (i < length) {
          // A resource with no digit 1 to 9 ends the loop with i == length, which keeps the
          // default of 1.
          buildVariant = buffer[i] - 0x30;
        }
      } catch (Exception e) {
      }
    }
    return buildVariant;
  }

  public static int getBuildNumber()
  {
    // Reads only on the first call. The 0 stored here means a later failure is not retried.
    if (buildNumber == -1) {
      buildNumber = 0;
      try {
        InputStream inputStream = BBApplication.getAppContext().getResources().openRawResource(2131427341);
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        String line;
        // first non-empty line
        do {
          // Skips blank lines. If the stream ends first, readLine gives null, the loop breaks, and
          // the null check below keeps buildNumber at 0.
          line = reader.readLine();
          if (line == null) break;
          line = line.trim();
        } while (line.length() <= 0);
        reader.close();
        if (line != null && line.length() > 0) {
          // Integer.valueOf throws NumberFormatException for a line such as "57a"; the empty catch
          // below then leaves 0. A line "57" gives 57.
          buildNumber = Integer.valueOf(line);
        }
      } catch (Exception e) {
      }
    }
    return buildNumber;
  }

  public static boolean isLowRamDevice2()
  {
    // isLowRamDevice is only consulted on API 29 and later. Earlier devices always report false,
    // and so does any failure to reach the service.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      try {
        ActivityManager activityManager = (ActivityManager)BBApplication.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        return activityManager.isLowRamDevice();
      } catch (Exception e) {
      }
    }
    return false;
  }
	
	/**
	 * Below API 23 there is no battery optimization to ignore, so the result is true. On API 23+
	 * it asks PowerManager about this package.
	 */
	public static boolean isIgnoringBatteryOptimizations2()
	{
		boolean enabled = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      String pn = BBApplication.getAppContext().getPackageName();
      enabled = BBApplication.getPowerManager().isIgnoringBatteryOptimizations(pn);
    }
    return enabled;
  }

	/**
	 * Gives 320 below API 25, 400 on API 25 only, and 560 on API 26 and later.
	 */
	public static int getBufferSize()
	{
    int buffsize = 320;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      buffsize = 560;
    }
    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
      buffsize = 400;
    }
    return buffsize;
	}
	
  /**
   * Builds one line of "KEY:value" pairs separated by " | ". Property lookups that fail appear as
   * "null".
   */
  public static String getDeviceInfo()
  {
    // Detect the bitness of the audio server binary
    //
    int platformAudio = RecordService.getBinaryBitness("/system/bin/audioserver");
    // Any answer other than 32 or 64 from the audioserver binary, for example on a system that has
    // no such file, falls back to asking about the mediaserver binary.
    if (platformAudio != 32 && platformAudio != 64)
      platformAudio = RecordService.getBinaryBitness("/system/bin/mediaserver");
    
    StringBuilder deviceInfo = new StringBuilder();
    deviceInfo.append("MANUFACTURER:" + Build.MANUFACTURER + " | ");
    deviceInfo.append("MODEL:" + Build.MODEL + " | ");
    deviceInfo.append("PRODUCT:" + Build.PRODUCT + " | ");
    deviceInfo.append("BOARD:" + Build.BOARD + " | ");
    deviceInfo.append("BRAND:" + Build.BRAND + " | ");
    deviceInfo.append("DEVICE:" + Build.DEVICE + " | ");
    deviceInfo.append("RELEASE:" + Build.VERSION.RELEASE + " | ");
    deviceInfo.append("SDK_INT:" + Build.VERSION.SDK_INT + " | ");
    deviceInfo.append("PLATFORM:" + getSystemProperty("ro.board.platform") + " | ");
    deviceInfo.append("MEDIATEK:" + getSystemProperty("ro.mediatek.platform") + " | ");
    deviceInfo.append("CMDEVICE:" + getSystemProperty("ro.cm.device") + " | ");
    deviceInfo.append("MCCMNC:" + DeviceUtils.getOperatorCode() + " | ");
    deviceInfo.append("SLOTNUM:" + ImeiManager.getImeiCount() + " | ");
    deviceInfo.append("ABIS:" + Build.CPU_ABI + "," + Build.CPU_ABI2 + " | ");
    deviceInfo.append("HARDWARE:" + Build.HARDWARE + " | ");
    deviceInfo.append("RADIOVERSION:" + Build.getRadioVersion() + " | ");
    deviceInfo.append("BOOTLOADER:" + Build.BOOTLOADER + " | ");
    deviceInfo.append("BUILD_ID:" + Build.ID + " | ");
    deviceInfo.append("BUILD_TIME_NUM:" + Build.TIME + " | ");
    deviceInfo.append("BUILD_TIME_STR:" + formatDate(Build.TIME, 0, true, true) + " | ");
    deviceInfo.append("PLATFORM_APP:" + (RecordService.isFlagSet2() ? 32 : 64) + " | ");
    deviceInfo.append("PLATFORM_CHN:" + (isGooglePlayBuild() ? "GP" : "ST") + " | ");
    deviceInfo.append("PLATFORM_AUDIO:" + platformAudio + " | ");
    deviceInfo.append("FINGERPRINT:" + Build.FINGERPRINT);
    return deviceInfo.toString();
  }
  
	/**
	 * Both the declared column and the granted column must be "1". A permission removed from the
	 * manifest therefore counts as missing even if checkSelfPermission reports it granted.
	 */
	public static boolean hasContactsPermission()
	{
    refreshPermissionStatus(false);
    return ((DeviceUtils.permissionTable[contacts][0].equals("1")) && (DeviceUtils.permissionTable[contacts][2].equals("1")));
	}

	public static boolean hasOverlayPermission()
	{
    refreshPermissionStatus(false);
    return ((DeviceUtils.permissionTable[sourcesfile][0].equals("1")) && (DeviceUtils.permissionTable[sourcesfile][2].equals("1")));
	}
	
  /**
   * Needs both call rows, PROCESS_OUTGOING_CALLS and READ_CALL_LOG, declared and granted. Unlike
   * the loop-based checks, it does not skip READ_CALL_LOG below API 28.
   */
  public static boolean hasCallLogPermissionsGranted()
  {
    refreshPermissionStatus(false);
    return ((DeviceUtils.permissionTable[calllog][0].equals("1")) && (DeviceUtils.permissionTable[calllog][2].equals("1")) && (DeviceUtils.permissionTable[readlog][0].equals("1")) && (DeviceUtils.permissionTable[readlog][2].equals("1")));
  }

	/**
	 * Checks only the declared column of the two call rows, so it stays true while the user has
	 * not yet granted them.
	 */
	public static boolean hasCallLogPermissionsDeclared()
	{
    refreshPermissionStatus(false);
    return ((DeviceUtils.permissionTable[calllog][0].equals("1")) && (DeviceUtils.permissionTable[readlog][0].equals("1")));
	}

  /**
   * Both ACCESS_NETWORK_STATE and INTERNET must be declared and granted. openUrlInBrowser gives up
   * before building any intent when this is false.
   */
  public static boolean hasNetworkPermissions()
  {
    refreshPermissionStatus(false);
    return ((DeviceUtils.permissionTable[network][0].equals("1")) && (DeviceUtils.permissionTable[network][2].equals("1"))
         && (DeviceUtils.permissionTable[openfile][0].equals("1") && DeviceUtils.permissionTable[openfile][2].equals("1")));
  }
  
	public static boolean hasNetworkPermissionsDeclared()
	{
    refreshPermissionStatus(false);
    return ((DeviceUtils.permissionTable[network][0].equals("1"))
         && (DeviceUtils.permissionTable[openfile][0].equals("1")));
	}
	
	public static boolean isOreoOrLater()
	{
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O);
	}
  
	/**
	 * On API 26+ the service is started with startForegroundService, so the platform expects it to
	 * call startForeground promptly. The method returns null if the start throws or the platform
	 * finds no service.
	 */
	public static ComponentName startRecordingService(Intent service)
	{
		ComponentName cn = null;
		Exception e = null;
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        cn = BBApplication.getAppContext().startForegroundService(service);
      }
      else {
        cn = BBApplication.getAppContext().startService(service);
      }
    } catch (Exception ex) {
    	e = ex;
    }
    // A null ComponentName covers both an exception and a service that could not be found. Both
    // are written to the hardware log with the exception text when there is one.
    if (cn == null) {
  		HardwareLogger.writeInBackground("startForegroundService failed. " + (e == null ? "" : e.getMessage()), true);
    }
    return cn;
	}
	
	/**
	 * Looks up the activity's own manifest entry. Any lookup failure leaves the current title in
	 * place.
	 */
	public static void applyActivityTitle(Activity activity)
	{
    ActivityInfo ai = null;
    try {
      PackageManager pm = activity.getPackageManager();
      ai = pm.getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
    } catch (Exception e) {
    }
    if (ai != null)
    {
    	// labelRes is 0 when the activity entry has no label of its own, and setTitle is skipped
    	// then.
    	if (ai.labelRes != 0)
    		activity.setTitle(ai.labelRes);
    }
	}

	public static boolean isAccessibilityServiceEnabled(Context context, Class<?> serviceClass)
	{
    final String service = context.getPackageName() + "/" + serviceClass.getName();
    String enabledServices = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
    // The setting is the list of enabled services written as "package/class" entries, or null when
    // none is enabled. A substring search for "package/fully.qualified.ClassName" decides the
    // result.
    return (enabledServices != null && enabledServices.contains(service));
	}

	/**
	 * Whether the root recording library supports this device's audio hardware (its native check
	 * 103, as BBRootService asks it).
	 */
	public static boolean isDeviceSupported()
	{
		return ((Integer) NativeLib.jniCmd(103)) == 1;
	}

	/**
	 * Mode 1 is recording through the root recording server, on once the rooted fix is installed.
	 */
	public static boolean isModeEnabled(int mode)
	{
		return mode == 1 && FixRecordIssueActivity.isServerEnabled();
	}

	public static boolean openUrlInBrowser(Context context, String url)
	{
		// Network permissions and an active connection, requested with type -1, are checked before
		// any intent is built. If either is missing, the "no network" dialog is queued and the
		// method returns false.
		if (!DeviceUtils.hasNetworkPermissions() ||
		    !DeviceUtils.isNetworkConnected(-1)) {
      String msg = context.getString(R.string.msg_no_network_connection);
      ConfirmSaveClipActivity.addOrUpdateDialog(true, 9, null, context.getString(R.string.title_unable_to_open_url), true, false, msg, null, null, null);
      return false;
		}
    
    // Try Chrome browser first
    //
    boolean result = false;
    // The first attempt pins the intent to one browser package. If that package is missing,
    // startActivity throws and the empty catch leaves result false.
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    intent.setPackage("com.android.chrome");
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.putExtra("com.android.browser.application_id", "com.android.chrome");
    try {
      context.startActivity(intent);
      result = true;
    } catch (Exception ex) {
    }
    
    // The fallback sends a plain ACTION_VIEW intent without FLAG_ACTIVITY_NEW_TASK. When context
    // is not an Activity, the platform can reject that start, and the method then returns false.
    if (!result) {
      intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      try {
        context.startActivity(intent);
        result = true;
      } catch (Exception ex) {
      }
    }

    return result;
	}

  /**
   * Returns the data of a theme attribute for the current theme
   */
  public static int getThemeData(Context _this, int resId)
  {
    // With resolveRefs false, an attribute that points to another resource yields that reference
    // itself in data rather than the value it resolves to. A null context falls back to the
    // application context and its theme.
    TypedValue typedvalue = new TypedValue();
    if (_this == null) _this = BBApplication.getAppContext();
    _this.getTheme().resolveAttribute(resId, typedvalue, false);
    return typedvalue.data;
  }
  
  public static int getThemeResourceId(Context _this, int resId)
  {
    TypedValue typedvalue = new TypedValue();
    if (_this == null) _this = BBApplication.getAppContext();
    // With resolveRefs true the reference chain is followed, and resourceId holds the final
    // resource, for example a drawable or style id. It is 0 when the attribute is not set.
    _this.getTheme().resolveAttribute(resId, typedvalue, true);
    return typedvalue.resourceId;
  }
  
	/**
	 * Deletes depth-first: files first, then subfolders through recursion, and finally the folder
	 * itself. Failed deletes are ignored, and a folder that still holds something is simply left
	 * in place.
	 */
	public static void deleteRecursive(File folder)
	{
    if (folder == null) return;
    File[] files = folder.listFiles();
    if (files != null)
    {
      for (int i = 0; i < files.length; i++)
      {
        if (files[i].isFile()) files[i].delete();
        else if (files[i].isDirectory())
        {
          DeviceUtils.deleteRecursive(files[i]);
        }
      }
    }
    folder.delete();
	}

  /**
   * Copies all files to a destination.
   * 
   * @param src     Source directory
   * @param des     Destination directory
   * @param isDeep  true = copy all sub directories, 
   * false = copy only the files of current directory
   * @param prefix  Prefix of file names or NULL for all files
   * @param name    String contained in the name of file or NULL for all files
   * @param suffix  Suffix of file names or NULL for all files
   * 
   * @return Number of files copied.
   */
	public static int copyDirectory(File src, File des, boolean isDeep, String prefix, String name, String suffix)
	{
		int res = 0;
    if (src == null || des == null) return res;

    // The destination is created even when no file passes the filters, so an empty folder can
    // remain.
    if (!des.exists()) des.mkdirs();

    // Check files in src directory.
    File currFile = null;
    File[] files = src.listFiles();
    if (files != null)
    {
      int len = files.length;
      for (int i = 0; i < len; i++)
      {
        currFile = files[i];
        String currName = currFile.getName();
        // File.getName never returns "." or ".." from listFiles. These checks, and the null check,
        // only guard the filters below.
        if (currName == null || currName.equals(".") || currName.equals("..")) continue;

        // An empty prefix, name or suffix acts like null and matches everything. The filters also
        // apply to subfolder names, so with isDeep a subfolder such as "old" is skipped when the
        // prefix is "rec". Example: prefix "rec" and suffix ".amr" copy "rec1.amr" but not
        // "rec1.wav".
        if (prefix != null && prefix.length() > 0 && !currName.startsWith(prefix)) continue;
        if (name != null && name.length() > 0 && !currName.contains(name)) continue;
        if (suffix != null && suffix.length() > 0 && !currName.endsWith(suffix)) continue;

      	File currFileNew = new File(des.getAbsolutePath() + File.separator + currName);
        if (currFile.isFile())
        {
          if (DeviceUtils.copyFile(currFile, currFileNew, true)) res++;
        }

        // Do recursive if sub-folder is found
        else if (currFile.isDirectory() && isDeep)
        {
          // Adds the number copied inside the subtree. Files in nested folders count the same as
          // files at the top level.
          res += copyDirectory(currFile, currFileNew, isDeep, prefix, name, suffix);
        }
      }
    }

    return res;
	}
	
  /**
   * Copies a file to a destination file.
   * 
   * @param srcFile Source file
   * @param desFile Destination file
   * @param ow      true = overwrite existing file
   * 
   * @return true if copy successful or the existing file was kept
   */
	public static boolean copyFile(File srcFile, File desFile, boolean ow)
	{
    // Returns false when the source is missing. When the destination exists and ow is false,
    // nothing is copied, yet the method still returns true.
    if (srcFile == null || !srcFile.exists()) return false;
    if (desFile == null) return false;

    try {
      boolean ok = true;
      if (desFile.exists())
      {
        if (!ow)
        {
          ok = false;
        }
        else
        {
          // The old destination is deleted before the copy. If the copy then fails, the old file
          // is already gone.
          desFile.delete();
        }
      }
      
      if (ok)
      {
        FileInputStream in = new FileInputStream(srcFile);
        FileOutputStream out = null;
        try {
        out = new FileOutputStream(desFile);
    
        // Copies in 1 KB chunks. The loop stops on a read of 0 or less, which includes -1 at end
        // of file.
        byte[] buffer = new byte[1024];
        int size = 0;

        // Repeat reading & writing until file end
        while ((size = in.read(buffer)) > 0)
        {
          out.write(buffer, 0, size);
        }
        } finally {
          // The nested finally closes the output even when closing the input throws. Any
          // exception, including one from close, reaches the outer catch and gives false.
          try { in.close(); } finally { if (out != null) out.close(); }
        }
      }
    } catch (Exception ex) {
    	return false;
    }
    return true;
	}
	
	public static boolean copyFile(String srcPath, String desPath, boolean ow)
	{
    // Null or empty paths give false before any File is created.
    if (srcPath == null || srcPath.length() == 0 || desPath == null || desPath.length() == 0) return false;
    File srcFile = new File(srcPath);
    File desFile = new File(desPath);
    return copyFile(srcFile, desFile, ow);
	}

	public static boolean copyFileOverwrite(String srcPath, String desPath)
	{
    return copyFile(srcPath, desPath, true);
	}

	/**
	 * The Java copy is tried first. Only on failure does it run rm and then cat with redirection
	 * as a command, so the shell creates the destination fresh.
	 */
	public static boolean copyFileFallback(String src, String des)
	{
		boolean ok = copyFile(src, des, true);
		if (!ok)
		{
			String rm = "rm  \"" + des + "\"";
			String run = "cat \"" + src + "\" > \"" + des + "\"";
			int ret = 0;
			// The root server runs the command only while it is enabled and no recording is in
			// progress; otherwise the plain shell runs it.
			if (FixRecordIssueActivity.isServerEnabled() && 
				RecordService.isServiceNotRecording()) {
				RecordService.runServerCommand(rm);
				ret = RecordService.runServerCommand(run);
			}
			else {
				RecordService.runShellCommand(rm);
				ret = RecordService.runShellCommand(run);
			}
			// Only the exit status of cat decides success. A 0 return from the command runner
			// counts as copied.
			ok = (ret == 0);
		}
		return ok;
	}

	/**
	 * The destination folder must exist after mkdirs, or false is returned before the package
	 * manager is asked.
	 */
	public static boolean extractFromApk(String fileName, String destFolder)
	{
		File dstFolder = new File(destFolder);
    dstFolder.mkdirs();
    if (!dstFolder.exists()) return false;

    String apkPath = null;
    try {
      PackageManager pm = BBApplication.getAppContext().getPackageManager();
      ApplicationInfo ai = pm.getApplicationInfo(BBApplication.getAppContext().getPackageName(), 0);
      apkPath = ai.sourceDir;
    } catch (Exception ex) {
    }
    if (apkPath == null || apkPath.length() == 0) return false;
    
    ArrayList<String> files = new ArrayList<String>();
    files.add(fileName);
    // Extracts one named entry from the app's own APK. Success means ZipUtil.unzipFile returned
    // exactly 1.
    return (ZipUtil.unzipFile(apkPath, dstFolder, files, true) == 1);
	}

  /**
   * Changes the access mode of a file.
   * @param path Path of a file
   * @param mode Octal mode like "755"
   */
	public static void chmod(String path, String mode)
	{
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // The mode string is parsed in base 8, so "755" becomes 493. A string with digits 8 or 9
      // throws NumberFormatException here, outside the try, and the caller receives it.
      int perm = Integer.valueOf(mode, 8);
      try {
        Os.chmod(path, perm);
      } catch (Exception ex) {
      }
    }
    else {
      RecordService.runShellCommand("chmod " + mode + " \"" + path + "\"");
    }
	}
	
  /**
   * Copies a file from Android raw resource to a destination.
   * @param resId Resource ID of a file
   * @param dstFolder Path of destination folder
   * @param dstFileName Name of destination file
   * @return true if copied
   */
	public static boolean copyRawResource(int resId, String dstFolder, String dstFileName)
	{
    int outSize = 0;
    File destFolder = new File(dstFolder);
    destFolder.mkdirs();
    String destFilePath = dstFolder + File.separator + dstFileName;
    File destFile = new File(destFilePath);
    // An existing destination is deleted before the folder check and before the resource is
    // opened. A later failure therefore leaves no file at all, not the old one.
    if (destFile.exists()) destFile.delete();
    if (!destFolder.exists()) return false;
    
    byte[] buffer = new byte[32 * 1024];
    int readSize=-1;
    InputStream inputStream = null;
    FileOutputStream outStream=null;
    try { 
      inputStream = BBApplication.getAppContext().getResources().openRawResource(resId);
      outStream = new FileOutputStream(destFilePath);

      while(true) { 
        readSize = inputStream.read(buffer);
        if(readSize < 0) break; 
        outStream.write(buffer, 0, readSize); 
      } 
      // outSize becomes 1 only when the loop ended on end of stream. Any exception during open,
      // read or write skips this line and the method returns false.
      if(readSize == -1) outSize = 1;
      outStream.close();
      inputStream.close();
    } catch (Exception e) { 
    } finally {
      try { if (outStream != null) outStream.close(); } catch (Exception ex) { }
      try { if (inputStream != null) inputStream.close(); } catch (Exception ex) { }
    }
    return (outSize == 1);
  }
	
  /**
   * Copies a file from the Android asset to a destination.
   * @param fileNameAsset The name of a file in the Android Assets folder
   * @param dstFolder Path of destination folder
   * @param dstFileName Name of destination file
   * @return true if copied
   */
	public static boolean copyAsset(String fileNameAsset, String dstFolder, String dstFileName)
  {
    int outSize = 0;
    File destFolder = new File(dstFolder);
    destFolder.mkdirs();
    String destFilePath = dstFolder + File.separator + dstFileName;
    File destFile = new File(destFilePath);
    // Same flow as copyRawResource, except the source is opened from the app's assets by name. A
    // missing asset throws inside the try and gives false.
    if (destFile.exists()) destFile.delete();
    if (!destFolder.exists()) return false;
    
    byte[] buffer = new byte[32 * 1024];
    int readSize=-1;
    InputStream inputStream = null;
    FileOutputStream outStream=null;
    try { 
      inputStream = BBApplication.getAppContext().getAssets().open(fileNameAsset);
      outStream = new FileOutputStream(destFilePath);

      while(true) { 
        readSize = inputStream.read(buffer);
        if(readSize < 0) break; 
        outStream.write(buffer, 0, readSize); 
      } 
      if(readSize == -1) outSize = 1;
      outStream.close();
      inputStream.close();
    } catch (Exception e) { 
    } finally {
      try { if (outStream != null) outStream.close(); } catch (Exception ex) { }
      try { if (inputStream != null) inputStream.close(); } catch (Exception ex) { }
    }
    return (outSize == 1);
  }

	/**
	 * Compares a sum of signed bytes plus an XOR of all bytes, not the bytes one by one.
	 * Any exception, such as a missing or unreadable file, gives false.
	 */
	public static boolean checksumsMatch(String fileNameSrc, String fileNameDst)
	{
    long chksumA = 0;
    long chksumB = 0;
    byte xorA = 0;
    byte xorB = 0;
    byte[] buffer = new byte[32 * 1024];
    FileInputStream fs = null;
    try {
      fs = new FileInputStream(fileNameSrc);
      while (true) {
          int len = fs.read(buffer);
          if (len < 0) break;
          for (int i = 0; i < len; i++) {
              // Bytes are summed as signed values, so 0xFF adds -1. Files "ab" and "ba" give equal
              // sums and equal XORs and match, while any byte-for-byte equal files always match.
              chksumA += buffer[i];
              xorA ^= buffer[i];
          }
      }
      fs.close();
      fs = new FileInputStream(fileNameDst);
      while (true) {
          int len = fs.read(buffer);
          if (len < 0) break;
          for (int i = 0; i < len; i++) {
              chksumB += buffer[i];
              xorB ^= buffer[i];
          }
      }
      fs.close();
    } catch (Exception ex) {
      return false;
    } finally {
      if (fs != null) try { fs.close(); } catch (Exception ex) { }
    }
    return (chksumA == chksumB && xorA == xorB);
	}
	
  /**
   * Compares a file and an Android asset.
   * @param assetName The name of a file in the Android Assets folder
   * @param fileName Path of a file
   * @return 0=file not read or empty checksum, 1=files not equal, 2=files equal
   */
	public static int compareAssetWithFile(String assetName, String fileName)
	{
    int matched = 0;
    long chksumAsset = 0;
    long chksumFile1 = 0;
    byte xorAsset = 0;
    byte xorFile1 = 0;
    byte[] buffer = new byte[32 * 1024];
    InputStream is = null;
    FileInputStream fs = null;
    try {
      is = BBApplication.getAppContext().getAssets().open(assetName);
      while (true) {
          int len = is.read(buffer);
          if (len < 0) break;
          for (int i = 0; i < len; i++) {
              chksumAsset += buffer[i];
              xorAsset ^= buffer[i];
          }
      }
      is.close();
      fs = new FileInputStream(fileName);
      while (true) {
          int len = fs.read(buffer);
          if (len < 0) break;
          for (int i = 0; i < len; i++) {
              chksumFile1 += buffer[i];
              xorFile1 ^= buffer[i];
          }
      }
      fs.close();
    } catch (Exception ex) {
    } finally {
      try { if (is != null) is.close(); } catch (Exception ex) { }
      try { if (fs != null) fs.close(); } catch (Exception ex) { }
    }
    // Both file sums being 0 leaves the result at 0. An empty file gives 0, and so does a failed
    // open, because the exception is swallowed and the sums stay 0. Otherwise the result is 1, or
    // 2 when the asset's sum and XOR also match.
    if (chksumFile1 != 0 || xorFile1 !=0) {
    	matched = 1;
	    if (chksumAsset == chksumFile1 && xorAsset == xorFile1) {
	    	matched = 2;
	    }
    }
    return matched;
	}
	
  /**
   * Compares a file and an Android raw resource.
   * @param resId Resource ID of a file
   * @param file1 Path of a file
   * @return 0=file not read or empty checksum, 1=files not equal, 2=files equal
   */
	public static int compareResourceWithFile(int resId, String file1)
	{
    int matched = 0;
    long chksumAsset = 0;
    long chksumFile1 = 0;
    byte xorAsset = 0;
    byte xorFile1 = 0;
    byte[] buffer = new byte[32 * 1024];
    InputStream is = null;
    FileInputStream fs = null;
    try {
      is = BBApplication.getAppContext().getResources().openRawResource(resId);
      while (true) {
          int len = is.read(buffer);
          if (len < 0) break;
          for (int i = 0; i < len; i++) {
              chksumAsset += buffer[i];
              xorAsset ^= buffer[i];
          }
      }
      is.close();
      fs = new FileInputStream(file1);
      while (true) {
          int len = fs.read(buffer);
          if (len < 0) break;
          for (int i = 0; i < len; i++) {
              chksumFile1 += buffer[i];
              xorFile1 ^= buffer[i];
          }
      }
      fs.close();
    } catch (Exception ex) {
    } finally {
      try { if (is != null) is.close(); } catch (Exception ex) { }
      try { if (fs != null) fs.close(); } catch (Exception ex) { }
    }
    // Same three-way result as compareAssetWithFile: 0 when the file side gave zero sum and zero
    // XOR, 1 when different, 2 when the raw resource matches.
    if (chksumFile1 != 0 || xorFile1 !=0) {
    	matched = 1;
	    if (chksumAsset == chksumFile1 && xorAsset == xorFile1) {
	    	matched = 2;
	    }
    }
    return matched;
	}
	
  /**
   * Makes a thread get foreground priority.
   */
	public static void setForegroundPriority()
	{
    setThreadPriority(PRIORITY_FOREGROUND);
	}
	
  /**
   * Makes a thread get audio priority.
   */
	public static void setAudioPriority()
	{
    setThreadPriority(PRIORITY_AUDIO);
	}
	
  /**
   * Makes a thread get slightly lowered priority.
   */
	public static void setBoostPriority()
	{
    setThreadPriority(PRIORITY_BOOST);
	}
	
  /**
   * Makes a thread get medium priority.
   */
	public static void setMediumPriority()
	{
    setThreadPriority(PRIORITY_MEDIUM);
	}
	
  /**
   * Makes a thread get background priority.
   */
	public static void setBackgroundThreadPriority()
	{
    setThreadPriority(PRIORITY_BACKGROUND);
	}

  /**
   * Sets the priority of the current thread, falling back to lower priorities until one is accepted.
   */
	private static void setThreadPriority(int priority)
	{
		int pri = -1;
    // Starts at the requested nice value and moves one step toward lower priority each time the
    // value read back differs. For example, -16 that is refused tries -15, then -14, and so on.
    // The loop gives up after trying 10, so a thread can end at any value in between.
    for (int i = priority; i <= 10; i++) {
      try {
        android.os.Process.setThreadPriority(i);
      } catch (Exception ex) { }
      pri = android.os.Process.getThreadPriority(android.os.Process.myTid());
      // Success is judged by reading the thread's priority back, not by whether setThreadPriority
      // threw.
      if (pri == i) break;
    }
	}

  /**
   * Get current language.
   * @return Current language
   */
	public static String getLocale()
	{
    return Locale.getDefault().toString();
	}
	
	/**
	 * Format color to "#00RRGGBB" or "\"#00RRGGBB\""
	 * @param quoted Whether the color value is quoted or not
	 * @param color Integer value of a color
	 * @return Formatted color value
	 */
	public static String formatColorHex(boolean quoted, int color)
	{
		// The alpha channel is always replaced by "00". Opaque red 0xFFFF0000 gives "#00ff0000",
		// or "\"#00ff0000\"" when quoted.
		String result = "#00" + String.format("%02x", Color.red(color))
           + String.format("%02x", Color.green(color))
           + String.format("%02x", Color.blue(color));
		if (quoted) result = "\"" + result + "\"";
		return result;
	}
  
	public static int getFileDescriptorInt(FileDescriptor fd)
	{
		int fdi = -1;
    if (fd == null) return fdi;
    // On API 28 and later the method returns -1 without trying reflection. Before that, it reads
    // the private "descriptor" int field of FileDescriptor, and any reflection failure also leaves
    // -1.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return fdi;
    Class clazz = fd.getClass();
    try {
    	Field field = clazz.getDeclaredField("descriptor");
      field.setAccessible(true);
      fdi = (Integer)field.get(fd);
    } catch (Exception ex) {
    }
    return fdi;
	}
  
	/**
	 * A null ParcelFileDescriptor gives -1, the same value used for "no descriptor" by
	 * getFileDescriptorInt.
	 */
	public static int getFd(ParcelFileDescriptor pfd)
	{
		int fdi = -1;
    if (pfd != null) fdi = pfd.getFd();
    return fdi;
	}

  /**
   * Get Uid of application package.
   * @return Uid of application 
   */
	public static int getAppUid()
	{
		// Returns 0 when the package lookup fails.
		int uid = 0;
    try {
      PackageManager pm = BBApplication.getAppContext().getPackageManager();
      ApplicationInfo ai = pm.getApplicationInfo(BBApplication.getAppContext().getPackageName(), 0);
      uid = ai.uid;
    } catch (Exception ex) {
    }
    return uid;
	}
	
  /**
   * Get FirstInstallTime of this application package.
   * @return FirstInstallTime
   */
	public static long getFirstInstallTime()
	{
		long time = 0;
    PackageManager pm = BBApplication.getAppContext().getPackageManager();
    try {
	    PackageInfo pi = pm.getPackageInfo(BBApplication.getAppContext().getPackageName(), 0);
  	  // Reads firstInstallTime through reflection. Any failure leaves 0, and buildSettingsInfo and
  	  // getDeviceFingerprint then use 0.
  	  Field field = PackageInfo.class.getField("firstInstallTime");
    	time = field.getLong(pi);
    } catch (Exception ex) {
    }
    return time;
	}
	
  /**
   * Get the last modification time of the application APK.
   * @return last modification time
   */
	public static long getApkLastModified()
	{
		// Returns the modification time of the installed APK file, or 0 when the lookup fails or
		// the file cannot be read.
		long time = 0;
    PackageManager pm = BBApplication.getAppContext().getPackageManager();
    try {
    	ApplicationInfo info = pm.getApplicationInfo(BBApplication.getAppContext().getPackageName(), 0);
      File file = new File(info.sourceDir);
      time = file.lastModified();
    } catch (Exception ex) {
    }
    return time;
	}

  public static int getVersionCode()
  {
    if (versionCode == 0) {
      try {
        PackageManager pm = BBApplication.getAppContext().getPackageManager();
        versionCode = pm.getPackageInfo(BBApplication.getAppContext().getPackageName(), 0).versionCode;
      } catch (Exception ex) {
      }
    }
    return versionCode;
  }

  /**
   * Get application version name, followed by the build number if there is one.
   * @return Application version
   */
  public static String getAppVersion()
  {
    // The value is cached after the first call. With version name "1.2" and build number 57 the
    // result is "1.2.57"; a build number of 0 leaves "1.2".
    if (versionName == null) {
      try {
        PackageManager pm = BBApplication.getAppContext().getPackageManager();
        versionName = pm.getPackageInfo(BBApplication.getAppContext().getPackageName(), 0).versionName;
      } catch (Exception ex) {
      }
      int build = getBuildNumber();
      if (build > 0) {
        versionName = versionName + "." + build;
      }
    }
    return versionName;
  }

	/**
	 * Returns "" instead of null when the setting is missing or the lookup throws.
	 */
	private static String getAndroidId()
  {
    String id = null;
    try {
      id = Settings.Secure.getString(BBApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    } catch (Exception ex) {
    }
    return (id == null) ? "" : id;
	}

	/**
	 * Asks four MediaDrm schemes in turn, each built from a fixed UUID. It stops at the first one
	 * that yields a non-empty unique-id property; a scheme the device lacks throws and is skipped.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private static String getDrmDeviceId()
	{
		UUID uuid1 = new UUID(-1301668207276963122L, -6645017420763422227L);
		UUID uuid2 = new UUID(1186680826959645954L, -5988876978535335093L);
		UUID uuid3 = new UUID(-2129748144642739255L, 8654423357094679310L);
		UUID uuid4 = new UUID(-7348484286925749626L, -6083546864340672619L);
		byte[] drmid = null;
    try {
      MediaDrm md = new MediaDrm(uuid1);
      drmid = md.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
    } catch (Exception ex) {
    }
    if (drmid == null || drmid.length == 0) {
      try {
        MediaDrm md = new MediaDrm(uuid2);
        drmid = md.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
      } catch (Exception ex) {
      }
    }
    if (drmid == null || drmid.length == 0) {
      try {
        MediaDrm md = new MediaDrm(uuid3);
        drmid = md.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
      } catch (Exception ex) {
      }
    }
    if (drmid == null || drmid.length == 0) {
      try {
        MediaDrm md = new MediaDrm(uuid4);
        drmid = md.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
      } catch (Exception ex) {
      }
    }
		// If every scheme failed, drmid is null and the result is "". An empty array from the last
		// scheme also gives "" through the empty loop.
		if (drmid == null) return "";
		StringBuilder sb = new StringBuilder();
		// Each byte becomes two lowercase hex digits, so a 16-byte id gives a 32-character string.
		for (byte b : drmid) sb.append(String.format(Locale.ENGLISH, "%02x", b & 0xFF));
		return sb.toString();
	}

  /**
   * Plain concatenation of install time, model, uid and manufacturer. Install time 1234, model
   * "M1", uid 10123 and manufacturer "V" give "1234M110123V".
   */
  public static String getDeviceFingerprint()
  {
    String fingerprint = "";
    
    long firstInstallTime = getFirstInstallTime();
    fingerprint += firstInstallTime + Build.MODEL;
    
    int appUid = getAppUid();
    fingerprint += appUid + Build.MANUFACTURER;
    
    return fingerprint;
  }

  public static String getDeviceName()
  {
    String model = Build.MODEL;
    // The manufacturer is prefixed only when the model does not already start with it, ignoring
    // case. Manufacturer "vendor" and model "Phone 5" give "vendor Phone 5", which is then
    // capitalized to "Vendor Phone 5".
    if (Build.MANUFACTURER.length() > 0) {
        if (!model.toLowerCase().startsWith(Build.MANUFACTURER.toLowerCase())) {
            model = Build.MANUFACTURER + " " + model;
        }
    }
    // Only models of two or more characters are capitalized. A one-character model is returned
    // unchanged.
    if (model.length() > 1) model = Character.toUpperCase(model.charAt(0)) + model.substring(1);
    if (model.length() == 0) model = "Unknown";
    return model;
  }

  public static int getTargetSdk()
  {
    if (targetSdk != 0) return targetSdk;
    try {
	    PackageManager pm = BBApplication.getAppContext().getPackageManager();
	    PackageInfo pi = pm.getPackageInfo(BBApplication.getAppContext().getPackageName(), 0);
	    targetSdk = pi.applicationInfo.targetSdkVersion;
    } catch (Exception ex) {
    }
    return targetSdk;
  }

  public static Calendar getCalendar()
  {
    return Calendar.getInstance();
  }
    
  public static String formatDate(long date, int timezone, boolean english, boolean includeSeconds)
  {
    Date dt = new Date(date);
    Locale locale = (english ? Locale.ENGLISH :
               BBApplication.getDefaultLocale());
    String pattern = (includeSeconds ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd HH:mm");
		SimpleDateFormat sdf = new SimpleDateFormat(pattern, locale);
		// timezone is an offset in minutes, and 9999 keeps the device's default zone. For example,
		// 60 sets a raw offset of 3600000 ms, one hour ahead of UTC, on a zone otherwise built
		// from UTC.
		if (timezone != 9999) // not set
		{
			TimeZone tz = TimeZone.getTimeZone("UTC");
			tz.setRawOffset(timezone * 60000);
			sdf.setTimeZone(tz);
		}
		return sdf.format(dt);
  }

  public static String padInt(int value, int length)
  {
  	return padLeft(String.valueOf(value), '0', length);
  }

  public static String padLong(long value, int length)
  {
  	return padLeft(String.valueOf(value), '0', length);
  }

  /**
   * Fills length pad characters and appends s, then keeps only the last length characters.
   * padInt(7, 3) gives "007", but padInt(12345, 3) gives "345", because longer values lose their
   * leading digits. A null s gives length pad characters.
   */
  public static String padLeft(String s, char pad, int length)
  {
  	StringBuilder retCode = new StringBuilder(64);
  	for (int i = 0; i < length; i++) { retCode.append(pad); }
  	if (s != null && s.length() > 0) { retCode.append(s); }
  	return retCode.substring(retCode.length() - length);
  }
  
  /**
   * Joins with exactly one '/'. The result always starts with '/', and a trailing '/' is dropped
   * unless the result is "/" alone. Examples: ("/a/", "b") gives "/a/b", ("a", null) gives "/a",
   * and ("", null) gives "/".
   */
  public static String joinPath(String folder, String name)
  {
  	String ret = folder;
  	if (folder != null && folder.length() > 0) {
  		if (name != null && name.length() > 0) {
  			if (folder.charAt(folder.length() - 1) == '/') {
  				ret = folder + name;
  			} else {
  				ret = folder + "/" + name;
  			}
  		}
  	}
  	else {
  		ret = name;
  	}
  	if (ret == null) ret = "/";
  	if (ret.charAt(0) != '/') ret = "/" + ret;
  	if (ret.length() > 1 && ret.charAt(ret.length() - 1) == '/') ret = ret.substring(0, ret.length() - 1);
  	return ret;
  }
  
  public static String formatDuration(int seconds, boolean formatHours)
  {
  	int hh = formatHours ? seconds / 3600 : 0;
  	// With formatHours false, hh stays 0, so minutes can pass 59. 3725 seconds gives "01:02:05"
  	// with hours and "62:05" without.
  	int mm = (seconds - hh * 3600) / 60;
  	int ss = (seconds - hh * 3600 - mm * 60);
  	return (formatHours ? String.format(Locale.ENGLISH, "%02d:%02d:%02d", hh, mm, ss) : String.format(Locale.ENGLISH, "%02d:%02d", mm, ss));
  }

  public static String formatFileSize(long length)
  {
    boolean ismb = false;
  	double size = (double)length;
  	// 1 MiB or more is shown in MB, and anything smaller in KB, even 0. 1572864 gives "1.5MB", 500
  	// gives "0.5KB", and 1023 rounds to "1KB".
  	if (length >= (1024 * 1024)) {
  		ismb = true;
  		size = size / 1048576.0;
  	} else {
  		ismb = false;
  	  size = size / 1024.0;
  	}
  	// "#0.#" keeps at most one decimal. DecimalFormat built this way uses the default locale's
  	// decimal separator, so the output can contain a comma.
  	DecimalFormat format = new DecimalFormat("#0.#");
    String text = format.format(size);
    return (ismb ? text + "MB" : text + "KB");
  }

  /**
   * Each character of delimiters is a separator, and runs of separators yield no empty tokens:
   * "a,,b" with "," gives {"a", "b"}. Null or empty input, or input that is only separators, gives
   * null.
   */
  public static String[] splitTokens(String src, String delimiters)
  {
  	String[] ret = null;
  	if (src == null || src.length() == 0 || delimiters == null || delimiters.length() == 0) return ret;
  	try {
  		StringTokenizer stk = new StringTokenizer(src, delimiters);
    	int ntk = stk.countTokens();
    	if (ntk <= 0) return ret;
    	ret = new String[ntk];
    	for (int i = 0; i < ntk; i++)
    	{
    		ret[i] = stk.nextToken();
    	}
    } catch (Exception ex) {
    }
  	return ret;
  }

  /**
   * Splits a string at every occurrence of a delimiter, keeping empty parts.
   * At most 64 parts are returned.
   */
  public static String[] splitString(String src, String delimiter)
  {
    if (src == null || src.length() == 0 || delimiter == null || delimiter.length() == 0) return null;
    int[] starts = new int[64];
    int[] ends = new int[64];
    int count = 0;
    int pos = 0;
    while (pos < src.length()) {
      int idx = src.indexOf(delimiter, pos);
      if (idx >= 0) {
        starts[count] = pos;
        ends[count] = idx;
        // Counting stops at 64 parts. Whatever follows the 64th part is dropped without any signal
        // to the caller.
        if (++count == 64) break;
        pos = idx + delimiter.length();
        // Example: "a,,b," with "," gives {"a", "", "b", ""}. A leading delimiter gives a leading
        // "" part, so ",a" gives {"", "a"}.
        if (pos == src.length()) {
          // a trailing delimiter gives an empty last part
          starts[count] = src.length();
          ends[count] = src.length();
          if (++count == 64) break;
        }
      }
      else {
        starts[count] = pos;
        ends[count] = src.length();
        if (++count == 64) break;
        pos = src.length();
      }
    }
    if (count == 0) return new String[]{src};
    String[] parts = new String[count];
    for (int i = 0; i < count; i++) {
      parts[i] = src.substring(starts[i], ends[i]);
    }
    return parts;
  }
  
  public static String getSystemProperty(String name)
  {
  	String value = null;
  	// On API 28 and later the property is read through RecordService. Earlier versions call the
  	// hidden SystemProperties.get by reflection, and null is returned if that fails.
  	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
  		value = RecordService.readSystemProperty(name);
  	}
  	else {
    	try {
        Class<?> systemProperties = Class.forName("android.os.SystemProperties");
        Method get = systemProperties.getMethod("get", String.class);
        value = (String)get.invoke(systemProperties, name);
      } catch (Exception e) {
        e.printStackTrace();
      }
  	}
    return value;
  }
  
  public static String getOperatorCode()
  {
  	String operator = null;
    try {
      TelephonyManager telephonyManager = (TelephonyManager)BBApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
      // CDMA phones take the home operator from a system property. Other phones build "MCCMNC"
      // from the resource configuration, so mcc 310 and mnc 5 give "310005".
      if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
        operator = DeviceUtils.getSystemProperty("ro.cdma.home.operator.numeric");
      }
      else {
        Configuration configuration = BBApplication.getAppContext().getResources().getConfiguration();
        int mcc = configuration.mcc;
        int mnc = configuration.mnc;
        // The value 65535 is mapped to 0 before formatting, so it prints as "000".
        if(mnc == 65535) mnc =0;
        if (mcc != 0) {
          operator = String.format(Locale.ENGLISH, "%03d%03d", mcc, mnc);
        }
      }
	    // If the earlier sources gave nothing, the SIM operator is used, and only when the SIM is
	    // ready; after that comes the registered network operator. Any exception returns whatever
	    // was found so far, possibly null.
	    if (operator == null || operator.length() == 0) {
	    	if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
	    	  operator = telephonyManager.getSimOperator();
	    	}
	    }
	    if (operator == null || operator.length() == 0) {
	    	operator = telephonyManager.getNetworkOperator();
	    }
    } catch (Exception ex) {
    }
    return operator;
  }

  /**
   * Checks whether the operator code has the mobile country code 460.
   */
  public static boolean isChinaOperator()
  {
    String operator = getOperatorCode();
    return (operator != null && operator.startsWith("460"));
  }
  
  /**
   * Wall-clock time minus time since boot gives the boot moment in epoch seconds. Changing the
   * device clock moves the result.
   */
  public static long getBootTimeSeconds()
  {
  	return ((System.currentTimeMillis() - SystemClock.elapsedRealtime()) / 1000);
  }

  /**
   * countClips returns two counts: index 0 is the automatic clip count and index 1 the manual one.
   * They are appended with the pending counts of the two clip-type data sources after the settings
   * summary.
   */
  public static String getDebugInfo()
  {
    int[] counts0_1 = FileManager.getClipLocation().countClips();
    int autoCount = counts0_1[0];
    int manCount = counts0_1[1];

    int pendingClipType0 = new DataSource.ClipTypeZeroSource().getCount();
    int pendingClipType1 = new DataSource.ClipTypeOneSource().getCount();
    
    StringBuilder sb = new StringBuilder();
    sb.append(DeviceUtils.buildSettingsInfo());
    sb.append(" MCD:" + pendingClipType1);
    sb.append(" MCF:" + manCount);
    sb.append(" CCD:" + pendingClipType0);
    sb.append(" CCF:" + autoCount);
    
    String fmt = sb.toString();
    return fmt;
  }

  public static String getSystemInfo()
  {
    String release = Build.VERSION.RELEASE;
    String fingerprint = Build.FINGERPRINT;
    String lastInfo = RecordService.getLastDebugInfo();
    String debugInfo = (lastInfo != null && lastInfo.length() > 0 ? lastInfo + " HIS:1" : getDebugInfo() + " HIS:0");
    String operator = getOperatorCode();
    String operatorInfo = (operator != null && operator.length() > 0 ? " (" + operator + ")" : "");
    // The format is "release || fingerprint (operator) ## debug", or "release ## debug" with no
    // fingerprint. HIS:1 marks debug info saved earlier by RecordService, and HIS:0 marks info
    // built now.
    return (fingerprint != null && fingerprint.length() != 0 ? release + " || " + fingerprint + operatorInfo : release) + " ## " + debugInfo;
  }

  public static String getDeviceIdShort()
  {
  	String shortId = "";
    // An emulator with su access is still treated as a device and gets an id.
    boolean isEmu = DeviceUtils.isEmulator() && !RecordService.hasSuAccess();
  	if (!isEmu) {
      shortId = DeviceUtils.getAndroidId();
      // An Android ID of 4 or more characters is padded with '0' or cut to exactly 16 characters,
      // so "abcd" becomes "abcd000000000000". Shorter ids are returned as they are.
      if (shortId.length() >= 4) {
    	  shortId = (shortId + "0000000000000000").substring(0, 16);
      }
  	}
  	return shortId;
  }
  
  /**
   * Missing properties are treated as "". A device counts as an emulator if any single marker
   * matches, for example hardware "goldfish_arm" or product "sdk_phone".
   */
  public static boolean isEmulator()
  {
    String kernelQemu = getSystemProperty("ro.kernel.qemu");
    String hardware = getSystemProperty("ro.hardware");
    String deviceName = getSystemProperty("ro.product.device");
    kernelQemu = (kernelQemu == null ? "" : kernelQemu);
    hardware = (hardware == null ? "" : hardware);
    deviceName = (deviceName == null ? "" : deviceName);
		return (kernelQemu.equals("1") || 
				hardware.equals("goldfish") || hardware.startsWith("goldfish_") || hardware.endsWith("_goldfish") || 
				deviceName.equals("generic") || deviceName.startsWith("generic_") || deviceName.endsWith("_generic") || 
				Build.PRODUCT.equals("sdk") || Build.PRODUCT.startsWith("sdk_") || Build.PRODUCT.endsWith("_sdk") || 
				Build.MODEL.equals("sdk") || Build.MODEL.startsWith("sdk_") || Build.MODEL.endsWith("_sdk"));
  }

  /**
   * Checks once whether "getenforce" reports SELinux as enforcing.
   */
  public static boolean isSelinuxEnforcing()
  {
    if (selinuxState == 0) {
      selinuxState = 1;
      ArrayList<String> lines = new ArrayList<String>();
      ShellExecutor.runCommandCollect("getenforce", lines, 3);
      for (String line : lines) {
        // Matching is case-insensitive, so "Enforcing" sets state 2. "Permissive", or no output at
        // all, leaves 1, and that result is cached without a rerun.
        if (line.toLowerCase().contains("enforcing")) {
          selinuxState = 2;
          break;
        }
      }
    }
    return (selinuxState == 2);
  }

  /**
   * Runs on API 23 and later despite the annotation. It returns 0 below API 23 or when no input
   * device matches.
   */
  @TargetApi(26)
  public static int findInputDeviceId()
  {  	
  	int devId = 0;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      AudioManager manager = BBApplication.getAudioManager();
      AudioDeviceInfo devs[] = manager.getDevices(AudioManager.GET_DEVICES_INPUTS);
      for (AudioDeviceInfo dev : devs)
      {
        if (!dev.isSource()) continue;
        // The first pass takes the first source device of type 15 and stops.
        if (dev.getType() != 15) continue;
        devId = dev.getId();
        break;
      }
      if (devId == 0) {
      	int[] devtypes = new int[]{19, 20, 21, 22};
	      for (AudioDeviceInfo dev : devs)
	      {
	        if (!dev.isSource()) continue;
	        for (int i = 0; i < devtypes.length; i++)
	        {
	        	// The break leaves only the inner loop, so the outer loop keeps scanning and the
	        	// last source device of types 19 to 22 in the list wins.
	        	if (dev.getType() == devtypes[i]) { devId = dev.getId(); break; }
	        }
	      }
      }
    }
    
    return devId;
  }

  public static String getNativeLibraryDir()
  {
    return BBApplication.getAppContext().getApplicationInfo().nativeLibraryDir;
  }
  
  /**
   * prepareToDraw is called on a decoded bitmap to prepare it ahead of its first draw. It returns
   * null if the resource cannot be decoded.
   */
  public static Bitmap loadBitmap(int resId)
  {
		Bitmap b1 = BitmapFactory.decodeResource(BBApplication.getAppContext().getResources(), resId);
    if (b1 != null) b1.prepareToDraw();
		return b1;
  }

  /**
   * Checks if all declared permissions are granted.
   */
  public static boolean areAllPermissionsGranted()
  {
  	refreshPermissionStatus(false);
    boolean ringoutShowable = SettingsActivity.isInCallButtonShown();
    int i;
    for (i = 0; i < DeviceUtils.permissionTable.length; i++)
    {
      // Rows outside their API range are skipped. FOREGROUND_SERVICE, with sdkfrom 28, is ignored
      // on API 27.
      int apilevelmin = Integer.valueOf(DeviceUtils.permissionTable[i][4]);
      int apilevelmax = Integer.valueOf(DeviceUtils.permissionTable[i][5]);
      if ((apilevelmin != 0 && Build.VERSION.SDK_INT < apilevelmin) ||
          (apilevelmax != 0 && Build.VERSION.SDK_INT > apilevelmax)) continue;
      // The overlay row counts only while the in-call button is shown.
      if (!ringoutShowable && i == sourcesfile) continue;
      if (DeviceUtils.permissionTable[i][0].equals("1") && DeviceUtils.permissionTable[i][2].equals("0")) {
        break;
      }
    }
  	// The loop breaks at the first declared row whose granted flag is "0". Finishing the loop
  	// means nothing declared is missing.
  	return (i >= DeviceUtils.permissionTable.length);
  }

  /**
   * Checks if all required permissions are granted.
   */
  public static boolean areAllRequiredGranted(boolean acscheck)
  {
  	refreshPermissionStatus(false);
    boolean ringoutShowable = SettingsActivity.isInCallButtonShown();
    int i;
    for (i = 0; i < DeviceUtils.permissionTable.length; i++)
    {
      int apilevelmin = Integer.valueOf(DeviceUtils.permissionTable[i][4]);
      int apilevelmax = Integer.valueOf(DeviceUtils.permissionTable[i][5]);
      if ((apilevelmin != 0 && Build.VERSION.SDK_INT < apilevelmin) ||
          (apilevelmax != 0 && Build.VERSION.SDK_INT > apilevelmax)) continue;
      // The overlay row is checked only when acscheck is true and the in-call button is shown.
      // Otherwise it is skipped like a row outside its API range.
      if ((!acscheck || !ringoutShowable) && i == sourcesfile) continue;
      // Only rows marked both declared and required can fail the check. Optional rows such as
      // WAKE_LOCK never do.
      if ((DeviceUtils.permissionTable[i][0].equals("1") && DeviceUtils.permissionTable[i][1].equals("1")) && (DeviceUtils.permissionTable[i][2].equals("0"))) {
        break;
      }
    }
  	return (i >= DeviceUtils.permissionTable.length);
  }
  
  public static String getPermissionNamesString(boolean bypassContactsPermission,
                                                boolean strictControl)
  {
    refreshPermissionStatus(false);
    boolean ringoutShowable = SettingsActivity.isInCallButtonShown();
    String permissions = "";
    for (int i = 0; i < DeviceUtils.permissionTable.length; i++)
    {
      int apilevelmin = Integer.valueOf(DeviceUtils.permissionTable[i][4]);
      int apilevelmax = Integer.valueOf(DeviceUtils.permissionTable[i][5]);
      if ((apilevelmin != 0 && Build.VERSION.SDK_INT < apilevelmin) ||
          (apilevelmax != 0 && Build.VERSION.SDK_INT > apilevelmax)) continue;
      // The contacts row is left out unless bypassContactsPermission is true.
      if (bypassContactsPermission == false && i == contacts) continue;
      // The overlay row is listed only when strictControl is true and the in-call button is shown.
      if (!(strictControl && ringoutShowable) && i == sourcesfile) continue;
      if ((DeviceUtils.permissionTable[i][0].equals("1")) && (DeviceUtils.permissionTable[i][2].equals("0"))) {
        // Builds a ", "-separated list, for example "android.permission.RECORD_AUDIO,
        // android.permission.READ_CALL_LOG". It is "" when nothing is missing.
        if (permissions.length() == 0) {
          permissions = DeviceUtils.permissionTable[i][3];
        }
        else {
          permissions += ", " + DeviceUtils.permissionTable[i][3];
        }
      }
    }
    return permissions;
  }

	/**
	 * Applies the same filters as getPermissionNamesString but returns the names as a list, which
	 * is empty when nothing is missing.
	 */
	public static ArrayList<String> getMissingPermissions(boolean bypassContactsPermission,
                                                        boolean strictControl)
	{
		refreshPermissionStatus(false);
		ArrayList<String> permissions = new ArrayList<String>();
    boolean ringoutShowable = SettingsActivity.isInCallButtonShown();
    for (int i = 0; i < DeviceUtils.permissionTable.length; i++)
    {
      int apilevelmin = Integer.valueOf(DeviceUtils.permissionTable[i][4]);
      int apilevelmax = Integer.valueOf(DeviceUtils.permissionTable[i][5]);
      if ((apilevelmin != 0 && Build.VERSION.SDK_INT < apilevelmin) ||
          (apilevelmax != 0 && Build.VERSION.SDK_INT > apilevelmax)) continue;
      if (bypassContactsPermission == false && i == contacts) continue;
      if (!(strictControl && ringoutShowable) && i == sourcesfile) continue;
      if ((DeviceUtils.permissionTable[i][0].equals("1")) && (DeviceUtils.permissionTable[i][2].equals("0"))) {
        permissions.add(DeviceUtils.permissionTable[i][3]);
      }
    }
    return permissions;
	}

	/**
   * Updates which permissions are declared in the manifest and which are granted.
   */
	@SuppressLint("InlinedApi")
  public static void refreshPermissionStatus(boolean force)
  {
  	if (permissionsChecked && force == false) return;
  	permissionsChecked = true;
    PackageInfo pi = null;
    try {
      PackageManager pm = BBApplication.getAppContext().getPackageManager();
      pi = pm.getPackageInfo(BBApplication.getAppContext().getPackageName(), PackageManager.GET_PERMISSIONS);
    } catch (Exception ex) {
    }
    boolean found = false;
    // If the package lookup fails, the declared flags are left as they are and only the granted
    // flags are refreshed.
    if (pi != null && pi.requestedPermissions != null)
    {
      for (int i = 0; i < DeviceUtils.permissionTable.length; i++)
      {
      	// Rows already marked undeclared are not searched. A row is cleared when its name is
      	// absent from the manifest's requested permissions.
      	if (DeviceUtils.permissionTable[i][0].equals("0")) continue;
      	found = false;
      	for (String perm : pi.requestedPermissions)
	      {
	      	if (DeviceUtils.permissionTable[i][3].equals(perm)) { found = true; break; }
	      }
	      if (!found) {
	      	DeviceUtils.permissionTable[i][0] = "0"; // Not declared
	      }
      }
    }
    for (int i = 0; i < DeviceUtils.permissionTable.length; i++) // Check current state
    {
    	// The granted flag is rewritten for every row, including undeclared ones, so the queries
    	// above always pair it with the declared flag.
    	DeviceUtils.permissionTable[i][2] = (ContextCompat.checkSelfPermission(BBApplication.getAppContext(), DeviceUtils.permissionTable[i][3]) == PackageManager.PERMISSION_GRANTED ? "1" : "0");
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // On API 23+ the overlay grant is taken from Settings.canDrawOverlays, which replaces the
      // value from checkSelfPermission for that row.
      DeviceUtils.permissionTable[sourcesfile][2] = (Settings.canDrawOverlays(BBApplication.getAppContext()) ? "1" : "0");
    }
  }

  /**
   * Returns the app folder on the secondary storage if the root of that storage is not writable.
   */
	public static String getAltStoragePath()
	{
    // The first call fixes the answer for the process. Even below API 19, or when there is no
    // secondary storage, "" is cached and returned afterwards.
    if (altStoragePath != null) return altStoragePath;
    altStoragePath = "";
  	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      File[] dirs = BBApplication.getAppContext().getExternalFilesDirs(null);
      // Index 0 of getExternalFilesDirs is the primary storage, and index 1 is the first secondary
      // one. That entry can be null when the storage is not mounted.
      if (dirs != null && dirs.length >= 2) {
      	String path1 = "";
      	if (dirs[1] != null) path1 = dirs[1].getAbsolutePath();
        int posData = path1.indexOf("/Android/data/");
      	// Only paths that contain "/Android/data/" after at least one character are probed. For
      	// "/storage/X/Android/data/pkg/files" the probe file goes in "/storage/X".
      	if (posData > 0) {
      	  boolean writable = false;
      	  String name = System.currentTimeMillis() + ".tmp";
      	  File tmpFile1 = new File(path1.substring(0, posData) + File.separator + "bbrec" + name);
      	  // A probe name that already exists is deleted instead, and a successful delete counts as
      	  // writable. Otherwise a new empty file is created and removed again.
      	  if (tmpFile1.exists()) writable = tmpFile1.delete();
      	  else {
      	  	try {
      			  writable = tmpFile1.createNewFile();
      			} catch (Exception ex) {
      			}
      	  	tmpFile1.delete();
      	  }
      	  // A writable root returns "", so callers keep using it. Only an unwritable root makes
      	  // the app-private folder the alternate path.
      	  if (!writable) {
      	    altStoragePath = path1;
      	  }
      	}
      }
  	}
  	return altStoragePath;
	}

	/**
	 * Returns null before API 24. Otherwise the array is "/data" followed by the first path
	 * component of each storage, without a leading slash: "/storage/emulated/0" gives "storage".
	 * The secondary storage is getAltStoragePath(), or the second external files dir when that is "".
	 */
	public static String[] getStorageMountPaths()
	{
  	String[] paths = null;
    // SDK_INT above M means API 24 or later. Both storages "/storage/emulated/0" and
    // "/storage/X/..." give "storage", and the array keeps that duplicate.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
      String primaryStorage = DeviceUtils.getStorageRoot();
      String altStorage = DeviceUtils.getAltStoragePath();
      String secondaryStorage = null;
      if (altStorage == null || altStorage.length() == 0) {
	      File[] dirs = BBApplication.getAppContext().getExternalFilesDirs(null);
	      if (dirs != null && dirs.length >= 2 && dirs[1] != null) {
	      	secondaryStorage = dirs[1].getAbsolutePath();
	      }
      }
      else {
      	secondaryStorage = altStorage;
      }
      // Walks from index 1 to the next '/' or to the end. "/sdcard" gives "sdcard", and a root of
      // "/" would give "".
      int pos = 1;
      while (pos < primaryStorage.length() && primaryStorage.charAt(pos) != '/') pos++;
      String folder1 = primaryStorage.substring(1, pos);
      if (secondaryStorage != null && secondaryStorage.length() != 0) {
	      pos = 1;
	      while (pos < secondaryStorage.length() && secondaryStorage.charAt(pos) != '/') pos++;
        String folder2 = secondaryStorage.substring(1, pos);
        paths = new String[]{"/data", folder1, folder2};
      }
      else {
        paths = new String[]{"/data", folder1};
      }
    }
    return paths;
	}

  /**
   * Returns /sdcard if a file can be created there, else the external storage directory.
   */
	public static synchronized String getStorageRoot()
	{
    String defaultPath = Environment.getExternalStorageDirectory().getPath();
    String sdcardPath = File.separator + "sdcard";
    // The probe runs once per process under the class lock. A file created in /sdcard makes later
    // calls return "/sdcard" instead of the platform's external storage path.
    if (sdcardState == 0) {
      sdcardState = 1;
      File tmpFile = new File(sdcardPath + File.separator + "bb" + System.currentTimeMillis() + ".tmp");
      boolean created = false;
      try {
        created = tmpFile.createNewFile();
      } catch (Exception ex) {
      }
      // The probe file is deleted whether or not creation succeeded.
      tmpFile.delete();
      if (created) {
        sdcardState = 2;
      }
    }
    return (sdcardState == 2 ? sdcardPath : defaultPath);
	}

	/**
	 * Built on getStorageRoot, so the folder moves with the /sdcard probe result. The method does
	 * not create the folder; createTempDir does that.
	 */
	public static synchronized String getTempDir()
	{
    return getStorageRoot() + File.separator + "com.zenrilin.recorder/tmp";
	}

	public static synchronized String getLogDir()
	{
    return getStorageRoot() + File.separator + "com.zenrilin.recorder/log";
	}

	public static void createLogDir()
	{
    File folder = new File(getLogDir());
    if (!folder.exists()) folder.mkdirs();
	}

	public static void createTempDir()
	{
    File folder = new File(getTempDir());
    if (!folder.exists()) folder.mkdirs();
	}

	// Runs the one-time storage probes, which may block, before a worker thread touches storage.
	public static void warmUpStorage()
	{
    getStorageRoot();
    getAltStoragePath();
	}

	// Without an AAC encoder only AMR-NB is left for 3GP and MP4, so the encoder is not offered.
	public static boolean isEncoderChoiceBlocked()
	{
    return !EncoderCapabilities.isAacEncoderAvailable();
	}

	// No device in the tree forces call auto-detection.
	public static boolean isAutoDetectForced()
	{
    return false;
	}

	// The in-call button floats over the call screen, and low-RAM devices (API 29+) grant no overlay.
	public static boolean isInCallButtonUnsupported()
	{
    return isLowRamDevice2();
	}
  
  /**
   * Only a leading '-' is changed: "-123" becomes "+123". Null and empty values are returned
   * unchanged.
   */
  public static String normalizePhoneNumber(String value)
  {
  	if (value != null && value.length() > 0 && value.charAt(0) == '-') value = "+" + value.substring(1);
  	return value;
  }

  public static String resolveContactName(String value, ContentResolver content)
  {
  	String retCode = null;
  	if (value == null || value.length() == 0) return retCode;
  	if (!DeviceUtils.hasContactsPermission()) return retCode;
  	retCode = lookupContactName(value, content);
  	if (retCode == null || retCode.length() == 0) {
      // Retry with the part after the last '*' or '#'
      int pos = value.lastIndexOf('*');
      // When both '*' and '#' appear, the later one wins. "*31#5551234" retries with "5551234",
      // and a value ending in '#' gives an empty tail, which is skipped.
      int pos1 = value.lastIndexOf('#');
      if (pos <= pos1) pos = pos1;
      if (pos >= 0 && pos < value.length()) {
        String tail = value.substring(pos + 1);
        if (tail != null && tail.length() > 0) {
        	retCode = lookupContactName(tail, content);
        }
      }
  	}
  	return retCode;
  }

  private static String lookupContactName(String mobile, ContentResolver content)
  {
  	String displayName = null;
    if (mobile != null && mobile.length() > 0) {
      // The number is URI-encoded and appended to the phone-lookup filter URI. The first matching
      // row's display name is the result.
      Uri personUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(mobile));
      String[] lookupProject = { ContactsContract.PhoneLookup.DISPLAY_NAME };
      Cursor phonesCursor = null;
      try {
        // A failed query, for example without the contacts permission, leaves the cursor null and
        // the result null.
        phonesCursor = content.query(personUri, lookupProject, null, null, null);
      } catch (Exception ex) {
      }
      if (phonesCursor != null) {
        if (phonesCursor.moveToFirst())
        {
          displayName = phonesCursor.getString(0);
        }
        phonesCursor.close();
        phonesCursor = null;
      }
    }
    return displayName;
  }

	/**
	 * Returns the matching names with the prefix and suffix cut off. Prefix "clip_" and suffix
	 * ".amr" turn "clip_42.amr" into "42". Folders that match are included too, and a missing
	 * folder gives an empty list.
	 */
	public static ArrayList<String> listAppFiles(String folderName, String prefix, String endsWith)
	{
    ArrayList<String> result = new ArrayList<String>();
    if (folderName == null) return result;

    File sourceDir = new File(folderName);
    File[] files = sourceDir.listFiles();
    if (files != null)
    {
      for (File currFileNew : files) {
        String currName = currFileNew.getName();
        if (currName == null){ continue; }
        if  ((prefix == null) || (prefix.length() == 0) || (currName.startsWith(prefix))){
          if ((endsWith == null) || (endsWith.length() == 0) || (currName.endsWith(endsWith))) {
        	int startIndex = (prefix==null) ? 0 : prefix.length();
        	int endIndex = currName.length() - ((endsWith==null) ? 0 : endsWith.length());
            String s = currName.substring(startIndex, endIndex);
            result.add(s);
          }
        }
      }
    }
    return result;
  }

  public static String md5Hex(String md5)
  {
    if (md5 != null && md5.length() > 0) try {
      java.security.MessageDigest md;
      md = java.security.MessageDigest.getInstance("MD5");
      byte[] array = md.digest(md5.getBytes());
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < array.length; ++i) {
        // Each digest byte is appended with Integer.toHexString of its unsigned value. The input
        // is encoded with the platform default charset, and null or empty input gives "".
        sb.append(Integer.toHexString((array[i] & 0xFF)));
      }
      md5 = sb.toString();
    } catch (NoSuchAlgorithmException e) {
    }
    else {
      md5 = "";
    }
    return md5;
  }
  
  public static boolean isNetworkConnected(int type)
  { 
    ConnectivityManager conMan = (ConnectivityManager)BBApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo netinfo;
    // A negative type asks for the active default network. Any other value is passed to
    // getNetworkInfo as a ConnectivityManager network type, and a null result counts as not
    // connected.
    if (type < 0) { // system default
      netinfo = conMan.getActiveNetworkInfo(); 
    } else { 
      netinfo = conMan.getNetworkInfo(type);
    } 
    return ((netinfo != null) && netinfo.isConnected());
  } 

  public static StringBuilder buildSettingsInfo()
  {
    int gtk = (FixRecordIssueActivity.isServerEnabled() ? 1 : 0);
    // List preferences are stored as strings and parsed here. A non-numeric stored value makes
    // Integer.parseInt throw to the caller.
    int ain   = Integer.parseInt(BBApplication.getPreferences().getString("pref_item_record_source_call", String.valueOf(1)));
    int adv   = Integer.parseInt(BBApplication.getPreferences().getString("pref_item_record_hardware_device", String.valueOf(-1)));
    int asr   = Integer.parseInt(BBApplication.getPreferences().getString("pref_item_record_hardware_rate", String.valueOf(-1)));
    int abi   = Integer.parseInt(BBApplication.getPreferences().getString("pref_item_record_hardware_bits", String.valueOf(-1)));
    int ach   = Integer.parseInt(BBApplication.getPreferences().getString("pref_item_record_hardware_channels", String.valueOf(-1)));
    int afm = Integer.parseInt(BBApplication.getPreferences().getString("pref_item_record_format_call",
        String.valueOf(31)));
    afm = SettingsActivity.getEffectiveFormat(0, ain, afm);
    int dti   = (BBApplication.getPreferences().getBoolean("pref_item_incoming_auto_detect", true) ? SettingsActivity.getIncomingAutoDetectMaxTime(false) : SettingsActivity.getIncomingAnsweredStateDelay(false));
    int dto   = (BBApplication.getPreferences().getBoolean("pref_item_outgoing_auto_detect", true) ? SettingsActivity.getOutgoingAutoDetectMaxTime(false) : SettingsActivity.getOutgoingAnsweredStateDelay(false));
    int dfs   = (BBApplication.getPreferences().getBoolean("pref_item_fix_speakeron", false) ? 1 : 0);
    int dsc   = (BBApplication.getPreferences().getBoolean("pref_item_fix_nsec", false) ? 1 : 0);
    int dfx   = (BBApplication.getPreferences().getBoolean("pref_item_fix_tune_effect", false) ? 1 : 0);
    int ds1   = (BBApplication.getPreferences().getBoolean("pref_item_fix_tune_samsung1", false) ? 1 : 0);
    int ds2   = (BBApplication.getPreferences().getBoolean("pref_item_fix_tune_samsung2", false) ? 1 : 0);
    int ds3   = Integer.parseInt(BBApplication.getPreferences().getString("pref_item_fix_tune_samsung3",
         String.valueOf((Build.MANUFACTURER.toLowerCase().contains("samsung") ? 1 : 0))));
    int dxr   = Integer.parseInt(BBApplication.getPreferences().getString("pref_item_fix_tune_route", String.valueOf(3)));
    int dh1   = Integer.parseInt(BBApplication.getPreferences().getString("pref_item_fix_tune_htc01", String.valueOf(1)));
    int dal   = (BBApplication.getPreferences().getBoolean("pref_item_fix_change_alsa", false) ? 1 : 0);
    int dis   = (BBApplication.getPreferences().getBoolean("pref_item_fix_start_input", false) ? 1 : 0);
    
    long lastplay = ClipActivity.getLastPlaycallTime();
    if (lastplay == 0) lastplay = DeviceUtils.getFirstInstallTime();
    // Whole days since the last playback, falling back to the first install time when there was
    // none. For example, 3 days and 5 hours gives 3.
    long last = ((System.currentTimeMillis() - lastplay) / 1000 / 3600 / 24);
    // Values outside 0 to 99 become 99. That covers a clock set back before the last playback and
    // an install time of 0.
    last = (last >= 0 && last <= 99 ? last : 99);
    
    StringBuilder sb = new StringBuilder(128);
    
    sb.append(" API:" + Build.VERSION.SDK_INT);
    sb.append(" APV:" + DeviceUtils.getAppVersion());
    sb.append(" ROT:" + gtk);
    sb.append(" INP:" + ain);
    sb.append(" HWD:" + adv);
    sb.append(" HWR:" + asr);
    sb.append(" HWB:" + abi);
    sb.append(" HWC:" + ach);
    sb.append(" FMT:" + afm);
    sb.append(" ADI:" + dti);
    sb.append(" ADO:" + dto);
    sb.append(" SPK:" + dfs);
    sb.append(" BTS:" + dsc);
    sb.append(" EFF:" + dfx);
    sb.append(" SA1:" + ds1);
    sb.append(" SA2:" + ds2);
    sb.append(" SA3:" + ds3);
    sb.append(" ROU:" + dxr);
    sb.append(" H01:" + dh1);
    sb.append(" ALS:" + dal);
    sb.append(" SIN:" + dis);
    sb.append(" LPC:" + last);
    
    return sb;
  }

	public static int getCrashlyticsInterval()
	{
		return 2;
	}

  public static void logSeparator()
  {
    log("------------------------------");
  }

  public static void logDoubleSeparator()
  {
    log("==============================");
  }

  public static void logInfo(String message)
  {
  }

  public static void log(String message)
  {
  }
  
}
