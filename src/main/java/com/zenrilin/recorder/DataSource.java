package com.zenrilin.recorder;

import android.content.ContentValues;
import android.net.Uri;
import android.support.v4.content.CursorLoader;

/**
 * Each implementation binds these operations to one provider URI. The contact and clip sources
 * also fix a type value, so several sources can share one URI.
 */
public interface DataSource {
    /**
     * The count is read through the provider's getType() with a numeric code.
     */
    int getCount();

    int delete(long _id);

    int update(long _id, ContentValues contentValues);

    /**
     * Ids go in as selection arguments, after two leading values that the implementation supplies.
     */
    int delete(String[] ids);

    /**
     * A null or empty constraint means no text filter.
     */
    CursorLoader createFilterLoader(CharSequence constraint);

    CursorLoader createLoader(
            String[] projection,
            String selection,
            String[] selectionArgs,
            String sortOrder);

    /**
     * Only the clip sources act on this. The others leave it empty.
     */
    void setOption(boolean z);

    CursorLoader createItemLoader(long _id);

    /**
     * Only the clip sources act on this, through SqlProvider.notifyClipChanged(). Elsewhere it does
     * nothing.
     */
    void refresh();

    /**
     * Rows under SyncTaskUris. There is no type condition, so an unfiltered load returns every
     * row.
     */
    class ClipFileSource implements DataSource {
        @Override
        public CursorLoader createLoader(String[] strArr, String str, String[] strArr2, String sortOrder) {
            // The caller's projection, selection, arguments and order are passed on unchanged.
            return new CursorLoader(
                    BBApplication.getAppContext(),
                    ProviderContract.SyncTaskTable.CONTENT_URI,
                    strArr, str, strArr2, sortOrder);
        }

        @Override
        public CursorLoader createItemLoader(long j) {
            // The id becomes the last path segment, so 42 gives CONTENT_URI + "/42". The full
            // PROJECTION is loaded with no selection.
            Uri withAppendedId = Uri.withAppendedPath(
                    ProviderContract.SyncTaskTable.CONTENT_URI,
                    String.valueOf(j));
            return new CursorLoader(
                    BBApplication.getAppContext(),
                    withAppendedId,
                    ProviderContract.SyncTaskTable.DEFAULT_PROJECTION,
                    null, null, null);
        }

        @Override
        public CursorLoader createFilterLoader(CharSequence charSequence) {
            String str;
            String[] strArr;
            // An empty selection with null arguments loads every row. Otherwise the same "%text%"
            // pattern fills both placeholders.
            if (charSequence == null || charSequence.length() == 0) {
                str = "";
                strArr = null;
            } else {
                // Each "?" needs its own argument, so the pattern appears twice. The text goes in
                // as an argument, not into the SQL, and any '%' or '_' in it still acts as a LIKE
                // wildcard.
                str = "FileName like ? or ClipNote like ?";
                strArr = new String[]{
                        "%"
                        + charSequence.toString()
                        + "%",
                        "%"
                        + charSequence.toString()
                        + "%"};
            }
            return new CursorLoader(
                    BBApplication.getAppContext(),
                    ProviderContract.SyncTaskTable.CONTENT_URI,
                    ProviderContract.SyncTaskTable.DEFAULT_PROJECTION,
                    str,
                    strArr,
                    "_id ASC");
        }

        @Override
        public int getCount() {
            int i;
            // 6208 is this source's own code. The other sources use 6201 to 6207 and 6251, so the
            // codes must stay distinct.
            Uri withAppendedPath = Uri.withAppendedPath(
                    ProviderContract.OtherTable.CONTENT_URI,
                    String.valueOf(6208));
            String type = BBApplication.getAppContext().getContentResolver().getType(withAppendedPath);
            // A null type gives 0. A non-numeric type makes parseInt throw NumberFormatException.
            if (type != null) {
                i = Integer.parseInt(type);
            } else {
                i = 0;
            }
            return i;
        }

