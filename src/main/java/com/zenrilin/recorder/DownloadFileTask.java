/*
 * Holds the state of one download and starts it once authenticate answers. The fields cancelled,
 * progress and bytesCopied are shared: DownloadProgressListener writes progress and sets cancelled
 * when the callback refuses a progress report, and DownloadThread reads cancelled between writes
 * and adds to bytesCopied. With a stored cloudId the open request goes out directly. Without one,
 * lookupItemId first resolves the item by path and DownloadOpenCallback sends the same request.
 */
package com.zenrilin.recorder;

import com.google.android.gms.drive.DriveId;

class DownloadFileTask implements CloudBackupBase.ResultCallback
{
    final GoogleDriveProvider provider;
    final CloudBackupBase.UploadCallback callback;
    final long recordId;
    final String path;
    final long size;
    final String cloudId;

    /**
     * Once true it is never reset here; DownloadThread then deletes the partial local file and
     * reports code 2.
     */
    boolean cancelled = false;
    long progress = 0;
    /**
     * Counts bytes written to the local file; the success report passes this value in the progress
     * slot instead of progress.
     */
    long bytesCopied = 0;

    DownloadFileTask(GoogleDriveProvider provider, CloudBackupBase.UploadCallback callback, long id, String path, long size, String itemId)
    {
        this.provider = provider;
        this.callback = callback;
        this.recordId = id;
        this.path = path;
        this.size = size;
        this.cloudId = itemId;
    }

    @Override
    public void onAuthResult(boolean success, int errorCode, String message)
    {
        if (!success)
        {
            if (callback != null) callback.onFileSynced(true, 32, 2, recordId, path, size, cloudId, 0, 0, null);
        }
        else
        {
            // フォルダIDから
            com.google.android.gms.drive.f folderFile = provider.getDriveFile();

            if (folderFile == null)
            {
                if (callback != null) callback.onFileSynced(true, 41, 2, recordId, path, size, cloudId, 0, 0, null);
            }
            else
            {
                final DownloadProgressListener progressListener = new DownloadProgressListener(this);
                final DownloadContentsCallback contentsCallback = new DownloadContentsCallback(this);

                // Null and empty both mean no stored id.
                if (cloudId == null || cloudId.length() <= 0)
                {
                    // IDが無い場合はファイル名からIDを取得してからダウンロードします
                    final DownloadOpenCallback openCallback = new DownloadOpenCallback(this, progressListener, contentsCallback);
                    provider.lookupItemId(openCallback, path);
                }
                else
                {
                    DriveId driveId = null;
                    try {
                        driveId = DriveId.a(cloudId);
                    } catch (Exception e) {}

                    // Any exception from DriveId.a is caught and leaves driveId null, so a cloudId
                    // it rejects ends with code 51.
                    if (driveId == null)
                    {
                        if (callback != null) callback.onFileSynced(true, 51, 2, recordId, path, size, cloudId, 0, 0, null);
                    }
                    else
                    {
                        // Download request
                        com.google.android.gms.drive.b_2.l.a(GoogleDriveProvider.driveClient, driveId).a(GoogleDriveProvider.driveClient, 268435456, progressListener).a(contentsCallback);
                    }
                }
            }
        }
    }
};
