/*
 * Abstract base for one cloud backup backend, plus static helpers over two provider tables: the
 * current drive's records of remote files (the CloudIdTable, reached through recordDb or the
 * content resolver) and the sync task queue (the SyncTaskTable, reached through taskDb or the
 * content resolver). getInstance picks the backend from the drive-type preference and replaces it
 * when that preference changes, and every helper that filters by CloudDrive goes through it.
 * startSync lists the remote root, ListSyncCallback and SyncRunnable rebuild the records, and the
 * StatusCallback fires afterwards. startSyncReport slots StatusAdapter in, so LocalSyncRunnable
 * then compares local clips with the records and refills the queue through the queue methods.
 * Clips, records and tasks are matched by the date extracted from the file name plus the note
 * flag, never by the name itself.
 */
package com.zenrilin.recorder;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

public abstract class CloudBackupBase
{
    /**
     * Receives one report per LocalSyncRunnable pass, posted to the main handler. It carries the
     * status that pass got from the listing chain and how many upload, download, rename, delete,
     * update (delete plus upload) and remove tasks it queued. All counts are zero when that status
     * is not STATUS_OK.
     */
    public interface CountCallback
    {
        public void onSyncReport(int status, int totalUploads,
                                 int totalDownloads, int totalRenamed, int totalDeleted, int totalUpdated, int totalRemoved);
    }


    public interface StateCallback
    {
        public void onAccountChecked(boolean available, int status, String emailAddress);
    }


    /**
     * In the startSync chain this fires once per run. A listing status other than STATUS_OK is
     * passed on at once. Otherwise PostRunnable passes it on the main handler once SyncRunnable
     * has rebuilt the records.
     */
    public interface StatusCallback
    {
        public void onStatus(int status);
    }


    public interface ItemCallback
    {
        public void onFolderCreated(int status, String folderId, int unusedCode, String unusedText);
    }


    public interface ResultCallback
    {
        public void onAuthResult(boolean available, int status, String message);
    }


    public interface RecordCallback
    {
        public void onRootFolderId(int status, String rootFolderId, int unusedCode, String unusedText);
    }


    public interface NameCallback
    {
        public void onItemId(int status, String itemId, int unusedCode, String unusedText);
    }


    public interface UploadCallback
    {
        public boolean onFileSynced(boolean isFinal, int status, int taskType, long recordId, String fileName, long fileSize,
                                    String cloudId, long completedSize, int unusedCode, String newFileName);
    }


    /**
     * The lists are parallel, with one file per index across fileNames, fileIds, fileSizes and
     * modifiedTimes. ListSyncCallback passes those four on and ignores the folder lists and the
     * last two arguments. SyncRunnable stores each modified time as the record's UploadTime.
     */
    public interface ListCallback
    {
        public void onListLoaded(int status, ArrayList<String> fileNames, ArrayList<String> fileIds, ArrayList<Long> fileSizes, ArrayList<Long> modifiedTimes,
                                 ArrayList<String> folderNames, ArrayList<String> folderIds, int unusedCode, String unusedText);
    }


    /**
     * ListSyncCallback and LocalSyncRunnable compare only against STATUS_OK; every other status
     * value makes both of them skip their work.
     */
    public static final int STATUS_OK = 0;
    public static final int STATUS_BUSY = 1;
    public static final int STATUS_WAITING = 2;
    public static final int STATUS_FAILED = 3;

    public static final int STEP_LIST = 61;
    public static final int STEP_SYNC = 62;

    public static final int MODE_RESTORE = 21;

    public static final int ERROR_CANCELLED = 43;
    public static final int ERROR_AUTH = 41;
    public static final int ERROR_STORAGE = 32;
    public static final int ERROR_QUOTA = 42;
    public static final int ERROR_NETWORK = 31;
    public static final int ERROR_UNKNOWN = 99;

    /**
     * Read only by LocalSyncRunnable, through StatusAdapter.action, to pick what happens to a
     * record that has no matching local clip.
     */
    public static final int ACTION_RESET = 23;
    public static final int ACTION_DELETE_LOCAL = 20;
    public static final int ACTION_DELETE_REMOTE = 21;
    public static final int ACTION_KEEP = 22;

