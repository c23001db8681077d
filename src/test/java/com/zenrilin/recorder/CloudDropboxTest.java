package com.zenrilin.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.ListView;

import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.standin.DropboxServer;
import com.dropbox.core.standin.DropboxSignIn;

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
import java.nio.file.Files;
import java.util.concurrent.Callable;

/**
 * Cloud backup with Dropbox: the real SDK against the server stand-in on a temporary folder;
 * account, folder, backup with resumable upload sessions, rename, delete and download.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudDropboxTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    SharedPreferences prefs;
    File server;
    File appFolder;

    @Before
    public void setUp() throws Exception {
        server = temp.newFolder("dropbox");
        appFolder = new File(server, "files");
        System.setProperty(DropboxServer.DIR_PROPERTY, server.getPath());
        prefs = BBApplication.getPreferences();
        prefs.edit().clear().putString("pref_item_backup_cloud_drive", "2").putBoolean("pref_item_backup_using_wifi_only", false).commit();
        FileManager.reset();
        assertTrue(FileManager.getClipLocation().prepareDirectory());
        AuthActivity.result = null;
    }

    @After
    public void tearDown() {
        if (CloudBackupBase.getInstance() != null) CloudBackupBase.getInstance().disconnect();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        CloudGoogleTest.waitFor(condition);
    }

    File local(String name) {
        return new File(FileManager.getClipLocation().path, name);
    }

    /** the account as the account screen stores it after a sign-in */
    void signIn() {
        String token = DropboxServer.issueToken("me@example.com");
        prefs.edit().putString("pref_item_dropbox_account_id", token).putString("pref_item_dropbox_account_name", "me@example.com")
                .putString("pref_item_dropbox_folder_path", "/").putString("pref_item_dropbox_folder_id", "zenrilin_root_id")
                .putBoolean("pref_item_dropbox_authorized", true).commit();
        assertTrue(appFolder.isDirectory() || appFolder.mkdirs());
        assertTrue(CloudBackupBase.isReady());
    }

    void runSync() throws Exception {
        CloudGoogleTest.runSync();
    }

    @Test
    public void choosingTheAccountStoresTokenAndEmail() throws Exception {
        ActivityController<CloudAccountDropboxActivity> controller = Robolectric.buildActivity(CloudAccountDropboxActivity.class).setup();
        final CloudAccountDropboxActivity activity = controller.get();
        activity.findViewById(R.id.buttonOk).performClick();
        assertEquals(AuthActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // the user signs in; the sign-in hands back the token
        String token = DropboxSignIn.signIn("me@example.com");
        controller.pause().resume();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        assertEquals(token, prefs.getString("pref_item_dropbox_account_id", ""));
        assertEquals("me@example.com", prefs.getString("pref_item_dropbox_account_name", ""));
        assertEquals("zenrilin_root_id", prefs.getString("pref_item_dropbox_folder_id", ""));
        assertTrue(CloudBackupBase.isReady());
    }

    @Test
    public void anAccountWithoutEmailGivesTheErrorDialog() throws Exception {
        ActivityController<CloudAccountDropboxActivity> controller = Robolectric.buildActivity(CloudAccountDropboxActivity.class).setup();
        final CloudAccountDropboxActivity activity = controller.get();
        activity.findViewById(R.id.buttonOk).performClick();
        // a token the service never issued: no account, no e-mail
        AuthActivity.result = new Intent().putExtra("ACCESS_TOKEN", "oauth2:").putExtra("ACCESS_SECRET", "sl.unknown").putExtra("UID", "7");
        controller.pause().resume();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.getSupportFragmentManager().findFragmentByTag("dlg") != null;
            }
        });
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dlg")).getDialog();
        assertEquals(activity.getString(R.string.cloud_dropbox_get_email_error), shadowOf(dialog).getMessage().toString());
        assertEquals("", prefs.getString("pref_item_dropbox_account_id", ""));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pickingTheFolderCreatesAndReturnsIt() throws Exception {
        signIn();
        final FolderPickerCloudActivity activity = Robolectric.buildActivity(FolderPickerCloudActivity.class).setup().get();
        final ListView list = activity.getListView();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 1;
            }
        });
        activity.findViewById(R.id.buttonNewFolder).performClick();
        (ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
        CloudGoogleTest.editIn(nameDialog.getWindow().getDecorView()).setText("Clips");
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 2;
            }
        });
        assertTrue(new File(appFolder, "Clips").isDirectory());
        shadowOf(list).performItemClick(1);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 1;
            }
        });
        activity.findViewById(R.id.buttonRight).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("/Clips", shadowOf(activity).getResultIntent().getStringExtra(FolderPickerCloudActivity.RESULT_PATH));
        assertTrue(shadowOf(activity).getResultIntent().getStringExtra(FolderPickerCloudActivity.RESULT_ID).startsWith("id:"));
    }

    @Test
    public void backupUploadsRenamesAndDeletes() throws Exception {
        signIn();
        String clip = CloudGoogleTest.newClip(700 * 1024);
        ClipFile.queueBackup(clip);
        ClipFile.saveTranscript(clip, "a note");
        runSync();
        assertArrayEquals(CloudGoogleTest.data(700 * 1024), Files.readAllBytes(new File(appFolder, clip).toPath()));
        assertEquals("a note", new String(Files.readAllBytes(new File(appFolder, ClipFile.toNoteFileName(clip)).toPath()), "UTF-8"));
        assertEquals(2, CloudBackupBase.countFiles());
        assertTrue(CloudBackupBase.getCloudIdOfFile(clip).startsWith("id:"));

        String renamed = clip.replace("5551234", "5559876");
        assertTrue(ClipFile.renameClipFile(clip, renamed));
        runSync();
        assertTrue(new File(appFolder, renamed).isFile());
        assertFalse(new File(appFolder, clip).exists());

        prefs.edit().putBoolean("pref_item_backup_auto_delete", true).commit();
        assertTrue(ClipFile.deleteFileByName(renamed));
        runSync();
        assertFalse(new File(appFolder, renamed).exists());
        assertEquals(1, CloudBackupBase.countFiles());
    }

    @Test
    public void anInterruptedUploadResumesAtTheOffsetTheServiceReports() throws Exception {
        signIn();
        final String clip = CloudGoogleTest.newClip(400 * 1024);
        ClipFile.queueBackup(clip);
        android.database.Cursor row = new TableAccess.SyncTaskAccess().query3(null, null, null);
        assertTrue(row.moveToFirst());
        final long taskId = row.getLong(row.getColumnIndex("_id"));
        row.close();
        // the first run is cancelled after its first block
        final int[] result = {-1};
        CloudBackupBase.getInstance().uploadClip(new CloudBackupBase.UploadCallback() {
            public boolean onFileSynced(boolean isFinal, int status, int op, long id, String name, long size, String cloudId, long done, int x, String newName) {
                if (isFinal) result[0] = status;
                return false;
            }
        }, taskId, clip, "", 0);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return result[0] != -1;
            }
        });
        assertEquals(2, result[0]);
        row = new TableAccess.SyncTaskAccess().query3(null, null, null);
        assertTrue(row.moveToFirst());
        long saved = row.getLong(row.getColumnIndex("CompletedSize"));
        assertTrue(saved > 0 && saved < 400 * 1024);
        assertEquals(saved, new File(server, "sessions/" + row.getString(row.getColumnIndex("LastSessionId"))).length());
        row.close();
        // the device lost track of the last block: it resumes behind what the service holds
        ContentValues behind = new ContentValues();
        behind.put("CompletedSize", saved - 50000);
        BBApplication.getAppContext().getContentResolver().update(ProviderContract.SyncTaskTable.CONTENT_URI, behind, "_id=?", new String[] {String.valueOf(taskId)});

        runSync();
        assertArrayEquals(CloudGoogleTest.data(400 * 1024), Files.readAllBytes(new File(appFolder, clip).toPath()));
        assertEquals(0, CloudBackupBase.getRemoteCount());
        assertEquals(1, CloudBackupBase.countFiles());
    }

    @Test
    public void aResumeAfterAFailedCommitCommitsWhatTheServiceHolds() throws Exception {
        signIn();
        String clip = CloudGoogleTest.newClip(1000);
        // the session whose commit failed holds the whole clip
        File session = new File(server, "sessions/s1");
        session.getParentFile().mkdirs();
        Files.write(session.toPath(), CloudGoogleTest.data(1000));
        final int[] result = {-1};
        CloudBackupBase.getInstance().uploadClip(new CloudBackupBase.UploadCallback() {
            public boolean onFileSynced(boolean isFinal, int status, int op, long id, String name, long size, String cloudId, long done, int x, String newName) {
                if (isFinal) result[0] = status;
                return true;
            }
        }, 1, clip, "s1", 1000 - 128);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return result[0] != -1;
            }
        });
        assertEquals(0, result[0]);
        assertArrayEquals(CloudGoogleTest.data(1000), Files.readAllBytes(new File(appFolder, clip).toPath()));
    }

    @Test
    public void initialSyncDownloadsWhatOnlyTheCloudHolds() throws Exception {
        signIn();
        String remoteOnly = CloudGoogleTest.newClip(5000);
        Files.move(local(remoteOnly).toPath(), new File(appFolder, remoteOnly).toPath());
        final int[] report = {-1, 0};
        CloudBackupBase.startSyncReport(new CloudBackupBase.CountCallback() {
            public void onSyncReport(int status, int a, int b, int c, int d, int e, int f) {
                report[1] = b;
                report[0] = status;
            }
        }, CloudBackupBase.SCOPE_REMOTE, CloudBackupBase.ACTION_DELETE_REMOTE);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return report[0] != -1;
            }
        });
        assertEquals(0, report[0]);
        assertEquals(1, report[1]);
        runSync();
        assertArrayEquals(CloudGoogleTest.data(5000), Files.readAllBytes(local(remoteOnly).toPath()));
    }
}
