/*
 * Exposes recordings and other app files to other apps through content URIs whose only path
 * segment is the URL-safe Base64 form of a file name. toContentUri builds such a URI, and
 * decodePath turns it back into a name for getType, query and openFile. A name starting with '/'
 * is read from the local file system; any other name is looked up in
 * FileManager.getClipLocation(). query reports only the display name and size, openFile always
 * opens for reading, and insert, update and delete throw UnsupportedOperationException.
 */
package com.zenrilin.recorder;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.util.List;

public class FileProvider extends ContentProvider {

    /**
     * Used only by toContentUri to build URIs; decodePath ignores the authority and reads only the
     * path.
     */
    private static final String AUTHORITY = "com.zenrilin.recorder.fileprovider";

    /**
     * Used when the caller passes a null projection, so a plain query returns both columns clients
     * commonly ask for.
     */
    private static final String[] DEFAULT_PROJECTION = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // A null name from an empty path is turned into an empty string by getMimeType, not
        // rejected here.
        String fileName = decodePath(uri);
        return getMimeType(fileName);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        String fileName = decodePath(uri);

        if (fileName == null || fileName.length() <= 0) {
            return null;
        }

        // Extract file name without path info
        String displayName = fileName;
        // Keeps only the part after the last '/', e.g. "/sdcard/rec/a.wav" gives "a.wav"; a name
        // with no '/' is used whole.
        for (int i = fileName.length() - 1; i >= 0; --i) {
            if (fileName.charAt(i) == '/') {
                displayName = fileName.substring(i + 1);
                break;
            }
        }
        // A name ending in '/' leaves an empty display name, so it yields no cursor.
        if (displayName == null || displayName.length() <= 0) {
            return null;
        }

        if (projection == null) {
            projection = DEFAULT_PROJECTION;
        }
        // Arrays are sized for every requested column, but only DISPLAY_NAME and SIZE are filled
        // and count tracks how many; e.g. {"_id", DISPLAY_NAME} gives count 1.
        String[] cols = new String[projection.length];
        Object[] values = new Object[projection.length];
        int count = 0;

        // Both branches fill the same columns; they differ only in where the size comes from and
        // how existence is checked.
        if (isAbsolutePath(fileName)) {
            File localFile = new File(fileName);
            if (localFile.exists()) {
                for (String col : projection) {
                    if (OpenableColumns.DISPLAY_NAME.equals(col)) {
                        cols[count] = OpenableColumns.DISPLAY_NAME;
                        values[count++] = displayName;
                    } else if (OpenableColumns.SIZE.equals(col)) {
                        cols[count] = OpenableColumns.SIZE;
                        values[count++] = localFile.length();
                    }
                }
            }
        } else {
            // findFile returns null when the name is not present, which leaves count at 0.
            DocumentFile file = FileManager.getClipLocation().findFile(fileName);
            if (file != null) {
                for (String col : projection) {
                    if (OpenableColumns.DISPLAY_NAME.equals(col)) {
                        cols[count] = OpenableColumns.DISPLAY_NAME;
                        values[count++] = displayName;
                    } else if (OpenableColumns.SIZE.equals(col)) {
                        cols[count] = OpenableColumns.SIZE;
                        values[count++] = file.length();
                    }
                }
            }
        }

        // A missing file, or a projection with neither known column, gives a null cursor instead
        // of an empty one.
        if (count > 0) {
            String[] columns = truncateStrings(cols, count);
            Object[] objects = truncateObjects(values, count);

            // Built with exactly the filled columns so column indexes line up with the single row.
            MatrixCursor cursor = new MatrixCursor(columns, 1);
            cursor.addRow(objects);
            return cursor;
        } else {
            return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        throw new UnsupportedOperationException("Error");
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection,
                      String[] selectionArgs) {
        throw new UnsupportedOperationException("Error");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Error");
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        // The requested mode is ignored; every path below opens for reading only.
        String fileName = decodePath(uri);

        ParcelFileDescriptor fd = null;
        if (isAbsolutePath(fileName)) {
            File file = new File(fileName);
            if (file.exists()) {
                try {
                    ContentResolver resolver = BBApplication.getAppContext().getContentResolver();
                    fd = resolver.openFileDescriptor(Uri.fromFile(file), "r");
                } catch (Exception e) {
                    // ignore
                }
            }
        } else {
            // Relative names are handed to the clip location, which owns how they map to storage.
            fd = FileManager.getClipLocation().openFileDescriptor2(fileName, true, false);
        }
        return fd;
    }

    /**
     * Copies the first len entries so the cursor gets no trailing null column names.
     */
    private static String[] truncateStrings(String[] src, int len) {
        String[] values = new String[len];
        System.arraycopy(src, 0, values, 0, len);
        return values;
    }

    private static Object[] truncateObjects(Object[] src, int len) {
        Object[] values = new Object[len];
        System.arraycopy(src, 0, values, 0, len);
        return values;
    }




    public static Uri toContentUri(String fileName) {
        // URL_SAFE avoids '/' in the output so the whole name stays one path segment, and NO_WRAP
        // keeps line breaks out of the URI.
        String encoded = Base64.encodeToString(fileName.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
        return Uri.parse("content://" + AUTHORITY + "/" + encoded);
    }

    private static String decodePath(Uri uri) {
        String fileName = null;

        // Only the first segment is read; any further segments are ignored.
        List<String> segments = uri.getPathSegments();
        if (segments != null && !segments.isEmpty()) {
            fileName = segments.get(0);
        }
        if (fileName != null) {
            try {
                // Base64.decode throws IllegalArgumentException on bad input, so a segment that is
                // not Base64 is kept as the plain name.
                byte[] bytes = Base64.decode(fileName, Base64.URL_SAFE);
                fileName = new String(bytes);
            } catch (Exception e) {
                // Keep the undecoded segment
            }
        }

        return fileName;
    }

    public static boolean isAbsolutePath(String fileName) {
        // Null counts as relative, so callers send it down the clip-location branch.
        return fileName != null && fileName.startsWith("/");
    }

    public static String getMimeType(String fileName) {
        if (fileName == null) fileName = "";
        String mimeType;
        // Checks run in this order, so a name that ClipFile treats as audio gets the audio type
        // even if it ends in ".zip".
        if (ClipFile.isAudioFileName(fileName)) {
            mimeType = getAudioMimeType();
        } else if (ClipFile.isNoteFileName(fileName)) {
            mimeType = "text/*";
        } else if (fileName.toLowerCase().endsWith(".zip")) {
            mimeType = "application/zip";
        } else {
            mimeType = "application/octet-stream";
        }
        return mimeType;
    }

    public static String getAudioMimeType() {
        return "audio/*";
    }

}
