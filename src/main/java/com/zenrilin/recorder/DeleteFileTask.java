/*
 * Runs a remote delete once authenticate answers. It checks the auth result, the backup folder and
 * the item id, then sends the delete request, whose Status DeleteCallback reports. When no cloudId
 * was stored, it first asks lookupItemId to find the item by fileName, and
 * ResolveIdForDeleteCallback continues from there. Each early failure is reported as one final
 * onFileSynced call for operation 4 with its own code: 32, 41 or 51.
 */
package com.zenrilin.recorder;

import com.google.android.gms.drive.DriveId;

class DeleteFileTask implements CloudBackupBase.ResultCallback
{
    final GoogleDriveProvider provider;
    final CloudBackupBase.UploadCallback callback;
    final long recordId;
    final String fileName;
    final String cloudId;

    DeleteFileTask(GoogleDriveProvider provider, CloudBackupBase.UploadCallback callback, long id, String path, String itemId)
    {
        this.provider = provider;
        this.callback = callback;
        this.recordId = id;
        this.fileName = path;
        this.cloudId = itemId;
    }

    @Override
    public void onAuthResult(boolean success, int errorCode, String message)
    {
        if (!success)
        {
            if (callback != null) callback.onFileSynced(true, 32, 4, recordId, fileName, 0, cloudId, 0, 0, null);
        }
        else
        {
            // フォルダIDから
            com.google.android.gms.drive.f driveFolder = provider.getDriveFile();

            // getDriveFile yields null when the stored folder id is empty or its parsing throws,
            // so that case is reported as 41 before the id is looked at.
            if (driveFolder == null)
            {
                if (callback != null) callback.onFileSynced(true, 41, 4, recordId, fileName, 0, cloudId, 0, 0, null);
            }
            else
            {
                final DeleteCallback deleteCallback = new DeleteCallback(this);

                // Null and an empty string both count as no stored id.
                if (cloudId == null || cloudId.length() <= 0)
                {
                    // IDが無い場合はファイル名からIDを取得してから削除します
                    ResolveIdForDeleteCallback lookupCallback = new ResolveIdForDeleteCallback(this, deleteCallback);
                    provider.lookupItemId(lookupCallback, fileName);
                }
                else
                {
                    DriveId driveId = null;
                    try {
                        driveId = DriveId.a(cloudId);
                    } catch (Exception e) {}

                    // Any exception from DriveId.a is caught and leaves driveId null, so a
                    // malformed cloudId ends with code 51 instead of escaping the callback.
                    if (driveId == null)
                    {
                        if (callback != null) callback.onFileSynced(true, 51, 4, recordId, fileName, 0, cloudId, 0, 0, null);
                    }
                    else
                    {
                        // 削除要求
                        com.google.android.gms.drive.b_2.l.a(GoogleDriveProvider.driveClient, driveId).e(GoogleDriveProvider.driveClient).a(deleteCallback);
                    }
                }
            }
        }
    }
};