        @Override
        public int update(long j, ContentValues contentValues) {
            Uri uri = ProviderContract.SyncTaskTable.CONTENT_URI;
            // Matches by _id alone, with no type condition.
            return BBApplication.getAppContext().getContentResolver().update(
                    uri,
                    contentValues,
                    "_id=?",
                    new String[]{String.valueOf(j)});
        }

        @Override
        public int delete(long j) {
            Uri uri = ProviderContract.SyncTaskTable.CONTENT_URI;
            // The arguments are the type value, then 0, then the id. delete(String[]) puts 1 in
            // the second slot, and the two layouts must stay in step.
            return BBApplication.getAppContext().getContentResolver().delete(
                    uri,
                    "_id=?",
                    new String[]{
                            String.valueOf(0), String.valueOf(0), String.valueOf(j)});
        }

        @Override
        public int delete(String[] strArr) {
            Uri uri = ProviderContract.SyncTaskTable.CONTENT_URI;
            // The layout is the type value, then 1, then every id in order; {"5","9"} becomes
            // {"0","1","5","9"}. An empty array still sends the two leading values. A null array
            // throws NullPointerException on length.
            String[] objArr = new String[(2 + strArr.length)];
            objArr[0] = String.valueOf(0);
            objArr[1] = String.valueOf(1);
            int i3 = 0;
            while (i3 < strArr.length) {
                objArr[(i3 + 2)] = strArr[i3];
                i3++;
            }
            // The selection is empty, so the ids travel only in the argument array.
            return BBApplication.getAppContext().getContentResolver().delete(
                    uri,
                    "",
                    objArr);
        }

        @Override
        public void setOption(boolean z) {
        }

        @Override
        public void refresh() {
        }
    }

    /**
     * Same pattern as ClipFileSource, but on CloudIdUris and filtering on FileName only.
     */
    class FileNameSource implements DataSource {
        @Override
        public CursorLoader createLoader(String[] strArr, String str, String[] strArr2, String sortOrder) {
            return new CursorLoader(
                    BBApplication.getAppContext(),
                    ProviderContract.CloudIdTable.CONTENT_URI,
                    strArr, str, strArr2, sortOrder);
        }

        @Override
        public CursorLoader createItemLoader(long j) {
            Uri withAppendedId = Uri.withAppendedPath(
                    ProviderContract.CloudIdTable.CONTENT_URI,
                    String.valueOf(j));
            return new CursorLoader(
                    BBApplication.getAppContext(),
                    withAppendedId,
                    ProviderContract.CloudIdTable.DEFAULT_PROJECTION,
                    null, null, null);
        }

        @Override
        public CursorLoader createFilterLoader(CharSequence charSequence) {
            String str;
            String[] strArr;
            if (charSequence == null || charSequence.length() == 0) {
                str = "";
                strArr = null;
            } else {
                // One placeholder, so one argument.
                str = "FileName like ?";
                strArr = new String[]{
                        "%"
                        + charSequence.toString()
                        + "%"};
            }
            return new CursorLoader(
                    BBApplication.getAppContext(),
                    ProviderContract.CloudIdTable.CONTENT_URI,
                    ProviderContract.CloudIdTable.DEFAULT_PROJECTION,
                    str,
                    strArr,
                    "_id ASC");
        }

        @Override
        public int getCount() {
            int i;
            // 6207 is this source's own code.
            Uri withAppendedPath = Uri.withAppendedPath(
                    ProviderContract.OtherTable.CONTENT_URI,
                    String.valueOf(6207));
            String type = BBApplication.getAppContext().getContentResolver().getType(withAppendedPath);
            if (type != null) {
                i = Integer.parseInt(type);
            } else {
                i = 0;
            }
            return i;
        }

        @Override
        public int update(long j, ContentValues contentValues) {
            Uri uri = ProviderContract.CloudIdTable.CONTENT_URI;
            return BBApplication.getAppContext().getContentResolver().update(
                    uri,
                    contentValues,
                    "_id=?",
                    new String[]{String.valueOf(j)});
        }

