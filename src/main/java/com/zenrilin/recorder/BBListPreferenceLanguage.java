/*
 * List preference for the app language. Its entries and values are filled from LanguageManager at
 * construction, and its summary is set to the chosen name each time setValue runs.
 */
package com.zenrilin.recorder;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class BBListPreferenceLanguage extends ListPreference {

  public BBListPreferenceLanguage(Context context) {
    super(context);
    applyLanguageSettings();
  }

  public BBListPreferenceLanguage(Context context, AttributeSet attrs) {
    super(context, attrs);
    applyLanguageSettings();
  }

  protected void applyLanguageSettings() {
    SharedPreferences preferences = BBApplication.getPreferences();
    // When no preferences are available, the entries, default and dialog icon defined in XML are
    // left unchanged.
    if (preferences != null) {
      CharSequence[] entries = LanguageManager.getLanguageNames();
      CharSequence[] entryValues = LanguageManager.getLanguageCodes();
      setEntries(entries);
      setEntryValues(entryValues);
      String language = LanguageManager.getSelectedLanguage();
      setDefaultValue(language);

      int resId = DeviceUtils.getThemeResourceId(getContext(), R.attr.icon_dialog_normal);
      setDialogIcon(resId);
    }
  }

  @Override
  public void setValue(String value) {
    if (Build.VERSION.SDK_INT >= 19) {
      super.setValue(value);
    } else {
      String oldValue = getValue();
      super.setValue(value);
      // Below API 19 the change is notified only for a non-null value that differs from the old
      // one. For example, switching "en" to "de" notifies, while setting "en" again does not.
      if ((value != null) && ((!value.equals(oldValue)))) {
        notifyChanged();
      }
    }
    setSummary(getEntry());
  }
}
