/*
 * Binds call recording rows from a cursor into a recycled row layout. newView inflates a row and
 * caches its child views in a ViewHolder tag. bindView reads one cursor row, picks an icon from a
 * static matrix by direction and protect type, formats time and duration, and chooses which texts
 * fill the two description lines. Icons, the unknown-contact label and the screen-size flag are
 * static: the first loadIcons call loads them, and every instance shares them.
 */
package com.zenrilin.recorder;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

public class CallCursorAdapter extends SimpleCursorAdapter {
  private static String unknownContactName;

  private int layoutResId;
  private boolean showCheckBox;
  private static boolean isSmallScreen = false;

  public static Bitmap defaultPhoto;

  private static Bitmap directionInIcon;
  private static Bitmap directionInProtectIcon;
  private static Bitmap directionOutIcon;
  private static Bitmap blockedPhoto;

  private static Bitmap[][] iconMatrix;

  private static class ViewHolder {
    TextView positionView;
    ImageView icon;
    TextView time;
    TextView duration;
    TextView desc1;
    TextView desc2;
  }

  public static void loadIcons(Context context) {
    // The null check on defaultPhoto makes this body run only once. Later contexts, even with
    // another theme, reuse the first set of bitmaps.
    if (defaultPhoto == null) {
      defaultPhoto = DeviceUtils.loadBitmap(DeviceUtils.getThemeResourceId(context, R.attr.img_app_protect));

      directionInIcon = DeviceUtils.loadBitmap(DeviceUtils.getThemeResourceId(context, R.attr.img_app_direction_in));

      directionInProtectIcon = DeviceUtils.loadBitmap(DeviceUtils.getThemeResourceId(context, R.attr.img_app_direction_in_protect));

      directionOutIcon = DeviceUtils.loadBitmap(DeviceUtils.getThemeResourceId(context, R.attr.img_app_direction_out));

      blockedPhoto = DeviceUtils.loadBitmap(DeviceUtils.getThemeResourceId(context, R.attr.img_app_direction_out_protect));

      // [Direction][Protect]
      Bitmap[][] matrix = new Bitmap[3][];
      matrix[0] = new Bitmap[] { directionInIcon, directionInProtectIcon };
      matrix[1] = new Bitmap[] { directionOutIcon, blockedPhoto };
      // Direction 2 has only a protected icon. Direction must be 0 to 2 and protect 0 to 1;
      // direction 2 with protect 0 gives a null icon.
      matrix[2] = new Bitmap[] { null, defaultPhoto };

      iconMatrix = matrix;

      unknownContactName = context.getString(R.string.contact_name_unknown);

      Display display = null;
      WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
      try {
        display = windowManager.getDefaultDisplay();
      } catch (Exception ignore) {
      }
      if (display != null) {
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        int smaller = width < height ? width : height;
        // The shorter side in pixels decides. For example, 240x320 gives 240 and sets the flag,
        // while 480x800 gives 480 and clears it.
        isSmallScreen = smaller < 320 ? true : false;
      }
    }
  }

  public CallCursorAdapter(Context context, int layout, Cursor cursor, int flags, boolean showCheckBox) {
    // Empty from and to arrays leave all binding to bindView.
    super(context, layout, cursor, new String[] {}, new int[] {}, flags);
    this.layoutResId = layout;
    this.showCheckBox = showCheckBox;

    loadIcons(context);
  }

  @Override
  public void bindView(View view, Context context, Cursor cursor) {
    // Row numbers shown to the user are 1-based.
    int position = cursor.getPosition() + 1;

    String phoneNumber = cursor.getString(cursor.getColumnIndex("TeleNumb"));
    String contact = cursor.getString(cursor.getColumnIndex("ContactName"));
    int direction = cursor.getInt(cursor.getColumnIndex("Direction"));
    long startTime = cursor.getLong(cursor.getColumnIndex("StartTime"));
    int duration = cursor.getInt(cursor.getColumnIndex("DurationSeconds"));
    String note = cursor.getString(cursor.getColumnIndex("ClipNote"));

    int tz = cursor.getInt(cursor.getColumnIndex("TimeZoneOffset"));

    int protect = cursor.getInt(cursor.getColumnIndex("ProtectType"));

    if (phoneNumber == null || phoneNumber.length() == 0) {
      // This placeholder also works as the sentinel that later keeps a missing number out of the
      // first description line.
      phoneNumber = "00000000";
    }
    if (contact == null || contact.length() == 0) {
      contact = unknownContactName;
    }

    // For example, direction 1 with protect 0 shows the outgoing icon, and with protect 1 it shows
    // the icon stored in blockedPhoto.
    Bitmap icon = iconMatrix[direction][protect];

    // The holder is present because newView tags each row it inflates.
    ViewHolder holder = (ViewHolder) view.getTag();
    holder.positionView.setText(String.valueOf(position));

    holder.icon.setImageBitmap(icon);

    holder.time.setText(DeviceUtils.formatDate(startTime, tz, true, true));
    holder.duration.setText(DeviceUtils.formatDuration(duration, false));
    holder.desc1.setText(contact);

    // Without a note, line one is the contact and line two is the number. With a note, line two is
    // the note, and line one switches to the number only when the contact is unknown and a real
    // number exists.
    if (note == null || note.length() == 0) {
      holder.desc2.setText(phoneNumber);
    } else {
      if (contact.equals(unknownContactName)) {
        if (!phoneNumber.equals("00000000")) {
          holder.desc1.setText(phoneNumber);
        }
      }
      holder.desc2.setText(note);
    }

  }

  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    View view = LayoutInflater.from(context).inflate(layoutResId, parent, false);

    ViewHolder holder = new ViewHolder();
    holder.positionView = (TextView) view.findViewById(R.id.textRowNumber);
    holder.icon = (ImageView) view.findViewById(R.id.imageInfo);
    holder.time = (TextView) view.findViewById(R.id.textTime);
    holder.duration = (TextView) view.findViewById(R.id.textDuration);
    holder.desc1 = (TextView) view.findViewById(R.id.textDesc1);
    holder.desc2 = (TextView) view.findViewById(R.id.textDesc2);
    view.setTag(holder);

    // The checkbox is only ever made visible, never hidden. When showCheckBox is false, its
    // visibility stays as the layout defines it.
    if (showCheckBox) {
      BBCheckBoxUsedInListView checkBox = (BBCheckBoxUsedInListView) view.findViewById(R.id.checkBox);
      checkBox.setVisibility(View.VISIBLE);
    }

    return view;
  }
}