        @Override
        public int delete(long j) {
            Uri uri = ProviderContract.CloudIdTable.CONTENT_URI;
            // Same layout as ClipFileSource: 0, then 0, then the id.
            return BBApplication.getAppContext().getContentResolver().delete(
                    uri,
                    "_id=?",
                    new String[]{
                            String.valueOf(0), String.valueOf(0), String.valueOf(j)});
        }

        @Override
        public int delete(String[] strArr) {
            Uri uri = ProviderContract.CloudIdTable.CONTENT_URI;
            // Same layout: 0, then 1, then the ids.
            String[] objArr = new String[(2 + strArr.length)];
            objArr[0] = String.valueOf(0);
            objArr[1] = String.valueOf(1);
            int i3 = 0;
            while (i3 < strArr.length) {
                objArr[(i3 + 2)] = strArr[i3];
                i3++;
            }
            return BBApplication.getAppContext().getContentResolver().delete(
                    uri,
                    "",
                    objArr);
        }

        @Override
        public void setOption(boolean z) {
        }

        @Override
        public void refresh() {
        }
    }

    /**
     * Rows under KeyValueUris, filtered on Key or Value.
     */
    class KeyValueSource implements DataSource {
        @Override
        public CursorLoader createLoader(String[] strArr, String str, String[] strArr2, String sortOrder) {
            return new CursorLoader(
                    BBApplication.getAppContext(),
                    ProviderContract.KeyValueTable.CONTENT_URI,
                    strArr, str, strArr2, sortOrder);
        }

        @Override
        public CursorLoader createItemLoader(long j) {
            Uri withAppendedId = Uri.withAppendedPath(
                    ProviderContract.KeyValueTable.CONTENT_URI,
                    String.valueOf(j));
            return new CursorLoader(
                    BBApplication.getAppContext(),
                    withAppendedId,
                    ProviderContract.KeyValueTable.DEFAULT_PROJECTION,
                    null, null, null);
        }

        @Override
        public CursorLoader createFilterLoader(CharSequence charSequence) {
            String str;
            String[] strArr;
            if (charSequence == null || charSequence.length() == 0) {
                str = "";
                strArr = null;
            } else {
                str = "Key like ? or Value like ?";
                strArr = new String[]{
                        "%"
                        + charSequence.toString()
                        + "%",
                        "%"
                        + charSequence.toString()
                        + "%"};
            }
            // Rows are sorted by Key using COLLATE LOCALIZED, Android's locale-aware collation,
            // rather than by _id.
            return new CursorLoader(
                    BBApplication.getAppContext(),
                    ProviderContract.KeyValueTable.CONTENT_URI,
                    ProviderContract.KeyValueTable.DEFAULT_PROJECTION,
                    str,
                    strArr,
                    "Key COLLATE LOCALIZED ASC");
        }

        @Override
        public int getCount() {
            int i;
            // 6206 is this source's own code.
            Uri withAppendedPath = Uri.withAppendedPath(
                    ProviderContract.OtherTable.CONTENT_URI,
                    String.valueOf(6206));
            String type = BBApplication.getAppContext().getContentResolver().getType(withAppendedPath);
            if (type != null) {
                i = Integer.parseInt(type);
            } else {
                i = 0;
            }
            return i;
        }

        @Override
        public int update(long j, ContentValues contentValues) {
            Uri uri = ProviderContract.KeyValueTable.CONTENT_URI;
            return BBApplication.getAppContext().getContentResolver().update(
                    uri,
                    contentValues,
                    "_id=?",
                    new String[]{String.valueOf(j)});
        }

        @Override
        public int delete(long j) {
            Uri uri = ProviderContract.KeyValueTable.CONTENT_URI;
            return BBApplication.getAppContext().getContentResolver().delete(
                    uri,
                    "_id=?",
                    new String[]{
                            String.valueOf(0), String.valueOf(0), String.valueOf(j)});
        }