    /**
     * Read by LocalSyncRunnable, through StatusAdapter.scope, to pick what happens to a local clip
     * with no matching record. SCOPE_REMOTE and any value not listed here fall to the upload
     * branch.
     */
    public static final int SCOPE_LOCAL = 10;
    public static final int SCOPE_BOTH = 12;
    public static final int SCOPE_REMOTE = 11;
    public static final int SCOPE_MERGE = 13;

    public static final int TASK_CLEAR = 55;
    public static final int TASK_UPLOAD = 51;
    public static final int TASK_DOWNLOAD = 52;
    public static final int TASK_RENAME = 53;
    public static final int TASK_DELETE = 54;

    public static final int PHASE_A = 71;
    public static final int PHASE_D = 74;
    public static final int PHASE_B = 72;
    public static final int PHASE_C = 73;

    /**
     * Package-private so SyncRunnable can wipe the record table and LocalSyncRunnable can read it
     * directly. One static helper is shared by every thread of a sync run.
     */
    static TableAccess.CloudIdAccess recordDb;
    /**
     * Written only in getInstance. Being volatile, a backend swapped on one thread is seen by the
     * listing, rebuild and comparison threads that call getInstance later.
     */
    private static volatile CloudBackupBase instance;
    private static TableAccess.SyncTaskAccess taskDb;

    /**
     * Both table helpers exist before any static method runs, so none of those methods checks them
     * for null.
     */
    static
    {
        recordDb = new TableAccess.CloudIdAccess();
        taskDb = new TableAccess.SyncTaskAccess();
    }

    public abstract boolean isLoggedIn();

    public abstract void checkAccount(StateCallback stateCallback, boolean wifiOnly);

    public abstract void authenticate(ResultCallback resultCallback);

    public abstract void fetchRootFolderId(RecordCallback recordCallback);

    public abstract void createFolder(final ItemCallback itemCallback, final String parentPath, final String parentId, final String folderName);

    public abstract void connect(final ResultCallback resultCallback, final String accountId, final boolean interactive, final int requestCode,
                             final String unusedText, Object activity, final Object dismissListener);

    protected abstract void deleteRemoteClip(final UploadCallback uploadCallback, long recordId, final String fileName, final String cloudId);

    protected abstract void downloadClip(final UploadCallback uploadCallback, long recordId, final String fileName, final String cloudId, final long fileSize);

    protected abstract void renameRemoteClip(final UploadCallback uploadCallback, long recordId, final String fileName, final String cloudId, final String newFileName);

    protected abstract void uploadClip(final UploadCallback uploadCallback, long recordId, final String fileName, final String savedSessionId, final long offset);

    public abstract void lookupItemId(final NameCallback nameCallback, final String fileName);

    /**
     * Must return the drive-type preference value that selects this backend: 1 for
     * GoogleDriveProvider, 2 for DropboxStorage. getInstance discards the instance whenever the
     * two differ. The value is also the CloudDrive column that scopes every record query.
     */
    public abstract int getDriveType();

    /**
     * startSync calls this with maxFiles 0, passing getFolderId() as folderPath and
     * getRootFolderId() as folderId.
     */
    public abstract void listRemoteFiles(ListCallback listCallback, final String folderPath, final String folderId, final int maxFiles);

    public abstract void disconnect();

    /**
     * Controls how the queue is pruned. When true, queueRename drops earlier rename tasks for the
     * clip and queueDelete drops all of its queued tasks. When false, rename tasks are kept in
     * both cases.
     */
    public abstract boolean isKeepOldCopy();

    public abstract boolean isBusy();

    public abstract String getFolderId();

    public abstract boolean isAvailable();

    /**
     * isReady requires this to be non-null and non-empty, and startSync lists this folder.
     */
    public abstract String getRootFolderId();

    public abstract String getLocalPrefix();

    public abstract String getAccountName();

