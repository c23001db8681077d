/*
 * Runs a rename once authenticate answers. After checking the auth result and the backup folder,
 * it sends a change set built from title, and RenameMetadataCallback reports the outcome. With no
 * stored cloudId it first calls lookupItemId on fileName, and ResolveIdForRenameCallback sends the
 * same change with the id found. Early failures end with one final onFileSynced call for operation
 * 3 with code 32, 41 or 51.
 */
package com.zenrilin.recorder;

import com.google.android.gms.drive.DriveId;

class RenameFileTask implements CloudBackupBase.ResultCallback
{
    final GoogleDriveProvider provider;
    final CloudBackupBase.UploadCallback callback;
    final long recordId;
    final String fileName;
    final String cloudId;
    final String title;

    RenameFileTask(GoogleDriveProvider drive, CloudBackupBase.UploadCallback callback, long recordId, String path, String cloudId, String name)
    {
        this.provider = drive;
        this.callback = callback;
        this.recordId = recordId;
        this.fileName = path;
        this.cloudId = cloudId;
        this.title = name;
    }

    @Override
    public void onAuthResult(boolean success, int errorCode, String message)
    {
        if (!success)
        {
            if (callback != null) callback.onFileSynced(true, 32, 3, recordId, fileName, 0, cloudId, 0, 0, null);
        }
        else
        {
            // フォルダIDから
            com.google.android.gms.drive.f driveFolder = provider.getDriveFile();

            // A null folder, from an empty or unparsable stored folder id, is reported as 41
            // before the item id is checked at all.
            if (driveFolder == null)
            {
                if (callback != null) callback.onFileSynced(true, 41, 3, recordId, fileName, 0, cloudId, 0, 0, null);
            }
            else
            {
                // One callback instance serves both the direct request and the lookup path, so the
                // final report takes the same form either way.
                final com.google.android.gms.common.api.s<com.google.android.gms.drive.h.a> metaCallback = new RenameMetadataCallback(this);

                if (cloudId == null || cloudId.length() <= 0)
                {
                    // IDが無い場合はファイル名からIDを取得してから変更します
                    final CloudBackupBase.NameCallback lookupCallback = new ResolveIdForRenameCallback(this, metaCallback);
                    provider.lookupItemId(lookupCallback, fileName);
                }
                else
                {
                    DriveId driveId = null;
                    try {
                        driveId = DriveId.a(cloudId);
                    } catch (Exception e) {}

                    // A parse that throws leaves driveId null and ends with 51, the same code
                    // lookupItemId uses when no title matches.
                    if (driveId == null)
                    {
                        if (callback != null) callback.onFileSynced(true, 51, 3, recordId, fileName, 0, cloudId, 0, 0, null);
                    }
                    else
                    {
                        com.google.android.gms.drive.n changeSet = new com.google.android.gms.drive.n.a().d(title).a();

                        com.google.android.gms.drive.b_2.l.a(GoogleDriveProvider.driveClient, driveId).b(GoogleDriveProvider.driveClient, changeSet).a(metaCallback);
                    }
                }
            }
        }
    }
};
