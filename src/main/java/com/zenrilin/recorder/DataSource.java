/*
 * Defines one data-access contract over a content provider and gives one implementation per table
 * or row type: SyncTaskTable, CloudIdTable, KeyValueTable, three RecContactTable types and two
 * ClipTable types. Each implementation builds CursorLoaders on its table's content URI and sends
 * update and delete calls through the application context's ContentResolver. Each also asks for
 * its row count by calling getType() on an OtherTable URI that ends in a number of its own.
 * Row-type sources put their type code into the filter selection and first into the delete
 * arguments. Only the two ClipTable sources do anything in setOption() and refresh(), both through
 * static SqlProvider methods.
 */
package com.zenrilin.recorder;

import android.content.ContentValues;
import android.net.Uri;
import android.support.v4.content.CursorLoader;

/**
 * Every implementation binds all of these methods to one table URI, so loaders and the update or
 * delete calls of the same instance always work on the same table.
 */
public interface DataSource {
    /**
     * The count is read through the provider's getType() with a numeric code.
     */
    int getCount();

    /**
     * Implementations return the ContentResolver's deleted-row count. They send three selection
     * arguments: a source-specific code, then the number 0, then the id.
     */
    int delete(long _id);

    /**
     * Each implementation changes the row matched by the selection "_id=?" with the given id and
     * returns the ContentResolver's count of changed rows, so 0 means the provider reported
     * nothing changed.
     */
    int update(long _id, ContentValues contentValues);

    /**
     * Implementations send an empty selection and put everything in the arguments: the
     * source-specific code, the number 1, then each id in array order. A null array throws
     * NullPointerException when its length is read.
     */
    int delete(String[] ids);

    /**
     * A null or empty constraint gives the source's unfiltered list, still limited to its row type
     * where it has one. Any other constraint is wrapped as %constraint% for LIKE on the source's
     * text columns.
     */
    CursorLoader createFilterLoader(CharSequence constraint);

    /**
     * The caller's projection, selection, arguments and sort order go to the table URI unchanged.
     * Unlike the filter loader, no row-type condition is added, so a caller of a typed source must
     * supply that condition itself.
     */
    CursorLoader createLoader(
            String[] projection,
            String selection,
            String[] selectionArgs,
            String sortOrder);

    /**
     * Only the ClipTable sources forward the flag to SqlProvider.adjustNotifyCounter(); the other
     * sources ignore it.
     */
    void setOption(boolean activate);

    /**
     * Loads one row by appending the id as a URI path segment, with the table's default projection
     * and no selection, arguments or sort.
     */
    CursorLoader createItemLoader(long _id);

    /**
     * Only the clip sources act on this, through SqlProvider.notifyClipChanged(). Elsewhere it does
     * nothing.
     */
    void refresh();

    /**
     * Works on SyncTaskTable. Its count number is 6208, its filter matches FileName or ClipNote,
     * and it sends code 0 first in both delete forms.
     */
    class ClipFileSource implements DataSource {
        @Override
        public CursorLoader createLoader(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return new CursorLoader(
                    BBApplication.getAppContext(),
                    ProviderContract.SyncTaskTable.CONTENT_URI,
                    projection, selection, selectionArgs, sortOrder);
        }

        @Override
        public CursorLoader createItemLoader(long _id) {
            // The item URI is CONTENT_URI followed by the id as a path segment; for example, id 15
            // gives CONTENT_URI/15.
            Uri itemUri = Uri.withAppendedPath(
                    ProviderContract.SyncTaskTable.CONTENT_URI,
                    String.valueOf(_id));
            return new CursorLoader(
                    BBApplication.getAppContext(),
                    itemUri,
                    ProviderContract.SyncTaskTable.DEFAULT_PROJECTION,
                    null, null, null);
        }

        @Override
        public CursorLoader createFilterLoader(CharSequence constraint) {
            String selection;
            String[] selectionArgs;
            // A null or zero-length constraint counts as no filter: the selection is the empty
            // string and there are no arguments.
            if (constraint == null || constraint.length() == 0) {
                selection = "";
                selectionArgs = null;
            } else {
                // The same pattern fills both placeholders. For example, the constraint "rec"
                // gives {"%rec%", "%rec%"} and matches rows whose FileName or ClipNote contains
                // rec. A % or _ inside the constraint keeps its LIKE wildcard meaning, because
                // nothing is escaped.
                selection = "FileName like ? or ClipNote like ?";
                selectionArgs = new String[]{
                        "%"
                        + constraint.toString()
                        + "%",
                        "%"
                        + constraint.toString()
                        + "%"};
            }
            // Rows come back in ascending _id order. This order also holds when no filter is
            // applied.
            return new CursorLoader(
                    BBApplication.getAppContext(),
                    ProviderContract.SyncTaskTable.CONTENT_URI,
                    ProviderContract.SyncTaskTable.DEFAULT_PROJECTION,
                    selection,
                    selectionArgs,
                    "_id ASC");
        }

