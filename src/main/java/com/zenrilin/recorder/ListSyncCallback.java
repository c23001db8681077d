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
    public void onListLoaded(final int n, final ArrayList<String> list, final ArrayList<String> list2, final ArrayList<Long> list3, final ArrayList<Long> list4, final ArrayList<String> list5, final ArrayList<String> list6, final int n2, final String s)
    {
        // A non-zero status goes straight to the callback on the calling thread and no records
        // change. On 0, the first four lists move to a worker thread and 0 is passed on as the
        // status.
        if (n != 0)
        {
            if (this.callback != null)
            {
                this.callback.onStatus(n);
            }
        }
        else
        {
            new Thread(new SyncRunnable(this, list, list2, list3, list4, n)).start();
        }
    }
}
