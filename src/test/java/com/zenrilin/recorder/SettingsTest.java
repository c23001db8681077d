package com.zenrilin.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Settings jobs: the screens and their rows, the stored keys the app reads, the defaults reset,
 * language and theme, the save folder, and the source / format lists.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Each test has a new application and store, while the app keeps the store of the first
        // one in a static field: point it at this test's store, as a new process would.
        Field field = BBApplication.class.getDeclaredField("preferences");
        field.setAccessible(true);
        field.set(null, PreferenceManager.getDefaultSharedPreferences(app));
        prefs = BBApplication.getPreferences();
        FileManager.reset();
        // The restart prompt's queue and resumed flag are statics that outlive a test class.
        ClipScreensTest.resetPrompt();
    }

    /** Starts the screen as the app does: MainActivity with no action, the XML rows with one. */
    private ActivityController<SettingsActivity> open(String action) {
        Intent intent = new Intent(app, SettingsActivity.class);
        if (action != null) {
            intent.setAction(action);
        }
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup();
    }

    /** Taps a row of the list the way the list view does. */
    private static void click(SettingsActivity activity, String key) {
        PreferenceScreen screen = activity.getPreferenceScreen();
        Preference pref = screen.findPreference(key);
        assertNotNull(key, pref);
        ListAdapter adapter = screen.getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == pref) {
                screen.onItemClick(activity.getListView(), null, i, adapter.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(key + " is not shown");
    }

    private static List<String> dialogItems() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter adapter = dialog.getListView().getAdapter();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(adapter.getItem(i).toString());
        }
        return items;
    }

    private static void chooseItem(String text) {
        int index = dialogItems().indexOf(text);
        assertTrue(text, index >= 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String str(int id) {
        return app.getString(id);
    }

    @Test
    public void settingsAndEverySubScreenOpen() {
        List<String> subScreens = Arrays.asList("CATEGORY_APP", "CATEGORY_CALL", "CATEGORY_MEMO",
                "CATEGORY_APP_CLOUD", "CATEGORY_CALL_MANU_REC", "CATEGORY_CALL_AUTO_REC", "CATEGORY_CALL_INCOMING",
                "CATEGORY_CALL_OUTGOING", "CATEGORY_CALL_FIX_ISSUES", "CATEGORY_MEMO_RECORD_BUTTON");
        Set<String> linked = new HashSet<>();
        List<String> screens = new ArrayList<>(subScreens);
        screens.add(0, null);
        for (String action : screens) {
            ActivityController<SettingsActivity> c = open(action);
            PreferenceScreen screen = c.get().getPreferenceScreen();
            assertTrue(action, screen.getPreferenceCount() > 0);
            for (int i = 0; i < screen.getPreferenceCount(); i++) {
                Intent intent = screen.getPreference(i).getIntent();
                if (intent == null) {
                    continue;
                }
                // Every row that opens something reaches a declared activity of the app.
                ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
                assertNotNull(intent.toString(), info);
                if (intent.getComponent() == null) {
                    assertEquals(SettingsActivity.class.getName(), info.activityInfo.name);
                    linked.add(intent.getAction());
                }
            }
            c.pause().stop().destroy();
        }
        // Each sub-screen is linked from a shown row; the fix row shows where root is granted.
        assertEquals(new HashSet<>(subScreens), linked);
        System.setProperty("zenrilin.su", "false");
        try {
            assertNull(open("CATEGORY_CALL").get().findPreference(SettingsActivity.KEY_CAT_FIX_REC_ISSUES));
        } finally {
            System.clearProperty("zenrilin.su");
        }

        // A tap on the call row starts the call screen.
        SettingsActivity header = open(null).get();
        PreferenceScreen screen = header.getPreferenceScreen();
        ListAdapter adapter = screen.getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Intent intent = ((Preference) adapter.getItem(i)).getIntent();
            if (intent != null && "CATEGORY_CALL".equals(intent.getAction())) {
                screen.onItemClick(header.getListView(), null, i, 0);
            }
        }
        assertEquals("CATEGORY_CALL", shadowOf(header).getNextStartedActivity().getAction());
    }

    @Test
    public void callFormatChoiceIsStoredForTheRecorder() {
        SettingsActivity call = open("CATEGORY_CALL").get();
        click(call, SettingsActivity.KEY_RECORD_FORMAT_CALL);
        chooseItem("WAV");
        assertEquals("0", prefs.getString(SettingsActivity.KEY_RECORD_FORMAT_CALL, null));
        int source = Integer.parseInt(prefs.getString(SettingsActivity.KEY_RECORD_SOURCE_CALL, "1"));
        assertEquals(0, SettingsActivity.getEffectiveFormat(0, source, 0));
        assertEquals("WAV", call.getPreferenceScreen().findPreference(SettingsActivity.KEY_RECORD_FORMAT_CALL).getSummary());
        // WAV has no encoder choice but a sample rate.
        assertNull(call.getPreferenceScreen().findPreference(SettingsActivity.KEY_RECORD_ENCODER_CALL));
        assertNotNull(call.getPreferenceScreen().findPreference(SettingsActivity.KEY_WAV_RATE_CALL));
    }

    @Test
    public void autoRecordModeShowsItsList() {
        SettingsActivity auto = open("CATEGORY_CALL_AUTO_REC").get();
        PreferenceScreen screen = auto.getPreferenceScreen();
        assertFalse(screen.findPreference(SettingsActivity.KEY_AUTO_RECORD_CALLS).isEnabled());
        // EnableAutoRecordCallsActivity turns it on; mode 0 records every call and shows no list.
        prefs.edit().putBoolean(SettingsActivity.KEY_AUTO_RECORD_CALLS_ENABLED, true).apply();
        assertTrue(screen.findPreference(SettingsActivity.KEY_AUTO_RECORD_CALLS).isEnabled());
        assertNull(screen.findPreference(SettingsActivity.KEY_INCLUDE_LIST));
        assertNull(screen.findPreference(SettingsActivity.KEY_EXCLUDE_LIST));

        click(auto, SettingsActivity.KEY_AUTO_RECORD_CALLS);
        chooseItem(app.getResources().getStringArray(R.array.pref_item_auto_record_calls_entry)[2]);
        assertEquals("2", prefs.getString(SettingsActivity.KEY_AUTO_RECORD_CALLS, null));
        assertNull(screen.findPreference(SettingsActivity.KEY_INCLUDE_LIST));
        assertNotNull(screen.findPreference(SettingsActivity.KEY_EXCLUDE_LIST));

        // With the master switch off the mode list is locked and no list shows.
        prefs.edit().putBoolean(SettingsActivity.KEY_AUTO_RECORD_CALLS_ENABLED, false).apply();
        assertFalse(screen.findPreference(SettingsActivity.KEY_AUTO_RECORD_CALLS).isEnabled());
        assertNull(screen.findPreference(SettingsActivity.KEY_EXCLUDE_LIST));
    }

    @Test
    public void incomingTimingIsClampedOnLeaving() {
        ActivityController<SettingsActivity> c = open("CATEGORY_CALL_INCOMING");
        PreferenceScreen screen = c.get().getPreferenceScreen();
        assertNull(screen.findPreference(SettingsActivity.KEY_INCOMING_ANSWERED_STATE_DELAY));
        ((EditTextPreference) screen.findPreference(SettingsActivity.KEY_INCOMING_AUTO_DETECT_MAX_TIME)).setText("150");

        // Auto detect off swaps the max time row for the answered delay row.
        click(c.get(), SettingsActivity.KEY_INCOMING_AUTO_DETECT);
        assertNull(screen.findPreference(SettingsActivity.KEY_INCOMING_AUTO_DETECT_MAX_TIME));
        ((EditTextPreference) screen.findPreference(SettingsActivity.KEY_INCOMING_ANSWERED_STATE_DELAY)).setText("x");

        c.pause();
        assertEquals(120, SettingsActivity.getIncomingAutoDetectMaxTime(false));
        assertEquals(20, SettingsActivity.getIncomingAnsweredStateDelay(false));
        assertFalse(prefs.getBoolean(SettingsActivity.KEY_INCOMING_AUTO_DETECT, true));
    }

    @Test
    public void setDefaultSettingsResetsTheRecordingPrefs() {
        prefs.edit().putString(SettingsActivity.KEY_AUTO_RECORD_CALLS, "2")
                .putString(SettingsActivity.KEY_RECORD_FORMAT_MEMO, "0")
                .putString(SettingsActivity.KEY_LANGUAGE, "de").apply();
        SettingsActivity header = open(null).get();
        click(header, SettingsActivity.KEY_SET_DEFAULT_SETTINGS);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(str(R.string.msg_set_default_settings), shadowOf(ask).getMessage().toString());

        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        assertEquals("0", prefs.getString(SettingsActivity.KEY_AUTO_RECORD_CALLS, null));
        assertEquals("31", prefs.getString(SettingsActivity.KEY_RECORD_FORMAT_MEMO, null));
        assertFalse(prefs.contains(SettingsActivity.KEY_LANGUAGE));
        assertEquals(str(R.string.msg_set_default_settings_ok),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void firstOpenWritesDefaultsAndFolder() {
        assertFalse(prefs.contains(SettingsActivity.KEY_CLIP_SAVE_FOLDER));
        open(null).pause();
        assertEquals(FileManager.getRecordingLocation().path, prefs.getString(SettingsActivity.KEY_CLIP_SAVE_FOLDER, null));
        assertEquals("0", prefs.getString(SettingsActivity.KEY_CLIP_SAVE_DRIVE, null));
        // The reset wrote the timing keys, so leaving does not clamp them to the ceilings.
        assertTrue(SettingsActivity.getIncomingAutoDetectMaxTime(false) < 120);
        assertTrue(SettingsActivity.getOutgoingAnsweredStateDelay(false) < 20);
    }

    @Test
    public void languageChoiceIsStoredAndOffersRestart() {
        ActivityController<SettingsActivity> c = open(null);
        click(c.get(), SettingsActivity.KEY_LANGUAGE);
        int index = Arrays.asList(LanguageManager.getLanguageCodes()).indexOf("de");
        chooseItem(LanguageManager.getLanguageNames()[index]);
        assertEquals("de", prefs.getString(SettingsActivity.KEY_LANGUAGE, null));
        assertEquals("de", LanguageManager.getSelectedLanguage());

        shadowOf(app).clearNextStartedActivities();
        c.pause().stop().destroy();
        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertEquals(ConfirmSaveClipActivity.class.getName(), prompt.getComponent().getClassName());
    }

    @Test
    public void themeChangeOffersRestart() {
        ActivityController<SettingsActivity> c = open("CATEGORY_APP");
        click(c.get(), SettingsActivity.KEY_USE_DARK_THEME);
        assertFalse(prefs.getBoolean(SettingsActivity.KEY_USE_DARK_THEME, true));
        shadowOf(app).clearNextStartedActivities();
        c.pause().stop().destroy();
        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertEquals(ConfirmSaveClipActivity.class.getName(), prompt.getComponent().getClassName());
    }

    @Test
    public void saveFolderIsPickedStoredAndOffersMove() throws Exception {
        ActivityController<SettingsActivity> c = open("CATEGORY_APP");
        SettingsActivity settings = c.get();
        String oldFolder = prefs.getString(SettingsActivity.KEY_CLIP_SAVE_FOLDER, null);
        assertTrue(new File(oldFolder).mkdirs() || new File(oldFolder).isDirectory());
        assertTrue(new File(oldFolder, "clip1.wav").createNewFile());

        click(settings, SettingsActivity.KEY_CLIP_SAVE_FOLDER);
        Intent pick = shadowOf(settings).getNextStartedActivity();
        assertEquals(FolderPickerActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals(oldFolder, pick.getStringExtra("sta"));

        // A folder that does not exist is refused.
        File missing = new File(app.getFilesDir(), "missing");
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra("result", new FileManager(0, missing.getPath(), null).serialize()));
        assertEquals(oldFolder, prefs.getString(SettingsActivity.KEY_CLIP_SAVE_FOLDER, null));

        File chosen = new File(app.getFilesDir(), "chosen");
        assertTrue(chosen.mkdirs());
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra("result", new FileManager(0, chosen.getPath(), null).serialize()));
        assertEquals(chosen.getPath(), prefs.getString(SettingsActivity.KEY_CLIP_SAVE_FOLDER, null));

        // Leaving with clips in the old folder offers to move them.
        shadowOf(app).clearNextStartedActivities();
        c.pause().stop().destroy();
        Intent move = null;
        for (int i = 0; i < 100 && move == null; i++) {
            Thread.sleep(50);
            move = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(move);
        assertEquals(MoveFileActivity.class.getName(), move.getComponent().getClassName());
        assertEquals(new FileManager(0, oldFolder, null).serialize(), move.getStringExtra("iff"));
    }

    @Test
    public void formatListsFollowTheSource() {
        // Without the fix, a call on API 23+ records MP3 or WAV only.
        SettingsActivity call = open("CATEGORY_CALL").get();
        click(call, SettingsActivity.KEY_RECORD_FORMAT_CALL);
        assertEquals(Arrays.asList("MP3", "WAV"), dialogItems());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // A memo may use every format; AAC only while an encoder exists.
        SettingsActivity memo = open("CATEGORY_MEMO").get();
        click(memo, SettingsActivity.KEY_RECORD_FORMAT_MEMO);
        List<String> formats = new ArrayList<>(Arrays.asList("MP3", "WAV", "AMR", "3GP", "MP4"));
        if (EncoderCapabilities.isAvailable()) {
            formats.add("AAC");
        }
        assertEquals(formats, dialogItems());

        // A fixed-format source hides the call format row and leaves only its format.
        prefs.edit().putString(SettingsActivity.KEY_RECORD_SOURCE_CALL, "33").apply();
        assertNull(call.getPreferenceScreen().findPreference(SettingsActivity.KEY_RECORD_FORMAT_CALL));
        assertEquals(3, SettingsActivity.getEffectiveFormat(0, 33, 31));
    }

    @Test
    public void sourceListGreysAndDropsRestrictedSources() {
        SettingsActivity call = open("CATEGORY_CALL").get();
        click(call, SettingsActivity.KEY_RECORD_SOURCE_CALL);
        List<String> items = dialogItems();
        String[] entries = app.getResources().getStringArray(R.array.pref_item_record_source_call_entry);
        String[] values = app.getResources().getStringArray(R.array.pref_item_record_source_call_value);
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < values.length; i++) {
            int source = Integer.parseInt(values[i]);
            int shown = items.indexOf(entries[i]);
            assertEquals(values[i], SettingsActivity.isSourceDisallowed(source, false, false), shown < 0);
            if (shown >= 0) {
                boolean greyed = !list.getAdapter().getView(shown, null, list).isEnabled();
                assertEquals(values[i], SettingsActivity.isSourceUnsupported(source, false, false), greyed);
            }
        }
        assertTrue(items.contains(entries[0]));
    }

    /** The storage app's documents provider over one folder; each create and delete takes delayMs. */
    public static class Docs extends QueryOnlyProvider {
        static final String AUTHORITY = "com.android.externalstorage.documents";
        static File root;
        static long delayMs;

        private static File file(String id) {
            return new File(root, id.substring(id.indexOf(':') + 1));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(projection);
            String id = DocumentsContract.getDocumentId(uri);
            File[] files = "children".equals(uri.getLastPathSegment()) ? file(id).listFiles() : new File[]{file(id)};
            for (File f : files) {
                if (f.exists()) {
                    c.newRow().add(Document.COLUMN_DOCUMENT_ID, "card:" + (f.equals(root) ? "" : f.getName()))
                            .add(Document.COLUMN_DISPLAY_NAME, f.getName())
                            .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "audio/wav")
                            .add(Document.COLUMN_FLAGS, Document.FLAG_DIR_SUPPORTS_CREATE | Document.FLAG_SUPPORTS_DELETE);
                }
            }
            return c;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI);
            Bundle out = new Bundle();
            try {
                Thread.sleep(delayMs);
                if (method.equals("android:createDocument")) {
                    String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
                    new File(root, name).createNewFile();
                    out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(uri, "card:" + name));
                } else if (method.equals("android:deleteDocument")) {
                    file(DocumentsContract.getDocumentId(uri)).delete();
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return out;
        }
    }

    /** Returns the tree the user picked, then waits for the probe's verdict on the main thread. */
    private void pickTree(SettingsActivity settings, String treeId) throws Exception {
        Uri tree = DocumentsContract.buildTreeDocumentUri(Docs.AUTHORITY, treeId);
        prefs.edit().putString(SettingsActivity.KEY_CLIP_SAVE_FOLDER2_SAF_URI, "old").apply();
        settings.onActivityResult(3, Activity.RESULT_OK, new Intent().setData(tree));
        for (int i = 0; i < 100 && "old".equals(prefs.getString(SettingsActivity.KEY_CLIP_SAVE_FOLDER2_SAF_URI, null)); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void safFolderIsTimedBeforeItIsKept() throws Exception {
        Docs.root = new File(app.getFilesDir(), "card");
        assertTrue(Docs.root.mkdirs());
        Robolectric.setupContentProvider(Docs.class, Docs.AUTHORITY);
        SettingsActivity settings = open("CATEGORY_APP").get();

        Docs.delayMs = 0;
        pickTree(settings, "card:");
        String tree = DocumentsContract.buildTreeDocumentUri(Docs.AUTHORITY, "card:").toString();
        assertEquals(tree, prefs.getString(SettingsActivity.KEY_CLIP_SAVE_FOLDER2_SAF_URI, null));
        assertEquals(0, Docs.root.list().length);

        // Create and delete taking 2.4 s in all make the folder unusable.
        Docs.delayMs = 1200;
        pickTree(settings, "card:");
        assertEquals("", prefs.getString(SettingsActivity.KEY_CLIP_SAVE_FOLDER2_SAF_URI, null));
        assertEquals(str(R.string.clip_save_drive_unusable),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The primary volume is refused at once.
        Docs.delayMs = 0;
        settings.onActivityResult(3, Activity.RESULT_OK, new Intent().setData(
                DocumentsContract.buildTreeDocumentUri(Docs.AUTHORITY, "primary:")));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains(str(R.string.pref_item_clip_save_drive)));
    }
}
