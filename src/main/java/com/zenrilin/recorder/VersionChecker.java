/*
 * Decides on a background thread whether to send a request to a remote endpoint. It uses
 * minute-based timestamps that RecordService persists as "lastCheck,lastAttempt". performCheck
 * loads device and license state into static fields, tests time gaps and other conditions, then
 * posts the request. The callback stores the server's latest version, updates the timestamps, and
 * either saves them or hands off to scheduleRetry. checkInProgress stays true from posting until
 * the times are saved or a retry task completes on the main handler.
 */
package com.zenrilin.recorder;

import app.net.http.WebRequest;

public class VersionChecker {

  /**
   * Times are whole minutes since the epoch; the constants below give gaps of 120 minutes, 2880
   * minutes (two days) and 7200 minutes (five days).
   */
  public static final int MILLIS_PER_MINUTE = 60000;

  private static final int MINUTES_PER_HOUR      =       60;
  private static final int MINUTES_PER_DAY       = 60 * 24;

  private static final int MINUTES_IN_TWO_HOURS  =       2* 60;
  private static final int MINUTES_IN_TWO_DAYS   = 2 * 60 * 24;
  private static final int MINUTES_IN_FIVE_DAYS  = 5 * 60 * 24;

  private static final String PREF_KEY_PREFIX = "pref_item_chkregstate_urpr";

  private static final int STATE_CURRENT  = 0;
  private static final int STATE_OUTDATED = 1;
  private static final int STATE_UNKNOWN  = 2;

  private static int latestVersionCode;
  private static String versionPrefKey;
  /**
   * Filled by performCheck and read later by the asynchronous callback, so they hold the values
   * from the most recent call.
   */
  private static volatile boolean versionNoticeShown = false;

  private static volatile boolean serviceRunning = false;
  private static volatile String deviceId = "", deviceToken = "";
  private static volatile int currentMinute  = 0;
  private static volatile int lastCheckMinute   = 0;
  private static volatile int lastAttemptMinute = 0;

  private static volatile boolean checkInProgress = false;

  /**
   * Runs on the main handler after delayMs. While RecordService reports an active call, the task
   * reposts itself every 1000 ms (60000 / 60). Otherwise it calls activateWithCode with the
   * current deviceId and clears checkInProgress.
   */
  private static void scheduleRetry(int delayMs) {
    Runnable task = new Runnable() {
      @Override
      public void run() {
        if (RecordService.isCallActive()) {
          scheduleRetry(MILLIS_PER_MINUTE / 60);
        } else {
          AboutActivity.activateWithCode(deviceId);
          checkInProgress = false;
        }
      }
    };
    BBApplication.getMainHandler().postDelayed(task, delayMs);
  }

