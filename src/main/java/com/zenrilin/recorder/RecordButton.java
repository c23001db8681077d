/*
 * Binds the record icon to tap handling that posts a MANUALLY_CONTROL intent through
 * RecordReceiver and shows whether a call is active. In press mode 1 a single tap sends the
 * intent. In other modes the first tap arms the button and shows a toast, and a second tap within
 * DOUBLE_TAP_WINDOW_MS sends it. Three taps within TRIPLE_TAP_WINDOW_MS, or a long click while
 * dragging is off or inCall is set, open ResetCallStateActivity if recording. The idle and active
 * bitmaps are loaded once and shared by all instances.
 */
package com.zenrilin.recorder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

public class RecordButton {
	public static final int DOUBLE_TAP_WINDOW_MS = 3000;
	private static final int TRIPLE_TAP_WINDOW_MS = 4000;
	private static final int TAP_COUNT_THRESHOLD = 3;

	private static Bitmap iconNormal = null;
	private static Bitmap activeIcon = null;
	private volatile boolean iconActive = false;
	private volatile boolean armed = false;
	private volatile long lastTapTime = 0;
	private volatile int tapCount = 0;
	/**
	 * Tap times; only the first TAP_COUNT_THRESHOLD slots are used, as a sliding window.
	 */
	private long[] tapTimes = new long[10];
	private ClickHandler clickHandler = null;
	private LongClickHandler longClickHandler = null;
	private Context context = null;
	private ImageView button = null;
	private Toast toast = null;
	private boolean inCallMode = false;
	private boolean inCall = false;
	private int mode = 0;

	public RecordButton(Context context, ImageView button, boolean inCallMode,
			boolean inCall, int mode) {
		super();
		this.context = context;
		this.button = button;
		this.inCallMode = inCallMode;
		this.inCall = inCall;
		this.mode = mode;

		iconActive = false;
		button.setImageBitmap(getIdleIcon());
		clickHandler = new ClickHandler();
		longClickHandler = new LongClickHandler();
		button.setOnClickListener(clickHandler);
		button.setOnLongClickListener(longClickHandler);
	}

	public static Bitmap getIdleIcon() {
		if (iconNormal == null) {
			iconNormal = DeviceUtils.loadBitmap(R.drawable.img_record_button);
		}
		return iconNormal;
	}

	public static Bitmap getActiveIcon() {
		if (activeIcon == null) {
			activeIcon = DeviceUtils.loadBitmap(R.drawable.img_record_button_pressed);
		}
		return activeIcon;
	}

	public static int getButtonHeight() {
		Bitmap bitmap = getIdleIcon();
		int height = bitmap.getHeight();
		return height;
	}

	public static int getButtonWidth() {
		Bitmap bitmap = getIdleIcon();
		int width = bitmap.getWidth();
		return width;
	}

	public static void sendManualControl() {
		// The extra is 2 while a call is active and 1 otherwise; the intent is posted with no
		// delay.
		int incomingCall = RecordService.isCallActive() ? 2 : 1;
		EventThrottle.markFirstEvent();

		Intent intent = new Intent();
		intent.setAction("com.zenrilin.recorder.MANUALLY_CONTROL");
		intent.putExtra("com.zenrilin.recorder.recordservice_rcdc", incomingCall);
		RecordReceiver.postIntentDelayed(intent, 0L);
	}

	@SuppressLint("InlinedApi")
	private synchronized void openCallActivity() {
		// Resets the triple-tap window whether or not the activity opens.
		tapCount = 0;
		if (RecordReceiver.isRecording()) {
			Intent intent = new Intent(context, ResetCallStateActivity.class);
			int flag = Intent.FLAG_ACTIVITY_NEW_TASK;
			intent.addFlags(flag);
			// When MainActivity is not active, CLEAR_TASK is added as well, so the activity starts
			// in a fresh task.
			if (!MainActivity.isActive()) {
				flag = Intent.FLAG_ACTIVITY_CLEAR_TASK;
				intent.addFlags(flag);
			}
			context.startActivity(intent);
		}
	}

