/*
 * Runs cloud sync as a JobScheduler job that needs charging and a network, which must be unmetered
 * when the Wi-Fi-only preference is on. onStartJob stores the job parameters and starts a
 * CloudService sync, keeping the job open. finishPendingJob marks the job done and is called from
 * shutdown, from onDestroy and before a new job is stored. A static instance field lets shutdown
 * reach the live service, and on Oreo or later a started service shows a standby foreground
 * notification.
 */
package com.zenrilin.recorder;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

// cloud job service implementation
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class CloudJobService extends JobService {

	/**
	 * Set in onCreate and cleared in onDestroy; while it is null, shutdown does nothing.
	 */
	private static volatile CloudJobService instance = null;
	/**
	 * Each scheduleJob call uses the current value and then increments it, so job ids differ
	 * within one process.
	 */
	private static volatile int nextJobId;
	
	/**
	 * -1 means the service is not in the foreground, which is what isForeground checks.
	 */
	private volatile int foregroundId = -1;
	private JobParameters pendingJobParams = null;
	
	/**
	 * Reports the stored job as finished without rescheduling, then clears it. Any exception from
	 * jobFinished is caught, so the field is always cleared.
	 */
	private void finishPendingJob() {
		if (pendingJobParams != null) {
			try {
				jobFinished(pendingJobParams, false);
			} catch (Exception e) { }
			pendingJobParams = null;
		}
	}
	
	public static void shutdown() {
		if (instance != null) {
			instance.finishPendingJob();
		}
		if (instance != null) {
			instance.stopSelf();
		}
	}
	
	protected void showForeground(int notificationId, Notification notification) {
		foregroundId = notificationId;
		startForeground(notificationId, notification);
	}
	
	protected void hideForeground() {
		stopForeground(true);
		foregroundId = -1;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}
	
	@Override
	public void onDestroy() {
		finishPendingJob();
		hideForeground();
		super.onDestroy();
		instance = null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Only when not already in the foreground and on Oreo or later does the service enter the
		// foreground, with notification id 4 on the standby channel. The title is set only below
		// Nougat.
		if (!isForeground() && DeviceUtils.isOreoOrLater()) {
			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NotificationActivity.getStandbyChannelId());
			notificationBuilder.setShowWhen(false);
			notificationBuilder.setSmallIcon(R.mipmap.img_notification_indicator_trans);
			if (!NotificationActivity.isNougatOrLater()) {
				notificationBuilder.setContentTitle(getString(R.string.app_name));
			}
			notificationBuilder.setContentText(getString(R.string.msg_notifi_standby));
			showForeground(4, notificationBuilder.build());
		}
		
		// START_NOT_STICKY means the system does not recreate the service after killing it.
		return START_NOT_STICKY;
	}
	
	@Override
	public boolean onStartJob(JobParameters params) {
		BBApplication.initFromContext(this);
		// Any job still held is finished before the new parameters are stored, so at most one job
		// is pending.
		finishPendingJob();
		pendingJobParams = params;
		CloudService.startSync(false);
		stopSelf();
		// Returning true tells JobScheduler the work goes on; jobFinished is called once the sync
		// ends.
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		// Only the pending job's stop requests a sync stop. Returning false asks JobScheduler not
		// to reschedule it.
		if (params == pendingJobParams) {
			pendingJobParams = null;
			CloudService.requestStop();
			stopSelf();
		}
		return false;
	}
	
	protected boolean isForeground() {
		return (foregroundId != -1 ? true : false);
	}
	
	public static void scheduleJob(boolean cancelExisting) {
		// run the job while charging and when the required network is available
		ComponentName serviceName = new ComponentName(BBApplication.getAppContext(), CloudJobService.class);
		JobInfo.Builder jobBuilder = new JobInfo.Builder(nextJobId ++, serviceName);
		boolean wifiOnly = BBApplication.getPreferences().getBoolean("pref_item_backup_using_wifi_only", true);
		if (wifiOnly) {
			jobBuilder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED);
		} else {
			jobBuilder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
		}
		jobBuilder.setRequiresCharging(true);
		
		// schedule job
		JobScheduler jobScheduler = (JobScheduler)BBApplication.getAppContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
		if (cancelExisting) {
			// With cancelExisting, every job this app has scheduled is cancelled before the new
			// one is added.
			jobScheduler.cancelAll();
		}
		jobScheduler.schedule(jobBuilder.build());
	}
}
