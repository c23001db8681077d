/*
 * Shows a sized, dialog-style screen that turns the auto-record preference on or off. When
 * RecordService.isAutoRecordCallsEnabled() is true, it offers Enable and Disable and hides the
 * upgrade and test controls. Otherwise it offers upgrade plus Start and Stop test and hides Enable
 * and Disable. In each mode, the button matching the preference's current value is disabled and
 * only its opposite gets the listener. Every click writes the preference, or opens AboutActivity
 * for upgrade, and then finishes.
 */
package com.zenrilin.recorder;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class EnableAutoRecordCallsActivity extends BaseFragmentActivity
{
    private AutoRecordClickListener clickListener = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // setFinishOnTouchOutside exists only from Honeycomb on, so older devices skip this call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            setFinishOnTouchOutside(false);
        // The window requires the feature to be requested before setContentView; the icon drawable
        // is set afterwards.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.layout_enable_autorecordcalls_activity);
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, DeviceInfo.getThemeResourceId(this, R.attr.icon_dialog_normal));

        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Portrait uses 95% of the width; landscape uses 70%, capped at 1.5 times the height. A
        // 720x1280 screen gives 684, and a 1280x720 screen gives 896, under the 1080 cap.
        if (screenWidth < screenHeight)
        {
            params.width = (screenWidth * 95) / 100;
        }
        else
        {
            params.width = (screenWidth * 70) / 100;
            if (params.width > (screenHeight * 3) / 2)
                params.width = (screenHeight * 3) / 2;
        }
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(params);

        clickListener = new AutoRecordClickListener();
        // The stored preference decides which button of a pair is live; RecordService decides
        // which pair is shown at all.
        boolean autoRecordEnabled = BBApplication.getPreferences().getBoolean("pref_item_auto_record_calls_enabled", false);
        if (RecordService.isAutoRecordCallsEnabled() == true)
        {
            TextView featureTextView = (TextView)findViewById(R.id.textFeature);
            featureTextView.setVisibility(View.GONE);
            Button upgradeButton = (Button)findViewById(R.id.buttonUpgrade);
            upgradeButton.setVisibility(View.GONE);

            TextView textTest = (TextView)findViewById(R.id.textTest);
            textTest.setVisibility(View.GONE);
            Button buttonStartTest = (Button)findViewById(R.id.buttonStartTest);
            buttonStartTest.setVisibility(View.GONE);
            Button buttonStopTest = (Button)findViewById(R.id.buttonStopTest);
            buttonStopTest.setVisibility(View.GONE);

            // Auto-record is already on, so Enable is disabled and only Disable responds.
            if (autoRecordEnabled == true)
            {
                Button buttonEnable = (Button)findViewById(R.id.buttonEnable);
                buttonEnable.setEnabled(false);
                Button buttonDisable = (Button)findViewById(R.id.buttonDisable);
                buttonDisable.setOnClickListener(clickListener);
            }
            else
            {
                Button buttonDisable = (Button)findViewById(R.id.buttonDisable);
                buttonDisable.setEnabled(false);
                Button buttonEnable = (Button)findViewById(R.id.buttonEnable);
                buttonEnable.setOnClickListener(clickListener);
            }
        }
        else
        {
            Button upgradeButton = (Button)findViewById(R.id.buttonUpgrade);
            upgradeButton.setOnClickListener(clickListener);
            // In this mode the Start and Stop test buttons play the same role and write the same
            // preference as Enable and Disable.
            if (autoRecordEnabled == true)
            {
                Button buttonStartTest = (Button)findViewById(R.id.buttonStartTest);
                buttonStartTest.setEnabled(false);
                Button buttonStopTest = (Button)findViewById(R.id.buttonStopTest);
                buttonStopTest.setOnClickListener(clickListener);
            }
            else
            {
                Button buttonStopTest = (Button)findViewById(R.id.buttonStopTest);
                buttonStopTest.setEnabled(false);
                Button buttonStartTest = (Button)findViewById(R.id.buttonStartTest);
                buttonStartTest.setOnClickListener(clickListener);
            }

            Button buttonEnable = (Button)findViewById(R.id.buttonEnable);
            buttonEnable.setVisibility(View.GONE);
            Button buttonDisable = (Button)findViewById(R.id.buttonDisable);
            buttonDisable.setVisibility(View.GONE);
        }
    }

    private class AutoRecordClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.buttonUpgrade:
                {
                    Intent aboutActivityIntent = new Intent(EnableAutoRecordCallsActivity.this, AboutActivity.class);
                    startActivity(aboutActivityIntent);
                    break;
                }
                case R.id.buttonEnable:
                {
                    // Enable and Start test store the same true value; they differ only in which
                    // mode shows the button.
                    BBApplication.getPreferences().edit().putBoolean("pref_item_auto_record_calls_enabled", true).apply();
                    break;
                }
                case R.id.buttonStartTest:
                {
                    BBApplication.getPreferences().edit().putBoolean("pref_item_auto_record_calls_enabled", true).apply();
                    break;
                }
                case R.id.buttonDisable:
                {
                    // Disable and Stop test both store false.
                    BBApplication.getPreferences().edit().putBoolean("pref_item_auto_record_calls_enabled", false).apply();
                    break;
                }
                case R.id.buttonStopTest:
                {
                    BBApplication.getPreferences().edit().putBoolean("pref_item_auto_record_calls_enabled", false).apply();
                    break;
                }
                default:
                {
                    break;
                }
            }
            // finish runs for every id, so the upgrade button also closes this screen after
            // starting AboutActivity.
            finish();
        }
    }
}