        @Override
        public int getCount() {
            int count;
            // The appended number is the only thing that tells this count apart from the others.
            // Each source uses its own value from 6201 to 6208, and ClipTypeZeroSource.getTotal()
            // uses 6251.
            Uri countUri = Uri.withAppendedPath(
                    ProviderContract.OtherTable.CONTENT_URI,
                    String.valueOf(6208));
            String type = BBApplication.getAppContext().getContentResolver().getType(countUri);
            // A null type gives 0. A non-null string that is not a decimal int makes
            // Integer.parseInt throw NumberFormatException, and nothing here catches it.
            if (type != null) {
                count = Integer.parseInt(type);
            } else {
                count = 0;
            }
            return count;
        }

        @Override
        public int update(long _id, ContentValues contentValues) {
            // The selection names only _id, so no other column limits which row is changed.
            Uri uri = ProviderContract.SyncTaskTable.CONTENT_URI;
            return BBApplication.getAppContext().getContentResolver().update(
                    uri,
                    contentValues,
                    "_id=?",
                    new String[]{String.valueOf(_id)});
        }

        @Override
        public int delete(long _id) {
            Uri uri = ProviderContract.SyncTaskTable.CONTENT_URI;
            // The first argument matches the code this source puts first in delete(String[]). The
            // second is 0 here, where the array form uses 1; that is the only fixed difference
            // between the two layouts.
            return BBApplication.getAppContext().getContentResolver().delete(
                    uri,
                    "_id=?",
                    new String[]{
                            String.valueOf(0), String.valueOf(0), String.valueOf(_id)});
        }

        @Override
        public int delete(String[] ids) {
            Uri uri = ProviderContract.SyncTaskTable.CONTENT_URI;
            // Two fixed slots come before the ids, so the length is 2 + ids.length. For example,
            // ids {"4", "9"} give {"0", "1", "4", "9"}, and an empty array gives just {"0", "1"}.
            String[] selectionArgs = new String[(2 + ids.length)];
            selectionArgs[0] = String.valueOf(0);
            selectionArgs[1] = String.valueOf(1);
            int i = 0;
            while (i < ids.length) {
                selectionArgs[(i + 2)] = ids[i];
                i++;
            }
            // The selection is empty, so the provider receives all the information through
            // selectionArgs. The order (code, 1, ids) must be kept.
            return BBApplication.getAppContext().getContentResolver().delete(
                    uri,
                    "",
                    selectionArgs);
        }

        @Override
        public void setOption(boolean activate) {
        }

        @Override
        public void refresh() {
        }
    }

    /**
     * Works on CloudIdTable. Its count number is 6207, its filter searches FileName only, and it
     * sends code 0 in deletes.
     */
    class FileNameSource implements DataSource {
        @Override
        public CursorLoader createLoader(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return new CursorLoader(
                    BBApplication.getAppContext(),
                    ProviderContract.CloudIdTable.CONTENT_URI,
                    projection, selection, selectionArgs, sortOrder);
        }

        @Override
        public CursorLoader createItemLoader(long _id) {
            Uri itemUri = Uri.withAppendedPath(
                    ProviderContract.CloudIdTable.CONTENT_URI,
                    String.valueOf(_id));
            return new CursorLoader(
                    BBApplication.getAppContext(),
                    itemUri,
                    ProviderContract.CloudIdTable.DEFAULT_PROJECTION,
                    null, null, null);
        }

        @Override
        public CursorLoader createFilterLoader(CharSequence constraint) {
            String selection;
            String[] selectionArgs;
            // With no constraint, the empty selection returns every CloudIdTable row the provider
            // gives back.
            if (constraint == null || constraint.length() == 0) {
                selection = "";
                selectionArgs = null;
            } else {
                // There is one placeholder, so there is one argument: the constraint "a" gives
                // {"%a%"}.
                selection = "FileName like ?";
                selectionArgs = new String[]{
                        "%"
                        + constraint.toString()
                        + "%"};
            }
            return new CursorLoader(
                    BBApplication.getAppContext(),
                    ProviderContract.CloudIdTable.CONTENT_URI,
                    ProviderContract.CloudIdTable.DEFAULT_PROJECTION,
                    selection,
                    selectionArgs,
                    "_id ASC");
        }

