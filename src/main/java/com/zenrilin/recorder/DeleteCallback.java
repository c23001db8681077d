/*
 * Ends a delete begun by DeleteFileTask, either directly or after ResolveIdForDeleteCallback finds
 * the id: the Status of the Drive request becomes one final onFileSynced call for operation 4,
 * with code 54 when it failed and 0 when it succeeded.
 */
package com.zenrilin.recorder;

import com.google.android.gms.common.api.Status;

class DeleteCallback implements com.google.android.gms.common.api.s<Status>
{
    final DeleteFileTask task;

    DeleteCallback(DeleteFileTask task)
    {
        this.task = task;
    }

    @Override
    public void a(Status status)
    {
        if (task.callback != null)
        {
            if (!status.getStatus().isSuccess())
            {
                task.callback.onFileSynced(true, 54, 4, task.recordId, task.fileName, 0, task.cloudId, 0, 0, null); //  削除に失敗しました
            }
            else
            {
                task.callback.onFileSynced(true, 0, 4, task.recordId, task.fileName, 0, task.cloudId, 0, 0, null); //  削除しました
            }
        }
    }
}
