/*
 * Implements CloudBackupBase for Google Drive around one static client shared by every instance
 * and by the task and callback classes. Each operation calls authenticate, which runs connect with
 * the stored account id and answers a ResultCallback; the operation's Drive requests then run
 * inside that callback. The backup folder id, account id and authorized flag live in the app's
 * shared preferences, and getDriveFile turns the stored folder id into the folder the file
 * operations work in. Clip upload, download, rename and delete go to separate task classes, while
 * folder creation, lookup and listing use inline anonymous callbacks, and listing sends at most
 * one folder refresh request per 15 seconds.
 */
package com.zenrilin.recorder;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.DriveId;

import java.util.ArrayList;

/**
 * Google Drive class
 */
public class GoogleDriveProvider extends CloudBackupBase
{
    /**
     * Minimum gap in milliseconds between two refresh requests in listRemoteFiles; calls closer
     * together skip the request and go straight to the folder search.
     */
    private static final long LIST_REFRESH_MS = 15000;
    /**
     * Static and volatile, so one timestamp throttles listing for every instance and thread;
     * starting at 0 means the first listing always sends the refresh request.
     */
    private static volatile long lastListTime = 0;
    /**
     * Static and read directly by the task and callback classes, so all of them share one client.
     * connect creates it when it is null, and disconnect sets it back to null.
     */
    static com.google.android.gms.common.api.j driveClient;

    // バックアップ用フォルダを取得します
    final com.google.android.gms.drive.f getDriveFile()
    {
        // The folder id comes from preferences; an empty id, the default when none is stored,
        // yields null without touching the client.
        String id = getRootFolderId();
        if (id != null && id.length() > 0)
        {
            // Any exception from parsing the id or from the lookup is swallowed and also yields
            // null, which every caller reports as code 41.
            try {
                DriveId driveId = DriveId.a(id);
                return com.google.android.gms.drive.b_2.l.b(driveClient, driveId);
            } catch (Exception e) {}
        }
        return null;
    }


    // Returns clouud parameters

    @Override
    // アカウント名を取得します
    public String getAccountName() {
        // Returns the stored account name, or an empty string if none was saved.
        return BBApplication.getPreferences().getString("pref_item_google_account_name", "");
    }

    @Override
    // ルートフォルダIDを取得します
    public String getRootFolderId()
    {
        // An empty string comes back when no folder id has been saved, and getDriveFile treats
        // that as no folder.
        return BBApplication.getPreferences().getString("pref_item_google_folder_id", "");
    }

    @Override
    // フォルダパスを取得します
    public String getFolderId()
    {
        // The value comes from the pref_item_google_folder_path key, so it is the saved path; the
        // folder id is read by getRootFolderId.
        return BBApplication.getPreferences().getString("pref_item_google_folder_path", "");
    }

    @Override
    // ルートパス名を取得します
    public String getRootFolderName()
    {
        // Read from a string resource, not from preferences, so it does not follow the chosen
        // folder.
        return BBApplication.getAppContext().getString(R.string.cloud_google_root_path);
    }

    @Override
    // ログイン状態をチェックします
    public boolean isLoggedIn()
    {
        // Only the connection listeners in connect write this flag: true on success, false on
        // failure.
        return BBApplication.getPreferences().getBoolean("pref_item_google_authorized", false);
    }

    @Override
    public boolean isBusy()
    {
        // The static field is read once into a local so the null check and the g() call see the
        // same client even if disconnect clears the field in between.
        com.google.android.gms.common.api.j client = driveClient;
        return (client != null && client.g());
    }

    @Override
    // 切断します
    public synchronized void disconnect()
    {
        // Synchronized with connect, so the client cannot be dropped while another thread is
        // building it or registering listeners. The next connect call builds a fresh client.
        if (driveClient != null)
        {
            driveClient.d();
            driveClient = null;
        }
    }

    @Override
    public boolean isAvailable()
    {
        return false;
    }

    @Override
    // アカウントIDを取得します
    public String getAccountId()
    {
        // An empty string comes back when none is saved; authenticate passes it to connect, which
        // then sets no account on a newly built client.
        return BBApplication.getPreferences().getString("pref_item_google_account_id", "");
    }

    @Override
    public int getVersion()
    {
        return 8;
    }

    @Override
    public String getLocalPrefix()
    {
        return "/";
    }

    @Override
    public int getDriveType() { return 1; }

    @Override
    public boolean isKeepOldCopy()
    {
        return true;
    }