  /**
   * Synchronized, so overlapping checks run one at a time. A user-initiated call returns at once
   * while a request is outstanding, but a background call goes on.
   */
  private static synchronized void performCheck(final boolean userInitiated, final boolean requireNetwork) {
    if (checkInProgress && userInitiated) {
      return;
    }
    latestVersionCode = DeviceUtils.getVersionCode();
    // Includes the version code, so the stored flag starts false again for each new version.
    versionPrefKey = PREF_KEY_PREFIX + "_v" + latestVersionCode;
    versionNoticeShown = BBApplication.getPreferences().getBoolean(versionPrefKey, false);
    serviceRunning = RecordService.isAutoRecordCallsEnabled();
    if (!serviceRunning) {
      deviceId = ImeiManager.getImei(0);
    } else {
      deviceId = RecordService.getLicenseString();
      deviceToken = AboutActivity.splitLicenseInfo(deviceId)[1];
    }
    currentMinute = (int) (System.currentTimeMillis() / MILLIS_PER_MINUTE);
    // stored as "lastCheckMinute,lastAttemptMinute"
    String statePrefix = RecordService.getCheckTimes();
    // Only the first comma is used. A string with no comma leaves both times unchanged, and a
    // parse failure leaves that field and the ones after it unchanged. For example,
    // "28000000,28000100" gives lastCheckMinute 28000000 and lastAttemptMinute 28000100.
    for (int c = 0; c < statePrefix.length(); c++) {
      if (statePrefix.charAt(c) != ',') {
        continue;
      }
      try {
        lastCheckMinute = Integer.parseInt(statePrefix.substring(0, c));
        lastAttemptMinute = Integer.parseInt(statePrefix.substring(c + 1));
      } catch (Exception ex) {}
      break;
    }
    // With the service enabled but network permission or online checking off, no request is sent
    // and the retry path runs at once. Otherwise a request requires two days since the last check
    // and two hours since the last attempt, or a clock earlier than either. For example, lastCheck
    // 1000, lastAttempt 3000 and current 4000 pass, since 3000 >= 2880 and 1000 >= 120.
    if (serviceRunning && (!DeviceUtils.hasNetworkPermissions() || !RecordService.isOnlineCheckEnabled())) {
      scheduleRetry(0);
    } else if ((currentMinute - lastCheckMinute >= MINUTES_IN_TWO_DAYS || currentMinute < lastCheckMinute) &&
          (currentMinute - lastAttemptMinute >= MINUTES_IN_TWO_HOURS || currentMinute < lastAttemptMinute) &&
          (!DeviceUtils.isGooglePlayBuild() || serviceRunning || !versionNoticeShown) &&
          !deviceId.equals("000000000000000") &&
          (!requireNetwork || DeviceUtils.isNetworkConnected(-1) || RecordService.isPlayStoreReachable())) {
      WebRequest.ResultListener callback = new WebRequest.ResultListener() {
        @Override
        public void onResult(int requestId, int statusCode,
            boolean success, String responseBody, int errorCode) {
          // shouldUpdate false skips all bookkeeping. checkFailed leaves lastCheckMinute alone
          // unless the five-day rule applies. shouldRetry sends the outcome to scheduleRetry
          // instead of saving the times.
          boolean shouldUpdate = true;
          boolean checkFailed = true;
          boolean shouldRetry = false;
          if (success) {
            if (responseBody != null) {
              int latestServerVersion = RecordService.parseVersionCode(responseBody);
              BBApplication.getPreferences().edit().putInt("pref_item_server_latest_version", latestServerVersion).apply();
            }
            if (!serviceRunning) {
              BBApplication.getPreferences().edit().putBoolean(versionPrefKey, true).apply();
              checkFailed = false;
            } else {
              // Result 1 counts as success and also takes the retry path, and 2 counts as plain
              // success. Any other value, including 0 when deviceId or the body is null, is a
              // failure.
              int result = 0;
              if (deviceId != null && responseBody != null) {
                result = RecordService.verifyLicenseResponse(deviceId, statusCode, responseBody);
              }
              if (result == 1) {
                checkFailed = false;
                shouldRetry = true;
              } else if (result == 2) {
                checkFailed = false;
              }
            }
          } else if (userInitiated) {
            // A failed user-initiated request starts a background check instead, leaving the times
            // and checkInProgress untouched here.
            checkInBackground(false, false);
            shouldUpdate = false;
          }
          synchronized (VersionChecker.class) {
            if (shouldUpdate) {
              if (checkFailed) {
                // After a failure with the service on, the check time still advances and the retry
                // path runs when the clock went backwards, or when at least 7200 minutes passed
                // and an attempt came after the last check. For example, lastCheck 0, lastAttempt
                // 100 and current 7200 set lastCheckMinute to 7200.
                if (serviceRunning && (currentMinute < lastCheckMinute ||
                    ((currentMinute - lastCheckMinute) >= MINUTES_IN_FIVE_DAYS && lastAttemptMinute > lastCheckMinute))) {
                  lastCheckMinute   = currentMinute;
                  shouldRetry = true;
                }
              } else {
                lastCheckMinute = currentMinute;
              }
              // Every handled response records the attempt time, which holds off the next request
              // for two hours.
              lastAttemptMinute = currentMinute;
              if (shouldRetry) {
                scheduleRetry(0);
              } else {
                RecordService.saveCheckTimes(lastCheckMinute, lastAttemptMinute);
                checkInProgress = false;
              }
            }
          }
        }
      };
      checkInProgress = true;
      // A random delay of 0 to 9999 ms is sent both in the post parameters and to WebRequest.post.
      int delayMs = (int)(Math.random() * 10000.0);
      String imei = (serviceRunning ? deviceId : "111111111111111");
      String postData = AboutActivity.buildInstallParams(imei, deviceToken, latestVersionCode, delayMs);
      String targetUrl = (userInitiated ?
          "https://www.vendor.example/android/ppmob/ver.php" :
          "https://check.vendor.example/android/ppmob/pver.php");
      // User-initiated checks use a different endpoint than background ones and are the only ones
      // sent with this flag false.
      boolean rejectRedirectsLocked = userInitiated ? false : true;
      WebRequest.post(targetUrl,
          rejectRedirectsLocked, AboutActivity.loadRawText(), postData, 0, delayMs, callback, false);
    }
  }

  /**
   * Runs performCheck on a new thread at medium priority, so the caller never waits on the
   * synchronized check or the request setup.
   */
  public static void checkInBackground(final boolean userInitiated, final boolean requireNetwork) {
    Runnable task = new Runnable() {
      @Override
      public void run() {
        DeviceUtils.setMediumPriority();
        performCheck(userInitiated, requireNetwork);
      }
    };
    new Thread(task).start();
  }
}
