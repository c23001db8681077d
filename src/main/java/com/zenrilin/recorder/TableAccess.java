/*
 * Wraps the app's ContentResolver, taken from BBApplication.getAppContext(), with one accessor
 * class per table from ProviderContract. Every accessor implements the three query methods the
 * same way: queryById appends the row id to the table's CONTENT_URI, query3 forwards to
 * queryColumns with the table's DEFAULT_PROJECTION, and queryColumns passes the caller's selection
 * straight to the resolver. Delete helpers put two extra values in front of the selection
 * arguments before calling delete, while insert, update and query calls pass their arguments
 * unchanged. Cursors returned to callers are theirs to close; getValue closes its own.
 */
package com.zenrilin.recorder;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public interface TableAccess {

    /**
     * Looks up one row through the id path segment, using the table's default projection with no
     * selection or sort order.
     */
    Cursor queryById(long id);
    
    /**
     * Equivalent to queryColumns with the table's DEFAULT_PROJECTION, which leaves out the
     * reserved columns.
     */
    Cursor query3(String selection, String[] selectionArgs, String sortOrder);
    
    /**
     * Arguments go unchanged to ContentResolver.query, where a null projection asks for all
     * columns and a null sortOrder for the default order; the Cursor may be null and the caller
     * must close it.
     */
    Cursor queryColumns(String[] projection, String selection, 
            String[] selectionArgs, String sortOrder);
    
    class ClipAccess implements TableAccess {
        
        @Override
        public Cursor queryById(long id) {
            // For id 42 this gives ".../Clip/42"; the row is chosen by the path, so selection and
            // its arguments are null.
            Uri uri = Uri.withAppendedPath(
                    ProviderContract.ClipTable.CONTENT_URI, String.valueOf(id));
            ContentResolver cr = BBApplication.getAppContext().getContentResolver();
            Cursor cr2 = cr.query(uri, ProviderContract.ClipTable.DEFAULT_PROJECTION,
                    null, null, null);
            return cr2;
        }

        /**
         * Returns the row count that ContentResolver.delete reports.
         */
        public int deleteById(int clipType, long id) {
            int result;

            Uri uri = ProviderContract.ClipTable.CONTENT_URI;
            String selection = ProviderContract.ClipTable.COLUMN_ID + "=?";
            // two leading arguments come before the selection's own
            String[] selectionArgs = new String[3];
            // With clipType 2 and id 15 the array is {"2", "0", "15"}, so "15" is the value for
            // the one "?" in "_id=?".
            selectionArgs[0] = String.valueOf(clipType);
            selectionArgs[1] = String.valueOf(0);
            selectionArgs[2] = String.valueOf(id);
            
            ContentResolver cr = BBApplication.getAppContext().getContentResolver();
            result = cr.delete(uri, selection, selectionArgs);

            return result;
        }

        @Override
        public Cursor query3(String selection, String[] selectionArgs, String sortOrder) {
            return queryColumns(ProviderContract.ClipTable.DEFAULT_PROJECTION, selection, selectionArgs, sortOrder);
        }

        @Override
        public Cursor queryColumns(String[] projection, String selection, String[] selectionArgs,
                                   String sortOrder) {
            Uri uri = ProviderContract.ClipTable.CONTENT_URI;
            ContentResolver cr = BBApplication.getAppContext().getContentResolver();

            Cursor cr2 =
                    cr.query(uri, projection, selection, selectionArgs, sortOrder);

            return cr2;

        }

        public int deleteByTypeAndTime(int clipType, long recordTime) {
            int result;

            Uri uri = ProviderContract.ClipTable.CONTENT_URI;
            // Two placeholders, "ClipType=? and RecordTime=?", follow the leading pair.
            String selection = ProviderContract.ClipTable.CLIP_TYPE + "=? and " + ProviderContract.ClipTable.RECORD_TIME + "=?";
            // two leading arguments come before the selection's own
            String[] selectionArgs = new String[4];
            // clipType is sent twice, once in the leading pair and once for ClipType=?: clipType 1
            // and recordTime 5000 give {"1", "0", "1", "5000"}.
            selectionArgs[0] = String.valueOf(clipType);
            selectionArgs[1] = String.valueOf(0);
            selectionArgs[2] = String.valueOf(clipType);
            selectionArgs[3] = String.valueOf(recordTime);

            ContentResolver cr = BBApplication.getAppContext().getContentResolver();
            result = cr.delete(uri, selection, selectionArgs);

            return result;
        }

    }

    /**
     * Query-only accessor: RecContact has no delete or write helpers here.
     */
    class RecContactAccess implements TableAccess {

        @Override
        public Cursor queryById(long id) {
            Uri uri = Uri.withAppendedPath(
                    ProviderContract.RecContactTable.CONTENT_URI, String.valueOf(id));
            ContentResolver cr = BBApplication.getAppContext().getContentResolver();
            Cursor cr2 = cr.query(uri, ProviderContract.RecContactTable.DEFAULT_PROJECTION,
                    null, null, null);
            return cr2;
        }

        @Override
        public Cursor query3(String selection, String[] selectionArgs, String sortOrder) {
            return queryColumns(ProviderContract.RecContactTable.DEFAULT_PROJECTION, selection, selectionArgs, sortOrder);
        }

        @Override
        public Cursor queryColumns(String[] projection, String selection, String[] selectionArgs,
                                   String sortOrder) {
            Uri uri = ProviderContract.RecContactTable.CONTENT_URI;
            ContentResolver cr = BBApplication.getAppContext().getContentResolver();

            Cursor cr2 =
                    cr.query(uri, projection, selection, selectionArgs, sortOrder);

            return cr2;

        }

    }
    
    class KeyValueAccess implements TableAccess {

        /**
         * Static, so one cached version string is shared by every KeyValueAccess instance;
         * getAppVersion fills it from the table and setAppVersion replaces it.
         */
        private static String keyAppVersion = null;

        @Override
        public Cursor queryById(long id) {
            Uri uri = Uri.withAppendedPath(
                    ProviderContract.KeyValueTable.CONTENT_URI, String.valueOf(id));
            ContentResolver cr = BBApplication.getAppContext().getContentResolver();
            Cursor cr2 = cr.query(uri, ProviderContract.KeyValueTable.DEFAULT_PROJECTION,
                    null, null, null);
            return cr2;
        }

        @Override
        public Cursor query3(String selection, String[] selectionArgs, String sortOrder) {
            return queryColumns(ProviderContract.KeyValueTable.DEFAULT_PROJECTION, selection, selectionArgs, sortOrder);
        }

        @Override
        public Cursor queryColumns(String[] projection, String selection, String[] selectionArgs,
                                   String sortOrder) {
            Uri uri = ProviderContract.KeyValueTable.CONTENT_URI;
            ContentResolver cr = BBApplication.getAppContext().getContentResolver();

            Cursor cr2 =
                    cr.query(uri, projection, selection, selectionArgs, sortOrder);

            return cr2;

        }

        public void putValue(String key, String value) {
            // A null key or value is ignored without notice, so putValue can neither store null
            // nor clear a key; removeValue deletes a key.
            if (key == null || value == null) {
                return;
            }

            // Existence is tested by reading the value, so a null result, from a missing row or
            // from a stored null, leads to an insert.
            if (getValue(key) == null) {
                // Add
                ContentValues values = new ContentValues();
                values.put(ProviderContract.KeyValueTable.COLUMN_KEY, key);
                values.put(ProviderContract.KeyValueTable.COLUMN_VALUE, value);
                BBApplication.getAppContext().getContentResolver().insert(
                        ProviderContract.KeyValueTable.CONTENT_URI, values);
            } else {
                // Update
                ContentValues values = new ContentValues();
                values.put(ProviderContract.KeyValueTable.COLUMN_VALUE, value);
                // The update matches by Key and, unlike the delete helpers, sends only the key as
                // its argument, with no leading pair.
                String where = ProviderContract.KeyValueTable.COLUMN_KEY + "=?";
                String[] selectionArgs = new String[1];
                selectionArgs[0] = key;
                BBApplication.getAppContext().getContentResolver().update(
                        ProviderContract.KeyValueTable.CONTENT_URI, values, where, selectionArgs);
            }
        }

        public String getValue(String key) {
            String result = null;
            String selection = ProviderContract.KeyValueTable.COLUMN_KEY + "=?";
            String[] selectionArgs = new String[1];
            selectionArgs[0] = key;
            // No sort order, so if several rows share the key, which one comes first is left to
            // the provider.
            Cursor cursor = query3(selection, selectionArgs, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // Value is found by name, which works because query3 asks for
                    // DEFAULT_PROJECTION and that includes it.
                    int valueIndex = cursor.getColumnIndex(ProviderContract.KeyValueTable.COLUMN_VALUE);
                    result = cursor.getString(valueIndex);
                }
                // Closed on every path where a cursor came back, so no cursor escapes getValue.
                cursor.close();
            }
            return result;
        }

        public void removeValue(String key) {
            Uri uri = ProviderContract.KeyValueTable.CONTENT_URI;
            String selection = ProviderContract.KeyValueTable.COLUMN_KEY + "=?";
            // two leading arguments come before the selection's own
            String[] selectionArgs = new String[3];
            // The key goes last: removing "AppVersion" sends {"0", "0", "AppVersion"}.
            selectionArgs[0] = String.valueOf(0);
            selectionArgs[1] = String.valueOf(0);
            selectionArgs[2] = key;

            BBApplication.getAppContext().getContentResolver().delete(uri, selection, selectionArgs);
        }

        public String getAppVersion() {
            // Queries only while the cache is null; when no AppVersion row exists it stays null
            // and the next call queries again.
            if (keyAppVersion == null) {
                keyAppVersion = getValue(ProviderContract.KeyValueTable.APP_VERSION);
            }
            return keyAppVersion;
        }

        public void setAppVersion(String appVersion) {
            // The cache is set before the write; with a null argument putValue stores nothing and
            // the cache becomes null, so the next getAppVersion reads the table again.
            keyAppVersion = appVersion;
            putValue(ProviderContract.KeyValueTable.APP_VERSION, keyAppVersion);
        }

    }

    /**
     * Adds deletes by id and by a caller-supplied clause to the shared query methods.
     */
    class CloudIdAccess implements TableAccess {

        @Override
        public Cursor queryById(long id) {
            Uri uri = Uri.withAppendedPath(
                    ProviderContract.CloudIdTable.CONTENT_URI, String.valueOf(id));
            ContentResolver cr = BBApplication.getAppContext().getContentResolver();
            Cursor cr2 = cr.query(uri, ProviderContract.CloudIdTable.DEFAULT_PROJECTION,
                    null, null, null);
            return cr2;
        }

        public int deleteById(long id) {
            int result;

            Uri uri = ProviderContract.CloudIdTable.CONTENT_URI;
            // Same layout as ClipAccess.deleteById, but the first leading value is always "0": id
            // 7 gives {"0", "0", "7"}.
            String selection = ProviderContract.CloudIdTable.COLUMN_ID + "=?";
            // two leading arguments come before the selection's own
            String[] selectionArgs = new String[3];
            selectionArgs[0] = String.valueOf(0);
            selectionArgs[1] = String.valueOf(0);
            selectionArgs[2] = String.valueOf(id);

            ContentResolver cr = BBApplication.getAppContext().getContentResolver();
            result = cr.delete(uri, selection, selectionArgs);

            return result;
        }

        @Override
        public Cursor query3(String selection, String[] selectionArgs, String sortOrder) {
            return queryColumns(ProviderContract.CloudIdTable.DEFAULT_PROJECTION, selection, selectionArgs, sortOrder);
        }

        @Override
        public Cursor queryColumns(String[] projection, String selection, String[] selectionArgs,
                                   String sortOrder) {
            Uri uri = ProviderContract.CloudIdTable.CONTENT_URI;
            ContentResolver cr = BBApplication.getAppContext().getContentResolver();

            Cursor cr2 =
                    cr.query(uri, projection, selection, selectionArgs, sortOrder);

            return cr2;

        }

        public int deleteWhere(String filterClause, String[] filterParams) {
            int result;

            Uri uri = ProviderContract.CloudIdTable.CONTENT_URI;
            // The caller's clause is used as is, so it must contain one "?" for each element of
            // filterParams.
            String selection = filterClause;

            // two leading arguments come before the caller's own
            int paramSize = (filterParams == null ? 0 : filterParams.length);
            // Null filterParams yields just {"0", "0"}; the clause "FileName=? and Flag=?" with
            // {"a.txt", "1"} yields {"0", "0", "a.txt", "1"}.
            String[] selectionArgs = new String[paramSize + 2];
            selectionArgs[0] = "0";
            selectionArgs[1] = "0";
            // Starts at 2 so the caller's parameters keep their order after the leading pair.
            for (int i = 2; i < selectionArgs.length; i++) {
                selectionArgs[i] = filterParams[i - 2];
            }

            ContentResolver cr = BBApplication.getAppContext().getContentResolver();
            result = cr.delete(uri, selection, selectionArgs);

            return result;
        }

    }

    /**
     * Same shape as CloudIdAccess, applied to the SyncTask table and its URI.
     */
    class SyncTaskAccess implements TableAccess {

        @Override
        public Cursor queryById(long id) {
            Uri uri = Uri.withAppendedPath(
                    ProviderContract.SyncTaskTable.CONTENT_URI, String.valueOf(id));
            ContentResolver cr = BBApplication.getAppContext().getContentResolver();
            Cursor cr2 = cr.query(uri, ProviderContract.SyncTaskTable.DEFAULT_PROJECTION,
                    null, null, null);
            return cr2;
        }

        public int deleteById(long id) {
            int result;

            Uri uri = ProviderContract.SyncTaskTable.CONTENT_URI;
            // Same leading pair as CloudIdAccess.deleteById; the id fills "_id=?".
            String selection = ProviderContract.SyncTaskTable.COLUMN_ID + "=?";
            // two leading arguments come before the selection's own
            String[] selectionArgs = new String[3];
            selectionArgs[0] = String.valueOf(0);
            selectionArgs[1] = String.valueOf(0);
            selectionArgs[2] = String.valueOf(id);

            ContentResolver cr = BBApplication.getAppContext().getContentResolver();
            result = cr.delete(uri, selection, selectionArgs);

            return result;
        }

        @Override
        public Cursor query3(String selection, String[] selectionArgs, String sortOrder) {
            return queryColumns(ProviderContract.SyncTaskTable.DEFAULT_PROJECTION, selection, selectionArgs, sortOrder);
        }

        @Override
        public Cursor queryColumns(String[] projection, String selection, String[] selectionArgs,
                                   String sortOrder) {
            Uri uri = ProviderContract.SyncTaskTable.CONTENT_URI;
            ContentResolver cr = BBApplication.getAppContext().getContentResolver();

            Cursor cr2 =
                    cr.query(uri, projection, selection, selectionArgs, sortOrder);

            return cr2;

        }

        /**
         * Builds its arguments exactly like CloudIdAccess.deleteWhere, so the same rules hold for
         * the clause and its parameters.
         */
        public int deleteWhere(String filterClause, String[] filterParams) {
            int result;

            Uri uri = ProviderContract.SyncTaskTable.CONTENT_URI;
            String selection = filterClause;

            // two leading arguments come before the caller's own
            int paramSize = (filterParams == null ? 0 : filterParams.length);
            String[] selectionArgs = new String[paramSize + 2];
            selectionArgs[0] = "0";
            selectionArgs[1] = "0";
            for (int i = 2; i < selectionArgs.length; i++) {
                selectionArgs[i] = filterParams[i - 2];
            }

            ContentResolver cr = BBApplication.getAppContext().getContentResolver();
            result = cr.delete(uri, selection, selectionArgs);

            return result;
        }
    }

}
