package com.zenrilin.recorder;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity for getting responses from user.
 */
public class NotificationActivity extends BaseFragmentActivity {
	/**
	 * Kind, source and type codes share one int space. Sources 1 and 2, type 3 and kinds 4, 11 and
	 * 12 are all passed as EXTRA_TYPE and tested against one another, so their values must stay
	 * distinct.
	 */
	public static final int KIND_STANDBY = 4;
	/** Notification kind for an error message. */
	public static final int KIND_PRIMARY_ALERT = 11;
	/** Notification kind for a normal message. */
	public static final int KIND_SECONDARY_ALERT = 12;
	public static final int SOURCE_NONE = 0;
	public static final int SOURCE_CLOUD = 1;
	public static final int SOURCE_RECORD_SERVICE = 2;
	private static final int DEFAULT_MODE = 0;
	public static final int PRIORITY_LOW = 1;
	public static final int PRIORITY_MEDIUM = 2;
	public static final int PRIORITY_HIGH = 3;
	/** Notification type of the standby indicator. */
	public static final int TYPE_STANDBY = 4;
	public static final int KIND_ALERT_ALT = KIND_PRIMARY_ALERT;
	public static final int KIND_ALERT_ALT2 = KIND_SECONDARY_ALERT;
	public static final int CODE_CLOUD_SYNC = 21;
	public static final int CODE_CALL_RECORDING = 31;
	/** Upper bound (exclusive) for priorities. */
	private static final int MAX_PRIORITY = 99;
	/** Prefix for the channel ID of the standby notification. */
	private static final String STANDBY_CHANNEL_PREFIX = "BBChnStandby";
	/** Prefix for the channel ID of the recording notification. */
	private static final String RECORDING_CHANNEL_PREFIX = "BBChnRecording";

	/** The notification type. */
	public static final String EXTRA_TYPE = "type";
	/** The ID of a NotificationEntry object. */
	public static final String EXTRA_MSGID = "msgid";
	/** Whether the notification has been clicked. */
	public static final String EXTRA_CLICKED = "clicked";
	public static final int ACTION_CODE_1 = 1;
	public static final int ACTION_CODE_2 = 2;
	public static final int ACTION_CODE_3 = 3;
	public static final int ACTION_CODE_4 = 4;
	public static final int ACTION_CODE_5 = 5;
	public static final int SIZE_ZERO = 0;
	public static final int SIZE_ONE = 1;
	public static final int SIZE_TWO = 2;
	public static final int SIZE_THREE = 3;

	/** The list of pending notifications. */
	private static ArrayList<NotificationEntry> pendingNotifications = new ArrayList<NotificationActivity.NotificationEntry>();

	/** The lock object for synchronization. */
	private static final Object lock = new Object();
	/** The cache of NotificationManager. */
	private static NotificationManager notificationManager = null;
	/** Standby notification channel ID. */
	private static String standbyChannelId = null;
	/** Recording notification channel ID. */
	private static String recordingChannelId = null;

	static {
		// Create the notification channels when the class is first accessed.
		createNotificationChannels();
	}

