/*
 * Shows a confirmation dialog that the user can only close with its two buttons, because touches
 * outside it and the back key are ignored. When the screen is reopened from the recent-tasks list,
 * it starts MainActivity and closes instead. The Yes button only closes the dialog. The No button
 * first posts a CALL_IDLE intent with extra idlsrc set to 2 through RecordReceiver with zero
 * delay, then closes.
 */
package com.zenrilin.recorder;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

public class ResetCallStateActivity extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The task was reopened from recents rather than by a fresh launch, so the prompt is out
		// of date and the main screen is shown instead.
		boolean flagReset = ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0);
		if (flagReset) {
			MainActivity.start(this);
			finish();
			return;
		}
		if (Build.VERSION.SDK_INT >= 11) this.setFinishOnTouchOutside(false);
        // requestWindowFeature has to run before setContentView, so the icon feature is requested
        // first.
        this.requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.layout_reset_call_state_activity);
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, DeviceInfo.getThemeResourceId(this, R.attr.icon_dialog_normal));
        
        // Set dialog width.
        Display display = getWindowManager().getDefaultDisplay();
        int dispWidth = display.getWidth();
        int dispHeight = display.getHeight();
        WindowManager.LayoutParams wlp = getWindow().getAttributes();
        // Portrait uses 90% of the width. Landscape uses 70%, capped at 1.5 times the height.
        // Example: 1920x1080 gives 1344, which is under the 1620 cap, while 2400x800 gives 1680,
        // which is cut down to 1200.
        if (dispWidth < dispHeight) {
        	wlp.width = dispWidth * 9 / 10;
        }else{
        	wlp.width = dispWidth * 7 / 10;
        	if (wlp.width > (dispHeight * 3 / 2)) wlp.width = (dispHeight * 3 / 2);
        }
        wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(wlp);
        
        View.OnClickListener listenerYes = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
        };
        View.OnClickListener listenerNo = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction("com.zenrilin.recorder.CALL_IDLE");
				intent.putExtra("idlsrc", 2);
				RecordReceiver.postIntentDelayed(intent, 0L);
				finish();
			}
        };

        // Show dialog items.
		Button btnLeft;
        Button btnRight;
        // From API 11 on, the two layout buttons swap roles, so Yes is wired to buttonRight and No
        // to buttonLeft.
        if (Build.VERSION.SDK_INT < 11) {
            btnLeft = (Button)findViewById(R.id.buttonLeft);
            btnRight = (Button)findViewById(R.id.buttonRight);
        }else{
            btnRight = (Button)findViewById(R.id.buttonLeft);
            btnLeft = (Button)findViewById(R.id.buttonRight);
        }
		btnLeft.setText(getString(R.string.general_yes));
        btnLeft.setOnClickListener(listenerYes);
        btnRight.setText(getString(R.string.general_no));
        btnRight.setOnClickListener(listenerNo);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed so the dialog can only be closed through its buttons.
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& keyCode == KeyEvent.KEYCODE_BACK) return true;
		return super.onKeyDown(keyCode, event);
	}
	
}
