package com.zenrilin.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Data layer jobs: the provider through a ContentResolver, clip names and notes, the file provider
 * and the storage limit.
 */
@RunWith(RobolectricTestRunner.class)
public class DataTest {
    private ContentResolver resolver;
    private long nextStart = 1600000000000L;

    @Before
    public void setUp() {
        resolver = BBApplication.getAppContext().getContentResolver();
        FileManager.reset();
        assertTrue(FileManager.getClipLocation().prepareDirectory());
    }

    private String other(int code) {
        return resolver.getType(Uri.withAppendedPath(ProviderContract.OtherTable.CONTENT_URI, String.valueOf(code)));
    }

    /** Saves a clip the way the save prompt does: file, then row. Returns the row id. */
    private long saveClip(int clipType, String number, int protect, long size) throws Exception {
        ClipFile clip = new ClipFile();
        clip.clipType = clipType;
        clip.phoneNumber = number;
        clip.contactName = "";
        clip.direction = 0;
        clip.startTime = nextStart;
        nextStart += 60000;
        clip.clipFormat = 0;
        clip.timeZoneOffset = 0;
        clip.protectType = protect;
        clip.clipFileSize = size;
        clip.generateFileName();
        writeFile(clip.clipFileName, 2048);
        Uri row = resolver.insert(ProviderContract.ClipTable.CONTENT_URI, clip.toContentValues(false));
        return Long.parseLong(row.getPathSegments().get(1));
    }

    private void writeFile(String name, int size) throws Exception {
        FileOutputStream out = new FileOutputStream(new File(FileManager.getClipLocation().path, name));
        out.write(new byte[size]);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        // not closed: closing a descriptor stream needs java.io opened to Robolectric on Java 17
        return out.toByteArray();
    }

    @Test
    public void providerCrudOnEveryTable() throws Exception {
        long clipId = saveClip(0, "5551234", 0, 2048);
        ContentValues values = new ContentValues();
        values.put("ClipNote", "hello");
        assertEquals(1, new DataSource.ClipTypeZeroSource().update(clipId, values));
        Cursor c = new TableAccess.ClipAccess().queryById(clipId);
        assertTrue(c.moveToFirst());
        assertEquals("hello", new ClipFile(c).clipNote);
        c.close();
        assertEquals(1, new DataSource.ClipTypeZeroSource().delete(clipId));

        values = new ContentValues();
        values.put("RecContactType", 1);
        values.put("TeleNumb", "777");
        Uri contact = resolver.insert(ProviderContract.RecContactTable.CONTENT_URI, values);
        long contactId = Long.parseLong(contact.getPathSegments().get(1));
        values.put("ContactName", "Ann");
        assertEquals(1, new DataSource.ContactTypeOneSource().update(contactId, values));
        assertEquals(1, new DataSource.ContactTypeOneSource().delete(new String[] {String.valueOf(contactId)}));

        TableAccess.KeyValueAccess keys = new TableAccess.KeyValueAccess();
        keys.putValue("PurChannel", "1");
        keys.putValue("PurChannel", "2");
        assertEquals("2", keys.getValue("PurChannel"));
        keys.removeValue("PurChannel");
        assertNull(keys.getValue("PurChannel"));

        values = new ContentValues();
        values.put("CloudDrive", 2);
        values.put("CloudID", "id:1");
        values.put("FileName", "a.wav");
        values.put("UploadTime", 1L);
        values.put("RecordTime", 2L);
        values.put("IsTxtFile", 0);
        values.put("IsProtected", 0);
        Uri cloud = resolver.insert(ProviderContract.CloudIdTable.CONTENT_URI, values);
        values = new ContentValues();
        values.put("TaskType", 1);
        values.put("FileName", "a.wav");
        values.put("AddTime", 1L);
        values.put("UpdTime", 1L);
        Uri task = resolver.insert(ProviderContract.SyncTaskTable.CONTENT_URI, values);
        values = new ContentValues();
        values.put("FileName", "b.wav");
        assertEquals(1, resolver.update(cloud, values, null, null));
        assertEquals(1, resolver.update(task, values, null, null));
        c = new TableAccess.SyncTaskAccess().query3(null, null, "_id ASC");
        assertTrue(c.moveToFirst());
        assertEquals("b.wav", c.getString(c.getColumnIndex("FileName")));
        c.close();
        assertEquals(1, resolver.delete(cloud, null, new String[] {"0", "0"}));
        assertEquals(1, resolver.delete(ProviderContract.SyncTaskTable.CONTENT_URI, "FileName=?", new String[] {"0", "0", "b.wav"}));
        c = resolver.query(ProviderContract.SyncTaskTable.CONTENT_URI, null, null, null, null);
        assertEquals(0, c.getCount());
        c.close();
    }

