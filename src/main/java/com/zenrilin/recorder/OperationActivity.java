/*
 * Shows a bottom-anchored list of actions for one record and hands the chosen action back to the
 * activity that started it. onCreate reads the call type, record number, row position and
 * protected flag from the intent extras, then calls buildMenu, which branches on those values.
 * buildMenu fills three parallel lists (labels, actionCodes, iconIds) whose entries must stay
 * aligned by index. The adapter shows the labels and takes each row's icon from iconIds at the
 * same index. A click reads actionCodes at that index and returns it under EXTRA_RESULT, together
 * with the original position, before finishing.
 */
package com.zenrilin.recorder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class OperationActivity extends BaseListActivity {
	/**
	 * Codes sent back under EXTRA_RESULT; buildMenu decides which of them appear as rows.
	 */
	public final static int MENU_ACTION_NONE = 0;
	public final static int MENU_ACTION_PLAYBACK = 1;
	public final static int MENU_ACTION_DELETE = 2;
	public final static int MENU_ACTION_RENAME = 3;
	public final static int MENU_ACTION_NOTE = 4;
	public final static int MENU_ACTION_DETAILS = 5;
	public final static int MENU_ACTION_MAKECALL = 6;
	public final static int MENU_ACTION_SHARE = 7;
	public final static int MENU_ACTION_PROTECT = 8;
	public final static int MENU_ACTION_UNPROTECT = 9;
	public final static int MENU_ACTION_MULTIPLEMODE = 10;

	/**
	 * Intent extra keys; EXTRA_POSITION is also reused in the result intent to echo the caller's
	 * position back.
	 */
	public final static String EXTRA_CALL_TYPE = "ct";
	public final static String EXTRA_RECORD_NUMBER = "rn";
	public final static String EXTRA_POSITION = "po";
	public final static String EXTRA_PROMPT_RECORD = "pr";

	public final static String EXTRA_RESULT = "result";

	/**
	 * Defaults apply when the intent carries no extras; the default callType of 1 hides the rename
	 * and make-call rows.
	 */
	private int callType = 1;
	private int recordNumber = -1;
	private int position = -1;
	private boolean isProtected = false;
	
	/**
	 * Parallel lists: row i is labels[i], returns actionCodes[i] and shows iconIds[i], so every
	 * add must go to all three together.
	 */
	private List<String> labels = new ArrayList<String>();
	private List<Integer> actionCodes = new ArrayList<Integer>();
	private List<Integer> iconIds = new ArrayList<Integer>();

	private ArrayAdapter<String> adapter;
	
	/**
	 * Appends to the lists without clearing them first, so it runs once per onCreate. With
	 * callType 0 it yields 9 rows, otherwise 7, and exactly one of protect or unprotect appears.
	 */
	private void buildMenu() {
		int resId;
		
		labels.add(getString(R.string.operation_playback));
		actionCodes.add(MENU_ACTION_PLAYBACK);
		resId = DeviceInfo.getThemeResourceId(this, R.attr.img_operation_playback);
		iconIds.add(resId);
		
		labels.add(getString(R.string.general_delete));
		actionCodes.add(MENU_ACTION_DELETE);
		resId = DeviceInfo.getThemeResourceId(this, R.attr.img_operation_delete);
		iconIds.add(resId);
		
		// rename and make-call entries only for call type 0
		if (callType == 0) {
			labels.add(getString(R.string.operation_rename));
			actionCodes.add(MENU_ACTION_RENAME);
			resId = DeviceInfo.getThemeResourceId(this, R.attr.img_operation_rename);
			iconIds.add(resId);
		}
		
		labels.add(getString(R.string.operation_note));
		actionCodes.add(MENU_ACTION_NOTE);
		resId = DeviceInfo.getThemeResourceId(this, R.attr.img_operation_addnote);
		iconIds.add(resId);
	
		labels.add(getString(R.string.operation_details));
		actionCodes.add(MENU_ACTION_DETAILS);
		resId = DeviceInfo.getThemeResourceId(this, R.attr.img_operation_details);
		iconIds.add(resId);
	
		if (callType == 0) {
			labels.add(getString(R.string.operation_makecall));
			actionCodes.add(MENU_ACTION_MAKECALL);
			resId = DeviceInfo.getThemeResourceId(this, R.attr.img_operation_makecall);
			iconIds.add(resId);
		}
		
		labels.add(getString(R.string.operation_share));
		actionCodes.add(MENU_ACTION_SHARE);
		resId = DeviceInfo.getThemeResourceId(this, R.attr.img_operation_share);
		iconIds.add(resId);
	
		// The toggle row reflects the current state: an already protected record offers unprotect,
		// otherwise protect.
		if (isProtected) {
			labels.add(getString(R.string.operation_unprotect));
			actionCodes.add(MENU_ACTION_UNPROTECT);
			resId = DeviceInfo.getThemeResourceId(this, R.attr.img_operation_unprotect);
			iconIds.add(resId);
			
		} else {
			labels.add(getString(R.string.operation_protect));
			actionCodes.add(MENU_ACTION_PROTECT);
			resId = DeviceInfo.getThemeResourceId(this, R.attr.img_operation_protect);
			iconIds.add(resId);
		}
			
		labels.add(getString(R.string.operation_multiplemode));
		actionCodes.add(MENU_ACTION_MULTIPLEMODE);
		resId = DeviceInfo.getThemeResourceId(this, R.attr.img_operation_multiplechoice);
		iconIds.add(resId);

		// The adapter is backed by the same labels list, so its row count matches actionCodes and
		// iconIds.
		adapter = new IconArrayAdapter(this, R.layout.layout_operation_row, labels);
		setListAdapter(adapter);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Android requires window features to be requested before setContentView, or the call
		// throws.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.layout_operation_activity);
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, DeviceInfo.getThemeResourceId(this, R.attr.icon_dialog_normal));
		getWindow().setGravity(Gravity.BOTTOM);
		
		// Missing extras leave the field defaults in place, so the title then shows record number
		// -1.
		Bundle bundle = getIntent().getExtras();
	    if (bundle != null) {
	    	callType = bundle.getInt(EXTRA_CALL_TYPE, 1);
	    	recordNumber = bundle.getInt(EXTRA_RECORD_NUMBER, -1);
	    	position = bundle.getInt(EXTRA_POSITION, -1);
	    	isProtected = bundle.getBoolean(EXTRA_PROMPT_RECORD, false);
	    }
		setTitle(getString(R.string.operation_title_clickedrow) + ": "  + recordNumber);
		
		AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				Intent data = null;
				int code = -1;
				
                // An out-of-range row sets no result, so finish() returns the Activity default of
                // RESULT_CANCELED.
                if (position >= 0 && position < actionCodes.size()) {
                    code = actionCodes.get(position).intValue();

                	data = new Intent();
                	data.putExtra(EXTRA_RESULT, code);
                	// The listener's own position parameter shadows the field, so the qualified
                	// name is needed to return the record's position rather than the tapped row
                	// index.
                	data.putExtra(EXTRA_POSITION, OperationActivity.this.position);
                	
                	setResult(Activity.RESULT_OK, data);
                }
                
                finish();
			}
        };

        ListView listView = getListView();
        listView.setVerticalScrollBarEnabled(false);
        listView.setOnItemClickListener(itemListener);
        listView.setTextFilterEnabled(false);

		// Runs after the extras are read, because the row set depends on callType and isProtected.
		buildMenu();
	}

	/**
	 * Wraps each row's text view with a left icon taken from iconIds at the same position as the
	 * label.
	 */
	private class IconArrayAdapter extends ArrayAdapter<String> {
		public IconArrayAdapter(Context context, int textViewResourceId, List<String> objects) {
			super(context, textViewResourceId, objects);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			
			// The icon is applied only when the inflated row root is a TextView; any other root is
			// shown as plain text.
			if (view instanceof TextView) {
				int resId = iconIds.get(position).intValue();
                ((TextView) view).setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
                ((TextView) view).setCompoundDrawablePadding(30);
			}
			
			return view;
		}
	}
}
