/*
 * Receives the backend's listing for startSync. A status other than STATUS_OK goes straight to the
 * StatusCallback, if one was given, on the thread that delivered the listing. An OK listing starts
 * a new thread running SyncRunnable with the names, ids, sizes and modified times, and the folder
 * lists and last two arguments are dropped.
 */
package com.zenrilin.recorder;

import java.util.ArrayList;

final class ListSyncCallback implements CloudBackupBase.ListCallback
{
    final CloudBackupBase.StatusCallback callback;

    /**
     * Сохраняет колбэк для синхронизации.
     */
    ListSyncCallback(final CloudBackupBase.StatusCallback callback)
    {
        this.callback = callback;
    }

    /**
     * Обрабатывает список и запускает поток синхронизации.
     */
    @Override
    public void onListLoaded(final int status, final ArrayList<String> names, final ArrayList<String> cloudIds, final ArrayList<Long> sizes, final ArrayList<Long> uploadTimes, final ArrayList<String> list5, final ArrayList<String> list6, final int n2, final String nextPageToken)
    {
        if (status != CloudBackupBase.STATUS_OK)
        {
            if (this.callback != null)
            {
                this.callback.onStatus(status);
            }
        }
        else
        {
            new Thread(new SyncRunnable(this, names, cloudIds, sizes, uploadTimes, status)).start();
        }
    }
}
