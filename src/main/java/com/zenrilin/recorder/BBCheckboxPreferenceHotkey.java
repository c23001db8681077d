/*
 * Checkbox preference that can be turned on only while the RecordService accessibility service is
 * enabled. Otherwise the click leaves it unchecked and shows a dialog whose OK button opens the
 * system accessibility settings. The user must come back and click again once the service is on.
 */
package com.zenrilin.recorder;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.provider.Settings;
import android.util.AttributeSet;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BBCheckboxPreferenceHotkey extends CheckBoxPreference {

    public BBCheckboxPreferenceHotkey(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BBCheckboxPreferenceHotkey(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BBCheckboxPreferenceHotkey(Context context, AttributeSet attrs, int defStyleAttr,
                                      int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public BBCheckboxPreferenceHotkey(Context context) {
        super(context);
    }

    @Override
    public void onClick() {
        boolean isChecked = isChecked();
        boolean isServiceEnabled = DeviceUtils.isAccessibilityServiceEnabled(getContext(),
                RecordService.class);
        // Turning the box off is never blocked, and turning it on toggles normally once the
        // service is enabled.
        if (!isChecked && !isServiceEnabled) {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // A missing settings screen throws, which is swallowed, so the dialog
                        // simply closes.
                        getContext().startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                    } catch (Exception ex) {
                    }
                }
            };

            String featureName = getContext().getString(R.string.accessibility_service_label);
            String message = getContext().getString(R.string.accessibility_service_message);
            // Replaces each literal %s with the service label rather than using format arguments.
            message = message.replace("%s", featureName);
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.app_name);
            builder.setIcon(DeviceUtils.getThemeResourceId(getContext(), R.attr.icon_dialog_normal));
            builder.setPositiveButton(R.string.general_ok, listener);
            builder.setMessage(message);
            builder.show();
        } else {
            super.onClick();
        }
    }
}
