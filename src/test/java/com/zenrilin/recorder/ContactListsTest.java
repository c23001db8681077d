package com.zenrilin.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Include, exclude and protect lists, and the contact picker that fills them.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactListsTest {

  /** Address book: contacts with their numbers, as the platform's contacts provider answers. */
  public static class AddressBook extends QueryOnlyProvider {
    static final String[][] CONTACTS = {{"1", "Alice", "111", "112"}, {"2", "Bob", "222"},
        {"3", "Carol"}};

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
      if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
        MatrixCursor c = new MatrixCursor(projection);
        for (String[] contact : CONTACTS) {
          for (int i = 2; i < contact.length; i++) {
            if (contact[0].equals(args[0])) {
              c.addRow(new Object[] {contact[i]});
            }
          }
        }
        return c;
      }
      MatrixCursor c = new MatrixCursor(projection);
      for (String[] contact : CONTACTS) {
        boolean nameOk = args == null || contact[1].contains(args[0].replace("%", ""));
        if (contact.length > 2 && nameOk) {
          c.addRow(new Object[] {Long.parseLong(contact[0]), contact[1]});
        }
      }
      return c;
    }
  }

  @Before
  public void setUp() {
    Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
  }

  static void waitFor(Callable<Boolean> done) throws Exception {
    for (int i = 0; i < 400; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      if (done.call()) {
        return;
      }
      Thread.sleep(10);
    }
    throw new AssertionError("timed out");
  }

  static void waitForRows(final MaintenanceActivity activity, final int rows) throws Exception {
    waitFor(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        ListView list = activity.getListView();
        return list != null && list.getAdapter() != null && list.getCount() == rows;
      }
    });
  }

  /** Fills the open dialog's fields in order and presses its positive button. */
  static void answerDialog(String... values) {
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    int[] ids = {R.id.input1, R.id.input2};
    for (int i = 0; i < values.length; i++) {
      ((EditText) dialog.findViewById(ids[i])).setText(values[i]);
    }
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private List<String> numbers(int type) {
    Cursor c = BBApplication.getAppContext().getContentResolver().query(
        ProviderContract.RecContactTable.CONTENT_URI, null, "RecContactType=?",
        new String[] {String.valueOf(type)}, "TeleNumb");
    List<String> out = new ArrayList<String>();
    while (c.moveToNext()) {
      out.add(c.getString(c.getColumnIndex("TeleNumb")) + "/"
          + c.getString(c.getColumnIndex("ContactName")));
    }
    c.close();
    return out;
  }

  private void insert(int type, String number) {
    ContentValues v = new ContentValues();
    v.put("RecContactType", type);
    v.put("TeleNumb", number);
    v.put("ContactName", "n" + number);
    BBApplication.getAppContext().getContentResolver().insert(
        ProviderContract.RecContactTable.CONTENT_URI, v);
  }

  @Test
  public void includeListAddsEditsAndRefusesBadNumbers() throws Exception {
    IncludeActivity activity = Robolectric.buildActivity(IncludeActivity.class).setup().get();
    waitForRows(activity, 0);

    activity.findViewById(R.id.editButton).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    answerDialog("5551234", "Dan");
    waitForRows(activity, 1);
    assertEquals("[5551234/Dan]", numbers(0).toString());

    // An empty number is refused with an alert and nothing is stored.
    activity.findViewById(R.id.editButton).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    answerDialog("  ", "Nobody");
    AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(activity.getString(R.string.msg_error_contact_number_invalid),
        shadowOf(alert).getMessage().toString());
    // The same number twice is stored once.
    activity.findViewById(R.id.editButton).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    answerDialog("5551234", "Again");
    assertEquals("[5551234/Dan]", numbers(0).toString());

    // A tap edits the row.
    ListView list = activity.getListView();
    list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
    shadowOf(Looper.getMainLooper()).idle();
    answerDialog("5559999", "Dana");
    waitFor(() -> numbers(0).toString().equals("[5559999/Dana]"));
  }

  @Test
  public void listsHoldOnlyTheirTypeAndFilterAndDeleteSeveral() throws Exception {
    insert(0, "100");
    insert(1, "200");
    insert(1, "201");
    insert(1, "300");
    insert(2, "400");
    ExcludeActivity activity = Robolectric.buildActivity(ExcludeActivity.class).setup().get();
    waitForRows(activity, 3);

    shadowOf(activity).clickMenuItem(R.id.menu_filter);
    ((EditText) activity.findViewById(R.id.searchBox)).setText("20");
    waitForRows(activity, 2);
    shadowOf(activity).clickMenuItem(R.id.menu_filter);

    shadowOf(activity).clickMenuItem(R.id.menu_multi_select);
    ListView list = activity.getListView();
    assertEquals(ListView.CHOICE_MODE_MULTIPLE, list.getChoiceMode());
    list.setItemChecked(0, true);
    list.setItemChecked(1, true);
    activity.findViewById(R.id.deleteButton).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    waitFor(() -> numbers(1).size() == 1);
    assertEquals(activity.getString(R.string.msg_reccontact_delete_all).replace("%d", "2"),
        ShadowToast.getTextOfLatestToast());
    assertEquals(1, numbers(0).size());
    assertEquals(1, numbers(2).size());

    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
    DeviceInfo.refreshPermissionStatus(true);
    ProtectActivity protect = Robolectric.buildActivity(ProtectActivity.class).setup().get();
    waitForRows(protect, 1);
    protect.findViewById(R.id.pickButton).performClick();
    Intent picker = shadowOf(protect).getNextStartedActivity();
    assertEquals(ContactPickerActivity.class.getName(), picker.getComponent().getClassName());
    assertEquals(2, picker.getIntExtra(RecContactActivity.EXTRA_LIST_TYPE, -1));
  }

  @Test
  public void pickerAddsTheNumbersOfCheckedContacts() throws Exception {
    Intent intent = new Intent(BBApplication.getAppContext(), ContactPickerActivity.class)
        .putExtra(RecContactActivity.EXTRA_LIST_TYPE, 1);
    ActivityController<ContactPickerActivity> controller =
        Robolectric.buildActivity(ContactPickerActivity.class, intent).setup();
    ContactPickerActivity activity = controller.get();
    waitForRows(activity, 2);

    activity.findViewById(R.id.buttonAdd).performClick();
    assertEquals(activity.getString(R.string.list_no_items_selected),
        ShadowToast.getTextOfLatestToast());

    activity.getListView().setItemChecked(0, true);
    activity.findViewById(R.id.buttonAdd).performClick();
    waitFor(() -> activity.isFinishing());
    assertEquals("[111/Alice, 112/Alice]", numbers(1).toString());
    assertTrue(numbers(0).isEmpty());
  }

  @Test
  public void contactsSourceCountsAndFiltersByName() throws Exception {
    ContactsLoaderFactory source = new ContactsLoaderFactory();
    assertEquals(2, source.getCount());
    Cursor c = source.createFilterLoader("Bo").loadInBackground();
    assertNotNull(c);
    assertEquals(1, c.getCount());
    c.moveToFirst();
    assertEquals("Bob", c.getString(1));
    c.close();
  }
}
