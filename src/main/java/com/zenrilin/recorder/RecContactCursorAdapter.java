package com.zenrilin.recorder;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows are bound by hand. The empty from/to arrays leave the base class no columns to map itself.
 */
public class RecContactCursorAdapter extends SimpleCursorAdapter {
  private static final String LINE_SEPARATOR;
  private int layoutResId;

  private boolean showCheckBox;

  static {
    LINE_SEPARATOR = System.getProperty("line.separator");
  }

  public RecContactCursorAdapter(Context paramContext, int paramInt1, Cursor paramCursor, int paramInt2, boolean paramBoolean) {
    super(paramContext, paramInt1, paramCursor, new String[0], new int[0], paramInt2);
    this.layoutResId = paramInt1;
    this.showCheckBox = paramBoolean;
  }

  @Override
  public void bindView(View paramView, Context paramContext, Cursor paramCursor) {
    // Row numbers are 1-based: cursor position 0 is shown as 1.
    int i = 1 + paramCursor.getPosition();
    String str1 = paramCursor.getString(paramCursor.getColumnIndex("TeleNumb"));
    String str2 = paramCursor.getString(paramCursor.getColumnIndex("ContactName"));
    // A null or empty name is replaced with the default label; the number is shown as stored.
    if ((str2 == null) || (str2.length() == 0))
      str2 = paramContext.getString(R.string.default_contact_name);
    // The holder is set in newView, so every row passed here must have come from newView.
    RowHolder localRowHolder = (RowHolder) paramView.getTag();
    localRowHolder.rowNumberView.setText(String.valueOf(i));
    // The name goes on the first line and the number on the second.
    localRowHolder.contactInfoView.setText(String.format("%s%s%s", str2, LINE_SEPARATOR, str1));
  }

  @Override
  public View newView(Context paramContext, Cursor paramCursor, ViewGroup paramView) {
    LayoutInflater localLayoutInflater = LayoutInflater.from(paramContext);
    View localView = localLayoutInflater.inflate(this.layoutResId, paramView, false);
    RowHolder localRowHolder = new RowHolder();
    localRowHolder.rowNumberView = ((TextView) localView.findViewById(R.id.number));
    localRowHolder.contactInfoView = ((TextView) localView.findViewById(R.id.text));
    localView.setTag(localRowHolder);
    // Checkbox visibility is fixed when the adapter is constructed. Recycled rows keep it, so
    // switching mode needs a new adapter.
    if (this.showCheckBox) {
      BBCheckBoxUsedInListView localBBCheckBoxUsedInListView = (BBCheckBoxUsedInListView) localView.findViewById(R.id.checkBox);
      // 0 is View.VISIBLE.
      localBBCheckBoxUsedInListView.setVisibility(0);
    }
    return localView;
  }

  private static class RowHolder {
    public TextView contactInfoView;
    public TextView rowNumberView;
  }
}
