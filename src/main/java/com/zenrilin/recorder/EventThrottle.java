package com.zenrilin.recorder;

/**
 * Time stamps of the user and restart events. MANUALLY_CONTROL and RESTART_RECORDING are acted on
 * only when the matching event was marked moments before, so a stale or foreign intent is dropped.
 */
public class EventThrottle {
    /** How long a marked event stays recent. */
    private static final long RECENT_WINDOW_MS = RecordButton.DOUBLE_TAP_WINDOW_MS;

    private static volatile long firstEventTime = 0;
    private static volatile long secondEventTime = 0;
    private static volatile long thirdEventTime = 0;
    private static volatile long fourthEventTime = 0;

    /** The record button or the widget asked for a manual start or stop. */
    public static void markFirstEvent() {
        firstEventTime = System.currentTimeMillis();
    }

    public static boolean hasRecentFirstEvent() {
        return isRecent(firstEventTime);
    }

    public static boolean hasRecentSecondEvent() {
        return isRecent(secondEventTime);
    }

    /** A manual start inside a tracked call. */
    public static void markThirdEvent() {
        thirdEventTime = System.currentTimeMillis();
    }

    /** An automatic start after a restart. */
    public static void markFourthEvent() {
        fourthEventTime = System.currentTimeMillis();
    }

    private static boolean isRecent(long time) {
        long age = System.currentTimeMillis() - time;
        return time > 0 && age >= 0 && age <= RECENT_WINDOW_MS;
    }
}
