/*
 * Text preference whose click only notifies a listener instead of opening the edit dialog.
 */
package com.zenrilin.recorder;

import android.content.Context;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.util.AttributeSet;

public class BBEditTextPreferenceClickMon extends EditTextPreference {

    private ClickListener clickListener;

    public BBEditTextPreferenceClickMon(Context context, AttributeSet attrs) {
        super(context, attrs);
        clickListener = null;
    }

    public BBEditTextPreferenceClickMon(Context context) {
        super(context);
        clickListener = null;
    }

    public void setClickListener(ClickListener listener) {
        clickListener = listener;
    }

    @Override
    public void onClick() {
        if (clickListener != null) {
            clickListener.onClicked(this);
        }
    }

    @Override
    public void setText(String text) {
        super.setText(text);
    }

    public interface ClickListener {

        void onClicked(Preference preference);
    }
}
