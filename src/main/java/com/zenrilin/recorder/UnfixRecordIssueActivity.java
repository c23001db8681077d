/*
 * Confirms and then undoes the app's root-level fix settings, showing a progress bar while the
 * work runs on UninstallTask. uninstallRootedOptions refuses with -1 during an active call.
 * Otherwise it stops the record service, deletes the server config file, turns off four fix
 * preferences, restores audio tuning, sets a marker preference and returns 0. The result picks the
 * message of a non-cancelable dialog whose button unlocks orientation and closes the activity. The
 * static uninstalling flag makes the back key do nothing while the work runs.
 */
package com.zenrilin.recorder;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

public class UnfixRecordIssueActivity extends BaseFragmentActivity {
	
	private UninstallTask uninstallTask = null;
	private CheckBox selinuxCheckBox = null;
	
	/**
	 * This flag is written on the worker thread and read by onKeyDown on the UI thread, which is
	 * why it is volatile.
	 */
	public static volatile boolean uninstalling = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= 11) this.setFinishOnTouchOutside(false);
        this.requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.layout_unfixrecordissue_activity);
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
        
        // Show dialog desciription -- message.
        ((TextView)findViewById(R.id.textMsg)).setText(R.string.uninstall_rooted_options_message);
        // The box is hidden and unchecked, so the value sent to the task is "0".
        selinuxCheckBox = (CheckBox)findViewById(R.id.chkSelinux);
        selinuxCheckBox.setChecked(false);
        selinuxCheckBox.setVisibility(View.GONE);
        // Set up [OK] button.
        View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new task starts only if none exists or the previous one has finished, so taps
				// while one is pending or running do nothing.
				if (uninstallTask == null
					|| uninstallTask.getStatus() == AsyncTask.Status.FINISHED) {
					final String[] data = new String[] {
						selinuxCheckBox.isChecked() ? "1" : "0"
					};
					uninstallTask = (UninstallTask)(new UninstallTask().execute(data));
				}
			}
        };
        ((Button)findViewById(R.id.buttonOk)).setOnClickListener(listener);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (((event.getAction() == KeyEvent.ACTION_DOWN)
			&& (keyCode == KeyEvent.KEYCODE_BACK)
			&& uninstalling)) // Ignore the back key while uninstalling.
			return true;
		return super.onKeyDown(keyCode, event);
	}
	
	private class UninstallTask extends AsyncTask<String, Integer, Integer> {
		
		@Override
		protected Integer doInBackground(String... arg0) {
			// The single parameter is "1" or "0", as built from the checkbox in the click
			// listener.
			final boolean flgSELinux = arg0[0].equals("1");
			return uninstallRootedOptions(flgSELinux);
		}

		@Override
	    protected void onPreExecute() {
			// Orientation is locked before the work starts and is unlocked only by the result
			// dialog's button.
			lockOrientation(0);
			selinuxCheckBox.setVisibility(View.GONE);
			((TextView)findViewById(R.id.textMsg)).setVisibility(View.GONE);
			((Button)findViewById(R.id.buttonOk)).setVisibility(View.GONE);
			((ProgressBar)findViewById(R.id.progressBar)).setVisibility(View.VISIBLE);
	    }

		@Override
	    protected void onProgressUpdate(Integer... result) {
			return;
	    }

	    @Override
	    protected void onPostExecute(Integer result) {
	    	final DialogFragmentAlert.ButtonClickListener bcl = new DialogFragmentAlert.ButtonClickListener() {
				@Override
				public void onButtonClick(int dlgResult) {
					unlockOrientation(0);
					finish();
				}
	    	};
	    	DialogFragmentAlert mdlg = new DialogFragmentAlert();
	    	mdlg.setTwoButtons(false);
	    	mdlg.setButtonListener(bcl);
	    	// Because the dialog cannot be cancelled, its button is the only way out, and that
	    	// button both unlocks orientation and finishes.
	    	mdlg.setCancelable(false);
	    	final int res = result;
	    	// 0 means success and -1 means a call was active. Any other value shows the su failure
	    	// message.
	    	if (res == 0) {
	    		mdlg.setMessage(getString(R.string.uninstall_rooted_options_ok));
	    	}else if (res == -1) {
	    		mdlg.setMessage(getString(R.string.uninstall_rooted_options_failed_incall))
	    			.setIconRes(DeviceInfo.getThemeResourceId(UnfixRecordIssueActivity.this, R.attr.icon_dialog_error));
	    	}else{
	    		mdlg.setMessage(getString(R.string.uninstall_rooted_options_failed_su))
	    			.setIconRes(DeviceInfo.getThemeResourceId(UnfixRecordIssueActivity.this, R.attr.icon_dialog_error));
	    	}
	    	mdlg.show(getSupportFragmentManager(), "dlg");
	    }
		
	}
	
	public int uninstallRootedOptions(boolean flgSELinux) {
		int result = 0;
		// During an active call nothing is changed and -1 is returned.
		if (RecordService.isCallActive()) {
			result = -1;
		}else{
			// The flag is set before the service is stopped, so the back key is ignored for the
			// whole sequence. It is cleared only after the marker preference is written.
			uninstalling = true;
			CallFixHelper.stopRecordService();
			File fp = new File(RecorderConstants.serverConfigPath);
			if(fp.exists()) fp.delete();
			BBApplication.getPreferences().edit().putBoolean("pref_item_bbrecserver_enabled", false).apply();
			BBApplication.getPreferences().edit().putBoolean("pref_item_fix_change_alsa", false).apply();
			BBApplication.getPreferences().edit().putBoolean("pref_item_fix_patch_ms", false).apply();
			BBApplication.getPreferences().edit().putBoolean("pref_item_fix_start_input", false).apply();
			AudioRestorer.applyDeviceTuning();
			// The marker preference is written after tuning has been restored.
			BBApplication.getPreferences().edit().putBoolean("pref_just_ins_unins_al", true).apply();
			uninstalling = false;
		}
		return result;
	}
	
}