        @Override
        public int delete(String[] strArr) {
            Uri uri = ProviderContract.KeyValueTable.CONTENT_URI;
            String[] objArr = new String[(2 + strArr.length)];
            objArr[0] = String.valueOf(0);
            objArr[1] = String.valueOf(1);
            int i3 = 0;
            while (i3 < strArr.length) {
                objArr[(i3 + 2)] = strArr[i3];
                i3++;
            }
            return BBApplication.getAppContext().getContentResolver().delete(
                    uri,
                    "",
                    objArr);
        }

        @Override
        public void setOption(boolean z) {
        }

        @Override
        public void refresh() {
        }
    }

    /**
     * Shares RecContactTable with the other contact sources. Only rows with RecContactType 2 belong
     * to it.
     */
    class ContactTypeTwoSource implements DataSource {
        @Override
        public CursorLoader createLoader(String[] strArr, String str, String[] strArr2, String sortOrder) {
            return new CursorLoader(
                    BBApplication.getAppContext(),
                    ProviderContract.RecContactTable.CONTENT_URI,
                    strArr, str, strArr2, sortOrder);
        }

        @Override
        public CursorLoader createItemLoader(long j) {
            // There is no type condition here, so any id under RecContactTable loads, whatever its
            // type.
            Uri withAppendedId = Uri.withAppendedPath(
                    ProviderContract.RecContactTable.CONTENT_URI,
                    String.valueOf(j));
            return new CursorLoader(
                    BBApplication.getAppContext(),
                    withAppendedId,
                    ProviderContract.RecContactTable.DEFAULT_PROJECTION,
                    null, null, null);
        }

        @Override
        public CursorLoader createFilterLoader(CharSequence charSequence) {
            String[] strArr;
            String str;
            // The type condition stays even without a constraint, so an empty filter still lists
            // only type 2.
            if (charSequence == null || charSequence.length() == 0) {
                strArr = new String[]{
                        String.valueOf(2)};
                str = "RecContactType=?";
            } else {
                // The type value must stay first to match the first "?" below, and the pattern
                // then fills both LIKE placeholders. "ann" gives {"2","%ann%","%ann%"}.
                strArr = new String[]{
                        String.valueOf(2),
                        "%"
                        + charSequence.toString()
                        + "%",
                        "%"
                        + charSequence.toString()
                        + "%"};
                str = "RecContactType=? and (ContactName like ? or TeleNumb like ?)";
            }
            return new CursorLoader(
                    BBApplication.getAppContext(),
                    ProviderContract.RecContactTable.CONTENT_URI,
                    ProviderContract.RecContactTable.DEFAULT_PROJECTION,
                    str,
                    strArr,
                    "ContactName COLLATE LOCALIZED ASC");
        }

        @Override
        public int getCount() {
            int i;
            Uri withAppendedPath = Uri.withAppendedPath(
                    ProviderContract.OtherTable.CONTENT_URI,
                    String.valueOf(6205));
            String type = BBApplication.getAppContext().getContentResolver().getType(withAppendedPath);
            if (type != null) {
                i = Integer.parseInt(type);
            } else {
                i = 0;
            }
            return i;
        }

        @Override
        public int update(long j, ContentValues contentValues) {
            // Like createItemLoader, this matches by _id with no type condition.
            Uri uri = ProviderContract.RecContactTable.CONTENT_URI;
            return BBApplication.getAppContext().getContentResolver().update(
                    uri,
                    contentValues,
                    "_id=?",
                    new String[]{String.valueOf(j)});
        }

        @Override
        public int delete(long j) {
            Uri uri = ProviderContract.RecContactTable.CONTENT_URI;
            // The leading value is this source's type, 2, where ClipFileSource sends 0.
            return BBApplication.getAppContext().getContentResolver().delete(
                    uri,
                    "_id=?",
                    new String[]{
                            String.valueOf(2), String.valueOf(0), String.valueOf(j)});
        }

