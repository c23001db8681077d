/*
 * Receives the result of the open request sent by DownloadFileTask or DownloadOpenCallback. A
 * failed result ends the download with code 62 for operation 2. A successful one hands its
 * contents to a new DownloadThread, so the copy runs on that thread.
 */
package com.zenrilin.recorder;

class DownloadContentsCallback implements com.google.android.gms.common.api.s<com.google.android.gms.drive.c_2.a>
{
    final DownloadFileTask task;

    DownloadContentsCallback(DownloadFileTask task)
    {
        this.task = task;
    }

    @Override
    public void a(com.google.android.gms.drive.c_2.a result)
    {
        if (!result.t().isSuccess())
        {
            if (task.callback != null) task.callback.onFileSynced(true, 62, 2, task.recordId, task.path, task.size, task.cloudId, task.progress, 0, null);
        }
        else
        {
            // ファイル保存を試行します
            final com.google.android.gms.drive.d_2 driveContents = result.j();
            new DownloadThread(this, driveContents).start();
        }
    }
}