        @Override
        public int getCount() {
            int count;
            // Uses 6207; putting another source's number here would make this source read that
            // source's count instead.
            Uri countUri = Uri.withAppendedPath(
                    ProviderContract.OtherTable.CONTENT_URI,
                    String.valueOf(6207));
            String type = BBApplication.getAppContext().getContentResolver().getType(countUri);
            if (type != null) {
                count = Integer.parseInt(type);
            } else {
                count = 0;
            }
            return count;
        }

        @Override
        public int update(long _id, ContentValues contentValues) {
            Uri uri = ProviderContract.CloudIdTable.CONTENT_URI;
            return BBApplication.getAppContext().getContentResolver().update(
                    uri,
                    contentValues,
                    "_id=?",
                    new String[]{String.valueOf(_id)});
        }

        @Override
        public int delete(long _id) {
            Uri uri = ProviderContract.CloudIdTable.CONTENT_URI;
            // Same layout as the other sources: code 0, then 0, then the id.
            return BBApplication.getAppContext().getContentResolver().delete(
                    uri,
                    "_id=?",
                    new String[]{
                            String.valueOf(0), String.valueOf(0), String.valueOf(_id)});
        }

        @Override
        public int delete(String[] ids) {
            Uri uri = ProviderContract.CloudIdTable.CONTENT_URI;
            // For example, ids {"12"} give {"0", "1", "12"}.
            String[] selectionArgs = new String[(2 + ids.length)];
            selectionArgs[0] = String.valueOf(0);
            selectionArgs[1] = String.valueOf(1);
            int i = 0;
            while (i < ids.length) {
                selectionArgs[(i + 2)] = ids[i];
                i++;
            }
            return BBApplication.getAppContext().getContentResolver().delete(
                    uri,
                    "",
                    selectionArgs);
        }

        @Override
        public void setOption(boolean activate) {
        }

        @Override
        public void refresh() {
        }
    }

    /**
     * Works on KeyValueTable. Its count number is 6206, its filter searches Key or Value, and it
     * sends code 0 in deletes.
     */
    class KeyValueSource implements DataSource {
        @Override
        public CursorLoader createLoader(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return new CursorLoader(
                    BBApplication.getAppContext(),
                    ProviderContract.KeyValueTable.CONTENT_URI,
                    projection, selection, selectionArgs, sortOrder);
        }

        @Override
        public CursorLoader createItemLoader(long _id) {
            Uri itemUri = Uri.withAppendedPath(
                    ProviderContract.KeyValueTable.CONTENT_URI,
                    String.valueOf(_id));
            return new CursorLoader(
                    BBApplication.getAppContext(),
                    itemUri,
                    ProviderContract.KeyValueTable.DEFAULT_PROJECTION,
                    null, null, null);
        }

        @Override
        public CursorLoader createFilterLoader(CharSequence constraint) {
            String selection;
            String[] selectionArgs;
            if (constraint == null || constraint.length() == 0) {
                selection = "";
                selectionArgs = null;
            } else {
                // Both Key and Value are searched, so the constraint "x" gives {"%x%", "%x%"}.
                selection = "Key like ? or Value like ?";
                selectionArgs = new String[]{
                        "%"
                        + constraint.toString()
                        + "%",
                        "%"
                        + constraint.toString()
                        + "%"};
            }
            // COLLATE LOCALIZED sorts keys with Android's locale-aware collator instead of plain
            // byte order, so the list follows the device language's ordering.
            return new CursorLoader(
                    BBApplication.getAppContext(),
                    ProviderContract.KeyValueTable.CONTENT_URI,
                    ProviderContract.KeyValueTable.DEFAULT_PROJECTION,
                    selection,
                    selectionArgs,
                    "Key COLLATE LOCALIZED ASC");
        }

        @Override
        public int getCount() {
            int count;
            // Count number 6206; a null type gives 0.
            Uri countUri = Uri.withAppendedPath(
                    ProviderContract.OtherTable.CONTENT_URI,
                    String.valueOf(6206));
            String type = BBApplication.getAppContext().getContentResolver().getType(countUri);
            if (type != null) {
                count = Integer.parseInt(type);
            } else {
                count = 0;
            }
            return count;
        }