    /**
     * The value stored under the backend's account id preference and handed to connect: the
     * Google account name, or for Dropbox the access token.
     */
    public abstract String getAccountId();

    public abstract String getRootFolderName();

    public abstract int getVersion();

    /**
     * Hands taskId to taskDb.deleteById and returns its int result unchanged; nothing else is
     * read.
     */
    public static int lookupStatus(final long taskId)
    {
        return CloudBackupBase.taskDb.deleteById(taskId);
    }

    /**
     * Queues task type 1 for the named clip. The task types written by this class are 1
     * queueUpload, 2 queueDownload, 3 queueRename, 4 queueDelete and 5 queueRemove. queueRename
     * and queueDelete match earlier tasks by these numbers, so the numbers must stay in step.
     */
    public static void queueUpload(final String fileName)
    {
        // The extracted date and the note flag form the key that queueRename, queueDelete and the
        // record lookups match on. A later rename of a clip with the same date therefore still
        // finds this row.
        final long recordTime = ClipFile.extractDateFromName(fileName, null);
        final boolean isNoteFile = ClipFile.isNoteFileName(fileName);
        final ContentValues contentValues = new ContentValues();
        contentValues.put("TaskType", Integer.valueOf(1));
        contentValues.put("FileName", fileName);
        // An upload row starts with size 0, no cloud id, no session and CompletedSize 0.
        // updateProgress later writes LastSessionId and CompletedSize, selecting the row by its
        // _id.
        contentValues.put("FileSize", Integer.valueOf(0));
        contentValues.put("RecordTime", Long.valueOf(recordTime));
        contentValues.put("IsTxtFile", Integer.valueOf(isNoteFile ? 1 : 0));
        contentValues.put("ClipNote", "");
        contentValues.put("NewFileName", "");
        contentValues.put("CloudID", "");
        contentValues.put("LastSessionId", "");
        contentValues.put("CompletedSize", Integer.valueOf(0));
        contentValues.put("AddTime", Long.valueOf(System.currentTimeMillis()));
        contentValues.put("UpdTime", Long.valueOf(System.currentTimeMillis()));
        contentValues.put("ReservedInt", Integer.valueOf(0));
        contentValues.put("ReservedStr", "");
        final Uri rowUri = BBApplication.getAppContext().getContentResolver().insert(ProviderContract.SyncTaskTable.CONTENT_URI, contentValues);
        if (rowUri != null)
        {
            contentValues.put("_id", Long.parseLong(rowUri.getPathSegments().get(1)));
        }
    }

    /**
     * Returns UploadTime from the newest row (highest _id) for the current drive whose RecordTime
     * equals recordTime and whose note flag matches. Returns 0 when recordTime is not positive or no row
     * matches.
     */
    public static long getUploadTime(final long recordTime, final boolean isNoteFile)
    {
        long uploadTime = 0L;
        if (recordTime > 0L)
        {
            // Example: rows with _id 4 and 9 both match the drive, date and note flag. The
            // descending _id order puts row 9 first, so its UploadTime is returned.
            final Cursor cursor = CloudBackupBase.recordDb.query3("CloudDrive=? and RecordTime=? and IsTxtFile=?", new String[]
                    {
                            String.valueOf(getInstance().getDriveType()), String.valueOf(recordTime), String.valueOf(isNoteFile ? 1 : 0)
                    }, "_id DESC");
            if (cursor != null)
            {
                final int columnIndex = cursor.getColumnIndex("UploadTime");
                if (cursor.moveToFirst())
                {
                    uploadTime = cursor.getLong(columnIndex);
                }
                cursor.close();
            }
        }
        return uploadTime;
    }

    public static String getCloudIdOfFile(final String fileName)
    {
        String cloudId;
        // A null or empty name returns "" without a query. Otherwise only the date and note flag
        // of the name are used, so any name carrying the same date finds the same record.
        if (fileName != null && fileName.length() > 0)
        {
            cloudId = getCloudIdByTime(ClipFile.extractDateFromName(fileName, null), ClipFile.isNoteFileName(fileName));
        }
        else
        {
            cloudId = "";
        }
        return cloudId;
    }

