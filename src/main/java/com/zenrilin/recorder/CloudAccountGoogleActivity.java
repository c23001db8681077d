/*
 * Lets the user connect or change the Google account used for cloud backup. onCreate sizes the
 * dialog and shows the stored account, treating it as absent when the backup object is missing or
 * not logged in. A button click disconnects and reconnects the shared CloudBackupBase instance.
 * Its callback then either opens the Google account picker or shows an error. onActivityResult
 * saves a newly picked account and clears its folder settings; for a connection-recovery result it
 * retries authentication or disconnects.
 */
package com.zenrilin.recorder;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

// activity for selecting the Google account
public class CloudAccountGoogleActivity extends BaseFragmentActivity {

	/**
	 * Request codes that let onActivityResult tell the recovery result apart from the picker
	 * result. REQUEST_RECOVER_CONNECTION is never passed to startActivityForResult within this
	 * class.
	 */
	private static final int REQUEST_RECOVER_CONNECTION = 1;
	private static final int REQUEST_PICK_ACCOUNT = 2;
	
	private Button actionButton = null;
	private TextView accountText = null;

	private void connectGoogleAccount() {
		showLoading();
		
		CloudBackupBase.ResultCallback resultCallback = new CloudBackupBase.ResultCallback() {
			@Override
			public void onAuthResult(boolean showProgress, int reason, String accountEmail) {
				hideLoading();
				// When showProgress is true, the picker opens limited to the com.google account
				// type. alwaysPromptForAccount is true, so the chooser appears even when there is
				// only one account.
				if (showProgress) {
					Intent intent = com.google.android.gms.common.AccountPicker.newChooseAccountIntent(null, null, new String[] { "com.google" }, true, null, null, null, null);
					startActivityForResult(intent, REQUEST_PICK_ACCOUNT);
					return;
				}
				// Reason 0 does nothing further, and only reason 1 shows the connect error alert,
				// which closes the activity when dismissed. Any other reason returns silently and
				// leaves the dialog open with its button disabled.
				if (reason != 0) {
					if (reason != 1) return;
					DialogFragmentAlert.CancelListener dismissListener = new DialogFragmentAlert.CancelListener() {
						@Override
						public void onDismissed() {
							finish();
						}
					};
					new DialogFragmentAlert().setTwoButtons(false)
						.setMessage(getString(R.string.msg_cloud_connect_error_google))
						.setIconRes(DeviceUtils.getThemeResourceId(CloudAccountGoogleActivity.this, R.attr.icon_dialog_error))
						.setDismissListener(dismissListener)
						.show(getSupportFragmentManager(), "dlg");
				}
			}
		};
		
		// Passed to connect together with this activity; dismissing the dialog it is attached to
		// finishes this activity.
		DialogInterface.OnDismissListener errorDismissListener = new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		};
		
		// disconnect and start connecting user's google account
		CloudBackupBase.getInstance().disconnect();
		// Disconnects first, then connects with this callback and this activity. Every later UI
		// step happens in resultCallback or in onActivityResult.
		CloudBackupBase.getInstance().connect(resultCallback, null, true, 1, null, this, errorDismissListener);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == REQUEST_RECOVER_CONNECTION) {
			// -1 is Activity.RESULT_OK. On success, authentication is retried with no callback;
			// any other result disconnects and closes.
			if (resultCode == -1) {
				CloudBackupBase.getInstance().authenticate((CloudBackupBase.ResultCallback) null);
				return;
			}
			CloudBackupBase.getInstance().disconnect();
			finish();
			return;
		}
		
		if (requestCode == REQUEST_PICK_ACCOUNT) {
			if (resultCode == -1) {
				// The picker returns the chosen account name in the authAccount extra, and that
				// same string is saved as both the id and the display name.
				String accountId = data.getStringExtra("authAccount");
				if (accountId != null && accountId.length() > 0) {
					String prevId = BBApplication.getPreferences().getString("pref_item_google_account_id", "");
					// Only a changed account resets the folder path and id to empty. Picking the
					// same account again keeps its folder choice.
					if (!accountId.equals(prevId)) {
						// reset account if changed
						BBApplication.getPreferences().edit().putString("pref_item_google_account_id", accountId).apply();
						BBApplication.getPreferences().edit().putString("pref_item_google_account_name", accountId).apply();
						BBApplication.getPreferences().edit().putString("pref_item_google_folder_path", "").apply();
						BBApplication.getPreferences().edit().putString("pref_item_google_folder_id", "").apply();
					}
				}
			}
			// The activity closes after the picker whatever the result, including a cancel or an
			// empty account name.
			finish();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.layout_cloudaccount_activity);
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, DeviceUtils.getThemeResourceId(this, R.attr.icon_dialog_normal));
		
		int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// The width is 90% of the shorter screen side, the same rule as the Dropbox dialog.
		lp.width = (screenWidth < screenHeight ? screenWidth : screenHeight) * 9 / 10;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes(lp);
		
		accountText = (TextView)findViewById(R.id.textAccount);
		actionButton = (Button)findViewById(R.id.buttonOk);

		String accountId = BBApplication.getPreferences().getString("pref_item_google_account_id", "");
		String accountName = BBApplication.getPreferences().getString("pref_item_google_account_name", "");
		
		// A missing stored id, a null backup instance or a logged-out instance all show "no
		// account". The null check comes before the call to isLoggedIn.
		if (accountId == null || accountId.length() == 0 || CloudBackupBase.getInstance() == null || !CloudBackupBase.getInstance().isLoggedIn()) {
			accountText.setText(R.string.cloud_accountchooser_no);
			actionButton.setText(R.string.general_ok);
		} else {
			accountText.setText(getString(R.string.cloud_accountchooser_yes).replace("%s", accountName.length() > 0 ? accountName : accountId));
			actionButton.setText(R.string.cloud_accountchooser_change);
		}

		View.OnClickListener yesListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled so that repeated taps cannot start overlapping connect attempts.
				actionButton.setEnabled(false);
				connectGoogleAccount();
			}
		};
		actionButton.setOnClickListener(yesListener);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
