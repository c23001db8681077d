/*
 * Lets the user connect a Dropbox account. onCreate sizes the dialog and wires its button, and a
 * click starts the Dropbox OAuth2 flow and sets authStarted. The next onResume reads the static
 * result intent that the Dropbox AuthActivity leaves behind. When that intent holds a new value,
 * the shared storage object is reconnected with it and the account email is fetched. On success,
 * the account id, the name, the root folder and the authorized flag are saved to preferences
 * before the activity closes; until auth starts, onResume only refreshes the label.
 */
package com.zenrilin.recorder;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.dropbox.core.android.AuthActivity;

// activity for selecting the Dropbox account
public class CloudAccountDropboxActivity extends BaseFragmentActivity {

	private Button connectButton = null;
	private TextView accountText = null;
	/**
	 * Set when the OAuth flow is launched. It switches onResume from only refreshing the label to
	 * handling the auth result, and nothing in this class resets it.
	 */
	private boolean authStarted = false;

	private void startDropboxAuth() {
		authStarted = true;
		// The Dropbox auth screen is a separate activity, so control comes back here through
		// onResume rather than through a result callback.
		com.dropbox.core.android.Auth.startOAuth2Authentication(this, "YOUR_DROPBOX_APP_KEY");
	}

	/**
	 * Shows the stored name, or the id when the name is empty, in place of %s in the "yes" string.
	 * With no stored id it shows the "no account" text and an OK caption. Both preferences default
	 * to an empty string, so an unset account is read as empty, not null.
	 */
	private void refreshAccountLabel() {
		String accountId = BBApplication.getPreferences().getString("pref_item_dropbox_account_id", "");
		String accountName = BBApplication.getPreferences().getString("pref_item_dropbox_account_name", "");
		
		if (accountId.length() == 0) {
			accountText.setText(R.string.cloud_accountchooser_no);
			connectButton.setText(R.string.general_ok);
		} else {
			accountText.setText(getString(R.string.cloud_accountchooser_yes).replace("%s", accountName.length() != 0 ? accountName : accountId));
			connectButton.setText(R.string.cloud_accountchooser_change);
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
		// The width is 90% of the shorter screen side. For example, a 1080x1920 screen gives 972
		// pixels, so the dialog fits in either orientation.
		lp.width = (screenWidth < screenHeight ? screenWidth : screenHeight) * 9 / 10;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes(lp);
		
		accountText = (TextView)findViewById(R.id.textAccount);
		connectButton = (Button)findViewById(R.id.buttonOk);
		
		View.OnClickListener yesListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabling the button stops a second tap from launching another auth flow while
				// the first one is still pending.
				connectButton.setEnabled(false);
				startDropboxAuth();
			}
		};
		connectButton.setOnClickListener(yesListener);
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (!authStarted) {
			// Before auth has started, a resume (including the first one after onCreate) only
			// shows the stored state.
			refreshAccountLabel();
			return;
		}
		
		String accountId = BBApplication.getPreferences().getString("pref_item_dropbox_account_id", "");
		
		// get account selected by user
		String accessToken = null;
		String accessSecret = null;
		String uid;
		Intent authToken = AuthActivity.result;
		// Without a result intent, accessSecret stays null and the check below closes the
		// activity.
		if (authToken != null) {
			accessToken = authToken.getStringExtra("ACCESS_TOKEN");
			accessSecret = authToken.getStringExtra("ACCESS_SECRET");
			uid = authToken.getStringExtra("UID");
			// A result that lacks the token, the secret or the UID, or has any of them empty, is
			// treated as no result by clearing accessSecret.
			if (accessToken == null || accessToken.length() <= 0 || accessSecret == null || accessSecret.length() <= 0 || uid == null || uid.length() <= 0) {
				accessSecret = null;
			}
		}
		
		// Closes without changes when there is no usable value, or when the value equals the
		// stored account id, meaning the same account was chosen again.
		if (accessSecret == null || accessSecret.length() <= 0 || accessSecret.equals(accountId)) {
			finish();
			return;
		}
		
		// Copied into a final local so that the anonymous callback can capture it.
		final String realAccountId = accessSecret;
		final DropboxStorage.AccountIdCallback resultCallback = new DropboxStorage.AccountIdCallback() {
			@Override
			public void onAccountEmail(String email) {
				hideLoading();
				// A null or empty email counts as failure. An error alert is shown, the activity
				// closes when it is dismissed, and preferences stay untouched.
				if (email == null || email.length() == 0) {
					DialogFragmentAlert.CancelListener dismissListener = new DialogFragmentAlert.CancelListener() {
						@Override
						public void onDismissed() {
							finish();
						}
					};
					new DialogFragmentAlert().setTwoButtons(false)
						.setMessage(getString(R.string.cloud_dropbox_get_email_error))
						.setIconRes(DeviceUtils.getThemeResourceId(CloudAccountDropboxActivity.this, R.attr.icon_dialog_error))
						.setDismissListener(dismissListener)
						.show(getSupportFragmentManager(), "dlg");
					return;
				}
				
				// set account preference
				BBApplication.getPreferences().edit().putString("pref_item_dropbox_account_id", realAccountId).apply();
				BBApplication.getPreferences().edit().putString("pref_item_dropbox_account_name", email).apply();
				// The folder path is reset to the root "/" along with a fixed folder id, and the
				// authorized flag is written last. Each value is applied in its own edit.
				BBApplication.getPreferences().edit().putString("pref_item_dropbox_folder_path", "/").apply();
				BBApplication.getPreferences().edit().putString("pref_item_dropbox_folder_id", "zenrilin_root_id").apply();
				BBApplication.getPreferences().edit().putBoolean("pref_item_dropbox_authorized", true).apply();
				
				finish();
			}
		};
		
		// The loading indicator stays visible until onAccountEmail calls hideLoading.
		showLoading();
		// The cast requires that the shared CloudBackupBase instance is the Dropbox implementation
		// while this activity runs.
		DropboxStorage service = (DropboxStorage)CloudBackupBase.getInstance();
		// disconnect and start using selected account
		service.disconnect();
		// The old connection is dropped first, then the selected value is handed over, and only
		// then fetchAccountEmail() reports the email to resultCallback.
		service.connect(null, accessSecret, false, 0, null, null, null);
		service.fetchAccountEmail(resultCallback);
	}
}
