/*
 * Shows a dialog-style screen that, when its OK button is pressed, runs applyFix on an AsyncTask
 * to set up the recording helper server and record the result in shared preferences. While the fix
 * runs, the static fixInProgress flag makes the Back key do nothing, and the screen orientation
 * stays locked until a result dialog is dismissed. A 40-second watchdog posted at task start swaps
 * the OK button for a Cancel button that ends the whole process if the task has not finished.
 * applyFix returns a status code that onPostExecute maps to a success message or to one of three
 * error messages.
 */
package com.zenrilin.recorder;

import android.annotation.SuppressLint;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

@SuppressLint("NewApi")
public class FixRecordIssueActivity extends BaseFragmentActivity {

    public static final String SERVER_SERVICE_NAME = "bbrecserver";
    /**
     * Lowest value of RecordService.getCodecState() that isServerVersionOk accepts.
     */
    public static final int MIN_SERVER_VERSION = 1000;
    public static final String JET_FILE_NAME = "zenrilin_pt_ms.jet";
    public static final String PLG_FILE_NAME = "zenrilin_pt_ms.plg";
    /**
     * Set to true by applyFix once the server starts; read with a default of false, so a fresh
     * install counts as disabled.
     */
    public static final String PREF_SERVER_ENABLED = "pref_item_bbrecserver_enabled";

    /**
     * Written by applyFix on the background thread and read by onKeyDown on the UI thread;
     * volatile makes the change visible across threads.
     */
    public static volatile boolean fixInProgress = false;

    private InstallTask fixTask = null;
    private TextView messageView = null;
    private CheckBox recheckCheckBox = null;

    public static boolean isServerEnabled() {
        return BBApplication.getPreferences().getBoolean(PREF_SERVER_ENABLED, false);
    }

    public static boolean isPatchEnabled() {
        boolean patch = isServerEnabled();
        if (patch) {
            // The patch flag only counts when the server is enabled; otherwise the stored patch
            // value is never read.
            patch = BBApplication.getPreferences().getBoolean("pref_item_fix_patch_ms", false);
        }
        return patch;
    }

    public static boolean isServerVersionOk() {
        return RecordService.getCodecState() >= MIN_SERVER_VERSION;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setFinishOnTouchOutside exists from API 11, so older devices keep their default
        // touch-outside behaviour.
        if (Build.VERSION.SDK_INT >= 11) {
            setFinishOnTouchOutside(false);
        }

        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView( R.layout.layout_fixrecordissue_activity );
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, DeviceInfo.getThemeResourceId(this, R.attr.icon_dialog_normal));

        // Portrait 1080x1920 gives 972; landscape 1920x1080 gives 1344 (cap 1620); landscape
        // 2400x1080 gives 1680, capped to 1620.
        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
        WindowManager.LayoutParams params = getWindow().getAttributes();
        if (screenWidth < screenHeight) {
            // Portrait
            params.width = screenWidth * 9 / 10;
        } else {
            // Landscape
            params.width = screenWidth * 7 / 10;
            int maxWidth = screenHeight * 3 / 2;
            if (params.width > maxWidth) {
                params.width = maxWidth;
            }
        }
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(params);

        messageView = findViewById(R.id.textMsg);
        messageView.setText(R.string.install_rooted_options_message);
        // The box stays unchecked and hidden, so the task always receives "0".
        recheckCheckBox = findViewById(R.id.chkSelinux);
        recheckCheckBox.setChecked(false);
        // Disable the option
        recheckCheckBox.setVisibility(View.GONE);