    @Test
    public void deleteRefusesArgumentsOutsideTheProtocol() {
        String[][] bad = {{"0"}, {"0", "2"}, {"3", "0"}};
        for (String[] args : bad) {
            try {
                resolver.delete(ProviderContract.ClipTable.CONTENT_URI, null, args);
                fail("accepted " + args.length + " args");
            } catch (SQLException e) {
                // expected
            }
        }
        try {
            resolver.delete(ProviderContract.RecContactTable.CONTENT_URI, null, new String[] {"3", "0"});
            fail();
        } catch (SQLException e) {
            // expected
        }
    }

    @Test
    public void insertMissingRequiredValueThrows() {
        ContentValues values = new ContentValues();
        values.put("RecContactType", 0);
        try {
            resolver.insert(ProviderContract.RecContactTable.CONTENT_URI, values);
            fail();
        } catch (SQLException e) {
            // expected
        }
        try {
            resolver.insert(Uri.withAppendedPath(ProviderContract.ClipTable.CONTENT_URI, "1"), values);
            fail();
        } catch (IllegalArgumentException e) {
            // expected
        }
    }

    @Test
    public void checkersMatchDigitsFromTheRightWithinTheirList() {
        ContentValues values = new ContentValues();
        values.put("RecContactType", 0);
        values.put("TeleNumb", "555-123-4567");
        resolver.insert(ProviderContract.RecContactTable.CONTENT_URI, values);
        values.put("RecContactType", 2);
        values.put("TeleNumb", "+44 20 7946 0000");
        resolver.insert(ProviderContract.RecContactTable.CONTENT_URI, values);

        assertEquals("1", resolver.getType(Uri.withAppendedPath(ProviderContract.CheckerTable.INC_CHECKER_URI, "+1 (555) 123-4567")));
        assertEquals("1", resolver.getType(Uri.withAppendedPath(ProviderContract.CheckerTable.INC_CHECKER_URI, "1234567")));
        assertEquals("0", resolver.getType(Uri.withAppendedPath(ProviderContract.CheckerTable.INC_CHECKER_URI, "5551234568")));
        assertEquals("0", resolver.getType(Uri.withAppendedPath(ProviderContract.CheckerTable.EXC_CHECKER_URI, "5551234567")));
        assertEquals("1", resolver.getType(Uri.withAppendedPath(ProviderContract.CheckerTable.PRO_CHECKER_URI, "(20) 7946-0000")));
        // a side with no digits matches at once
        assertEquals("1", resolver.getType(Uri.withAppendedPath(ProviderContract.CheckerTable.PRO_CHECKER_URI, "private")));
    }

    @Test
    public void otherCountsFollowInsertsAndDeletes() throws Exception {
        long call1 = saveClip(0, "111", 0, 2048);
        long call2 = saveClip(0, "222", 0, 2048);
        saveClip(1, "", 0, 2048);
        for (int type = 0; type < 3; type++) {
            ContentValues values = new ContentValues();
            values.put("RecContactType", type);
            values.put("TeleNumb", "9" + type);
            resolver.insert(ProviderContract.RecContactTable.CONTENT_URI, values);
        }
        new TableAccess.KeyValueAccess().setAppVersion("1.0");
        assertEquals(2, new DataSource.ClipTypeZeroSource().getCount());
        assertEquals("1", other(6202));
        assertEquals("1", other(6203));
        assertEquals("1", other(6204));
        assertEquals("1", other(6205));
        assertEquals("1", other(6206));
        assertEquals("0", other(6207));
        assertEquals("0", other(6208));

        assertEquals(2, new DataSource.ClipTypeZeroSource().delete(new String[] {String.valueOf(call1), String.valueOf(call2)}));
        assertEquals(0, new DataSource.ClipTypeZeroSource().getCount());
        assertEquals(1, new DataSource.ContactTypeTwoSource().delete(new String[] {"3"}));
        assertEquals("0", other(6205));
        // a failed insert (same file name) counts nothing
        Cursor c = resolver.query(ProviderContract.ClipTable.CONTENT_URI, null, null, null, null);
        c.moveToFirst();
        ContentValues dup = new ClipFile(c).toContentValues(false);
        c.close();
        resolver.insert(ProviderContract.ClipTable.CONTENT_URI, dup);
        assertEquals("1", other(6202));
    }