	/**
	 * Add a pending notification into the list, unless an equal one is already there.
	 * 
	 * @param message
	 *            The notification message.
	 * @param persistent
	 *            Whether the notification is persistent.
	 * @param kind
	 *            The notification kind (primary or secondary).
	 * @param source
	 *            The notification source.
	 * @param priority
	 *            The priority (smaller number means higher priority).
	 * @param cls
	 *            The Activity class that will handle the response from user. The class should
	 *            include package name.
	 */
	public static void addNotification(String message, boolean persistent, int kind, int source,
			int priority, String cls) {
		synchronized (lock) {
			// Any input failing these checks (null or empty message, other kinds, other sources,
			// priority outside 1..98) is dropped without notice.
			if (message != null && message.length() > 0) {
				if (kind == NotificationActivity.KIND_PRIMARY_ALERT
						|| kind == NotificationActivity.KIND_SECONDARY_ALERT) {
					if (source == SOURCE_CLOUD || source == SOURCE_RECORD_SERVICE) {
						if (priority > 0 && priority < MAX_PRIORITY) { // Priority range --> 1 ~ MAX_PRIORITY - 1
							boolean replace = false;

							// Check for duplicates
							for (int i = 0; i < pendingNotifications.size(); i++) {
								NotificationEntry entry = pendingNotifications.get(i);
								// Priority and handler class are not compared. A duplicate with a
								// different priority or class is dropped, and the first entry's
								// values are kept.
								if (persistent == entry.isPersistent
										&& kind == entry.kind
										&& source == entry.source
										&& message.equals(entry.message)) {
									// Find a duplicate
									replace = true;
									break;
								}
							}

							// Maintain the set of pending notifications
							if (!replace) {
								NotificationEntry entry = new NotificationEntry(message,
										persistent, kind, source, priority, cls);
								pendingNotifications.add(entry);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Find the earliest (first added, if priorities are same) notification matching the
	 * specified condition(s) from the list.
	 * 
	 * @param persistent
	 *            True to match only for persistent notifications.
	 * @param kind
	 *            Notification kind (zero means having no condition on notification kind).
	 * @param source
	 *            Notification source (zero means having no condition on notification source).
	 * @return NotificationEntry matching all of the specified condition(s); return null if not
	 *         found.
	 */
	public static NotificationEntry findEarliestNotification(boolean persistent, int kind,
			int source) {
		NotificationEntry entry = null;
		synchronized (lock) {
			int priority = MAX_PRIORITY;
			for (int i = 0; i < pendingNotifications.size(); i++) {
				NotificationEntry tmp = pendingNotifications.get(i);
				if (!persistent || tmp.isPersistent) {
					if (kind == 0 || kind == tmp.kind) {
						if (source == 0 || source == tmp.source) {
							// The comparison is strict, so on equal priorities the entry added
							// first wins. Example: priorities 5, 3, 3 in list order return the
							// first 3. Starting at MAX_PRIORITY means only priorities 1..98 can
							// match, the same range addNotification accepts.
							if (tmp.priority < priority) {
								priority = tmp.priority;
								entry = tmp;
							}
						}
					}
				}
			}
		}
		return entry;
	}

	/**
	 * Remove all the notification entries matching the specified condition(s).
	 * 
	 * @param persistent
	 *            True to match only for persistent notifications.
	 * @param kind
	 *            Notification kind (zero means having no condition on notification kind).
	 * @param source
	 *            Notification source (zero means having no condition on notification source).
	 */
	public static void removeNotifications(boolean persistent, int kind, int source) {
		// Remove from the list
		synchronized (lock) {
			// Iterates backwards so removing index i does not shift entries that are still to be
			// visited.
			for (int i = pendingNotifications.size() - 1; i >= 0; i--) {
				NotificationEntry entry = pendingNotifications.get(i);
				if (!persistent || entry.isPersistent) {
					if (kind == 0 || kind == entry.kind) {
						if (source == 0 || source == entry.source) {
							pendingNotifications.remove(i);
						}
					}
				}
			}
		}
	}

	/**
	 * Find NotificationEntry by its ID.
	 * 
	 * @param id
	 *            The notification ID.
	 * @return NotificationEntry with the specified ID; return null if not found.
	 */
	public static NotificationEntry findNotificationById(int id) {
		NotificationEntry entry = null;
		synchronized (lock) {
			for (int i = 0; i < pendingNotifications.size(); i++) {
				NotificationEntry tmp = pendingNotifications.get(i);
				if (id == tmp.id) {
					entry = tmp;
					break;
				}
			}
		}
		return entry;
	}

	/**
	 * Post the notification(s) for the requested type and the pending list.
	 * 
	 * @param skip
	 *            The requested notification type.
	 * @return The type of notification selected.
	 */
	public synchronized static int refreshNotifications(int skip) {
		int result;

		// Check for Cloud Sync
		if (skip == SOURCE_CLOUD) {
			CloudService.postNotification(buildNotification(SOURCE_CLOUD, 0));
			result = SOURCE_CLOUD;
		} else {
			result = 0;
		}

		// Check for RecordService
		if (skip == SOURCE_RECORD_SERVICE) {
			RecordService.postForegroundNotification(buildNotification(SOURCE_RECORD_SERVICE, 0));
			result = SOURCE_RECORD_SERVICE;
		}

		// Check for the recording indicator
		if ((skip == 3 || RecordService.isCallActive()) && RecordService.shouldAutoRecord(true)) {
			RecordService.postForegroundNotification(buildNotification(3, 0));
			result = 3;
		}

		// Steps run in a fixed order and later ones overwrite result. Alerts are considered only
		// when neither the cloud notification nor type 3 was posted. The primary alert takes
		// precedence over the secondary one.
		if (result != SOURCE_CLOUD && result != 3) {
			// Check for primary alert
			int kind = NotificationActivity.KIND_PRIMARY_ALERT;
			// Only entries whose source is SOURCE_CLOUD are considered here. Entries from
			// SOURCE_RECORD_SERVICE are never posted by this method.
			NotificationEntry entry = NotificationActivity.findEarliestNotification(false, kind, SOURCE_CLOUD);
			if (entry != null) {
				Notification notification = buildNotification(kind, entry.id);
				if (notification != null) {
					result = kind;
					if (RecordService.isServiceRecording())
						RecordService.postForegroundNotification(notification);
					else
						postNotification(notification);
				}
			}
		}

		if (result != SOURCE_CLOUD && result != 3 && result != KIND_PRIMARY_ALERT) {
			// Check for secondary alert
			int kind = NotificationActivity.KIND_SECONDARY_ALERT;
			NotificationEntry entry = NotificationActivity.findEarliestNotification(false, kind, SOURCE_CLOUD);
			if (entry != null) {
				Notification notification = buildNotification(kind, entry.id);
				if (notification != null) {
					result = kind;
					if (RecordService.isServiceRecording())
						RecordService.postForegroundNotification(notification);
					else
						postNotification(notification);
				}
			}
		}

		// --------------------------------------------------------------------------------
		// Show standby indicator as the last action
		// --------------------------------------------------------------------------------
		if (result == 0 || result == SOURCE_CLOUD) {
			Notification notification = buildNotification(TYPE_STANDBY, 0);

			if (RecordService.isServiceRecording()) {
				RecordService.postForegroundNotification(notification);
			}

			result = TYPE_STANDBY;
		}

		return result;
	}

	/**
	 * Remove one entry by its ID.
	 * 
	 * @param id
	 *            The notification ID.
	 */
	private static void removeNotificationById(int id) {
		synchronized (lock) {
			for (int i = pendingNotifications.size() - 1; i >= 0; i--) {
				NotificationEntry entry = pendingNotifications.get(i);
				if (entry.id == id) {
					pendingNotifications.remove(i);
					break;
				}
			}
		}
	}

	/**
	 * Determine whether the recording notification channel is enabled.
	 * 
	 * @return True when the recording channel is allowed to display notification.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	public static boolean isRecordingChannelEnabled() {
		boolean b = NotificationManagerCompat.from(BBApplication.getAppContext()).areNotificationsEnabled();
		// Without channel support, or when the channel cannot be looked up, the result is just the
		// app-wide notification setting. IMPORTANCE_NONE (blocked) is below IMPORTANCE_LOW and
		// reads as disabled.
		if (b && supportsChannels()) {
			NotificationChannel channel = getRecordingChannel();
			if (channel != null)
				b = channel.getImportance() >= NotificationManager.IMPORTANCE_LOW;
		}
		return b;
	}

	/**
	 * Determine whether the standby notification channel is enabled.
	 * 
	 * @return True when the standby channel is allowed to display notification.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	public static boolean isStandbyChannelEnabled() {
		boolean b = NotificationManagerCompat.from(BBApplication.getAppContext()).areNotificationsEnabled();
		if (b && supportsChannels()) {
			NotificationChannel channel = getStandbyChannel();
			if (channel != null)
				b = channel.getImportance() >= NotificationManager.IMPORTANCE_LOW;
		}
		return b;
	}

	/**
	 * Determine whether the system is Lollipop or later.
	 * 
	 * @return True if the system is Lollipop or later.
	 */
	public static boolean isLollipopOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	/**
	 * Cancel all the notifications.
	 */
	public static void cancelAllNotifications() {
		getNotificationManager().cancelAll();
	}

	/**
	 * Create notification channels.
	 */
	@TargetApi(26)
	public static void createNotificationChannels() {
		// Both IDs are reset, then refilled from channels the system still has. An existing
		// channel keeps its ID, so the user's settings for it persist. A channel deleted by
		// cleanUpChannels no longer appears, so it gets a new ID.
		standbyChannelId = null;
		recordingChannelId = null;

		if (supportsChannels()) {
			// First look up existing channels (to find out the real channel ID from the system)
			List<NotificationChannel> channels = getNotificationManager().getNotificationChannels();
			if (channels != null && channels.size() > 0) {
				for (NotificationChannel c : channels) {
					String id = c.getId();
					if (id != null) {
						if (id.startsWith(STANDBY_CHANNEL_PREFIX))
							standbyChannelId = id;
						else if (id.startsWith(RECORDING_CHANNEL_PREFIX))
							recordingChannelId = id;
					}
				}
			}

			if (standbyChannelId == null)
				standbyChannelId = STANDBY_CHANNEL_PREFIX + System.currentTimeMillis() / 1000;

			if (recordingChannelId == null)
				recordingChannelId = RECORDING_CHANNEL_PREFIX + System.currentTimeMillis() / 1000;

			String name = BBApplication.getAppContext().getString(R.string.pref_item_standby_indicator);
			NotificationChannel channel = new NotificationChannel(standbyChannelId,
					name, NotificationManager.IMPORTANCE_LOW);

			String description = BBApplication.getAppContext().getString(
					R.string.pref_item_standby_indicator_sum26);
			channel.setDescription(description);

			channel.setShowBadge(false);
			NotificationManager mNotificationManager = getNotificationManager();
			mNotificationManager.createNotificationChannel(channel);

			// ---------------------------------------------------------------

			name = BBApplication.getAppContext().getString(R.string.pref_item_recording_indicator);
			channel = new NotificationChannel(recordingChannelId,
					name, NotificationManager.IMPORTANCE_LOW);

			description = BBApplication.getAppContext().getString(
					R.string.pref_item_recording_indicator_sum26);
			channel.setDescription(description);

			channel.setShowBadge(false);
			mNotificationManager = getNotificationManager();
			mNotificationManager.createNotificationChannel(channel);
		}
	}

	/**
	 * Get notification manager object.
	 * 
	 * @return NotificationManager.
	 */
	public static NotificationManager getNotificationManager() {
		// The first call caches the manager, and later calls reuse it.
		if (notificationManager == null)
			notificationManager = (NotificationManager) BBApplication.getAppContext()
					.getSystemService(Context.NOTIFICATION_SERVICE);
		return notificationManager;
	}

	/**
	 * Get the recording channel.
	 * 
	 * @return Channel for recording; return null for unknown channel.
	 */
	@TargetApi(26)
	private static NotificationChannel getRecordingChannel() {
		NotificationChannel channel = null;

		// A null ID (no channel support, or channels not yet created) and any lookup exception
		// both yield null.
		if (supportsChannels() && recordingChannelId != null) {
			try {
				channel = getNotificationManager()
						.getNotificationChannel(recordingChannelId);
			} catch (Exception e) {
				// Ignored; treated as unknown channel
			}
		}

		return channel;
	}

	/**
	 * Get the ID of the recording channel. Null is returned if the ID is currently unknown.
	 * 
	 * @return Channel ID; null if the ID is unknown.
	 */
	public static String getRecordingChannelId() {
		return recordingChannelId;
	}

	/**
	 * Get the standby channel.
	 * 
	 * @return Channel for standby; return null for unknown channel.
	 */
	@TargetApi(26)
	private static NotificationChannel getStandbyChannel() {
		NotificationChannel channel = null;

		if (supportsChannels() && standbyChannelId != null) {
			try {
				channel = getNotificationManager()
						.getNotificationChannel(standbyChannelId);
			} catch (Exception e) {
				// Ignored; treated as unknown channel
			}
		}

		return channel;
	}

	/**
	 * Get the ID of the standby channel. Null is returned if the ID is currently unknown.
	 * 
	 * @return Channel ID; null if the ID isn't available.
	 */
	public static String getStandbyChannelId() {
		return standbyChannelId;
	}

	/**
	 * Determine whether the system is Nougat or later.
	 * 
	 * @return True if the system is Nougat or later.
	 */
	public static boolean isNougatOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
	}

	/**
	 * Determine whether the system supports channels.
	 * 
	 * @return True if both the target SDK and the system are Oreo or later.
	 */
	public static boolean supportsChannels() {
		// Both the app's target SDK and the running system must be Oreo or later; if either is
		// older, channels are not used.
		return DeviceUtils.getTargetSdk() >= Build.VERSION_CODES.O
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
	}

	/**
	 * Clean up channels.
	 */
	@TargetApi(26)
	public static void cleanUpChannels() {
		if (supportsChannels()) {
			// First get rid of blocked channels
			NotificationChannel channel = getStandbyChannel();
			// A channel the user blocked (importance below LOW) is deleted, so it can be recreated
			// with a fresh ID at the default importance.
			if (channel != null && channel.getImportance() < NotificationManager.IMPORTANCE_LOW) {
				// Remove the channel from the system
				getNotificationManager().deleteNotificationChannel(
						standbyChannelId);
			}

			channel = getRecordingChannel();
			if (channel != null && channel.getImportance() < NotificationManager.IMPORTANCE_LOW) {
				// Remove the channel from the system
				getNotificationManager().deleteNotificationChannel(
						recordingChannelId);
			}

			// Now rebuild the channels
			createNotificationChannels();
		}
	}

	/**
	 * Show the earliest persistent notification as a message when no channel can display it.
	 */
	@TargetApi(26)
	public static void maybeShowSavePrompt() {
		// The prompt appears only when neither channel can display. Every entry and notification
		// is cleared first, so the prompted message is the only one left.
		if (!isStandbyChannelEnabled() && !isRecordingChannelEnabled()) {
			NotificationEntry entry = findEarliestNotification(true, 0, 0);
			if (entry != null) {
				// Remove all pending notifications
				NotificationActivity.removeNotifications(false, 0, 0);
				NotificationActivity.cancelAllNotifications();

				// Show the message to the user
				int mode = entry.source == NotificationActivity.SOURCE_CLOUD ? 1 : 9;
				boolean isError = entry.kind == KIND_PRIMARY_ALERT;
				boolean isAlert = false;
				String okButtonName = BBApplication.getAppContext().getString(R.string.general_ok);
				ConfirmSaveClipActivity.addOrUpdateDialog(false, mode, null, entry.message, isError, isAlert, okButtonName, null, null, null);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		if (intent == null) {
			return;
		}

		int type = intent.getIntExtra(EXTRA_TYPE, 0);
		int msgId = intent.getIntExtra(EXTRA_MSGID, 0);
		boolean clicked = intent.getBooleanExtra(EXTRA_CLICKED, false);

		int flags = intent.getFlags();
		// Checked first, so relaunching from the recent apps list with the old intent's extras
		// never re-handles a stale notification.
		boolean fromHistory = (flags & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;

		if (fromHistory) {
			// Launched from the recent apps list; go to the main screen
			MainActivity.start(this);
			finish();
			return;
		}

		if (type == SOURCE_CLOUD) {
			// Cloud notifications are handled by CloudStopSyncActivity
			finish();
			return;
		}

		if (type == TYPE_STANDBY || type == SOURCE_RECORD_SERVICE || type == 3) {
			boolean doNotAsk = BBApplication.getPreferences().getBoolean(
					"pref_item_do_not_ask_again_notification", false);
			boolean done = false;

			// The prompt is queued only for standby, only on channel-capable systems, and only
			// until the user ticks "do not ask again". When it is queued, the main screen is not
			// started.
			if (type == TYPE_STANDBY && supportsChannels() && !doNotAsk) {
				View.OnClickListener onCancel = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The clicked view's tag must hold a Boolean (the do-not-ask checkbox
						// state). A null tag throws on unboxing.
						boolean checked = (Boolean) v.getTag();
						if (checked) {
							BBApplication.getPreferences().edit().putBoolean(
									"pref_item_do_not_ask_again_notification", true).apply();
						}
					}
				};

				View.OnClickListener onOk = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						boolean checked = (Boolean) v.getTag();
						if (checked) {
							BBApplication.getPreferences().edit().putBoolean(
									"pref_item_do_not_ask_again_notification", true).apply();
						}

						String url = DeviceUtils.getLocale().startsWith("zh")
								? "https://www.vendor.example/android/call_recorder_troubleshooting_cn.html"
								: "https://www.vendor.example/android/call_recorder_troubleshooting.html";
						url += "#id101";
						DeviceUtils.openUrlInBrowser(NotificationActivity.this, url);
					}
				};

				String okName = getString(R.string.general_ok);
				String cancelName = getString(R.string.general_cancel);
				StringBuffer text = new StringBuffer();
				text.append("[").append(getString(R.string.msg_notifi_standby)).append("] ").append(getString(R.string.msg_standby_indicator_tip));
				DoNotShowAgainActivity.enqueue(true, null, text.toString(), false, false, true, okName, cancelName, onOk, onCancel);
				done = true;
			}

			if (!done) {
				// Determine whether to open main activity on exit
				boolean show = false;
				String line1 = BBApplication.getPreferences().getString("pref_item_indicator_text_line1", "");
				String line2 = BBApplication.getPreferences().getString("pref_item_indicator_text_line2", "");
				// && binds tighter than ||, so this reads: (no custom text) or Nougat or later. It
				// mirrors buildNotification, where custom text is shown only before Nougat.
				if (line1.length() == 0 && line2.length() == 0 || isNougatOrLater()) {
					if (RecordReceiver.isNotRecording()) {
						show = true;
					}
				}

				// Bring back the application
				if (show)
					MainActivity.start(this);
			}
			finish();
			return;
		}

		if (type == SOURCE_NONE) {
			// No type; just exit
			finish();
			return;
		}

		// -----------------------------------------------------------------------
		// Handle one of the notifications (KIND_PRIMARY_ALERT or KIND_SECONDARY_ALERT)
		// -----------------------------------------------------------------------

		// Cancel the posted notification
		getNotificationManager().cancel(1);

		// IDs start at 1, so the default msgId of 0 from a missing extra never matches an entry.
		NotificationEntry entry = findNotificationById(msgId);
		if (entry == null) {
			// No entry found; exit
			finish();
		} else {
			// Remove the handled entry from the pending list
			removeNotificationById(entry.id);

			if (!clicked) {
				// The notification was dismissed; exit
				finish();
			} else {
				// Initialize icon
				int iconId = 0;
				if (type == KIND_PRIMARY_ALERT) {
					iconId = DeviceUtils.getThemeResourceId(this, R.attr.icon_dialog_error);
				} else {
					iconId = DeviceUtils.getThemeResourceId(this, R.attr.icon_dialog_normal);
				}

				// Set the content (shown after user clicks on the notification item)
				requestWindowFeature(Window.FEATURE_LEFT_ICON);
				setContentView(R.layout.layout_notification_activity);
				getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, iconId);

				// Set the size
				int width = getWindowManager().getDefaultDisplay().getWidth();
				int height = getWindowManager().getDefaultDisplay().getHeight();

				WindowManager.LayoutParams lp = getWindow().getAttributes();
				// Portrait uses 90% of the width. Landscape uses 70% of the width, capped at 1.5
				// times the height. Example: 1080x1920 gives 972. 1920x1080 gives 1344, under the
				// 1620 cap. 2400x1000 gives 1680, capped to 1500.
				if (width < height) {
					lp.width = width * 9 / 10;
				} else {
					lp.width = width * 7 / 10;
					if (lp.width > height * 3 / 2)
						lp.width = height * 3 / 2;
				}
				lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

				getWindow().setAttributes(lp);

				// Show the message
				TextView text = (TextView) findViewById(R.id.textMsg);
				text.setText(entry.message);

				// ----------------------------------------------------------------
				// Set listeners
				// ----------------------------------------------------------------

				// OK button
				final NotificationEntry finalEntry = entry;
				View.OnClickListener onOk = new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Finishing first does not stop the later startActivity call, which still
						// uses this activity as the context.
						finish();

						// Start the related Activity
						if (finalEntry.activityClassName != null && finalEntry.activityClassName.length() > 0) {
							try {
								Class<?> clazz = Class.forName(finalEntry.activityClassName);
								Intent activityIntent = new Intent(NotificationActivity.this, clazz);
								startActivity(activityIntent);
							} catch (Exception e) {
								// Ignored; the class can't be started
							}
						}
					}
				};

				Button button = (Button) findViewById(R.id.buttonOk);
				button.setOnClickListener(onOk);
			}
		}

		// Runs only on paths that reach the end. The earlier finish-and-return branches skip the
		// refresh.
		refreshNotifications(SOURCE_NONE);
	}

	/**
	 * Build a notification object.
	 * 
	 * @param type
	 *            Notification type to show.
	 * @param id
	 *            The notification ID if available.
	 * @return Notification object; null if there is no message to show.
	 */
	@SuppressWarnings("deprecation")
	private static Notification buildNotification(int type, int id) {
		int iconID = 0;
		String title = BBApplication.getAppContext().getString(R.string.app_name);
		String msg = null;
		@SuppressWarnings("rawtypes")
		Class destActivity = NotificationActivity.class;

		if (type == SOURCE_CLOUD) {
			destActivity = CloudStopSyncActivity.class;
			iconID = R.mipmap.img_notification_info_cloud;
			msg = BBApplication.getAppContext().getString(R.string.msg_notifi_standby);
		} else if (type == SOURCE_RECORD_SERVICE || type == 3 || type == TYPE_STANDBY) {
			// Check the user's two preferences: standby indicator and recording indicator 
			boolean showIndicator = SettingsActivity.isStandbyIndicatorEnabled();
			// A non-numeric stored value makes parseInt throw. Numeric values other than 0, 1, 2
			// and 50 fall back to the defaults below (1 for standby, 0 for recording).
			int standbyIcon = Integer.parseInt(BBApplication.getPreferences().getString(
					"pref_item_standby_indicator_icon", String.valueOf(1)));
			int recordingIcon = Integer.parseInt(BBApplication.getPreferences().getString(
					"pref_item_recording_indicator_icon", String.valueOf(0)));
			if (standbyIcon != 0
					&& standbyIcon != 1
					&& standbyIcon != 2
					&& standbyIcon != 50) {
				standbyIcon = 1;
			}
			if (recordingIcon != 0
					&& recordingIcon != 1
					&& recordingIcon != 2
					&& recordingIcon != 50) {
				recordingIcon = 0;
			}

			if (type == 3) {
				iconID = getIconResource(recordingIcon);
				int stringId;
				if (RecordService.getServiceBufferMode() == 0) {
					stringId = R.string.msg_notifi_recording_call;
				} else {
					stringId = R.string.msg_notifi_recording_memo;
				}
				msg = BBApplication.getAppContext().getString(stringId);
			} else {
				if (showIndicator)
					iconID = getIconResource(standbyIcon);
				else
					iconID = R.mipmap.img_notification_indicator_trans;

				// Show the standby indicator
				msg = BBApplication.getAppContext().getString(R.string.msg_notifi_standby);
			}

			// Before Nougat, non-empty custom lines replace the app-name title and the message.
			// Either line may be set on its own.
			if (!isNougatOrLater()) {
				// Before Nougat, the user's indicator text replaces the title and the message
				String line1 = BBApplication.getPreferences().getString("pref_item_indicator_text_line1", "");
				String line2 = BBApplication.getPreferences().getString("pref_item_indicator_text_line2", "");
				if (line1.length() > 0)
					title = line1;
				if (line2.length() > 0)
					msg = line2;
			}
		} else if (type == KIND_PRIMARY_ALERT || type == KIND_SECONDARY_ALERT) {
			if (type == KIND_PRIMARY_ALERT)
				iconID = R.mipmap.img_notification_info_error;
			else
				iconID = R.mipmap.img_notification_info_normal;

			NotificationEntry entry = findNotificationById(id);
			if (entry != null)
				msg = entry.message;
		}

		Notification notification = null;

		// Show the message
		if (msg != null) {
			// Send to the target activity when user clicks on a notification item
			Intent intent = new Intent(BBApplication.getAppContext(), destActivity);
			intent.putExtra(EXTRA_TYPE, type);
			intent.putExtra(EXTRA_MSGID, id);
			intent.putExtra(EXTRA_CLICKED, true);
			int flags = PendingIntent.FLAG_UPDATE_CURRENT;
			// All builds share request code 0, and PendingIntent matching ignores extras, so
			// FLAG_UPDATE_CURRENT makes each new build overwrite the extras of one shared content
			// intent. Only the most recently built notification's type and ID reach the activity
			// on click.
			PendingIntent pendingIntent = PendingIntent.getActivity(BBApplication.getAppContext(), 0, intent, flags);

			// Alerts move to the recording channel when the standby channel cannot display them,
			// so they still have a channel that may be visible.
			boolean isIndicator = type == NotificationActivity.SOURCE_RECORD_SERVICE
					|| type == 3
					|| (type == KIND_PRIMARY_ALERT || type == KIND_SECONDARY_ALERT) && !isStandbyChannelEnabled();
			String channelId = isIndicator ? recordingChannelId : standbyChannelId;
			NotificationCompat.Builder builder = new NotificationCompat.Builder(BBApplication.getAppContext(), channelId);
			builder.setShowWhen(false);
			builder.setSmallIcon(iconID);
			builder.setSound(null);

			// The title is left unset on Nougat and later.
			if (!isNougatOrLater()) {
				// The content title is set only before Nougat
				builder.setContentTitle(title);
			}

			builder.setContentText(msg);
			builder.setContentIntent(pendingIntent);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
				builder.setColor(type == KIND_PRIMARY_ALERT ? Color.rgb(255, 0, 0) : Color.rgb(73, 237, 73));
			}

			if (type == NotificationActivity.KIND_PRIMARY_ALERT || type == NotificationActivity.KIND_SECONDARY_ALERT) {
				// Register for deleting the message when user cancels
				Intent intent2 = new Intent(BBApplication.getAppContext(), destActivity);
				intent2.putExtra(EXTRA_TYPE, type);
				intent2.putExtra(EXTRA_MSGID, id);
				intent2.putExtra(EXTRA_CLICKED, false);

				flags = PendingIntent.FLAG_UPDATE_CURRENT;
				// Request code 1 keeps the delete intent apart from the content intent (code 0).
				// Both target the same activity and would otherwise resolve to the same
				// PendingIntent.
				PendingIntent clearIntent = PendingIntent.getActivity(
						BBApplication.getAppContext(), 1, intent2, flags);
				builder.setDeleteIntent(clearIntent);
			}

			notification = builder.build();
		}

		return notification;
	}

	/**
	 * Count the number of notification entries matching the specified condition(s).
	 * 
	 * @param persistent
	 *            True to match only for persistent notifications.
	 * @param kind
	 *            Notification kind (zero means having no condition on notification kind).
	 * @param source
	 *            Notification source (zero means having no condition on notification source).
	 * @return The number of notifications matching all of the specified condition(s).
	 */
	public static int countNotifications(boolean persistent, int kind, int source) {
		int count = 0;
		synchronized (lock) {
			for (int i = 0; i < pendingNotifications.size(); i++) {
				NotificationEntry entry = pendingNotifications.get(i);
				if (!persistent || entry.isPersistent) {
					if (kind == 0 || kind == entry.kind) {
						if (source == 0 || source == entry.source) {
							count++;
						}
					}
				}
			}
		}
		return count;
	}

	/**
	 * Open Settings for notification configuration.
	 * 
	 * @param context
	 *            Context object.
	 */
	public static void openNotificationSettings(Context context) {
		// Below Lollipop this does nothing. Oreo and later use the public package extra; earlier
		// versions use the older "app_package" and "app_uid" extras.
		if (isLollipopOrLater()) {
			Intent intent = new Intent();
			intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				intent.putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName());
			} else {
				intent.putExtra("app_package", context.getPackageName());
				intent.putExtra("app_uid", context.getApplicationInfo().uid);
			}

			context.startActivity(intent);
		}
	}

	/**
	 * Post the notification, replacing any posted ones.
	 * 
	 * @param notification
	 *            Notification object to post.
	 */
	public static void postNotification(Notification notification) {
		// Cancelling everything first and always using ID 1 keeps at most one notification from
		// this class visible. onCreate relies on this ID when it cancels.
		getNotificationManager().cancelAll();
		getNotificationManager().notify(1, notification);
	}

	/**
	 * Get the status (or notification) icon resource according to the specified icon ID.
	 * 
	 * @param iconId
	 *            The icon ID.
	 * @return The resource ID for the icon; zero for an unknown icon ID.
	 */
	private static int getIconResource(int iconId) {
		int iconResId = 0;

		switch (iconId) {
			case 0:
				iconResId = R.mipmap.img_notification_indicator_normal;
				break;
			case 1:
				iconResId = R.mipmap.img_notification_indicator_small;
				break;
			case 2:
				iconResId = R.mipmap.img_notification_indicator_tiny;
				break;
			case 50:
				iconResId = R.mipmap.img_notification_indicator_trans;
				break;
		}

		return iconResId;
	}

	/**
	 * Notification entry that is added to the pending list.
	 */
	static class NotificationEntry {
		/** The message to be shown. */
		String message;
		/** Whether the notification is persistent. */
		boolean isPersistent;
		/** The kind of notification. */
		int kind;
		/** The source of the notification. */
		int source;
		/** The priority of the notification; the smaller number means higher priority. */
		int priority;
		/** The Activity that will handle the response from user. */
		String activityClassName;
		/** The unique ID for the entry. */
		int id;

		/** The next ID to be assigned. */
		private static int nextId = 1;

		/**
		 * Constructor for NotificationEntry.
		 * 
		 * @param message
		 *            The message to show.
		 * @param persistent
		 *            Whether the notification is persistent.
		 * @param kind
		 *            The kind of notification.
		 * @param source
		 *            The source for the notification.
		 * @param priority
		 *            The priority of the notification; the smaller the number, the higher the
		 *            priority.
		 * @param activityClassName
		 *            The Activity that handles the response from user (including package name).
		 */
		NotificationEntry(String message, boolean persistent, int kind, int source, int priority,
				String activityClassName) {
			super();
			// The ID is assigned before the other fields, once per entry. Duplicates rejected by
			// addNotification never get an ID.
			this.id = generateId();
			this.message = message;
			this.isPersistent = persistent;
			this.kind = kind;
			this.source = source;
			this.priority = priority;
			this.activityClassName = activityClassName;
		}

		/**
		 * Generate a unique ID.
		 * 
		 * @return The generated ID.
		 */
		private synchronized int generateId() {
			// IDs start at 1 and increase by one per entry, so 0 never names an entry.
			return nextId++;
		}
	}
}
