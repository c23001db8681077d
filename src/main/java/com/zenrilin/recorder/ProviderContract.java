/*
 * Holds the names shared between the content provider and its callers: the authority, the database
 * file name and version, and for each table its name, column names, MIME types, content URI,
 * default projection and sort order. TableAccess builds every ContentResolver query and delete
 * from these constants, so renaming a column here changes the strings sent with those calls. Every
 * nested class has a private constructor and only static members, and most implement BaseColumns,
 * which adds the standard _ID and _COUNT names. Row ids are always "_id", the column name
 * Android's CursorAdapter expects.
 */
package com.zenrilin.recorder;

import android.net.Uri;
import android.provider.BaseColumns;

public class ProviderContract {
    public static final String AUTHORITY = "com.zenrilin.recorder.sqlprovider";
    /**
     * Database version and file name, kept as constants next to the authority.
     */
    public static final int DATABASE_VERSION = 3;
    public static final String DATABASE_NAME = "zenrilin.db";

    /**
     * Private so the contract is used only through its static members and never instantiated.
     */
    private ProviderContract() {
    }

    /**
     *  Table Clip
     */
    public static final class ClipTable implements BaseColumns {
        private ClipTable() {
        }
        public static final String TABLE_NAME = "Clip";

        /**
         * Same value as BaseColumns._ID; TeleNumb and ContactName are also spelled exactly as in
         * RecContactTable.
         */
        public static final String COLUMN_ID = "_id";
        public static final String TELE_NUMBER = "TeleNumb";
        public static final String CONTACT_NAME = "ContactName";
        public static final String DIRECTION = "Direction";
        public static final String START_TIME = "StartTime";
        public static final String DURATION_SECONDS = "DurationSeconds";
        public static final String CLIP_TYPE = "ClipType";
        public static final String CLIP_FORMAT = "ClipFormat";
        public static final String CLIP_FILE_NAME = "ClipFileName";
        public static final String CLIP_FILE_SIZE = "ClipFileSize";
        public static final String CLIP_NOTE = "ClipNote";
        /**
         * Neither reserved column is in DEFAULT_PROJECTION, so query3 never returns them; ask for
         * them by name through queryColumns.
         */
        public static final String RESERVED_INT = "ReservedInt";
        public static final String RESERVED_STR = "ReservedStr";
        public static final String TIME_ZONE_OFFSET = "TimeZoneOffset";
        public static final String PROTECT_TYPE = "ProtectType";
        public static final String RECORD_TIME = "RecordTime";

        /**
         * Resolves to "StartTime DESC", putting the largest start time first.
         */
        public static final String DEFAULT_SORT_ORDER = START_TIME + " DESC";
        /**
         * Follows Android's MIME convention: the dir type describes a set of rows, the item type a
         * single row, and the vendor subtype names the table.
         */
        public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.zenrilin.recorder.Clip";
        public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.zenrilin.recorder.Clip";
        /**
         * Base URI for the whole table; TableAccess.ClipAccess.queryById appends a row id to it as
         * a path segment.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/Clip");
        /**
         * 14 of the 16 columns above, leaving out both reserved columns.
         */
        public static final String[] DEFAULT_PROJECTION = new String[] {
                COLUMN_ID, TELE_NUMBER, CONTACT_NAME, DIRECTION, START_TIME,
                DURATION_SECONDS, CLIP_TYPE, CLIP_FORMAT, CLIP_FILE_NAME,
                CLIP_FILE_SIZE, CLIP_NOTE, TIME_ZONE_OFFSET, PROTECT_TYPE,
                RECORD_TIME };

    }
    
    /**
     *  Table RecContact
     */
    public static final class RecContactTable implements BaseColumns {
        private RecContactTable() {
        }
        public static final String TABLE_NAME = "RecContact";

        public static final String COLUMN_ID = "_id";
        /**
         * Together with the number and name this forms a contact row; the meaning of the type
         * values is set by the code that writes them.
         */
        public static final String REC_CONTACT_TYPE = "RecContactType";
        public static final String TELE_NUMBER = "TeleNumb";
        public static final String CONTACT_NAME = "ContactName";
        public static final String RESERVED_INT = "ReservedInt";
        public static final String RESERVED_STR = "ReservedStr";

