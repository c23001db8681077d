/*
 * List preference for the call recording source whose dialog is rebuilt each time it opens.
 * onPrepareDialogBuilder reads two flags from FixRecordIssueActivity and drops every source that
 * SettingsActivity reports as disallowed. It stores the remaining values in static state, which
 * the row adapter reads to grey out sources reported as unsupported. The filtered arrays also
 * replace the preference's own entries, so value lookups match the rows shown.
 */
package com.zenrilin.recorder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class BBListPreferenceRecordMode extends ListPreference {

  /**
   * These are static so the static adapter class can read them. They are written in
   * onPrepareDialogBuilder before the adapter is created and are shared by every instance.
   */
  private static boolean fixIssueFlagOne;
  private static boolean fixIssueFlagTwo;
  private static CharSequence[] allowedValues;

  private static class RecordModeAdapter extends ArrayAdapter<CharSequence> {
    private Context context;
    private int layoutResId;

    public RecordModeAdapter(Context context, int textViewResourceId, CharSequence[] objects) {
      super(context, textViewResourceId, objects);
      this.context = context;
      this.layoutResId = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      if (convertView == null) {
        LayoutInflater infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = infalInflater.inflate(layoutResId, null);
      }
      TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
      textView.setText(getItem(position).toString());

      // allowedValues is index-aligned with the filtered entries, so position picks the source
      // value of the same row.
      String sourceText = (String) allowedValues[position];
      int source = Integer.valueOf(sourceText).intValue();
      boolean disable = SettingsActivity.isSourceUnsupported(source, fixIssueFlagTwo, fixIssueFlagOne);
      if (disable) {
        // A clickable row view takes the touch itself, so tapping a disabled source does not reach
        // the list's item click.
        convertView.setEnabled(false);
        convertView.setClickable(true);
      } else {
        convertView.setEnabled(true);
        convertView.setClickable(false);
      }

      return convertView;
    }
  }

  public BBListPreferenceRecordMode(Context context) {
    super(context);
  }

  public BBListPreferenceRecordMode(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void syncValueFromSettings() {
    SharedPreferences preferences = BBApplication.getPreferences();
    String value = preferences.getString("pref_item_record_source_call", String.valueOf(1));
    String currentValue = getValue();
    // setValue is called only when the stored source differs from the current value.
    if (!currentValue.equals(value)) {
      setValue(value);
    }
  }

  @Override
  protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
    fixIssueFlagOne = FixRecordIssueActivity.isServerEnabled();
    fixIssueFlagTwo = FixRecordIssueActivity.isPatchEnabled();

    CharSequence[] entriesAll = getContext().getResources().getStringArray(R.array.pref_item_record_source_call_entry);
    CharSequence[] entryValuesAll = getContext().getResources().getStringArray(R.array.pref_item_record_source_call_value);
    int[] itemsMap = new int[entriesAll.length];
    int itemCount = 0;
    // The first pass marks each source 1 when kept and 0 when disallowed, and counts the kept
    // ones. For example, values {1,4,6,7} with 4 disallowed give itemsMap {1,0,1,1} and itemCount
    // 3.
    for (int i = 0; i < entriesAll.length; i++) {
      int source = Integer.valueOf((String) entryValuesAll[i]).intValue();
      boolean disable = SettingsActivity.isSourceDisallowed(source, fixIssueFlagTwo, fixIssueFlagOne);
      if (disable) {
        itemsMap[i] = 0;
      } else {
        itemsMap[i] = 1;
        itemCount++;
      }
    }
    CharSequence[] tempEntries = new CharSequence[itemCount];
    CharSequence[] tempEntryValues = new CharSequence[itemCount];
    int index = 0;
    // The second pass copies the kept entries and values, in their original order, into the
    // compact arrays.
    for (int i = 0; i < entriesAll.length; i++) {
      if (itemsMap[i] == 1) {
        tempEntries[index] = entriesAll[i];
        tempEntryValues[index] = entryValuesAll[i];
        index++;
      }
    }

    setEntries(tempEntries);
    setEntryValues(tempEntryValues);
    // This must be assigned before the adapter below is created, because getView indexes into it.
    allowedValues = tempEntryValues;

    builder.setAdapter(new RecordModeAdapter(getContext(), android.R.layout.select_dialog_singlechoice, tempEntries), this);
    super.onPrepareDialogBuilder(builder);
  }
}
