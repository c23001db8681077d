/*
 * A list preference for choosing the recording format that hides its last entry when
 * EncoderCapabilities.isAvailable() returns false. The dialog builder gets a ChoiceAdapter over
 * the kept entries, drawn with the platform single-choice row layout, and each stored value is
 * copied into the summary as its label.
 */
package com.zenrilin.recorder;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class BBListPreferenceRecordFormat extends ListPreference {

	/**
	 * Fills each row's android.R.id.text1 with the item's text, so the layout passed in must
	 * contain that view.
	 */
	private static class ChoiceAdapter extends ArrayAdapter<CharSequence> {

        private Context context;
        private int layoutId;

        public ChoiceAdapter(Context context, int layoutId, CharSequence[] items) {
            super(context, layoutId, items);

            this.context = context;
            this.layoutId = layoutId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	// A recycled row is reused; a new row is inflated only when none is passed in.
        	if (convertView == null) {
        		 LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                 convertView = inflater.inflate(layoutId, null);
            }

            TextView text1 = (TextView) convertView.findViewById(android.R.id.text1);
            text1.setText(this.getItem(position).toString());
        	
            return(convertView);
        }
    	
    }

	public BBListPreferenceRecordFormat(Context context, AttributeSet attr) {
		super(context, attr);
	}

	public BBListPreferenceRecordFormat(Context context) {
		super(context);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
	    CharSequence[] items = this.getEntries(); 
	    
	    // This needs at least one entry; with four entries, items2 keeps indices 0 to 2.
	    if (!EncoderCapabilities.isAvailable()) {
			// The last entry is not offered when it is not supported.
			CharSequence[] items2 = new CharSequence[items.length - 1];
			for(int i = 0; i < items.length - 1; i++) {
				items2[i] = items[i];
			}
			items = items2;
		}
	    
	    ChoiceAdapter adapter = new ChoiceAdapter(this.getContext(), android.R.layout.select_dialog_singlechoice, items);
	    builder.setAdapter(adapter, this);

	    super.onPrepareDialogBuilder(builder);
	}

	/**
	 * Sets the value of the key and shows the matching entry as summary.
	 * 
	 * @param value
	 *            The value to set for the key.
	 */
	@Override
	public void setValue(String value) {
	    super.setValue(value);

	    // getEntry() looks up the label for the value just stored, so the summary must be set
	    // after super.setValue.
	    this.setSummary(getEntry());
	}

}
