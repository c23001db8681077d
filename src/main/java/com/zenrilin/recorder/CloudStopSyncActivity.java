/*
 * Shows a small stop-sync dialog: its button asks CloudService to stop, and a background thread
 * polls CloudService.stopIfUnused every 500 ms, closing the dialog once it returns false.
 */
package com.zenrilin.recorder;

import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

public class CloudStopSyncActivity extends BaseFragmentActivity {
	private Button stopButton = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_LEFT_ICON);
	    setContentView(R.layout.layout_cloudstopsync_activity);
	    this.getWindow().setFeatureDrawableResource(
	    		Window.FEATURE_LEFT_ICON, 
	    		DeviceInfo.getThemeResourceId(this, R.attr.icon_dialog_normal));
	    
		Display canvas = getWindowManager().getDefaultDisplay();
		int viewWidth = canvas.getWidth();
		int canvasHeight = canvas.getHeight();
		
		WindowManager.LayoutParams attributes = this.getWindow().getAttributes();
		// The window is 9/10 of the shorter display side; on a 1080 by 1920 display it is 972
		// pixels wide.
		int smallerSize = Math.min(viewWidth, canvasHeight);
		int layoutWidth = smallerSize * 9 / 10;
		attributes.width = layoutWidth;
		attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
		this.getWindow().setAttributes(attributes);
		
		// Runs off the UI thread so that the polling sleep does not block the screen.
		final Runnable waitTask = new Runnable() {
			@Override
			public void run() {
				DeviceInfo.setMediumPriority();
				while (CloudService.stopIfUnused() == true) {
					try {
						Thread.sleep(500);
					}
					catch (Exception e) {
					}				
				}
				finish();
			}
		};
		
		View.OnClickListener stopListener = new View.OnClickListener() {
			@Override
			public void onClick(View vw) {
				// The button is disabled so that only one stop request and one polling thread
				// start.
				CloudService.requestStop();
				stopButton.setEnabled(false);
				showLoading();
				Thread thread = new Thread(waitTask);
				thread.start();
			}
		};
		
		this.stopButton = (Button)findViewById(R.id.buttonStop);
		this.stopButton.setOnClickListener(stopListener);
	}
}
