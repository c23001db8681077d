package com.zenrilin.recorder;

/**
 * The answer-detection log for devices where the app cannot read logcat itself: the log runs in
 * a root shell (server mode) or a plain one, for at most timeoutMs, and stops at hang-up.
 */
public class LogcatController {
    /** Marks the start of an event block in the app's log. */
    public static void logStart(long eventTime) {
        RecordLog.logInfo(RecordLog.START_MARKER + eventTime);
    }

    public static void startRadioLog(boolean serverMode, int timeoutMs) {
        String logcat = "logcat -v time -b radio -b main -b system";
        LogcatHelper.follow(serverMode ? RootServer.suCommand(logcat) : new String[] {"sh", "-c", logcat}, timeoutMs);
    }

    public static void stopRadioLog(boolean serverMode, boolean callEnded) {
        LogcatHelper.restartLogcat();
    }
}
