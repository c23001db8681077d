package com.zenrilin.recorder;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Binds rows by hand in bindView, so the column and view mappings given to super are empty.
 */
public class MemoCursorAdapter extends SimpleCursorAdapter {

  private static class RowHolder {
    TextView positionView;
    ImageView protectIcon;
    TextView noteView;
    TextView durationView;
  }

  private static String lineSeparator =
      System.getProperty("line.separator");
  private int layoutId;
  private boolean showCheckBox;
  /**
   * Reused for every bound row instead of allocating a new builder.
   */
  private StringBuilder noteBuilder = new StringBuilder(256);

  public MemoCursorAdapter(Context context, int layout, Cursor c, int flags,
      boolean showCheckBox) {
    super(context, layout, c, new String[] {}, new int[] {}, flags);
    this.layoutId = layout;
    this.showCheckBox = showCheckBox;
    // Loads the shared icons. defaultPhoto marks protected rows below.
    CallCursorAdapter.loadIcons(context);
  }

  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    View view = LayoutInflater.from(context).inflate(layoutId, parent, false);
    RowHolder holder = new RowHolder();
    holder.positionView =
        ((TextView)view.findViewById(R.id.textRowNumber));
    holder.protectIcon =
        ((ImageView)view.findViewById(R.id.imageProtect));
    holder.noteView =
        ((TextView)view.findViewById(R.id.textTimeInfo));
    holder.durationView =
        ((TextView)view.findViewById(R.id.textDuration));
    view.setTag(holder);
    // Only rows made in multi-select mode show the check box.
    if (showCheckBox) {
      BBCheckBoxUsedInListView checkBox =
          (BBCheckBoxUsedInListView)view.findViewById(R.id.checkBox);
      checkBox.setVisibility(View.VISIBLE);
    }
    return view;
  }

  @Override
  public void bindView(View view, Context context, Cursor cursor) {

    // Row numbers are one-based, so cursor position 0 shows "1".
    int position = cursor.getPosition() + 1;

    long startTime = cursor.getLong(
        cursor.getColumnIndex("StartTime"));
    int duration = cursor.getInt(
        cursor.getColumnIndex("DurationSeconds"));
    String note = cursor.getString(
        cursor.getColumnIndex("ClipNote"));
    int timezone = cursor.getInt(
        cursor.getColumnIndex("TimeZoneOffset"));
    noteBuilder.setLength(0);
    noteBuilder.append(DeviceUtils.formatDate(startTime, timezone, true, true));
    // The note is added on its own line only when non-empty, giving the date, a line separator,
    // then the note.
    if (note != null && note.length() > 0) {
      noteBuilder.append(lineSeparator).append(note);
    }
    String timeInfo = noteBuilder.toString();

    int protectType = cursor.getInt(
        cursor.getColumnIndex("ProtectType"));
    Bitmap photo = null;
    // Only protect type 1 gets the icon. Null clears an icon left on a recycled row.
    if (protectType == 1) {
      photo = CallCursorAdapter.defaultPhoto;
    }


    RowHolder holder = (RowHolder)view.getTag();

    holder.positionView.setText(String.valueOf(position));

    holder.protectIcon.setImageBitmap(photo);

    holder.noteView.setText(timeInfo);

    holder.durationView.setText(
        DeviceUtils.formatDuration(duration, false));
  }
}
