/*
 * Asks for a password in a dialog-sized window and returns it to the caller. OK returns the
 * trimmed text under EXTRA_PASSWORD with RESULT_OK. Cancel and the Back key both return
 * RESULT_CANCELED. Touching outside the window does not close it on API 11 and later. The static
 * isActive flag is true only between onResume and onPause, so other code can tell whether the
 * prompt is in the foreground.
 */
package com.zenrilin.recorder;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

public class PasswordInputActivity extends BaseFragmentActivity {

    /**
     * Shared by all instances; it is cleared in onPause rather than onDestroy.
     */
    public static boolean isActive = false;
    
    public static final String EXTRA_PASSWORD = "rs";
    
    private ButtonClickListener clickListener = new ButtonClickListener();
    private Button okButton;
    private Button cancelButton;
    private EditText passwordField;
    
    private class ButtonClickListener implements View.OnClickListener {
        public void onClick(View v) {
            Intent data = null;
            String password;
            int resId;

            resId = v.getId();

            if (resId == R.id.buttonCancel) {
            	// Both paths fall through to finish(), so the result is delivered as soon as
            	// either button is tapped.
            	setResult(Activity.RESULT_CANCELED, null);

            } else {
            	password = passwordField.getText().toString().trim();
            	
            	data = new Intent();
            	data.putExtra(EXTRA_PASSWORD, password);

            	setResult(Activity.RESULT_OK, data);
            }

            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // setFinishOnTouchOutside exists only from API 11, so the guard keeps older devices from
        // calling it.
        if (Build.VERSION.SDK_INT >= 11) {
            setFinishOnTouchOutside(false);        	
        }
        
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.layout_password_input_activity);
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, DeviceInfo.getThemeResourceId(this, R.attr.icon_dialog_normal));

        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
        screenWidth = (screenWidth < screenHeight) ? screenWidth : screenHeight;
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = (screenWidth * 9 / 10);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(lp);

        okButton = (Button) findViewById(R.id.buttonOk);
        cancelButton = (Button) findViewById(R.id.buttonCancel);
        passwordField = (EditText) findViewById(R.id.editPassword);

        passwordField.requestFocus();
                
        okButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;

        // Only Back on key-down is consumed and answered with a cancel result; every other key
        // goes to the default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            	setResult(Activity.RESULT_CANCELED, null);
            	finish();
            	ret = true;
            	break;
            }
        }

        if (ret) return true;
        else return super.onKeyDown(keyCode, event);
    }
       
    @Override
	public void onPause() {
    	super.onPause();
    	
    	isActive = false;
    }   
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    	
    	passwordField.setText(savedInstanceState.getString("pswd"));
    }

	@Override
	protected void onResume() {
		super.onResume();
		
		isActive = true;
	}
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    	// The password is saved trimmed under "pswd" and put back into the field by
    	// onRestoreInstanceState.
    	outState.putString("pswd", passwordField.getText().toString().trim());
    }
}