        @Override
        public int update(long _id, ContentValues contentValues) {
            Uri uri = ProviderContract.KeyValueTable.CONTENT_URI;
            return BBApplication.getAppContext().getContentResolver().update(
                    uri,
                    contentValues,
                    "_id=?",
                    new String[]{String.valueOf(_id)});
        }

        @Override
        public int delete(long _id) {
            Uri uri = ProviderContract.KeyValueTable.CONTENT_URI;
            // The leading code is 0 here, as in the other untyped sources.
            return BBApplication.getAppContext().getContentResolver().delete(
                    uri,
                    "_id=?",
                    new String[]{
                            String.valueOf(0), String.valueOf(0), String.valueOf(_id)});
        }

        @Override
        public int delete(String[] ids) {
            Uri uri = ProviderContract.KeyValueTable.CONTENT_URI;
            // For example, ids {"7", "8"} give {"0", "1", "7", "8"}.
            String[] selectionArgs = new String[(2 + ids.length)];
            selectionArgs[0] = String.valueOf(0);
            selectionArgs[1] = String.valueOf(1);
            int i = 0;
            while (i < ids.length) {
                selectionArgs[(i + 2)] = ids[i];
                i++;
            }
            return BBApplication.getAppContext().getContentResolver().delete(
                    uri,
                    "",
                    selectionArgs);
        }

        @Override
        public void setOption(boolean activate) {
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
        public CursorLoader createLoader(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return new CursorLoader(
                    BBApplication.getAppContext(),
                    ProviderContract.RecContactTable.CONTENT_URI,
                    projection, selection, selectionArgs, sortOrder);
        }

        @Override
        public CursorLoader createItemLoader(long _id) {
            // There is no type condition here, so any id under RecContactTable loads, whatever its
            // type.
            Uri itemUri = Uri.withAppendedPath(
                    ProviderContract.RecContactTable.CONTENT_URI,
                    String.valueOf(_id));
            return new CursorLoader(
                    BBApplication.getAppContext(),
                    itemUri,
                    ProviderContract.RecContactTable.DEFAULT_PROJECTION,
                    null, null, null);
        }

        @Override
        public CursorLoader createFilterLoader(CharSequence constraint) {
            String[] selectionArgs;
            String selection;
            // Even with no constraint the type condition stays, so the list holds only type-2 rows
            // rather than the whole table.
            if (constraint == null || constraint.length() == 0) {
                selectionArgs = new String[]{
                        String.valueOf(2)};
                selection = "RecContactType=?";
            } else {
                // The argument order must follow the placeholders: the type first, then the
                // ContactName and TeleNumb patterns. For example, the constraint "55" gives {"2",
                // "%55%", "%55%"}.
                selectionArgs = new String[]{
                        String.valueOf(2),
                        "%"
                        + constraint.toString()
                        + "%",
                        "%"
                        + constraint.toString()
                        + "%"};
                // The parentheses keep the OR inside the type condition. Without them, AND binds
                // first, and rows of any type whose TeleNumb matched would also be returned.
                selection = "RecContactType=? and (ContactName like ? or TeleNumb like ?)";
            }
            // Names are sorted with the locale-aware LOCALIZED collator, so the device language
            // sets the order.
            return new CursorLoader(
                    BBApplication.getAppContext(),
                    ProviderContract.RecContactTable.CONTENT_URI,
                    ProviderContract.RecContactTable.DEFAULT_PROJECTION,
                    selection,
                    selectionArgs,
                    "ContactName COLLATE LOCALIZED ASC");
        }

        @Override
        public int getCount() {
            int count;
            // Count number 6205.
            Uri countUri = Uri.withAppendedPath(
                    ProviderContract.OtherTable.CONTENT_URI,
                    String.valueOf(6205));
            String type = BBApplication.getAppContext().getContentResolver().getType(countUri);
            if (type != null) {
                count = Integer.parseInt(type);
            } else {
                count = 0;
            }
            return count;
        }

        @Override
        public int update(long _id, ContentValues contentValues) {
            Uri uri = ProviderContract.RecContactTable.CONTENT_URI;
            // This selection carries no RecContactType condition, unlike the filter loader and
            // both delete forms.
            return BBApplication.getAppContext().getContentResolver().update(
                    uri,
                    contentValues,
                    "_id=?",
                    new String[]{String.valueOf(_id)});
        }

        @Override
        public int delete(long _id) {
            Uri uri = ProviderContract.RecContactTable.CONTENT_URI;
            // Type code 2 leads the arguments, the same value this source filters on.
            return BBApplication.getAppContext().getContentResolver().delete(
                    uri,
                    "_id=?",
                    new String[]{
                            String.valueOf(2), String.valueOf(0), String.valueOf(_id)});
        }

        @Override
        public int delete(String[] ids) {
            Uri uri = ProviderContract.RecContactTable.CONTENT_URI;
            // For example, ids {"3", "5"} give {"2", "1", "3", "5"}.
            String[] selectionArgs = new String[(2 + ids.length)];
            selectionArgs[0] = String.valueOf(2);
            selectionArgs[1] = String.valueOf(1);
            int i = 0;
            while (i < ids.length) {
                selectionArgs[(i + 2)] = ids[i];
                i++;
            }
            return BBApplication.getAppContext().getContentResolver().delete(
                    uri,
                    "",
                    selectionArgs);
        }

        @Override
        public void setOption(boolean activate) {
        }

        @Override
        public void refresh() {
        }
    }

