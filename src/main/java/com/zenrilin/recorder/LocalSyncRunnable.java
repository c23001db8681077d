/*
 * Compares the clips stored locally with the current drive's remote records, refills the sync task
 * queue, then reports how many tasks of each kind it queued. Local clips and records are paired by
 * the date extracted from the name plus the note flag. A first pass walks the local clips and a
 * second walks the records, and the owning StatusAdapter's scope and action choose what each
 * unmatched item gets. Counts reach the CountCallback through CountReportRunnable posted to the
 * main handler, and they stay zero when status is not STATUS_OK.
 */
package com.zenrilin.recorder;

import android.database.Cursor;
import android.support.v4.provider.DocumentFile;

import java.util.ArrayList;

class LocalSyncRunnable implements Runnable
{
    final StatusAdapter owner;
    final int status;

    LocalSyncRunnable(StatusAdapter owner, int status)
    {
        this.owner = owner;
        this.status = status;
    }

    /**
     * Сравнивает локальные и удаленные записи и формирует задания.
     */
    @Override
    public void run()
    {
        DeviceUtils.setMediumPriority();
        int uploads = 0;
        int downloads = 0;
        int renamed = 0;
        int deleted = 0;
        int updated = 0;
        int removed = 0;
        if (this.status == CloudBackupBase.STATUS_OK)
        {
            // Clears the queue before any task is added, so after this pass the queue holds only
            // what the comparison below queues.
            CloudBackupBase.clearTasks();
            ArrayList<String> clipNames = FileManager.getClipLocation().listClipNames(-1, true);
            // Keys are computed once, parallel to clipNames by index, so both passes compare date
            // and note flag without parsing names again.
            ArrayList<Long> recordTimes = new ArrayList<Long>();
            ArrayList<Boolean> isTextFiles = new ArrayList<Boolean>();
            for (int index = 0; index < clipNames.size(); index++)
            {
                recordTimes.add(ClipFile.extractDateFromName(clipNames.get(index), null));
                isTextFiles.add(ClipFile.isNoteFileName(clipNames.get(index)));
            }
            // Holds all records of the current drive, unsorted. The first pass rewinds this cursor
            // for every local clip, so that pass takes clips times records steps.
            Cursor remoteCursor = CloudBackupBase.recordDb.query3("CloudDrive=?", new String[]
                    {
                            String.valueOf(CloudBackupBase.getInstance().getDriveType())
            }, null);
            // These stay 0 only when the cursor is null, and in that case no column is ever read.
            int nameIndex = 0;
            int sizeIndex = 0;
            int idIndex = 0;
            int uploadIndex = 0;
            int timeIndex = 0;
            int typeIndex = 0;
            int protectIndex = 0;
            if (remoteCursor != null)
            {
                nameIndex = remoteCursor.getColumnIndex("FileName");
                sizeIndex = remoteCursor.getColumnIndex("FileSize");
                idIndex = remoteCursor.getColumnIndex("CloudID");
                uploadIndex = remoteCursor.getColumnIndex("UploadTime");
                timeIndex = remoteCursor.getColumnIndex("RecordTime");
                typeIndex = remoteCursor.getColumnIndex("IsTxtFile");
                protectIndex = remoteCursor.getColumnIndex("IsProtected");
            }
            // SCOPE_LOCAL skips the pass over local clips.
            if (owner.scope != CloudBackupBase.SCOPE_LOCAL)
            {
                for (int index = 0; index < clipNames.size(); index++)
                {
                    String localName = clipNames.get(index);
                    long recordTime = recordTimes.get(index);
                    boolean isNote = isTextFiles.get(index);
                    String remoteName = null;
                    String remoteId = null;
                    long remoteTime = 0L;
                    // A clip whose name gives no positive date never matches a record, so it
                    // always falls to the scope branches below.
                    if (recordTime > 0L && remoteCursor != null)
                    {
                        remoteCursor.moveToFirst();
                        while (!remoteCursor.isAfterLast())
                        {
                            long remoteRecordTime = remoteCursor.getLong(timeIndex);
                            boolean remoteIsNote = remoteCursor.getInt(typeIndex) == 1;
                            // The first record with the same date and note flag wins. With no sort
                            // order given, which record comes first depends on the provider.
                            if (recordTime == remoteRecordTime && isNote == remoteIsNote)
                            {
                                remoteName = remoteCursor.getString(nameIndex);
                                remoteId = remoteCursor.getString(idIndex);
                                remoteTime = remoteCursor.getLong(uploadIndex);
                                break;
                            }
                            remoteCursor.moveToNext();
                        }
                    }
                    if (remoteId != null)
                    {
                        // Notes are compared by time, audio clips by name. Example: a local note
                        // modified at 5000 against a record with UploadTime 4000 queues a delete
                        // and an upload and counts one update. At 4000 or earlier nothing is
                        // queued.
                        if (isNote)
                        {
                            DocumentFile localFile = FileManager.getClipLocation().findFile(localName);
                            if (localFile != null && localFile.lastModified() > remoteTime)
                            {
                                // The delete has to come first. queueDelete removes queued tasks
                                // with the same date and note flag, uploads included, so an upload
                                // queued before it would be lost.
                                CloudBackupBase.queueDelete(remoteName, remoteId);
                                CloudBackupBase.queueUpload(localName);
                                updated++;
                            }
                        }
                        else if (!localName.equals(remoteName))
                        {
                            // Same date and note flag but a different name, so the remote copy is
                            // renamed to the local name instead of being uploaded again.
                            CloudBackupBase.queueRename(remoteName, localName);
                            renamed++;
                        }
                    }
                    else if (owner.scope == CloudBackupBase.SCOPE_BOTH)
                    {
                        // SCOPE_BOTH queues type 5 for unmatched clips,
                        // except clips carrying the protected mark, which are skipped and not
                        // counted.
                        if (ClipFile.hasProtectedMark(localName))
                        {
                            continue;
                        }
                        CloudBackupBase.queueRemove(localName);
                        removed++;
                    }
                    else if (owner.scope == CloudBackupBase.SCOPE_MERGE)
                    {
                        // SCOPE_MERGE queues type 5 even for protected
                        // clips.
                        CloudBackupBase.queueRemove(localName);
                        removed++;
                    }
                    else
                    {
                        // Reached for SCOPE_REMOTE and any scope value not handled above, so the
                        // unmatched clip is uploaded.
                        CloudBackupBase.queueUpload(localName);
                        uploads++;
                    }
                }
            }
            // ACTION_DELETE_LOCAL skips the remote pass, so no remote record is downloaded or
            // deleted.
            if (remoteCursor != null && owner.action != CloudBackupBase.ACTION_DELETE_LOCAL)
            {
                // The cursor is rewound for the second pass, which scans the local keys for each
                // record, so this pass also costs records times clips steps.
                remoteCursor.moveToFirst();
                while (!remoteCursor.isAfterLast())
                {
                    String remoteName = remoteCursor.getString(nameIndex);
                    long remoteSize = remoteCursor.getLong(sizeIndex);
                    String remoteId = remoteCursor.getString(idIndex);
                    long remoteRecordTime = remoteCursor.getLong(timeIndex);
                    boolean remoteIsNote = remoteCursor.getInt(typeIndex) == 1;
                    boolean remoteProtected = remoteCursor.getInt(protectIndex) == 1;
                    String localName = null;
                    // A record with no positive RecordTime never matches a clip and lands in the
                    // unmatched branch.
                    if (remoteRecordTime > 0L)
                    {
                        for (int index = 0; index < clipNames.size(); index++)
                        {
                            long recordTime = recordTimes.get(index);
                            boolean isNote = isTextFiles.get(index);
                            if (recordTime == remoteRecordTime && isNote == remoteIsNote)
                            {
                                localName = clipNames.get(index);
                                break;
                            }
                        }
                    }
                    if (localName == null)
                    {
                        // ACTION_KEEP: unmatched records are deleted unless they are marked
                        // protected.
                        if (owner.action == CloudBackupBase.ACTION_KEEP)
                        {
                            if (!remoteProtected)
                            {
                                CloudBackupBase.queueDelete(remoteName, remoteId);
                                deleted++;
                            }
                        }
                        else if (owner.action == CloudBackupBase.ACTION_RESET)
                        {
                            // ACTION_RESET: unmatched records are deleted even if protected.
                            CloudBackupBase.queueDelete(remoteName, remoteId);
                            deleted++;
                        }
                        else
                        {
                            // Any other action, ACTION_DELETE_REMOTE included, queues a download
                            // task carrying the remote id and size.
                            CloudBackupBase.queueDownload(remoteName, remoteId, remoteSize);
                            downloads++;
                        }
                    }
                    remoteCursor.moveToNext();
                }
            }
            // Closed only after both passes, which share it.
            if (remoteCursor != null)
            {
                remoteCursor.close();
            }
        }
        // With no CountCallback nothing is reported. Otherwise the counts go to the main handler
        // 10 ms later, and an exception while posting is swallowed, leaving the report
        // undelivered.
        if (owner.callback != null)
        {
            CountReportRunnable target = new CountReportRunnable(this, uploads, downloads, renamed, deleted, updated, removed);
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
