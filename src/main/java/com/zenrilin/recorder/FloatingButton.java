/*
 * Keeps one draggable record button floating over other apps as an overlay window. show() builds
 * the single instance on first use, refreshes its icon and attaches the window; destroy() detaches
 * it and drops the instance, and refresh() only updates the icon. The touch listener moves the
 * window while the button is dragged and swallows the release after a drag, so RecordButton's
 * click handling only sees taps. The window position is saved to preferences when the button is
 * removed and read back on every attach, so it carries over between shows.
 */
package com.zenrilin.recorder;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.lang.reflect.Field;

public class FloatingButton {
    /**
     * The shared overlay; show() creates it and destroy() clears it, and it is only read or
     * written inside the synchronized static methods.
     */
    private static FloatingButton instance = null;
    private Context context = null;
    private WindowManager.LayoutParams layoutParams = null;
    private LinearLayout rootView = null;
    private RecordButton button = null;
    private ImageView icon = null;
    private View.OnTouchListener touchListener = null;
    /**
     * True only between a successful addView and the next removeFromWindow; it stops the window
     * from being added or removed twice.
     */
    private volatile boolean attached = false;
    private volatile boolean dragEnabled = true;
    private volatile int downX = 0;
    private volatile int downY = 0;
    /**
     * Cached height in pixels; 0 means it has not been computed yet.
     */
    private volatile int statusBarHeight = 0;
    /**
     * Counts presses since the last attach; addToWindow resets it to 0, and each press passes it
     * to RecordService.isNativeFlagA.
     */
    private volatile int pressCount = 0;
    /**
     * Static so isEnabled() works without an instance; show() sets it true and a failed addView
     * sets it false.
     */
    private static boolean enabled = true;

    /* A release that moved more than TAP_SLOP_PX and lasted longer than TAP_TIMEOUT_MS is consumed. */
    private final int TAP_SLOP_PX = 5;
    private final int TAP_TIMEOUT_MS = 300;

    @SuppressLint({"InflateParams", "RtlHardcoded"})
    @TargetApi(Build.VERSION_CODES.O)
    private FloatingButton() {
        context = BBApplication.getAppContext();

        // Measuring with an unspecified spec gives the icon a measured size before attach, which
        // ACTION_MOVE uses to centre the window on the finger.
        int specUnspec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        LayoutInflater inflater = LayoutInflater.from(context);
        rootView = (LinearLayout) inflater.inflate(R.layout.layout_record_button, null);
        rootView.measure(specUnspec, specUnspec);

        icon = (ImageView) rootView.findViewById(R.id.imageRecordButton);
        // Built with in-call mode on, not in a call, and press mode 1; addToWindow later replaces
        // the mode with the one from preferences.
        button = new RecordButton(context, icon, true, false, 1);

        layoutParams = new WindowManager.LayoutParams();
        // Overlay window type: TYPE_APPLICATION_OVERLAY on O+ when the target SDK is O+, else TYPE_SYSTEM_ERROR.
        layoutParams.type = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && DeviceUtils.getTargetSdk() >= Build.VERSION_CODES.O)
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        // Not focusable, so key input keeps going to the app underneath; the lock-screen flags let
        // the button show over the keyguard.
        layoutParams.flags =
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.x = 0;
        layoutParams.y = 0;
        layoutParams.width = RecordButton.getButtonWidth();
        layoutParams.height = RecordButton.getButtonHeight();

        touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean result = false;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ++pressCount;
                        // Decides for each press whether the gesture may drag; when it is false,
                        // the release below is always consumed.
                        dragEnabled = RecordService.isNativeFlagA(event, pressCount);
                        downX = (int) event.getRawX();
                        downY = (int) event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                    	boolean inCallMove = BBApplication.getPreferences().getBoolean("pref_item_record_button_incall_mov", true);
                    	if ( inCallMove ) {
                    		// Raw coordinates are screen-relative. Half the icon size is
                    		// subtracted to centre the icon under the finger, and the status bar
                    		// height to match a window origin that starts below the status bar.
                    		layoutParams.x = (int) event.getRawX() - icon.getMeasuredWidth() / 2;
                    		layoutParams.y = (int) event.getRawY() - icon.getMeasuredHeight() / 2 - getStatusBarHeight();
                    		WindowManager winManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    		winManager.updateViewLayout(rootView, layoutParams);
                    	}
                    	break;
                    case MotionEvent.ACTION_UP:
                        // Example: down at (100,100) and up at (130,100) after 500 ms is a 30 px
                        // move held over 300 ms, so the release is consumed; the same move made in
                        // 200 ms still counts as a click.
                        boolean longDistance = Math.abs(downX - (int) event.getRawX()) > TAP_SLOP_PX
                                || Math.abs(downY - (int) event.getRawY()) > TAP_SLOP_PX;
                        boolean longTime = (event.getEventTime() - event.getDownTime()) > TAP_TIMEOUT_MS;
                        if ((!dragEnabled) || (longDistance && longTime)) {
                            // Returning true skips the view's own touch handling, so no click
                            // fires for this release; the pressed state is cleared by hand because
                            // that handling does not run.
                            result = true;
                            icon.setPressed(false);
                        }
                        break;
                }

                return result;
            }
        };
    }

    /**
     * Remove the overlay from the window and release the instance.
     */
    public synchronized static void destroy() {
        if (instance != null) {
            instance.removeFromWindow();
            instance = null;
        }
    }

    public static boolean isEnabled() {
        return enabled;
    }

    private void refreshButton() {
        if (button != null) button.refreshIcon();
    }

    /**
     * Refresh the button icon of the overlay, if it exists.
     */
    public synchronized static void refresh() {
        if (instance != null) {
            instance.refreshButton();
        }
    }

    private void removeFromWindow() {
        if (attached && (rootView != null)) {
            // Cleared first so a repeated call returns at once; any exception from removeView is
            // ignored.
            attached = false;
            icon.setOnTouchListener(null);
            WindowManager winManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            try {
                winManager.removeView(rootView);
            } catch (Exception e) { }
            // The last dragged position is stored as strings because addToWindow reads it back
            // with getString and parseInt.
            boolean inCallMove = BBApplication.getPreferences().getBoolean("pref_item_record_button_incall_mov", true);
        	if (inCallMove) {
        	    BBApplication.getPreferences().edit().putString("pref_item_record_button_incall_x", String.valueOf(layoutParams.x)).apply();
        	    BBApplication.getPreferences().edit().putString("pref_item_record_button_incall_y", String.valueOf(layoutParams.y)).apply();
        	}
        }
    }

    /**
     * Create the overlay if necessary and make it visible.
     * No-ops silently when overlay is disabled or permission is not granted.
     */
    public synchronized static void show() {
        enabled = true;
        // Without overlay permission nothing is created or attached, but enabled has still been
        // set to true.
        if (DeviceUtils.hasOverlayPermission()) {
        	if (instance == null) {
        		try {
        			// A constructor that throws leaves instance null, so the next show() tries
        			// again.
        			instance = new FloatingButton();
        		} catch (Exception e) {
        			instance = null;
				}
        	}
	        if (instance != null) {
	        	instance.refreshButton();
	            instance.addToWindow();
	        }
        }
    }

    /**
     * Returns the status bar height in pixels, read through reflection on the internal
     * status_bar_height dimension below API 28, otherwise estimated from the display density.
     */
    private int getStatusBarHeight() {
        // Reflection is tried only while nothing is cached; any failure leaves 0 and falls through
        // to the estimate below.
        if (statusBarHeight == 0 && Build.VERSION.SDK_INT < 28) {
            try {
                Class<?> c = Class.forName("com.android.internal.R$dimen");
                Object o = c.newInstance();
                Field field = c.getField("status_bar_height");
                int id = Integer.parseInt(field.get(o).toString());
                statusBarHeight = context.getResources().getDimensionPixelSize(id);
            } catch (Exception e) { }
        }
        if (statusBarHeight == 0) {
            // About 25 dp; for example, density 3.0 gives 75 px.
            statusBarHeight = (int) (25 * context.getResources().getDisplayMetrics().density); // Default status bar height
        }
        return statusBarHeight;
    }

    private void addToWindow() {
        boolean incallShown = SettingsActivity.isInCallButtonShown();
        // Nothing is attached while the in-call button setting is off, so applyVisibility below
        // always receives true.
        if (!incallShown) return;

        if (attached || (rootView == null) || (layoutParams == null)) return;

        // Each attach starts a fresh press count and rereads the press mode (default 1) and the
        // position (default 150,150); a non-numeric stored value makes parseInt throw out of
        // show().
        pressCount = 0;
        int recordButtonIncallPress = Integer.parseInt(BBApplication.getPreferences().getString("pref_item_record_button_incall_press", String.valueOf(1)));
        button.applyVisibility(incallShown, recordButtonIncallPress);
        layoutParams.x = Integer.parseInt(BBApplication.getPreferences().getString("pref_item_record_button_incall_x", String.valueOf(150)));
    	layoutParams.y = Integer.parseInt(BBApplication.getPreferences().getString("pref_item_record_button_incall_y", String.valueOf(150)));
        WindowManager winManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        try {
            winManager.addView(rootView, layoutParams);
            // The listener is set only after addView succeeds; if addView throws, attached stays
            // false and enabled becomes false.
            icon.setOnTouchListener(touchListener);
            attached = true;
        } catch (Exception e) {
            enabled = false;
        }
    }
}
