package com.zenrilin.recorder;

final class StatusAdapter implements CloudBackupBase.StatusCallback
{
    final int scope;
    final int action;
    final CloudBackupBase.CountCallback callback;

    /**
     * Устанавливает параметры и колбэк приема отчета.
     */
    StatusAdapter(final int scope, final int action, final CloudBackupBase.CountCallback callback)
    {
        this.scope = scope;
        this.action = action;
        this.callback = callback;
    }

    /**
     * Запускает локальное сравнение и формирует очереди задач.
     */
    @Override
    public void onStatus(final int status)
    {
        // A worker thread starts for every status. LocalSyncRunnable only compares when the status
        // is 0; otherwise it reports all counts as 0.
        new Thread(new LocalSyncRunnable(this, status)).start();
    }
}
