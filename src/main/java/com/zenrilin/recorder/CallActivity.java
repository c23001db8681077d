/*
 * Clip list activity for call recordings: rows are drawn by CallCursorAdapter, data comes from
 * DataSource.ClipTypeZeroSource, and the clip type is 0.
 */
package com.zenrilin.recorder;

import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;

public class CallActivity extends ClipActivity {

  @Override
  protected SimpleCursorAdapter createAdapter(Cursor c, boolean showCheckBox) {
    return new CallCursorAdapter(this, R.layout.layout_clip_row_call, c, 0, showCheckBox);
  }

  @Override
  protected DataSource createCursorProvider() {
    return new DataSource.ClipTypeZeroSource();
  }

  @Override
  protected int getClipType() {
    return 0;
  }
}
