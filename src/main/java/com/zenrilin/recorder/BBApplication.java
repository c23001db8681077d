/*
 * Application class that holds process-wide state in static fields: the app context wrapped with
 * the selected language, the default preferences, a main-thread handler and lazily fetched system
 * services. It manages one partial wake lock shared by numbered reasons. A reason marks its slot
 * and the lock is taken when conditions allow. The lock is freed when the last slot clears, or on
 * API 24 and later when the screen turns on or power is connected. A broadcast receiver tracks
 * screen and power state, takes or frees the lock, starts a throttled background cloud sync and
 * forwards phone state changes.
 */
package com.zenrilin.recorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Process;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.util.Locale;

import app.base.compat.CompatDelegate;
import lib.support.app.BaseApplication;

public class BBApplication extends BaseApplication {
    public final static int REASON_SCREEN = 0;
    public final static int REASON_POWER = 1;
    public final static int REASON_SERVICE = 2;
    /**
     * Size of the slot array; valid reasons are 0 through 2.
     */
    private final static int REASON_COUNT = 3;
    /**
     * Stays -1 until captureMainProcessId runs, so until then isMainProcess returns false in every
     * process.
     */
    private static int mainPid = -1;
    private static PowerManager.WakeLock wakeLock = null;
    /**
     * Written from the receiver and read elsewhere, hence volatile.
     */
    private static volatile boolean screenOn = false;
    private static volatile boolean powerConnected = false;
    private static long lastCloudSyncTime = 0;
    /**
     * These three flags record whether the handler, preferences and context were made in the main
     * process, so initContexts can replace them when running in another process.
     */
    private static boolean handlerInMainProcess = false;
    private static boolean preferencesInMainProcess = false;
    private static boolean contextInMainProcess = false;
    private static Handler mainHandler = null;
    private static SharedPreferences preferences = null;
    private static Context appContext = null;
    /**
     * One flag per reason; the lock is needed while any flag is true.
     */
    private static boolean[] wakeLockSlots = new boolean[REASON_COUNT];
    private static Locale currentLocale = Locale.getDefault();
    private static Locale defaultLocale = Locale.getDefault();
    private static AudioManager audioManager = null;
    private static PowerManager powerManager = null;
    private static Thread cloudSyncThread = null;
    private static boolean darkThemeEnabled = true;

    // Takes the wake lock again when the screen is off and no power is connected,
    // as long as some reason still needs it.
    private static synchronized void acquireWakeLock() {
        if (wakeLock == null) {
            if (isNougatOrLater() && !isScreenOn() && !isPowerConnected()) {
                // The tag uses the lowest set slot; if no slot is set, no lock is taken.
                int i = 0;
                while (i < REASON_COUNT) {
                    if (wakeLockSlots[i]) {
                        break;
                    }
                    i++;
                }
                if (i < REASON_COUNT) {
                    wakeLock = getPowerManager().newWakeLock(
                            PowerManager.PARTIAL_WAKE_LOCK, "ACMEREC" + i);
                    // The lock is not reference counted, so a single release frees it however many
                    // times acquire was called.
                    wakeLock.setReferenceCounted(false);
                    wakeLock.acquire();
                }
            }
        }
    }

