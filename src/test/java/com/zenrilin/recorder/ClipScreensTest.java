package com.zenrilin.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Call and memo lists with their row operations, the search gate, the keep-or-discard prompt,
 * rebuilding the index and moving clips to a new folder. Clips are real files with their rows.
 */
@RunWith(RobolectricTestRunner.class)
public class ClipScreensTest {
  private ContentResolver resolver;
  private long nextStart = 1600000000000L;

  @Before
  public void setUp() throws Exception {
    resolver = BBApplication.getAppContext().getContentResolver();
    resetPrompt();
    FileManager.reset();
    assertTrue(FileManager.getClipLocation().prepareDirectory());
    // The storage folder outlives a test: start each one with no clips.
    for (File f : new File(FileManager.getClipLocation().path).listFiles()) {
      f.delete();
    }
  }

  /** The prompt's queues and resumed flag are statics that outlive a test class: start empty, as a new process. */
  static void resetPrompt() throws Exception {
    for (String name : new String[] {"pendingClips", "pendingDialogs"}) {
      java.lang.reflect.Field f = ConfirmSaveClipActivity.class.getDeclaredField(name);
      f.setAccessible(true);
      ((List<?>) f.get(null)).clear();
    }
    java.lang.reflect.Field resumed = ConfirmSaveClipActivity.class.getDeclaredField("resumed");
    resumed.setAccessible(true);
    resumed.setBoolean(null, false);
  }

  static void waitFor(Callable<Boolean> done) throws Exception {
    for (int i = 0; i < 500; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
      if (done.call()) {
        return;
      }
      Thread.sleep(10);
    }
    throw new AssertionError("timed out");
  }

  static void waitForRows(final MaintenanceActivity activity, final int rows) throws Exception {
    waitFor(() -> activity.getListView() != null && activity.getListView().getAdapter() != null
        && activity.getListView().getCount() == rows);
  }

