/*
 * Receives the result of the request UploadFileTask sent. Failure ends the upload with code 61.
 * Success hands the contents to a new UploadThread, which copies the local file and later uses
 * driveFile as the target of the create request.
 */
package com.zenrilin.recorder;

class UploadOpenCallback implements com.google.android.gms.common.api.s<com.google.android.gms.drive.c_2.a>
{
    final UploadFileTask uploadTask;
    final com.google.android.gms.drive.f driveFile;

    UploadOpenCallback(UploadFileTask task, com.google.android.gms.drive.f driveFile)
    {
        this.uploadTask = task;
        this.driveFile = driveFile;
    }

    @Override
    public void a(com.google.android.gms.drive.c_2.a result)
    {
        if (!result.t().isSuccess())
        {
            if (uploadTask.callback != null) uploadTask.callback.onFileSynced(true, 61, 1, uploadTask.recordId, uploadTask.path, 0, null, 0, 0, null);
        }
        else
        {
            // アップロードスレッドを開始します
            final com.google.android.gms.drive.d_2 driveContents = result.j();

            new UploadThread(this, driveContents).start();
        }
    }
}
