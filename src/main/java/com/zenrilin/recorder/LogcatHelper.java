package com.zenrilin.recorder;

import android.content.pm.PackageManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Answer detection from the radio and telecom log: a reader follows logcat from the call's time
 * and, on a line that shows the line ACTIVE (the label pairs RecordLog holds), asks RecordReceiver
 * to record. One reader runs at a time.
 */
public class LogcatHelper {
    private static volatile Process process = null;
    private static volatile Thread reader = null;

    /** Reading other apps' log lines needs READ_LOGS from API 16; below it the app reads them. */
    public static boolean isCompatible(boolean legacy) {
        if (legacy) {
            return Build.VERSION.SDK_INT < 16;
        }
        return BBApplication.getAppContext().checkCallingOrSelfPermission(
                "android.permission.READ_LOGS") == PackageManager.PERMISSION_GRANTED;
    }

    public static void startRadioRecording(boolean legacy, long sinceMillis) {
        String since = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(sinceMillis));
        String[] command = legacy
                ? new String[] {"logcat", "-v", "time", "-b", "radio", "-b", "main"}
                : new String[] {"logcat", "-v", "time", "-b", "radio", "-b", "main", "-b", "system", "-T", since};
        follow(command, 0);
    }

    /** Stops the reader; the next call starts a new one. */
    public static void restartLogcat() {
        Process p = process;
        process = null;
        if (p != null) {
            p.destroy();
        }
        Thread t = reader;
        reader = null;
        if (t != null) {
            t.interrupt();
        }
    }

    /** Runs the command and scans its lines until an answer is seen, it ends, or timeoutMs passes. */
    static void follow(final String[] command, final long timeoutMs) {
        restartLogcat();
        final Process p;
        try {
            p = Runtime.getRuntime().exec(command);
        } catch (Exception e) {
            RecordLog.logInfo("-- " + e.getMessage() + " --");
            return;
        }
        process = p;
        final long deadline = timeoutMs > 0 ? System.currentTimeMillis() + timeoutMs : Long.MAX_VALUE;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
                    String line;
                    while (process == p && System.currentTimeMillis() < deadline
                            && (line = in.readLine()) != null) {
                        if (isActiveLine(line)) {
                            RecordReceiver.requestManualRecord(false);
                            break;
                        }
                    }
                } catch (Exception ignored) {
                }
                p.destroy();
                if (process == p) {
                    process = null;
                }
            }
        });
        reader = t;
        t.start();
    }

    static boolean isActiveLine(String line) {
        String[][] labels = {RecordLog.getActiveSetLabels(), RecordLog.getActiveComLabels(),
                RecordLog.getInCallLabels()};
        for (String[] pair : labels) {
            if (line.contains(pair[0]) && line.contains(pair[1])) {
                return true;
            }
        }
        return false;
    }
}
