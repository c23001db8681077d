package com.zenrilin.recorder;

import android.os.Bundle;
import android.widget.TextView;

import java.net.URLEncoder;

/**
 * The About screen that MainActivity's About row and the Upgrade buttons open: the app's name,
 * version and whether the full version (the pro licence) is active. Its statics serve the
 * licence requests of RestoreLicenseActivity and VersionChecker.
 */
public class AboutActivity extends ActionBarActivity
{
	private static volatile boolean refreshNeeded = true;
	private TextView text = null;

	@Override
	protected int getActionBarIconRes()
	{
		return DeviceInfo.getThemeResourceId(this, R.attr.img_action_about);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_about_activity);
		text = (TextView)findViewById(R.id.textMsg);
		refreshNeeded = true;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (refreshNeeded) {
			refreshNeeded = false;
			text.setText(getString(R.string.app_name) + " " + DeviceInfo.getAppVersion() + "\n"
					+ getString(RecordService.isAutoRecordCallsEnabled() ? R.string.about_full_version : R.string.about_free_version));
		}
	}

	/** The licence state is read again when the screen shows next. */
	public static void markRefreshNeeded()
	{
		refreshNeeded = true;
	}

	/**
	 * A restore was answered with a licence: logs it and marks the licence state
	 * (RecordService.isAutoRecordCallsEnabled) to be read again. It grants nothing.
	 */
	public static void applyLicense(int kind, String prevDeviceName, String prevDeviceId)
	{
		DeviceUtils.log("applyLicense: " + kind + ", " + prevDeviceName + ", " + prevDeviceId);
		markRefreshNeeded();
	}

	/** Logs a version check's request to activate the licence again; the state is re-read. */
	public static void activateWithCode(String deviceId)
	{
		DeviceUtils.log("activateWithCode: " + deviceId);
		markRefreshNeeded();
	}

	/** The licence string's fields (";;"), at least two: [1] is the device token. */
	public static String[] splitLicenseInfo(String info)
	{
		String[] parts = DeviceUtils.splitString(info, ";;");
		if (parts != null && parts.length >= 2) {
			return parts;
		}
		return new String[] { parts == null ? "" : parts[0], "" };
	}

	public static String installTimeDigest(long installTime)
	{
		return DeviceUtils.md5Hex(String.valueOf(installTime));
	}

	public static String buildImeiDigest(String imei)
	{
		return DeviceUtils.md5Hex(imei);
	}

	/** The form body of a version check (ver.php / pver.php). */
	public static String buildInstallParams(String imei, String token, int versionCode, int nonce)
	{
		long installTime = DeviceUtils.getFirstInstallTime();
		try {
			return "install_time=" + installTime
					+ "&install_time_digest=" + installTimeDigest(installTime)
					+ "&device_language=" + URLEncoder.encode(DeviceUtils.getLocale(), "UTF-8")
					+ "&app_vercode=" + versionCode
					+ "&machineid=" + URLEncoder.encode(imei, "UTF-8")
					+ "&machineid_digest=" + buildImeiDigest(imei)
					+ "&token=" + URLEncoder.encode(token == null ? "" : token, "UTF-8")
					+ "&nonce=" + nonce;
		} catch (Exception e) {
			return "";
		}
	}

	/** The build number (raw/buildnumber), sent along with a version check. */
	public static String loadRawText()
	{
		return String.valueOf(DeviceInfo.getBuildNumber());
	}
}