    @Override
    protected void uploadClip(UploadCallback callback, long id, String path, String savedSessionId, long offset)
    {
        // The task keeps only the callback, id and path; the upload work begins in its
        // onAuthResult once authenticate answers.
        UploadFileTask nextStep = new UploadFileTask(this, callback, id, path);
        authenticate(nextStep);
    }

    @Override
    public synchronized void authenticate(ResultCallback callback)
    {
        // Always non-interactive, with request code 0 and no activity, so a failed connection
        // reports error 1 and shows neither a resolution nor a dialog.
        connect(callback, getAccountId(), false, 0, null, null, null);
    }

    @Override
    public synchronized void connect(final ResultCallback callback, String accountId, final boolean interactive, final int requestCode, String unusedText, final Object activity, final Object dismissListener)
    {
        // The client is built once and then reused. The accountId only takes effect on that first
        // build, so a different accountId is ignored until disconnect clears the client.
        if (driveClient == null)
        {
            com.google.android.gms.common.api.j.a builder = new com.google.android.gms.common.api.j.a(BBApplication.getAppContext());
            builder.a(com.google.android.gms.drive.b_2.i);
            builder.a(com.google.android.gms.drive.b_2.e);
            // A null or empty accountId leaves the builder without a fixed account.
            if (accountId != null && accountId.length() > 0) builder.a(accountId); // アカウントを指定する場合
            driveClient = builder.a();
        }

        // When driveClient.g() is already true, the callback gets success at once and no listeners
        // are registered.
        if (driveClient.g())
        {
            if (callback != null ) callback.onAuthResult(true, 0, null);
        }
        else
        {
            // With a null callback no listeners are added, but the h() check and c() call below
            // still run.
            if (callback != null )
            {
                // A one-element array lets the success listener, built first, reach the failure
                // listener built after it, because an anonymous class can only capture effectively
                // final locals.
                final com.google.android.gms.common.api.j.c_2[] failedHolder = new com.google.android.gms.common.api.j.c_2[1];
                final com.google.android.gms.common.api.j.b_2 connectionCallbacks = new com.google.android.gms.common.api.j.b_2()
                {
                    @Override
                    public void c(Bundle bundle)
                    {
                        // apply updates the in-memory preferences at once and writes to disk in
                        // the background, so isLoggedIn sees true right away.
                        SharedPreferences.Editor editor = BBApplication.getPreferences().edit();
                        editor.putBoolean("pref_item_google_authorized", true);
                        editor.apply();
                        // Both listeners of this request are removed so it is answered once. Otherwise
                        // a later connection would invoke stale callbacks again.
                        driveClient.c(this);
                        if (failedHolder[0] != null) driveClient.c(failedHolder[0]);
                        callback.onAuthResult(true, 0, null);
                    }

                    @Override
                    public void b(int i)
                    {
                    }
                };

                final com.google.android.gms.common.api.j.c_2 connectionFailedListener = new com.google.android.gms.common.api.j.c_2()
                {
                    @Override
                    public void a(ConnectionResult connectionResult)
                    {
                        // Starts at 1, the code reported for a non-interactive failure or for an
                        // interactive one where neither a resolution nor a dialog could be
                        // started.
                        int error = 1;
                        SharedPreferences.Editor edit = BBApplication.getPreferences().edit();
                        edit.putBoolean("pref_item_google_authorized", false);
                        edit.apply();
                        // Only the failure listener is removed here; whether the success listener
                        // stays is decided further down.
                        driveClient.c(this);
                        if (interactive)
                        {
                            if (connectionResult.hasResolution()) {
                                try {
                                    // activity must be an Activity; any other type makes the cast
                                    // throw, which is caught and leaves error at 1.
                                    connectionResult.startResolutionForResult((Activity) activity, requestCode);
                                    error = 0;
                                } catch (Exception e) {
                                }
                            } else {
                                com.google.android.gms.common.GoogleApiAvailability playapi = com.google.android.gms.common.GoogleApiAvailability.getInstance();
                                Dialog errorDialog = null;
                                try {
                                    // The same catch covers a non-Activity argument here, leaving
                                    // errorDialog null and error at 1.
                                    errorDialog = playapi.getErrorDialog((Activity) activity, connectionResult.getErrorCode(), 0);
                                } catch (Exception e) {
                                }
                                if (errorDialog != null) {
                                    // dismissListener is cast outside any try, so it must be an
                                    // OnDismissListener or null.
                                    errorDialog.setOnDismissListener((DialogInterface.OnDismissListener) dismissListener);
                                    errorDialog.show();

                                    // エラーコードによってはダイアログのメッセージを差し替えます
                                    int msg = 0;
                                    // Connection error code 1 selects the install message and 2
                                    // the update message; any other code keeps the dialog's own
                                    // text.
                                    if (connectionResult.getErrorCode() == 1) msg = R.string.msg_cloud_google_play_service_install;
                                    if (connectionResult.getErrorCode() == 2) msg = R.string.msg_cloud_google_play_service_update;

                                    if (msg != 0)
                                    {
                                        TextView messageView = (TextView) errorDialog.findViewById(android.R.id.message);
                                        if (messageView != null) messageView.setText(msg);
                                    }

                                    // Code 2 tells the caller a dialog is on screen; its dismissal
                                    // goes to dismissListener, not back through onAuthResult.
                                    error = 2;
                                }
                            }
                        }
                        // Reached on every failure path, including a started resolution (success
                        // false, code 0). Only then does the success listener stay, to answer
                        // the connection retried after the resolution.
                        if (error != 0) driveClient.c(connectionCallbacks);
                        callback.onAuthResult(false, error, null);
                    }
                };

                // Filled in before either listener is registered, so the success listener can
                // reach the failure listener whenever it runs.
                failedHolder[0] = connectionFailedListener;
                driveClient.b(connectionCallbacks);
                driveClient.b(connectionFailedListener);
            }

            if (!driveClient.h()) driveClient.c();
        }
    }