    /**
     * If the path starts with getLocalPrefix(), that prefix is replaced by getRootFolderName()
     * joined with the rest of the path. In every other case the input comes back unchanged: null
     * instance, null path, no prefix match, or any exception. A null prefix makes startsWith throw
     * NullPointerException, which lands in the catch.
     */
    public static String restorePath(String path)
    {
        // Example: with prefix "/x/clips" and root folder name "Backup", the path "/x/clips/a.m4a"
        // becomes joinPath("Backup", "/a.m4a"), while "/y/a.m4a" is returned as is.
        final CloudBackupBase instance = getInstance();
        if (instance != null && path != null)
        {
            final String localPrefix = instance.getLocalPrefix();
            final String rootFolderName = instance.getRootFolderName();
            try
            {
                if (path.startsWith(localPrefix))
                {
                    path = DeviceUtils.joinPath(rootFolderName, path.substring(localPrefix.length()));
                }
                return path;
            }
            catch (Exception ex)
            {
                return path;
            }
        }
        return path;
    }

    /**
     * Rewrites FileName and IsProtected on every record row of the current drive with the same
     * date and note flag. IsProtected is the flag LocalSyncRunnable checks before deleting an
     * unmatched record under ACTION_KEEP. A null or empty name changes nothing.
     */
    public static void setProtected(final String fileName)
    {
        if (fileName != null && fileName.length() > 0)
        {
            final long recordTime = ClipFile.extractDateFromName(fileName, null);
            final boolean isNoteFile = ClipFile.isNoteFileName(fileName);
            final boolean isProtected = ClipFile.hasProtectedMark(fileName);
            final Uri contentUri = ProviderContract.CloudIdTable.CONTENT_URI;
            final String[] selectionArgs = {String.valueOf(getInstance().getDriveType()), String.valueOf(recordTime), String.valueOf(isNoteFile ? 1 : 0)};
            final ContentValues contentValues = new ContentValues();
            contentValues.put("FileName", fileName);
            contentValues.put("IsProtected", isProtected);
            BBApplication.getAppContext().getContentResolver().update(contentUri, contentValues, "CloudDrive=? and RecordTime=? and IsTxtFile=?", selectionArgs);
        }
    }

    /**
     * LocalSyncRunnable calls this before queuing anything. It passes no selection and no
     * arguments, so the delete is not limited by any column, drive included.
     */
    public static void clearTasks()
    {
        CloudBackupBase.taskDb.deleteWhere(null, null);
    }

    /**
     * LocalSyncRunnable passes the remote size and the remote id here.
     */
    public static void queueDownload(final String fileName, final String cloudId, final long fileSize)
    {
        // Unlike queueUpload and queueRemove, a download row carries the record's size and cloud
        // id.
        final long recordTime = ClipFile.extractDateFromName(fileName, null);
        final boolean isNoteFile = ClipFile.isNoteFileName(fileName);
        final ContentValues contentValues = new ContentValues();
        contentValues.put("TaskType", Integer.valueOf(2));
        contentValues.put("FileName", fileName);
        contentValues.put("FileSize", fileSize);
        contentValues.put("RecordTime", Long.valueOf(recordTime));
        contentValues.put("IsTxtFile", Integer.valueOf(isNoteFile ? 1 : 0));
        contentValues.put("ClipNote", "");
        contentValues.put("NewFileName", "");
        contentValues.put("CloudID", cloudId);
        contentValues.put("LastSessionId", "");
        contentValues.put("CompletedSize", Integer.valueOf(0));
        contentValues.put("AddTime", Long.valueOf(System.currentTimeMillis()));
        contentValues.put("UpdTime", Long.valueOf(System.currentTimeMillis()));
        contentValues.put("ReservedInt", Integer.valueOf(0));
        contentValues.put("ReservedStr", "");
        final Uri rowUri = BBApplication.getAppContext().getContentResolver().insert(ProviderContract.SyncTaskTable.CONTENT_URI, contentValues);
        if (rowUri != null)
        {
            contentValues.put("_id", Long.parseLong(rowUri.getPathSegments().get(1)));
        }
    }

