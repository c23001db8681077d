/*
 * Holds two static queues, one of finished recordings and one of message items, and launches this
 * dialog through enqueueClip when something is pending, no recording is running and no copy is
 * already resumed. onCreate shows a single entry in priority order: the first queued clip, else
 * the first message item, else the license transfer tip, else the update prompt. Each button
 * resolves its entry and finishes. onDestroy then calls scheduleRefresh, which re-runs
 * enqueueClip(null) 300 ms later so the next entry appears. Saving a clip inserts its row, may
 * start one background thread that enforces space limits, and starts cloud sync.
 */
package com.zenrilin.recorder;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

// Dialog that asks whether a finished recording should be kept. It also shows
// queued messages, the license transfer tip and the update prompt, one at a time.
public class ConfirmSaveClipActivity extends BaseFragmentActivity {

	/**
	 * Preference key written by openStorePage with the current value and read back by
	 * isLuatBlocked.
	 */
	public static final String PREF_LUAT_KEY = "pref_item_luat";

	public static final int MAX_PROMPTS = 1;
	public static final int MAX_SPACE_LEVEL = 9;
	
	/**
	 * One queued message; id is used both by removeDialogsById and, together with the message
	 * text, by addOrUpdateDialog to find an existing item.
	 */
	private static class ConfirmDialogItem {
		public int id;
		public String title;
		public String message;
		public boolean isError;
		public boolean hasTwoButtons;
		public String firstLabel;
		public String secondLabel;
		public View.OnClickListener firstListener;
		public View.OnClickListener secondListener;
		public ConfirmDialogItem(int id, String title, String message,
				boolean isError, boolean hasTwoButtons, String firstLabel,
				String secondLabel, View.OnClickListener firstListener,
				View.OnClickListener secondListener) {
			this.id = id;
			this.title = title;
			this.message = message;
			this.isError = isError;
			this.hasTwoButtons = hasTwoButtons;
			this.firstLabel = firstLabel;
			this.secondLabel = secondLabel;
			this.firstListener = firstListener;
			this.secondListener = secondListener;
		}
	}

	/**
	 * True between onResume and onPause, so enqueueClip does not launch a second dialog while one
	 * is in front.
	 */
	private static volatile boolean resumed;
	/**
	 * First-in-first-out: onCreate shows index 0, and only resolveCurrentClip removes it.
	 */
	private static ArrayList<ClipFile> pendingClips = new ArrayList<ClipFile>();
	/**
	 * Shown only when no clip is pending; addOrUpdateDialog can push an item to the front.
	 */
	private static ArrayList<ConfirmDialogItem> pendingDialogs = new ArrayList<ConfirmDialogItem>();

	/**
	 * Built on the first onCreate, with the theme image spanning the first of three leading
	 * spaces, and reused by later dialogs.
	 */
	public static Spannable SAVE_LABEL;
	public static Spannable DISCARD_LABEL;

	/**
	 * Decoded on the first clip dialog and kept in the static field afterwards.
	 */
	private static Bitmap callIcon = null;
	private static Bitmap memoIcon = null;

	/**
	 * The clip read from the head of the queue in onCreate; resolveCurrentClip removes it by this
	 * reference.
	 */
	private ClipFile currentClip = null;

	/**
	 * Set by saveClip and set back to null by the thread itself under the class lock when it ends.
	 */
	private static volatile Thread saveThread = null;

	public static synchronized void removeDialogsById(int itemId) {
		// Walks backwards so a removal does not shift indexes still to be visited; every match
		// goes, e.g. ids [5, 7, 5] with itemId 5 leave [7].
		for (int i = pendingDialogs.size() - 1; i >= 0; --i) {
			if (pendingDialogs.get(i).id == itemId)
				pendingDialogs.remove(i);
		}
	}

	public static synchronized boolean isDialogResumed() {
		return resumed;
	}

	public static synchronized boolean isSaveThreadAlive() {
		return (saveThread != null && saveThread.isAlive());
	}


	/**
	 * Returns false when exempt or when checking is off. With nothing saved (default 0), luatIndex
	 * stays -1 and the result is true. Otherwise the native lookup of the saved value must fall in
	 * 0..255 for the result to be false.
	 */
	private static synchronized boolean isLuatBlocked() {
		if (RecordService.isLuatExempt() || !RecordService.isLuatCheckEnabled())
			return false;
		SharedPreferences pref = BBApplication.getPreferences();
		int luatIndex = -1;
		int savedVal = pref.getInt(PREF_LUAT_KEY, 0);
		if (savedVal != 0) {
			luatIndex = RecordService.getNativeIntG(savedVal);
		}
		return (luatIndex < 0 || luatIndex >= 256);
	}