    @Override
    public void fetchRootFolderId(final RecordCallback callback)
    {
        authenticate(new ResultCallback() {
            @Override
            public void onAuthResult(boolean success, int authErrorCode, String message)
            {
                if (!success)
                {
                    // 32 is the same code the file tasks report when authentication fails.
                    if (callback != null) callback.onRootFolderId(32, null, 0, null);
                }
                else
                {
                    final com.google.android.gms.drive.h result = com.google.android.gms.drive.b_2.l.a(driveClient);
                    if (callback != null) callback.onRootFolderId(0, result.a().x(), 0, null);
                }
            }
        });
    }

    @Override
    public void checkAccount(final StateCallback callback, final boolean wifiOnly)
    {
        authenticate(new ResultCallback() {
            @Override
            public void onAuthResult(boolean success, int authErrorCode, String message)
            {
                if (!success)
                {
                    // Every failure here, from authentication, the first request or the second,
                    // reports false with code 0, so the caller cannot tell the steps apart.
                    if (callback != null) callback.onAccountChecked(false, 0, null);
                }
                else
                {
                    com.google.android.gms.drive.b_2.o.a(driveClient).a(new com.google.android.gms.common.api.s<com.google.android.gms.drive.g.a>()
                    {
                        @Override
                        public void a(com.google.android.gms.drive.g.a getMetadataResult)
                        {
                            if (!getMetadataResult.t().isSuccess())
                            {
                                if (callback != null) callback.onAccountChecked(false, 0, null);
                            }
                            else
                            {
                                // wifiOnly selects policy 2; otherwise 1. The value is written
                                // back into the fetched settings object.
                                int policy = wifiOnly ? 2 : 1;
                                // The object from the first response is changed in place and sent
                                // back in the second request, so both requests must succeed for a
                                // true result.
                                com.google.android.gms.drive.k settings = getMetadataResult.d();
                                settings.a(policy);
                                com.google.android.gms.drive.b_2.o.a(driveClient, settings).a(new com.google.android.gms.common.api.s<Status>() {
                                    @Override
                                    public void a(Status status)
                                    {
                                        if (callback != null)
                                        {
                                            if (!status.getStatus().isSuccess())
                                            {
                                                if (callback != null) callback.onAccountChecked(false, 0, null);
                                            }
                                            else
                                            {
                                                if (callback != null) callback.onAccountChecked(true, 0, null);
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void createFolder(final ItemCallback callback, final String parentPath, final String parentFolderId, final String name)
    {
        authenticate(new ResultCallback() {
            @Override
            public void onAuthResult(boolean success, int authErrorCode, String message)
            {
                if (!success)
                {
                    if (callback != null) callback.onFolderCreated(32, null, 0, null);
                }
                else
                {
                    // フォルダIDから
                    com.google.android.gms.drive.f parentFile = null;
                    // Any exception from parsing parentFolderId or from the lookup leaves
                    // parentFile null, which is reported as 41.
                    try {
                        DriveId pid = DriveId.a(parentFolderId);
                        parentFile = com.google.android.gms.drive.b_2.l.b(driveClient, pid);
                    } catch (Exception e) {}

                    if (parentFile == null)
                    {
                        if (callback != null) callback.onFolderCreated(41, null, 0, null);
                    }
                    else
                    {
                        final com.google.android.gms.common.api.s<com.google.android.gms.drive.f.b_2> createCallback = new com.google.android.gms.common.api.s<com.google.android.gms.drive.f.b_2>()
                        {
                            @Override
                            public void a(com.google.android.gms.drive.f.b_2 result)
                            {
                                // With a null callback the request still runs, but its outcome is
                                // dropped.
                                if (callback != null)
                                {
                                    if (!result.t().isSuccess())
                                    {
                                        // Code 42 marks a failed create request, distinct from 41
                                        // for an unusable parent.
                                        callback.onFolderCreated(42, null, 0, null);
                                    }
                                    else
                                    {
                                        callback.onFolderCreated(0, result.o().a().x(), 0, null);
                                    }
                                }
                            }
                        };

                        // 指定名のフォルダを作成します
                        com.google.android.gms.drive.n metado = new com.google.android.gms.drive.n.a()
                                .d(name)
                                .a();

                        // No search for an existing folder of the same name is made first, so
                        // repeated calls send repeated create requests.
                        parentFile.a(driveClient, metado).a(createCallback);
                    }
                }
            }
        });
    }

    @Override
    public void lookupItemId(final NameCallback callback, final String targetName)
    {
        authenticate(new ResultCallback() {
            @Override
            public void onAuthResult(boolean success, int authErrorCode, String message)
            {
                if (!success)
                {
                    if (callback != null) callback.onItemId(32, null, 0, null);
                    return;
                }
                // The search always runs in the stored backup folder; a missing or unparsable
                // folder id gives 41 before any request is sent.
                com.google.android.gms.drive.f driveFile = getDriveFile();
                if (driveFile == null)
                {
                    if (callback != null) callback.onItemId(41, null, 0, null);
                }
                else
                {
                    com.google.android.gms.common.api.s<com.google.android.gms.drive.c_2.c_3> searchCallback = new com.google.android.gms.common.api.s<com.google.android.gms.drive.c_2.c_3>()
                    {
                        @Override
                        public void a(com.google.android.gms.drive.c_2.c_3 result)
                        {
                            DriveId itemId = null;
                            if (!result.t().isSuccess())
                            {
                                // Code 43 marks a failed search, the same code listRemoteFiles
                                // uses.
                                if (callback != null) callback.onItemId(43, null, 0, null);
                            }
                            else
                            {
                                com.google.android.gms.drive.m items = result.k();
                                for (int i = 0; i < items.getCount(); i++)
                                {
                                    com.google.android.gms.drive.l item = items.get(i);
                                    if (item.x() || item.F())
                                        continue;
                                    String title = item.p();
                                    // Titles are compared with String.equals, so matching is exact
                                    // and case-sensitive, and the first match in result order
                                    // wins; later items with the same title are ignored.
                                    if (title != null && title.equals(targetName))
                                    {
                                        itemId = item.h();
                                        break;
                                    }
                                }
                                // The buffer is released before the callback is invoked; only
                                // itemId, read from the matching entry earlier, is used
                                // afterwards.
                                items.release();

                                if (callback != null)
                                {
                                    if (itemId == null)
                                        callback.onItemId(51, null, 0, null); // Item not found
                                    else
                                        callback.onItemId(0, itemId.x(), 0, null);
                                }
                            }
                        }
                    };

                    driveFile.h(driveClient).a(searchCallback);
                }
            }
        });
    }

    @Override
    public void listRemoteFiles(final ListCallback callback, String folderPath, final String folderId, final int maxItems)
    {
        authenticate(new ResultCallback() {
            @Override
            public void onAuthResult(boolean success, int authErrorCode, String message)
            {
                if (!success)
                {
                    if (callback != null) callback.onListLoaded(32, null, null, null, null, null, null, 0, null);
                    return;
                }

                // Holds the listing work so it can run either as the answer to the refresh request
                // or directly when the refresh is skipped; its status argument is not read, so
                // both paths continue the same way.
                final com.google.android.gms.common.api.s<com.google.android.gms.common.api.Status> statusCallback = new com.google.android.gms.common.api.s<com.google.android.gms.common.api.Status>()
                {
                    @Override
                    public void a(com.google.android.gms.common.api.Status status)
                    {
                        com.google.android.gms.drive.f driveFile = null;
                        try {
                            // The folder here comes from the folderId argument, not from the
                            // stored backup folder the file operations use.
                            DriveId id = DriveId.a(folderId);
                            driveFile = com.google.android.gms.drive.b_2.l.b(driveClient, id);
                        } catch (Exception e) {}

                        if (driveFile == null)
                        {
                            if (callback != null) callback.onListLoaded(41, null, null, null, null, null, null, 0, null);
                        }
                        else
                        {
                            com.google.android.gms.common.api.s<com.google.android.gms.drive.c_2.c_3> searchCallback = new com.google.android.gms.common.api.s<com.google.android.gms.drive.c_2.c_3>()
                            {
                                @Override
                                public void a(com.google.android.gms.drive.c_2.c_3 result)
                                {
                                    if (! result.t().isSuccess())
                                    {
                                        if (callback != null) callback.onListLoaded(43, null, null, null, null, null, null, 0, null);
                                    }
                                    else
                                    {
                                        // The lists run in parallel: names, ids, sizes and times
                                        // share one index per file, and folders and fids share one
                                        // index per folder.
                                        ArrayList<String> names = new ArrayList<String>();
                                        ArrayList<String> ids   = new ArrayList<String>();
                                        ArrayList<Long> sizes = new ArrayList<Long>();
                                        ArrayList<Long> times = new ArrayList<Long>();
                                        ArrayList<String> folders = new ArrayList<String>();
                                        ArrayList<String> fids   = new ArrayList<String>();

                                        int itemCount = 0;
                                        final com.google.android.gms.drive.m items = result.k();
                                        for (int i = 0; i < items.getCount(); i++)
                                        {
                                            com.google.android.gms.drive.l meta = items.get(i);
                                            // Entries with x() true go to the folder lists and are
                                            // never limited by maxItems.
                                            if (meta.x())
                                            {
                                                folders.add(meta.s());
                                                fids.add(meta.h().x());
                                            }
                                            else if (! meta.F())
                                            {
                                                String name = meta.p();

                                                // maxItems 0 means no limit. With maxItems 2 and
                                                // files A, B and C, itemCount reaches 2 after B and
                                                // C is skipped. Files with a null or empty title are
                                                // dropped without being counted.
                                                if (name != null && name.length() > 0 && (maxItems == 0 || itemCount < maxItems))
                                                {
                                                    itemCount++;
                                                    names.add(name);
                                                    ids.add(meta.h().x());
                                                    sizes.add(meta.k());
                                                    times.add(meta.e().getTime());
                                                }
                                            }
                                        }
                                        items.release();
                                        if (callback != null) callback.onListLoaded(0, names, ids, sizes, times, folders, fids, 0, null);
                                    }
                                }
                            };

                            driveFile.h(driveClient).a(searchCallback);
                        }
                    }
                };

                // Example: a listing at 100000 ms sets lastListTime; one at 110000 ms sees a 10000
                // ms gap, not above 15000, and skips the refresh; one at 116000 ms sees 16000 and
                // sends it.
                long cd = System.currentTimeMillis();
                if (cd - lastListTime > LIST_REFRESH_MS)
                {
                    // 前回の要求から15秒以上経過している場合のみ再要求します
                    lastListTime = cd;
                    // lastListTime changes only on this branch, so skipped calls never extend the
                    // 15 second window.
                    com.google.android.gms.drive.b_2.l.c(driveClient).a(statusCallback);
                }
                else
                {
                    // The Status is built locally with code 0, and the listing continues at once
                    // on the current thread inside onAuthResult.
                    statusCallback.a(new com.google.android.gms.common.api.Status(0));
                }
            }
        });
    }

    @Override
    protected void deleteRemoteClip(final UploadCallback callback, final long id, final String path, final String itemId)
    {
        // As with uploadClip, the work happens in the task's onAuthResult; a null or empty itemId
        // makes the task look the item up by path first.
        DeleteFileTask nextStep = new DeleteFileTask(this, callback, id, path, itemId);
        authenticate(nextStep);
    }

    @Override
    protected void downloadClip(final UploadCallback callback, final long id, final String path, final String itemId, final long size)
    {
        // size is carried only into the reports; the copy in DownloadThread stops at end of
        // stream, not at this size.
        DownloadFileTask nextStep = new DownloadFileTask(this, callback, id, path, size, itemId);
        authenticate(nextStep);
    }

    @Override
    protected void renameRemoteClip(final UploadCallback callback, final long id, final String path, final String itemId, final String name)
    {
        // The new name reaches the task as title, while path and itemId identify the item, with a
        // lookup by path when itemId is null or empty.
        RenameFileTask nextStep = new RenameFileTask(this, callback, id, path, itemId, name);
        authenticate(nextStep);
    }
}