    /**
     * Works in three steps, in order. First, pending uploads (type 1) of the same clip get the new
     * name in place. Next, earlier rename tasks (type 3) are dropped when isKeepOldCopy() is true.
     * Last, a rename task is inserted with the old name in FileName and the new one in
     * NewFileName.
     */
    public static void queueRename(final String fileName, final String newFileName)
    {
        final long recordTime = ClipFile.extractDateFromName(fileName, null);
        final boolean isNoteFile = ClipFile.isNoteFileName(fileName);
        final ContentValues contentValues = new ContentValues();
        contentValues.put("FileName", newFileName);
        contentValues.put("UpdTime", System.currentTimeMillis());
        // Example: an upload queued for old.m4a and not yet run now carries new.m4a as its
        // FileName, and the rename task below is still added.
        BBApplication.getAppContext().getContentResolver().update(ProviderContract.SyncTaskTable.CONTENT_URI, contentValues, "TaskType=? and RecordTime=? and IsTxtFile=?", new String[]
                {
                        String.valueOf(1), String.valueOf(recordTime), String.valueOf(isNoteFile ? 1 : 0)
                });
        // Example: with isKeepOldCopy() true and a rename task already queued for this date, that
        // task is deleted first, so only the newest rename stays. With false, both rename tasks
        // remain.
        if (getInstance().isKeepOldCopy())
        {
            CloudBackupBase.taskDb.deleteWhere("TaskType=? and RecordTime=? and IsTxtFile=?", new String[]
                    {
                            String.valueOf(3), String.valueOf(recordTime), String.valueOf(isNoteFile ? 1 : 0)
            });
        }
        // The same ContentValues held the two update columns, so it is cleared before the insert
        // row is built.
        contentValues.clear();
        contentValues.put("TaskType", Integer.valueOf(3));
        contentValues.put("FileName", fileName);
        contentValues.put("FileSize", Integer.valueOf(0));
        contentValues.put("RecordTime", Long.valueOf(recordTime));
        contentValues.put("IsTxtFile", Integer.valueOf(isNoteFile ? 1 : 0));
        contentValues.put("ClipNote", "");
        contentValues.put("NewFileName", newFileName);
        contentValues.put("CloudID", "");
        contentValues.put("LastSessionId", "");
        contentValues.put("CompletedSize", Integer.valueOf(0));
        contentValues.put("AddTime", Long.valueOf(System.currentTimeMillis()));
        contentValues.put("UpdTime", Long.valueOf(System.currentTimeMillis()));
        contentValues.put("ReservedInt", Integer.valueOf(0));
        contentValues.put("ReservedStr", "");
        final Uri rowUri = BBApplication.getAppContext().getContentResolver().insert(ProviderContract.SyncTaskTable.CONTENT_URI, contentValues);
        if (rowUri != null)
        {
            contentValues.put("_id", Long.parseLong(rowUri.getPathSegments().get(1)));
        }
    }

