/*
 * Exposes the recorder's SQLite database through a content provider with five tables: recorded
 * clips, contact numbers grouped by type, key/value settings, cloud file ids and sync tasks. Each
 * insert, delete, update and query call runs its URI through URI_MATCHER to pick a table, and the
 * "/#" forms narrow the call to one _id. When the provider starts, it loads row counts per table
 * and per type column into static fields. After that only insert and delete adjust them, so
 * getType can return them for "Other/#" URIs without running a query. getType also answers the
 * checker URIs by matching a phone number's trailing digits against RecContact rows. Clip change
 * notifications are held back while notifyCounter is negative, and the data operations show an
 * error dialog and return an empty result when the database failed to open.
 */
package com.zenrilin.recorder;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;

/**
 * A provider instance owns only dbHelper. The counters, projection maps and matcher are static, so
 * every instance in the process shares them.
 */
public class SqlProvider extends ContentProvider {

    /**
     * Identity maps given to SQLiteQueryBuilder in query. A caller's projection may name only the
     * columns listed in the matching map.
     */
    private static HashMap<String, String> clipProjectionMap;
    private static HashMap<String, String> recContactProjectionMap;
    private static HashMap<String, String> keyValueProjectionMap;
    private static HashMap<String, String> cloudIdProjectionMap;
    private static HashMap<String, String> syncTaskProjectionMap;

    /**
     * Maps provider URIs to the integer codes below. It is built in the static block at the end of
     * the class.
     */
    private static final UriMatcher URI_MATCHER;

    /**
     * Values for the Direction column. insert requires a Direction only for ClipType 0 rows and
     * does not check its range.
     */
    public static final int DIRECTION_INCOMING = 0;
    public static final int DIRECTION_OUTGOING = 1;

    /**
     * Cached row counts. Clip rows are split by ClipType 0 or any other value, RecContact rows by
     * RecContactType 0, 1 or any other value, and the rest are whole-table counts. loadRowCounts
     * fills them, and afterwards only insert and delete change them, never update.
     */
    private static volatile int clipCountTypeZero = 0;
    private static volatile int clipCountTypeOne = 0;
    private static volatile int contactCountTypeZero = 0;
    private static volatile int contactCountTypeOne = 0;
    private static volatile int contactCountTypeTwo = 0;
    private static volatile int keyValueCount = 0;
    private static volatile int cloudIdCount = 0;
    private static volatile int syncTaskCount = 0;
    /**
     * Smallest StartTime read by the two clip queries at load time, with 0 meaning none was found.
     * Later inserts and deletes do not change it.
     */
    private static long earliestStartTime = 0;
    /**
     * Always zero or negative. While it is negative, Clip inserts, deletes and updates send no
     * change notification. Only adjustNotifyCounter moves it.
     */
    private static volatile int notifyCounter = 0;

    private DatabaseHelper dbHelper;

    /**
     * Codes returned by URI_MATCHER. Each table has a directory code and a "/#" single-row code,
     * and every switch in the class branches on these values.
     */
    private static final int CLIP_CODE = 1;
    private static final int CLIP_ID_CODE = 2;
    private static final int REC_CONTACT_CODE = 3;
    private static final int REC_CONTACT_ID_CODE = 4;
    private static final int KEY_VALUE_CODE = 5;
    private static final int KEY_VALUE_ID_CODE = 6;
    private static final int CLOUD_ID_CODE = 7;
    private static final int CLOUD_ID_ID_CODE = 8;
    private static final int SYNC_TASK_CODE = 9;
    private static final int SYNC_TASK_ID_CODE = 10;

    /**
     * Codes for the number-check URIs, handled only by getType. They select RecContactType 0, 1
     * and 2 in that order.
     */
    private static final int INC_CHECKER_CODE = 31;
    private static final int EXC_CHECKER_CODE = 32;
    private static final int PRO_CHECKER_CODE = 33;

    /**
     * OTHER_ID_CODE exposes the cached counters through getType. Plain "Other" is registered, but
     * every switch sends it to its default branch, which throws.
     */
    private static final int OTHER_CODE = 61;
    private static final int OTHER_ID_CODE = 62;

    /**
     * Used only as a source of characters by assembleSelection in loadRowCounts. It is never run
     * as SQL on its own.
     */
    private static final String CLIP_COUNT_QUERY_FRAGMENT = "TeleNumb, ContactName where (ContactName like %s) AND ClipType=1";

    /**
     * Fresh Clip schema. The three UNIQUE ... ON CONFLICT FAIL clauses make an insert fail when
     * its StartTime, ClipFileName or RecordTime repeats an existing row, and insert then treats it
     * as no row added.
     */
    private static final String CREATE_CLIP_TABLE = "CREATE TABLE Clip ("
        + "_id INTEGER PRIMARY KEY,"
        + "TeleNumb TEXT,"
        + "ContactName TEXT,"
        + "Direction INTEGER,"
        + "StartTime INTEGER NOT NULL,"
        + "DurationSeconds INTEGER NOT NULL,"
        + "ClipType INTEGER NOT NULL,"
        + "ClipFormat INTEGER NOT NULL,"
        + "ClipFileName TEXT    NOT NULL,"
        + "ClipFileSize INTEGER NOT NULL,"
        + "ClipNote TEXT,"
        + "ReservedInt INTEGER,"
        + "ReservedStr TEXT,"
        + "TimeZoneOffset INTEGER NOT NULL,"
        + "ProtectType INTEGER NOT NULL,"
        + "RecordTime INTEGER NOT NULL,"
        + "UNIQUE(StartTime) ON CONFLICT FAIL,"
        + "UNIQUE(ClipFileName) ON CONFLICT FAIL,"
        + "UNIQUE(RecordTime) ON CONFLICT FAIL"
        + ");";

    /**
     * A number may appear once per RecContactType, so the same number can be stored under several
     * types at once.
     */
    private static final String CREATE_REC_CONTACT_TABLE = "CREATE TABLE RecContact ("
        + "_id INTEGER PRIMARY KEY,"
        + "RecContactType INTEGER NOT NULL,"
        + "TeleNumb TEXT NOT NULL,"
        + "ContactName TEXT,"
        + "ReservedInt INTEGER,"
        + "ReservedStr TEXT,"
        + "UNIQUE(RecContactType, TeleNumb) ON CONFLICT FAIL"
        + ");";

