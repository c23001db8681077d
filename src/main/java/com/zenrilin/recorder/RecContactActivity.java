/*
 * Shows a list of stored contacts and lets the user edit, add, pick or delete them, building on
 * MaintenanceActivity for the list, selection, filter and deletion handling. onCreate sends all
 * four controls to one ClickHandler and gives the pick and add buttons equal widths once layout is
 * done. Tapping a row outside multi-select opens a two-field dialog that updates that record
 * through getCursorProvider. The add button opens the same layout empty and inserts a row through
 * the content resolver. Subclasses supply restartAdvancedQuery, whose value tags new rows as
 * RecContactType and is passed to ContactPickerActivity.
 */
package com.zenrilin.recorder;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public abstract class RecContactActivity extends MaintenanceActivity {
  /**
   * Intent extra key under which the pick button passes the restartAdvancedQuery() value to
   * ContactPickerActivity.
   */
  public static final String EXTRA_LIST_TYPE = "com.zenrilin.recorder.reccontactactivity_listtype";
  /**
   * Passed to both lockOrientation and unlockOrientation, so the lock taken when a dialog opens
   * and its release use the same code.
   */
  private static final int DIALOG_REQUEST_CODE = 21;
  /**
   * One listener shared by the select-all box and the three buttons; its onClick chooses what to
   * do from the view id.
   */
  private ClickHandler clickHandler = new RecContactActivity.ClickHandler();
  private Button inputContactButton;
  private Button pickButton;
  private CheckBox selectAllBox;
  /**
   * Bound to the deleteButton view; a click deletes the checked rows.
   */
  private ImageButton actionButton;

  /**
   * Supplied by each subclass. The same int is sent to ContactPickerActivity as EXTRA_LIST_TYPE
   * and stored as RecContactType on rows added here.
   */
  protected abstract int restartAdvancedQuery();

  @Override
  protected void updateStatusText() {
    super.updateStatusText();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_reccontact);
    this.selectAllBox = (CheckBox) findViewById(R.id.selectAllBox);
    this.actionButton = (ImageButton) findViewById(R.id.deleteButton);
    this.pickButton = (Button) findViewById(R.id.pickButton);
    this.inputContactButton = (Button) findViewById(R.id.editButton);
    this.selectAllBox.setOnClickListener(this.clickHandler);
    this.actionButton.setOnClickListener(this.clickHandler);
    this.pickButton.setOnClickListener(this.clickHandler);
    this.inputContactButton.setOnClickListener(this.clickHandler);

    // give both buttons the same width, at least 70 pixels
    ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        int measuredWidth1 = RecContactActivity.this.pickButton.getMeasuredWidth();
        int measuredWidth2 = RecContactActivity.this.inputContactButton.getMeasuredWidth();
        // Measured widths read as 0 before the first measure pass, so nothing changes until both
        // buttons have been measured.
        if ((measuredWidth1 > 0) && (measuredWidth2 > 0)) {
          // Acts only if the widths differ or either one is under 70. Example: pick 60 and add 90
          // give n = 90, and only pick is widened; both at 50 give n = 70, and both are widened.
          if ((measuredWidth1 != measuredWidth2) || (measuredWidth1 < 70) || (measuredWidth2 < 70)) {
            int n = measuredWidth1 > measuredWidth2 ? measuredWidth1 : measuredWidth2;
            if (n < 70) {
              n = 70;
            }
            ViewGroup.LayoutParams pickParams = RecContactActivity.this.pickButton.getLayoutParams();
            ViewGroup.LayoutParams inputParams = RecContactActivity.this.inputContactButton.getLayoutParams();
            // Only a button narrower than n is resized. After the next layout both widths are
            // equal and at least 70, so the check above stops further changes even though the
            // listener stays registered.
            if (measuredWidth1 < n) {
              pickParams.width = n;
              RecContactActivity.this.pickButton.setLayoutParams(pickParams);
            }
            if (measuredWidth2 < n) {
              inputParams.width = n;
              RecContactActivity.this.inputContactButton.setLayoutParams(inputParams);
            }
          }
        }
      }
    };
    // Registered on both buttons' observers. Extra runs of the same listener change nothing once
    // both widths are equal and at least 70.
    this.pickButton.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    this.inputContactButton.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    // The pick button is disabled once, at creation, when contacts permission is not held; nothing
    // here enables it again later.
    if (!DeviceInfo.hasContactsPermission())
      this.pickButton.setEnabled(false);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_reccontact, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Filter and multi-select are toggled here, but every item, these two included, still goes on
    // to the base class through super.
    switch (item.getItemId()) {
      case R.id.menu_filter:
        toggleFilter();
        break;
      case R.id.menu_multi_select:
        toggleMultiSelect();
        break;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void bindViews(MaintenanceActivity.ViewIds ids) {
    // Maps this layout's views and strings onto the ids MaintenanceActivity needs for its bars,
    // status texts, search box and delete messages; zero is given for the two extra bar ids.
    ids.fragmentId = R.id.fragment;
    ids.emptyTextId = R.id.emptyList;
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
    ids.countLabelId = R.string.label_carried_total;
    ids.noSelectionMsgRes = R.string.msg_no_recs_checked_deletion;
    ids.deleteOneMsgId = R.string.msg_reccontact_delete_one;
    ids.deleteManyMsgId = R.string.msg_reccontact_delete_many;
    ids.deleteDoneMsgId = R.string.msg_reccontact_delete_done;
    ids.deleteErrorMsgRes = R.string.msg_reccontact_delete_all;
  }

  @Override
  protected int getActionBarIconRes() {
    return R.drawable.my_reccontact_off;
  }

  @Override
  protected SimpleCursorAdapter createAdapter(Cursor cursor, boolean showCheckBox) {
    // Flags 0 asks SimpleCursorAdapter for no content observer; showCheckBox is forwarded so each
    // new row view can show its check box.
    return new RecContactCursorAdapter(this, R.layout.reccontact_item, cursor, 0, showCheckBox);
  }

  @Override
  public void onListReady() {
    super.onListReady();
  }

  @Override
  public void onListItemSelected(ListView listView, View view, final int position, long id) {
    super.onListItemSelected(listView, view, position, id);
    // The scroll position is saved on every tap, even when the cursor is null or multi-select is
    // on.
    saveScrollPosition();
    final Cursor cursor = currentCursor();
    if (cursor == null)
      return;
    // A position outside the cursor makes moveToPosition return false, and the tap then does
    // nothing.
    if (cursor.moveToPosition(position)) {
      // In multi-select mode no editor opens; the tap is handled only by the base class call
      // above.
      if (isMultiChoice())
        return;
      // Number, name and row id are copied into final locals now, because the dialog callbacks run
      // later, when the cursor may have moved.
      final String originalNumber = cursor.getString(cursor.getColumnIndex("TeleNumb"));
      final String originalName = cursor.getString(cursor.getColumnIndex("ContactName"));
      final long recordId = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
      DialogFragmentCustom.ButtonCallback editCallback = new DialogFragmentCustom.ButtonCallback() {
        @Override
        public void onContentCreated(View contentView, ArrayList<Object> items) {
          // Orientation stays locked while the dialog is shown; onButtonClick releases it with the
          // same code.
          RecContactActivity.this.lockOrientation(DIALOG_REQUEST_CODE);
          TextView label = (TextView) contentView.findViewById(R.id.label1);
          label.setText(R.string.label_contact_number);
          EditText numberInput = (EditText) contentView.findViewById(R.id.input1);
          numberInput.setText(originalNumber);
          label = (TextView) contentView.findViewById(R.id.label2);
          label.setText(R.string.label_contact_name);
          EditText nameInput = (EditText) contentView.findViewById(R.id.input2);
          nameInput.setText(originalName);
          numberInput.requestFocus();
          // Order matters: onButtonClick reads items index 0 as the number and index 1 as the
          // name.
          items.add(numberInput);
          items.add(nameInput);
        }

        @Override
        public void onButtonClick(int whichButton, ArrayList<Object> items) {
          // Any button other than the positive one only releases the orientation lock.
          if (whichButton == DialogFragmentCustom.BUTTON_POSITIVE) {
            String number = ((EditText) items.get(0)).getText().toString().trim();
            String name = ((EditText) items.get(1)).getText().toString().trim();
            // An empty number after trimming shows an error alert and saves nothing; an empty name
            // is allowed.
            if (number.length() == 0) {
              new DialogFragmentAlert().setTwoButtons(false).setIconRes(R.drawable.dialog_alert).setMessage(RecContactActivity.this.getString(R.string.msg_error_contact_number_invalid)).show(RecContactActivity.this.getSupportFragmentManager(), "dlg");
            } else if ((!number.equals(originalNumber)) || (!name.equals(originalName))) {
              ContentValues values = new ContentValues();
              values.put("TeleNumb", number);
              values.put("ContactName", name);
              // The update goes through the base class's cursor provider, keyed by the row's _ID.
              RecContactActivity.this.getCursorProvider().update(recordId, values);
            }
          }
          // Runs on every button click, so the lock taken in onContentCreated is released
          // whichever button is pressed.
          RecContactActivity.this.unlockOrientation(DIALOG_REQUEST_CODE);
        }
      };
      // The negative button is shown; dialog_input2 supplies the label1/input1 and label2/input2
      // views used by the callback.
      new DialogFragmentCustom().setTitleRes(R.string.label_edit_contact).setNegativeButtonShown(true).setLayoutRes(R.layout.dialog_input2).setButtonListener(editCallback).show(getSupportFragmentManager(), "dlg");
      return;
    }
  }

  private void noOp() {
  }

  private class ClickHandler implements View.OnClickListener {
    ClickHandler() {
    }

    @Override
    public void onClick(View view) {
      // Ids not listed below fall through the switch, and nothing happens.
      int id = view.getId();
      switch (id) {
        case R.id.selectAllBox:
          applySelectAll();
          break;
        case R.id.pickButton:
          RecContactActivity.this.resetScroll(true);
          // The picker is started without waiting for a result, carrying the subclass's list type.
          Intent intent = new Intent(RecContactActivity.this, ContactPickerActivity.class);
          intent.putExtra(EXTRA_LIST_TYPE, restartAdvancedQuery());
          startActivity(intent);
          break;
        case R.id.editButton:
          RecContactActivity.this.resetScroll(false);
          final DialogFragmentCustom.ButtonCallback addCallback = new DialogFragmentCustom.ButtonCallback() {
            @Override
            public void onContentCreated(View contentView, ArrayList<Object> items) {
              RecContactActivity.this.lockOrientation(DIALOG_REQUEST_CODE);
              TextView label = (TextView) contentView.findViewById(R.id.label1);
              label.setText(R.string.label_contact_number);
              EditText numberInput = (EditText) contentView.findViewById(R.id.input1);
              label = (TextView) contentView.findViewById(R.id.label2);
              label.setText(R.string.label_contact_name);
              EditText nameInput = (EditText) contentView.findViewById(R.id.input2);
              numberInput.requestFocus();
              items.add(numberInput);
              items.add(nameInput);
            }

            @Override
            public void onButtonClick(int whichButton, ArrayList<Object> items) {
              if (whichButton == DialogFragmentCustom.BUTTON_POSITIVE) {
                String number = ((EditText) items.get(0)).getText().toString().trim();
                String name = ((EditText) items.get(1)).getText().toString().trim();
                // An empty number after trimming shows the error alert and inserts nothing.
                if (number.length() == 0) {
                  new DialogFragmentAlert().setTwoButtons(false).setIconRes(R.drawable.dialog_alert).setMessage(RecContactActivity.this.getString(R.string.msg_error_contact_number_invalid)).show(RecContactActivity.this.getSupportFragmentManager(), "dlg");
                } else if ((!number.equals("1122334455")) || (!name.equals("5544332211"))) {
                  ContentValues values = new ContentValues();
                  values.put("RecContactType", Integer.valueOf(restartAdvancedQuery()));
                  values.put("TeleNumb", number);
                  values.put("ContactName", name);
                  // Inserts through the content resolver into the RecContactTable URI rather than
                  // through the cursor provider used for edits.
                  Uri uri = RecContactActivity.this.getContentResolver().insert(ProviderContract.RecContactTable.CONTENT_URI, values);
                  // A null Uri from insert skips the id step.
                  if (uri != null) {
                    List<String> pathSegments = uri.getPathSegments();
                    // The new row id is parsed from path segment index 1; a path whose second
                    // segment is 42 gives id 42.
                    String idSegment = pathSegments.get(1);
                    values.put(BaseColumns._ID, Long.valueOf(Long.parseLong(idSegment)));
                  }
                } else {
                  // reserved number/name pair: nothing is inserted
                  RecContactActivity.this.noOp();
                }
              }
              RecContactActivity.this.unlockOrientation(DIALOG_REQUEST_CODE);
            }
          };
          new DialogFragmentCustom().setTitleRes(R.string.title_add_contact).setNegativeButtonShown(true).setLayoutRes(R.layout.dialog_input2).setButtonListener(addCallback).show(RecContactActivity.this.getSupportFragmentManager(), "dlg");
          break;
        case R.id.deleteButton:
          // Deletion is done by the base class's deleteCheckedItems.
          deleteCheckedItems();
          break;
      }
    }
  }
}