    /**
     * The match uses only the date and note flag. Example: a clip with a queued upload and a
     * queued rename gets a delete. With isKeepOldCopy() true both are removed. With false only the
     * upload is removed, and the rename survives next to the new type 4 row.
     */
    public static void queueDelete(final String fileName, final String cloudId)
    {
        final long recordTime = ClipFile.extractDateFromName(fileName, null);
        final boolean isNoteFile = ClipFile.isNoteFileName(fileName);
        final boolean keepOldCopy = getInstance().isKeepOldCopy();
        if (keepOldCopy)
        {
            CloudBackupBase.taskDb.deleteWhere("RecordTime=? and IsTxtFile=?", new String[]
                    {
                            String.valueOf(recordTime), String.valueOf(isNoteFile ? 1 : 0)
            });
        }
        else
        {
            CloudBackupBase.taskDb.deleteWhere("RecordTime=? and IsTxtFile=? and TaskType!=?", new String[]
                    {
                            String.valueOf(recordTime), String.valueOf(isNoteFile ? 1 : 0), String.valueOf(3)
            });
        }
        final ContentValues contentValues = new ContentValues();
        contentValues.put("TaskType", Integer.valueOf(4));
        contentValues.put("FileName", fileName);
        contentValues.put("FileSize", Integer.valueOf(0));
        contentValues.put("RecordTime", Long.valueOf(recordTime));
        contentValues.put("IsTxtFile", Integer.valueOf(isNoteFile ? 1 : 0));
        contentValues.put("ClipNote", "");
        contentValues.put("NewFileName", "");
        contentValues.put("CloudID", cloudId);
        contentValues.put("LastSessionId", "");
        contentValues.put("CompletedSize", Integer.valueOf(0));
        contentValues.put("AddTime", Long.valueOf(System.currentTimeMillis()));
        contentValues.put("UpdTime", Long.valueOf(System.currentTimeMillis()));
        contentValues.put("ReservedInt", Integer.valueOf(0));
        contentValues.put("ReservedStr", "");
        final Uri rowUri = BBApplication.getAppContext().getContentResolver().insert(ProviderContract.SyncTaskTable.CONTENT_URI, contentValues);
        if (rowUri != null)
        {
            contentValues.put("_id", Long.parseLong(rowUri.getPathSegments().get(1)));
        }
    }

    /**
     * Same lookup as getUploadTime, but returns CloudID. Returns "" when recordTime is not positive
     * or nothing matches.
     */
    public static String getCloudIdByTime(final long recordTime, final boolean isNoteFile)
    {
        String cloudId = "";
        if (recordTime > 0L)
        {
            final Cursor cursor = CloudBackupBase.recordDb.query3("CloudDrive=? and RecordTime=? and IsTxtFile=?", new String[]
                    {
                            String.valueOf(getInstance().getDriveType()), String.valueOf(recordTime), String.valueOf(isNoteFile ? 1 : 0)
                    }, "_id DESC");
            if (cursor != null)
            {
                final int columnIndex = cursor.getColumnIndex("CloudID");
                if (cursor.moveToFirst())
                {
                    cloudId = cursor.getString(columnIndex);
                }
                cursor.close();
            }
        }
        return cloudId;
    }

    /**
     * Type 5 row with no cloud id or size. LocalSyncRunnable queues it for a local clip that has
     * no record, under SCOPE_BOTH or SCOPE_MERGE.
     */
    public static void queueRemove(final String fileName)
    {
        final long recordTime = ClipFile.extractDateFromName(fileName, null);
        final boolean isNoteFile = ClipFile.isNoteFileName(fileName);
        final ContentValues contentValues = new ContentValues();
        contentValues.put("TaskType", Integer.valueOf(5));
        contentValues.put("FileName", fileName);
        contentValues.put("FileSize", Integer.valueOf(0));
        contentValues.put("RecordTime", Long.valueOf(recordTime));
        contentValues.put("IsTxtFile", Integer.valueOf(isNoteFile ? 1 : 0));
        contentValues.put("ClipNote", "");
        contentValues.put("NewFileName", "");
        contentValues.put("CloudID", "");
        contentValues.put("LastSessionId", "");
        contentValues.put("CompletedSize", Integer.valueOf(0));
        contentValues.put("AddTime", Long.valueOf(System.currentTimeMillis()));
        contentValues.put("UpdTime", Long.valueOf(System.currentTimeMillis()));
        contentValues.put("ReservedInt", Integer.valueOf(0));
        contentValues.put("ReservedStr", "");
        final Uri rowUri = BBApplication.getAppContext().getContentResolver().insert(ProviderContract.SyncTaskTable.CONTENT_URI, contentValues);
        if (rowUri != null)
        {
            contentValues.put("_id", Long.parseLong(rowUri.getPathSegments().get(1)));
        }
    }