    /**
     * Key is unique, so a second insert for an existing key fails instead of replacing the row;
     * changing a value has to go through update.
     */
    private static final String CREATE_KEYVALUE_TABLE = "CREATE TABLE KeyValue ("
            + "_id INTEGER PRIMARY KEY,"
            + "Key TEXT NOT NULL,"
            + "Value TEXT NOT NULL,"
            + "ReservedInt INTEGER,"
            + "ReservedStr TEXT,"
            + "UNIQUE(Key) ON CONFLICT FAIL"
            + ");";

    /**
     * A cloud id is unique only within its CloudDrive value; the same CloudID may exist under
     * different drives.
     */
    private static final String CREATE_CLOUDID_TABLE = "CREATE TABLE CloudId ("
            + "_id INTEGER PRIMARY KEY,"
            + "CloudDrive INTEGER NOT NULL,"
            + "CloudID TEXT    NOT NULL,"
            + "FileName TEXT    NOT NULL,"
            + "FileSize INTEGER DEFAULT 0,"
            + "UploadTime INTEGER DEFAULT 0,"
            + "RecordTime INTEGER DEFAULT 0,"
            + "IsTxtFile INTEGER DEFAULT 0,"
            + "IsProtected INTEGER DEFAULT 0,"
            + "Flag INTEGER DEFAULT 0,"
            + "ReservedInt INTEGER,"
            + "ReservedStr TEXT,"
            + "UNIQUE(CloudDrive, CloudID) ON CONFLICT FAIL"
            + ");";

    /**
     * No uniqueness constraint, so the same FileName can be queued more than once. insert checks
     * only TaskType and FileName, and the database itself refuses rows missing AddTime or UpdTime,
     * which are NOT NULL without defaults.
     */
    private static final String CREATE_SYNCTASK_TABLE = "CREATE TABLE SyncTask ("
            + "_id INTEGER PRIMARY KEY,"
            + "TaskType INTEGER NOT NULL,"
            + "FileName TEXT    NOT NULL,"
            + "FileSize INTEGER DEFAULT 0,"
            + "RecordTime INTEGER DEFAULT 0,"
            + "IsTxtFile INTEGER DEFAULT 0,"
            + "ClipNote TEXT,"
            + "NewFileName TEXT,"
            + "CloudID TEXT,"
            + "LastSessionId TEXT,"
            + "CompletedSize INTEGER DEFAULT 0,"
            + "AddTime INTEGER NOT NULL,"
            + "UpdTime INTEGER NOT NULL,"
            + "ReservedInt INTEGER,"
            + "ReservedStr TEXT"
            + ");";

