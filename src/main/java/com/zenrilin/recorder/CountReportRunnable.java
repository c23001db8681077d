/*
 * Carries the six counts of one LocalSyncRunnable pass to the main thread. There, run hands them,
 * with that pass's status, to the StatusAdapter's CountCallback. owner.owner is that
 * StatusAdapter, and LocalSyncRunnable checks its callback for null before posting.
 */
package com.zenrilin.recorder;

class CountReportRunnable implements Runnable
{
    final LocalSyncRunnable owner;
    final int uploads;
    final int downloads;
    final int renames;
    final int deletes;
    final int updates;
    final int removes;

    CountReportRunnable(LocalSyncRunnable owner, int uploads, int downloads, int renames, int deletes, int updates, int removes)
    {
        this.owner = owner;
        this.uploads = uploads;
        this.downloads = downloads;
        this.renames = renames;
        this.deletes = deletes;
        this.updates = updates;
        this.removes = removes;
    }

    /**
     * Отправляет отчет о количестве операций владельцу.
     */
    @Override
    public void run()
    {
        owner.owner.callback.onSyncReport(owner.status, uploads, downloads, renames, deletes, updates, removes);
    }
}
