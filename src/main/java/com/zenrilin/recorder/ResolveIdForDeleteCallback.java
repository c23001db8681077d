/*
 * Continues a delete that had no stored cloudId. A nonzero code from lookupItemId becomes the
 * delete's final report unchanged. Code 0 sends the delete request for the found id, which
 * DeleteCallback then answers.
 */
package com.zenrilin.recorder;

import com.google.android.gms.drive.DriveId;

// ファイルのIDを取得してから削除します
class ResolveIdForDeleteCallback implements CloudBackupBase.NameCallback
{
    final DeleteFileTask task;
    final com.google.android.gms.common.api.s deleteCallback;

    ResolveIdForDeleteCallback(DeleteFileTask task, com.google.android.gms.common.api.s deleteCallback)
    {
        this.task = task;
        this.deleteCallback = deleteCallback;
    }

    @Override
    public void onItemId(int errorCode, String cloudId, int unusedCode, String unusedText)
    {
        if (errorCode != 0)
        {
            // The task's cloudId, null or empty on this path, is what gets reported.
            if (task.callback != null) task.callback.onFileSynced(true, errorCode, 4, task.recordId, task.fileName, 0, task.cloudId, 0, unusedCode, unusedText);
        }
        else
        {
            DriveId id = DriveId.a(cloudId);
            com.google.android.gms.drive.b_2.l.a(GoogleDriveProvider.driveClient, id).e(GoogleDriveProvider.driveClient).a(deleteCallback);
        }
    }
}