    @Test
    public void mutedClipNotificationsNestUntilUnmuted() throws Exception {
        DataSource calls = new DataSource.ClipTypeZeroSource();
        calls.setOption(false);
        calls.setOption(false);
        calls.setOption(true);
        shadowOf(resolver).getNotifiedUris().clear();
        saveClip(0, "1", 0, 2048);
        assertTrue(shadowOf(resolver).getNotifiedUris().isEmpty());
        calls.setOption(true);
        calls.setOption(true);
        saveClip(0, "2", 0, 2048);
        assertEquals(1, shadowOf(resolver).getNotifiedUris().size());
        calls.refresh();
        assertEquals(ProviderContract.ClipTable.CONTENT_URI, shadowOf(resolver).getNotifiedUris().get(1).uri);
    }

    @Test
    public void clipNameRoundTripsForEveryFormat() {
        for (int format = 0; format < 4; format++) {
            BBApplication.getPreferences().edit().putString("pref_item_file_name_format", String.valueOf(format)).commit();
            ClipFile clip = new ClipFile();
            clip.clipType = 0;
            clip.phoneNumber = "+15551234";
            clip.contactName = "Ann_Lee";
            clip.direction = format % 2;
            clip.startTime = 1600000000000L;
            clip.clipFormat = 31;
            clip.timeZoneOffset = -300;
            clip.protectType = format == 2 ? 1 : 0;
            clip.generateFileName();

            ClipFile parsed = new ClipFile();
            assertTrue(clip.clipFileName, parsed.loadFromFileName(clip.clipFileName, false, false, null));
            assertEquals(0, parsed.clipType);
            assertEquals(clip.direction, parsed.direction);
            assertEquals("+15551234", parsed.phoneNumber);
            assertEquals("Ann-Lee", parsed.contactName);
            assertEquals(clip.startTime, parsed.startTime);
            assertEquals(clip.recordTime, parsed.recordTime);
            assertEquals(-300, parsed.timeZoneOffset);
            assertEquals(clip.protectType, parsed.protectType);
            assertEquals(31, parsed.clipFormat);
            assertEquals(ClipFile.hasProtectedMark(clip.clipFileName), clip.protectType == 1);
        }
        ClipFile memo = new ClipFile();
        memo.clipType = 1;
        memo.startTime = 1600000000000L;
        memo.clipFormat = 0;
        memo.generateFileName();
        ClipFile parsed = new ClipFile();
        assertTrue(parsed.loadFromFileName(memo.clipFileName, false, false, null));
        assertEquals(1, parsed.clipType);
        assertEquals(memo.startTime, parsed.startTime);
        assertEquals(memo.recordTime, ClipFile.extractDateFromName(memo.clipFileName, null));
        assertFalse(new ClipFile().loadFromFileName("VoiceMemo_2020-09-13.wav", false, false, null));
    }

    @Test
    public void clipFileCheckNeedsOneKilobyte() throws Exception {
        ClipFile memo = new ClipFile();
        memo.clipType = 1;
        memo.startTime = 1600000000000L;
        memo.clipFormat = 1;
        memo.generateFileName();
        ClipFile parsed = new ClipFile();
        assertFalse(parsed.loadFromFileName(memo.clipFileName, true, false, null));
        writeFile(memo.clipFileName, 1023);
        assertFalse(parsed.loadFromFileName(memo.clipFileName, true, false, null));
        writeFile(memo.clipFileName, 1500);
        assertTrue(parsed.loadFromFileName(memo.clipFileName, true, false, null));
        assertEquals(1500, parsed.clipFileSize);
    }