        @Override
        public int delete(String[] strArr) {
            Uri uri = ProviderContract.RecContactTable.CONTENT_URI;
            String[] objArr = new String[(2 + strArr.length)];
            // The type value 2 comes first, then 1, then the ids.
            objArr[0] = String.valueOf(2);
            objArr[1] = String.valueOf(1);
            int i3 = 0;
            while (i3 < strArr.length) {
                objArr[(i3 + 2)] = strArr[i3];
                i3++;
            }
            return BBApplication.getAppContext().getContentResolver().delete(
                    uri,
                    "",
                    objArr);
        }

        @Override
        public void setOption(boolean z) {
        }

        @Override
        public void refresh() {
        }
    }

    /**
     * Same as ContactTypeTwoSource, but for RecContactType 1.
     */
    class ContactTypeOneSource implements DataSource {
        @Override
        public CursorLoader createLoader(String[] strArr, String str, String[] strArr2, String sortOrder) {
            return new CursorLoader(
                    BBApplication.getAppContext(),
                    ProviderContract.RecContactTable.CONTENT_URI,
                    strArr, str, strArr2, sortOrder);
        }

        @Override
        public CursorLoader createItemLoader(long j) {
            Uri withAppendedId = Uri.withAppendedPath(
                    ProviderContract.RecContactTable.CONTENT_URI,
                    String.valueOf(j));
            return new CursorLoader(
                    BBApplication.getAppContext(),
                    withAppendedId,
                    ProviderContract.RecContactTable.DEFAULT_PROJECTION,
                    null, null, null);
        }

        @Override
        public CursorLoader createFilterLoader(CharSequence charSequence) {
            String[] strArr;
            String str;
            if (charSequence == null || charSequence.length() == 0) {
                strArr = new String[]{
                        String.valueOf(1)};
                str = "RecContactType=?";
            } else {
                strArr = new String[]{
                        String.valueOf(1),
                        "%"
                        + charSequence.toString()
                        + "%",
                        "%"
                        + charSequence.toString()
                        + "%"};
                str = "RecContactType=? and (ContactName like ? or TeleNumb like ?)";
            }
            return new CursorLoader(
                    BBApplication.getAppContext(),
                    ProviderContract.RecContactTable.CONTENT_URI,
                    ProviderContract.RecContactTable.DEFAULT_PROJECTION,
                    str,
                    strArr,
                    "ContactName COLLATE LOCALIZED ASC");
        }

        @Override
        public int getCount() {
            int i;
            // 6204 is this source's own code.
            Uri withAppendedPath = Uri.withAppendedPath(
                    ProviderContract.OtherTable.CONTENT_URI,
                    String.valueOf(6204));
            String type = BBApplication.getAppContext().getContentResolver().getType(withAppendedPath);
            if (type != null) {
                i = Integer.parseInt(type);
            } else {
                i = 0;
            }
            return i;
        }

        @Override
        public int update(long j, ContentValues contentValues) {
            Uri uri = ProviderContract.RecContactTable.CONTENT_URI;
            return BBApplication.getAppContext().getContentResolver().update(
                    uri,
                    contentValues,
                    "_id=?",
                    new String[]{String.valueOf(j)});
        }

        @Override
        public int delete(long j) {
            Uri uri = ProviderContract.RecContactTable.CONTENT_URI;
            // The leading 1 is the type value and must match the one used in createFilterLoader.
            return BBApplication.getAppContext().getContentResolver().delete(
                    uri,
                    "_id=?",
                    new String[]{
                            String.valueOf(1), String.valueOf(0), String.valueOf(j)});
        }

        @Override
        public int delete(String[] strArr) {
            Uri uri = ProviderContract.RecContactTable.CONTENT_URI;
            String[] strArr2 = new String[(2 + strArr.length)];
            // The first 1 is the type value. The second is the slot that delete(long) fills with
            // 0.
            strArr2[0] = String.valueOf(1);
            strArr2[1] = String.valueOf(1);
            int i3 = 0;
            while (i3 < strArr.length) {
                strArr2[(i3 + 2)] = strArr[i3];
                i3++;
            }
            return BBApplication.getAppContext().getContentResolver().delete(
                    uri,
                    "",
                    strArr2);
        }