	/**
	 * The transfer tip counts as pending whenever this flag is not set.
	 */
	private static synchronized boolean isLicenseTransferNeeded() {
		return !RecordService.isFlagSet118();
	}

	@SuppressLint("InlinedApi")
	private void enableLicenseTransfer() {
		RecordService.sendNativeR(true);
	}

	/**
	 * enqueueClip(null) adds nothing and only re-evaluates whether the dialog should be launched.
	 * If posting throws, the exception is swallowed and no refresh runs.
	 */
	public static void scheduleRefresh() {
		// Re-check the pending queues a little later on the main thread.
		final Runnable r = new Runnable() {

			@Override
			public void run() {
				enqueueClip(null);
			}
		};

		try {
			BBApplication.getMainHandler().postDelayed(r, 300);
		} catch (Exception e) {
		}
	}

	@Override
	protected synchronized void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Each label is built once per process and shared by every later instance.
		if (SAVE_LABEL == null) {
			SAVE_LABEL = new SpannableString("   " + getString(R.string.general_yes));
			SAVE_LABEL.setSpan(
					new ImageSpan(BBApplication.getAppContext(), DeviceInfo.getThemeAttrData(this,
							R.attr.img_save_yes), ImageSpan.ALIGN_BOTTOM), 0, 1,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		if (DISCARD_LABEL == null) {
			DISCARD_LABEL = new SpannableString("   "
					+ getString(R.string.general_no));
			DISCARD_LABEL
					.setSpan(new ImageSpan(BBApplication.getAppContext(),
							DeviceInfo.getThemeAttrData(
									this, R.attr.img_save_no), ImageSpan.ALIGN_BOTTOM), 0, 1,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		// A dialog re-opened from the recent apps list would not belong to a real pending entry.
		int flags = getIntent().getFlags();
		boolean launchedFromHistory = ((flags & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0);
		if (launchedFromHistory) {
			// Started again from the recent apps list: show the main screen instead.
			MainActivity.start(this);
			finish();
			return;
		}
		// Repeats enqueueClip's test, because the queues can change between the launch request and
		// this point.
		if ((pendingClips.isEmpty() && pendingDialogs.isEmpty())
				&& !isLicenseTransferNeeded() && !isLuatBlocked()) {
			finish();
			return;
		}
		// Touching outside does not dismiss the dialog; together with BACK being ignored, only a
		// button closes it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			setFinishOnTouchOutside(false);

		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.layout_confirm_save_clip_activity);
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
				DeviceInfo.getThemeResourceId(this, R.attr.icon_dialog_normal));
		
		// Landscape example: a 1920x1080 screen gives 1344 (under the 1620 cap); a 2400x600 screen
		// gives 1680, which is capped to 900.
		int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		int screenHeight = getWindowManager().getDefaultDisplay().getHeight();

		WindowManager.LayoutParams windowParams = getWindow().getAttributes();
		if (screenWidth < screenHeight) {
			// Portrait: the dialog takes 9/10 of the screen width.
			windowParams.width = screenWidth * 9 / 10;

		} else {
			windowParams.width = screenWidth * 7 / 10;
			if (windowParams.width > (screenHeight * 3 / 2))
				windowParams.width = (screenHeight * 3 / 2);
		}
		windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes((WindowManager.LayoutParams) windowParams);

		TextView textMsg = (TextView) findViewById(R.id.textMsg);
		ImageView imageRecordType = (ImageView) findViewById(R.id.imageRecordType);

		// buttonLeft always carries the affirmative action (save, OK or first label); only its
		// position on screen changes with the API level.
		Button buttonLeft;
		Button buttonRight;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			// Pre-Honeycomb: OK is located on the left.
			buttonLeft = (Button) findViewById(R.id.buttonLeft);
			buttonRight = (Button) findViewById(R.id.buttonRight);
		} else {
			// Honeycomb and later: OK is located on the right.
			buttonLeft = (Button) findViewById(R.id.buttonRight);
			buttonRight = (Button) findViewById(R.id.buttonLeft);
		}
		Button buttonOk = (Button) findViewById(R.id.buttonOk);

		// Priority: clips first, then message items, then the transfer tip, then the update
		// prompt.
		if (pendingClips.isEmpty()) {
			setTitle(R.string.app_name);
			imageRecordType.setVisibility(View.GONE);
			if (pendingDialogs.isEmpty()) {

				if (isLicenseTransferNeeded()) {
					textMsg.setText(R.string.msg_tips_license_can_be_transferred);
					OnClickListener buttonOkListener = new OnClickListener() {
						@Override
						public void onClick(View v) {
							enableLicenseTransfer();
							finish();
						}
					};
					buttonLeft.setVisibility(View.GONE);
					buttonRight.setVisibility(View.GONE);
					buttonOk.setText(getString(R.string.general_know));
					buttonOk.setOnClickListener(buttonOkListener);
				} else {

					// Reached only when isLuatBlocked is true, because the early check in onCreate
					// finished otherwise. Both buttons store the current value under
					// PREF_LUAT_KEY; only OK opens the store page.
					OnClickListener buttonYesListener = new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Open appstore
							openStorePage(true);
							finish();
						}
					};
					OnClickListener buttonNoListener = new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Do not open the appstore and close
							openStorePage(false);
							finish();
						}
					};
					textMsg.setText(R.string.confirm_update_to_new_version);
					buttonLeft.setText(getString(R.string.general_ok));
					buttonLeft
							.setOnClickListener(buttonYesListener);
					buttonRight.setText(getString(R.string.general_cancel));
					buttonRight.setOnClickListener(buttonNoListener);
					buttonOk.setVisibility(View.GONE);
				}
			} else {
				// The item stays at the head until a button removes it by reference. Its fields
				// are read at click time, so an in-place update by addOrUpdateDialog still
				// applies.
				final ConfirmDialogItem item = pendingDialogs.get(0);
				if (item.isError)
					getWindow().setFeatureDrawableResource(
							Window.FEATURE_LEFT_ICON,
							DeviceInfo.getThemeResourceId(this, R.attr.icon_dialog_error));
				// A null or empty title keeps the app name set above.
				if (item.title != null && item.title.length() > 0)
					setTitle(item.title);
				textMsg.setText(item.message);

				// The caller's listener runs before the item is removed, then finish lets
				// onDestroy schedule the next entry.
				OnClickListener l1 = new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Event handler execution
						if (item.firstListener != null)
							item.firstListener.onClick(v);

						// Remove dialog item from the pending list and close
						if (!pendingDialogs.isEmpty())
							pendingDialogs.remove(item);
						finish();
					}
				};
				OnClickListener l2 = new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Event handler execution
						if (item.secondListener != null)
							item.secondListener.onClick(v);

						// Remove dialog item from the pending list and close
						if (!pendingDialogs.isEmpty())
							pendingDialogs.remove(item);
						finish();
					}
				};

				if (item.hasTwoButtons) {
					buttonLeft.setText(item.firstLabel);
					buttonLeft.setOnClickListener(l1);
					buttonRight.setText(item.secondLabel);
					buttonRight.setOnClickListener(l2);
					buttonOk.setVisibility(View.GONE);
				} else {
					// Single-button items use firstLabel and firstListener on the OK button;
					// secondLabel and secondListener are ignored.
					buttonLeft.setVisibility(View.GONE);
					buttonRight.setVisibility(View.GONE);
					buttonOk.setText(item.firstLabel);
					buttonOk.setOnClickListener(l1);
				}
			}
		} else {
			// The clip stays in the queue until resolveCurrentClip removes it.
			currentClip = pendingClips.get(0);

			if (callIcon == null)
				callIcon = DeviceInfo.loadBitmap(R.drawable.img_call);
			if (memoIcon == null)
				memoIcon = DeviceInfo.loadBitmap(R.drawable.img_memo);

			textMsg.setText(currentClip.buildDetailHtml(false));

			imageRecordType.setAdjustViewBounds(true);
			// clipType 0 gets the call title and icon; any other value is shown as a memo.
			if (currentClip.clipType == 0) {
				setTitle(R.string.confirm_save_call);
				imageRecordType.setImageBitmap(callIcon);
			} else {
				setTitle(R.string.confirm_save_memo);
				imageRecordType.setImageBitmap(memoIcon);
			}

			// l1 keeps the clip and l2 discards it; both go through resolveCurrentClip, so the
			// queue head is consumed before the dialog closes.
			OnClickListener l1 = new OnClickListener() {
				@Override
				public void onClick(View v) {
					resolveCurrentClip(true);
					finish();
				}
			};
			OnClickListener l2 = new OnClickListener() {
				@Override
				public void onClick(View v) {
					resolveCurrentClip(false);
					finish();
				}
			};

			buttonLeft.setText(SAVE_LABEL);
			buttonLeft.setTextColor(DeviceInfo.getThemeAttrData(this,
					R.attr.BBGreenColor));
			buttonLeft.setOnClickListener(l1);
			buttonRight.setText(DISCARD_LABEL);
			buttonRight
					.setTextColor(DeviceInfo.getThemeAttrData(this, R.attr.BBRedColor));
			buttonRight.setOnClickListener(l2);
			buttonOk.setVisibility(View.GONE);
		}
	}

	@Override
	protected synchronized void onDestroy() {
		super.onDestroy();
		// resumed was already cleared in onPause; the refresh shows the next pending entry, or
		// launches nothing if none is left.
		resumed = false;
		scheduleRefresh();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only BACK key-downs are consumed; other keys reach the default handling.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				return true; // BACK is ignored while the dialog is shown
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected synchronized void onPause() {
		resumed = false;
		super.onPause();
	}

	@Override
	protected synchronized void onResume() {
		super.onResume();
		resumed = true;
	}

	/**
	 * The preference is written with apply, an asynchronous commit, whether or not the page is
	 * opened. The target is the market link when this is a Play build with the store installed.
	 * Otherwise it is a web page, in its Chinese variant when the locale starts with "zh". A
	 * failure to start a viewer is swallowed.
	 */
	private void openStorePage(boolean openPage) {
		SharedPreferences pref = BBApplication.getPreferences();
		SharedPreferences.Editor edit = pref.edit();
		edit.putInt(PREF_LUAT_KEY, RecordService.getCurrentLuat());
		edit.apply();

		if (openPage) {
			String forwardUrl = null;
			if (DeviceInfo.isGooglePlayBuild() && DeviceInfo.isPlayStoreInstalled()) {
				forwardUrl = "market://details?id=com.zenrilin.recorder";
			} else if(DeviceInfo.getLocale().startsWith("zh")) {
				forwardUrl = "https://www.vendor.example/android/call_recorder_cn.html";
			}
			else {
				forwardUrl = "https://www.vendor.example/android/call_recorder.html";
			}
				
			Intent i = new Intent(Intent.ACTION_VIEW,
					Uri.parse(forwardUrl));
			try {
				startActivity(i);
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Does nothing when currentClip is no longer in pendingClips. Declining deletes the recorded
	 * file outright.
	 */
	private void resolveCurrentClip(boolean save) {
		// Removal under the class lock decides once: a second click on either button finds the
		// clip already gone and returns. This keeps a clip from being both saved and deleted.
		synchronized (ConfirmSaveClipActivity.class) {
			if (!pendingClips.remove(currentClip))
				return;
		}
		if (save) {
			saveClip(currentClip);
		} else {
			// Discarding removes the file itself; no database row is written.
			FileManager.getClipLocation().deleteFile(currentClip.clipFileName);
		}
	}

	@SuppressLint("InlinedApi")
	public static synchronized void enqueueClip(ClipFile clip) {
		if (clip != null)
			pendingClips.add(clip);

		if (RecordReceiver.isRecording() || resumed) {
			// Do not start while recording or while this activity is in front.
		} else if (pendingClips.isEmpty() && pendingDialogs.isEmpty()
				&& !isLicenseTransferNeeded() && !isLuatBlocked()) {
			// Nothing to ask, the activity is not launched.
		} else {
			// Show the dialog.
			Intent intent = new Intent(BBApplication.getAppContext(), ConfirmSaveClipActivity.class);
			// Starting an activity from the application context rather than an activity requires
			// FLAG_ACTIVITY_NEW_TASK.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			BBApplication.getAppContext().startActivity(intent);

		}
	}

	/**
	 * The clip is queued for backup before the row is inserted. The transcript is written only
	 * for a non-empty note.
	 */
	public static synchronized void saveClip(ClipFile clip) {

		// Queue the clip for backup.
		ClipFile.queueBackup(clip.clipFileName);

		// A null or empty note writes no transcript.
		if (clip.clipNote != null && clip.clipNote.length() > 0) {
			// Save the transcript.
			ClipFile.saveTranscript(clip.clipFileName, clip.clipNote);
		}

		ContentValues values = clip.toContentValues(false);
		Uri uri = BBApplication.getAppContext().getContentResolver().insert(
				ProviderContract.ClipTable.CONTENT_URI, values);
		if (uri != null) {
			// The new id is taken from the second path segment, e.g. a URI ending in /clips/42
			// yields 42. It is put into values but not used afterwards in this method.
			long newClipId = Long.parseLong(uri.getPathSegments().get(1));
			values.put("_id", newClipId);
		}

		if (uri != null) {
			DeviceInfo.logInfoStub(uri.toString());
		}

		// Update the application version.
		String version = DeviceInfo.getAppVersion();
		// The stored version is rewritten only when it is missing or differs from the running one.
		TableAccess.KeyValueAccess provider = new TableAccess.KeyValueAccess();
		String savedVersion = provider.getAppVersion();
		if (savedVersion == null || !savedVersion.equals(version)) {
			provider.setAppVersion(version);
		}

		// resolveCurrentClip dequeues before calling here, so in a run of several clips the limit
		// check runs at the last save, and only if no call is active.
		if (pendingClips.isEmpty() && !RecordService.isCallActive()) {

			// Nothing else is pending: enforce the storage limits in the background.

			boolean autoEnforceCallLimit = false;
			boolean autoEnforceMemoLimit = false;
			// Only the limit matching the saved clip's type is checked; a stored value of "0" (the
			// default) means no enforcement.
			if (clip.clipType == 0) {
				int callLimit = Integer.valueOf(
						BBApplication.getPreferences().getString(
								"pref_item_max_space_limited_call", "0")).intValue();
				if (callLimit > 0)
					autoEnforceCallLimit = true;
			} else {
				int memoLimit = Integer.valueOf(
						BBApplication.getPreferences().getString(
								"pref_item_max_space_limited_memo", "0")).intValue();
				if (memoLimit > 0)
					autoEnforceMemoLimit = true;
			}
			if (autoEnforceCallLimit || autoEnforceMemoLimit) {
				// At most one enforcement thread runs; a save made while one is alive starts no
				// other.
				if (saveThread == null || !saveThread.isAlive()) {
					final boolean limitCall = autoEnforceCallLimit;
					final boolean limitMemo = autoEnforceMemoLimit;
					final Runnable r = new Runnable() {
						@Override
						public void run() {
							DeviceInfo.setBackgroundThreadPriority();
							if (limitCall) {
								StorageLimiter.enforceSpaceLimit(0);
							}
							if (limitMemo) {
								StorageLimiter.enforceSpaceLimit(1);
							}
							// Clearing under the class lock pairs with isSaveThreadAlive and with
							// the check in saveClip, which hold the same lock.
							synchronized (ConfirmSaveClipActivity.class) {
								saveThread = null;
							}
						}
					};
					saveThread = new Thread(r);
					saveThread.start();
				}
			}
		}

		// Sync is started after every save, and on Lollipop and later a job is also scheduled.
		CloudService.startSync(false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			CloudJobService.scheduleJob(true);
		}
	}

	/**
	 * Items match only when both id and message text are equal. A match is updated in place and
	 * keeps its queue position. Otherwise a new item goes to the front when top is set, else to
	 * the back. The same id with a different message therefore gives a second item. A null or
	 * empty message queues nothing, but enqueueClip still runs.
	 */
	public static synchronized void addOrUpdateDialog(boolean top, int itemId,
			String title, String message, boolean isError,
			boolean hasTwoButtons, String firstLabel, String secondLabel,
			View.OnClickListener firstListener,
			View.OnClickListener secondListener) {
		if (message != null && message.length() > 0) {
			boolean found = false;
			ConfirmDialogItem item;
			for (int i = 0; i < pendingDialogs.size(); ++i) {
				item = pendingDialogs.get(i);
				if (item.id == itemId && item.message.length() == message.length() && item.message.equals(message)) {
					// Update existing dialog
					item.title = title;
					item.isError = isError;
					item.hasTwoButtons = hasTwoButtons;
					item.firstLabel = firstLabel;
					item.secondLabel = secondLabel;
					item.firstListener = firstListener;
					item.secondListener = secondListener;
					found = true;
					break;
				}
			}
			
			if (!found) {			
				item = new ConfirmDialogItem(itemId, title, message, isError, hasTwoButtons,
						firstLabel, secondLabel, firstListener, secondListener);
				if (top)
					pendingDialogs.add(0, item);
				else
					pendingDialogs.add(item);
			}
		}
		enqueueClip(null);
	}

}
