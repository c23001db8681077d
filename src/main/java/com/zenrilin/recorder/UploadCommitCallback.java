/*
 * Ends an upload after UploadThread has written the whole file and sent the create request. A
 * failed result reports code 53 for operation 1 with no id, and success reports code 0 with the
 * new item's id. fileSize and bytesRead come from the thread, so both reports carry its final
 * counts.
 */
package com.zenrilin.recorder;

class UploadCommitCallback implements com.google.android.gms.common.api.s<com.google.android.gms.drive.f.a>
{
    final UploadThread thread;
    final long fileSize, bytesRead;

    UploadCommitCallback(UploadThread thread, long fileSize, long bytesRead)
    {
        this.thread = thread;
        this.fileSize = fileSize;
        this.bytesRead = bytesRead;
    }

    @Override
    public void a(com.google.android.gms.drive.f.a uploadResult)
    {
        if (!uploadResult.t().isSuccess())
        {
            // The same driveContents.a call that UploadThread makes on its failure paths runs here
            // before the report, with any exception ignored.
            try { thread.driveContents.a(GoogleDriveProvider.driveClient); } catch (Exception e) { }
            if (thread.openCallback.uploadTask.callback != null)
                thread.openCallback.uploadTask.callback.onFileSynced(true, 53, 1, thread.openCallback.uploadTask.recordId, thread.openCallback.uploadTask.path, fileSize, null, bytesRead, 0, null);
        }
        else
        {
            // アップロードが完了しました
            if (thread.openCallback.uploadTask.callback != null)
                thread.openCallback.uploadTask.callback.onFileSynced(true, 0, 1, thread.openCallback.uploadTask.recordId, thread.openCallback.uploadTask.path, fileSize, uploadResult.m().a().x(), bytesRead, 0, null);
        }
    }
}