    /**
     * Same lookup as getUploadTime, but returns FileName. Returns "" when recordTime is not positive
     * or nothing matches.
     */
    public static String getFileNameByTime(final long recordTime, final boolean isNoteFile)
    {
        String fileName = "";
        if (recordTime > 0L)
        {
            final Cursor cursor = CloudBackupBase.recordDb.query3("CloudDrive=? and RecordTime=? and IsTxtFile=?", new String[]
                    {
                            String.valueOf(getInstance().getDriveType()), String.valueOf(recordTime), String.valueOf(isNoteFile ? 1 : 0)
                    }, "_id DESC");
            if (cursor != null)
            {
                final int columnIndex = cursor.getColumnIndex("FileName");
                if (cursor.moveToFirst())
                {
                    fileName = cursor.getString(columnIndex);
                }
                cursor.close();
            }
        }
        return fileName;
    }

    public static void addCloudRecord(final String fileName, final long fileSize, final long uploadTime, final String cloudId)
    {
        // Nothing is written for a null or empty name or cloud id, or when the name gives no
        // positive date. For example, a listed file whose name carries no date leaves no record,
        // so LocalSyncRunnable never sees it.
        if (fileName != null && fileName.length() > 0 && cloudId != null && cloudId.length() > 0)
        {
            final long recordTime = ClipFile.extractDateFromName(fileName, null);
            final boolean isNoteFile = ClipFile.isNoteFileName(fileName);
            final boolean isProtected = ClipFile.hasProtectedMark(fileName);
            if (recordTime > 0L)
            {
                final ContentValues contentValues = new ContentValues();
                // The row belongs to the drive selected now; SyncRunnable deleted that drive's
                // rows just before adding these.
                contentValues.put("CloudDrive", getInstance().getDriveType());
                contentValues.put("CloudID", cloudId);
                contentValues.put("FileName", fileName);
                contentValues.put("FileSize", fileSize);
                contentValues.put("UploadTime", uploadTime);
                contentValues.put("RecordTime", recordTime);
                contentValues.put("IsTxtFile", Integer.valueOf(isNoteFile ? 1 : 0));
                // The protected flag is taken from the name's mark on each insert, so it follows
                // whatever name the listing returned.
                contentValues.put("IsProtected", Integer.valueOf(isProtected ? 1 : 0));
                contentValues.put("Flag", Integer.valueOf(0));
                contentValues.put("ReservedInt", Integer.valueOf(0));
                contentValues.put("ReservedStr", "");
                final Uri rowUri = BBApplication.getAppContext().getContentResolver().insert(ProviderContract.CloudIdTable.CONTENT_URI, contentValues);
                if (rowUri != null)
                {
                    contentValues.put("_id", Long.parseLong(rowUri.getPathSegments().get(1)));
                }
            }
        }
    }

    public static void startSync(final StatusCallback statusCallback)
    {
        // The listing runs through the current backend with maxFiles 0. ListSyncCallback rebuilds
        // the records on a new thread and only then reports to statusCallback, while a failed
        // listing reports its status straight away.
        getInstance().listRemoteFiles(new ListSyncCallback(statusCallback), getInstance().getFolderId(), getInstance().getRootFolderId(), 0);
    }

    public static void startSyncReport(final CountCallback countCallback, final int scope, final int action)
    {
        // StatusAdapter starts LocalSyncRunnable on a new thread for whatever status arrives. A
        // failed listing therefore still produces one onSyncReport, carrying that status and
        // all-zero counts.
        startSync(new StatusAdapter(scope, action, countCallback));
    }

    public static CloudBackupBase getInstance()
    {
        // The preference is stored as a string and parsed on each call. The default "0" and any
        // value other than 1 or 2 leave no backend, so this returns null after disconnecting any
        // old one. Example: the value changing from 1 to 2 disconnects the GoogleDriveProvider and
        // creates a DropboxStorage on this call.
        final int driveType = Integer.parseInt(BBApplication.getPreferences().getString("pref_item_backup_cloud_drive", String.valueOf(0)));
        if (CloudBackupBase.instance != null && CloudBackupBase.instance.getDriveType() != driveType)
        {
            CloudBackupBase.instance.disconnect();
            CloudBackupBase.instance = null;
        }
        if (CloudBackupBase.instance == null)
        {
            switch (driveType)
            {
                case 1:
                {
                    CloudBackupBase.instance = new GoogleDriveProvider();
                    break;
                }
                case 2:
                {
                    CloudBackupBase.instance = new DropboxStorage();
                    break;
                }
            }
        }
        return CloudBackupBase.instance;
    }

