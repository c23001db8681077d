package com.zenrilin.recorder;

import android.database.Cursor;

/**
 * Keeps the clips of one type within the space set in pref_item_max_space_limited_call (calls)
 * or pref_item_max_space_limited_memo (memos), in megabytes; 0 or less means no limit.
 */
public class StorageLimiter {

    private StorageLimiter() {
    }

    /**
     * Deletes the oldest unprotected clips of the type (row, audio file and note) until the total
     * size of that type's clips fits the limit. Protected clips count but are never deleted.
     *
     * @param clipType 0 call, 1 voice memo
     */
    public static void enforceSpaceLimit(final int clipType) {
        final String aKey = clipType == 0 ? "pref_item_max_space_limited_call" : "pref_item_max_space_limited_memo";
        long aLimit;
        try {
            aLimit = Long.parseLong(BBApplication.getPreferences().getString(aKey, "0").trim());
        } catch (Exception e) {
            return;
        }
        if (aLimit <= 0) {
            return;
        }
        aLimit = aLimit * 1024L * 1024L;

        final TableAccess.ClipAccess aAccess = new TableAccess.ClipAccess();
        final Cursor aCursor = aAccess.queryColumns(new String[] {
                        ProviderContract.ClipTable.COLUMN_ID,
                        ProviderContract.ClipTable.CLIP_FILE_NAME,
                        ProviderContract.ClipTable.CLIP_FILE_SIZE,
                        ProviderContract.ClipTable.PROTECT_TYPE},
                ProviderContract.ClipTable.CLIP_TYPE + "=?", new String[] {String.valueOf(clipType)},
                ProviderContract.ClipTable.START_TIME + " ASC");
        if (aCursor == null) {
            return;
        }
        try {
            long aTotal = 0;
            while (aCursor.moveToNext()) {
                aTotal += aCursor.getLong(2);
            }
            aCursor.moveToPosition(-1);
            while (aTotal > aLimit && aCursor.moveToNext()) {
                if (aCursor.getInt(3) != 0) {
                    continue;
                }
                final String aFileName = aCursor.getString(1);
                if (aAccess.deleteById(clipType, aCursor.getLong(0)) > 0) {
                    ClipFile.deleteFileByName(aFileName);
                    ClipFile.deleteFileByName(ClipFile.toNoteFileName(aFileName));
                    aTotal -= aCursor.getLong(2);
                }
            }
        } finally {
            aCursor.close();
        }
    }
}