        @Override
        public void setOption(boolean z) {
        }

        @Override
        public void refresh() {
        }
    }

    /**
     * Same as ContactTypeTwoSource, but for RecContactType 0. Here the leading type value and the
     * second-slot value can both be 0, so only position tells them apart.
     */
    class ContactTypeZeroSource implements DataSource {
        @Override
        public CursorLoader createLoader(String[] strArr, String str, String[] strArr2, String sortOrder) {
            return new CursorLoader(
                    BBApplication.getAppContext(),
                    ProviderContract.RecContactTable.CONTENT_URI,
                    strArr, str, strArr2, sortOrder);
        }

        @Override
        public CursorLoader createItemLoader(long j) {
            Uri withAppendedId = Uri.withAppendedPath(
                    ProviderContract.RecContactTable.CONTENT_URI,
                    String.valueOf(j));
            return new CursorLoader(
                    BBApplication.getAppContext(),
                    withAppendedId,
                    ProviderContract.RecContactTable.DEFAULT_PROJECTION,
                    null, null, null);
        }

        @Override
        public CursorLoader createFilterLoader(CharSequence charSequence) {
            String[] strArr;
            String str;
            if (charSequence == null || charSequence.length() == 0) {
                strArr = new String[]{
                        String.valueOf(0)};
                str = "RecContactType=?";
            } else {
                strArr = new String[]{
                        String.valueOf(0),
                        "%" + charSequence.toString() + "%",
                        "%" + charSequence.toString() + "%"};
                str = "RecContactType=? and (ContactName like ? or TeleNumb like ?)";
            }
            return new CursorLoader(
                    BBApplication.getAppContext(),
                    ProviderContract.RecContactTable.CONTENT_URI,
                    ProviderContract.RecContactTable.DEFAULT_PROJECTION,
                    str,
                    strArr,
                    "ContactName COLLATE LOCALIZED ASC");
        }

        @Override
        public int getCount() {
            int i;
            Uri withAppendedPath = Uri.withAppendedPath(
                    ProviderContract.OtherTable.CONTENT_URI,
                    String.valueOf(6203));
            String type = BBApplication.getAppContext().getContentResolver().getType(withAppendedPath);
            if (type != null) {
                i = Integer.parseInt(type);
            } else {
                i = 0;
            }
            return i;
        }

        @Override
        public int update(long j, ContentValues contentValues) {
            Uri uri = ProviderContract.RecContactTable.CONTENT_URI;
            return BBApplication.getAppContext().getContentResolver().update(
                    uri,
                    contentValues,
                    "_id=?",
                    new String[]{String.valueOf(j)});
        }

        @Override
        public int delete(long j) {
            Uri uri = ProviderContract.RecContactTable.CONTENT_URI;
            return BBApplication.getAppContext().getContentResolver().delete(
                    uri,
                    "_id=?",
                    new String[]{
                            String.valueOf(0), String.valueOf(0), String.valueOf(j)});
        }

        @Override
        public int delete(String[] strArr) {
            Uri uri = ProviderContract.RecContactTable.CONTENT_URI;
            String[] objArr = new String[(2 + strArr.length)];
            // The type value 0 comes first, then 1, then the ids.
            objArr[0] = String.valueOf(0);
            objArr[1] = String.valueOf(1);
            int i3 = 0;
            while (i3 < strArr.length) {
                objArr[(i3 + 2)] = strArr[i3];
                i3++;
            }
            return BBApplication.getAppContext().getContentResolver().delete(
                    uri,
                    "",
                    objArr);
        }

        @Override
        public void setOption(boolean z) {
        }

        @Override
        public void refresh() {
        }
    }