    public static int getRemoteCount()
    {
        // The count arrives as the MIME type string the provider returns for a fixed path under
        // OtherTable. It is parsed as an int, a null type gives 0, and a non-numeric type would
        // throw NumberFormatException.
        final String type = BBApplication.getAppContext().getContentResolver().getType(Uri.withAppendedPath(ProviderContract.OtherTable.CONTENT_URI, String.valueOf(6208)));
        int count;
        if (type != null)
        {
            count = Integer.parseInt(type);
        }
        else
        {
            count = 0;
        }
        return count;
    }

    public static int countFiles()
    {
        int count = 0;
        // Counts record rows for the current drive only. The single aggregate column is read at
        // position 0, and a missing cursor or an empty result leaves 0.
        final Cursor cursor = CloudBackupBase.recordDb.queryColumns(new String[]
                {
                        "count(*) AS " + "count"
        }, "CloudDrive=?", new String[]
                {
                        String.valueOf(getInstance().getDriveType())
        }, null);
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                count = cursor.getInt(0);
            }
            cursor.close();
        }
        return count;
    }

    /**
     * True only when a backend exists, reports itself logged in, and has a non-empty account id and
     * root folder id.
     */
    public static boolean isReady()
    {
        boolean ready = false;
        final CloudBackupBase instance = getInstance();
        if (instance != null)
        {
            final String accountId = instance.getAccountId();
            final String rootFolderId = instance.getRootFolderId();
            if (instance.isLoggedIn() && accountId != null && accountId.length() > 0 && rootFolderId != null && rootFolderId.length() > 0)
            {
                ready = true;
            }
        }
        return ready;
    }

    public static boolean isNetworkAllowed()
    {
        // Both network checks run on every call. With the wifi-only preference on (its default)
        // the result is the second check alone; otherwise it is the first check alone.
        final boolean defaultConnected = DeviceUtils.isNetworkConnected(-1);
        final boolean wifiConnected = DeviceUtils.isNetworkConnected(1);
        final boolean wifiOnly = BBApplication.getPreferences().getBoolean("pref_item_backup_using_wifi_only", true);
        return !wifiOnly && defaultConnected || wifiOnly && wifiConnected;
    }

    /**
     * Returns the number of task rows updated: 1 for an existing taskId and 0 when that row is
     * gone. Only the progress fields and UpdTime change.
     */
    public static int updateProgress(final long taskId, final String sessionId, final long completedSize)
    {
        final Uri contentUri = ProviderContract.SyncTaskTable.CONTENT_URI;
        final String[] selectionArgs = {String.valueOf(taskId)};
        final ContentValues contentValues = new ContentValues();
        contentValues.put("LastSessionId", sessionId);
        contentValues.put("CompletedSize", completedSize);
        contentValues.put("UpdTime", System.currentTimeMillis());
        return BBApplication.getAppContext().getContentResolver().update(contentUri, contentValues, "_id=?", selectionArgs);
    }

    /**
     * Deletes every record row of the current drive that shares the name's date and note flag,
     * whatever name the row holds. A null or empty name does nothing.
     */
    public static void deleteRecord(final String fileName)
    {
        if (fileName != null && fileName.length() > 0)
        {
            final long recordTime = ClipFile.extractDateFromName(fileName, null);
            CloudBackupBase.recordDb.deleteWhere("CloudDrive=? and RecordTime=? and IsTxtFile=?", new String[]
                    {
                            String.valueOf(getInstance().getDriveType()), String.valueOf(recordTime), String.valueOf(ClipFile.isNoteFileName(fileName) ? 1 : 0)
            });
        }
    }
}
