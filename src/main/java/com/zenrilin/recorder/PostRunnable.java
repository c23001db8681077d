package com.zenrilin.recorder;

class PostRunnable implements Runnable
{
    final SyncRunnable syncRunnable;

    /**
     * Сохраняет владельца SyncRunnable для последующего обратного вызова.
     */
    PostRunnable(final SyncRunnable syncRunnable)
    {
        this.syncRunnable = syncRunnable;
    }

    /**
     * Возвращает статус через колбэк владельца.
     */
    @Override
    public void run()
    {
        // Runs on the main thread. SyncRunnable only creates this object when callback is
        // non-null.
        this.syncRunnable.owner.callback.onStatus(this.syncRunnable.status);
    }
}