    /**
     * Rows under ClipUris with ClipType 1. refresh and setOption are forwarded to SqlProvider.
     */
    class ClipTypeOneSource implements DataSource {
        @Override
        public CursorLoader createLoader(String[] strArr, String str, String[] strArr2, String sortOrder) {
            return new CursorLoader(
                    BBApplication.getAppContext(),
                    ProviderContract.ClipTable.CONTENT_URI,
                    strArr, str, strArr2, sortOrder);
        }

        @Override
        public CursorLoader createItemLoader(long j) {
            Uri withAppendedId = Uri.withAppendedPath(
                    ProviderContract.ClipTable.CONTENT_URI,
                    String.valueOf(j));
            return new CursorLoader(
                    BBApplication.getAppContext(),
                    withAppendedId,
                    ProviderContract.ClipTable.DEFAULT_PROJECTION,
                    null, null, null);
        }

        @Override
        public CursorLoader createFilterLoader(CharSequence charSequence) {
            String[] strArr;
            String str;
            if (charSequence == null || charSequence.length() == 0) {
                strArr = new String[]{
                        String.valueOf(1)};
                str = "ClipType=?";
            } else {
                strArr = new String[]{
                        String.valueOf(1),
                        "%" + charSequence.toString() + "%"};
                // Only ClipNote is searched, so the filter takes a single pattern.
                str = "ClipType=? and ClipNote like ?";
            }
            // Rows come in descending StartTime, largest first.
            return new CursorLoader(
                    BBApplication.getAppContext(),
                    ProviderContract.ClipTable.CONTENT_URI,
                    ProviderContract.ClipTable.DEFAULT_PROJECTION,
                    str,
                    strArr,
                    "StartTime DESC");
        }

        @Override
        public void refresh() {
            SqlProvider.notifyClipChanged();
        }

        @Override
        public int getCount() {
            int i;
            Uri withAppendedPath = Uri.withAppendedPath(
                    ProviderContract.OtherTable.CONTENT_URI,
                    String.valueOf(6202));
            String type = BBApplication.getAppContext().getContentResolver().getType(withAppendedPath);
            if (type != null) {
                i = Integer.parseInt(type);
            } else {
                i = 0;
            }
            return i;
        }

        @Override
        public int update(long j, ContentValues contentValues) {
            Uri uri = ProviderContract.ClipTable.CONTENT_URI;
            return BBApplication.getAppContext().getContentResolver().update(
                    uri,
                    contentValues,
                    "_id=?",
                    new String[]{String.valueOf(j)});
        }

        @Override
        public int delete(long j) {
            Uri uri = ProviderContract.ClipTable.CONTENT_URI;
            return BBApplication.getAppContext().getContentResolver().delete(
                    uri,
                    "_id=?",
                    new String[]{
                            String.valueOf(1), String.valueOf(0), String.valueOf(j)});
        }

        @Override
        public int delete(String[] strArr) {
            Uri uri = ProviderContract.ClipTable.CONTENT_URI;
            String[] strArr2 = new String[(2 + strArr.length)];
            strArr2[0] = String.valueOf(1);
            strArr2[1] = String.valueOf(1);
            int i3 = 0;
            while (i3 < strArr.length) {
                strArr2[(i3 + 2)] = strArr[i3];
                i3++;
            }
            return BBApplication.getAppContext().getContentResolver().delete(
                    uri,
                    "",
                    strArr2);
        }

        @Override
        public void setOption(boolean z) {
            // This is the same static call ClipTypeZeroSource makes.
            SqlProvider.adjustNotifyCounter(z);
        }
    }

    /**
     * Rows under ClipUris with ClipType 0. It also offers getTotal, which is not part of
     * DataSource.
     */
    class ClipTypeZeroSource implements DataSource {
        @Override
        public CursorLoader createLoader(
                String[] strArr,
                String str,
                String[] strArr2,
                String sortOrder) {
            return new CursorLoader(
                    BBApplication.getAppContext(),
                    ProviderContract.ClipTable.CONTENT_URI,
                    strArr, str, strArr2, sortOrder);
        }

