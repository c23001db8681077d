package com.zenrilin.recorder;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Base for list screens driven by one cursor loader. Subclasses supply the view ids, the data
 * source and the row adapter. The list has three modes, each with its own bar: normal,
 * multi-select and filter. Filter wins over multi-select when both apply.
 */
public abstract class MaintenanceActivity extends ActionBarActivity
    implements BBListFragment.FragmentListener {

  private static final int PROGRESS_ID = 11;

  private static final int QTYPE_TEXT = 1;
  private static final int FILTER_QTYPE = 2;
  private static final String QTYPE_KEY = "qtype";
  private static final int LOADER_ID = 0;

  /**
   * Subclasses fill these in bindViews. A zero stub id means that bar has no ViewStub to inflate.
   */
  protected static class ViewIds {
    int fragmentId;
    int emptyTextId;
    int barNormalId;
    int barSelectionId;
    int barSelectionExtraId;
    int barFilterId;
    int barFilterExtraId;
    int emptyViewId;
    int normalStatusId;
    int multiStatusId;
    int filterStatusId;
    int selectAllBoxId;
    int searchBoxId;
    int countLabelId;
    int noSelectionMsgRes;
    int deleteOneMsgId;
    int deleteManyMsgId;
    int deleteDoneMsgId;
    int deleteErrorMsgRes;
  }

  private ViewIds ids = new ViewIds();
  private ListFragment listFragment;
  private ListView listView;
  private TextView emptyView;
  private DataSource cursorProvider = null;
  private EditText searchBox = null;

  private boolean filterEnabled = false;
  private String searchText = "";
  private boolean canExitSelection = true;
  private String[] queryProjection = null;
  private String queryWhere = null;
  private String[] queryArgs = null;
  private String querySort = null;

  private boolean restored = false;
  private boolean pendingRestore = false;
  private int savedPosition = 0;
  private int savedOffset = 0;
  private boolean keepPosition = false;
  private boolean multiSelect = false;
  private ArrayList<Integer> checkedPositions = new ArrayList<Integer>();
  private CursorLoaderCallbacks loaderCallbacks =
      new CursorLoaderCallbacks();
  private DeleteTask deleteTask = null;
  private ArrayList<Integer> deleteQueue = new ArrayList<Integer>();

  protected abstract void bindViews(ViewIds ids);
  protected abstract DataSource createCursorProvider();
  protected abstract SimpleCursorAdapter createAdapter(
      Cursor cursor, boolean multiSelect);

  private class FilterWatcher implements TextWatcher {
    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(
        CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(
        CharSequence s, int start, int before, int count) {
      // Only a real change of text restarts the loader, so setting the same text again does not
      // reload.
      String newQuery = s.toString();
      if (!searchText.equals(newQuery)) {
        searchText = newQuery;
        // A new search result starts at the top, so the saved scroll is cleared before reloading.
        resetScroll(false);
        restartSearchLoader();
      }
    }
  }

  /**
   * Runs the stored projection/where/args/sort query instead of the text search.
   */
  private void restartAdvancedQuery() {
    DeviceInfo.logDashLine();
    showLoading2();
    // searchText is cleared before setText so the watcher sees no change. Otherwise it would start
    // a text search that replaces this query.
    searchText = "";
    if (searchBox != null) {
      searchBox.setText("");
    }
    if (filterEnabled) {
      toggleFilter();
    }
    // The qtype in the bundle tells onCreateLoader which source call to make. Reusing LOADER_ID
    // replaces a load that is still running.
    Bundle bundle = new Bundle();
    bundle.putInt(QTYPE_KEY, FILTER_QTYPE);
    getSupportLoaderManager().restartLoader(
        LOADER_ID, bundle, loaderCallbacks);
    DeviceInfo.logDoubleLine();
  }

  protected void restartSearchLoader() {
    DeviceInfo.logDashLine();
    showLoading2();
    // With the stored query dropped, reloadLastQuery picks the text search from now on, for
    // example after a restore.
    queryProjection = null;
    queryWhere = null;
    queryArgs = null;
    querySort = null;
    Bundle bundle = new Bundle();
    bundle.putInt(QTYPE_KEY, QTYPE_TEXT);
    getSupportLoaderManager().restartLoader(
        LOADER_ID, bundle, loaderCallbacks);
    DeviceInfo.logDoubleLine();
  }

  /**
   * This only flips the flag and redraws the bars. It does not reload, and searchText is kept.
   */
  protected void toggleFilter() {
    filterEnabled = !filterEnabled;
    updateStatusText();
  }

  protected void toggleMultiSelect() {
    DeviceInfo.logDashLine();
    // The scroll is captured before the adapter is rebuilt, because applyCursor scrolls back to
    // savedPosition.
    saveScrollPosition();
    if (isMultiChoice()) {
      listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
    } else {
      listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
      CheckBox checkAllBox = (CheckBox)findViewById(ids.selectAllBoxId);
      if (checkAllBox != null) {
        checkAllBox.setChecked(false);
      }
    }
    // Entering or leaving selection always leaves filter mode.
    filterEnabled = false;
    // The adapter is recreated because createAdapter takes the multi-select flag.
    reapplyCursor();
    DeviceInfo.logDoubleLine();
  }

  /**
   * The stored query runs only when both the projection and the where clause are non-empty.
   * Otherwise the text search runs with the current searchText.
   */
  protected void reloadLastQuery() {
    if (queryProjection != null && queryProjection.length > 0 &&
        queryWhere != null && queryWhere.length() > 0) {
      restartAdvancedQuery();
    } else {
      restartSearchLoader();
    }
  }

  /**
   * Shows exactly one bar: filter if enabled, else selection if multi-choice, else normal. The
   * empty view is shown only when the list has no rows.
   */
  protected void updateStatusText() {
    DeviceInfo.logDashLine();

    if (listView.getCount() == 0) {
      showEmptyMessage();
    } else {
      hideEmptyView();
    }

    if (searchBox != null) {
      // The search box stays hidden unless filter mode makes it visible below.
      searchBox.setVisibility(View.INVISIBLE);
    }

    int total = cursorProvider.getCount();
    int count = listView.getCount();
    String text = buildStatusText(
        filterEnabled, isMultiChoice(), total, count);

    TextView textView = null;
    if (filterEnabled) {
      hideView(ids.barNormalId);
      hideView(ids.barSelectionId);
      setVisibleOrInflate(ids.barFilterId, ids.barFilterExtraId);
      textView = (TextView)findViewById(ids.filterStatusId);
      // The box is looked up lazily because it may exist only after its bar's stub has been
      // inflated. The watcher is attached only once.
      if (searchBox == null) {
        searchBox = (EditText)findViewById(ids.searchBoxId);
        searchBox.addTextChangedListener(new FilterWatcher());
      }
      searchBox.setVisibility(View.VISIBLE);
      searchBox.requestFocus();
    } else if (isMultiChoice()) {
      hideView(ids.barNormalId);
      hideView(ids.barFilterId);
      setVisibleOrInflate(ids.barSelectionId, ids.barSelectionExtraId);
      textView = (TextView)findViewById(ids.multiStatusId);
    } else {
      hideView(ids.barFilterId);
      hideView(ids.barSelectionId);
      setVisibleOrInflate(ids.barNormalId, 0);
      textView = (TextView)findViewById(ids.normalStatusId);
    }
    if (textView != null) {
      textView.setText(text);
    }

    DeviceInfo.logDoubleLine();
  }

  @Override
  public void onListItemSelected(
      ListView listView, View v, int position, long id) {
  }

  protected void deleteCheckedItems() {
    refreshCheckedPositions();
    confirmDelete(checkedPositions);
  }

  protected Cursor currentCursor() {
    SimpleCursorAdapter adapter =
        (SimpleCursorAdapter)listView.getAdapter();
    return (adapter == null ? null : adapter.getCursor());
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    DeviceInfo.logDashLine();
    super.onCreate(savedInstanceState);
    // Set on every create, including after rotation, so the next onResume reloads.
    pendingRestore = true;
    // Picks up a delete still running from the previous instance, so confirmDelete will not start
    // a second one.
    deleteTask = (DeleteTask)getLastCustomNonConfigurationInstance();
    DeviceInfo.logDoubleLine();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent key) {
    boolean handled = false;
    // Back leaves filter mode first, then selection mode unless setCanExitSelection(false) was
    // called. Only after that does it fall through to the default handling.
    if (key.getAction() == KeyEvent.ACTION_DOWN &&
        keyCode == KeyEvent.KEYCODE_BACK) {
      if (filterEnabled) {
        toggleFilter();
        handled = true;
      } else if (isMultiChoice() && canExitSelection) {
        toggleMultiSelect();
        handled = true;
      }
    }
    if (handled == true) {
      return true;
    }
    return super.onKeyDown(keyCode, key);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    DeviceInfo.logDashLine();
    super.onRestoreInstanceState(savedInstanceState);
    restored = true;
    // These keys must match the ones written in onSaveInstanceState.
    savedPosition = savedInstanceState.getInt("pos");
    savedOffset = savedInstanceState.getInt("off");
    multiSelect = savedInstanceState.getBoolean("mul");
    checkedPositions = savedInstanceState.getIntegerArrayList("arr");
    filterEnabled = savedInstanceState.getBoolean("flt");
    queryProjection = savedInstanceState.getStringArray("GenQryPrj");
    queryWhere = savedInstanceState.getString("GenQryWhr");
    queryArgs = savedInstanceState.getStringArray("GenQryArg");
    querySort = savedInstanceState.getString("GenQrySrt");
    DeviceInfo.logDoubleLine();
  }

  @Override
  protected void onResume() {
    DeviceInfo.logDashLine();
    super.onResume();
    // Reloads only on the first resume after onCreate. applyCursor also clears the flag.
    if (pendingRestore) {
      reloadLastQuery();
    }
    pendingRestore = false;
    keepPosition = false;
    DeviceInfo.logDoubleLine();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // The next instance receives this in onCreate.
    return deleteTask;
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    DeviceInfo.logDashLine();
    super.onSaveInstanceState(outState);
    // Snapshot of the live list. applyCursor re-applies it once the reloaded cursor arrives.
    multiSelect = isMultiChoice();
    saveScrollPosition();
    refreshCheckedPositions();
    outState.putInt("pos", savedPosition);
    outState.putInt("off", savedOffset);
    outState.putBoolean("mul", multiSelect);
    outState.putIntegerArrayList("arr", checkedPositions);
    outState.putBoolean("flt", filterEnabled);
    outState.putStringArray("GenQryPrj", queryProjection);
    outState.putString("GenQryWhr", queryWhere);
    outState.putStringArray("GenQryArg", queryArgs);
    outState.putString("GenQrySrt", querySort);
    DeviceInfo.logDoubleLine();
  }

  protected ListView getListView() {
    return listView;
  }

  protected ArrayList<Integer> getCheckedPositions() {
    refreshCheckedPositions();
    return checkedPositions;
  }

  protected DataSource getCursorProvider() {
    return cursorProvider;
  }

  protected void hideEmptyView() {
    emptyView.setVisibility(View.GONE);
  }

  protected boolean isMultiChoice() {
    return (listView != null &&
        listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE);
  }

  /**
   * When keepPosition is set, the values from resetScroll are kept instead of reading the list.
   * The offset is the top of the first visible row: row 5 scrolled 30px up gives position 5,
   * offset -30.
   */
  protected void saveScrollPosition() {
    if (!keepPosition) {
      View v = listView.getChildAt(0);
      savedPosition = listView.getFirstVisiblePosition();
      savedOffset = (v == null ? 0 : v.getTop());
    }
  }

  /**
   * Unchecked items can remain in the sparse array with false, so only true values are kept.
   */
  protected void refreshCheckedPositions() {
    checkedPositions.clear();
    SparseBooleanArray array =
        listView.getCheckedItemPositions();
    if (array != null) {
      for (int i = 0; i < array.size(); i++) {
        if (array.valueAt(i)) {
          int position = array.keyAt(i);
          checkedPositions.add(position);
        }
      }
    }
  }

  /**
   * Sets every row to the state of the select-all box. Does nothing outside multi-choice mode.
   */
  protected void applySelectAll() {
    if (isMultiChoice()) {
      CheckBox checkAllBox = (CheckBox)findViewById(ids.selectAllBoxId);
      if (checkAllBox != null) {
        boolean checked = checkAllBox.isChecked();
        for (int i = 0; i < listView.getCount(); i++) {
          listView.setItemChecked(i, checked);
        }
      }
    }
  }

  /**
   * Rebuilds the adapter over the same cursor without querying again. With no adapter yet, only
   * the bars are refreshed.
   */
  protected void reapplyCursor() {
    SimpleCursorAdapter adapter =
        (SimpleCursorAdapter)listView.getAdapter();
    if (adapter != null) {
      applyCursor(adapter.getCursor());
    } else {
      updateStatusText();
    }
  }

  protected void showEmptyMessage() {
    emptyView.setText(getString(R.string.list_no_data));
    emptyView.setVisibility(View.VISIBLE);
  }

  /**
   * Shows the list area with placeholder text while the loader runs.
   */
  protected void showLoading2() {
    listFragment.setListShown(true);
    emptyView.setText("......");
    emptyView.setVisibility(View.VISIBLE);
  }

  protected void setCanExitSelection(boolean canExit) {
    canExitSelection = canExit;
  }

  /**
   * A stub inflates only once and then leaves the layout, so a later findViewById(stubId) returns
   * null.
   */
  protected void setVisibleOrInflate(int id, int stubId) {
    View view = findViewById(id);
    if (view == null && stubId != 0) {
      ViewStub viewStub = (ViewStub)findViewById(stubId);
      if (viewStub != null) {
        view = viewStub.inflate();
      }
    }
    if (view != null && view.getVisibility() != View.VISIBLE) {
      view.setVisibility(View.VISIBLE);
    }
  }

  protected boolean isFilterEnabled() {
    return filterEnabled;
  }

  protected View findOrInflateView(int id, int stubId) {
    View view = findViewById(id);
    if (view == null && stubId != 0) {
      ViewStub viewStub = ((ViewStub)findViewById(stubId));
      if (viewStub != null) {
        view = viewStub.inflate();
      }
    }
    return view;
  }

  /**
   * Views and the data source are set up only here, so anything using listView, emptyView or
   * cursorProvider must run after this.
   */
  @Override
  public void onListReady() {
    DeviceInfo.logDashLine();

    bindViews(ids);
    cursorProvider = createCursorProvider();

    Fragment fragment =
        getSupportFragmentManager().findFragmentById(ids.fragmentId);
    listFragment = (ListFragment)fragment;
    listView =
      (ListView)(listFragment.getView().findViewById(android.R.id.list));

    listView.setItemsCanFocus(false);
    listView.setVerticalScrollBarEnabled(false);
    emptyView = (TextView)findViewById(ids.emptyViewId);

    DeviceInfo.logDoubleLine();
  }

  protected void applyCursor(Cursor cursor) {
    DeviceInfo.logDashLine();

    // The choice mode is set before createAdapter so the new adapter shows check boxes.
    if (restored && multiSelect) {
      listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    }

    SimpleCursorAdapter adapter =
        createAdapter(cursor, isMultiChoice());
    listFragment.setListAdapter(adapter);

    // Restored checks beyond the new row count are skipped, since the data may have changed.
    if (restored) {
      for (int i = 0; i < checkedPositions.size(); i++) {
        int position = checkedPositions.get(i);
        if (position < listView.getCount()) {
          listView.setItemChecked(position, true);
        }
      }
    }
    // Restore state applies to one load only.
    restored = false;
    pendingRestore = false;

    // Position 0 is already the top. Positions past the end are ignored.
    if (savedPosition > 0 && savedPosition < listView.getCount()) {
      listView.setSelectionFromTop(savedPosition, savedOffset);
    }
    keepPosition = false;

    updateStatusText();

    DeviceInfo.logDoubleLine();
  }

  protected void hideView(int id) {
    View view = findViewById(id);
    if (view != null && view.getVisibility() != View.GONE) {
      view.setVisibility(View.GONE);
    }
  }

  /**
   * Gives "label: 42" when all rows are shown outside filter mode. Otherwise it gives total first
   * and shown rows second, for example "42 / 7".
   */
  protected String buildStatusText(
      boolean filterMode, boolean selectMode, int total, int count) {
    StringBuilder builder = new StringBuilder(50);
    if (!filterMode && total == count) {
      builder.append(getResources().getString(ids.countLabelId));
      builder.append(": ");
      builder.append(total);
    } else {
      builder.append(total);
      builder.append(" / ");
      builder.append(count);
    }
    return builder.toString();
  }

  /**
   * Passing true makes the next saveScrollPosition keep these zeros.
   */
  protected void resetScroll(boolean _keepPosition) {
    savedPosition = 0;
    savedOffset = 0;
    keepPosition = _keepPosition;
  }

  /**
   * An empty selection only shows a toast. Confirming while a delete is still running does
   * nothing.
   */
  protected void confirmDelete(final ArrayList<Integer> positions) {
    int count = positions.size();
    if (count == 0) {
      Toast.makeText(this, ids.noSelectionMsgRes,
          Toast.LENGTH_SHORT).show();
    } else {
      DialogFragmentAlert.AlertButtonListener listener =
          new DialogFragmentAlert.AlertButtonListener() {
        @Override
        public void onButtonClick(int which) {
          if (which == DialogInterface.BUTTON_POSITIVE) {
            if (deleteTask == null ||
                deleteTask.getStatus() == AsyncTask.Status.FINISHED) {
              deleteQueue = new ArrayList<Integer>(positions);
              deleteTask = new DeleteTask();
              deleteTask.execute();
            }
          }
        }
      };

      String message = null;
      // A single delete keeps the place in the list, while a multi delete returns to the top.
      if (count == 1) {
        message = getString(ids.deleteOneMsgId);
        saveScrollPosition();
      } else {
        message = String.format(
            getString(ids.deleteManyMsgId), count);
        resetScroll(false);
      }

      new DialogFragmentAlert()
        .setTwoButtons(true)
        .setMessage(message)
        .setButtonListener(listener)
        .show(getSupportFragmentManager(), "dlg");
    }
  }

  /**
   * Called on the delete thread for each row removed, with the cursor still on that row.
   */
  protected void onRowDeleted(Cursor cursor) {
  }

  /**
   * Rows must carry an _id column.
   */
  protected long getIdFromCursor(Cursor cursor) {
    int index = cursor.getColumnIndex("_id");
    return cursor.getLong(index);
  }

  protected void applyQuery(String[] projection, String where,
      String[] args, String sort) {
    queryProjection = projection;
    queryWhere = where;
    queryArgs = args;
    querySort = sort;
    restartAdvancedQuery();
  }

  private class CursorLoaderCallbacks
      implements LoaderManager.LoaderCallbacks<Cursor> {
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
      // The select-all box is cleared on each fresh load but kept while a saved state is restored.
      // An empty result always clears it.
      CheckBox checkAllBox = (CheckBox)findViewById(ids.selectAllBoxId);
      if (!restored && checkAllBox != null) {
        checkAllBox.setChecked(false);
      }

      // A null cursor leaves the current list in place.
      if (cursor != null) {
        if (cursor.getCount() == 0 && checkAllBox != null) {
          checkAllBox.setChecked(false);
        }
        applyCursor(cursor);
      }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
      Loader<Cursor> loader = null;
      // Without args no loader is created.
      if (args != null) {
        int type = args.getInt(QTYPE_KEY);
        if (type == QTYPE_TEXT) {
          loader = cursorProvider.createFilterLoader(searchText);
        } else {
          loader = cursorProvider.createLoader(queryProjection,
              queryWhere, queryArgs, querySort);
        }
      }
      return loader;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
  }

  /**
   * Deletes the rows at the deleteQueue positions of the adapter's current cursor. A cancellable
   * progress dialog is shown and orientation is locked meanwhile.
   */
  private class DeleteTask extends AsyncTask<String, Integer, Integer> {
    private volatile boolean cancelled;

    @Override
    protected void onPreExecute() {
      DialogInterface.OnCancelListener cancelListener =
          new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          cancelled = true;
        }
      };

      cancelled = false;
      // The lock and the unlock in onPostExecute use the same PROGRESS_ID.
      lockOrientation(PROGRESS_ID);
      showProgressDialog(false, null, false, cancelListener);

      // Off for the whole batch, then on again in onPostExecute.
      cursorProvider.setOption(false);
    }

    @Override
    protected Integer doInBackground(String... strings) {
      int deleted = 0;
      Cursor cursor = currentCursor();
      for (int i = 0; i < deleteQueue.size(); i++) {
        // Cancelling stops before the next row. Rows already deleted stay deleted.
        if (cancelled) {
          break;
        }
        updateProgress(deleteQueue.size(), i);
        if (cursor.isClosed()) {
          break;
        }
        if (cursor.moveToPosition(deleteQueue.get(i))) {
          long id = getIdFromCursor(cursor);
          // Ids of zero or less are skipped, and results of zero or less are not counted.
          if (id > 0) {
            int result = cursorProvider.delete(id);
            if (result > 0) {
              deleted += result;
              onRowDeleted(cursor);
            }
          }
        }
      }
      return deleted;
    }

    @Override
    protected void onPostExecute(Integer result) {
      CheckBox checkAllBox = (CheckBox)findViewById(ids.selectAllBoxId);
      if (checkAllBox != null) {
        checkAllBox.setChecked(false);
      }
      cursorProvider.setOption(true);
      cursorProvider.refresh();

      dismissProgress();
      unlockOrientation(PROGRESS_ID);

      int deleted = result.intValue();
      // Only exactly one deletion shows the done message. Any other count, including zero, is
      // formatted into the other message.
      if (deleted == 1) {
        // The application context is used, so the toast does not depend on this activity instance.
        Toast.makeText(BBApplication.getAppContext(),
            ids.deleteDoneMsgId, Toast.LENGTH_LONG).show();
      } else {
        String text = String.format(
              getString(ids.deleteErrorMsgRes), deleted);
        Toast.makeText(BBApplication.getAppContext(),
            text, Toast.LENGTH_LONG).show();
      }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
    }
  }
}