    /**
     * The same pattern as the type-two source, but for RecContactType 1. Its count number is 6204,
     * and it sends code 1 first in deletes.
     */
    class ContactTypeOneSource implements DataSource {
        @Override
        public CursorLoader createLoader(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return new CursorLoader(
                    BBApplication.getAppContext(),
                    ProviderContract.RecContactTable.CONTENT_URI,
                    projection, selection, selectionArgs, sortOrder);
        }

        @Override
        public CursorLoader createItemLoader(long _id) {
            // The row is picked by the id path alone; no RecContactType check is made.
            Uri itemUri = Uri.withAppendedPath(
                    ProviderContract.RecContactTable.CONTENT_URI,
                    String.valueOf(_id));
            return new CursorLoader(
                    BBApplication.getAppContext(),
                    itemUri,
                    ProviderContract.RecContactTable.DEFAULT_PROJECTION,
                    null, null, null);
        }

        @Override
        public CursorLoader createFilterLoader(CharSequence constraint) {
            String[] selectionArgs;
            String selection;
            // No constraint still limits the list to RecContactType 1.
            if (constraint == null || constraint.length() == 0) {
                selectionArgs = new String[]{
                        String.valueOf(1)};
                selection = "RecContactType=?";
            } else {
                // For example, the constraint "jo" gives {"1", "%jo%", "%jo%"}, matching type-1
                // rows whose ContactName or TeleNumb contains jo.
                selectionArgs = new String[]{
                        String.valueOf(1),
                        "%"
                        + constraint.toString()
                        + "%",
                        "%"
                        + constraint.toString()
                        + "%"};
                // The parentheses keep the type test applied to both LIKE branches.
                selection = "RecContactType=? and (ContactName like ? or TeleNumb like ?)";
            }
            return new CursorLoader(
                    BBApplication.getAppContext(),
                    ProviderContract.RecContactTable.CONTENT_URI,
                    ProviderContract.RecContactTable.DEFAULT_PROJECTION,
                    selection,
                    selectionArgs,
                    "ContactName COLLATE LOCALIZED ASC");
        }

        @Override
        public int getCount() {
            int count;
            // Count number 6204.
            Uri countUri = Uri.withAppendedPath(
                    ProviderContract.OtherTable.CONTENT_URI,
                    String.valueOf(6204));
            String type = BBApplication.getAppContext().getContentResolver().getType(countUri);
            if (type != null) {
                count = Integer.parseInt(type);
            } else {
                count = 0;
            }
            return count;
        }

        @Override
        public int update(long _id, ContentValues contentValues) {
            Uri uri = ProviderContract.RecContactTable.CONTENT_URI;
            return BBApplication.getAppContext().getContentResolver().update(
                    uri,
                    contentValues,
                    "_id=?",
                    new String[]{String.valueOf(_id)});
        }

        @Override
        public int delete(long _id) {
            Uri uri = ProviderContract.RecContactTable.CONTENT_URI;
            // Code 1 leads, then 0, then the id.
            return BBApplication.getAppContext().getContentResolver().delete(
                    uri,
                    "_id=?",
                    new String[]{
                            String.valueOf(1), String.valueOf(0), String.valueOf(_id)});
        }

