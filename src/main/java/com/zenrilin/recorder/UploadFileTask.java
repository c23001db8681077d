/*
 * Starts an upload once authenticate answers. Authentication failure reports 32 and an unusable
 * backup folder 41, both as final operation 1 reports with no size or id. Otherwise it sends a
 * request whose result goes to UploadOpenCallback, which keeps the backup folder for the final
 * create step.
 */
package com.zenrilin.recorder;

class UploadFileTask implements CloudBackupBase.ResultCallback
{
    final GoogleDriveProvider provider;
    final CloudBackupBase.UploadCallback callback;
    final long recordId;
    final String path;

    UploadFileTask(GoogleDriveProvider provider, CloudBackupBase.UploadCallback callback, long id, String path)
    {
        this.provider = provider;
        this.callback = callback;
        this.recordId = id;
        this.path = path;
    }

    @Override
    public void onAuthResult(boolean success, int errorCode, String message)
    {
        if (!success)
        {
            if (callback != null) callback.onFileSynced(true, 32, 1, recordId, path, 0, null, 0, 0, null);
        }
        else
        {
            // フォルダIDから
            com.google.android.gms.drive.f driveFolderId = provider.getDriveFile();

            if (driveFolderId == null)
            {
                if (callback != null) callback.onFileSynced(true, 41, 1, recordId, path, 0, null, 0, 0, null);
            }
            else
            {
                // The folder is fixed here, so later changes to the stored folder id do not move
                // this upload.
                final UploadOpenCallback openCallback = new UploadOpenCallback(this, driveFolderId);
                com.google.android.gms.drive.b_2.l.b(GoogleDriveProvider.driveClient).a(openCallback);
            }
        }
    }
}
