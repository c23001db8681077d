/*
 * Drives a home or lock-screen widget with one record button whose icon follows call state and
 * whose taps call RecordButton.sendManualControl or, while recording, can open
 * ResetCallStateActivity. onReceive acts only once the required permissions are granted: state
 * broadcasts from RecordService redraw the icon, and click broadcasts sent by the widget's own
 * PendingIntent go to handlePress. handlePress either acts on a single tap or asks for a second
 * tap within 3000 ms. While recording, it counts three taps within 4000 ms instead. The icon flag,
 * pending-press flag and press times live in WidgetPrefs, a static cache loaded once from shared
 * preferences and written through on every change, so state carries over between broadcasts.
 */
package com.zenrilin.recorder;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;
import android.widget.Toast;

public class RecordButtonWidgetProvider extends AppWidgetProvider {
  /**
   * getWidgetMode returns MODE_NONE when no widget is placed, MODE_THREE when a lock-screen
   * instance exists, and MODE_ONE otherwise.
   */
  public static final int MODE_NONE = 0;
  public static final int MODE_ONE = 1;
  public static final int MODE_THREE = 3;
  public static final int MODE_TWO = 2;
  /**
   * Action of the click broadcast that the widget sends back to this provider; onReceive matches
   * on it.
   */
  private static final String ACTION_CLICK = "com.zenrilin.recorder.RECORD_BUTTON_WIDGET_CLICK";
  /**
   * Window for the three-tap reset check while recording; the second-tap window in handlePress is
   * a separate 3000 ms literal.
   */
  private static final int DOUBLE_PRESS_WINDOW_MS = 4000;
  private static final int PRESS_COUNT = 3;
  /**
   * Static so that a later broadcast can cancel the "press again" toast shown by an earlier one.
   */
  private static Toast currentToast;

  private void refreshWidget(Context context) {
    // ipFlag mirrors whether RecordService reports an active call, and it decides which icon
    // updateWidgetView draws.
    if (RecordService.isCallActive()) {
      RecordButtonWidgetProvider.WidgetPrefs.setIpFlag(true);
    } else {
      RecordButtonWidgetProvider.WidgetPrefs.setIpFlag(false);
    }
    updateWidgetView(context);
  }

  @SuppressLint("InlinedApi")
  private void resetCallState(Context context) {
    // The press history is cleared first, leaving a count of 0, whether or not the reset screen
    // opens.
    RecordButtonWidgetProvider.WidgetPrefs.savePressTimes(new long[0], 0);
    // The reset screen is opened only while recording.
    if (RecordReceiver.isRecording()) {
      Intent intent = new Intent(context, ResetCallStateActivity.class);
      // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a receiver context.
      // FLAG_ACTIVITY_CLEAR_TASK is API 11, hence the InlinedApi suppression.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      if (!MainActivity.isActive())
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
      context.startActivity(intent);
    }
  }

