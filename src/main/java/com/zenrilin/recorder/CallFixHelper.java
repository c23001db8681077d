package com.zenrilin.recorder;

/**
 * Installs and starts the root recording server (bbrecserver) for the rooted fix and keeps the
 * status line of the last attempt.
 */
public class CallFixHelper {
    private static final String PREF_LAST_STATUS = "pref_item_fix_last_status";
    private static volatile boolean copyFailed = false;

    private static void setLastStatus(String status) {
        BBApplication.getPreferences().edit().putString(PREF_LAST_STATUS, status).apply();
    }

    public static String getLastStatus() {
        return BBApplication.getPreferences().getString(PREF_LAST_STATUS, "");
    }

    public static void clearPrefKey() {
        copyFailed = false;
        BBApplication.getPreferences().edit().remove(PREF_LAST_STATUS).apply();
    }

    public static void resetPreferences() {
        clearPrefKey();
    }

    public static boolean isCopyFailed() {
        return copyFailed;
    }

    /**
     * Needs su; then (re)starts the server and waits up to 2 s for it to answer with a version of
     * at least FixRecordIssueActivity.MIN_SERVER_VERSION.
     */
    public static boolean startServer(boolean restart) {
        copyFailed = false;
        if (!RecordService.hasSuAccess()) {
            setLastStatus("CFH: su denied");
            return false;
        }
        if (restart) {
            RootServer.stop();
        }
        if (!RootServer.start()) {
            copyFailed = true;
            setLastStatus("CFH: " + FixRecordIssueActivity.SERVER_SERVICE_NAME + " not started");
            return false;
        }
        for (int i = 0; i < 20 && !FixRecordIssueActivity.isServerVersionOk(); i++) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }
        }
        boolean ok = FixRecordIssueActivity.isServerVersionOk();
        setLastStatus("CFH: " + FixRecordIssueActivity.SERVER_SERVICE_NAME + (ok ? " started v" : " too old v") + RecordService.getCodecState());
        return ok;
    }

    /** Stops the root recording server. */
    public static void stopRecordService() {
        RootServer.stop();
        setLastStatus("CFH: " + FixRecordIssueActivity.SERVER_SERVICE_NAME + " stopped");
    }
}