    public static synchronized void acquireWakeLock(int reason) {
        if (reason >= 0 && reason < REASON_COUNT) {
            wakeLockSlots[reason] = true;
            // Before API 24 the lock is always taken. On later versions it is taken only with a
            // live recording session, or with the screen off and no power connected, since &&
            // binds tighter than ||. Example: on API 26 with the screen on and no session, the
            // slot is marked but no lock is taken until the screen turns off.
            if (wakeLock == null && (!isNougatOrLater() || RecordService.isSessionLive()
                    || !isScreenOn() && !isPowerConnected())) {
                wakeLock = getPowerManager().newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        "ACMEREC" + reason);
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire();
            }
        }
    }

    static void handleActiveState() {
        releaseWakeLockIfActive();
    }

    public static void captureMainProcessId() {
        mainPid = Process.myPid();
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static SharedPreferences getPreferences() {
        return preferences;
    }

    public static AudioManager getAudioManager() {
        if (audioManager == null) {
            // Needs appContext, so it must not be called before attachBaseContext has run.
            audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        }
        return audioManager;
    }

    public static Locale getDefaultLocale() {
        return defaultLocale;
    }

    public static Locale getCurrentLocale() {
        return currentLocale;
    }

    public static Handler getMainHandler() {
        return mainHandler;
    }

    public static PowerManager getPowerManager() {
        if (powerManager == null) {
            powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
        }
        return powerManager;
    }

    public static boolean isMainProcess() {
        int pid = Process.myPid();
        // Compares against the pid saved by captureMainProcessId.
        return pid == mainPid;
    }

    // The wake lock is not needed while the screen is on or power is connected.
    private static synchronized void releaseWakeLockIfActive() {
        if (wakeLock != null && isNougatOrLater()) {
            if (isScreenOn() || isPowerConnected()) {
                wakeLock.release();
                wakeLock = null;
            }
        }
    }

    public static synchronized boolean isWakeLockHeld() {
        boolean result = wakeLock != null && wakeLock.isHeld();
        return result;
    }

    public static boolean isScreenOn() {
        return screenOn;
    }

    public static boolean isPowerConnected() {
        return powerConnected;
    }

    public static boolean isNougatOrLater() {
        boolean result = Build.VERSION.SDK_INT >= 24;
        return result;
    }

    public static boolean isOreoCompatible() {
        boolean result = (Build.VERSION.SDK_INT >= 26) && (DeviceUtils.getTargetSdk() >= 26);
        return result;
    }

    private static void scheduleCloudSync() {
        // Runs only when CloudService.stopIfUnused returns false, no earlier sync thread is alive
        // and more than 10 seconds have passed since the last start or finish. Example: a start at
        // 0 s blocks any further start until after 10 s, and the end of the thread resets that
        // time again.
        if (isNougatOrLater() && !CloudService.stopIfUnused()) {
            Thread thread = cloudSyncThread;
            if (thread == null || !thread.isAlive()) {
                long now = System.currentTimeMillis();
                if (now - lastCloudSyncTime > 10 * 1000) {
                    lastCloudSyncTime = now;
                    Runnable runnable = new Runnable() {

                        @Override
                        public void run() {
                            // Clearing the thread and updating the time at the end lets a later
                            // screen-on or power event start a new sync.
                            DeviceUtils.setMediumPriority();
                            CloudService.startSync(false);
                            lastCloudSyncTime = System.currentTimeMillis();
                            cloudSyncThread = null;
                        }
                    };

                    cloudSyncThread = new Thread(runnable);
                    cloudSyncThread.start();
                }
            }
        }
    }

    public static boolean isDarkThemeEnabled() {
        return darkThemeEnabled;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Preferences are read right after this call, so they must be set up first. The dark theme
        // stays on unless the user turned it off.
        initContexts(base, true);
        darkThemeEnabled = preferences.getBoolean("pref_item_use_dark_theme", true);
        if (darkThemeEnabled) {
            appContext.setTheme(R.style.Zenrilin_AppThemeDark);
        } else {
            appContext.setTheme(R.style.Zenrilin_AppThemeLight);
        }
        super.attachBaseContext(appContext);
        CompatDelegate.install(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Stores the new locale, then rewraps the app context so later getAppContext callers get
        // the selected language.
        currentLocale = newConfig.locale;
        super.onConfigurationChanged(newConfig);
        appContext = LocaleHelper.applyLocale(appContext, LanguageManager.getSelectedLanguage());
    }

    @Override
    public void onCreate() {
        try {
            if (com.google.android.play.core.missingsplits.c_2.a(this).b()) {
                // An early return here skips super.onCreate, the slot reset and all receiver
                // registration. Exceptions from the check are ignored and startup goes on.
                return;
            }
        } catch (Exception ex) {
        }

        super.onCreate();
        for (int i = 0; i < REASON_COUNT; i++) {
            wakeLockSlots[i] = false;
        }

        PowerStateReceiver receiver = null;
        // One receiver instance serves all four screen and power actions, which are registered
        // only on API 24 and later.
        if (isNougatOrLater()) {
            receiver = new PowerStateReceiver();
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            registerReceiver(receiver, filter);
            filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            registerReceiver(receiver, filter);
            filter = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
            registerReceiver(receiver, filter);
            filter = new IntentFilter(Intent.ACTION_POWER_DISCONNECTED);
            registerReceiver(receiver, filter);
        }

        // Phone state is watched only when both the device and the target SDK are at 26 or above;
        // the receiver is reused if it already exists.
        if (isOreoCompatible()) {
            if (receiver == null) {
                receiver = new PowerStateReceiver();
            }
            IntentFilter filter = new IntentFilter("android.intent.action.PHONE_STATE");
            registerReceiver(receiver, filter);
        }

        // The process ends itself when DeviceUtils.hasNetworkPermissionsDeclared returns false.
        if (!DeviceUtils.hasNetworkPermissionsDeclared()) {
            Process.killProcess(Process.myPid());
        }
    }

    /**
     * Clears one reason and frees the lock only when no slot is left set; out-of-range reasons are
     * ignored. Example: with slots 0 and 2 set, clearing 0 keeps the lock, and clearing 2 then
     * frees it.
     */
    public static synchronized void releaseWakeLockReason(int reason) {
        if (reason >= 0 && reason < REASON_COUNT) {
            wakeLockSlots[reason] = false;
            if (wakeLock != null) {
                int i = 0;
                while (i < REASON_COUNT) {
                    if (wakeLockSlots[i]) {
                        break;
                    }
                    i++;
                }
                if (i == REASON_COUNT) {
                    wakeLock.release();
                    wakeLock = null;
                }
            }
        }
    }

    /**
     * Each of the three pieces is rebuilt when it is missing, or when it was made in the main
     * process but this process is not the main one. Preferences and context are also rebuilt when
     * attaching from the same kind of process. Calls through initFromContext therefore only fill
     * gaps or replace main-process copies. The handler is created only on the main thread, so it
     * binds to the main looper.
     */
    private static void initContexts(Context base, boolean attaching) {
        boolean isMainProc = isMainProcess();
        if (DeviceUtils.isMainThread() && (mainHandler == null || (handlerInMainProcess && !isMainProc))) {
            mainHandler = new Handler();
            handlerInMainProcess = isMainProc;
        }

        if (preferences == null || (preferencesInMainProcess && !isMainProc)
                || (attaching && preferencesInMainProcess == isMainProc)) {
            preferences = PreferenceManager.getDefaultSharedPreferences(base);
            preferencesInMainProcess = isMainProc;
        }

        if (appContext == null || (contextInMainProcess && !isMainProc)
                || (attaching && contextInMainProcess == isMainProc)) {
            appContext = LocaleHelper.applyLocale(base, LanguageManager.getSelectedLanguage());
            contextInMainProcess = isMainProc;
            // Captures the system default locale together with the context it was built with.
            defaultLocale = Locale.getDefault();
        }
    }

    public static void initFromContext(Context context) {
        initContexts(context.getApplicationContext(), false);
    }

    /**
     * Posting through mainHandler with a 10 ms delay lets these be called from any thread;
     * mainHandler must already exist.
     */
    public static void showToast(final int resId, final int duration) {
        Runnable runner = new Runnable() {

            @Override
            public void run() {
                Toast.makeText(appContext, resId, duration).show();
            }
        };

        mainHandler.postDelayed(runner, 10);
    }

    public static void showToast(final String text, final int duration) {
        Runnable runner = new Runnable() {

            @Override
            public void run() {
                Toast.makeText(appContext, text, duration).show();
            }
        };

        mainHandler.postDelayed(runner, 10);
    }

    private class PowerStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent or a null action is ignored.
            String action = intent == null ? null : intent.getAction();
            if (action == null) {
                return;
            }
            if (action.equals(Intent.ACTION_SCREEN_ON)) {
                screenOn = true;
                // Screen on: the lock is freed unless a recording session is live, and a cloud
                // sync may start.
                if (!RecordService.isSessionLive()) {
                    BBApplication.handleActiveState();
                }
                scheduleCloudSync();
            } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                // Screen off: the lock is taken again if any reason still holds a slot.
                screenOn = false;
                BBApplication.acquireWakeLock();
            } else if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
                powerConnected = true;
                // With a live session the lock stays held even after power is connected.
                if (!RecordService.isSessionLive()) {
                    BBApplication.handleActiveState();
                }
                scheduleCloudSync();
            } else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
                powerConnected = false;
                BBApplication.acquireWakeLock();
            } else if (action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
                // Phone state changes are passed on to RecordReceiver with a delay of 5.
                RecordReceiver.postIntentDelayed(intent, 5L);
            }
        }
    }
}
