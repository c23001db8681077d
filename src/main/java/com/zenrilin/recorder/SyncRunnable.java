/*
 * Rebuilds the current drive's records from one successful listing, on its own thread. It first
 * deletes every record row for the drive, then adds one row per listed file through
 * addCloudRecord, so rows for files gone from the listing disappear. The four lists are read at
 * the same index and must stay in step. A file that addCloudRecord rejects, such as one whose name
 * gives no date, leaves no row. If a StatusCallback was given, PostRunnable then reports the
 * status on the main handler 10 ms later.
 */
package com.zenrilin.recorder;

import java.util.ArrayList;

class SyncRunnable implements Runnable
{
    final ArrayList<String> names;
    final ArrayList<String> cloudIds;
    final ArrayList<Long> sizes;
    final ArrayList<Long> uploadTimes;
    final ListSyncCallback owner;
    final int status;

    SyncRunnable(final ListSyncCallback owner, final ArrayList<String> names, final ArrayList<String> cloudIds, final ArrayList<Long> sizes, final ArrayList<Long> uploadTimes, final int status)
    {
        this.owner = owner;
        this.names = names;
        this.cloudIds = cloudIds;
        this.sizes = sizes;
        this.uploadTimes = uploadTimes;
        this.status = status;
    }

    /**
     * Очищает локальную БД и заполняет ее удаленными данными.
     */
    @Override
    public void run()
    {
        DeviceUtils.setMediumPriority();
        CloudBackupBase.recordDb.deleteWhere("CloudDrive=?", new String[]
                {
                        String.valueOf(CloudBackupBase.getInstance().getDriveType())
        });
        int index;
        for (index = 0; index < this.names.size(); ++index)
        {
            CloudBackupBase.addCloudRecord(this.names.get(index), this.sizes.get(index), this.uploadTimes.get(index), this.cloudIds.get(index));
        }
        if (this.owner.callback != null)
        {
            final PostRunnable target = new PostRunnable(this);
            try
            {
                BBApplication.getMainHandler().postDelayed(target, 10L);
            }
            catch (Exception ignored)
            {
            }
        }
    }
}