        @Override
        public int delete(String[] ids) {
            Uri uri = ProviderContract.RecContactTable.CONTENT_URI;
            // Here the code and the fixed slot are both 1, so ids {"3"} give {"1", "1", "3"}; only
            // their positions tell them apart.
            String[] selectionArgs = new String[(2 + ids.length)];
            selectionArgs[0] = String.valueOf(1);
            selectionArgs[1] = String.valueOf(1);
            int i = 0;
            while (i < ids.length) {
                selectionArgs[(i + 2)] = ids[i];
                i++;
            }
            return BBApplication.getAppContext().getContentResolver().delete(
                    uri,
                    "",
                    selectionArgs);
        }

        @Override
        public void setOption(boolean activate) {
        }

        @Override
        public void refresh() {
        }
    }

    /**
     * The same pattern for RecContactType 0. Its count number is 6203, and it sends code 0 first
     * in deletes.
     */
    class ContactTypeZeroSource implements DataSource {
        @Override
        public CursorLoader createLoader(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return new CursorLoader(
                    BBApplication.getAppContext(),
                    ProviderContract.RecContactTable.CONTENT_URI,
                    projection, selection, selectionArgs, sortOrder);
        }

        @Override
        public CursorLoader createItemLoader(long _id) {
            Uri itemUri = Uri.withAppendedPath(
                    ProviderContract.RecContactTable.CONTENT_URI,
                    String.valueOf(_id));
            return new CursorLoader(
                    BBApplication.getAppContext(),
                    itemUri,
                    ProviderContract.RecContactTable.DEFAULT_PROJECTION,
                    null, null, null);
        }

        @Override
        public CursorLoader createFilterLoader(CharSequence constraint) {
            String[] selectionArgs;
            String selection;
            // No constraint still limits the list to RecContactType 0.
            if (constraint == null || constraint.length() == 0) {
                selectionArgs = new String[]{
                        String.valueOf(0)};
                selection = "RecContactType=?";
            } else {
                // For example, the constraint "9" gives {"0", "%9%", "%9%"}.
                selectionArgs = new String[]{
                        String.valueOf(0),
                        "%" + constraint.toString() + "%",
                        "%" + constraint.toString() + "%"};
                selection = "RecContactType=? and (ContactName like ? or TeleNumb like ?)";
            }
            return new CursorLoader(
                    BBApplication.getAppContext(),
                    ProviderContract.RecContactTable.CONTENT_URI,
                    ProviderContract.RecContactTable.DEFAULT_PROJECTION,
                    selection,
                    selectionArgs,
                    "ContactName COLLATE LOCALIZED ASC");
        }

        @Override
        public int getCount() {
            int count;
            // Count number 6203.
            Uri countUri = Uri.withAppendedPath(
                    ProviderContract.OtherTable.CONTENT_URI,
                    String.valueOf(6203));
            String type = BBApplication.getAppContext().getContentResolver().getType(countUri);
            if (type != null) {
                count = Integer.parseInt(type);
            } else {
                count = 0;
            }
            return count;
        }

        @Override
        public int update(long _id, ContentValues contentValues) {
            Uri uri = ProviderContract.RecContactTable.CONTENT_URI;
            return BBApplication.getAppContext().getContentResolver().update(
                    uri,
                    contentValues,
                    "_id=?",
                    new String[]{String.valueOf(_id)});
        }

        @Override
        public int delete(long _id) {
            Uri uri = ProviderContract.RecContactTable.CONTENT_URI;
            // Code 0 leads, the same value this source filters on.
            return BBApplication.getAppContext().getContentResolver().delete(
                    uri,
                    "_id=?",
                    new String[]{
                            String.valueOf(0), String.valueOf(0), String.valueOf(_id)});
        }

        @Override
        public int delete(String[] ids) {
            Uri uri = ProviderContract.RecContactTable.CONTENT_URI;
            // For example, ids {"2"} give {"0", "1", "2"}.
            String[] selectionArgs = new String[(2 + ids.length)];
            selectionArgs[0] = String.valueOf(0);
            selectionArgs[1] = String.valueOf(1);
            int i = 0;
            while (i < ids.length) {
                selectionArgs[(i + 2)] = ids[i];
                i++;
            }
            return BBApplication.getAppContext().getContentResolver().delete(
                    uri,
                    "",
                    selectionArgs);
        }

