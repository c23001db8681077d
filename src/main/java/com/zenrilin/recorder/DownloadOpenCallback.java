/*
 * Continues a download that had no stored cloudId. A nonzero code from lookupItemId is passed
 * through unchanged as the download's final report. Code 0 sends the same open request
 * DownloadFileTask sends, using the progress listener and contents callback the task built.
 */
package com.zenrilin.recorder;

import com.google.android.gms.drive.DriveId;

class DownloadOpenCallback implements CloudBackupBase.NameCallback
{
    final DownloadFileTask task;
    final com.google.android.gms.drive.e.a progressListener;
    final com.google.android.gms.common.api.s contentsCallback;

    DownloadOpenCallback(DownloadFileTask task, com.google.android.gms.drive.e.a progressListener, com.google.android.gms.common.api.s contentsCallback)
    {
        this.task = task;
        this.progressListener = progressListener;
        this.contentsCallback = contentsCallback;
    }

    @Override
    public void onItemId(int errorCode, String cloudId, int unusedCode, String unusedText)
    {
        if (errorCode != 0)
        {
            // The task's own cloudId, null or empty on this path, is what gets reported, not a
            // looked-up id.
            if (task.callback != null) task.callback.onFileSynced(true, errorCode, 2, task.recordId, task.path, task.size, task.cloudId, 0, unusedCode, unusedText);
        }
        else
        {
            DriveId id = DriveId.a(cloudId);
            com.google.android.gms.drive.b_2.l.a(GoogleDriveProvider.driveClient, id).a(GoogleDriveProvider.driveClient, 268435456, progressListener).a(contentsCallback);
        }
    }
}
