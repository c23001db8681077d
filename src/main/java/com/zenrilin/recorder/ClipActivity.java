package com.zenrilin.recorder;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.provider.DocumentFile;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * List of the clips of one type (getClipType: 0 calls, 1 memos). A tap opens OperationActivity
 * and its choice is carried out on the tapped row, its audio file and its note.
 */
public abstract class ClipActivity extends MaintenanceActivity {
  private static final int REQUEST_OPERATION = 1;
  private static final int REQUEST_SEARCH = 2;
  private static final int LOCK_ID = 31;
  private static final String PREF_LAST_PLAYBACK = "pref_item_last_playback_time";

  private static ClipActivity activeInstance = null;

  private MediaPlayer player = null;
  private View.OnClickListener clickHandler = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (v.getId() == R.id.selectAllBox) {
        applySelectAll();
      } else if (v.getId() == R.id.deleteButton) {
        deleteCheckedItems();
      }
    }
  };

  protected abstract int getClipType();

  /**
   * The clip list in front, or null.
   */
  public static ClipActivity getActiveInstance() {
    return activeInstance;
  }

  /**
   * Time of the last clip playback in ms, 0 when none.
   */
  public static long getLastPlaycallTime() {
    return BBApplication.getPreferences().getLong(PREF_LAST_PLAYBACK, 0);
  }

  public static long getLastCheckTime() {
    return getLastPlaycallTime();
  }

  public static void resetPlaybackPrefs() {
    BBApplication.getPreferences().edit().remove(PREF_LAST_PLAYBACK).apply();
  }

  public void pausePlayback() {
    if (player != null && player.isPlaying()) {
      player.pause();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.layout_clip_activity);
    findViewById(R.id.selectAllBox).setOnClickListener(clickHandler);
    findViewById(R.id.deleteButton).setOnClickListener(clickHandler);
  }

  @Override
  protected void onResume() {
    super.onResume();
    activeInstance = this;
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (activeInstance == this) {
      activeInstance = null;
    }
    pausePlayback();
  }

  @Override
  protected void onDestroy() {
    stopPlayback();
    super.onDestroy();
  }

  @Override
  protected int getActionBarIconRes() {
    return DeviceInfo.getThemeResourceId(this,
        getClipType() == 0 ? R.attr.img_action_call : R.attr.img_action_memo);
  }

  @Override
  protected void bindViews(ViewIds ids) {
    ids.fragmentId = R.id.fragment;
    ids.emptyTextId = R.id.emptyView;
    ids.barNormalId = R.id.normalButtonBar;
    ids.barSelectionId = R.id.selectButtonBar;
    ids.barSelectionExtraId = 0;
    ids.barFilterId = R.id.filterButtonBar;
    ids.barFilterExtraId = 0;
    ids.emptyViewId = R.id.emptyView;
    ids.normalStatusId = R.id.normalStatusText;
    ids.multiStatusId = R.id.multiStatusText;
    ids.filterStatusId = R.id.filterStatusText;
    ids.selectAllBoxId = R.id.selectAllBox;
    ids.searchBoxId = R.id.searchBox;
    ids.countLabelId = R.string.list_all_rec_count;
    ids.noSelectionMsgRes = R.string.list_no_items_selected;
    ids.deleteOneMsgId = R.string.list_delete_confirm_one;
    ids.deleteManyMsgId = R.string.list_delete_confirm_more;
    ids.deleteDoneMsgId = R.string.list_delete_result_one;
    ids.deleteErrorMsgRes = R.string.list_delete_result_more;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_clip, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.menu_filter:
        toggleFilter();
        break;
      case R.id.menu_advanced_search:
        Intent intent = new Intent(this, AdvancedSearchActivity.class);
        intent.putExtra(AdvancedSearchActivity.EXTRA_CALL_TYPE, getClipType());
        startActivityForResult(intent, REQUEST_SEARCH);
        break;
      case R.id.menu_multi_select:
        toggleMultiSelect();
        break;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onListItemSelected(ListView listView, View v, int position, long id) {
    super.onListItemSelected(listView, v, position, id);
    Cursor cursor = currentCursor();
    if (isMultiChoice() || cursor == null || !cursor.moveToPosition(position)) {
      return;
    }
    Intent intent = new Intent(this, OperationActivity.class);
    intent.putExtra(OperationActivity.EXTRA_CALL_TYPE, getClipType());
    intent.putExtra(OperationActivity.EXTRA_RECORD_NUMBER, position + 1);
    intent.putExtra(OperationActivity.EXTRA_POSITION, position);
    intent.putExtra(OperationActivity.EXTRA_PROMPT_RECORD,
        cursor.getInt(cursor.getColumnIndex("ProtectType")) == 1);
    startActivityForResult(intent, REQUEST_OPERATION);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (resultCode != Activity.RESULT_OK || data == null) {
      return;
    }
    if (requestCode == REQUEST_SEARCH) {
      applyQuery(ProviderContract.ClipTable.DEFAULT_PROJECTION,
          data.getStringExtra(AdvancedSearchActivity.RESULT_WHERE),
          data.getStringArrayExtra(AdvancedSearchActivity.RESULT_ARGS),
          data.getStringExtra(AdvancedSearchActivity.RESULT_SORT));
    } else if (requestCode == REQUEST_OPERATION) {
      int position = data.getIntExtra(OperationActivity.EXTRA_POSITION, -1);
      Cursor cursor = currentCursor();
      if (cursor != null && position >= 0 && cursor.moveToPosition(position)) {
        runOperation(data.getIntExtra(OperationActivity.EXTRA_RESULT, 0), position,
            new ClipFile(cursor));
      }
    }
  }

  private void runOperation(int action, int position, final ClipFile clip) {
    switch (action) {
      case OperationActivity.MENU_ACTION_PLAYBACK:
        startPlayback(clip.clipFileName);
        break;
      case OperationActivity.MENU_ACTION_DELETE:
        ArrayList<Integer> positions = new ArrayList<Integer>();
        positions.add(position);
        confirmDelete(positions);
        break;
      case OperationActivity.MENU_ACTION_RENAME:
        showInput(R.string.operation_rename, R.string.clip_contact_name, clip.contactName, clip, true);
        break;
      case OperationActivity.MENU_ACTION_NOTE:
        showInput(R.string.operation_note, R.string.clip_note, clip.clipNote, clip, false);
        break;
      case OperationActivity.MENU_ACTION_DETAILS:
        new DialogFragmentAlert().setTitleRes(R.string.operation_details)
            .setMessage(clip.buildDetailHtml(true)).show(getSupportFragmentManager(), "dlg");
        break;
      case OperationActivity.MENU_ACTION_MAKECALL:
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(clip.phoneNumber))));
        break;
      case OperationActivity.MENU_ACTION_SHARE:
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType(FileProvider.getMimeType(clip.clipFileName));
        share.putExtra(Intent.EXTRA_STREAM, FileProvider.toContentUri(clip.clipFileName));
        share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(share, getString(R.string.operation_share)));
        break;
      case OperationActivity.MENU_ACTION_PROTECT:
      case OperationActivity.MENU_ACTION_UNPROTECT:
        clip.protectType = (action == OperationActivity.MENU_ACTION_PROTECT ? 1 : 0);
        renameClip(clip, new ContentValues());
        break;
      case OperationActivity.MENU_ACTION_MULTIPLEMODE:
        toggleMultiSelect();
        break;
    }
  }

  /**
   * Gives the clip the file name its fields now call for, moves its note along and stores the
   * new name with the given values in its row.
   */
  private void renameClip(ClipFile clip, ContentValues values) {
    String oldName = clip.clipFileName;
    clip.generateFileName();
    if (!clip.clipFileName.equals(oldName)) {
      ClipFile.renameClipFile(oldName, clip.clipFileName);
      ClipFile.copyClipFile(oldName, clip.clipFileName);
    }
    values.put("ClipFileName", clip.clipFileName);
    values.put("ProtectType", clip.protectType);
    getCursorProvider().update(clip.clipId, values);
  }

  /**
   * One-field dialog for the contact name (rename) or the note. Empty text clears the name or
   * the note.
   */
  private void showInput(int titleRes, final int labelRes, final String text, final ClipFile clip,
      final boolean rename) {
    DialogFragmentCustom.ButtonCallback callback = new DialogFragmentCustom.ButtonCallback() {
      @Override
      public void onContentCreated(View view, ArrayList<Object> items) {
        lockOrientation(LOCK_ID);
        ((TextView) view.findViewById(R.id.label1)).setText(labelRes);
        EditText input = (EditText) view.findViewById(R.id.input1);
        input.setText(text);
        items.add(input);
      }

      @Override
      public void onButtonClick(int which, ArrayList<Object> items) {
        if (which == DialogFragmentCustom.BUTTON_POSITIVE) {
          String value = ((EditText) items.get(0)).getText().toString().trim();
          ContentValues values = new ContentValues();
          if (rename) {
            if (!value.equals(clip.contactName == null ? "" : clip.contactName)) {
              clip.contactName = value;
              values.put("ContactName", value);
              renameClip(clip, values);
            }
          } else {
            ClipFile.saveTranscript(clip.clipFileName, value);
            values.put("ClipNote", value);
            getCursorProvider().update(clip.clipId, values);
          }
        }
        unlockOrientation(LOCK_ID);
      }
    };
    new DialogFragmentCustom().setTitleRes(titleRes).setNegativeButtonShown(true)
        .setLayoutRes(R.layout.layout_clip_input).setButtonListener(callback)
        .show(getSupportFragmentManager(), "dlg");
  }

  private void startPlayback(String fileName) {
    stopPlayback();
    DocumentFile file = FileManager.getClipLocation().findFile(fileName);
    if (file == null) {
      new DialogFragmentAlert().setIconRes(DeviceInfo.getThemeResourceId(this, R.attr.icon_dialog_error))
          .setMessage(getString(R.string.msg_clip_not_found)).show(getSupportFragmentManager(), "dlg");
      return;
    }
    BBApplication.getPreferences().edit()
        .putLong(PREF_LAST_PLAYBACK, System.currentTimeMillis()).apply();
    try {
      player = new MediaPlayer();
      player.setDataSource(this, file.getUri());
      player.prepare();
      player.start();
    } catch (Exception e) {
      stopPlayback();
      return;
    }
    new DialogFragmentAlert().setTitleRes(R.string.operation_playback).setMessage(fileName)
        .setSingleButtonRes(R.string.general_stop)
        .setDismissListener(new DialogFragmentAlert.AlertDismissListener() {
          @Override
          public void onDismissed() {
            stopPlayback();
          }
        }).show(getSupportFragmentManager(), "dlg");
  }

  private void stopPlayback() {
    if (player != null) {
      try {
        player.release();
      } catch (Exception e) {
      }
      player = null;
    }
  }

  /**
   * The rows go through MaintenanceActivity's delete; their audio files and notes go here.
   */
  @Override
  protected void onRowDeleted(Cursor cursor) {
    String fileName = cursor.getString(cursor.getColumnIndex("ClipFileName"));
    ClipFile.deleteFileByName(fileName);
    ClipFile.deleteFileByName(ClipFile.toNoteFileName(fileName));
  }
}
