/*
 * Shows contacts in a multi-select list and, on Add, copies every phone number of each checked
 * contact into the rec-contact table, tagged with the list type taken from the launching intent,
 * then closes. The import runs as a chain of loader callbacks. startImport takes the cursor and
 * the checked positions and shows a progress dialog with orientation locked. importNext positions
 * on the next readable contact and restarts the loader for its numbers. onLoadFinished inserts the
 * rows and calls importNext until every position is used, then dismisses the progress dialog and
 * finishes.
 */
package com.zenrilin.recorder;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

public class ContactPickerActivity extends MaintenanceActivity {

	// UI references.
	private Button addButton;
	private Button cancelButton;
	private CheckBox selectAllBox;
	/**
	 * Read from the intent extra (default 0) and written to the RecContactType column of every
	 * imported row.
	 */
	private int listType;

	/**
	 * One handler serves Add, Cancel and the select-all box, dispatching on the view id.
	 */
	private class ButtonClickHandler implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.buttonAdd:
				contactLoader.startImport();

				break;
			case R.id.buttonCancel:
				finish();
				break;
			case R.id.checkBoxCheckAll:
				applySelectAll();
				break;
			}
		}
	}

	/**
	 * Its fields carry state across asynchronous callbacks: index points at the selected entry now
	 * loading. contactId and contactName are set before restartLoader, because onCreateLoader and
	 * onLoadFinished read them later.
	 */
	private class ContactImportLoader implements LoaderManager.LoaderCallbacks<Cursor> {
		private DataSource cursorSource;
		private Cursor contactCursor;
		private ArrayList<Integer> selectedPositions;
		private int index;
		private long contactId;
		private String contactName;
		/**
		 * Reused for every inserted row and cleared before each one.
		 */
		private ContentValues values = new ContentValues();

		public void startImport() {
			cursorSource = getCursorProvider();
			contactCursor = currentCursor();

			selectedPositions = getCheckedPositions();
			// With nothing checked, only a toast is shown; no progress dialog appears and the
			// orientation is not locked.
			if (selectedPositions.size() == 0) {
				Toast.makeText(ContactPickerActivity.this,
						R.string.list_no_items_selected, Toast.LENGTH_SHORT)
						.show();
			} else {
				lockOrientation(PROGRESS_DIALOG_ID);
				showProgressDialog(true, getString(R.string.general_wait), false,
						null);
				index = 0;
				importNext();
			}
		}

		public void importNext() {
			if (contactCursor == null)
				return;
			// Positions the cursor cannot move to are skipped. The loop breaks right after
			// starting a loader, so only one contact's numbers load at a time. For example,
			// positions [2, 9, 4] with 9 unreadable load 2, then skip 9 and load 4.
			while (index < selectedPositions.size()) {
				if (contactCursor
						.moveToPosition(selectedPositions.get(index))) {
					// Column 0 is read as the contact id and column 1 as the display name.
					contactId = contactCursor.getLong(0);
					contactName = contactCursor.getString(1);
					// restartLoader discards any earlier loader with this id and creates a new one
					// through onCreateLoader, so every contact gets a fresh query.
					getSupportLoaderManager().restartLoader(CONTACT_LOADER_ID,
							null, this);
					break;
				}

				++index;
			}
		}

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			// The cast holds because createCursorProvider returns a ContactsLoaderFactory.
			return ((ContactsLoaderFactory) cursorSource)
					.loadPhoneNumbers(contactId);
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			// An empty cursor fails the guard at once, so no row is inserted for that contact.
			cursor.moveToFirst();
			while (!cursor.isBeforeFirst() && !cursor.isAfterLast()) {
				values.clear();
				values.put("RecContactType", listType);
				// One row per number in column 0, each carrying the same contact name.
				values.put("TeleNumb", cursor.getString(0));
				values.put("ContactName", contactName);
				getContentResolver().insert(ProviderContract.RecContactTable.CONTENT_URI, values);
				cursor.moveToNext();
			}
			// index advances past the contact just imported before the next one is searched for.
			if (++index < selectedPositions.size()) {
				importNext();
			} else {
				dismissProgress();
				unlockOrientation(PROGRESS_DIALOG_ID);
				finish();
			}
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
		}
	};

	private static final int CONTACT_LOADER_ID = 1;

	private static final int PROGRESS_DIALOG_ID = 21;

	private ButtonClickHandler clickHandler = new ButtonClickHandler();

	private ContactImportLoader contactLoader = new ContactImportLoader();

	// //////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////
	// Android / Activity Lifecycle
	// //////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////
	@Override
	protected DataSource createCursorProvider() {
		return new ContactsLoaderFactory();
	}

	@Override
	protected void updateStatusText() {
		super.updateStatusText();
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context-menu choices go through the superclass's options-menu handling.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_contact_picker_activity);

		Intent intent = getIntent();
		// A missing extra gives list type 0.
		listType = intent.getIntExtra("com.zenrilin.recorder.reccontactactivity_listtype", 0);

		selectAllBox = (CheckBox) findViewById(R.id.checkBoxCheckAll);
		addButton = (Button) findViewById(R.id.buttonAdd);
		cancelButton = (Button) findViewById(R.id.buttonCancel);

		selectAllBox.setOnClickListener(clickHandler);
		addButton.setOnClickListener(clickHandler);
		cancelButton.setOnClickListener(clickHandler);

		// Give both buttons the same width, at least 70.
		ViewTreeObserver.OnGlobalLayoutListener l = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// A width of zero or less means the buttons are not yet measured. Returning when
				// both are already equal and at least 70 stops layout params from being set again
				// on every layout pass. For example, widths 60 and 90 widen only Add to 90, while
				// 50 and 40 set both to 70.
				int w1 = addButton.getMeasuredWidth();
				int w2 = cancelButton.getMeasuredWidth();
				if (w1 <= 0 || w2 <= 0)
					return;
				if (w1 == w2 && w1 >= 70 && w2 >= 70)
					return;
				int w = w1 > w2 ? w1 : w2;
				if (w < 70)
					w = 70;
				ViewGroup.LayoutParams params1 = addButton.getLayoutParams();
				ViewGroup.LayoutParams params2 = cancelButton.getLayoutParams();
				if (w1 < w) {
					params1.width = w;
					addButton.setLayoutParams(params1);
				}
				if (w2 < w) {
					params2.width = w;
					cancelButton.setLayoutParams(params2);
				}
			}
		};

		addButton.getViewTreeObserver().addOnGlobalLayoutListener(l);
		cancelButton.getViewTreeObserver().addOnGlobalLayoutListener(l);

		setCanExitSelection(false);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_contact_picker, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		// The filter is toggled here and the item is still passed to the superclass.
		if (id == R.id.menu_gen_filter) {
			toggleFilter();
		} 

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	// //////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////
	// Component / Controller Unique Logic
	// //////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////
	@Override
	protected void bindViews(ViewIds outIds) {
		// Maps this layout's view and string ids onto the fields the superclass reads to drive the
		// list, status bars, filter and delete messages.
		outIds.fragmentId = R.id.fragmentMaintenance;
		outIds.emptyTextId = R.id.layoutStatusBar_Transparent;

		outIds.barNormalId = R.id.layoutStatusBar_NoneChoice;
		outIds.barSelectionId = R.id.layoutStatusBar_MultipleChoice;
		outIds.barSelectionExtraId = 0;

		outIds.barFilterId = R.id.layoutStatusBar_Filter;
		outIds.barFilterExtraId = 0;

		outIds.emptyViewId = R.id.textDataInfo;
		outIds.normalStatusId = R.id.textStatusInfoNoneChoice;
		outIds.multiStatusId = R.id.textStatusInfoMultipleChoice;
		outIds.filterStatusId = R.id.textStatusInfoFilter;
		outIds.selectAllBoxId = R.id.checkBoxCheckAll;
		outIds.searchBoxId =  R.id.editStatusFilter;
		outIds.countLabelId = R.string.list_all_rec_count;
		outIds.noSelectionMsgRes = R.string.list_no_items_selected;
		outIds.deleteOneMsgId = R.string.list_delete_confirm_one;
		outIds.deleteManyMsgId = R.string.list_delete_confirm_more;
		outIds.deleteDoneMsgId = R.string.list_delete_result_one;
		outIds.deleteErrorMsgRes = R.string.list_delete_result_more;
	}

	@Override
	protected int getActionBarIconRes() {
		return DeviceInfo.getThemeResourceId(this,
				R.attr.img_action_settings);
	}

	@Override
	protected SimpleCursorAdapter createAdapter(Cursor cursor,
			boolean isOurData) {
		return new ContactPickerCursorAdapter(this,
				R.layout.layout_contact_picker_row, cursor, 0);
	}

	@Override
	public void onListReady() {
		super.onListReady();

		// Called once the list view exists, so the context menu registration and the selection
		// mode change apply to it.
		registerForContextMenu(getListView());
		toggleMultiSelect();
	}

	@Override
	public void onListItemSelected(ListView l, View v, int position, long id) {
		super.onListItemSelected(l, v, position, id);
	}
}