        @Override
        public void setOption(boolean activate) {
        }

        @Override
        public void refresh() {
        }
    }

    /**
     * Works on ClipTable rows with ClipType 1, listed with the largest StartTime first. It is one
     * of the two sources whose setOption() and refresh() reach SqlProvider.
     */
    class ClipTypeOneSource implements DataSource {
        @Override
        public CursorLoader createLoader(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return new CursorLoader(
                    BBApplication.getAppContext(),
                    ProviderContract.ClipTable.CONTENT_URI,
                    projection, selection, selectionArgs, sortOrder);
        }

        @Override
        public CursorLoader createItemLoader(long _id) {
            Uri itemUri = Uri.withAppendedPath(
                    ProviderContract.ClipTable.CONTENT_URI,
                    String.valueOf(_id));
            return new CursorLoader(
                    BBApplication.getAppContext(),
                    itemUri,
                    ProviderContract.ClipTable.DEFAULT_PROJECTION,
                    null, null, null);
        }

        @Override
        public CursorLoader createFilterLoader(CharSequence constraint) {
            String[] selectionArgs;
            String selection;
            // No constraint still limits the list to ClipType 1.
            if (constraint == null || constraint.length() == 0) {
                selectionArgs = new String[]{
                        String.valueOf(1)};
                selection = "ClipType=?";
            } else {
                // Only ClipNote is searched, so a single pattern follows the type: "hi" gives
                // {"1", "%hi%"}.
                selectionArgs = new String[]{
                        String.valueOf(1),
                        "%" + constraint.toString() + "%"};
                selection = "ClipType=? and ClipNote like ?";
            }
            // The list is sorted by StartTime descending, so the largest StartTime comes first.
            return new CursorLoader(
                    BBApplication.getAppContext(),
                    ProviderContract.ClipTable.CONTENT_URI,
                    ProviderContract.ClipTable.DEFAULT_PROJECTION,
                    selection,
                    selectionArgs,
                    "StartTime DESC");
        }

        @Override
        public void refresh() {
            SqlProvider.notifyClipChanged();
        }

        @Override
        public int getCount() {
            int count;
            // Count number 6202.
            Uri countUri = Uri.withAppendedPath(
                    ProviderContract.OtherTable.CONTENT_URI,
                    String.valueOf(6202));
            String type = BBApplication.getAppContext().getContentResolver().getType(countUri);
            if (type != null) {
                count = Integer.parseInt(type);
            } else {
                count = 0;
            }
            return count;
        }

        @Override
        public int update(long _id, ContentValues contentValues) {
            Uri uri = ProviderContract.ClipTable.CONTENT_URI;
            return BBApplication.getAppContext().getContentResolver().update(
                    uri,
                    contentValues,
                    "_id=?",
                    new String[]{String.valueOf(_id)});
        }

        @Override
        public int delete(long _id) {
            Uri uri = ProviderContract.ClipTable.CONTENT_URI;
            // Code 1 leads, matching the ClipType this source filters on.
            return BBApplication.getAppContext().getContentResolver().delete(
                    uri,
                    "_id=?",
                    new String[]{
                            String.valueOf(1), String.valueOf(0), String.valueOf(_id)});
        }

        @Override
        public int delete(String[] ids) {
            Uri uri = ProviderContract.ClipTable.CONTENT_URI;
            // For example, ids {"10", "11"} give {"1", "1", "10", "11"}.
            String[] selectionArgs = new String[(2 + ids.length)];
            selectionArgs[0] = String.valueOf(1);
            selectionArgs[1] = String.valueOf(1);
            int i = 0;
            while (i < ids.length) {
                selectionArgs[(i + 2)] = ids[i];
                i++;
            }
            return BBApplication.getAppContext().getContentResolver().delete(
                    uri,
                    "",
                    selectionArgs);
        }

        @Override
        public void setOption(boolean activate) {
            // Both clip sources call this same static method, so calls from either one reach the
            // same SqlProvider method.
            SqlProvider.adjustNotifyCounter(activate);
        }
    }

    /**
     * Works on ClipTable rows with ClipType 0, largest StartTime first. It is the only source with
     * an extra getTotal() beyond the DataSource methods.
     */
    class ClipTypeZeroSource implements DataSource {
        @Override
        public CursorLoader createLoader(
                String[] projection,
                String selection,
                String[] selectionArgs,
                String sortOrder) {
            return new CursorLoader(
                    BBApplication.getAppContext(),
                    ProviderContract.ClipTable.CONTENT_URI,
                    projection, selection, selectionArgs, sortOrder);
        }

