package com.zenrilin.recorder;

import com.google.android.gms.drive.DriveId;

// ファイルのIDを取得してから名前を変更します
class ResolveIdForRenameCallback implements CloudBackupBase.NameCallback
{
    final RenameFileTask task;
    final com.google.android.gms.common.api.s metadataCallback;

    ResolveIdForRenameCallback(RenameFileTask task, com.google.android.gms.common.api.s metadataCallback)
    {
        this.task = task;
        this.metadataCallback = metadataCallback;
    }

    @Override
    public void onItemId(int errorCode, String cloudId, int unusedCode, String unusedText)
    {
        // lookupItemId's codes (32, 41, 43, 51) are passed through unchanged as the rename result.
        if (errorCode != 0)
        {
            if (task.callback != null) task.callback.onFileSynced(true, errorCode, 3, task.recordId, task.fileName, 0, task.cloudId, 0, unusedCode, unusedText);
        }
        else
        {
            // Only reached with code 0, when lookupItemId always supplies an id. The task's own
            // cloudId stays empty and that empty value is what gets reported.
            DriveId id = DriveId.a(cloudId);

            com.google.android.gms.drive.n changeSet = new com.google.android.gms.drive.n.a().d(task.title).a();

            com.google.android.gms.drive.b_2.l.a(GoogleDriveProvider.driveClient, id).b(GoogleDriveProvider.driveClient, changeSet).a(metadataCallback);
        }
    }
}