  static AlertDialog dialog() {
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  static void press(int button) {
    dialog().getButton(button).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The latest activity start (Robolectric keeps every start in its queues). */
  static Intent lastStarted() {
    Intent last = null;
    Intent next;
    while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
      last = next;
    }
    return last;
  }

  /** A clip file of its type (2 KiB) without a row. */
  private ClipFile clipFile(int type, String number, String name) throws Exception {
    ClipFile clip = new ClipFile();
    clip.clipType = type;
    clip.phoneNumber = number;
    clip.contactName = name;
    clip.direction = 1;
    clip.startTime = nextStart;
    nextStart += 60000;
    clip.durationSeconds = 75;
    clip.clipFormat = 0;
    clip.timeZoneOffset = 0;
    clip.generateFileName();
    FileOutputStream out = new FileOutputStream(file(clip.clipFileName));
    out.write(new byte[2048]);
    out.close();
    return clip;
  }

  private long saveClip(int type, String number, String name, String note) throws Exception {
    ClipFile clip = clipFile(type, number, name);
    clip.clipNote = note;
    if (note != null) {
      ClipFile.saveTranscript(clip.clipFileName, note);
    }
    Uri row = resolver.insert(ProviderContract.ClipTable.CONTENT_URI, clip.toContentValues(false));
    return Long.parseLong(row.getPathSegments().get(1));
  }

  private static File file(String name) {
    return new File(FileManager.getClipLocation().path, name);
  }

  private List<ClipFile> rows(int type) {
    Cursor c = resolver.query(ProviderContract.ClipTable.CONTENT_URI, null, "ClipType=?",
        new String[] {String.valueOf(type)}, "StartTime DESC");
    List<ClipFile> out = new ArrayList<ClipFile>();
    while (c.moveToNext()) {
      out.add(new ClipFile(c));
    }
    c.close();
    return out;
  }

  /** Taps a row and answers the operation menu with the given action. */
  private void operate(ClipActivity activity, int position, int action) {
    ListView list = activity.getListView();
    list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
    Intent menu = lastStarted();
    assertEquals(OperationActivity.class.getName(), menu.getComponent().getClassName());
    assertEquals(position, menu.getIntExtra(OperationActivity.EXTRA_POSITION, -1));
    Intent result = new Intent().putExtra(OperationActivity.EXTRA_RESULT, action)
        .putExtra(OperationActivity.EXTRA_POSITION, position);
    shadowOf(activity).receiveResult(menu, Activity.RESULT_OK, result);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void waitForName(final ClipActivity activity, final String name) throws Exception {
    waitFor(() -> {
      Cursor c = activity.currentCursor();
      return c != null && !c.isClosed() && c.moveToFirst()
          && name.equals(c.getString(c.getColumnIndex("ClipFileName")));
    });
  }

  private void answerInput(String text) {
    ((EditText) dialog().findViewById(R.id.input1)).setText(text);
    press(AlertDialog.BUTTON_POSITIVE);
  }

  @Test
  public void callListShowsRowsAndFilters() throws Exception {
    saveClip(0, "5550001", "Ann", null);
    saveClip(0, "5550002", "", "call back");
    saveClip(1, null, null, null);
    CallActivity activity = Robolectric.buildActivity(CallActivity.class).setup().get();
    waitForRows(activity, 2);
    ListView list = activity.getListView();
    // Newest first: the unnamed call shows its number and its note.
    android.view.View row = list.getAdapter().getView(0, null, list);
    assertEquals("5550002", ((TextView) row.findViewById(R.id.textDesc1)).getText().toString());
    assertEquals("call back", ((TextView) row.findViewById(R.id.textDesc2)).getText().toString());
    assertEquals("01:15", ((TextView) row.findViewById(R.id.textDuration)).getText().toString());
    row = list.getAdapter().getView(1, null, list);
    assertEquals("Ann", ((TextView) row.findViewById(R.id.textDesc1)).getText().toString());
    assertEquals("5550001", ((TextView) row.findViewById(R.id.textDesc2)).getText().toString());

    shadowOf(activity).clickMenuItem(R.id.menu_filter);
    ((EditText) activity.findViewById(R.id.searchBox)).setText("Ann");
    waitForRows(activity, 1);
  }

  @Test
  public void rowOperationsChangeRowFileAndNote() throws Exception {
    saveClip(0, "5550001", "Ann", "old note");
    CallActivity activity = Robolectric.buildActivity(CallActivity.class).setup().get();
    waitForRows(activity, 1);
    String oldName = rows(0).get(0).clipFileName;

    operate(activity, 0, OperationActivity.MENU_ACTION_RENAME);
    answerInput("Zed");
    ClipFile clip = rows(0).get(0);
    assertEquals("Zed", clip.contactName);
    assertTrue(clip.clipFileName.startsWith("Zed_5550001_"));
    assertTrue(file(clip.clipFileName).exists());
    assertFalse(file(oldName).exists());
    assertEquals("old note", ClipFile.readNoteText(clip.clipFileName));

    waitForName(activity, clip.clipFileName);
    operate(activity, 0, OperationActivity.MENU_ACTION_NOTE);
    answerInput("");
    clip = rows(0).get(0);
    assertEquals("", clip.clipNote);
    assertFalse(file(ClipFile.toNoteFileName(clip.clipFileName)).exists());

    waitForName(activity, clip.clipFileName);
    operate(activity, 0, OperationActivity.MENU_ACTION_PROTECT);
    clip = rows(0).get(0);
    assertEquals(1, clip.protectType);
    assertTrue(ClipFile.hasProtectedMark(clip.clipFileName));
    final String protectedName = clip.clipFileName;
    assertTrue(file(protectedName).exists());
    waitForName(activity, protectedName);

    operate(activity, 0, OperationActivity.MENU_ACTION_DETAILS);
    assertTrue(shadowOf(dialog()).getMessage().toString().contains("5550001"));

    operate(activity, 0, OperationActivity.MENU_ACTION_MAKECALL);
    Intent dial = lastStarted();
    assertEquals(Intent.ACTION_DIAL, dial.getAction());
    assertEquals("tel:5550001", dial.getDataString());

    operate(activity, 0, OperationActivity.MENU_ACTION_SHARE);
    Intent share = lastStarted().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals(FileProvider.toContentUri(clip.clipFileName), share.getParcelableExtra(Intent.EXTRA_STREAM));

    ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(75000, 0);
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.fromFile(file(protectedName))), info);
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file(protectedName).getPath()), info);
    ClipActivity.resetPlaybackPrefs();
    operate(activity, 0, OperationActivity.MENU_ACTION_PLAYBACK);
    assertTrue(ClipActivity.getLastPlaycallTime() > 0);
    assertEquals(activity, ClipActivity.getActiveInstance());
    press(AlertDialog.BUTTON_POSITIVE);

    operate(activity, 0, OperationActivity.MENU_ACTION_DELETE);
    press(AlertDialog.BUTTON_POSITIVE);
    waitFor(() -> rows(0).isEmpty());
    waitFor(() -> !file(protectedName).exists());
  }

  @Test
  public void memoListDeletesSeveralRowsWithTheirFiles() throws Exception {
    saveClip(1, null, null, "a");
    saveClip(1, null, null, null);
    saveClip(1, null, null, "c");
    List<ClipFile> before = rows(1);
    MemoActivity activity = Robolectric.buildActivity(MemoActivity.class).setup().get();
    waitForRows(activity, 3);

    shadowOf(activity).clickMenuItem(R.id.menu_multi_select);
    ListView list = activity.getListView();
    list.setItemChecked(0, true);
    list.setItemChecked(2, true);
    activity.findViewById(R.id.deleteButton).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    press(AlertDialog.BUTTON_POSITIVE);
    waitForRows(activity, 1);
    assertEquals(before.get(1).clipFileName, rows(1).get(0).clipFileName);
    assertFalse(file(before.get(0).clipFileName).exists());
    assertFalse(file(ClipFile.toNoteFileName(before.get(2).clipFileName)).exists());
    assertTrue(file(before.get(1).clipFileName).exists());
  }

  @Test
  public void operationMenuFitsTheClipType() {
    Intent intent = new Intent(BBApplication.getAppContext(), OperationActivity.class)
        .putExtra(OperationActivity.EXTRA_CALL_TYPE, 1).putExtra(OperationActivity.EXTRA_POSITION, 4)
        .putExtra(OperationActivity.EXTRA_PROMPT_RECORD, true);
    OperationActivity menu = Robolectric.buildActivity(OperationActivity.class, intent).setup().get();
    ListView list = menu.getListView();
    assertEquals(7, list.getCount());
    assertEquals(menu.getString(R.string.operation_unprotect), list.getItemAtPosition(5));
    list.performItemClick(null, 5, 5);
    assertEquals(Activity.RESULT_OK, shadowOf(menu).getResultCode());
    assertEquals(OperationActivity.MENU_ACTION_UNPROTECT,
        shadowOf(menu).getResultIntent().getIntExtra(OperationActivity.EXTRA_RESULT, 0));
    assertEquals(4, shadowOf(menu).getResultIntent().getIntExtra(OperationActivity.EXTRA_POSITION, 0));
  }

  @Test
  public void advancedSearchStaysBehindTheLicenceAndItsQueryFiltersTheList() throws Exception {
    Intent intent = new Intent(BBApplication.getAppContext(), AdvancedSearchActivity.class)
        .putExtra(AdvancedSearchActivity.EXTRA_CALL_TYPE, 0);
    AdvancedSearchActivity search = Robolectric.buildActivity(AdvancedSearchActivity.class, intent).setup().get();
    assertEquals(android.view.View.VISIBLE, search.findViewById(R.id.textProVersionOnly).getVisibility());
    // A condition comes from the value chooser and opens its value field.
    assertEquals(android.view.View.GONE, search.findViewById(R.id.editContactValue).getVisibility());
    search.findViewById(R.id.editContactCond).performClick();
    Intent choose = lastStarted();
    ListItemChooseActivity chooser = Robolectric.buildActivity(ListItemChooseActivity.class, choose).setup().get();
    int contains = choose.getStringArrayListExtra("desc").indexOf(search.getString(R.string.advsearch_cond_contain));
    chooser.getListView().performItemClick(null, contains, contains);
    assertEquals(11, shadowOf(chooser).getResultIntent().getIntExtra("rcodeint", 0));
    shadowOf(search).receiveResult(choose, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
    assertEquals(search.getString(R.string.advsearch_cond_contain),
        ((EditText) search.findViewById(R.id.editContactCond)).getText().toString());
    assertEquals(android.view.View.VISIBLE, search.findViewById(R.id.editContactValue).getVisibility());
    search.findViewById(R.id.buttonRight).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(search.getString(R.string.pro_version_only_long1), shadowOf(dialog()).getMessage().toString());
    assertNull(shadowOf(search).getResultIntent());
    press(AlertDialog.BUTTON_POSITIVE);
    assertEquals(AboutActivity.class.getName(), lastStarted().getComponent().getClassName());
    assertTrue(search.isFinishing());

    saveClip(0, "5550001", "Ann", null);
    saveClip(0, "5550002", "Bea", null);
    CallActivity activity = Robolectric.buildActivity(CallActivity.class).setup().get();
    waitForRows(activity, 2);
    shadowOf(activity).clickMenuItem(R.id.menu_advanced_search);
    Intent started = lastStarted();
    assertEquals(0, started.getIntExtra(AdvancedSearchActivity.EXTRA_CALL_TYPE, 1));
    Intent result = new Intent()
        .putExtra(AdvancedSearchActivity.RESULT_WHERE, "ClipType=? and TeleNumb like ?")
        .putExtra(AdvancedSearchActivity.RESULT_ARGS, new String[] {"0", "%0002"})
        .putExtra(AdvancedSearchActivity.RESULT_SORT, "StartTime DESC");
    shadowOf(activity).receiveResult(started, Activity.RESULT_OK, result);
    waitForRows(activity, 1);
  }

  /** The prompt keeps or drops each clip, then asks once about the newer version the check found. */
  @Test
  public void savePromptKeepsOrDiscardsTheClip() throws Exception {
    BBApplication.getPreferences().edit()
        .putInt("pref_item_server_latest_version", DeviceInfo.getVersionCode() + 1).commit();
    ClipFile keep = clipFile(0, "5550003", "Cy");
    keep.clipNote = "keep me";
    ClipFile drop = clipFile(1, null, null);
    ConfirmSaveClipActivity.enqueueClip(keep);
    ConfirmSaveClipActivity.enqueueClip(drop);
    Intent started = lastStarted();
    assertEquals(ConfirmSaveClipActivity.class.getName(), started.getComponent().getClassName());

    ConfirmSaveClipActivity first = Robolectric.buildActivity(ConfirmSaveClipActivity.class, started).setup().get();
    first.findViewById(R.id.buttonRight).performClick();
    assertEquals(1, rows(0).size());
    assertEquals(keep.clipFileName, rows(0).get(0).clipFileName);
    assertEquals("keep me", ClipFile.readNoteText(keep.clipFileName));

    ConfirmSaveClipActivity second = Robolectric.buildActivity(ConfirmSaveClipActivity.class, started).setup().get();
    second.findViewById(R.id.buttonLeft).performClick();
    assertTrue(rows(1).isEmpty());
    assertFalse(file(drop.clipFileName).exists());

    ConfirmSaveClipActivity update = Robolectric.buildActivity(ConfirmSaveClipActivity.class, started).setup().get();
    assertEquals(update.getString(R.string.confirm_update_to_new_version),
        ((TextView) update.findViewById(R.id.textMsg)).getText().toString());
    update.findViewById(R.id.buttonLeft).performClick();
    lastStarted();
    ConfirmSaveClipActivity.enqueueClip(null);
    assertNull(lastStarted());
  }

  /** Two prompts opened on the same clip: the late answer leaves the next clip queued. */
  @Test
  public void aSecondPromptOnAnAnsweredClipKeepsTheNextOne() throws Exception {
    ConfirmSaveClipActivity.enqueueClip(clipFile(0, "5550009", "Ivy"));
    ConfirmSaveClipActivity.enqueueClip(clipFile(1, null, null));
    Intent started = lastStarted();
    ConfirmSaveClipActivity first = Robolectric.buildActivity(ConfirmSaveClipActivity.class, started).setup().get();
    ConfirmSaveClipActivity second = Robolectric.buildActivity(ConfirmSaveClipActivity.class, started).setup().get();
    first.findViewById(R.id.buttonRight).performClick();
    second.findViewById(R.id.buttonRight).performClick();
    ConfirmSaveClipActivity next = Robolectric.buildActivity(ConfirmSaveClipActivity.class, started).setup().get();
    assertEquals(next.getString(R.string.confirm_save_memo), next.getTitle().toString());
  }

  @Test
  public void rebuildIndexRepairsRowsAndFiles() throws Exception {
    ClipFile unindexed = clipFile(0, "5550004", "Di");
    long orphan = saveClip(0, "5550005", "Ed", null);
    file(rows(0).get(0).clipFileName).delete();
    ClipFile misnamed = clipFile(0, "5550006", "Fay");
    String rowName = misnamed.clipFileName.replace("Fay", "Old");
    misnamed.clipFileName = rowName;
    resolver.insert(ProviderContract.ClipTable.CONTENT_URI, misnamed.toContentValues(false));
    long keptTime = misnamed.recordTime;

    Intent intent = new Intent(BBApplication.getAppContext(), RebuildIndexActivity.class)
        .putExtra(RebuildIndexActivity.EXTRA_CLIP_TYPE, 0);
    RebuildIndexActivity activity = Robolectric.buildActivity(RebuildIndexActivity.class, intent).setup().get();
    activity.findViewById(R.id.buttonOk).performClick();
    waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    assertEquals(String.format(activity.getString(R.string.rebuild_index_ask), 1, 1, 1),
        shadowOf(dialog()).getMessage().toString());
    press(AlertDialog.BUTTON_POSITIVE);
    waitFor(() -> activity.isFinishing());

    List<ClipFile> rows = rows(0);
    assertEquals(2, rows.size());
    for (ClipFile row : rows) {
      assertTrue(row.clipId != orphan);
      assertTrue(file(row.clipFileName).exists());
      if (row.recordTime == keptTime) {
        assertTrue(row.clipFileName.contains("Fay"));
      } else {
        assertEquals(unindexed.clipFileName, row.clipFileName);
      }
    }
  }

  @Test
  public void movesClipsAndNotesFromThePickedOldFolder() throws Exception {
    ClipFile a = clipFile(0, "5550007", "Gil");
    ClipFile.saveTranscript(a.clipFileName, "note");
    clipFile(1, null, null);
    FileManager oldFolder = FileManager.getClipLocation();
    File newDir = new File(new File(oldFolder.path).getParentFile(), "moved");
    BBApplication.getPreferences().edit().putString("pref_item_clip_save_folder", newDir.getPath()).commit();
    FileManager.reset();
    assertEquals(newDir.getPath(), FileManager.getClipLocation().path);

    // The old folder comes from the folder picker.
    Intent pick = new Intent(BBApplication.getAppContext(), FolderPickerActivity.class)
        .putExtra("top", "/").putExtra("sta", oldFolder.path);
    FolderPickerActivity picker = Robolectric.buildActivity(FolderPickerActivity.class, pick).setup().get();
    picker.findViewById(R.id.buttonRight).performClick();
    assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
    Intent picked = shadowOf(picker).getResultIntent();
    assertEquals("0|||" + oldFolder.path + "|||", picked.getStringExtra("result"));

    Intent intent = new Intent(BBApplication.getAppContext(), MoveFileActivity.class)
        .putExtra(MoveFileActivity.EXTRA_MESSAGE, "moving")
        .putExtra(MoveFileActivity.EXTRA_SOURCE, new FileManager(0, newDir.getPath() + "-none", null).serialize());
    MoveFileActivity mover = Robolectric.buildActivity(MoveFileActivity.class, intent).setup().get();
    mover.findViewById(R.id.textFrom).performClick();
    Intent request = lastStarted();
    assertEquals(FolderPickerActivity.class.getName(), request.getComponent().getClassName());
    shadowOf(mover).receiveResult(request, Activity.RESULT_OK, picked);
    assertFalse(mover.findViewById(R.id.buttonCancel).isShown());
    mover.findViewById(R.id.buttonRight).performClick();
    waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    assertEquals(mover.getString(R.string.movefile_msg_moved_filecount).replace("%d", "2"),
        shadowOf(dialog()).getMessage().toString());
    assertTrue(new File(newDir, a.clipFileName).exists());
    assertTrue(new File(newDir, ClipFile.toNoteFileName(a.clipFileName)).exists());
    assertFalse(new File(oldFolder.path, a.clipFileName).exists());
  }

  @Test
  public void moveRefusesTheClipFolderItself() throws Exception {
    clipFile(0, "5550008", "Hal");
    Intent intent = new Intent(BBApplication.getAppContext(), MoveFileActivity.class)
        .putExtra(MoveFileActivity.EXTRA_SOURCE, FileManager.getClipLocation().serialize())
        .putExtra(MoveFileActivity.EXTRA_PICK_ENABLED, false);
    MoveFileActivity mover = Robolectric.buildActivity(MoveFileActivity.class, intent).setup().get();
    mover.findViewById(R.id.buttonRight).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(mover.getString(R.string.movefile_folder_same_error), shadowOf(dialog()).getMessage().toString());
    assertEquals(1, FileManager.getClipLocation().listClipNames(-1, false).size());
  }
}
