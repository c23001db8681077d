/*
 * Preference row that shows the automatic call recording status. onBindView picks one of three
 * summary strings from the stored enabled flag and RecordService's check, then binds the row. When
 * recording is enabled but not granted, it colours the summary red, finding the summary view by
 * walking the row for a TextView with matching text.
 */
package com.zenrilin.recorder;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class BBPreferenceEnableAutoRecordCalls extends Preference {

  public BBPreferenceEnableAutoRecordCalls(Context context) {
    super(context);
  }

  public BBPreferenceEnableAutoRecordCalls(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Depth-first search that returns the first TextView whose text equals match. A null view, a
   * null match, a non-text view or a group with no match all yield null.
   */
  private View findTextView(View view, CharSequence match) {
    if (view == null) {
      return null;
    }
    if (match == null) {
      return null;
    }
    if (view instanceof ViewGroup) {
      ViewGroup parent = (ViewGroup) view;
      int count = parent.getChildCount();
      for (int n = 0; n < count; n++) {
        View child = parent.getChildAt(n);
        View result = findTextView(child, match);
        if (result != null) {
          return result;
        }
      }
      return null;
    } else {
      if (view instanceof TextView) {
        TextView textView = (TextView) view;
        CharSequence text = textView.getText();
        boolean matched = match.equals(text);
        if (matched) {
          return view;
        } else {
          return null;
        }
      } else {
        return null;
      }
    }
  }

  @Override
  protected void onBindView(View view) {
    SharedPreferences preferences = BBApplication.getPreferences();
    boolean enabled = preferences.getBoolean("pref_item_auto_record_calls_enabled", false);
    boolean granted = RecordService.isAutoRecordCallsEnabled();
    // For example, enabled true with granted false selects the free string and later the red text.
    // When disabled, the disabled string is chosen whatever granted is.
    final int statusCode;
    if (!enabled) {
      statusCode = R.string.pref_item_auto_record_calls_disabled;
    } else {
      if (granted) {
        statusCode = R.string.pref_item_auto_record_calls_enabled_pro;
      } else {
        statusCode = R.string.pref_item_auto_record_calls_enabled_free;
      }
    }
    // The summary is set before super.onBindView so the bound view already shows this text and the
    // search below can match it.
    setSummary(statusCode);

    super.onBindView(view);

    if (enabled && !granted) {
      CharSequence text = getSummary();
      TextView textView = (TextView) findTextView(view, text);
      if (textView != null) {
        int redColor = DeviceUtils.getThemeData(view.getContext(), R.attr.BBRedColor);
        textView.setTextColor(redColor);
      }
    }
  }
}
