/*
 * Records each progress value in the task and forwards it as a non-final report. A false return
 * from the callback sets task.cancelled, which DownloadThread checks between writes.
 */
package com.zenrilin.recorder;

class DownloadProgressListener implements com.google.android.gms.drive.e.a
{
    final DownloadFileTask task;

    DownloadProgressListener(DownloadFileTask task)
    {
        this.task = task;
    }

    @Override
    // ダウンロード中の進捗通知
    public void a(long progress, long max)
    {
        task.progress = progress;

        if (!task.cancelled && max > 0)
        {
            if (!task.callback.onFileSynced(false, 0, 2, task.recordId, task.path, task.size, task.cloudId, task.progress, 0, null)) task.cancelled = true;
        }
    }
}