        final View.OnClickListener okClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                // An AsyncTask can run only once, so a fresh one is made per press; presses while
                // one is still running are ignored.
                if (fixTask == null || fixTask.getStatus() == AsyncTask.Status.FINISHED) {
                    String[] data = new String[1];
                    data[0] = (recheckCheckBox.isChecked() ? "1" : "0");
                    fixTask = new InstallTask();
                    fixTask.execute(data);
                }
            }
        };

        Button okButton = findViewById(R.id.buttonOk);
        okButton.setOnClickListener(okClickListener);
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Back is swallowed only while the fix runs; at any other time the default handling
        // applies.
        if (event.getAction() == KeyEvent.ACTION_DOWN &&
                keyCode == KeyEvent.KEYCODE_BACK &&
                fixInProgress) {
            handled = true;
        }

        if (handled) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @SuppressLint("NewApi")
    private class InstallTask extends AsyncTask<String, Integer, Integer> {
        @Override protected Integer doInBackground(String... arg0) {
            boolean recheckSelinux = arg0[0].equals("1");
            int result = applyFix(recheckSelinux);
            return Integer.valueOf(result);
        }

        @Override protected void onPreExecute() {
            final Button okButton = findViewById(R.id.buttonOk);
            final ProgressBar progressBar = findViewById(R.id.progressBar);

            // Orientation is locked before the views change; every exit path below calls
            // unlockOrientation(0).
            lockOrientation(0);
            messageView.setVisibility(View.GONE);
            recheckCheckBox.setVisibility(View.GONE);
            okButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);

            Runnable run = new Runnable() {
                @Override public void run() {
                    // The runnable is not removed when the task ends, so this status check stops
                    // it from acting after a normal finish.
                    if (fixTask != null && fixTask.getStatus() != AsyncTask.Status.FINISHED) {
                        if (Build.VERSION.SDK_INT >= 18) {
                            messageView.setVisibility(View.VISIBLE);
                            messageView.setText(R.string.install_rooted_options_deadloop);
                        }
                        okButton.setText(R.string.general_cancel);
                        okButton.setVisibility(View.VISIBLE);

                        final View.OnClickListener cancelListener = new View.OnClickListener() {
                            @Override public void onClick(View v) {
                                // cancel(true) only interrupts the worker thread and applyFix
                                // never checks for cancellation, so the process is killed to stop
                                // the fix.
                                fixTask.cancel(true);
                                finish();
                                unlockOrientation(0);
                                // Kill uncompleted fix task
                                android.os.Process.killProcess(android.os.Process.myPid());
                            }
                        };
                        okButton.setOnClickListener(cancelListener);
                    }
                }};
            // 40000 ms after start, on the main thread.
            BBApplication.getMainHandler().postDelayed(run, 40000);
        }

        @Override protected void onPostExecute(Integer result) {
            final DialogFragmentAlert.ButtonClickListener okClickListener = new DialogFragmentAlert.ButtonClickListener() {
                @Override public void onButtonClick(int button) {
                    unlockOrientation(0);
                    finish();
                }
            };

            // Writes the helper's last status to the hardware log before any dialog is shown,
            // whatever the result.
            HardwareLogger.writeLog(CallFixHelper.getLastStatus(), true);

            DialogFragmentAlert dlg = new DialogFragmentAlert();
            // One button and not cancelable, so its listener is the only way out of the dialog,
            // and that listener unlocks orientation and finishes.
            dlg.setTwoButtons(false).setButtonListener(okClickListener);
            dlg.setCancelable(false);

            final int status = result;
            // 0 is success, -1 an active call, -2 a failed copy; every other code, which applyFix
            // only sets to -3, gets the root message.
            if (status == 0) {
                String msg = getString( R.string.install_rooted_options_ok );
                dlg.setMessage(msg);
            } else if (status == -1) {
                // In-call in progress
                String msg = getString( R.string.install_rooted_options_failed_incall );
                dlg.setMessage(msg).setIconRes(DeviceInfo.getThemeResourceId(FixRecordIssueActivity.this, R.attr.icon_dialog_error));
            } else if (status == -2) {
                // CWM is not found
                String msg = getString( R.string.install_rooted_options_failed_cwm );
                dlg.setMessage(msg).setIconRes(DeviceInfo.getThemeResourceId(FixRecordIssueActivity.this, R.attr.icon_dialog_error));
            } else {
                String deviceName = Build.MODEL;
                if (deviceName == null || deviceName.length() == 0) {
                    deviceName = Build.DEVICE;
                }
                // With model "X1" and status -3 the message becomes "[-3] " plus the text with
                // "%s" replaced by "Root X1" in quotes; an empty model falls back to Build.DEVICE.
                deviceName = "\"Root " + deviceName + "\"";
                String msg = getString( R.string.install_rooted_options_failed_root ).replace("%s", deviceName);
                msg = "[" + status + "] " + msg;
                dlg.setMessage(msg).setIconRes(DeviceInfo.getThemeResourceId(FixRecordIssueActivity.this, R.attr.icon_dialog_error));
            }

            try {
                dlg.show(getSupportFragmentManager(), "dlg");
            } catch (Exception e) {
                // Ignore
                unlockOrientation(0);
                finish();
            }
        }

        @Override protected void onProgressUpdate(Integer... values) {
        }
    }

    public int applyFix(boolean recheck) {
        // Returns before fixInProgress is set, so Back stays usable when a call blocks the fix.
        if (RecordService.isCallActive()) {
            return -1;
        }

        int result = -1;

        fixInProgress = true;

        CallFixHelper.clearPrefKey();

        // A loop that runs once, so break can skip to the shared cleanup that clears
        // fixInProgress.
        do {
            if (!CallFixHelper.startServer(true)) {
                // -2 when the helper reports a failed copy, -3 for any other start failure.
                result = (CallFixHelper.isCopyFailed() ? -2 : -3);
                break;
            }
            // Once the server has started the result stays 0; nothing below changes it.
            result = 0;

            RecordService.getRecordStatusM();
            // Opens a microphone AudioRecord first; RecordService.getRecordStatusN and
            // prepareRecordFile run only if a recorder could be created.
            AudioRecord audioRecord = AudioRecordHelper.createAudioRecord(MediaRecorder.AudioSource.MIC,
                    0, 0, 0, true, true);
            if (audioRecord != null) {
                RecordService.getRecordStatusN();
                RecordService.prepareRecordFile("hardware_rm.dat", true, true, 0);
                AudioRecordHelper.releaseAudioRecord(audioRecord);
            } else {
                // If AudioRecord fails, a MediaRecorder is tried on a new working file in the clip
                // location.
                String name = RecordService.nextWorkingFileName();
                ParcelFileDescriptor pfd = FileManager.getClipLocation().openFileDescriptor2(name, false, true);
                if (pfd != null) {
                    MediaRecorder mediaRecorder = AudioRecordHelper.createMediaRecorder(pfd.getFileDescriptor(), MediaRecorder.AudioSource.MIC, 1, 3);
                    if (mediaRecorder != null) {
                        RecordService.getRecordStatusN();
                        RecordService.prepareRecordFile("hardware_rm.dat", true, true, 0);
                        AudioRecordHelper.releaseMediaRecorder(mediaRecorder);
                    }
                    // The descriptor is closed and the working file deleted whether or not the
                    // MediaRecorder was created, so no stray file remains.
                    try {
                        pfd.close();
                    } catch (Exception e) {
                        // ignore
                    }
                    FileManager.getClipLocation().deleteFile(name);
                }
            }

            // The extension module is installed only from Lollipop on, using the storage root and
            // temp directory.
            if (DeviceRouting.isLollipopOrLater()) {
                // Install extension library
                CallRecordingFixInstaller fixInstaller = new CallRecordingFixInstaller(
                        DeviceInfo.getStorageRoot(),
                        DeviceInfo.getTempDir());
                fixInstaller.installModule(this);
            }

            // Save plugin status
            BBApplication.getPreferences().edit().putBoolean(PREF_SERVER_ENABLED, true).apply();

            BBApplication.getPreferences().edit().putBoolean("pref_item_fix_change_alsa", true).apply();
            // The patch flag is true only before Lollipop, so isPatchEnabled is false on newer
            // releases even with the server enabled.
            BBApplication.getPreferences().edit().putBoolean("pref_item_fix_patch_ms",
                    DeviceRouting.isBeforeLollipopSdk()).apply();
            // Set only below API 26.
            BBApplication.getPreferences().edit().putBoolean("pref_item_fix_start_input", (Build.VERSION.SDK_INT < 26)).apply();

            // Runs after the fix flags are stored.
            AudioRestorer.applyDeviceTuning();

            BBApplication.getPreferences().edit().putBoolean("pref_just_ins_unins_al", true).apply();

        } while (false);

        // Reached both after a failed start and after success, so Back works again before the
        // result is shown.
        fixInProgress = false;
        return result;
    }
}
