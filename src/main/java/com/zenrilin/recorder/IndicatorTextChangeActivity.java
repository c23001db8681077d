package com.zenrilin.recorder;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

public class IndicatorTextChangeActivity extends BaseFragmentActivity {
	private EditText line1Edit;
	private EditText line2Edit;
	private Button confirmButton;
	private Button cancelButton;
	
	//*** OnCreate ***//
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView or the platform throws; the icon
		// drawable can only be set at 26, once the content exists.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		
		setContentView(R.layout.layout_indicator_text_change_activity);
		
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, DeviceInfo.getThemeResourceId(this, R.attr.icon_dialog_normal));

		int screenWidth = this.getWindowManager().getDefaultDisplay().getWidth();	//default는 화면 폭(Portrait인 경우라면)
		int screenHeight = this.getWindowManager().getDefaultDisplay().getHeight();	//default는 화면 높이(Portrait인 경우라면)
        WindowManager.LayoutParams dialogLayoutParams = getWindow().getAttributes();
        // The width uses the shorter screen side, so it is the same in either orientation; e.g.
        // 1080x1920 gives 1080 * 9 / 10 = 972 pixels, multiplied before dividing to keep integer
        // precision.
        dialogLayoutParams.width = ((screenWidth < screenHeight)? screenWidth : screenHeight) * 9 / 10;
        dialogLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(dialogLayoutParams);
		
		confirmButton = (Button)findViewById(R.id.buttonOk);
		cancelButton = (Button)findViewById(R.id.buttonCancel);
		line1Edit = (EditText)findViewById(R.id.editLine1);
		line2Edit = (EditText)findViewById(R.id.editLine2);
		line1Edit.requestFocus();
				
		confirmButton.setOnClickListener(clickHandler);
		cancelButton.setOnClickListener(clickHandler);
		
		//*** 설정된 값 읽어오기 ***//
		line1Edit.setText(BBApplication.getPreferences().getString("pref_item_indicator_text_line1", ""));
		// A missing preference falls back to an empty string; state restored later in
		// onRestoreInstanceState overwrites these values.
		line2Edit.setText(BBApplication.getPreferences().getString("pref_item_indicator_text_line2", ""));
	}	
	
	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
		
		//*** 파라미터값 복원 ***//
		line1Edit.setText(inState.getString("line1"));
		// This runs after onCreate, so unsaved edits from before recreation replace the preference
		// values loaded there.
		line2Edit.setText(inState.getString("line2"));
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		//*** 파라미터값 저장 ***//
		String line1 = line1Edit.getText().toString().trim();
		String line2 = line2Edit.getText().toString().trim();
		// The values are trimmed before saving, so leading and trailing spaces are dropped on
		// rotation just as they are on confirm.
		outState.putString("line1", line1);
		outState.putString("line2", line2);
	}
	
	//*** 각종 버튼 클릭 처리 ***//
	private class ButtonClickHandler implements View.OnClickListener {
		public void onClick(View src) {
			// Any other source, such as the cancel button, skips saving and only finishes.
			if(src.getId() == R.id.buttonOk) {
				String line1 = line1Edit.getText().toString().trim();
				String line2 = line2Edit.getText().toString().trim();
				// Each key gets its own editor, and apply writes asynchronously, so the two lines
				// are persisted as separate edits.
				BBApplication.getPreferences().edit().putString("pref_item_indicator_text_line1", line1).apply();
				BBApplication.getPreferences().edit().putString("pref_item_indicator_text_line2", line2).apply();
			}
			finish();
		}
	};
	/**
	 * The field initializer runs at construction, before onCreate, so the listener is ready when
	 * it is attached at 41.
	 */
	private ButtonClickHandler clickHandler = new ButtonClickHandler();
}