    /**
     * Opens or creates the database file. It builds every table when the file is first created and
     * migrates older versions in onUpgrade.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = "zenrilin.db";
        /**
         * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version the next time
         * the database opens.
         */
        private static final int DATABASE_VERSION = 3;

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Runs only when the file does not exist yet. All five tables get the current schema, so
         * onUpgrade never runs for a new install.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_CLIP_TABLE);
            db.execSQL(CREATE_REC_CONTACT_TABLE);
            db.execSQL(CREATE_KEYVALUE_TABLE);
            db.execSQL(CREATE_CLOUDID_TABLE);
            db.execSQL(CREATE_SYNCTASK_TABLE);
        }

        /**
         * Steps are cumulative. A version 1 database runs both blocks, while version 2 runs only
         * the second. Example: upgrading 1 to 3 creates KeyValue, then CloudId and SyncTask, adds
         * three Clip columns and three indexes, and starts the RecordTime fill.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if ((oldVersion < newVersion) && (oldVersion == 1)) {
                // The error is swallowed so the later steps still run even if creating KeyValue
                // fails, for instance when the table already exists.
                try {
                    db.execSQL(CREATE_KEYVALUE_TABLE);
                } catch (Exception e) {
                    // NOP
                }
            }
            if ((oldVersion < newVersion) && (oldVersion <= 2)) {
                // All eight statements share one try, so an exception in any of them skips the
                // rest of the list. The background fill below still starts.
                try {
                    db.execSQL(CREATE_CLOUDID_TABLE);
                    db.execSQL(CREATE_SYNCTASK_TABLE);
                    // The added columns allow NULL, unlike the NOT NULL columns of a fresh schema.
                    // Upgraded tables get plain indexes where new tables have UNIQUE constraints.
                    db.execSQL("ALTER TABLE Clip ADD COLUMN TimeZoneOffset INTEGER;");
                    db.execSQL("ALTER TABLE Clip ADD COLUMN ProtectType INTEGER;");
                    db.execSQL("ALTER TABLE Clip ADD COLUMN RecordTime INTEGER;");
                    db.execSQL("CREATE INDEX IDX_CLIP_STARTTIME  ON Clip(StartTime);");
                    db.execSQL("CREATE INDEX IDX_CLIP_FILENAME   ON Clip(ClipFileName);");
                    db.execSQL("CREATE INDEX IDX_CLIP_RECORDTIME ON Clip(RecordTime);");
                    // Existing rows get 9999 in TimeZoneOffset and 0 in ProtectType. RecordTime
                    // stays NULL until the background pass below sets it.
                    db.execSQL("UPDATE Clip SET TimeZoneOffset = 9999;");
                    db.execSQL("UPDATE Clip SET ProtectType = 0;");
                } catch (Exception ex) {
                }
                // Captured for the background thread, which keeps using this database object after
                // onUpgrade has returned.
                final SQLiteDatabase localDb = db;
                // Fill in RecordTime from the clip file names in the background
                Runnable bgRunnable = new Runnable() {
                    @Override
                    public void run() {
                        DeviceUtils.setMediumPriority();
                        // A row whose file name gives a positive time from
                        // ClipFile.extractDateFromName gets that time written into RecordTime.
                        // Rows giving zero or less keep NULL.
                        Cursor cursor = localDb.rawQuery("select _id, ClipFileName from Clip", null);
                        if (cursor != null) {
                            // On an empty result isAfterLast is true right away, so the loop body
                            // never runs.
                            cursor.moveToFirst();
                            while (!cursor.isAfterLast()) {
                                long rowId = cursor.getLong(0);
                                long recordTime = ClipFile.extractDateFromName(cursor.getString(1), null);
                                if (recordTime > 0) {
                                    String str = "UPDATE Clip SET RecordTime = " + recordTime + " where _id = " + rowId + ";";
                                    localDb.execSQL(str);
                                }
                                cursor.moveToNext();
                            }
                            cursor.close();
                        }
                    }
                };
                // The scan runs on its own thread, so onUpgrade and the database open return
                // before RecordTime is filled in.
                Thread bgThread = new Thread(bgRunnable);
                bgThread.start();
            }
        }
    }

    /**
     * Fills every cached counter with count(*) queries. onCreate calls it only after the database
     * opened, and the null check shows the error dialog otherwise.
     */
    private void loadRowCounts() {
        if (dbHelper == null) {
            notifyDatabaseError();
            return;
        }
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // Assembles a fragment from characters of CLIP_COUNT_QUERY_FRAGMENT and turns every "%" in
        // it into "StartTime". It goes right after the "count" alias, so each clip query returns a
        // second column, which the code reads as a long into earliestStartTime.
        String fragment = 
                assembleSelection(CLIP_COUNT_QUERY_FRAGMENT, new int[] { 8, 40, 38, 56, 12, 28, 46, 48, 21 })
                .replace("%", "StartTime");

        Cursor cursor = db.rawQuery("select count(*) count" + fragment + " from Clip"
                                  + " where ClipType=0", null);
        if (cursor != null) {
            // When moveToFirst returns false, the previous counter values stay as they were.
            if (cursor.moveToFirst()) {
                clipCountTypeZero = cursor.getInt(0);
                // Taken from the type 0 result without a NULL check. The type 1 result below only
                // lowers it, or fills it when it is still 0.
                earliestStartTime = cursor.getLong(1);
            }
            cursor.close();
        }

        cursor = db.rawQuery("select count(*) count" + fragment + " from Clip"
                           + " where ClipType=1", null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                clipCountTypeOne = cursor.getInt(0);
                // Example: a type 0 value of 5000 and a type 1 value of 3000 leave 3000. A type 1
                // value of NULL leaves 5000, and a type 0 value of 0 is replaced by any type 1
                // value.
                if (!cursor.isNull(1)
                        && ((earliestStartTime == 0) || (earliestStartTime > cursor.getLong(1)))) {
                    earliestStartTime = cursor.getLong(1);
                }
            }
            cursor.close();
        }

        // The three RecContact queries use the same type values 0, 1 and 2 that insert, delete and
        // hasRecContactMatch use.
        cursor = db.rawQuery("select count(*) count"
                               + " from RecContact"
                               + " where RecContactType=0",
                             null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                contactCountTypeZero = cursor.getInt(0);
            }
            cursor.close();
        }

        cursor = db.rawQuery("select count(*) count"
                + " from RecContact"
                + " where RecContactType=1",
                null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                contactCountTypeOne = cursor.getInt(0);
            }
            cursor.close();
        }

        cursor = db.rawQuery("select count(*) count"
                + " from RecContact"
                + " where RecContactType=2",
                null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                contactCountTypeTwo = cursor.getInt(0);
            }
            cursor.close();
        }

        cursor = db.rawQuery("select count(*) count"
                + " from KeyValue",
                null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                keyValueCount = cursor.getInt(0);
            }
            cursor.close();
        }

        cursor = db.rawQuery("select count(*) count"
                + " from CloudId",
                null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                cloudIdCount = cursor.getInt(0);
            }
            cursor.close();
        }

        cursor = db.rawQuery(
                "select count(*) count"
                        + " from SyncTask", null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                syncTaskCount = cursor.getInt(0);
            }
            cursor.close();
        }
    }

    // Builds a SQL fragment from the characters of origSelection at the given positions
    private String assembleSelection(String origSelection, int[] charSequence) {
        // Appends origSelection.charAt for each listed position in order, then the two characters
        // at indices 2 and 3. A position at or past the string's length throws
        // StringIndexOutOfBoundsException.
        StringBuilder sBuilder = new StringBuilder(20);
        for (int i = 0; i < charSequence.length; i++) {
            sBuilder.append(origSelection.charAt(charSequence[i]));
        }
        sBuilder.append(origSelection.substring(2, 4));
        return sBuilder.toString();
    }

    /**
     * Shows the database error through ConfirmSaveClipActivity.addOrUpdateDialog. The localized
     * message and OK label come from the application context, which a static method can reach
     * without a provider instance.
     */
    private static void notifyDatabaseError() {
        String okStr = BBApplication.getAppContext().getString(R.string.general_ok);
        String msg = BBApplication.getAppContext().getString(R.string.msg_database_error);
        ConfirmSaveClipActivity.addOrUpdateDialog(
                false,
                9,
                null,
                msg,
                true,
                false,
                okStr,
                null,
                null,
                null
        );
    }

    /**
     * Sends a Clip change notification directly. Unlike the Clip paths in insert, delete and
     * update, a negative notifyCounter does not hold it back.
     */
    public static void notifyClipChanged() {
        BBApplication.getAppContext().getContentResolver().notifyChange(
                ProviderContract.ClipTable.CONTENT_URI, null);
    }

    /**
     * whereArgs carries two control values before the real bind arguments. whereArgs[0] picks
     * which cached counter drops. whereArgs[1] is 0 to use where as given, or 1 to treat every
     * remaining argument as an _id and delete those rows one by one, ignoring where. Example: Clip
     * with {"1","1","5","9"} deletes _id 5 and 9 and lowers clipCountTypeOne by the number of rows
     * removed.
     */
    @Override
    public synchronized int delete(Uri uri, String where, String[] whereArgs) {
        if (dbHelper == null) {
            notifyDatabaseError();
            return 0;
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int status = 0;
        boolean notify = false;

        // whereArgs must not be null and needs both control entries. Non-numeric control values
        // throw NumberFormatException before anything is deleted.
        if (whereArgs.length < 2) {
            throw new SQLException("Delete - Bad Value");
        }
        int clipOrContact = Integer.parseInt(whereArgs[0]);
        int isSpecWhere = Integer.parseInt(whereArgs[1]);
        if ((isSpecWhere != 0) && (isSpecWhere != 1)) {
            throw new SQLException("Delete - Bad Value");
        }
        // Strips the two control entries. With exactly two entries the bind array is empty.
        String[] bindArgs = new String[whereArgs.length - 2];
        for (int i = 0; i < bindArgs.length; i++) {
            bindArgs[i] = whereArgs[i + 2];
        }

        switch (URI_MATCHER.match(uri)) {
            case CLIP_CODE:
                if ((clipOrContact != 0) && (clipOrContact != 1)) {
                    throw new SQLException("Delete - Bad Value");
                }
                // Mode 0 passes the caller's where with the remaining arguments as its bind
                // values.
                if (isSpecWhere == 0) {
                    status = db.delete("Clip", where, bindArgs);
                } else {
                    // One single-element array is reused for each delete. status adds up the rows
                    // each _id removed, so an id that matches nothing adds 0.
                    String[] tmpArgs = new String[1];
                    status = 0;
                    for (int i = 0; i < bindArgs.length; i++) {
                        tmpArgs[0] = bindArgs[i];
                        status += db.delete("Clip", "_id=?", tmpArgs);
                    }
                }
                // 0 lowers the type 0 count and 1 the other count. Any other value was already
                // rejected above.
                if (clipOrContact == 0) {
                    clipCountTypeZero -= status;
                } else {
                    clipCountTypeOne -= status;
                }
                // A Clip delete notifies only when rows were removed and notifications are not
                // held back. RecContact, KeyValue, CloudId and SyncTask deletes notify even when
                // nothing was removed.
                if ((status != 0) && (notifyCounter >= 0)) {
                    notify = true;
                }
                break;

            case CLIP_ID_CODE:
                if ((clipOrContact != 0) && (clipOrContact != 1)) {
                    throw new SQLException("Delete - Bad Value");
                }
                // The "#" pattern guarantees a numeric id segment. A caller's where is ANDed on,
                // and for single-row URIs isSpecWhere is only validated, not used.
                String segment = uri.getPathSegments().get(1);
                String fullwhere = "_id=" + segment
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
                status = db.delete("Clip", fullwhere, bindArgs);
                if (clipOrContact == 0) {
                    clipCountTypeZero -= status;
                } else {
                    clipCountTypeOne -= status;
                }
                if ((status != 0) && (notifyCounter >= 0)) {
                    notify = true;
                }
                break;

            case REC_CONTACT_CODE:
                if ((clipOrContact != 0) && (clipOrContact != 1) && (clipOrContact != 2)) {
                    throw new SQLException("Delete - Bad Value");
                }
                if (isSpecWhere == 0) {
                    status = db.delete("RecContact", where, bindArgs);
                } else {
                    String[] tmpArgs = new String[1];
                    status = 0;
                    for (int i = 0; i < bindArgs.length; i++) {
                        tmpArgs[0] = bindArgs[i];
                        status += db.delete("RecContact", "_id=?", tmpArgs);
                    }
                }
                // Types 0 and 1 have their own counters, and 2 falls to the last branch.
                if (clipOrContact == 0) {
                    contactCountTypeZero -= status;
                    notify = true;
                } else if (clipOrContact == 1) {
                    contactCountTypeOne -= status;
                    notify = true;
                } else {
                    contactCountTypeTwo -= status;
                    notify = true;
                }
                break;

            case REC_CONTACT_ID_CODE:
                if ((clipOrContact != 0) && (clipOrContact != 1) && (clipOrContact != 2)) {
                    throw new SQLException("Delete - Bad Value");
                }
                segment = uri.getPathSegments().get(1);
                fullwhere = "_id=" + segment
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
                status = db.delete("RecContact", fullwhere, bindArgs);
                if (clipOrContact == 0) {
                    contactCountTypeZero -= status;
                    notify = true;
                } else if (clipOrContact == 1) {
                    contactCountTypeOne -= status;
                    notify = true;
                } else {
                    contactCountTypeTwo -= status;
                    notify = true;
                }
                break;

            // KeyValue, CloudId and SyncTask have one counter each, so whereArgs[0] is parsed but
            // not range-checked for these tables.
            case KEY_VALUE_CODE:
                if (isSpecWhere == 0) {
                    status = db.delete("KeyValue", where, bindArgs);
                } else {
                    String[] tmpArgs = new String[1];
                    status = 0;
                    for (int i = 0; i < bindArgs.length; i++) {
                        tmpArgs[0] = bindArgs[i];
                        status += db.delete("KeyValue", "_id=?", tmpArgs);
                    }
                }
                keyValueCount -= status;
                notify = true;
                break;

            case KEY_VALUE_ID_CODE:
                segment = uri.getPathSegments().get(1);
                fullwhere = "_id=" + segment
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
                status = db.delete("KeyValue", fullwhere, bindArgs);
                keyValueCount -= status;
                notify = true;
                break;

            case CLOUD_ID_CODE:
                if (isSpecWhere == 0) {
                    status = db.delete("CloudId", where, bindArgs);
                } else {
                    String[] tmpArgs = new String[1];
                    status = 0;
                    for (int i = 0; i < bindArgs.length; i++) {
                        tmpArgs[0] = bindArgs[i];
                        status += db.delete("CloudId", "_id=?", tmpArgs);
                    }
                }
                cloudIdCount -= status;
                notify = true;
                break;

            case CLOUD_ID_ID_CODE:
                segment = uri.getPathSegments().get(1);
                fullwhere = "_id=" + segment
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
                status = db.delete("CloudId", fullwhere, bindArgs);
                cloudIdCount -= status;
                notify = true;
                break;

            case SYNC_TASK_CODE:
                if (isSpecWhere == 0) {
                    status = db.delete("SyncTask", where, bindArgs);
                } else {
                    String[] tmpArgs = new String[1];
                    status = 0;
                    for (int i = 0; i < bindArgs.length; i++) {
                        tmpArgs[0] = bindArgs[i];
                        status += db.delete("SyncTask", "_id=?", tmpArgs);
                    }
                }
                syncTaskCount -= status;
                notify = true;
                break;

            case SYNC_TASK_ID_CODE:
                segment = uri.getPathSegments().get(1);
                fullwhere = "_id=" + segment
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
                status = db.delete("SyncTask", fullwhere, bindArgs);
                syncTaskCount -= status;
                notify = true;
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Notifies the URI that was passed in, whether it names a table or a single row.
        if (notify) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return status;
    }

    /**
     * Besides MIME types for the table URIs, returns data. Checker URIs give "1" or "0", and
     * "Other/#" gives a cached counter as decimal text. Unknown URIs throw instead of returning
     * null.
     */
    @Override
    public String getType(Uri uri) {
        String type = null;

        switch (URI_MATCHER.match(uri)) {
            case CLIP_CODE:
                type = "vnd.android.cursor.dir/vnd.zenrilin.recorder.Clip";
                break;
            case CLIP_ID_CODE:
                type = "vnd.android.cursor.item/vnd.zenrilin.recorder.Clip";
                break;
            case REC_CONTACT_CODE:
                type = "vnd.android.cursor.dir/vnd.zenrilin.recorder.RecContact";
                break;
            case REC_CONTACT_ID_CODE:
                type = "vnd.android.cursor.item/vnd.zenrilin.recorder.RecContact";
                break;
            case KEY_VALUE_CODE:
                type = "vnd.android.cursor.dir/vnd.zenrilin.recorder.KeyValue";
                break;
            case KEY_VALUE_ID_CODE:
                type = "vnd.android.cursor.item/vnd.zenrilin.recorder.KeyValue";
                break;
            case CLOUD_ID_CODE:
                type = "vnd.android.cursor.dir/vnd.zenrilin.recorder.CloudId";
                break;
            case CLOUD_ID_ID_CODE:
                type = "vnd.android.cursor.item/vnd.zenrilin.recorder.CloudId";
                break;
            case SYNC_TASK_CODE:
                type = "vnd.android.cursor.dir/vnd.zenrilin.recorder.SyncTask";
                break;
            case SYNC_TASK_ID_CODE:
                type = "vnd.android.cursor.item/vnd.zenrilin.recorder.SyncTask";
                break;
            // Path segment 1 is the number to check. IncChecker, ExcChecker and ProChecker test
            // RecContactType 0, 1 and 2 respectively.
            case INC_CHECKER_CODE:
                String tmpNumb = uri.getPathSegments().get(1);
                type = hasRecContactMatch(0, tmpNumb);
                break;
            case EXC_CHECKER_CODE:
                tmpNumb = uri.getPathSegments().get(1);
                type = hasRecContactMatch(1, tmpNumb);
                break;
            case PRO_CHECKER_CODE:
                tmpNumb = uri.getPathSegments().get(1);
                type = hasRecContactMatch(2, tmpNumb);
                break;
            case OTHER_ID_CODE:
                // Cached row counts and earliest start time, selected by id
                int othId = Integer.parseInt(uri.getPathSegments().get(1));
                // Ids 6201 to 6208 return the counters in the order the fields are declared, and
                // 6251 returns the earliest start time. Any other id returns null, and a segment
                // too large for int throws NumberFormatException.
                switch (othId) {
                    case 6201:
                        type = String.valueOf(clipCountTypeZero);
                        break;
                    case 6202:
                        type = String.valueOf(clipCountTypeOne);
                        break;
                    case 6203:
                        type = String.valueOf(contactCountTypeZero);
                        break;
                    case 6204:
                        type = String.valueOf(contactCountTypeOne);
                        break;
                    case 6205:
                        type = String.valueOf(contactCountTypeTwo);
                        break;
                    case 6206:
                        type = String.valueOf(keyValueCount);
                        break;
                    case 6207:
                        type = String.valueOf(cloudIdCount);
                        break;
                    case 6208:
                        type = String.valueOf(syncTaskCount);
                        break;
                    case 6251:
                        type = String.valueOf(earliestStartTime);
                        break;
                    default:
                        type = null;
                }
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return type;
    }

    /**
     * Checks the required keys for the matched table and inserts a copy of the values. Only when a
     * row id above 0 comes back does it raise the matching cached counter and notify. A constraint
     * failure, such as a duplicate StartTime or Key, is caught, changes no counter and sends no
     * notification.
     */
    @Override
    public synchronized Uri insert(Uri uri, ContentValues initialValues) {
        if (dbHelper == null) {
            notifyDatabaseError();
            return null;
        }
        ContentValues values;
        if (initialValues != null) {
            // Works on a copy, so the caller's ContentValues stay unchanged.
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        int recType = -1;
        boolean hasChanged = false;
        long rowId = 0;
        String tableName = null;
        Uri tableUri = null;
        switch (URI_MATCHER.match(uri)) {
            case CLIP_CODE:
                tableName = "Clip";
                tableUri = ProviderContract.ClipTable.CONTENT_URI;
                if (values.containsKey("ClipType") == false) {
                    throw new SQLException("Insert - Bad Value: ClipType");
                }
                // Only ClipType 0 needs TeleNumb and Direction. Every other clip type may leave
                // them out.
                int clipType = values.getAsInteger("ClipType");
                if (clipType == 0) {
                    if (values.containsKey("TeleNumb") == false) {
                        throw new SQLException("Insert - Bad Value: TeleNumb");
                    }
                    if (values.containsKey("Direction") == false) {
                        throw new SQLException("Insert - Bad Value: Direction");
                    }
                }
                if (values.containsKey("StartTime") == false) {
                    throw new SQLException("Insert - Bad Value: StartTime");
                }
                if (values.containsKey("DurationSeconds") == false) {
                    throw new SQLException("Insert - Bad Value: DurationSeconds");
                }
                if (values.containsKey("ClipFormat") == false) {
                    throw new SQLException("Insert - Bad Value: ClipFormat");
                }
                if (values.containsKey("ClipFileName") == false) {
                    throw new SQLException("Insert - Bad Value: ClipFileName");
                }
                if (values.containsKey("ClipFileSize") == false) {
                    throw new SQLException("Insert - Bad Value: ClipFileSize");
                }
                if (values.containsKey("TimeZoneOffset") == false) {
                    throw new SQLException("Insert - Bad Value: TimeZoneOffset");
                }
                if (values.containsKey("ProtectType") == false) {
                    throw new SQLException("Insert - Bad Value: ProtectType");
                }
                if (values.containsKey("RecordTime") == false) {
                    throw new SQLException("Insert - Bad Value: RecordTime");
                }
                // Kept so the counter branch after the insert can choose between the type 0
                // counter and the other one.
                recType = values.getAsInteger("ClipType");
                break;

            case REC_CONTACT_CODE:
                tableName = "RecContact";
                tableUri = ProviderContract.RecContactTable.CONTENT_URI;
                if (values.containsKey("RecContactType") == false) {
                    throw new SQLException("Insert - Bad Value: RecContactType");
                }
                if (values.containsKey("TeleNumb") == false) {
                    throw new SQLException("Insert - Bad Value: TeleNumb");
                }
                // Any value other than 0 or 1 is counted under contactCountTypeTwo.
                recType = values.getAsInteger("RecContactType");
                break;

            case KEY_VALUE_CODE:
                tableName = "KeyValue";
                tableUri = ProviderContract.KeyValueTable.CONTENT_URI;
                if (values.containsKey("Key") == false) {
                    throw new SQLException("Insert - Bad Value: Key");
                }
                if (values.containsKey("Value") == false) {
                    throw new SQLException("Insert - Bad Value: Value");
                }
                break;

            case CLOUD_ID_CODE:
                tableName = "CloudId";
                tableUri = ProviderContract.CloudIdTable.CONTENT_URI;
                if (values.containsKey("CloudDrive") == false) {
                    throw new SQLException("Insert - Bad Value: CloudDrive");
                }
                if (values.containsKey("CloudID") == false) {
                    throw new SQLException("Insert - Bad Value: CloudID");
                }
                if (values.containsKey("FileName") == false) {
                    throw new SQLException("Insert - Bad Value: FileName");
                }
                if (values.containsKey("UploadTime") == false) {
                    throw new SQLException("Insert - Bad Value: UploadTime");
                }
                if (values.containsKey("RecordTime") == false) {
                    throw new SQLException("Insert - Bad Value: RecordTime");
                }
                if (values.containsKey("IsTxtFile") == false) {
                    throw new SQLException("Insert - Bad Value: IsTxtFile");
                }
                if (values.containsKey("IsProtected") == false) {
                    throw new SQLException("Insert - Bad Value: IsProtected");
                }
                break;

            case SYNC_TASK_CODE:
                tableName = "SyncTask";
                tableUri = ProviderContract.SyncTaskTable.CONTENT_URI;
                if (values.containsKey("TaskType") == false) {
                    throw new SQLException("Insert - Bad Value: TaskType");
                }
                if (values.containsKey("FileName") == false) {
                    throw new SQLException("Insert - Bad Value: FileName");
                }
                break;

            default:
                throw new IllegalArgumentException("Insert - Bad Uri: " + uri);
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Exceptions are swallowed, and SQLiteDatabase.insert returns -1 on failure, so both cases
        // leave rowId at or below 0.
        try {
            rowId = db.insert(tableName, null, values);
        } catch (Exception e) {
            // nop
        }
        // Example: a ClipType 1 insert that returns id 42 adds one to clipCountTypeOne and
        // notifies the Clip/42 URI, unless notifications are held back.
        if (rowId > 0) {
            if (tableName.equals("Clip")) {
                hasChanged = (notifyCounter >= 0);
                if (recType == 0) {
                    clipCountTypeZero++;
                } else {
                    clipCountTypeOne++;
                }
            } else if (tableName.equals("RecContact")) {
                if (recType == 0) {
                    contactCountTypeZero++;
                } else if (recType == 1) {
                    contactCountTypeOne++;
                } else {
                    contactCountTypeTwo++;
                }
                hasChanged = true;
            }  else if (tableName.equals("KeyValue")) {
                keyValueCount++;
                hasChanged = true;
            } else if (tableName.equals("CloudId")) {
                cloudIdCount++;
                hasChanged = true;
            } else if (tableName.equals("SyncTask")) {
                syncTaskCount++;
                hasChanged = true;
            }
        }

        // Built even when the insert failed, so the returned URI then ends in 0 or -1 instead of a
        // real id.
        Uri rowUri = ContentUris.withAppendedId(tableUri, rowId);
        if (hasChanged) {
            getContext().getContentResolver().notifyChange(rowUri, null);
        }
        return rowUri;
    }

    /**
     * Opens the writable database once at startup so an opening failure shows up here. On success
     * the counters are loaded. Otherwise dbHelper is cleared so later calls show the error dialog.
     * It returns true in both cases.
     */
    @Override
    public boolean onCreate() {
        dbHelper = new DatabaseHelper(getContext());
        boolean success = true;
        try {
            dbHelper.getWritableDatabase();
        } catch (Exception e) {
            success = false;
        }
        if (success) {
            loadRowCounts();
        } else {
            dbHelper = null;
            notifyDatabaseError();
        }
        return true;
    }

    /**
     * Selects the table and projection map from the URI. For "/#" URIs it adds an _id condition
     * that the builder ANDs with the caller's selection. Unlike insert and delete, it is not
     * synchronized.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        if (dbHelper == null) {
            notifyDatabaseError();
            return null;
        }
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (URI_MATCHER.match(uri)) {
            case CLIP_CODE:
                qb.setTables("Clip");
                qb.setProjectionMap(clipProjectionMap);
                break;
            case CLIP_ID_CODE:
                qb.setTables("Clip");
                qb.setProjectionMap(clipProjectionMap);
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;
            case REC_CONTACT_CODE:
                qb.setTables("RecContact");
                qb.setProjectionMap(recContactProjectionMap);
                break;
            case REC_CONTACT_ID_CODE:
                qb.setTables("RecContact");
                qb.setProjectionMap(recContactProjectionMap);
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;
            case KEY_VALUE_CODE:
                qb.setTables("KeyValue");
                qb.setProjectionMap(keyValueProjectionMap);
                break;
            case KEY_VALUE_ID_CODE:
                qb.setTables("KeyValue");
                qb.setProjectionMap(keyValueProjectionMap);
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;
            case CLOUD_ID_CODE:
                qb.setTables("CloudId");
                qb.setProjectionMap(cloudIdProjectionMap);
                break;
            case CLOUD_ID_ID_CODE:
                qb.setTables("CloudId");
                qb.setProjectionMap(cloudIdProjectionMap);
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;
            case SYNC_TASK_CODE:
                qb.setTables("SyncTask");
                qb.setProjectionMap(syncTaskProjectionMap);
                break;
            case SYNC_TASK_ID_CODE:
                qb.setTables("SyncTask");
                qb.setProjectionMap(syncTaskProjectionMap);
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;
            default:
                // Checker and "Other" URIs are served by getType only, so here they throw like any
                // unknown URI.
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // The cursor watches the requested URI, so notifyChange calls from the mutators make it
        // report changes.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    /**
     * Updates rows and notifies, but changes no cached counter, so a ClipType or RecContactType
     * changed here leaves the counts as they were.
     */
    @Override
    public int update(Uri uri, ContentValues values, String where, String[] selectionArgs) {
        if (dbHelper == null) {
            notifyDatabaseError();
            return 0;
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count;
        boolean notify = false;
        switch (URI_MATCHER.match(uri)) {
            case CLIP_CODE:
                count = db.update("Clip", values, where, selectionArgs);
                // Clip updates notify only when rows changed and notifications are not held back.
                // The other tables notify even when count is 0.
                if ((count != 0) && (notifyCounter >= 0)) {
                    notify = true;
                }
                break;
            case CLIP_ID_CODE:
                String segment = uri.getPathSegments().get(1);
                // A caller's where is wrapped in parentheses before the AND, so an OR inside it
                // cannot reach rows other than the one in the path.
                String fullwhere = "_id=" + segment
                      + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
                count = db.update("Clip", values, fullwhere, selectionArgs);
                if ((count != 0) && (notifyCounter >= 0)) {
                    notify = true;
                }
                break;
            case REC_CONTACT_CODE:
                count = db.update("RecContact", values, where, selectionArgs);
                notify = true;
                break;
            case REC_CONTACT_ID_CODE:
                segment = uri.getPathSegments().get(1);
                fullwhere = "_id=" + segment
                      + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
                count = db.update("RecContact", values, fullwhere, selectionArgs);
                notify = true;
                break;
            case KEY_VALUE_CODE:
                count = db.update("KeyValue", values, where, selectionArgs);
                notify = true;
                break;
            case KEY_VALUE_ID_CODE:
                segment = uri.getPathSegments().get(1);
                fullwhere = "_id=" + segment
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
                count = db.update("KeyValue", values, fullwhere, selectionArgs);
                notify = true;
                break;
            case CLOUD_ID_CODE:
                count = db.update("CloudId", values, where, selectionArgs);
                notify = true;
                break;
            case CLOUD_ID_ID_CODE:
                segment = uri.getPathSegments().get(1);
                fullwhere = "_id=" + segment
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
                count = db.update("CloudId", values, fullwhere, selectionArgs);
                notify = true;
                break;
            case SYNC_TASK_CODE:
                count = db.update("SyncTask", values, where, selectionArgs);
                notify = true;
                break;
            case SYNC_TASK_ID_CODE:
                segment = uri.getPathSegments().get(1);
                fullwhere = "_id=" + segment
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
                count = db.update("SyncTask", values, fullwhere, selectionArgs);
                notify = true;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (notify) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    // Clip change notifications are sent only while the counter is not negative
    public static void adjustNotifyCounter(boolean activate) {
        // false and true calls nest. Two false calls take the counter to -2, one true call brings
        // it to -1, still held back, and a second true call returns it to 0. Extra true calls stay
        // capped at 0, so they cannot cancel out a later false call.
        if (activate == false) {
            notifyCounter--;
        } else {
            notifyCounter++;
            if (notifyCounter > 0) {
                notifyCounter = 0;
            }
        }
    }

    /**
     * Scans every RecContact row of the given type. It returns "1" at the first stored number
     * whose digits match the query's digits from the right over the shorter length, and "0"
     * otherwise. It also returns "0" when the database is missing.
     */
    private String hasRecContactMatch(int contactType, String tmpNumb) {
        if (dbHelper == null) {
            notifyDatabaseError();
            return "0";
        }
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = db
                .rawQuery(
                        "select TeleNumb"
                              + " from RecContact"
                              + " where RecContactType=" + contactType,
                          null);
        boolean isFound = false;
        if (cursor != null) {
            // Reverse-direction matching will be performed
            String nvMainNumb = digitsOnly(tmpNumb);
            cursor.moveToFirst();
            while (cursor.isAfterLast() == false) {
                String nvKeyNumb = digitsOnly(cursor.getString(0));
                int nvCompLength;
                if (nvMainNumb.length() < nvKeyNumb.length()) {
                    nvCompLength = nvMainNumb.length();
                } else {
                    nvCompLength = nvKeyNumb.length();
                }
                int i = 0;
                while (i < nvCompLength) {
                    char c1 = nvMainNumb.charAt(nvMainNumb.length() - i - 1);
                    char c2 = nvKeyNumb.charAt(nvKeyNumb.length() - i - 1);
                    if (c1 != c2) {
                        break;
                    }
                    i++;
                }
                // i reaches the compare length only when no pair of digits differed.
                if (i >= nvCompLength) {
                    isFound = true;
                    break;
                } 
                cursor.moveToNext();
            }
            cursor.close();
        }
        if (isFound) {
            return "1";
        }
        return "0";
    }

    /**
     * Keeps only the ASCII digits 0 to 9 and drops spaces, signs and brackets, so "(02) 123-45"
     * becomes "0212345". A string with no digits yields an empty string.
     */
    private String digitsOnly(String inStr) {
        StringBuilder sBuilder = new StringBuilder(64);
        for (int i = 0; i < inStr.length(); i++) {
            char c = inStr.charAt(i);
            if ((c >= '0') && (c <= '9')) {
                sBuilder.append(c);
            }
        }
        return sBuilder.toString();
    }

    static {
        // Each exposed column maps to itself, so a caller's projection may name only these
        // columns.
        clipProjectionMap = new HashMap<String, String>();
        clipProjectionMap.put("_id", "_id");
        clipProjectionMap.put("TeleNumb", "TeleNumb");
        clipProjectionMap.put("ContactName", "ContactName");
        clipProjectionMap.put("Direction", "Direction");
        clipProjectionMap.put("StartTime", "StartTime");
        clipProjectionMap.put("DurationSeconds", "DurationSeconds");
        clipProjectionMap.put("ClipType", "ClipType");
        clipProjectionMap.put("ClipFormat", "ClipFormat");
        clipProjectionMap.put("ClipFileName", "ClipFileName");
        clipProjectionMap.put("ClipFileSize", "ClipFileSize");
        clipProjectionMap.put("ClipNote", "ClipNote");
        clipProjectionMap.put("ReservedInt", "ReservedInt");
        clipProjectionMap.put("ReservedStr", "ReservedStr");
        clipProjectionMap.put("TimeZoneOffset", "TimeZoneOffset");
        clipProjectionMap.put("ProtectType", "ProtectType");
        clipProjectionMap.put("RecordTime", "RecordTime");

        recContactProjectionMap = new HashMap<String, String>();
        recContactProjectionMap.put("_id", "_id");
        recContactProjectionMap.put("RecContactType", "RecContactType");
        recContactProjectionMap.put("TeleNumb", "TeleNumb");
        recContactProjectionMap.put("ContactName", "ContactName");
        recContactProjectionMap.put("ReservedInt", "ReservedInt");
        recContactProjectionMap.put("ReservedStr", "ReservedStr");

        keyValueProjectionMap = new HashMap<String, String>();
        keyValueProjectionMap.put("_id", "_id");
        keyValueProjectionMap.put("Key", "Key");
        keyValueProjectionMap.put("Value", "Value");
        keyValueProjectionMap.put("ReservedInt", "ReservedInt");
        keyValueProjectionMap.put("ReservedStr", "ReservedStr");

        cloudIdProjectionMap = new HashMap<String, String>();
        cloudIdProjectionMap.put("_id", "_id");
        cloudIdProjectionMap.put("CloudDrive", "CloudDrive");
        cloudIdProjectionMap.put("CloudID", "CloudID");
        cloudIdProjectionMap.put("FileName", "FileName");
        cloudIdProjectionMap.put("FileSize", "FileSize");
        cloudIdProjectionMap.put("UploadTime", "UploadTime");
        cloudIdProjectionMap.put("RecordTime", "RecordTime");
        cloudIdProjectionMap.put("IsTxtFile", "IsTxtFile");
        cloudIdProjectionMap.put("IsProtected", "IsProtected");
        cloudIdProjectionMap.put("Flag", "Flag");
        cloudIdProjectionMap.put("ReservedInt", "ReservedInt");
        cloudIdProjectionMap.put("ReservedStr", "ReservedStr");

        syncTaskProjectionMap = new HashMap<String, String>();
        syncTaskProjectionMap.put("_id", "_id");
        syncTaskProjectionMap.put("TaskType", "TaskType");
        syncTaskProjectionMap.put("FileName", "FileName");
        syncTaskProjectionMap.put("FileSize", "FileSize");
        syncTaskProjectionMap.put("RecordTime", "RecordTime");
        syncTaskProjectionMap.put("IsTxtFile", "IsTxtFile");
        syncTaskProjectionMap.put("ClipNote", "ClipNote");
        syncTaskProjectionMap.put("NewFileName", "NewFileName");
        syncTaskProjectionMap.put("CloudID", "CloudID");
        syncTaskProjectionMap.put("LastSessionId", "LastSessionId");
        syncTaskProjectionMap.put("CompletedSize", "CompletedSize");
        syncTaskProjectionMap.put("AddTime", "AddTime");
        syncTaskProjectionMap.put("UpdTime", "UpdTime");
        syncTaskProjectionMap.put("ReservedInt", "ReservedInt");
        syncTaskProjectionMap.put("ReservedStr", "ReservedStr");

        // With NO_MATCH, unregistered URIs match as -1, which every switch sends to its default
        // branch. "#" accepts only a numeric segment, which keeps the "_id=" strings elsewhere
        // numeric, while "*" in the checker patterns accepts any text.
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI("com.zenrilin.recorder.sqlprovider", "Clip", CLIP_CODE);
        URI_MATCHER.addURI("com.zenrilin.recorder.sqlprovider", "Clip/#", CLIP_ID_CODE);
        URI_MATCHER.addURI("com.zenrilin.recorder.sqlprovider", "RecContact", REC_CONTACT_CODE);
        URI_MATCHER.addURI("com.zenrilin.recorder.sqlprovider", "RecContact/#",
                REC_CONTACT_ID_CODE);
        URI_MATCHER.addURI("com.zenrilin.recorder.sqlprovider", "KeyValue", KEY_VALUE_CODE);
        URI_MATCHER.addURI("com.zenrilin.recorder.sqlprovider", "KeyValue/#",
                KEY_VALUE_ID_CODE);
        URI_MATCHER.addURI("com.zenrilin.recorder.sqlprovider", "CloudId", CLOUD_ID_CODE);
        URI_MATCHER.addURI("com.zenrilin.recorder.sqlprovider", "CloudId/#",
                CLOUD_ID_ID_CODE);
        URI_MATCHER.addURI("com.zenrilin.recorder.sqlprovider", "SyncTask", SYNC_TASK_CODE);
        URI_MATCHER.addURI("com.zenrilin.recorder.sqlprovider", "SyncTask/#",
                SYNC_TASK_ID_CODE);
        URI_MATCHER.addURI("com.zenrilin.recorder.sqlprovider", "IncChecker/*",
                INC_CHECKER_CODE);
        URI_MATCHER.addURI("com.zenrilin.recorder.sqlprovider", "ExcChecker/*",
                EXC_CHECKER_CODE);
        URI_MATCHER.addURI("com.zenrilin.recorder.sqlprovider", "ProChecker/*",
                PRO_CHECKER_CODE);
        URI_MATCHER.addURI("com.zenrilin.recorder.sqlprovider", "Other", OTHER_CODE);
        URI_MATCHER.addURI("com.zenrilin.recorder.sqlprovider", "Other/#",
                OTHER_ID_CODE);
    }

}
