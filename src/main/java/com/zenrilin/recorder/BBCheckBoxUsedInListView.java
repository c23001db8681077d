package com.zenrilin.recorder;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * Check box of a list row. The list checks the row and the row passes the state on to this box,
 * so the box itself takes neither focus nor clicks, and a tap always reaches the list.
 */
public class BBCheckBoxUsedInListView extends CheckBox {

  public BBCheckBoxUsedInListView(Context context) {
    super(context);
    init();
  }

  public BBCheckBoxUsedInListView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public BBCheckBoxUsedInListView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  private void init() {
    setFocusable(false);
    setFocusableInTouchMode(false);
    setClickable(false);
  }
}
