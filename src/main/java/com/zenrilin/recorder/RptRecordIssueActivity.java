/*
 * Gathers audio-related system files, device listings and app settings into the log directory,
 * zips the whole directory and offers the archive through an email chooser. Tapping OK starts
 * HardwareLogTask, which shows a loading indicator, runs collectHardwareLogs on a worker thread,
 * then calls shareLogByEmail on the UI thread. If no app can handle the email intent, an error
 * dialog names the zip path and closes the activity when it is dismissed. The static helpers list
 * directories into path lists and copy files whose names pass start, contain or end rules.
 */
package com.zenrilin.recorder;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class RptRecordIssueActivity extends BaseFragmentActivity {
	
	private static final int STATE_NONE = 0;
	private static final int STATE_RUNNING = 1;
	private static final int STATE_DONE = 2;
	private static final int STATE_FAILED = 3;
	
	/**
	 * The archive is written inside the same log directory that gets zipped. Its path is shown to
	 * the user in both the prompt and the error dialog.
	 */
	private static final String hardwareLogZipPath = DeviceInfo.getLogDir() + File.separator + "hardware_logs.zip";
	/**
	 * Holds the current task so that taps on OK while a collection is running do not start a
	 * second one.
	 */
	private HardwareLogTask logTask = null;
	
	/**
	 * Returns false only when no activity resolves the email intent. A missing or empty zip also
	 * returns true, so the caller simply finishes without sharing.
	 */
	private boolean shareLogByEmail() {
		File fileZip = new File(hardwareLogZipPath);
		if (!fileZip.exists() || fileZip.length() <= 0) return true;
		String model = Build.MODEL;
		// Avoids repeating the manufacturer in the label. Example: manufacturer "Foo" with model
		// "FOO X1" gives "FOO X1 Android <release>", while model "X1" gives "Foo X1 Android
		// <release>".
		if(model.toLowerCase().contains(Build.MANUFACTURER.toLowerCase())) {
			model = model + " Android " + Build.VERSION.RELEASE;
		}else{
			model = Build.MANUFACTURER + " " + model + " Android " + Build.VERSION.RELEASE;
		}
		String version = DeviceInfo.getAppVersion();
		Intent intentEmail = new Intent(Intent.ACTION_SEND);
		intentEmail.setType("message/rfc822");
		intentEmail.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@app-vendor.example" });
		intentEmail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.msg_email_subject_text)+" (V"+version+")");
		intentEmail.putExtra(Intent.EXTRA_TEXT, getString(R.string.msg_email_body_text).replace("%s", model));
		if (DeviceInfo.isTargetBelow24())
			intentEmail.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fileZip));
		else
			intentEmail.putExtra(Intent.EXTRA_STREAM, FileProvider.toContentUri(hardwareLogZipPath));
		// The read grant lets the chosen mail app open the attachment URI.
		intentEmail.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// The check runs before the chooser so the caller can show its fallback dialog instead of
		// opening an empty chooser.
		if (getPackageManager().queryIntentActivities(intentEmail, PackageManager.GET_RESOLVED_FILTER).size() < 1) return false;
		startActivity(Intent.createChooser(intentEmail, this.getString(R.string.create_email)));
		return true;
	}
	
	/**
	 * Runs on the task's worker thread. Exceptions from the two hand-written .dat files and from
	 * zipping are caught and ignored, so a failed step does not stop the later ones.
	 */
	private void collectHardwareLogs() {
		final String logDir = DeviceInfo.getLogDir();
		final String copiedDir = logDir + File.separator + "built-in_files_copied";
		DeviceInfo.ensureLogDir();
		// Clearing the copy folder keeps files from an earlier collection out of the new archive.
		File dir = new File(copiedDir);
		if (dir.isDirectory())
			DeviceInfo.deleteRecursively(dir);
		dir.mkdirs();
		// The new instance is not kept, so only the work done by its constructor matters here.
		new DeviceInfoCollector(DeviceInfo.getStorageRoot(), DeviceInfo.getTempDir());
		DeviceInfo.copyFileOverwrite(RecorderConstants.serverDataDirPath + File.separator + "zenrilin_np.dat", logDir + File.separator + "hardware_np.dat");
		HardwareLogger.writeLog(DeviceInfo.getDeviceInfo(), true);
		HardwareLogger.writeLog(RecordService.getServiceFilePath(), true);
		final String pathAp = logDir + File.separator + "hardware_ap.dat";
		try {
			// The appended line has the form "\n0,0,0,<pref1>,<pref2>,0", and each pref defaults
			// to 1000. It follows the app version string in the file.
			final String strAp04 = "\n0,0,0," + BBApplication.getPreferences().getInt("pref_item_oo_fun_01", 1000) + "," + BBApplication.getPreferences().getInt("pref_item_oo_fun_02", 1000) + ",0";
			File fp = new File(pathAp);
			if (fp.exists()) fp.delete();
			FileOutputStream dosAp = new FileOutputStream(pathAp);
			try {
			String saved_version = DeviceInfo.getAppVersion();
			dosAp.write(saved_version.getBytes(), 0, saved_version.length());
			dosAp.write(strAp04.getBytes(), 0, strAp04.length());
			} finally {
				dosAp.close();
			}
		} catch (Exception e) {
		}
		final String pathDL = logDir + File.separator + "hardware_dl.dat";
		try {
			File fp = new File(pathDL);
			if (fp.exists()) fp.delete();
			FileOutputStream dosDL = new FileOutputStream(pathDL);
			try {
			ArrayList<String> lines_dev = new ArrayList<String>();
			// Writes the full recursive /dev listing line by line and records whether any line
			// mentions /dev/snd.
			String cmd_ls_dev = "ls -l -R /dev";
			ShellExecutor.runCommandCollect(cmd_ls_dev, lines_dev, 0);
			boolean isSndDirDev = false;
			for (int i = 0; i < lines_dev.size(); i++) {
				String line_dev = lines_dev.get(i) + "\n";
				dosDL.write(line_dev.getBytes(), 0, line_dev.length());
				if (!isSndDirDev && line_dev.contains("/dev/snd")) isSndDirDev = true;
			}
			// If the recursive listing never showed /dev/snd, a direct listing of that folder is
			// appended under its own header, but only when it returns lines.
			if (!isSndDirDev) {
				lines_dev.clear();
				cmd_ls_dev = "ls -l /dev/snd";
				ShellExecutor.runCommandCollect(cmd_ls_dev, lines_dev, 0);
				if (lines_dev.size() > 0) {
					String line_dev = "\n\n/dev/snd[BB]:\n";
					dosDL.write(line_dev.getBytes(), 0, line_dev.length());
					for (int i = 0; i < lines_dev.size(); i++) {
						line_dev = lines_dev.get(i) + "\n";
						dosDL.write(line_dev.getBytes(), 0, line_dev.length());
					}
				}
			}
			} finally {
				dosDL.close();
			}
		} catch (Exception e) {
		}
		DeviceInfo.copyFileFallback(RecorderConstants.serverConfigPath, logDir + File.separator + "hardware_cf.dat");
		DeviceInfo.copyFileFallback("/system/build.prop", copiedDir + File.separator + "build.prop");
		DeviceInfo.copyFileFallback("/oem/oem.prop", copiedDir + File.separator + "oem.prop");
		copyDirectory("/system/etc/snd_soc_msm", copiedDir + File.separator + "snd_soc_msm");
		copyDirectory("/system/etc/audio/codec", copiedDir + File.separator + "audio_codec");
		DeviceInfo.copyFileOverwrite("/system/lib/libaudio.so", copiedDir + File.separator + "libaudio.so");
		DeviceInfo.copyFileOverwrite("/system/lib/libaudiopolicy.so", copiedDir + File.separator + "libaudiopolicy.so");
		DeviceInfo.copyFileOverwrite("/system/lib/libcsd-client.so", copiedDir + File.separator + "libcsd-client.so");
		// This copy uses the same destination name as the /system copy above, so the archive holds
		// one file under that name. The same applies to the other system/vendor pairs below.
		DeviceInfo.copyFileOverwrite("/vendor/lib/libcsd-client.so", copiedDir + File.separator + "libcsd-client.so");
		DeviceInfo.copyFileOverwrite("/system/lib/libacdbloader.so", copiedDir + File.separator + "libacdbloader.so");
		DeviceInfo.copyFileOverwrite("/vendor/lib/libacdbloader.so", copiedDir + File.separator + "libacdbloader.so");
		DeviceInfo.copyFileOverwrite("/system/etc/audio_policy.conf", copiedDir + File.separator + "audio_policy.conf");
		DeviceInfo.copyFileOverwrite("/vendor/etc/audio_policy.conf", copiedDir + File.separator + "audio_policy.conf");
		DeviceInfo.copyFileOverwrite("/system/etc/audio_effects.conf", copiedDir + File.separator + "audio_effects.conf");
		DeviceInfo.copyFileOverwrite("/system/etc/tinyucm.conf", copiedDir + File.separator + "tinyucm.conf");
		DeviceInfo.copyFileOverwrite("/system/etc/sound/tiny_hw.xml", copiedDir + File.separator + "tiny_hw.xml");
		DeviceInfo.copyFileOverwrite("/system/etc/tinyalsa-audio.xml", copiedDir + File.separator + "tinyalsa-audio.xml");
		DeviceInfo.copyFileOverwrite("/etc/nvaudio_conf.xml", copiedDir + File.separator + "nvaudio_conf.xml");
		// This list is filled from both hw folders without recursion. It is reused below as
		// lstEtcItems, so the same list object keeps growing.
		ArrayList<String> lstLibItems = listAllFiles(new String[] { "/vendor/lib/hw", "/system/lib/hw" }, false);
		// On API 26+, when the server is enabled and nothing is recording, the backup trees are
		// copied by server command. Otherwise one audio.primary.*.so file is chosen, skipping
		// excluded names and keeping a ".default." file only as a fallback. Example:
		// [audio.primary.default.so, audio.primary.x.so] copies only the x file, while
		// [audio.primary.default.so] on its own copies the default one.
		if (Build.VERSION.SDK_INT >= 26 && FixRecordIssueActivity.isServerEnabled() && RecordService.isServiceNotRecording()) {
            final String saveDir = copiedDir;
            RecordService.runServerCommand("cp -R /data/local/BBBootBak/system \"" + saveDir + "\"");
            RecordService.runServerCommand("cp -R /data/local/BBBootBak/vendor \"" + saveDir + "\"");
        } else {
            copyMatchingFiles(false, copiedDir, lstLibItems, "audio.primary.", STARTSWITH,
                    ".so", ENDSWITH,
                    new String[]{".default."}, CONTAINS,
                    new String[]{".goldfish", "goldfish.", ".stub.", "zenrilin"}, CONTAINS);
        }
        // The script's earlier output is deleted first so stale data is not zipped. The script is
        // then copied from assets, run with the output path as its argument (through the server
        // when possible, otherwise through su), and deleted afterwards.
        final String scriptInstall = DeviceInfo.getTempDir() + File.separator + "process_sysfiles.sh";
        final String pathAL = logDir + File.separator + "hardware_al.dat";
        final String cmdInstall = "sh \"" + scriptInstall + "\" \"" + pathAL + "\"";
        File fpAL = new File(pathAL);
        fpAL.delete();
        DeviceInfo.copyAsset("scripts/process_sysfiles.sh", DeviceInfo.getTempDir(), "process_sysfiles.sh");
        if (FixRecordIssueActivity.isServerEnabled() && RecordService.isServiceNotRecording())
            RecordService.runServerCommand(cmdInstall);
        else
            RecordService.runSuCommand(cmdInstall);
        new File(scriptInstall).delete();
        // This is the same list, not a copy. The /system/etc and later /vendor/etc entries are
        // appended after the hw entries, so each search below also sees everything listed before
        // it. With multiple set to true, every match is copied, and files with equal names share
        // one destination.
        ArrayList<String> lstEtcItems = lstLibItems;
        listFilesInto("/system/etc", false, lstEtcItems);
        copyMatchingFiles(true, copiedDir, lstEtcItems, "mixer_paths", STARTSWITH,
                ".xml", ENDSWITH,
                null, NONE,
                null, NONE);
        copyMatchingFiles(true, copiedDir, lstEtcItems, "audio_platform_info", STARTSWITH,
                ".xml", ENDSWITH,
                null, NONE,
                null, NONE);
        // Because the mode is ENDSWITH, any file whose name ends with this text matches, including
        // names with a prefix.
        copyMatchingFiles(true, copiedDir, lstEtcItems, "audio_policy_configuration.xml", ENDSWITH,
                null, NONE,
                null, NONE,
                null, NONE);
        listFilesInto("/vendor/etc", false, lstEtcItems);
        copyMatchingFiles(true, copiedDir, lstEtcItems, "mixer_paths", STARTSWITH,
                ".xml", ENDSWITH,
                null, NONE,
                null, NONE);
        copyMatchingFiles(true, copiedDir, lstEtcItems, "audio_platform_info", STARTSWITH,
                ".xml", ENDSWITH,
                null, NONE,
                null, NONE);
        copyMatchingFiles(true, copiedDir, lstEtcItems, "audio_policy_configuration.xml", ENDSWITH,
                null, NONE,
                null, NONE,
                null, NONE);
        // If zipping fails, no archive may exist, and shareLogByEmail then returns true, so the
        // activity finishes without sharing.
        try {
            ZipUtil.zipDirectory(hardwareLogZipPath, logDir);
        } catch (Exception e) {
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.layout_rptrecordissue_activity);
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, DeviceInfo.getThemeResourceId(this, R.attr.icon_dialog_normal));
        
        // Set dialog width.
        Display display = getWindowManager().getDefaultDisplay();
        int dispWidth = display.getWidth();
        int dispHeight = display.getHeight();
        WindowManager.LayoutParams wlp = getWindow().getAttributes();
        if (dispWidth < dispHeight) {
        	wlp.width = dispWidth * 9 / 10;
        }else{
        	wlp.width = dispWidth * 7 / 10;
        	if (wlp.width > (dispHeight * 3 / 2)) wlp.width = (dispHeight * 3 / 2);
        }
        wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(wlp);
        
        String msg = getString(R.string.ask_new_parameters_message);
        msg = msg.replace("%s", "\"" + hardwareLogZipPath + "\"");
        TextView tv = (TextView)findViewById(R.id.textMsg);
        tv.setText(msg);
        View.OnClickListener listener = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// A tap while the task is running is ignored. A finished task is simply replaced
				// by a new one.
				if (logTask != null && logTask.getStatus() == AsyncTask.Status.RUNNING) return;
		        // doInBackground does not read its parameters, so an empty array is passed.
		        String[] params = new String[0];
		        logTask = (HardwareLogTask)(new HardwareLogTask().execute(params));
			}
        };
        Button btn = (Button)findViewById(R.id.buttonOk);
        btn.setOnClickListener(listener);
	}

	private class HardwareLogTask extends AsyncTask<String, Integer, Integer> {
        
		@Override
		protected Integer doInBackground(String... params) {
			collectHardwareLogs();
			return STATE_NONE;
		}

		@Override
	    protected void onPreExecute() {
	        showLoading();
	    }

		@Override
	    protected void onProgressUpdate(Integer... result) {
			return;
	    }

	    @Override
	    protected void onPostExecute(Integer result) {
	        hideLoading();
	    	// The activity always ends after the task: either directly here or when the error
	    	// dialog is dismissed.
	    	boolean flag = shareLogByEmail();
	    	if (flag) {
	    		finish();
	    	}else{
	    		DialogFragmentAlert.CancelListener dismisslistener = new DialogFragmentAlert.CancelListener() {
					@Override
					public void onDismissed() {
						finish();
					}
	    		};
	    		String message = getString(R.string.msg_email_client_error);
	    		message = message.replace("%s", "\"" + hardwareLogZipPath + "\"");
	    		DialogFragmentAlert mdlg = new DialogFragmentAlert();
	    		mdlg.setIconRes(DeviceInfo.getThemeResourceId(RptRecordIssueActivity.this, R.attr.icon_dialog_error));
	    		mdlg.setTwoButtons(false);
	    		mdlg.setMessage(message);
	    		mdlg.setDismissListener(dismisslistener);
	    		mdlg.show(getSupportFragmentManager(), "dlg");
	    	}
	    }
	}
	
	/**
	 * These are the match modes for matchName. NONE, like any other unknown value, never matches.
	 */
	private static final int NONE =0;
	private static final int STARTSWITH = 1;
	private static final int CONTAINS = 2;
	private static final int ENDSWITH = 3;
	
	/**
	 * A null name or pattern never matches. Example: "audio.primary.x.so" matches ".so" under
	 * ENDSWITH but not under STARTSWITH.
	 */
	private static boolean matchName(String strName, String strPattern, int mode) {
		if (strName == null || strPattern == null) return false;
		switch (mode) {
			case STARTSWITH: return (strName.startsWith(strPattern));
			case CONTAINS: return (strName.contains(strPattern));
			case ENDSWITH: return (strName.endsWith(strPattern));
			default: return false;
		}
	}

	/**
	 * Copies only the direct children of srcDir, with no recursion. Nothing happens if the source
	 * is missing, is not a directory or cannot be listed.
	 */
	private static void copyDirectory(final String srcDir, final String dstDir) {
		File dir = new File(srcDir);
		String curName = "";
		if (!dir.exists() || !dir.isDirectory()) return;
		new File(dstDir).mkdirs();
		File[] items = dir.listFiles();
		if (items == null) return;
		for (File item : items) {
			curName = item.getName();
			if (curName == null || curName.equals(".") || curName.equals("..")) continue;
			DeviceInfo.copyFileOverwrite(item.getAbsolutePath(), dstDir + File.separator + curName);
		}
	}

	/**
	 * Each entry must be a path with a '/' that is not its last character. An entry is copied when
	 * it matches no exception, matches the name rule and, if a suffix is given, the suffix rule.
	 * An entry matching a "because" pattern is not copied but remembered as a fallback. Returns
	 * true if anything was copied.
	 */
	private static boolean copyMatchingFiles(boolean multiple,
			String dstDir,
			ArrayList<String> libs,
			String name, int name_mode,
			String suffix, int suffix_mode,
			String[] because, int because_mode,
			String[] exceptions, int exceptions_mode) {
		if (dstDir == null || libs == null || name == null) return false;
		String except = null;
		String exceptPath = null;
		int ffound = 0;
		for (String item : libs) {
			// Skips entries that are too short, have no '/' or end in '/', since those have no
			// usable filename.
			if (item == null || item.length() < 2) continue;
			int pos = item.lastIndexOf('/');
			if (pos < 0 || pos >= (item.length() - 1)) continue;
			String path = item.substring(0, pos);
			String filename = item.substring(pos + 1);
			boolean flgExcept = false;
			if (exceptions != null) {
				for (String txt3 : exceptions) {
					flgExcept = matchName(filename, txt3, exceptions_mode);
					if (flgExcept) break;
				}
			}
			if (flgExcept) continue;
			else if (!matchName(filename, name, name_mode)) continue;
			else if (suffix != null && suffix.length() > 0 && !matchName(filename, suffix, suffix_mode)) continue;
			boolean flgBecause = false;
			if (because != null) {
				for (String txt2 : because) {
					flgBecause = matchName(filename, txt2, because_mode);
					if (flgBecause) break;
				}
			}
			// Only the last "because" match seen is kept. When multiple is false, the loop stops
			// after the first real copy, so a fallback found later is never reached.
			if (flgBecause) {
				except = filename;
				exceptPath = path;
			}else{
				ffound++;
				String src = path + File.separator + filename;
				String dst = dstDir + File.separator + filename;
				DeviceInfo.copyFileOverwrite(src, dst);
				if (!multiple) break;
			}
		}
		// The fallback is copied only when no ordinary match was copied at all.
		if(ffound <= 0 && except != null) {
			ffound++;
			DeviceInfo.copyFileOverwrite(exceptPath + File.separator + except, dstDir + File.separator + except);
		}
		return (ffound > 0);
	}
	
	/**
	 * Appends the absolute paths of non-directory entries to lstResults. Subfolders are searched
	 * only when isRecursive is true. A folder that cannot be listed adds nothing.
	 */
	private static void listFilesInto(String strDir, boolean isRecursive, ArrayList<String> lstResults) {
		if (strDir == null || lstResults == null) return;
		String strName = "";
		File dir = new File(strDir);
		File[] items = dir.listFiles();
		if (items == null) return;
		for (File item : items) {
			strName = item.getName();
			if (strName == null || strName.equals(".") || strName.equals("..")) continue;
			String path = item.getAbsolutePath();
			if (!item.isDirectory()) {
				lstResults.add(path);
			}else if (isRecursive) {
				listFilesInto(path, isRecursive, lstResults);
			}
		}
	}
	
	/**
	 * A null or empty dirList returns an empty list. Otherwise the results of all folders are
	 * appended in the given order.
	 */
	private static ArrayList<String> listAllFiles(String[] dirList, boolean isRecursive) {
		ArrayList<String> lst = new ArrayList<String>();
		if (dirList == null || dirList.length <= 0) return lst;
		for (String strPath : dirList) {
			listFilesInto(strPath, isRecursive, lst);
		}
		return lst;
	}

}