    @Test
    public void noteIsWrittenReadAndDeletedWithTheClip() throws Exception {
        String name = "VoiceMemo_2020-09-13 12.26.40.wav";
        writeFile(name, 2048);
        ClipFile.saveTranscript(name, "first note");
        ClipFile.saveTranscript(name, "caf\u00e9 note");
        assertEquals("caf\u00e9 note", ClipFile.readNoteText(name));
        assertTrue(FileManager.getClipLocation().listClipNames(1, true).contains("VoiceMemo_2020-09-13 12.26.40.txt"));
        ClipFile.saveTranscript(name, "");
        assertEquals("", ClipFile.readNoteText(name));
        assertNull(FileManager.getClipLocation().findFile(ClipFile.toNoteFileName(name)));
        assertNotNull(FileManager.getClipLocation().findFile(name));
    }

    @Test
    public void fileProviderServesAClipByItsEncodedName() throws Exception {
        String name = "Ann_555_2020-09-13 12.26.40_I.wav";
        FileOutputStream out = new FileOutputStream(new File(FileManager.getClipLocation().path, name));
        byte[] data = new byte[3000];
        data[2999] = 7;
        out.write(data);
        out.close();
        Uri uri = FileProvider.toContentUri(name);
        assertEquals("com.zenrilin.recorder.fileprovider", uri.getAuthority());
        assertEquals(1, uri.getPathSegments().size());

        Cursor c = resolver.query(uri, null, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(name, c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        assertEquals(3000, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        c.close();
        assertArrayEquals(data, readAll(resolver.openInputStream(uri)));
        assertEquals("audio/*", resolver.getType(uri));
        assertEquals("text/*", resolver.getType(FileProvider.toContentUri("a_b.txt")));

        File zip = new File(FileManager.getClipLocation().path, "../logs.zip");
        new FileOutputStream(zip).close();
        Uri zipUri = FileProvider.toContentUri(zip.getCanonicalPath());
        assertEquals("application/zip", resolver.getType(zipUri));
        c = resolver.query(zipUri, null, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("logs.zip", c.getString(0));
        c.close();
        assertNull(resolver.query(FileProvider.toContentUri("missing.wav"), null, null, null, null));
    }

    @Test
    public void storageLimitRemovesOldestUnprotectedClips() throws Exception {
        long mb = 1024 * 1024;
        long protectedOld = saveClip(0, "1", 1, 400 * 1024);
        long oldest = saveClip(0, "2", 0, 400 * 1024);
        long middle = saveClip(0, "3", 0, 400 * 1024);
        long newest = saveClip(0, "4", 0, 300 * 1024);
        long memo = saveClip(1, "", 0, 2 * mb);
        Cursor c = new TableAccess.ClipAccess().queryById(oldest);
        c.moveToFirst();
        String oldestName = new ClipFile(c).clipFileName;
        c.close();
        ClipFile.saveTranscript(oldestName, "note");

        BBApplication.getPreferences().edit().putString("pref_item_max_space_limited_call", "1").commit();
        StorageLimiter.enforceSpaceLimit(0);

        c = resolver.query(ProviderContract.ClipTable.CONTENT_URI, new String[] {"_id"}, null, null, "_id ASC");
        long[] left = new long[c.getCount()];
        for (int i = 0; c.moveToNext(); i++) {
            left[i] = c.getLong(0);
        }
        c.close();
        assertArrayEquals(new long[] {protectedOld, newest, memo}, left);
        assertNull(FileManager.getClipLocation().findFile(oldestName));
        assertNull(FileManager.getClipLocation().findFile(ClipFile.toNoteFileName(oldestName)));
        assertEquals(2, new DataSource.ClipTypeZeroSource().getCount());
        assertEquals(2, FileManager.getClipLocation().countClips()[0]);

        // with the limit off nothing is removed
        BBApplication.getPreferences().edit().putString("pref_item_max_space_limited_memo", "0").commit();
        StorageLimiter.enforceSpaceLimit(1);
        assertEquals(1, new DataSource.ClipTypeOneSource().getCount());
    }
}
