/*
 * Fills each row of a contact list with its 1-based position and the contact's name from cursor
 * column 1, using a placeholder string when the name is null or empty. newView inflates a row once
 * and caches its two text views in the view's tag. bindView runs for both new and recycled rows
 * and reads those views back from the tag.
 */
package com.zenrilin.recorder;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ContactPickerCursorAdapter extends SimpleCursorAdapter
{
    private int layoutId = 0;

    public ContactPickerCursorAdapter(Context context, int layout, Cursor c, int flags)
    {
        // The empty column and view arrays give the base class nothing to bind automatically, so
        // bindView below does all of the filling.
        super(context, layout, c, new String[] { }, new int[] { }, flags);
        this.layoutId = layout;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        int position = cursor.getPosition() + 1;
        String contactName = cursor.getString(1);
        if (contactName == null || contactName.length() == 0)
            contactName = context.getString(R.string.contact_name_unknown);

        RowHolder rowHolder = (RowHolder)view.getTag();
        rowHolder.positionView.setText(String.valueOf(position));
        rowHolder.contactNameView.setText(contactName);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        View view = LayoutInflater.from(context).inflate(layoutId, parent, false);
        RowHolder rowHolder = new RowHolder();
        rowHolder.positionView = (TextView)view.findViewById(R.id.textRowNumber);
        rowHolder.contactNameView = (TextView)view.findViewById(R.id.textContactName);
        view.setTag(rowHolder);
        return view;
    }

    private static class RowHolder
    {
        public TextView positionView;
        public TextView contactNameView;
    }
}
