/*
 * Lets the user set a new password in a dialog-sized window that is 90% as wide as the shorter
 * screen side. OK compares the two trimmed entries. When they match, it stores the MD5 hex of the
 * password in the application preferences under "pref_item_password" and shows a confirmation
 * whose button closes the activity. When they differ, it shows an error alert and stays open. The
 * text in both fields survives activity recreation through the saved instance state.
 */
package com.zenrilin.recorder;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

public class PasswordChangeActivity extends BaseFragmentActivity {
    private ConfirmClickListener clickListener = new ConfirmClickListener();
    private Button okButton;
    private Button cancelButton;
    private EditText password1Field;
    private EditText confirmField;
    
    private class ConfirmClickListener implements View.OnClickListener {
        public void onClick(View v) {
            DialogFragmentAlert dialog;
            String pw1;
            String hexCode;
            int resId;

            // One listener serves both buttons; any id other than the cancel button is treated as
            // OK.
            resId = v.getId();

            if (resId == R.id.buttonCancel) {
                finish();
            
            } else {
            	pw1 = password1Field.getText().toString().trim();
            	// Both values are trimmed before comparing, so two empty fields count as a match
            	// and the hash of an empty string is stored.
            	if (pw1.equals(confirmField.getText().toString().trim())) {
            		hexCode = DeviceInfo.md5Hex(pw1);
            		// apply() writes the preference asynchronously and does not report failure.
            		BBApplication.getPreferences().edit().putString("pref_item_password", hexCode).apply();

                    DialogFragmentAlert.AlertButtonListener listener = new DialogFragmentAlert.AlertButtonListener() {
                        public void onButtonClick(int button) { finish(); }
                    };

            		// Finishing waits for the dialog button, so the success message stays visible
            		// until the user dismisses it.
            		dialog = new DialogFragmentAlert()
                            .setTwoButtons(false)
                            .setMessage(getString(R.string.msg_password_change_ok))
                            .setButtonListener(listener);
                    dialog.show(getSupportFragmentManager(), "dlg");
            		
            	} else {
            		// On a mismatch no button listener is set, the activity stays open and the
            		// fields keep their text so the user can retry.
            		dialog = new DialogFragmentAlert()
                            .setTwoButtons(false)
                            .setIconRes(DeviceInfo.getThemeResourceId(PasswordChangeActivity.this, R.attr.icon_dialog_error))
                            .setMessage(getString(R.string.msg_password_change_error));
                    dialog.show(getSupportFragmentManager(), "dlg");
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.layout_password_change_activity);
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, DeviceInfo.getThemeResourceId(this, R.attr.icon_dialog_normal));

        // Example: a 720x1280 display gives min 720, so the width is 720*9/10 = 648 px.
        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
        screenWidth = (screenWidth < screenHeight) ? screenWidth : screenHeight;
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = (screenWidth * 9 / 10);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(lp);

        okButton = (Button) findViewById(R.id.buttonOk);
        cancelButton = (Button) findViewById(R.id.buttonCancel);
        password1Field = (EditText) findViewById(R.id.editPassword1);
        confirmField = (EditText) findViewById(R.id.editPassword2);

        password1Field.requestFocus();
                
        okButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);

        // Fields are cleared here, but onRestoreInstanceState runs after onCreate, so restored
        // text still overrides this on recreation.
        password1Field.setText("");
        confirmField.setText("");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    	
    	password1Field.setText(savedInstanceState.getString("pswd1"));
    	confirmField.setText(savedInstanceState.getString("pswd2"));
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    	// Values are saved trimmed, so restored text loses leading and trailing spaces.
    	outState.putString("pswd1", password1Field.getText().toString().trim());
    	outState.putString("pswd2", confirmField.getText().toString().trim());
    }
}