	public synchronized void applyVisibility(boolean incallShown, int recordButtonIncallPress) {
		int visibility = incallShown ? View.VISIBLE : View.GONE;
		button.setVisibility(visibility);
		this.mode = recordButtonIncallPress;
		// Changing the mode also discards any partial triple-tap count.
		tapCount = 0;
	}

	public synchronized void refreshIcon() {
		if (RecordService.isCallActive()) {
			iconActive = true;
			button.setImageBitmap(getActiveIcon());
		} else {
			iconActive = false;
			button.setImageBitmap(getIdleIcon());
		}
	}

	/**
	 * Toggles the shown bitmap; after delay ms, refreshIcon shows the one that matches the call
	 * state, and a delay of 0 leaves the toggled icon in place.
	 */
	private synchronized void flashIcon(int delay) {
		if (iconActive) {
			iconActive = false;
			button.setImageBitmap(getIdleIcon());
		} else {
			iconActive = true;
			button.setImageBitmap(getActiveIcon());
		}
		if (delay > 0) {
			Runnable restore = new Runnable() {
				@Override
				public void run() {
					refreshIcon();
				}
			};
			button.postDelayed(restore, delay);
		}
	}

	private class LongClickHandler implements View.OnLongClickListener {
		@Override
		public boolean onLongClick(View v) {
			boolean inCallMove = BBApplication.getPreferences().getBoolean("pref_item_record_button_incall_mov", true);
			if ((!inCallMode || inCallMove) && !inCall) {
				return true;
			}
			openCallActivity();
			return true;
		}
	}

	private class ClickHandler implements View.OnClickListener {
		@Override
		public synchronized void onClick(View v) {
			boolean clickOk = true;
			// With inCallMode, clicks act only while RecordReceiver.isRecording(); with inCall,
			// only while isNotRecording(); when both are set either one is enough, and with
			// neither set every click acts.
			if ((inCallMode || inCall)
					&& !(inCallMode && RecordReceiver.isRecording())
					&& !(inCall && RecordReceiver.isNotRecording())) {
				clickOk = false;
			}
			if (clickOk) {
				// Example in any mode other than 1: a tap at 0 ms arms the button, a tap at 2500
				// ms falls within 3000 ms and sends the control, and a tap at 3500 ms would
				// instead re-arm as a new first tap.
				if (mode == 1) {
					flashIcon(5000);
					sendManualControl();
				} else if (armed && (System.currentTimeMillis() - lastTapTime) <= DOUBLE_TAP_WINDOW_MS) {
					// Second tap within the window
					armed = false;
					if (toast != null) {
						toast.cancel();
					}
					flashIcon(5000);
					sendManualControl();
				} else {
					// First tap
					flashIcon(200);
					armed = true;
					lastTapTime = System.currentTimeMillis();
					int message = RecordService.isCallActive() ? R.string.msg_press_again_stop_record : R.string.msg_press_again_start_record;
					toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
					toast.show();
				}
			}
			// Keeps only the last three tap times: when full, entries shift left before the new
			// time is added. Example: taps at 0, 3000 and 4500 ms span 4500 and do not open; a
			// fourth tap at 5000 leaves 3000..5000, a span of 2000, which opens it.
			if (tapCount == TAP_COUNT_THRESHOLD) {
				for (int i = 1; i < tapCount; i++) {
					tapTimes[i - 1] = tapTimes[i];
				}
				--tapCount;
			}
			tapTimes[tapCount] = System.currentTimeMillis();
			++tapCount;
			if ((tapCount == TAP_COUNT_THRESHOLD)
					&& (tapTimes[tapCount - 1] - tapTimes[0]) < TRIPLE_TAP_WINDOW_MS) {
				openCallActivity();
			}
		}
	}
}
