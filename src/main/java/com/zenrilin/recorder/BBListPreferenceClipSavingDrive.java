/*
 * Single-choice list preference whose dialog rows come from a custom adapter over the entries
 * array, which is trimmed on older platforms. onPrepareDialogBuilder installs the adapter before
 * handing the builder to ListPreference, and setValue refreshes the summary after each change.
 */
package com.zenrilin.recorder;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class BBListPreferenceClipSavingDrive extends ListPreference {

  /**
   * Inflates a row only when there is no convertView to recycle. The layout must contain a
   * TextView with id android.R.id.text1, which receives the item's text.
   */
  private static class ClipSavingDriveAdapter extends ArrayAdapter<CharSequence> {
    private Context context;
    private int layoutResId;

    public ClipSavingDriveAdapter(Context context, int textViewResourceId, CharSequence[] objects) {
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
      return convertView;
    }
  }

  public BBListPreferenceClipSavingDrive(Context context) {
    super(context);
  }

  public BBListPreferenceClipSavingDrive(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
    CharSequence[] entries = getEntries();
    if (Build.VERSION.SDK_INT < 21) {
      // the last entry is not offered below API 21
      int itemCount = entries.length - 1;
      CharSequence[] tempEntries = new CharSequence[itemCount];
      for (int i = 0; i < itemCount; i++) {
        tempEntries[i] = entries[i];
      }
      entries = tempEntries;
    }

    // The preference itself is passed as the click listener, so a tapped row goes through the
    // preference's own dialog handling.
    builder.setAdapter(new ClipSavingDriveAdapter(getContext(), android.R.layout.select_dialog_singlechoice, entries), this);
    super.onPrepareDialogBuilder(builder);
  }

  @Override
  public void setValue(String value) {
    super.setValue(value);
    // getEntry looks up the label matching the new value, so the summary shows the label rather
    // than the stored value.
    setSummary(getEntry());
  }
}
