/*
 * Shows a modal dialog where the user picks an upload mode and a download mode for the first cloud
 * sync. The OK handler turns the two radio groups into mode codes. It stops early when both modes
 * are no-ops or the network is not allowed, and it asks before stopping a sync job that is already
 * running. startComparison then runs a sync report behind a progress dialog and, from the returned
 * counts, shows an error, reports nothing to do, or asks the user to confirm. A confirmed sync
 * starts, and a declined one clears the queued tasks; a static counter lets other code ask through
 * isActive whether such a dialog is open.
 */
package com.zenrilin.recorder;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioGroup;

// cloud synchronization confirmation dialog
public class CloudInitialSyncActivity extends BaseFragmentActivity {

	/**
	 * Counts live instances: it goes up at the end of onCreate and down in onDestroy. Because it
	 * is static, one count is shared across the process and read by isActive.
	 */
	private static int activeInstances = 0;
	
	private RadioGroup typeGroup = null;
	private RadioGroup downloadGroup = null;
	
	public static boolean isActive() {
		if (activeInstances > 0) return true;
		return false;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Touches outside the window do not close it, and the Back key is ignored below. The
			// dialog therefore closes only through its buttons or its result alerts.
			setFinishOnTouchOutside(false);
		}
		
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.layout_cloudinitialsync_activity);
		
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,  DeviceUtils.getThemeResourceId(this, R.attr.icon_dialog_normal));
		
		int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		int screenHeight = getWindowManager().getDefaultDisplay().getHeight();

		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Portrait uses 90% of the width. Landscape uses 70%, capped at 1.5 times the height: for
		// example, 1920x1080 gives 1344 (the cap of 1620 does not apply), while 2560x1080 gives
		// 1792, capped to 1620.
		if (screenWidth < screenHeight) {
			lp.width = screenWidth * 9 / 10;
		} else {
			lp.width = screenWidth * 7 / 10;
			if (lp.width > screenHeight * 3 / 2) {
				lp.width = screenHeight * 3 / 2;
			}
		}
		
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes(lp);
		
		typeGroup = (RadioGroup)findViewById(R.id.radiogroupUp);
		downloadGroup = (RadioGroup)findViewById(R.id.radiogroupDown);
		
		Button yesButton;
		Button noButton;
		// Below Honeycomb, OK is on the left and Cancel on the right; from Honeycomb on, the two
		// are swapped.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			yesButton = (Button)findViewById(R.id.buttonLeft);
			noButton = (Button)findViewById(R.id.buttonRight);
		} else {
			noButton = (Button)findViewById(R.id.buttonLeft);
			yesButton = (Button)findViewById(R.id.buttonRight);
		}

		View.OnClickListener yesListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int typeId = typeGroup.getCheckedRadioButtonId();
				int downloadId = downloadGroup.getCheckedRadioButtonId();
				
				// map the checked radio buttons to sync modes
				int backupType = 10;
				// 10 and 20 are the defaults when a group has no checked button or a button that
				// matches none of the ids. At most one id can match, so at most one check takes
				// effect. For example, checking the upload button and no matching download button
				// gives backupType 11 and restoreType 20.
				if (typeId == R.id.radiogroupUpUpload) backupType = 11;
				if (typeId == R.id.radiogroupUpDeleteUnp) backupType = 12;
				if (typeId == R.id.radiogroupUpDeleteAll) backupType = 13;

				// Download codes follow the same pattern: 20 is the default, and 21 to 23 belong
				// to the three matched buttons.
				int restoreType = 20;
				if (downloadId == R.id.radiogroupDownDownload) restoreType = 21;
				if (downloadId == R.id.radiogroupDownDeleteUnp) restoreType = 22;
				if (downloadId == R.id.radiogroupDownDeleteAll) restoreType = 23;
				
				// no need to do sync
				if (backupType == 10 && restoreType == 20) {
					DialogFragmentAlert.CancelListener dismissListener = new DialogFragmentAlert.CancelListener() {
						@Override
						public void onDismissed() {
							finish();
						}
					};
					new DialogFragmentAlert().setTwoButtons(false)
						.setMessage(getString(R.string.cloud_initsync_no_need))
						.setDismissListener(dismissListener)
						.show(getSupportFragmentManager(), "dlg");
					return;
				}
				
				// check network availability
				if (!CloudBackupBase.isNetworkAllowed()) {
					// When the network is not allowed, nothing is compared, and the error alert
					// closes the dialog when it is dismissed.
					DialogFragmentAlert.CancelListener dismissListener = new DialogFragmentAlert.CancelListener() {
						@Override
						public void onDismissed() {
							finish();
						}
					};
					new DialogFragmentAlert().setTwoButtons(false)
						.setIconRes(DeviceUtils.getThemeResourceId(CloudInitialSyncActivity.this, R.attr.icon_dialog_error))
						.setMessage(getString(R.string.cloud_initsync_error_network))
						.setDismissListener(dismissListener)
						.show(getSupportFragmentManager(), "dlg");
					return;
				}
				
				// check if some sync job is running
				if (!CloudService.stopIfUnused()) {
					// no job running; start initial sync
					startComparison(backupType, restoreType);
					return;
				}
				
				// Reached when stopIfUnused returned true, which means a sync is in use. The mode
				// codes are copied into finals for the listener, which closes on Cancel and
				// otherwise requests a stop before starting the comparison.
				final int restoreTypeTemp = restoreType;
				final int backupTypeTemp = backupType;
				DialogFragmentAlert.ButtonClickListener dialogListener = new DialogFragmentAlert.ButtonClickListener() {
					@Override
					public void onButtonClick(int which) {
						if (which == DialogInterface.BUTTON_NEGATIVE) {
							finish();
						} else {
							// stop the running sync and start comparing
							CloudService.requestStop();
							startComparison(backupTypeTemp, restoreTypeTemp);
						}
					}
				};
				
				new DialogFragmentAlert().setTwoButtons(true)
					.setMessage(getString(R.string.cloud_initsync_stop_curr_sync))
					.setButtonListener(dialogListener)
					.show(getSupportFragmentManager(), "dlg");
			}
		};
		
		View.OnClickListener noListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();	// just close now
			}
		};
		
		yesButton.setText(getString(R.string.general_ok));
		yesButton.setOnClickListener(yesListener);
		noButton.setText(getString(R.string.general_cancel));
		noButton.setOnClickListener(noListener);
		
		// Locked here and unlocked in onDestroy, paired with the instance counter so that both are
		// undone together.
		lockOrientation(Configuration.ORIENTATION_UNDEFINED);
		activeInstances++;
	}
	
	@Override
	public void onDestroy() {
		// Mirrors the increment in onCreate, so isActive turns false once the last dialog is
		// destroyed.
		activeInstances--;
		unlockOrientation(Configuration.ORIENTATION_UNDEFINED);
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed, so the user cannot leave without choosing; other keys get the default
		// handling.
		if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
			// ignore the Back key
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	// get differences as a task adhoc
	private void startComparison(int backupType, int restoreType) {
		// Handles the report result. The progress dialog is dismissed first, then a non-zero
		// resultCode shows an error with the code appended; for example, code 3 ends the message
		// with " (3)".
		CloudBackupBase.CountCallback countCallback = new CloudBackupBase.CountCallback() {
			@Override
			public void onSyncReport(int resultCode, int uploads, int downloads, int renamed, int deleted, int updated, int removed) {
				dismissProgress();
				if (resultCode != 0) {
					DialogFragmentAlert.CancelListener dismissListener = new DialogFragmentAlert.CancelListener() {
						@Override
						public void onDismissed() {
							finish();
						}
					};
					String msg = getString(R.string.cloud_initsync_error_sync) + " (" + resultCode + ")";
					new DialogFragmentAlert().setTwoButtons(false)
						.setIconRes(DeviceUtils.getThemeResourceId(CloudInitialSyncActivity.this, R.attr.icon_dialog_error))
						.setMessage(msg)
						.setDismissListener(dismissListener)
						.show(getSupportFragmentManager(), "dlg");
					return;
				}
				// renamed is not part of this sum and does not appear in the confirmation message
				// either.
				if (uploads + downloads + deleted + updated + removed == 0) {
					// A zero total means the comparison found nothing to transfer, so the "no
					// need" alert closes the dialog.
					DialogFragmentAlert.CancelListener dismissListener = new DialogFragmentAlert.CancelListener() {
						@Override
						public void onDismissed() {
							finish();
						}
					};
					new DialogFragmentAlert().setTwoButtons(false)
						.setMessage(getString(R.string.cloud_initsync_no_need))
						.setDismissListener(dismissListener)
						.show(getSupportFragmentManager(), "dlg");
					return;
				}
				
				// ask before starting sync
				DialogFragmentAlert.ButtonClickListener dialogListener = new DialogFragmentAlert.ButtonClickListener() {
					@Override
					public void onButtonClick(int which) {
						// Cancel calls clearTasks and confirm calls startSync(true); either way
						// the dialog closes afterwards.
						if (which == DialogInterface.BUTTON_NEGATIVE) {
							// cancelled
							CloudBackupBase.clearTasks();
						} else {
							// confirmed
							CloudService.startSync(true);
						}
						finish();
					}
				};
				
				// The format string receives the five counts in this order: uploads, downloads,
				// deleted, updated, removed. The placeholders in the string resource must follow
				// the same order.
				String msg = String.format(getString(R.string.cloud_initsync_confirm), uploads, downloads, deleted, updated, removed);
				new DialogFragmentAlert().setTwoButtons(true)
					.setMessage(msg)
					.setButtonListener(dialogListener)
					.show(getSupportFragmentManager(), "dlg");
			}
		};

		// The progress dialog appears before the report starts and is dismissed at the top of
		// countCallback.
		showProgress(true, getString(R.string.cloud_initsync_comparing), false, null);
		CloudBackupBase.startSyncReport(countCallback, backupType, restoreType);
	}
}