        /**
         * Resolves to "ContactName COLLATE LOCALIZED ASC"; Android's LOCALIZED collation sorts
         * names by the device locale rather than by raw character code.
         */
        public static final String DEFAULT_SORT_ORDER = CONTACT_NAME + " COLLATE LOCALIZED ASC";
        public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.zenrilin.recorder.RecContact";
        public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.zenrilin.recorder.RecContact";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/RecContact");
        /**
         * 4 of the 6 columns, without the reserved ones.
         */
        public static final String[] DEFAULT_PROJECTION = new String[] {
                COLUMN_ID, REC_CONTACT_TYPE, TELE_NUMBER, CONTACT_NAME};

    }

    /**
     *  Table KeyValue
     */
    public static final class KeyValueTable implements BaseColumns {
        private KeyValueTable() {
        }
        public static final String TABLE_NAME = "KeyValue";

        public static final String COLUMN_ID = "_id";
        /**
         * Key and Value hold one pair per row; KeyValueAccess matches the key exactly with
         * "Key=?".
         */
        public static final String COLUMN_KEY = "Key";
        public static final String COLUMN_VALUE = "Value";
        public static final String RESERVED_INT = "ReservedInt";
        public static final String RESERVED_STR = "ReservedStr";

        /**
         * These are values stored in the Key column, not column names; APP_VERSION is the key that
         * KeyValueAccess.getAppVersion reads and setAppVersion writes.
         */
        public static final String APP_VERSION = "AppVersion";
        public static final String PUR_CHANNEL = "PurChannel";
        public static final String PUR_IDENTITY = "PurIdentity";

        /**
         * Orders rows by key using the locale-aware LOCALIZED collation.
         */
        public static final String DEFAULT_SORT_ORDER = COLUMN_KEY + " COLLATE LOCALIZED ASC";
        public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.zenrilin.recorder.KeyValue";
        public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.zenrilin.recorder.KeyValue";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/KeyValue");
        /**
         * 3 of the 5 columns; getValue relies on Value being among them.
         */
        public static final String[] DEFAULT_PROJECTION = new String[] {
                COLUMN_ID, COLUMN_KEY, COLUMN_VALUE};

    }
    
    /**
     *  Table CloudId
     */
    public static final class CloudIdTable implements BaseColumns {
        private CloudIdTable() {
        }
        public static final String TABLE_NAME = "CloudId";

        public static final String COLUMN_ID = "_id";
        /**
         * Each row ties a file name and size to an identifier on a cloud drive, with upload and
         * record times and several flag columns.
         */
        public static final String CLOUD_DRIVE = "CloudDrive";
        public static final String CLOUD_ID = "CloudID";
        public static final String FILE_NAME = "FileName";
        public static final String FILE_SIZE = "FileSize";
        public static final String UPLOAD_TIME = "UploadTime";
        public static final String RECORD_TIME = "RecordTime";
        public static final String IS_TXT_FILE = "IsTxtFile";
        public static final String IS_PROTECTED = "IsProtected";
        public static final String FLAG = "Flag";
        public static final String RESERVED_INT = "ReservedInt";
        public static final String RESERVED_STR = "ReservedStr";

        /**
         * Resolves to "_id ASC", the ascending row id.
         */
        public static final String DEFAULT_SORT_ORDER = COLUMN_ID + " ASC";
        public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.zenrilin.recorder.CloudId";
        public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.zenrilin.recorder.CloudId";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/CloudId");
        /**
         * 10 of the 12 columns, leaving out the reserved pair.
         */
        public static final String[] DEFAULT_PROJECTION = new String[] {
                COLUMN_ID, CLOUD_DRIVE, CLOUD_ID, FILE_NAME, FILE_SIZE, 
                UPLOAD_TIME, RECORD_TIME, IS_TXT_FILE, IS_PROTECTED, FLAG };

    }
    
    /**
     *  Table SyncTask
     */
    public static final class SyncTaskTable implements BaseColumns {
        private SyncTaskTable() {
        }
        public static final String TABLE_NAME = "SyncTask";

        public static final String COLUMN_ID = "_id";
        public static final String TASK_TYPE = "TaskType";
        /**
         * FileName, FileSize, RecordTime, IsTxtFile and CloudID are spelled exactly as in
         * CloudIdTable, and ClipNote as in ClipTable, so the same column name can be used across
         * these tables.
         */
        public static final String FILE_NAME = "FileName";
        public static final String FILE_SIZE = "FileSize";

        public static final String RECORD_TIME = "RecordTime";
        public static final String IS_TXT_FILE = "IsTxtFile";
        public static final String CLIP_NOTE = "ClipNote";

        public static final String NEW_FILE_NAME = "NewFileName";

        public static final String CLOUD_ID = "CloudID";
        public static final String LAST_SESSION_ID = "LastSessionId";
        /**
         * Progress count next to FileSize; AddTime and UpdTime are stored separately per row.
         */
        public static final String COMPLETED_SIZE = "CompletedSize";
        public static final String ADD_TIME = "AddTime";
        public static final String UPD_TIME = "UpdTime";
        public static final String RESERVED_INT = "ReservedInt";
        public static final String RESERVED_STR = "ReservedStr";

        public static final String DEFAULT_SORT_ORDER = COLUMN_ID + " ASC";
        public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.zenrilin.recorder.SyncTask";
        public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.zenrilin.recorder.SyncTask";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/SyncTask");
        /**
         * 13 of the 15 columns; only the reserved pair is left out.
         */
        public static final String[] DEFAULT_PROJECTION = new String[] {
                COLUMN_ID, TASK_TYPE, FILE_NAME, FILE_SIZE,
                RECORD_TIME, IS_TXT_FILE, CLIP_NOTE, NEW_FILE_NAME,
                CLOUD_ID, LAST_SESSION_ID, COMPLETED_SIZE,
                ADD_TIME, UPD_TIME };

    }
    
    /**
     *  Table IncChecker ExcChecker ProChecker
     */
    public static final class CheckerTable implements BaseColumns {
        private CheckerTable() {
        }
        
        /**
         * Three tables share one holder; it defines only their names and one URI each, with no
         * columns, MIME types or projection.
         */
        public static final String INC_CHECKER_TABLE = "IncChecker";
        public static final String EXC_CHECKER_TABLE = "ExcChecker";
        public static final String PRO_CHECKER_TABLE = "ProChecker";
        
        /**
         * Built the same way as every other URI: the authority plus the table name as path.
         */
        public static final Uri INC_CHECKER_URI = Uri.parse("content://" + AUTHORITY + "/IncChecker");
        public static final Uri EXC_CHECKER_URI = Uri.parse("content://" + AUTHORITY + "/ExcChecker");
        public static final Uri PRO_CHECKER_URI = Uri.parse("content://" + AUTHORITY + "/ProChecker");
        
    }

    /**
     *  Table Other
     */
    public static final class OtherTable implements BaseColumns {
        private OtherTable() {
        }
        /**
         * Only the table name, the integer codes and the URI are defined here; there are no column
         * names or projection.
         */
        public static final String TABLE_NAME = "Other";

        /**
         * Every code is distinct; 6201 to 6208 are consecutive and the last is 6251, so code that
         * compares against them should use these constants rather than assume a contiguous range.
         */
        public static final int MATCH_OTHER = 6201;
        public static final int MATCH_OTHER_ID = 6202;
        public static final int MATCH_OTHER_TYPE_1 = 6203;
        public static final int MATCH_OTHER_TYPE_2 = 6204;
        public static final int MATCH_OTHER_TYPE_3 = 6205;
        public static final int MATCH_OTHER_TYPE_4 = 6206;
        public static final int MATCH_OTHER_TYPE_5 = 6207;
        public static final int MATCH_OTHER_TYPE_6 = 6208;
        public static final int MATCH_OTHER_TYPE_7 = 6251;

        /**
         * Table path "Other" under the same authority.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/Other");

    }
}
