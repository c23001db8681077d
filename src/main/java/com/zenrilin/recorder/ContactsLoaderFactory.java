package com.zenrilin.recorder;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.v4.content.CursorLoader;

/**
 * Contacts of the address book that have a phone number: column 0 is the contact id, column 1
 * the display name. loadPhoneNumbers gives the numbers of one contact in column 0. The picker only
 * reads, so the writing members change nothing.
 */
public class ContactsLoaderFactory implements DataSource {
  private static final String[] CONTACT_PROJECTION = new String[] {
      ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME};
  private static final String HAS_NUMBER = ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1";
  private static final String SORT = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";

  public CursorLoader loadPhoneNumbers(long contactId) {
    return new CursorLoader(BBApplication.getAppContext(),
        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
        new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER},
        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
        new String[] {String.valueOf(contactId)}, null);
  }

  @Override
  public int getCount() {
    Cursor cursor = BBApplication.getAppContext().getContentResolver().query(
        ContactsContract.Contacts.CONTENT_URI, CONTACT_PROJECTION, HAS_NUMBER, null, null);
    if (cursor == null) {
      return 0;
    }
    try {
      return cursor.getCount();
    } finally {
      cursor.close();
    }
  }

  @Override
  public CursorLoader createFilterLoader(CharSequence constraint) {
    if (constraint == null || constraint.length() == 0) {
      return createLoader(CONTACT_PROJECTION, HAS_NUMBER, null, SORT);
    }
    return createLoader(CONTACT_PROJECTION,
        HAS_NUMBER + " and " + ContactsContract.Contacts.DISPLAY_NAME + " like ?",
        new String[] {"%" + constraint + "%"}, SORT);
  }

  @Override
  public CursorLoader createLoader(String[] projection, String selection,
      String[] selectionArgs, String sortOrder) {
    return new CursorLoader(BBApplication.getAppContext(), ContactsContract.Contacts.CONTENT_URI,
        projection, selection, selectionArgs, sortOrder);
  }

  @Override
  public CursorLoader createItemLoader(long _id) {
    return createLoader(CONTACT_PROJECTION, ContactsContract.Contacts._ID + "=?",
        new String[] {String.valueOf(_id)}, null);
  }

  @Override
  public int delete(long _id) {
    return 0;
  }

  @Override
  public int delete(String[] ids) {
    return 0;
  }

  @Override
  public int update(long _id, ContentValues contentValues) {
    return 0;
  }

  @Override
  public void setOption(boolean activate) {
  }

  @Override
  public void refresh() {
  }
}