        @Override
        public CursorLoader createItemLoader(long _id) {
            Uri withAppendedId = Uri.withAppendedPath(
                    ProviderContract.ClipTable.CONTENT_URI,
                    String.valueOf(_id));
            return new CursorLoader(
                    BBApplication.getAppContext(),
                    withAppendedId,
                    ProviderContract.ClipTable.DEFAULT_PROJECTION,
                    null, null, null);
        }

        /**
         * Uses code 6251 and parses with parseLong, so it takes values beyond int range. A null
         * type gives 0, and a non-numeric one throws NumberFormatException.
         */
        public long getTotal() {
            long j;
            Uri withAppendedPath = Uri.withAppendedPath(
                    ProviderContract.OtherTable.CONTENT_URI,
                    String.valueOf(6251));
            String type = BBApplication.getAppContext().getContentResolver().getType(withAppendedPath);
            if (type != null) {
                j = Long.parseLong(type);
            } else {
                j = 0;
            }
            return j;
        }

        @Override
        public CursorLoader createFilterLoader(CharSequence charSequence) {
            String[] strArr;
            String str;
            if (charSequence == null || charSequence.length() == 0) {
                strArr = new String[]{
                        String.valueOf(0)};
                str = "ClipType=?";
            } else {
                // The type value comes first, then one pattern per LIKE placeholder: ContactName,
                // TeleNumb and ClipNote. Searching another column needs another argument here.
                strArr = new String[]{
                        String.valueOf(0),
                        "%"
                        + charSequence.toString()
                        + "%",
                        "%"
                        + charSequence.toString()
                        + "%",
                        "%"
                        + charSequence.toString()
                        + "%"};
                str = "ClipType=? and (ContactName like ? or TeleNumb like ? or ClipNote like ?)";
            }
            return new CursorLoader(
                    BBApplication.getAppContext(),
                    ProviderContract.ClipTable.CONTENT_URI,
                    ProviderContract.ClipTable.DEFAULT_PROJECTION,
                    str,
                    strArr,
                    "StartTime DESC");
        }

        @Override
        public void refresh() {
            SqlProvider.notifyClipChanged();
        }

        @Override
        public int getCount() {
            int i;
            // 6201 is this source's own code.
            Uri withAppendedPath = Uri.withAppendedPath(
                    ProviderContract.OtherTable.CONTENT_URI,
                    String.valueOf(6201));
            String type = BBApplication.getAppContext().getContentResolver().getType(withAppendedPath);
            if (type != null) {
                i = Integer.parseInt(type);
            } else {
                i = 0;
            }
            return i;
        }

        @Override
        public int update(long j, ContentValues contentValues) {
            Uri uri = ProviderContract.ClipTable.CONTENT_URI;
            return BBApplication.getAppContext().getContentResolver().update(
                    uri,
                    contentValues,
                    "_id=?",
                    new String[]{String.valueOf(j)});
        }

        @Override
        public int delete(long j) {
            Uri uri = ProviderContract.ClipTable.CONTENT_URI;
            return BBApplication.getAppContext().getContentResolver().delete(
                    uri,
                    "_id=?",
                    new String[]{
                            String.valueOf(0), String.valueOf(0), String.valueOf(j)});
        }

        @Override
        public int delete(String[] strArr) {
            Uri uri = ProviderContract.ClipTable.CONTENT_URI;
            String[] objArr = new String[(2 + strArr.length)];
            objArr[0] = String.valueOf(0);
            objArr[1] = String.valueOf(1);
            int i3 = 0;
            while (i3 < strArr.length) {
                objArr[(i3 + 2)] = strArr[i3];
                i3++;
            }
            return BBApplication.getAppContext().getContentResolver().delete(
                    uri,
                    "",
                    objArr);
        }

        @Override
        public void setOption(boolean z) {
            SqlProvider.adjustNotifyCounter(z);
        }
    }
}
