/*
 * Draws each stored contact row with a 1-based position number and the name above the number.
 * newView stores a RowHolder as the view tag, and bindView reads it back to fill the two text
 * views.
 */
package com.zenrilin.recorder;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class RecContactCursorAdapter extends SimpleCursorAdapter {
  /**
   * Read from the line.separator system property once, when the class loads, so the name and the
   * number show on separate lines.
   */
  private static final String LINE_SEPARATOR;
  private int layoutResId;

  private boolean showCheckBox;

  static {
    LINE_SEPARATOR = System.getProperty("line.separator");
  }

  public RecContactCursorAdapter(Context context, int layoutResId, Cursor cursor, int flags, boolean showCheckBox) {
    // Empty from and to arrays mean the base adapter binds no columns itself; bindView does all of
    // the binding.
    super(context, layoutResId, cursor, new String[0], new int[0], flags);
    this.layoutResId = layoutResId;
    this.showCheckBox = showCheckBox;
  }

  @Override
  public void bindView(View view, Context context, Cursor cursor) {
    // Cursor positions start at 0, so the first row shows 1.
    int rowNumber = 1 + cursor.getPosition();
    String number = cursor.getString(cursor.getColumnIndex("TeleNumb"));
    String name = cursor.getString(cursor.getColumnIndex("ContactName"));
    // A null or empty name is replaced by default_contact_name; the number is shown as stored.
    if ((name == null) || (name.length() == 0))
      name = context.getString(R.string.default_contact_name);
    // The tag is the RowHolder set in newView, so every view passed in here must have been created
    // by newView.
    RowHolder holder = (RowHolder) view.getTag();
    holder.rowNumberView.setText(String.valueOf(rowNumber));
    holder.contactInfoView.setText(String.format("%s%s%s", name, LINE_SEPARATOR, number));
  }

  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    LayoutInflater inflater = LayoutInflater.from(context);
    View view = inflater.inflate(this.layoutResId, parent, false);
    RowHolder holder = new RowHolder();
    holder.rowNumberView = ((TextView) view.findViewById(R.id.number));
    holder.contactInfoView = ((TextView) view.findViewById(R.id.text));
    view.setTag(holder);
    if (this.showCheckBox) {
      BBCheckBoxUsedInListView checkBox = (BBCheckBoxUsedInListView) view.findViewById(R.id.checkBox);
      // 0 is View.VISIBLE; when showCheckBox is false, the box keeps the visibility set in the
      // layout.
      checkBox.setVisibility(0);
    }
    return view;
  }

  private static class RowHolder {
    public TextView contactInfoView;
    public TextView rowNumberView;
  }
}
