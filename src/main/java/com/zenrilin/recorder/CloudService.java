/*
 * Runs the queued cloud sync jobs one at a time in a background service and reports their progress
 * in a foreground notification. processNext reads the oldest row of the sync task table and hands
 * it to CloudBackupBase with progressListener as the callback. The final callback stores its
 * values in jobState and posts ACTION_PROGRESS, so processTaskEvent picks the outcome from
 * ROUTE_TABLE and posts the next step. All steps pass through postWork and handleWork as CMD_START
 * or CMD_STOP messages. Files downloaded or deleted locally are collected and written to the clip
 * table by syncFiles when the service finishes.
 */
package com.zenrilin.recorder;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import java.util.ArrayList;


public class CloudService extends SyncService {
	/**
	 * Intent extra read in handleWork; its value is KIND_COMMAND to start processing or KIND_STOP
	 * to request a stop, and 0 when absent, which does nothing.
	 */
	private static final String CMD_EXTRA_KEY = "com.zenrilin.recorder.cloudservice_cmd";
	private static final int KIND_NONE = 0;
	private static final int KIND_COMMAND = 1;
	private static final int KIND_STOP = 2;
	/**
	 * Work codes carried by CMD_STOP messages; handleWork maps each one to a step of the job loop.
	 */
	private static final int ACTION_START = 1;
	private static final int ACTION_STOP2 = 2;
	private static final int ACTION_PROGRESS = 3;
	private static final int ACTION_DELETE = 4;
	private static final int ACTION_FINISH = 5;
	/**
	 * Work types: CMD_START carries an Intent in workData, and CMD_STOP carries one of the ACTION_
	 * codes as workCode.
	 */
	private static final int CMD_START = 1;
	private static final int CMD_STOP = 2;
	private static final int CMD_REFRESH = 3;
	// { drive type, task end type, result }  result 1:DONE 2:RETRY 3:STOP
	private static int ROUTE_TABLE[][] = {
			{ 1, 0, 1 }, 
			{ 1, 1, 2 }, // 2:RETRY
			{ 1, 2, 3 }, // 3:STOP
			{ 1, 3, 3 },
			{ 1, 21, 3 },
			{ 1, 31, 1 },
			{ 1, 32, 3 },
			{ 1, 41, 1 },
			{ 1, 42, 1 },
			{ 1, 43, 1 },
			{ 1, 51, 1 },
			{ 1, 52, 1 },
			{ 1, 53, 1 },
			{ 1, 54, 1 },
			{ 1, 55, 1 },
			{ 1, 61, 1 },
			{ 1, 62, 1 },
			{ 1, 71, 1 },
			{ 1, 72, 1 },
			{ 1, 73, 1 },
			{ 1, 74, 1 },
			{ 1, 99, 1 },
	//   -----------------------------------
			{ 2, 0, 1 },
			{ 2, 1, 2 }, // 2:RETRY
			{ 2, 2, 3 }, // 3:STOP
			{ 2, 3, 3 },
			{ 2, 21, 3 },
			{ 2, 31, 1 },
			{ 2, 32, 3 },
			{ 2, 41, 1 },
			{ 2, 42, 1 },
			{ 2, 43, 1 },
			{ 2, 51, 1 },
			{ 2, 52, 1 },
			{ 2, 53, 1 },
			{ 2, 54, 1 },
			{ 2, 55, 1 },
			{ 2, 61, 1 },
			{ 2, 62, 1 },
			{ 2, 71, 1 },
			{ 2, 72, 1 },
			{ 2, 73, 1 },
			{ 2, 74, 1 },
			{ 2, 99, 1 },
	};
	/**
	 * Copy of the values passed to the final progress callback, kept so that handleWork can run
	 * processTaskEvent from a queued message instead of inside the callback.
	 */
	private static class JobState {
		int endType;
		int taskType;
	 	long taskId;
		String fileName;
	 	long fileSize;
		String cloudId;
	 	long completedSize;
	 	int unusedCode;
	 	String newFileName;
	}
	private static TableAccess.SyncTaskAccess jobTable = new TableAccess.SyncTaskAccess();
	/**
	 * Set in onCreate and cleared in onDestroy; the static helpers read it under INSTANCE_LOCK and
	 * do nothing when it is null.
	 */
	private static CloudService instance = null;
	private static final Object INSTANCE_LOCK = new Object();
	/**
	 * True from the moment a task is handed to CloudBackupBase until its final callback, and
	 * processNext starts nothing while it is set.
	 */
	private volatile boolean running = false;
	/**
	 * Once set, progressListener returns false to the running task, and the next
	 * processNext(false) finishes the service.
	 */
	private volatile boolean stopRequested = false;
	/**
	 * File names gathered while jobs run and applied to the clip table in one pass by
	 * flushPending.
	 */
	private ArrayList<String> pendingAdds = new ArrayList<String>();
	private ArrayList<String> pendingDeletes = new ArrayList<String>();
	private CloudService.JobState jobState = new JobState();
	/**
	 * Used only as the workData token of the timeout message, so removeWork(progressLock) cancels
	 * that timer without touching other queued work.
	 */
	private final Object progressLock = new Object();
	/**
	 * Called by CloudBackupBase while a task runs. Returning false once a stop has been requested is
	 * how a running task learns of the stop.
	 */
	private CloudBackupBase.UploadCallback progressListener = new CloudBackupBase.UploadCallback() {
		@Override
		public boolean onFileSynced(boolean isFinal, int endType, int taskType, long taskId, String taskFileName, 
				                    long fileSize,
				                    String cloudId, long completedSize, int unusedCode, String newFileName) {

			// For example, 250 of 1000 bytes gives 25; a fileSize of 0 or less leaves the bar at 0
			// and avoids dividing by zero.
			int percent = 0;
			if (fileSize > 0) {
				percent = (int)((completedSize*100)/fileSize);
			}
			showProgressNotification(endType, taskType, taskFileName, percent);
			// Each callback restarts the timeout; if no further callback arrives within
			// getVersion() * 1000 ms, ACTION_DELETE stops the sync and disconnects.
			removeWork(progressLock);
			if (isFinal == false) {
				postWork(CMD_STOP, ACTION_DELETE, progressLock, CloudBackupBase.getInstance().getVersion() * 1000);
			}
			else {
				// The final callback clears running before ACTION_PROGRESS is posted, so
				// processTaskEvent and the next processNext see the service as idle.
				running = false;
				jobState.endType = endType;
				jobState.taskType = taskType;
				jobState.taskId = taskId;
				jobState.fileName = taskFileName;
				jobState.fileSize = fileSize;
				jobState.cloudId = cloudId;
				jobState.completedSize = completedSize;
				jobState.unusedCode = unusedCode;
				jobState.newFileName = newFileName;
				postWork(CMD_STOP, ACTION_PROGRESS, null, 50);
			}
			// Returning false asks the task to stop.
			return (stopRequested == false);
		}
	};
	/**
	 * Returns false when no instance exists, and otherwise whether it is in the foreground.
	 */
	public static boolean quitWorkerIfIdle() {
		CloudService cloudService = stopWorker();
		if (cloudService != null) {
			return cloudService.isForeground();
		}
		else {
			return false;
		}
	}
	/**
	 * Stays true while an instance exists and either no stop has been recorded or a task is still
	 * running; CloudStopSyncActivity polls it until it turns false.
	 */
	public static boolean stopIfUnused() {
		CloudService cloudService = stopWorker();
		if (cloudService != null) {
			return (cloudService.stopRequested == false) || cloudService.isBusy();
		}
		return false;
	}
	private boolean isBusy() {
		return this.running;
	}
	/**
	 * Sends the stop through the work queue as a KIND_STOP intent, so it runs on the worker after
	 * messages already queued; without an instance nothing happens.
	 */
	public static void requestStop() {
		CloudService cloudService = stopWorker();
		if (cloudService != null) {
			Context context = BBApplication.getAppContext();
			Intent intent = new Intent(context, CloudService.class);
			intent.putExtra("com.zenrilin.recorder.bbintentservice_msg_delay", 50);
			intent.putExtra(CMD_EXTRA_KEY, KIND_STOP);
			cloudService.postWork(CMD_START, 0, intent, 50);
		}
	}
	/**
	 * When idle, the service finishes at once; when a task is running, it gets false from the next
	 * callback, and the processNext(false) posted after its final event finishes the service.
	 */
	private void markStopRequested() {
		this.stopRequested = true;
		if (this.isBusy() == false) {
			this.postWork(CMD_STOP, ACTION_FINISH, null, 50);
		}
	}
	/**
	 * Skips syncFiles when both lists are empty, and clears them afterwards so that later calls do
	 * not apply the same names twice.
	 */
	private void flushPending() {
		if (pendingAdds.size() > 0 || pendingDeletes.size() > 0) {
			syncFiles(pendingAdds, pendingDeletes);
			pendingAdds.clear();
			pendingDeletes.clear();
		}
	}
	private static void setInstance(CloudService instance) {
		synchronized (INSTANCE_LOCK) {
			CloudService.instance = instance;
		}
	}
	/**
	 * Starts only when the network is allowed, the backend is ready and getRemoteCount() is above
	 * 0; a live instance gets the command queued, otherwise the service is started with the same
	 * intent.
	 */
	public static void startSync(boolean showToast) {
		if (CloudBackupBase.isNetworkAllowed() && CloudBackupBase.isReady()) {
			if (CloudBackupBase.getRemoteCount() > 0) {
				Context context = BBApplication.getAppContext();
				Intent intent = new Intent(context, CloudService.class);
				intent.putExtra("com.zenrilin.recorder.bbintentservice_msg_delay", 50);
				intent.putExtra(CMD_EXTRA_KEY, KIND_COMMAND);
				CloudService cloudService = stopWorker();
				if (cloudService != null) {
					cloudService.postWork(CMD_START, 0, intent, 50);
				}
				else {
					DeviceInfo.startRecordingService(intent);
				}
				if (showToast == true) {
					BBApplication.showToast(R.string.cloud_initsync_started, Toast.LENGTH_SHORT);
				}
			}
		}
	}
	/**
	 * Starts at most one job per call, and only when no job is running; every path ends by posting
	 * either the next step or ACTION_FINISH.
	 */
	private void processNext(boolean showNotification) {
		if (running == false) {
			if (showNotification == true) {
				// Only a user-started run (showNotification true) takes the wake lock, which
				// ACTION_DELETE and ACTION_FINISH release.
				BBApplication.acquireWakeLock(this.getServiceKind());
			}
			removeWork(progressLock);
			postWork(CMD_STOP, ACTION_DELETE, progressLock, 
					CloudBackupBase.getInstance().getVersion() * 1000);
			// Parsed as (stopRequested && !showNotification) || no network, so a new start command
			// overrides an earlier stop but a missing network always finishes.
			if (stopRequested && showNotification != true || CloudBackupBase.isNetworkAllowed() == false) {
				postWork(CMD_STOP, ACTION_FINISH, null, 50);
				return;
			}
			// A start command gets past the check above and clears any earlier stop request here.
			stopRequested = false;
			boolean found = false;
			disableKeepAlive();
			// Rows are read in _id order and only the first row is used, so jobs run in the order
			// they were queued.
			Cursor cursor = jobTable.query3(null, null, "_id ASC");
			if (cursor != null) {
				int idIndex = cursor.getColumnIndex("_id");
				int taskTypeIndex = cursor.getColumnIndex("TaskType");
				int fileNameIndex = cursor.getColumnIndex("FileName");
				int fileSizeIndex = cursor.getColumnIndex("FileSize");
				int lastSessionIdIndex = cursor.getColumnIndex("LastSessionId");
				int completedSizeIndex = cursor.getColumnIndex("CompletedSize");
				int newFileNameIndex = cursor.getColumnIndex("NewFileName");
				int cloudIDIndex = cursor.getColumnIndex("CloudID");
				int recordTimeIndex = cursor.getColumnIndex("RecordTime");
				int txtFileIndex = cursor.getColumnIndex("IsTxtFile");
				if (cursor.moveToFirst()) {
					// Jobs are not started while recording, during a call or while a clip is being
					// saved.
					if (RecordReceiver.isRecording() == false 
							&& RecordService.isCallActive() == false
							&& ConfirmSaveClipActivity.isSaveThreadAlive() == false) {
						long id = cursor.getLong(idIndex);
						int taskType = cursor.getInt(taskTypeIndex);
						String fileName = cursor.getString(fileNameIndex);
						long fileSize = cursor.getLong(fileSizeIndex);
						String lastSesionId = cursor.getString(lastSessionIdIndex);
						long completedSize = cursor.getLong(completedSizeIndex);
						String newFileName = cursor.getString(newFileNameIndex);
						String cloudId = cursor.getString(cloudIDIndex);
						long recordTime = cursor.getLong(recordTimeIndex);
						boolean txtFile = (cursor.getInt(txtFileIndex) == 1);
						// Status 0 and percent 0 show the task as just started, before any
						// callback.
						this.showProgressNotification(0, taskType, fileName, 0);
						switch (taskType) {
						case 1: // upload
							running = true;
							CloudBackupBase.getInstance().uploadClip(this.progressListener, 
									id, fileName, lastSesionId, completedSize);
							break;
						case 2: // download
							running = true;
							CloudBackupBase.getInstance().downloadClip(this.progressListener, 
									id, fileName, cloudId, fileSize);
							break;
						// When a row has no cloud id, the id is looked up from the record time and
						// the text-file flag.
						case 3:
							running = true;
							if (cloudId == null || cloudId.length() == 0) {
								cloudId = CloudBackupBase.getCloudIdByTime(recordTime, txtFile);
							}
							CloudBackupBase.getInstance().renameRemoteClip(this.progressListener, 
									id, fileName, cloudId, newFileName);
							break;
						case 4: // delete
							running = true;
							if (cloudId == null || cloudId.length() == 0) {
								cloudId = CloudBackupBase.getCloudIdByTime(recordTime, txtFile);
							}
							CloudBackupBase.getInstance().deleteRemoteClip(this.progressListener, 
									id, fileName, cloudId);
							break;
						// No CloudBackupBase call is made, so no callback will post the next step;
						// this case posts ACTION_START itself.
						case 5: // local delete, no cloud call
							if (ClipFile.isAudioFileName(fileName)) {
								this.pendingDeletes.add(fileName);
							}
							FileManager.getClipLocation().deleteFile(fileName);
							CloudBackupBase.lookupStatus(id);
							CloudService.logSyncEvent(
									CloudBackupBase.getInstance().getDriveType(), 
									false, fileName, 0, 1, 
									taskType, id, fileSize, 0);
							postWork(CMD_STOP, ACTION_START, null, 50);
							break;
						// Unknown task types get lookupStatus and are skipped, so the loop moves
						// on to the next row.
						default:
							CloudBackupBase.lookupStatus(id);
							postWork(CMD_STOP, ACTION_START, null, 50);
							break;
						}
					}
					else {
						// The blocked job is tried again after 3000 ms instead of finishing the
						// service.
						postWork(CMD_STOP, ACTION_START, null, 3000);
					}
					// Set even when the job was deferred, so a deferred job keeps the service
					// alive.
					found = true;
				}
				cursor.close();
			}
			// With an empty table or a null cursor, the service finishes.
			if (found == false) {
				postWork(CMD_STOP, ACTION_FINISH, null, 50);
			}
		}
	}
	/**
	 * Returns the current instance, or null when no service is alive.
	 */
	private static CloudService stopWorker() {
		synchronized (INSTANCE_LOCK) {
			return CloudService.instance;
		}
	}
	@Override
	public void onCreate() {
		RecordLog.logStarred("71");
		super.onCreate();
		CloudService.setInstance(this);
		RecordLog.logHashed("71");
	}
	@Override
	public void onDestroy() {
		RecordLog.logStarred("72");
		// Any task still running gets false from its next callback.
		this.stopRequested = true;
		this.stopForegroundService();
		BBApplication.releaseWakeLockReason(this.getServiceKind());
		// A job that started this sync is finished with it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			CloudJobService.shutdown();
		}
		super.onDestroy();
		CloudService.setInstance(null);
		RecordLog.logHashed("72");
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Outside the foreground state, the notifications are refreshed after each start command.
		int result = super.onStartCommand(intent, flags, startId);
		if (this.isForeground() == false) {
			NotificationActivity.refreshNotifications(1);
		}
		return result;
	}
	@Override
	protected int getServiceKind() {
		return 1;
	}
	@Override
	protected boolean shouldStop() {
		// Returns false for every input.
		return false;
	}
	// Leaves the foreground state without refreshing the notifications.
	protected void startWorker() {
		super.stopForegroundService();
	}
	@Override
	protected void postWork(int workType, int workCode, Object workData, long delayMillis) {
		if (this.isStopping() == false) {
			super.postWork(workType, workCode, workData, delayMillis);
		}
		else {
			this.flushPending();
			this.stopForegroundService();
			BBApplication.releaseWakeLockReason(this.getServiceKind());
		}
	}
	/**
	 * Shows the given notification with id 3, the same id that showProgressNotification uses, so
	 * each replaces the other; nothing happens without an instance.
	 */
	public static void postNotification(Notification notification) {
		CloudService cloudService = stopWorker();
		if (cloudService != null) {
			cloudService.startWorker();
			cloudService.showForeground(3, notification);
		}
	}
	@Override
	protected void stopForegroundService() {
		super.stopForegroundService();
		NotificationActivity.refreshNotifications(0);
	}
	/**
	 * Writes one line per finished job to the hardware log; the file name is shortened to a
	 * prefix, the extracted date and its last four characters.
	 */
	public static void logSyncEvent(int cloudDrive, boolean stopForWL, String fileName, 
			                        int errNo, int taskEndType, int taskType, long jobId,
			                        long fileSize, long completedSize) {
		StringBuilder dateBuilder = new StringBuilder(24);
		ClipFile.extractDateFromName(fileName, dateBuilder);
		String dateString = dateBuilder.toString();
		// "M" marks a voice memo audio or note file, "C" everything else.
		String prefix = (ClipFile.isVoiceMemoAudio(fileName) || ClipFile.isVoiceMemoNoteFile(fileName)) ? "M" : "C";
		// A name such as "x.amr" gives ".amr"; names of four characters or fewer are used whole.
		String suffix = (fileName.length() > 4) ? fileName.substring(fileName.length()-4) : fileName;
		String logStr = new StringBuilder()
				.append(prefix).append(dateString).append(suffix)
				.toString();
		String debugMsg = "cloudDrive=" + cloudDrive + " stopForWL=" + stopForWL + " errNo=" + 
				DeviceInfo.padInt(errNo, 2) + " taskEndType=" + taskEndType + " taskType=" + 
				taskType + " taskId=" + DeviceInfo.padLong(jobId, 10) + " fileName=" + 
				logStr;
		// Sizes are logged only for task types 1 and 2.
		if (taskType == 1 || taskType == 2) {
			debugMsg = debugMsg + " fileSize=" + fileSize + " completed=" + completedSize;
		}
		HardwareLogger.writeLog(debugMsg, true);
	}
	/**
	 * Runs on the worker after the final callback; the route table decides whether to record the
	 * result and continue, retry the same row, or finish.
	 */
	private void processTaskEvent(int taskEndType, int taskType, long jobId, String fileName,
			               long fileSize,
			               String cloudId, long completedSize, 
			               int unusedCode, String newFileName) {
		boolean stopForWL = false;
		int result = 1;
		// On Nougat or later with the screen off and no power, a job is scheduled and the service
		// finishes after this event instead of continuing.
		if (BBApplication.isNougatOrLater() && BBApplication.isScreenOn() == false
				&& BBApplication.isPowerConnected() == false) {
			stopForWL = true;
			CloudJobService.scheduleJob(true);
		}
		//   1:DONE  2:RETRY  3:STOP
		for (int i=0; i<ROUTE_TABLE.length; i++) {
			// The first row whose drive type and end type match gives the result; a pair that
			// matches no row stays at 1. For example, drive type 2 with end type 1 gives 2
			// (retry), and end type 32 gives 3 (stop).
			if (ROUTE_TABLE[i][0] == CloudBackupBase.getInstance().getDriveType()
				&& ROUTE_TABLE[i][1] == taskEndType) {
				result = ROUTE_TABLE[i][2];
				break;
			}
		}
		if (result == 1) {
			// Local records change only for end type 0, even though other end types also route to
			// 1.
			if (taskEndType == 0) {
				if (taskType == 1) {
					CloudBackupBase.addCloudRecord(fileName, fileSize, System.currentTimeMillis(), cloudId);
				}
				else if (taskType == 4) {
					CloudBackupBase.deleteRecord(fileName);
				}
				else if (taskType == 3) {
					CloudBackupBase.setProtected(newFileName);
				}
				else if (taskType == 2) {
					if (ClipFile.isAudioFileName(fileName)) {
						// Downloaded audio files are added to the clip table later, when
						// flushPending runs.
						this.pendingAdds.add(fileName);
					}
				}
			}
			// After this the row is not retried; a retry leaves the row as it is, so the next
			// processNext picks it again as the oldest row.
			CloudBackupBase.lookupStatus(jobId);
			postWork(CMD_STOP, stopForWL ? ACTION_FINISH : ACTION_START, null, 50);
		}
		else if (result == 2) {
			// Retry
			postWork(CMD_STOP, stopForWL ? ACTION_FINISH : ACTION_START, null, 50);
		}
		else {
			// Stop
			postWork(CMD_STOP, ACTION_FINISH, null, 50);
		}
		// The logged result is the route result (1, 2 or 3), passed as taskEndType, while the end
		// type is passed as errNo.
		CloudService.logSyncEvent(
				CloudBackupBase.getInstance().getDriveType(), 
				stopForWL, fileName, taskEndType, result, 
				taskType, jobId, fileSize, completedSize);
	}
	@Override
	protected void handleMain(int workType, int workCode, Object workData) {
	}
	@Override
	protected void handleWork(int workType, int workCode, Object workData) {
		DeviceInfo.logDashLine();
		switch (workType) {
		case CMD_START:
			if (workData != null) {
				Intent intent = (Intent) workData;
				int cmdKind = intent.getIntExtra(CMD_EXTRA_KEY, 0);
				switch (cmdKind) {
				case KIND_COMMAND:
					if (isBusy() == false) {
						// The account check runs before any job; if countFiles() is not above 0,
						// startSync runs first and the jobs start only when its status is 0.
						CloudBackupBase.StateCallback listener = new CloudBackupBase.StateCallback() {
							@Override
							public void onAccountChecked(boolean isValid, int version,
									String webLink) {
								// When CloudBackupBase.countFiles() returns 0, a sync runs first,
								// and jobs are processed only if its status is 0.
								if (CloudBackupBase.countFiles() > 0) {
									processNext(true);
								}
								else {
									CloudBackupBase.StatusCallback listener = new CloudBackupBase.StatusCallback() {
										@Override
										public void onStatus(int result) {
											if (result == 0) {
												processNext(true);
											}
											else {
												postWork(CMD_STOP, ACTION_FINISH, null, 50);
											}
										}
									};
									CloudBackupBase.startSync(listener);
								}
							}
						};
						SharedPreferences pref = BBApplication.getPreferences();
						// Defaults to true when the preference was never set.
						boolean wifiOnly = pref.getBoolean("pref_item_backup_using_wifi_only", true);
						CloudBackupBase.getInstance().checkAccount(listener, wifiOnly);
					}
					break;
				case KIND_STOP:
					markStopRequested();
					break;
				}
			}
			break;
		case CMD_STOP:
			switch (workCode) {
			case ACTION_START:
				processNext(false);
				break;
			case ACTION_STOP2:
				markStopRequested();
				break;
			case ACTION_PROGRESS:
				processTaskEvent(jobState.endType, jobState.taskType, jobState.taskId, jobState.fileName, jobState.fileSize, jobState.cloudId, jobState.completedSize, jobState.unusedCode, jobState.newFileName);
				break;
			// Reached when a running task stops sending progress, and also when processNext's
			// timeout is not cancelled in time.
			case ACTION_DELETE:
				markStopRequested();
				CloudBackupBase.getInstance().disconnect();
				stopForegroundService();
				BBApplication.releaseWakeLockReason(this.getServiceKind());
				break;
			// Pending clip changes are flushed before the queues are emptied and the service
			// quits.
			case ACTION_FINISH:
				this.stopRequested = true;
				this.flushPending();
				this.removeMainWork(null);
				this.removeWork(null);
				this.quitService();
				stopForegroundService();
				BBApplication.releaseWakeLockReason(this.getServiceKind());
				break;
			}
			break;
		}
		DeviceInfo.logDoubleLine();
	}
	/**
	 * Only task types 1, 2 and 4 produce a notification; type 1 and 2 show a percentage bar, and
	 * type 4 shows text only.
	 */
	private void showProgressNotification(int status, int taskType, String fileName, int percent) {
		String messageStr = null;
		int maxProgress = 100;
		switch (taskType) {
		case 1:
			messageStr = this.getString(R.string.cloud_task_upload) + " " + fileName;
			break;
		case 2:
			messageStr = this.getString(R.string.cloud_task_download) + " " + fileName;
			break;
		case 4:
			messageStr = this.getString(R.string.cloud_task_delete) + " " + fileName;
			percent = 0;
			// A maximum of 0 with determinate progress shows no bar.
			maxProgress = 0;
			break;
		default:
			percent = 0;
			maxProgress = 0;
			break;
		}
		if (messageStr != null) {
			Intent intent = new Intent(this, CloudStopSyncActivity.class);
			// Tapping the notification opens CloudStopSyncActivity.
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 
					PendingIntent.FLAG_UPDATE_CURRENT);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(
					this, NotificationActivity.getStandbyChannelId());
			builder.setShowWhen(false);
			builder.setSmallIcon(R.mipmap.img_notification_info_cloud);
			if (NotificationActivity.isNougatOrLater() == false) {
				// The app name is set as the title only before Nougat.
				builder.setContentTitle(this.getString(R.string.app_name));
			}
			builder.setContentText(messageStr);
			builder.setContentIntent(null);
			builder.setProgress(maxProgress, percent, false);
			builder.setContentIntent(contentIntent);
			this.showForeground(3, builder.build());
		}
	}
	@SuppressWarnings("deprecation") 
	private static void syncFiles(ArrayList<String> addNames, ArrayList<String> deleteNames) {
		// Change notifications are held back during the loops and sent once as notifyClipChanged
		// at the end.
		SqlProvider.adjustNotifyCounter(false);
		TableAccess.ClipAccess clipQuery = new TableAccess.ClipAccess();
		Uri contentUri = ProviderContract.ClipTable.CONTENT_URI;
		ContentValues contentValues = new ContentValues();
		ClipFile clipFile = new ClipFile();
		MediaMetadataRetriever metaData = new MediaMetadataRetriever();
		for (int i=0; i<addNames.size(); i++) {
			String fileName = addNames.get(i);
			// A light parse of the name, without file or metadata reads, is enough to get the type
			// and time for the lookup.
			if (clipFile.loadFromFileName(fileName, false, false, null)) {
					String foundName = null;
					String selection = "ClipType=? and RecordTime=?";
					String[] selectionArgs = { String.valueOf(clipFile.clipType), String.valueOf(clipFile.recordTime) };
					Cursor cursor = clipQuery.query3(selection, selectionArgs, null);
					if (cursor != null) {
						int clipFileNameIndex = cursor.getColumnIndex("ClipFileName");
						if (cursor.moveToFirst()) {
							foundName = cursor.getString(clipFileNameIndex);
						}
						cursor.close();
					}
					// No existing row, so the file is parsed fully with metadata and the note text
					// and inserted.
					if (foundName == null) {
						if (clipFile.loadFromFileName(fileName, true, true, metaData)) {
							clipFile.clipNote = ClipFile.readNoteText(fileName);
							String displayName = clipFile.contactName;
							// only a missing name or one with "-" is looked up again
							if (displayName == null || displayName.length() == 0 || displayName.contains("-")) {
								Context appContext = BBApplication.getAppContext();
								ContentResolver contentResolver = appContext.getContentResolver();
								displayName = DeviceUtils.resolveContactName(clipFile.phoneNumber, contentResolver);
								if (displayName == null || displayName.length() <= 0) {
									displayName = "";
								}
							}
							else {
								displayName = "";
							}
							// The new contact name gives a new file name, to which the clip is
							// renamed and copied before the row is inserted.
							if (displayName.length() > 0) {
								clipFile.contactName = displayName;
								clipFile.generateFileName();
								ClipFile.renameClipFile(fileName, clipFile.clipFileName);
								ClipFile.copyClipFile(fileName, clipFile.clipFileName);
							}
							ContentValues newContent = clipFile.toContentValues(false);
							BBApplication.getAppContext().getContentResolver().insert(ProviderContract.ClipTable.CONTENT_URI, newContent);
						}
					}
					else if (fileName.equals(foundName) == false) {
						contentValues.clear();
						contentValues.put("ProtectType", clipFile.protectType);
						contentValues.put("ClipFileName", clipFile.clipFileName);
						BBApplication.getAppContext().getContentResolver().update(contentUri, contentValues, selection, selectionArgs);
					}
			}
		}
		// Exceptions from release are ignored.
		try { metaData.release(); } catch (Exception e) { }
		for (int i=0; i<deleteNames.size(); i++) {
			String fileName = deleteNames.get(i);
			// A name that cannot be parsed is skipped.
			if (clipFile.loadFromFileName(fileName, false, false, null)) {
				clipQuery.deleteByTypeAndTime(clipFile.clipType, clipFile.recordTime);
			}
		}
		SqlProvider.adjustNotifyCounter(true);
		SqlProvider.notifyClipChanged();
	}
}
