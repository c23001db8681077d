/*
 * Ends a rename: the result status of the metadata change becomes one final onFileSynced call for
 * operation 3, with code 55 on failure or 0 on success. Both cases pass task.title as the last
 * argument.
 */
package com.zenrilin.recorder;

class RenameMetadataCallback implements com.google.android.gms.common.api.s<com.google.android.gms.drive.h.a>
{
    final RenameFileTask task;

    RenameMetadataCallback(RenameFileTask task)
    {
        this.task = task;
    }

    @Override
    public void a(com.google.android.gms.drive.h.a createResult)
    {
        if (task.callback != null)
        {
            if (!createResult.t().isSuccess())
            {
                task.callback.onFileSynced(true, 55, 3, task.recordId, task.fileName, 0, task.cloudId, 0, 0, task.title); // 名前変更に失敗しました
            }
            else
            {
                task.callback.onFileSynced(true, 0, 3, task.recordId, task.fileName, 0, task.cloudId, 0, 0, task.title);
            }
        }
    }
}
