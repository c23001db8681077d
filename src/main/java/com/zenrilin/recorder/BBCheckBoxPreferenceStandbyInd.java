/*
 * Checkbox preference that asks for confirmation before it is turned off while the app is not
 * exempt from battery optimizations. In every other case it toggles at once.
 */
package com.zenrilin.recorder;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BBCheckBoxPreferenceStandbyInd extends CheckBoxPreference {

    public BBCheckBoxPreferenceStandbyInd(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BBCheckBoxPreferenceStandbyInd(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BBCheckBoxPreferenceStandbyInd(Context context, AttributeSet attrs, int defStyleAttr,
                                          int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public BBCheckBoxPreferenceStandbyInd(Context context) {
        super(context);
    }

    /**
     * Lets the dialog listener reach the preference's own toggle; super inside the anonymous
     * listener would refer to the listener's superclass.
     */
    private void performBaseClick() {
        super.onClick();
    }

    @Override
    public void onClick() {
        boolean isChecked = isChecked();
        boolean ignoring = DeviceUtils.isIgnoringBatteryOptimizations2();
        // Turning the box on, or any click while battery optimizations are ignored, toggles right
        // away. Example: when the box is checked and optimizations are not ignored, the dialog
        // appears. Choosing yes turns the box off, and choosing no leaves it checked.
        if (!isChecked == true || ignoring) {
            performBaseClick();
        } else {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    performBaseClick();
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.app_name);
            builder.setIcon(DeviceUtils.getThemeResourceId(getContext(), R.attr.icon_dialog_normal));
            builder.setPositiveButton(R.string.general_yes, listener);
            builder.setNegativeButton(R.string.general_no, null);
            builder.setMessage(R.string.msg_standby_indicator_ask);
            builder.show();
        }
    }
}
