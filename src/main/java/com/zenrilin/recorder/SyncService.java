package com.zenrilin.recorder;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import java.util.HashSet;

/**
 * Base of the app's started services (CloudService, MonService through LogcatService): each
 * start intent becomes work of type 1 that a DelayedTaskThread hands to handleWork after the
 * intent's bbintentservice_msg_delay. A service whose shouldStop() is true stops itself once its
 * queue runs empty, unless disableKeepAlive() was called for long running work.
 */
public abstract class SyncService extends Service {
    public static final String EXTRA_MSG_DELAY = "com.zenrilin.recorder.bbintentservice_msg_delay";
    public static final int WORK_INTENT = 1;

    private DelayedTaskThread worker = null;
    private Handler mainHandler = null;
    private final HashSet<Integer> workTypes = new HashSet<>();
    private volatile boolean stopping = false;
    private volatile boolean foreground = false;
    private volatile boolean keepAlive = true;

    protected abstract void handleWork(int type, int arg, Object obj);

    protected abstract void handleMain(int type, int arg, Object obj);

    /** Wake-lock slot and kind: 1 cloud, 2 monitor. */
    protected abstract int getServiceKind();

    /** True when the service stops itself once idle. */
    protected abstract boolean shouldStop();

    @Override
    public void onCreate() {
        super.onCreate();
        BBApplication.initFromContext(this);
        mainHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                handleMain(msg.what, msg.arg1, msg.obj);
            }
        };
        worker = new DelayedTaskThread(getClass().getSimpleName(),
                android.os.Process.THREAD_PRIORITY_BACKGROUND, new DelayedTaskThread.TaskHandler() {
            @Override
            public void handle(ValueHolder work) {
                handleWork(work.typeCode, work.flags, work.payload);
                if (shouldStop() && keepAlive && !hasWork()) {
                    quitService();
                }
            }
        });
        worker.start();
    }

    @Override
    public void onDestroy() {
        stopping = true;
        if (worker != null) {
            worker.quit();
        }
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            postWork(WORK_INTENT, 0, intent, intent.getIntExtra(EXTRA_MSG_DELAY, 0));
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    protected void postWork(int type, int arg, Object obj, long delayMs) {
        ValueHolder work = new ValueHolder();
        work.typeCode = type;
        work.flags = arg;
        work.payload = obj;
        synchronized (workTypes) {
            workTypes.add(type);
        }
        worker.schedule(work, delayMs);
    }

    /** Drops queued work carrying obj, or all queued work for null. */
    protected void removeWork(Object obj) {
        synchronized (workTypes) {
            for (int type : workTypes) {
                worker.cancel(type, obj);
            }
        }
    }

    protected void removeMainWork(Object obj) {
        mainHandler.removeCallbacksAndMessages(obj);
    }

    private boolean hasWork() {
        synchronized (workTypes) {
            for (int type : workTypes) {
                if (worker.hasTask(type)) {
                    return true;
                }
            }
        }
        return false;
    }

    protected void quitService() {
        stopping = true;
        worker.quit();
        stopSelf();
    }

    protected boolean isStopping() {
        return stopping;
    }

    protected boolean isForeground() {
        return foreground;
    }

    protected void showForeground(int id, Notification notification) {
        startForeground(id, notification);
        foreground = true;
    }

    protected void startForegroundService(int id, Notification notification) {
        showForeground(id, notification);
    }

    protected void stopForegroundService() {
        stopForeground(true);
        foreground = false;
    }

    /** Keeps the service up while long work runs outside the queue. */
    protected void disableKeepAlive() {
        keepAlive = false;
    }

    /** Stops the service now unless work is queued. */
    protected void stopIfIdle() {
        if (!hasWork()) {
            quitService();
        }
    }
}
