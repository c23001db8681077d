package com.zenrilin.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/**
 * Device facts the other parts read: permission status, storage folders, build channel and
 * version, contact names and opening a web page.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    private static final String[] REQUIRED = {
            Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.FOREGROUND_SERVICE, Manifest.permission.PROCESS_OUTGOING_CALLS,
            Manifest.permission.READ_CALL_LOG };
    private static final String WIDGET_CLICK = "com.zenrilin.recorder.RECORD_BUTTON_WIDGET_CLICK";
    private static final String URL = "https://www.vendor.example/android/faq.html";

    /** One storage root for the whole run: HardwareLogger keeps its log path in a static. */
    private static File storage;
    private Application app;

    /** The platform's contacts provider, answering PhoneLookup for one number. */
    public static class Contacts extends QueryOnlyProvider {

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(projection);
            if (uri.toString().startsWith(ContactsContract.PhoneLookup.CONTENT_FILTER_URI.toString())
                    && "5551234".equals(uri.getLastPathSegment())) {
                c.addRow(new Object[] {"Alice"});
            }
            return c;
        }
    }

    @Before
    public void setUp() throws Exception {
        if (storage == null) {
            ShadowEnvironment.setExternalStorageDirectory(Files.createTempDirectory("device"));
            // An earlier test class may have fixed the log path already: use the root it names.
            Field path = HardwareLogger.class.getDeclaredField("LOG_FILE_PATH");
            path.setAccessible(true);
            storage = new File((String) path.get(null)).getParentFile().getParentFile().getParentFile();
        }
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        app = RuntimeEnvironment.getApplication();
        BBApplication.getPreferences().edit().clear().putInt("pref_item_disclaimer", 1).commit();
        HardwareLogger.deleteLogFile();
        // The app's connectivity service outlives a test too: start each test online.
        shadowOf(connectivity()).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        resetStatics();
    }

    /** The save prompt's queues, the widget's press state and the recorder's prefs are statics
     *  that outlive a test class: clear them before and after. */
    @After
    public void resetStatics() throws Exception {
        ClipScreensTest.resetPrompt();
        field(Class.forName("com.zenrilin.recorder.RecordButtonWidgetProvider$WidgetPrefs"), "loaded").setBoolean(null, false);
        field(Class.forName("com.zenrilin.recorder.RecordReceiver$RecordPrefs"), "loaded").setBoolean(null, false);
    }

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) BBApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private String read(File f) throws Exception {
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
    }

    private String raw(int id) {
        try (InputStream in = app.getResources().openRawResource(id); Scanner s = new Scanner(in)) {
            return s.next();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The screens that open pages pass themselves. */
    private static android.app.Activity screen() {
        return Robolectric.buildActivity(android.app.Activity.class).setup().get();
    }

    private void grantNetwork() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET);
        DeviceUtils.refreshPermissionStatus(true);
    }

    // ---- Permission status: launcher, RecordReceiver and the widget ----

    @Test
    public void permissionStatusFollowsTheGrants() throws Exception {
        shadowOf(app).grantPermissions(REQUIRED);
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowSettings.setCanDrawOverlays(true);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertFalse(launcher.isFinishing());

        // Without a required grant the receiver logs what is missing, and the widget ignores presses.
        new RecordReceiver().onReceive(app, new Intent());
        File log = new File(DeviceUtils.getLogDir(), "hardware_lg.sta");
        for (int i = 0; i < 100 && !read(log).contains(Manifest.permission.RECORD_AUDIO); i++) {
            Thread.sleep(50);
        }
        assertTrue(read(log).contains(Manifest.permission.RECORD_AUDIO));
        assertFalse(read(log).contains(Manifest.permission.READ_PHONE_STATE));
        RecordButtonWidgetProvider widget = new RecordButtonWidgetProvider();
        widget.onReceive(app, new Intent(WIDGET_CLICK));
        assertNull(ShadowToast.getLatestToast());

        // The user grants it from the launcher, which re-reads the status: everyone sees it.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        launcher.onRequestPermissionsResult(1, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(launcher.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        widget.onReceive(app, new Intent(WIDGET_CLICK));
        assertEquals(app.getString(R.string.toast_press_again_to_record_call), ShadowToast.getTextOfLatestToast());
        assertTrue(DeviceUtils.areAllRequiredGranted(false));
    }

    @Test
    public void lowRamDeviceNeedsNoOverlayForTheInCallButton() throws Exception {
        shadowOf(app).grantPermissions(REQUIRED);
        ShadowSettings.setCanDrawOverlays(false);
        ActivityManager am = (ActivityManager) BBApplication.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        try {
            shadowOf(am).setIsLowRamDevice(true);
            assertFalse(SettingsActivity.isInCallButtonShown());
            LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
            assertTrue(launcher.isFinishing());
            assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            shadowOf(am).setIsLowRamDevice(false);
            assertTrue(SettingsActivity.isInCallButtonShown());
            assertFalse(Robolectric.buildActivity(LauncherActivity.class).setup().get().isFinishing());
        } finally {
            shadowOf(am).setIsLowRamDevice(false);
        }
    }

    // ---- Storage root, temp and log folders ----

    @Test
    public void storageRootHoldsTheLogAndTempFolders() throws Exception {
        String root = DeviceUtils.getStorageRoot();
        assertEquals(Environment.getExternalStorageDirectory().getPath(), root);
        HardwareLogger.writeLog("storage line", true);
        File logDir = new File(root, "com.zenrilin.recorder/log");
        assertTrue(read(new File(logDir, "hardware_lg.sta")).contains("storage line"));
        // The recording-issue report zips and stages its files in the same folders.
        assertEquals(logDir.getPath(), DeviceInfo.getLogDir());
        assertTrue(DeviceInfo.copyAsset("scripts/process_sysfiles.sh", DeviceInfo.getTempDir(), "process_sysfiles.sh"));
        File tmp = new File(root, "com.zenrilin.recorder/tmp");
        assertTrue(new File(tmp, "process_sysfiles.sh").length() > 0);
        assertEquals(tmp.getPath(), DeviceUtils.getTempDir());
    }

    // ---- Build channel and version text ----

    @Test
    public void channelAndVersionComeFromTheRawResources() throws Exception {
        String versionName = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        // DeviceUtils opens the build number by its fixed id, DeviceInfo by name.
        assertEquals(versionName + "." + raw(R.raw.buildnumber), DeviceUtils.getAppVersion());
        assertEquals(DeviceUtils.getAppVersion(), DeviceInfo.getAppVersion());
        boolean play = raw(R.raw.bir_b).startsWith("2");
        assertEquals(raw(R.raw.bir_b), raw(R.raw.distribute));
        assertEquals(play, DeviceUtils.isGooglePlayBuild());
        assertEquals(play, DeviceInfo.isGooglePlayBuild());
        assertTrue(DeviceUtils.getDeviceInfo().contains("PLATFORM_CHN:" + (play ? "GP" : "ST")));
    }

    // ---- Contact name for a number ----

    @Test
    public void contactLookupRetriesAfterTheLastCodeCharAndNeedsThePermission() {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        DeviceUtils.refreshPermissionStatus(true);
        ContentResolver resolver = app.getContentResolver();
        assertEquals("Alice", DeviceUtils.resolveContactName("*31#5551234", resolver));
        assertEquals("Alice", DeviceUtils.resolveContactName("#31*5551234", resolver));
        assertNull(DeviceUtils.resolveContactName("5551234#", resolver));

        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        DeviceUtils.refreshPermissionStatus(true);
        assertNull(DeviceUtils.resolveContactName("5551234", resolver));
    }

    // ---- Opening a web page ----

    @Test
    public void webPageOpensInTheBrowserOrQueuesTheNoNetworkDialog() {
        grantNetwork();
        assertTrue(DeviceUtils.openUrlInBrowser(screen(), URL));
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(URL, view.getDataString());
        assertEquals("com.android.chrome", view.getPackage());

        shadowOf(connectivity()).setActiveNetworkInfo(null);
        assertFalse(DeviceUtils.openUrlInBrowser(screen(), URL));
        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertEquals(ConfirmSaveClipActivity.class.getName(), prompt.getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
        ConfirmSaveClipActivity dialog = Robolectric.buildActivity(ConfirmSaveClipActivity.class, prompt).setup().get();
        assertEquals(app.getString(R.string.title_unable_to_open_url),
                ((TextView) dialog.findViewById(R.id.textMsg)).getText().toString());
        Button ok = dialog.findViewById(R.id.buttonOk);
        assertEquals(app.getString(R.string.msg_no_network_connection), ok.getText().toString());
        ok.performClick();
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void webPageFallsBackToAnyBrowserAndNeedsNetworkPermissions() {
        grantNetwork();
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "org.example.browser.Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(URL)), browser);
        shadowOf(app).checkActivities(true);
        try {
            // No Chrome here: the page goes to whichever browser takes it.
            assertTrue(DeviceUtils.openUrlInBrowser(screen(), URL));
            Intent view = shadowOf(app).getNextStartedActivity();
            assertEquals(URL, view.getDataString());
            assertNull(view.getPackage());
            assertFalse(DeviceUtils.openUrlInBrowser(screen(), "https://www.vendor.example/other.html"));
        } finally {
            shadowOf(app).checkActivities(false);
        }

        // Connected, but without the network permissions the dialog is queued instead.
        shadowOf(app).denyPermissions(Manifest.permission.INTERNET);
        DeviceUtils.refreshPermissionStatus(true);
        assertFalse(DeviceUtils.openUrlInBrowser(screen(), URL));
        assertEquals(ConfirmSaveClipActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
