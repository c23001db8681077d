package com.zenrilin.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Root-fix jobs: install (with the su / root-server stand-in), refused during a call and with su
 * denied; uninstall; the fix module status dialog; the recording-issue report by e-mail.
 */
@RunWith(RobolectricTestRunner.class)
public class RootFixTest {
    /** One storage root for the whole run: HardwareLogger keeps its log path in a static. */
    private static File storage;
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        if (storage == null) {
            ShadowEnvironment.setExternalStorageDirectory(java.nio.file.Files.createTempDirectory("rootfix"));
            // An earlier test class may have fixed the log path already: use the root it names.
            Field path = HardwareLogger.class.getDeclaredField("LOG_FILE_PATH");
            path.setAccessible(true);
            storage = new File((String) path.get(null)).getParentFile().getParentFile().getParentFile();
        }
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        app = RuntimeEnvironment.getApplication();
        prefs = BBApplication.getPreferences();
        prefs.edit().clear().putInt("pref_item_disclaimer", 1).commit();
        System.clearProperty("zenrilin.su");
        RootServer.stop();
        setSessionActive(false);
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("zenrilin.su");
        RootServer.stop();
        setSessionActive(false);
    }

    private static void setSessionActive(boolean active) throws Exception {
        Field f = RecordService.class.getDeclaredField("sessionActive");
        f.setAccessible(true);
        f.set(null, active);
    }

    /** Taps OK and waits for the background task's result dialog; returns its message. */
    private String runAndReadDialog(Activity activity) throws Exception {
        activity.findViewById(R.id.buttonOk).performClick();
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowDialog.getLatestDialog() instanceof AlertDialog) break;
            Thread.sleep(50);
        }
        AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("no result dialog", dlg);
        return ((TextView) dlg.findViewById(android.R.id.message)).getText().toString();
    }

    private String moduleZip() {
        return new CallRecordingFixInstaller(DeviceUtils.getStorageRoot(), DeviceUtils.getTempDir()).getModuleDir()
                + File.separator + "CallRecordingFix_Magisk_Install.zip";
    }

    @Test
    public void installStartsServerCopiesModuleAndSetsFixPrefs() throws Exception {
        new File(moduleZip()).delete();
        Activity a = Robolectric.setupActivity(FixRecordIssueActivity.class);
        String msg = runAndReadDialog(a);
        assertEquals(app.getString(R.string.install_rooted_options_ok), msg);
        assertTrue(RootServer.isRunning());
        assertTrue(FixRecordIssueActivity.isServerVersionOk());
        assertTrue(prefs.getBoolean(FixRecordIssueActivity.PREF_SERVER_ENABLED, false));
        assertTrue(prefs.getBoolean("pref_item_fix_change_alsa", false));
        assertFalse(prefs.getBoolean("pref_item_fix_patch_ms", true));
        assertTrue(prefs.getBoolean("pref_just_ins_unins_al", false));
        assertTrue(CallFixHelper.getLastStatus().contains("started"));
        assertTrue(new File(moduleZip()).length() > 0);
        assertTrue(new File(new File(moduleZip()).getParent(), "CallRecordingFix_Magisk_Uninstall.zip").exists());
        assertFalse(FixRecordIssueActivity.fixInProgress);
    }

    @Test
    public void moduleCopiedOnlyWhenAssetIsNewer() throws Exception {
        File zip = new File(moduleZip());
        zip.getParentFile().mkdirs();
        writeModuleZip(zip, "versionCode=9999\n");
        long size = zip.length();
        new CallRecordingFixInstaller(DeviceUtils.getStorageRoot(), DeviceUtils.getTempDir()).installModule(app);
        assertEquals(size, zip.length());
        writeModuleZip(zip, "versionCode=1\n");
        new CallRecordingFixInstaller(DeviceUtils.getStorageRoot(), DeviceUtils.getTempDir()).installModule(app);
        assertEquals(app.getAssets().open("callrecordingfix/" + zip.getName()).available(), zip.length());
    }

    @Test
    public void installRefusedDuringCall() throws Exception {
        setSessionActive(true);
        Activity a = Robolectric.setupActivity(FixRecordIssueActivity.class);
        assertEquals(app.getString(R.string.install_rooted_options_failed_incall), runAndReadDialog(a));
        assertFalse(RootServer.isRunning());
        assertFalse(prefs.getBoolean(FixRecordIssueActivity.PREF_SERVER_ENABLED, false));
    }

    @Test
    public void installWithSuDeniedShowsRootFailure() throws Exception {
        System.setProperty("zenrilin.su", "false");
        Activity a = Robolectric.setupActivity(FixRecordIssueActivity.class);
        String msg = runAndReadDialog(a);
        assertTrue(msg, msg.startsWith("[-3] "));
        assertTrue(msg.contains("Root "));
        assertFalse(RootServer.isRunning());
        assertFalse(prefs.getBoolean(FixRecordIssueActivity.PREF_SERVER_ENABLED, false));
        assertTrue(CallFixHelper.getLastStatus().contains("su denied"));
    }

    @Test
    public void uninstallStopsServerAndClearsFixPrefs() throws Exception {
        assertTrue(CallFixHelper.startServer(true));
        prefs.edit().putBoolean(FixRecordIssueActivity.PREF_SERVER_ENABLED, true)
                .putBoolean("pref_item_fix_change_alsa", true).putBoolean("pref_item_fix_start_input", true).commit();
        Activity a = Robolectric.setupActivity(UnfixRecordIssueActivity.class);
        assertEquals(app.getString(R.string.uninstall_rooted_options_ok), runAndReadDialog(a));
        assertFalse(RootServer.isRunning());
        assertFalse(FixRecordIssueActivity.isServerEnabled());
        assertFalse(prefs.getBoolean("pref_item_fix_change_alsa", true));
        assertFalse(prefs.getBoolean("pref_item_fix_start_input", true));
        assertTrue(prefs.getBoolean("pref_just_ins_unins_al", false));
    }

    private static void writeModuleZip(File zip, String prop) throws Exception {
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        out.putNextEntry(new ZipEntry("module.prop"));
        out.write(("id=callrecordingfix\n" + prop).getBytes());
        out.closeEntry();
        out.close();
    }

    @Test
    public void moduleStatusFromAudioSession() throws Exception {
        File zip = new File(moduleZip());
        zip.getParentFile().mkdirs();
        zip.delete();
        RecordState.initialize();
        assertFalse(RecordState.isReady());
        assertTrue(RecordState.isNoDevice());
        writeModuleZip(zip, "versionCode=2002\nminClientVersion=2000\n");
        RecordState.initialize();
        assertTrue(RecordState.isNoPermission());
        writeModuleZip(zip, "versionCode=1500\n");
        RecordState.initialize();
        assertTrue(RecordState.isStopped());
        assertEquals(0, RecordService.fixModuleStatus);
        writeModuleZip(zip, "versionCode=2002\n");
        RecordState.initialize();
        assertTrue(RecordState.isReady());
        assertEquals(1001, RecordService.fixModuleStatus);
    }

    private void addMailApp() {
        ActivityInfo info = new ActivityInfo();
        info.packageName = "com.example.mail";
        info.name = "com.example.mail.Compose";
        shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        try {
            filter.addDataType("message/rfc822");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new RuntimeException(e);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName(info.packageName, info.name), filter);
    }

    @Test
    public void reportZipsLogsAndOpensMailChooser() throws Exception {
        addMailApp();
        HardwareLogger.writeLog("hardware line", true);
        Activity a = Robolectric.setupActivity(RptRecordIssueActivity.class);
        a.findViewById(R.id.buttonOk).performClick();
        Intent chooser = null;
        for (int i = 0; i < 400 && chooser == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            chooser = shadowOf(a).getNextStartedActivity();
            if (chooser == null) Thread.sleep(50);
        }
        assertNotNull("no chooser", chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        Uri uri = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        File zip = new File(DeviceInfo.getLogDir(), "hardware_logs.zip");
        ZipFile zf = new ZipFile(zip);
        ArrayList<String> names = new ArrayList<String>();
        for (java.util.Enumeration<? extends ZipEntry> e = zf.entries(); e.hasMoreElements(); ) {
            names.add(e.nextElement().getName());
        }
        zf.close();
        assertTrue(names.toString(), names.toString().contains("hardware_lg.sta"));
        assertTrue(names.toString(), names.toString().contains("hardware_al.dat"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void reportWithoutMailAppShowsError() throws Exception {
        Activity a = Robolectric.setupActivity(RptRecordIssueActivity.class);
        String msg = runAndReadDialog(a);
        assertTrue(msg, msg.contains("hardware_logs.zip"));
        assertEquals(app.getString(R.string.msg_email_client_error).substring(0, 10), msg.substring(0, 10));
    }
}
