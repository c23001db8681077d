package com.zenrilin.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.drive.DriveStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Cloud backup with Google Drive: the Drive stand-in's folder is a temporary folder; account,
 * folder picker, backup through CloudService, initial sync, stop and the sync triggers.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudGoogleTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    SharedPreferences prefs;
    File drive;
    static long nextStart = 1600000000000L;

    @Before
    public void setUp() throws Exception {
        drive = temp.newFolder("drive");
        System.setProperty(DriveStore.PROPERTY, drive.getPath());
        prefs = BBApplication.getPreferences();
        prefs.edit().clear().putString("pref_item_backup_cloud_drive", "1").putBoolean("pref_item_backup_using_wifi_only", false).commit();
        FileManager.reset();
        assertTrue(FileManager.getClipLocation().prepareDirectory());
    }

    @After
    public void tearDown() {
        if (CloudBackupBase.getInstance() != null) CloudBackupBase.getInstance().disconnect();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            if (condition.call()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** a saved clip file (as the save prompt writes it) of the given size */
    static String newClip(int size) throws Exception {
        ClipFile clip = new ClipFile();
        clip.clipType = 0;
        clip.direction = 0;
        clip.clipFormat = 3;
        clip.phoneNumber = "5551234";
        clip.contactName = "";
        clip.startTime = nextStart;
        nextStart += 60000;
        clip.timeZoneOffset = 0;
        clip.generateFileName();
        FileOutputStream out = new FileOutputStream(new File(FileManager.getClipLocation().path, clip.clipFileName));
        out.write(data(size));
        out.close();
        return clip.clipFileName;
    }

    static byte[] data(int size) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) data[i] = (byte) (i * 31 + i / 256);
        return data;
    }

    /** signs in and makes a backup folder "Backup" through the app's provider */
    String signInWithFolder() {
        // as the account screen leaves it after a connection and an account choice
        prefs.edit().putString("pref_item_google_account_id", "me@example.com").putString("pref_item_google_account_name", "me@example.com")
                .putBoolean("pref_item_google_authorized", true).commit();
        final String[] id = new String[1];
        CloudBackupBase.getInstance().authenticate(null);
        CloudBackupBase.getInstance().createFolder(new CloudBackupBase.ItemCallback() {
            public void onFolderCreated(int status, String newId, int x, String y) {
                assertEquals(0, status);
                id[0] = newId;
            }
        }, "/", "DriveId:root", "Backup");
        prefs.edit().putString("pref_item_google_folder_id", id[0]).putString("pref_item_google_folder_path", "/Backup").commit();
        assertTrue(CloudBackupBase.isReady());
        return id[0];
    }

    /** runs CloudService as the system would after startSync (again while work is queued: with the screen off it ends after each task) */
    static void runSync() throws Exception {
        for (int run = 0; run == 0 || (run < 20 && CloudBackupBase.getRemoteCount() > 0); run++) {
            runService();
        }
    }

    static void runService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CloudService.startSync(false);
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("the sync was started", started);
        final ServiceController<CloudService> service = Robolectric.buildService(CloudService.class, started).create().startCommand(0, 1);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return service.get().isStopping();
            }
        });
        service.destroy();
    }

    /** the text field of a dialog */
    static EditText editIn(android.view.View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText edit = editIn(((android.view.ViewGroup) view).getChildAt(i));
                if (edit != null) return edit;
            }
        }
        return null;
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    int cloudRows() {
        return CloudBackupBase.countFiles();
    }

    @Test
    public void choosingTheAccountStoresIt() {
        prefs.edit().putString("pref_item_google_folder_id", "old").commit();
        ActivityController<CloudAccountGoogleActivity> controller = Robolectric.buildActivity(CloudAccountGoogleActivity.class).setup();
        CloudAccountGoogleActivity activity = controller.get();
        activity.findViewById(R.id.buttonOk).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        org.robolectric.shadows.ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", picker.intent.getAction());
        // the user picks an account in the chooser
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("authAccount", "me@example.com"));
        assertEquals("me@example.com", prefs.getString("pref_item_google_account_id", ""));
        assertEquals("", prefs.getString("pref_item_google_folder_id", "x"));
        assertTrue(prefs.getBoolean("pref_item_google_authorized", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pickingTheFolderBrowsesCreatesAndReturnsIt() throws Exception {
        prefs.edit().putString("pref_item_google_account_id", "me@example.com").commit();
        assertTrue(new File(drive, "Backup").mkdir());
        ActivityController<FolderPickerCloudActivity> controller = Robolectric.buildActivity(FolderPickerCloudActivity.class).setup();
        FolderPickerCloudActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.getListView();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Backup", list.getAdapter().getItem(1));
        shadowOf(list).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getCount());

        // a new folder: an empty name is refused, a name creates it
        for (String name : new String[] {"", "Clips"}) {
            activity.findViewById(R.id.buttonNewFolder).performClick();
            (ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
            CloudGoogleTest.editIn(nameDialog.getWindow().getDecorView()).setText(name);
            nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        String[] made = new File(drive, "Backup").list();
        assertEquals(1, made.length);
        assertEquals("Clips", made[0]);
        assertEquals("Clips", list.getAdapter().getItem(1));

        // up to the root and down again, then OK
        shadowOf(list).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Backup", list.getAdapter().getItem(1));
        shadowOf(list).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.buttonRight).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("/Backup", result.getStringExtra(FolderPickerCloudActivity.RESULT_PATH));
        assertTrue(result.getStringExtra(FolderPickerCloudActivity.RESULT_ID).startsWith("DriveId:"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backupUploadsRenamesUpdatesNotesAndDeletes() throws Exception {
        signInWithFolder();
        File folder = new File(drive, "Backup");
        String clip = newClip(250 * 1024);
        ClipFile.queueBackup(clip);
        ClipFile.saveTranscript(clip, "first note");
        runSync();
        String note = ClipFile.toNoteFileName(clip);
        assertTrue(new File(folder, clip).isFile());
        assertEquals(250 * 1024, new File(folder, clip).length());
        assertEquals("first note", read(new File(folder, note)));
        assertEquals(2, cloudRows());
        assertEquals(0, CloudBackupBase.getRemoteCount());

        // note edit
        ClipFile.saveTranscript(clip, "edited");
        assertEquals("edited", ClipFile.readNoteText(clip));
        runSync();
        assertEquals("edited", read(new File(folder, note)));
        assertEquals(2, folder.list().length);

        // rename (the clip and its note)
        String renamed = clip.replace("5551234", "5559876");
        assertTrue(ClipFile.renameClipFile(clip, renamed));
        ClipFile.copyClipFile(clip, renamed);
        runSync();
        assertTrue(new File(folder, renamed).isFile());
        assertFalse(new File(folder, clip).exists());
        assertTrue(new File(folder, ClipFile.toNoteFileName(renamed)).isFile());
        assertEquals(renamed, CloudBackupBase.getFileNameByTime(ClipFile.extractDateFromName(renamed, null), false));

        // delete with auto-delete on
        prefs.edit().putBoolean("pref_item_backup_auto_delete", true).commit();
        assertTrue(ClipFile.deleteFileByName(renamed));
        runSync();
        assertFalse(new File(folder, renamed).exists());
        assertEquals(1, cloudRows());
    }

    @Test
    public void initialSyncReportsAndRunsTheChosenWork() throws Exception {
        signInWithFolder();
        File folder = new File(drive, "Backup");
        String localOnly = newClip(4000);
        // a clip that only the Drive holds
        String remoteOnly = newClip(3000);
        Files.move(new File(FileManager.getClipLocation().path, remoteOnly).toPath(), new File(folder, remoteOnly).toPath());

        ActivityController<CloudInitialSyncActivity> controller = Robolectric.buildActivity(CloudInitialSyncActivity.class).setup();
        final CloudInitialSyncActivity activity = controller.get();
        activity.findViewById(R.id.buttonRight).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.getSupportFragmentManager().findFragmentByTag("dlg") != null;
            }
        });
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dlg")).getDialog();
        String message = shadowOf(dialog).getMessage().toString();
        assertTrue(message, message.contains(": 1\n"));
        assertEquals(String.format(activity.getString(R.string.cloud_initsync_confirm), 1, 1, 0, 0, 0), message);
        assertEquals(2, CloudBackupBase.getRemoteCount());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        runSync();
        assertTrue(new File(folder, localOnly).isFile());
        assertEquals(3000, new File(FileManager.getClipLocation().path, remoteOnly).length());
        Cursor rows = new TableAccess.ClipAccess().query3("ClipFileName=?", new String[] {remoteOnly}, null);
        assertEquals(1, rows.getCount());
        rows.close();
    }

    @Test
    public void theNothingToSyncAlertOutlivesARotation() {
        ActivityController<CloudInitialSyncActivity> controller = Robolectric.buildActivity(CloudInitialSyncActivity.class).setup();
        ((android.widget.RadioButton) controller.get().findViewById(R.id.radiogroupUpNone)).setChecked(true);
        ((android.widget.RadioButton) controller.get().findViewById(R.id.radiogroupDownNone)).setChecked(true);
        controller.get().findViewById(R.id.buttonRight).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("dlg")).getDialog().isShowing());
    }

    @Test
    public void initialSyncDeletesTheChosenSides() throws Exception {
        signInWithFolder();
        File folder = new File(drive, "Backup");
        String localOnly = newClip(100);
        String remoteOnly = newClip(100);
        Files.move(new File(FileManager.getClipLocation().path, remoteOnly).toPath(), new File(folder, remoteOnly).toPath());
        final int[] counts = new int[7];
        CloudBackupBase.startSyncReport(new CloudBackupBase.CountCallback() {
            public void onSyncReport(int status, int a, int b, int c, int d, int e, int f) {
                counts[0] = 1;
                counts[1] = a + b;
                counts[4] = d;
                counts[6] = f;
            }
        }, CloudBackupBase.SCOPE_MERGE, 23);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return counts[0] == 1;
            }
        });
        assertEquals(0, counts[1]);
        assertEquals(1, counts[4]);
        assertEquals(1, counts[6]);
        runSync();
        assertFalse(new File(folder, remoteOnly).exists());
        assertFalse(new File(FileManager.getClipLocation().path, localOnly).exists());
    }

    @Test
    public void aFailedListingReportsItsCodeAndNoWork() throws Exception {
        signInWithFolder();
        prefs.edit().putString("pref_item_google_folder_id", "DriveId:gone").commit();
        newClip(100);
        final int[] report = {-1, -1};
        CloudBackupBase.startSyncReport(new CloudBackupBase.CountCallback() {
            public void onSyncReport(int status, int a, int b, int c, int d, int e, int f) {
                report[0] = status;
                report[1] = a + b + c + d + e + f;
            }
        }, CloudBackupBase.SCOPE_REMOTE, CloudBackupBase.ACTION_DELETE_REMOTE);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return report[0] != -1;
            }
        });
        assertEquals(41, report[0]);
        assertEquals(0, report[1]);
    }

    @Test
    public void stopSyncEndsTheRunningService() throws Exception {
        signInWithFolder();
        ClipFile.queueBackup(newClip(100));
        CloudService.startSync(false);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<CloudService> service = Robolectric.buildService(CloudService.class, started).create();
        assertTrue(CloudService.stopIfUnused());
        CloudStopSyncActivity activity = Robolectric.buildActivity(CloudStopSyncActivity.class).setup().get();
        activity.findViewById(R.id.buttonStop).performClick();
        assertFalse(activity.findViewById(R.id.buttonStop).isEnabled());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !CloudService.stopIfUnused();
            }
        });
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        service.destroy();
        // the queued upload is still waiting
        assertEquals(1, CloudBackupBase.getRemoteCount());
    }

    @Test
    public void theJobAndAConnectivityChangeStartASync() throws Exception {
        signInWithFolder();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET, android.Manifest.permission.ACCESS_NETWORK_STATE);
        DeviceInfo.refreshPermissionStatus(true);
        DeviceUtils.refreshPermissionStatus(true);
        CloudJobService.scheduleJob(true);
        android.app.job.JobScheduler scheduler = (android.app.job.JobScheduler) app.getSystemService(android.content.Context.JOB_SCHEDULER_SERVICE);
        assertEquals(1, scheduler.getAllPendingJobs().size());
        assertTrue(scheduler.getAllPendingJobs().get(0).isRequireCharging());

        // nothing queued: no sync starts
        Robolectric.buildService(CloudJobService.class).create().get().onStartJob(null);
        assertNull(shadowOf(app).getNextStartedService());

        ClipFile.queueBackup(newClip(100));
        Robolectric.buildService(CloudJobService.class).create().get().onStartJob(null);
        assertEquals(CloudService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        new NetworkChangeReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(CloudService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Wi-Fi only (the default) with only a mobile network: no sync
        prefs.edit().remove("pref_item_backup_using_wifi_only").commit();
        new NetworkChangeReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Intent next = shadowOf(app).getNextStartedService();
        assertTrue(next == null || !CloudService.class.getName().equals(next.getComponent().getClassName()));
    }

    @Test
    public void uploadOfAMissingOrEmptyFileEndsOnceWithoutADriveFile() throws Exception {
        signInWithFolder();
        final String empty = newClip(0);
        final List<Integer> finals = new ArrayList<Integer>();
        CloudBackupBase.UploadCallback callback = new CloudBackupBase.UploadCallback() {
            public boolean onFileSynced(boolean isFinal, int result, int op, long id, String name, long size, String cloudId, long done, int x, String newName) {
                if (isFinal) synchronized (finals) { finals.add(result); }
                return true;
            }
        };
        CloudBackupBase.getInstance().uploadClip(callback, 1, empty, "", 0);
        CloudBackupBase.getInstance().uploadClip(callback, 2, "missing_20200101000000.amr", "", 0);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                synchronized (finals) { return finals.size() >= 2; }
            }
        });
        Thread.sleep(300);
        assertEquals(2, finals.size());
        assertTrue(finals.contains(52));
        assertTrue(finals.contains(71));
        assertEquals(0, new File(drive, "Backup").list().length);
    }

    @Test
    public void aMissingDriveItemFailsWithTheProvidersCodes() throws Exception {
        signInWithFolder();
        final List<Integer> results = new ArrayList<Integer>();
        CloudBackupBase.UploadCallback callback = new CloudBackupBase.UploadCallback() {
            public boolean onFileSynced(boolean isFinal, int result, int op, long id, String name, long size, String cloudId, long done, int x, String newName) {
                if (isFinal) results.add(result * 10 + op);
                return true;
            }
        };
        CloudBackupBase base = CloudBackupBase.getInstance();
        base.deleteRemoteClip(callback, 1, "a_20200101000000.amr", "DriveId:nothing");
        base.renameRemoteClip(callback, 2, "a_20200101000000.amr", "not an id", "b_20200101000000.amr");
        base.renameRemoteClip(callback, 3, "a_20200101000000.amr", "", "b_20200101000000.amr");
        base.downloadClip(callback, 4, "a_20200101000000.amr", "DriveId:nothing", 10);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return results.size() == 4;
            }
        });
        // delete failed, unparsable id, not found by name, contents failed
        assertEquals("[544, 513, 513, 622]", results.toString());
    }
}
