/*
 * Text preference that hands clicks to a listener instead of opening its edit dialog, and shows
 * its stored text as the summary.
 */
package com.zenrilin.recorder;

import android.content.Context;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.util.AttributeSet;

public class BBEditTextPreferenceClickMonSum extends EditTextPreference {

    private SummaryClickListener clickListener;

    public BBEditTextPreferenceClickMonSum(Context context, AttributeSet attrs) {
        super(context, attrs);
        clickListener = null;
    }

    public BBEditTextPreferenceClickMonSum(Context context) {
        super(context);
        clickListener = null;
    }

    public void setClickListener(SummaryClickListener listener) {
        clickListener = listener;
    }

    @Override
    public void onClick() {
        if (clickListener != null) {
            clickListener.onClicked2(this);
        }
    }

    @Override
    public void setText(String text) {
        // Each stored value is also shown as the summary, so text and summary stay in step
        // whenever setText runs.
        super.setText(text);
        setSummary(text);
    }

    public interface SummaryClickListener {

        void onClicked2(Preference preference);
    }
}
