/*
 * Format list preference for call recordings. It gives its base class the stored call format
 * (default 31), the stored call recording source (default 1) and type key 0.
 */
package com.zenrilin.recorder;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;

public class BBListPreferenceRecordFormatCall extends FormatListPreference {

  public BBListPreferenceRecordFormatCall(Context context) {
    super(context);
  }

  public BBListPreferenceRecordFormatCall(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected int getDefaultFormat() {
    SharedPreferences preferences = BBApplication.getPreferences();
    String formatText = preferences.getString("pref_item_record_format_call", String.valueOf(31));
    // If the stored string is not a whole number, parseInt throws NumberFormatException.
    int defaultFormat = Integer.parseInt(formatText);
    return defaultFormat;
  }

  @Override
  protected int getMinSdk() {
    SharedPreferences preferences = BBApplication.getPreferences();
    // The number returned is the stored call recording source setting; it is not read from the
    // platform.
    String sourceText = preferences.getString("pref_item_record_source_call", String.valueOf(1));
    return Integer.parseInt(sourceText);
  }

  @Override
  protected int getTypeKey() {
    return 0;
  }
}