  private void updateWidgetView(Context context) {
    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_record_button);
    Bitmap icon;
    // The icon comes from the cached flag, not from the service, so refreshAfterDelay can show a
    // flipped icon before the real state is read again.
    if (RecordButtonWidgetProvider.WidgetPrefs.getIpFlag())
      icon = RecordButton.getActiveIcon();
    else
      icon = RecordButton.getIdleIcon();
    views.setImageViewBitmap(R.id.button, icon);
    Intent intent = new Intent();
    intent.setAction(ACTION_CLICK);
    intent.setClass(context, RecordButtonWidgetProvider.class);
    // Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent for every tap; it comes back
    // to onReceive as ACTION_CLICK.
    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    views.setOnClickPendingIntent(R.id.button, pendingIntent);
    AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
    // Addressing the provider component pushes the same views to every placed instance.
    ComponentName provider = new ComponentName(context, RecordButtonWidgetProvider.class);
    try {
      // Any exception while pushing the views is ignored.
      widgetManager.updateAppWidget(provider, views);
    } catch (Exception ignored) {
    }
  }

  @SuppressLint("InlinedApi")
  public static int getWidgetMode(Context context) {
    AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
    int[] widgetIds = widgetManager.getAppWidgetIds(new ComponentName(context, RecordButtonWidgetProvider.class));
    int mode = MODE_NONE;
    // With no widget ids the mode stays MODE_NONE.
    if (widgetIds.length > 0) {
      mode = MODE_ONE;
      // Host categories exist only from API 17, so on older devices any placed widget gives
      // MODE_ONE.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        for (int j = 0; ; j++) {
          if (j >= widgetIds.length)
            break;
          Bundle options = widgetManager.getAppWidgetOptions(widgetIds[j]);
          // -1 is the default when the host gave no category, and it never matches the keyguard
          // category.
          int category = options.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1);
          // One lock-screen widget makes the mode 3.
          if (category == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD) {
            mode = MODE_THREE;
            break;
          }
        }
    }
    return mode;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action;
    // The logging lines bracket every broadcast, even when permissions are not granted.
    DeviceInfo.logDashLine();
    BBApplication.initFromContext(context);
    // super passes standard widget broadcasts, such as updates, on to onUpdate and the other
    // AppWidgetProvider callbacks.
    super.onReceive(context, intent);
    // Without every required permission the broadcast is ignored once super has run.
    if (DeviceUtils.areAllRequiredGranted(false)) {
      // load reads preferences only the first time in a process; later calls keep the cached
      // values.
      WidgetPrefs.load();
      action = null;
      if (intent != null)
        action = intent.getAction();
      if (action != null) {
        DeviceInfo.logDebugStub(action);
        // Only the service state action and the widget's own click action are handled; any other
        // action is only logged.
        if ((action.equals(RecordService.ACTION_STATE)) || (action.equals(ACTION_CLICK))) {
          if (action.equals(RecordService.ACTION_STATE))
            refreshWidget(context);
          else
            handlePress(context);
        }
      }
    }
    DeviceInfo.logDoubleLine();
  }

  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    super.onUpdate(context, appWidgetManager, appWidgetIds);
    if (DeviceUtils.areAllRequiredGranted(false)) {
      // Each update resets all cached and stored widget state, pending taps and press history
      // included, before the icon is redrawn from the real call state.
      RecordButtonWidgetProvider.WidgetPrefs.clear();
      refreshWidget(context);
    }
  }

  private void refreshAfterDelay(final Context context, int delayMs) {
    // The icon is flipped at once as feedback. After delayMs ms, refreshWidget redraws it from
    // the real call state. With 0 no redraw is scheduled.
    if (RecordButtonWidgetProvider.WidgetPrefs.getIpFlag())
      RecordButtonWidgetProvider.WidgetPrefs.setIpFlag(false);
    else
      RecordButtonWidgetProvider.WidgetPrefs.setIpFlag(true);
    updateWidgetView(context);
    if (delayMs > 0) {
      Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
          RecordButtonWidgetProvider.this.refreshWidget(context);
        }
      };
      // Posted on the app's main handler, so the redraw runs after this broadcast has returned,
      // using this provider instance and the given context.
      BBApplication.getMainHandler().postDelayed(refreshTask, delayMs);
    }
  }

  private void handlePress(Context context) {
    if (RecordReceiver.isNotRecording()) {
      // The press mode comes from a string preference with default 2; 1 acts on a single tap, and
      // any other value needs a confirming second tap.
      int pressMode = Integer.parseInt(BBApplication.getPreferences().getString("pref_item_record_button_widget_press", String.valueOf(2)));
      if (pressMode == 1) {
        // Single-tap mode: the icon flips now and is redrawn from the real state 5000 ms later,
        // then manual control is sent.
        refreshAfterDelay(context, 5000);
        RecordButton.sendManualControl();
      } else if ((!RecordButtonWidgetProvider.WidgetPrefs.getPoFlag()) || (System.currentTimeMillis() - RecordButtonWidgetProvider.WidgetPrefs.getPressTime() > 3000L)) {
        // first press: ask for a confirming second press
        refreshAfterDelay(context, 200);
        RecordButtonWidgetProvider.WidgetPrefs.setPendingPress(true);
        RecordButtonWidgetProvider.WidgetPrefs.setPressTime(System.currentTimeMillis());
        // The prompt's text depends on whether a call is active.
        if (RecordService.isCallActive()) {
          currentToast = Toast.makeText(context, R.string.toast_press_again_to_record_my_voice, Toast.LENGTH_LONG);
          currentToast.show();
        } else {
          currentToast = Toast.makeText(context, R.string.toast_press_again_to_record_call, Toast.LENGTH_LONG);
          currentToast.show();
        }
      } else {
        // Confirmed second tap: the pending flag is cleared and the prompt toast is removed before
        // control is sent.
        RecordButtonWidgetProvider.WidgetPrefs.setPendingPress(false);
        if (currentToast != null)
          currentToast.cancel();
        refreshAfterDelay(context, 5000);
        RecordButton.sendManualControl();
      }
    } else {
      // PRESS_COUNT presses within DOUBLE_PRESS_WINDOW_MS offer to reset the call state
      int count = RecordButtonWidgetProvider.WidgetPrefs.getPressCount();
      long[] pressTimes = RecordButtonWidgetProvider.WidgetPrefs.getPressTimes();
      // When three times are already stored, the oldest is dropped by shifting the rest left.
      // Example: [1000, 2000, 3000] with count 3 becomes [2000, 3000], and a tap at 5500 is stored
      // third; 5500 - 2000 = 3500 < 4000, so resetCallState runs. A tap at 6500 would give 4500
      // and no reset.
      if (count == PRESS_COUNT) {
        for (int k = 1; k < count; k++)
          pressTimes[(k - 1)] = pressTimes[k];
        count--;
      }
      // count is at most PRESS_COUNT - 1 here, well inside the 10-slot array.
      pressTimes[count] = System.currentTimeMillis();
      count++;
      // The window runs from the oldest of the last three taps to the newest.
      if ((count == PRESS_COUNT) && (pressTimes[count - 1] - pressTimes[0] < DOUBLE_PRESS_WINDOW_MS))
        resetCallState(context);
      RecordButtonWidgetProvider.WidgetPrefs.savePressTimes(pressTimes, count);
    }
  }

  /**
   * Static in-memory copy of the widget state, backed by shared preferences. Every getter and
   * setter calls load first, so the first access in a process reads every key; setters then update
   * the field and apply the change to preferences.
   */
  private static class WidgetPrefs {
    private static final String KEY_IP_FLAG = "pref_item_skeleton_rb_widget_ip";
    private static final String KEY_PO_FLAG = "pref_item_skeleton_rb_widget_po";
    private static final String KEY_PRESS_COUNT = "pref_item_skeleton_rb_widget_rc";
    private static final String KEY_PRESS_TIME = "pref_item_skeleton_rb_widget_pt";
    private static final String KEY_PRESS_TIME_1 = "pref_item_skeleton_rb_widget_r1";
    private static final String KEY_PRESS_TIME_2 = "pref_item_skeleton_rb_widget_r2";
    private static final String KEY_PRESS_TIME_3 = "pref_item_skeleton_rb_widget_r3";
    private static final String KEY_PRESS_TIME_4 = "pref_item_skeleton_rb_widget_r4";
    private static final String KEY_PRESS_TIME_5 = "pref_item_skeleton_rb_widget_r5";
    /**
     * ipFlag selects the active icon; pendingPress marks a first tap waiting for its second;
     * pressTime is when that first tap happened.
     */
    private static boolean ipFlag = false;
    private static boolean pendingPress = false;
    private static long pressTime = 0;
    /**
     * Number of valid entries in pressTime1 to pressTime5; slots at or past this count are ignored
     * when read.
     */
    private static int pressCount = 0;
    private static long pressTime1 = 0;
    private static long pressTime2 = 0;
    private static long pressTime3 = 0;
    private static long pressTime4 = 0;
    private static long pressTime5 = 0;
    /**
     * Once true, stored preferences are not read again in this process, even if they change
     * elsewhere.
     */
    private static boolean loaded = false;

    public static void clear() {
      // load runs first so that a later load cannot overwrite the zeroed fields with stored
      // values.
      load();
      ipFlag = false;
      pendingPress = false;
      pressTime = 0;
      pressCount = 0;
      pressTime1 = 0;
      pressTime2 = 0;
      pressTime3 = 0;
      pressTime4 = 0;
      pressTime5 = 0;
      BBApplication.getPreferences().edit().remove(KEY_IP_FLAG).apply();
      BBApplication.getPreferences().edit().remove(KEY_PO_FLAG).apply();
      BBApplication.getPreferences().edit().remove(KEY_PRESS_TIME).apply();
      BBApplication.getPreferences().edit().remove(KEY_PRESS_COUNT).apply();
      BBApplication.getPreferences().edit().remove(KEY_PRESS_TIME_1).apply();
      BBApplication.getPreferences().edit().remove(KEY_PRESS_TIME_2).apply();
      BBApplication.getPreferences().edit().remove(KEY_PRESS_TIME_3).apply();
      BBApplication.getPreferences().edit().remove(KEY_PRESS_TIME_4).apply();
      BBApplication.getPreferences().edit().remove(KEY_PRESS_TIME_5).apply();
    }

    public static boolean getIpFlag() {
      load();
      return ipFlag;
    }

    public static boolean getPoFlag() {
      load();
      return pendingPress;
    }

    public static int getPressCount() {
      load();
      return pressCount;
    }

    public static long[] getPressTimes() {
      load();
      // Ten slots leave room for handlePress to append an entry; only the first pressCount slots,
      // at most five, are filled, and the rest stay 0.
      long[] times = new long[10];
      if (pressCount >= 1)
        times[0] = pressTime1;
      if (pressCount >= 2)
        times[1] = pressTime2;
      if (pressCount >= 3)
        times[2] = pressTime3;
      if (pressCount >= 4)
        times[3] = pressTime4;
      if (pressCount >= 5)
        times[4] = pressTime5;
      return times;
    }

    public static long getPressTime() {
      load();
      return pressTime;
    }

    public static void setIpFlag(boolean flag) {
      load();
      ipFlag = flag;
      BBApplication.getPreferences().edit().putBoolean(KEY_IP_FLAG, flag).apply();
    }

    public static void setPendingPress(boolean pending) {
      load();
      pendingPress = pending;
      BBApplication.getPreferences().edit().putBoolean(KEY_PO_FLAG, pending).apply();
    }

    public static void setPressTime(long time) {
      load();
      pressTime = time;
      BBApplication.getPreferences().edit().putLong(KEY_PRESS_TIME, time).apply();
    }

    public static void savePressTimes(long[] times, int count) {
      load();
      // count is capped at the array length, so the empty array from resetCallState gives a count
      // of 0.
      if (count > times.length)
        count = times.length;
      pressCount = count;
      // Only slots below count are written; keys above it keep old values in storage, but
      // getPressTimes ignores them through pressCount.
      if (pressCount >= 1) {
        pressTime1 = times[0];
        BBApplication.getPreferences().edit().putLong(KEY_PRESS_TIME_1, pressTime1).apply();
      }
      if (pressCount >= 2) {
        pressTime2 = times[1];
        BBApplication.getPreferences().edit().putLong(KEY_PRESS_TIME_2, pressTime2).apply();
      }
      if (pressCount >= 3) {
        pressTime3 = times[2];
        BBApplication.getPreferences().edit().putLong(KEY_PRESS_TIME_3, pressTime3).apply();
      }
      if (pressCount >= 4) {
        pressTime4 = times[3];
        BBApplication.getPreferences().edit().putLong(KEY_PRESS_TIME_4, pressTime4).apply();
      }
      if (pressCount >= 5) {
        pressTime5 = times[4];
        BBApplication.getPreferences().edit().putLong(KEY_PRESS_TIME_5, pressTime5).apply();
      }
      // The count is saved after the slot values.
      BBApplication.getPreferences().edit().putInt(KEY_PRESS_COUNT, pressCount).apply();
    }

    public static void load() {
      if (!loaded) {
        // Set before reading and never reset, so preferences are read at most once per process.
        loaded = true;
        ipFlag = BBApplication.getPreferences().getBoolean(KEY_IP_FLAG, false);
        pendingPress = BBApplication.getPreferences().getBoolean(KEY_PO_FLAG, false);
        pressTime = BBApplication.getPreferences().getLong(KEY_PRESS_TIME, 0);
        pressCount = BBApplication.getPreferences().getInt(KEY_PRESS_COUNT, 0);
        pressTime1 = BBApplication.getPreferences().getLong(KEY_PRESS_TIME_1, 0);
        pressTime2 = BBApplication.getPreferences().getLong(KEY_PRESS_TIME_2, 0);
        pressTime3 = BBApplication.getPreferences().getLong(KEY_PRESS_TIME_3, 0);
        pressTime4 = BBApplication.getPreferences().getLong(KEY_PRESS_TIME_4, 0);
        pressTime5 = BBApplication.getPreferences().getLong(KEY_PRESS_TIME_5, 0);
      }
    }
  }

}
