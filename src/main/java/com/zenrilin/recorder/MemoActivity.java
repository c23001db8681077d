package com.zenrilin.recorder;

import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;

public class MemoActivity extends ClipActivity {

  @Override
  protected DataSource createCursorProvider() {
    // Uses the clip type one source, matching getClipType below.
    return new DataSource.ClipTypeOneSource();
  }

  @Override
  protected int getClipType() {
    return 1;
  }

  @Override
  protected SimpleCursorAdapter createAdapter(
      Cursor cursor, boolean multiSelect) {
    return new MemoCursorAdapter(this, R.layout.layout_clip_row_memo,
        cursor, 0, multiSelect);
  }
}
