/*
 * Dialog-style picker that lists descriptions passed in intent extras, with an optional leading
 * icon per row, and returns the user's choice as an activity result. Callers pass parallel lists
 * of descriptions, integer codes, string codes and icon resources, plus an optional title and an
 * original index and string. onCreate reads the extras, chooses the title mode, validates the
 * lists and builds the list view. The click listener packs the selected row and its codes into the
 * result, and IconListAdapter adds each row's icon.
 */
package com.zenrilin.recorder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class ListItemChooseActivity extends BaseListActivity {
	public static final String EXTRA_DESCRIPTIONS = "desc";
	public static final String EXTRA_CODE_INTS = "codeint";
	public static final String EXTRA_CODE_STRS = "codestr";
	public static final String EXTRA_ICONS = "ic";
	public static final String EXTRA_TITLE = "ti";
	/**
	 * The original index and string are never interpreted here; they are only copied unchanged
	 * into the result intent.
	 */
	public static final String EXTRA_ORIGINAL_INDEX = "oti";
	public static final String EXTRA_ORIGINAL_STR = "ots";
	
	/**
	 * Result keys for the returned intent; RESULT_CODE_INT is 0 and RESULT_CODE_STR null when the
	 * matching code list is absent or its size differs from the descriptions.
	 */
	public static final String RESULT_POSITION = "rpos";
	public static final String RESULT_DESC = "rdesc";
	public static final String RESULT_CODE_INT = "rcodeint";
	public static final String RESULT_CODE_STR = "rcodestr";
	
	private List<String> descriptions = null;
	private List<Integer> codeInts = null;
	private List<String> codeStrs = null;
	private List<Integer> iconResIds = null;
	private String title = null;
	private int originalIndex = 0;
	private String originalStr = null;
	
	private ArrayAdapter<String> adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle extras = this.getIntent().getExtras();
		// With no extras every list stays null, so the check at 173 finishes the activity.
		if( extras != null ) {
			descriptions = extras.getStringArrayList(EXTRA_DESCRIPTIONS);
			codeInts = extras.getIntegerArrayList(EXTRA_CODE_INTS);
			codeStrs = extras.getStringArrayList(EXTRA_CODE_STRS);
			iconResIds = extras.getIntegerArrayList(EXTRA_ICONS);
			title = extras.getString(EXTRA_TITLE);
			originalIndex = extras.getInt(EXTRA_ORIGINAL_INDEX, 0);
			originalStr = extras.getString(EXTRA_ORIGINAL_STR);
		}
		
		//*** Title format 설정 ***//
		if( title != null && title.length() > 0 ) this.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		else this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			
		setContentView(R.layout.layout_listitem_choose_activity);
		
		if( title != null && title.length() > 0 ) {
			this.getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, DeviceInfo.getThemeResourceId(this, R.attr.icon_dialog_normal));
			this.setTitle(title);
		}
		
		//*** Information Check ***//
		if( descriptions == null || descriptions.size() <= 1 ||
				(iconResIds!=null && iconResIds.size() != descriptions.size()) ) {
			finish();
			return;
		}
		
		//*** Selected item을 선택한 Click event 처리 ***//
		AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// An out-of-range position just finishes with no result set.
				if( position >= 0 && position < descriptions.size() ) {
					String desc = descriptions.get(position);
					int codeInt = 0;
					String codeStr = null;
					// For example, three descriptions with two integer codes leave codeInt at 0.
					if( codeInts != null && codeInts.size() == descriptions.size() ) {
						codeInt = codeInts.get(position);
					}
					if( codeStrs != null && codeStrs.size() == descriptions.size() ) {
						codeStr = codeStrs.get(position);
					}
					
					Intent intent = new Intent();
					intent.putExtra(RESULT_POSITION, position);
					intent.putExtra(RESULT_DESC, desc);
					intent.putExtra(RESULT_CODE_INT, codeInt);
					intent.putExtra(RESULT_CODE_STR, codeStr);
					intent.putExtra(EXTRA_ORIGINAL_INDEX, originalIndex);
					intent.putExtra(EXTRA_ORIGINAL_STR, originalStr);
					// setResult must precede finish for the caller to receive the data.
					setResult(Activity.RESULT_OK, intent);
				}
				finish();
			}
		};
		
		//*** List View 생성 ***//
		ListView lv = getListView();
		lv.setVerticalScrollBarEnabled(false);
		lv.setOnItemClickListener(onItemClickListener);
        lv.setTextFilterEnabled(false);

		adapter = new IconListAdapter(
				this, R.layout.layout_listitem_choose_row,
				descriptions);
		setListAdapter(adapter);
	}

	//*** ArrayAdapter implementation for Object with icon ***//
	private class IconListAdapter extends ArrayAdapter<String> {
		public IconListAdapter(Context context, int resource, List<String> objects) {
			super(context, resource, objects);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			
			// The size check at 173 guarantees get(position) is in range. The icon is set on every
			// call, so a recycled convertView never keeps a stale icon, while rows that are not
			// TextViews get none.
			if( iconResIds != null && v instanceof TextView ) {
				int iconId = iconResIds.get(position);
				TextView tv = (TextView)v;
				tv.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
				// setCompoundDrawablePadding takes pixels, so the gap does not scale with screen
				// density.
				tv.setCompoundDrawablePadding(30);	//Padding to separate icon and text 
			}
			
			return v;
		}
	}
}
