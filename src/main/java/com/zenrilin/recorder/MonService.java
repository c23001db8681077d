package com.zenrilin.recorder;

import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;

/**
 * Runs the native bbmonserver monitor on one static worker thread per process.
 */
public class MonService extends LogcatService {

  public static final String CMD_EXTRA_KEY = "com.zenrilin.recorder.monservice_cmd";
  public static final int CMD_NONE = 0;
  public static final int CMD_START = 1;
  public static final int CMD_STOP = 2;

  static {
    // Runs when the class loads, before NativeLib loads bbmonserver.
    BBApplication.captureMainProcessId();
    NativeLib.loadLibrary("bbmonserver");
  }

  private static Object jniBBMon(
      int op, Object builder, Object buffer, int start, int size) {
    return NativeLib.jniBBMon(op);
  }


  /**
   * jniBBMon(1) blocks while the monitor runs. When it returns, the flags are reset so a later
   * start can run again.
   */
  private static class MonitorRunnable implements Runnable {
    @Override
    public void run() {
      DeviceUtils.setForegroundPriority();
      jniBBMon(1, null, null, 0, 0);
      running = false;
      monitorThread = null;
    }
  }


  private static Thread monitorThread = null;
  /**
   * volatile because stopWorker polls it from another thread.
   */
  private static volatile boolean running = false;


  private void startWorker() {
    if (!running) {
      running = true;
      disableKeepAlive();
      monitorThread = new Thread(new MonitorRunnable());
      monitorThread.start();
      // A short pause gives the new thread time to start before the next message is handled.
      try {
        Thread.sleep(20L);
      } catch (Exception e) {
      }
    }
  }

  private void stopWorker() {
    if (running) {
      // Asks the native side to stop, then waits with no timeout until the worker clears running.
      jniBBMon(2, null, null, 0, 0);
      while (running) {
        try {
          Thread.sleep(20L);
        } catch (Exception e) {
        }
      }
    }
    stopIfIdle();
  }


  @Override
  protected void handleWork(int msgType, int msgArg, Object msgObj) {
    DeviceUtils.logSeparator();
    // Only type 1 messages carrying an Intent hold commands. Unknown commands are ignored.
    if (msgType == 1 &&
        msgObj != null) {
      Intent intent = (Intent)msgObj;
      int command =
          intent.getIntExtra(CMD_EXTRA_KEY, CMD_NONE);
      switch (command) {
      case CMD_START:
        startWorker();
        break;
      case CMD_STOP:
        stopWorker();
        break;
      default:
        break;
      }
    }
    DeviceUtils.logDoubleSeparator();
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    if (running) {
      jniBBMon(2, null, null, 0, 0);
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    int ret = super.onStartCommand(intent, flags, startId);

    // On Oreo and later, it goes foreground with a standby notification and leaves foreground
    // again after 100 ms.
    if (!isForeground() && DeviceUtils.isOreoOrLater()) {
      NotificationCompat.Builder builder =
          new NotificationCompat.Builder(this,
              NotificationActivity.getStandbyChannelId());
      builder.setShowWhen(false);
      builder.setSmallIcon(R.mipmap.img_notification_indicator_trans);
      if (!NotificationActivity.isNougatOrLater()) {
        builder.setContentTitle(getString(R.string.app_name));
      }
      builder.setContentText(getString(R.string.msg_notifi_standby));
      startForegroundService(5, builder.build());
      Runnable task = new Runnable() {
        @Override
        public void run() {
          stopForegroundService();
        }
      };
      // new Handler() throws on a thread without a Looper. In that case the service stays in the
      // foreground.
      try {
        Handler handler = new Handler();
        handler.postDelayed(task, 100L);
      } catch (Exception e) {
      }
    }

    return ret;
  }

  @Override
  protected void handleMain(int msgType, int msgArg, Object msgObj) {
  }

  @Override
  protected int getServiceKind() {
    return 2;
  }

  @Override
  protected boolean shouldStop() {
    return true;
  }
}