        @Override
        public CursorLoader createItemLoader(long _id) {
            Uri itemUri = Uri.withAppendedPath(
                    ProviderContract.ClipTable.CONTENT_URI,
                    String.valueOf(_id));
            return new CursorLoader(
                    BBApplication.getAppContext(),
                    itemUri,
                    ProviderContract.ClipTable.DEFAULT_PROJECTION,
                    null, null, null);
        }

        /**
         * Not declared in DataSource, so callers need a ClipTypeZeroSource reference. It asks for
         * number 6251 and parses with Long.parseLong, so values beyond int range are read. A null
         * type gives 0, and a non-numeric string throws NumberFormatException.
         */
        public long getTotal() {
            long total;
            Uri totalUri = Uri.withAppendedPath(
                    ProviderContract.OtherTable.CONTENT_URI,
                    String.valueOf(6251));
            String type = BBApplication.getAppContext().getContentResolver().getType(totalUri);
            if (type != null) {
                total = Long.parseLong(type);
            } else {
                total = 0;
            }
            return total;
        }

        @Override
        public CursorLoader createFilterLoader(CharSequence constraint) {
            String[] selectionArgs;
            String selection;
            if (constraint == null || constraint.length() == 0) {
                // No constraint still limits the list to ClipType 0.
                selectionArgs = new String[]{
                        String.valueOf(0)};
                selection = "ClipType=?";
            } else {
                // Three columns are searched, each with its own copy of the pattern. For example,
                // the constraint "7" gives {"0", "%7%", "%7%", "%7%"}.
                selectionArgs = new String[]{
                        String.valueOf(0),
                        "%"
                        + constraint.toString()
                        + "%",
                        "%"
                        + constraint.toString()
                        + "%",
                        "%"
                        + constraint.toString()
                        + "%"};
                // The parentheses keep all three LIKE branches under the ClipType condition.
                selection = "ClipType=? and (ContactName like ? or TeleNumb like ? or ClipNote like ?)";
            }
            return new CursorLoader(
                    BBApplication.getAppContext(),
                    ProviderContract.ClipTable.CONTENT_URI,
                    ProviderContract.ClipTable.DEFAULT_PROJECTION,
                    selection,
                    selectionArgs,
                    "StartTime DESC");
        }

        @Override
        public void refresh() {
            SqlProvider.notifyClipChanged();
        }

        @Override
        public int getCount() {
            int count;
            // Count number 6201.
            Uri countUri = Uri.withAppendedPath(
                    ProviderContract.OtherTable.CONTENT_URI,
                    String.valueOf(6201));
            String type = BBApplication.getAppContext().getContentResolver().getType(countUri);
            if (type != null) {
                count = Integer.parseInt(type);
            } else {
                count = 0;
            }
            return count;
        }

        @Override
        public int update(long _id, ContentValues contentValues) {
            Uri uri = ProviderContract.ClipTable.CONTENT_URI;
            return BBApplication.getAppContext().getContentResolver().update(
                    uri,
                    contentValues,
                    "_id=?",
                    new String[]{String.valueOf(_id)});
        }

        @Override
        public int delete(long _id) {
            Uri uri = ProviderContract.ClipTable.CONTENT_URI;
            // Code 0 leads, matching the ClipType this source filters on.
            return BBApplication.getAppContext().getContentResolver().delete(
                    uri,
                    "_id=?",
                    new String[]{
                            String.valueOf(0), String.valueOf(0), String.valueOf(_id)});
        }

        @Override
        public int delete(String[] ids) {
            Uri uri = ProviderContract.ClipTable.CONTENT_URI;
            // For example, ids {"5"} give {"0", "1", "5"}.
            String[] selectionArgs = new String[(2 + ids.length)];
            selectionArgs[0] = String.valueOf(0);
            selectionArgs[1] = String.valueOf(1);
            int i = 0;
            while (i < ids.length) {
                selectionArgs[(i + 2)] = ids[i];
                i++;
            }
            return BBApplication.getAppContext().getContentResolver().delete(
                    uri,
                    "",
                    selectionArgs);
        }

        @Override
        public void setOption(boolean activate) {
            // Forwards the flag the same way ClipTypeOneSource does.
            SqlProvider.adjustNotifyCounter(activate);
        }
    }
}
