/*
 * Shows one in-call screenshot sized to the screen, or an error dialog that finishes the activity
 * if the bitmap cannot be loaded.
 */
package com.zenrilin.recorder;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageView;

public class HowToManuRecordCallsActivity extends ActionBarActivity {
	/**
	 * Limits for the screenshot in a 3:5 width-to-height ratio.
	 */
	private static final int MAX_WIDTH = 480;
	private static final int MAX_HEIGHT = 800;
	
	private Bitmap screenshotImage = null;
	
	
	@Override
	protected int getActionBarIconRes() {
		return DeviceInfo.getThemeResourceId(this, R.attr.img_action_about);
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // A load exception is swallowed and leaves screenshotImage null, which sends the activity
        // down the error path below.
        try {
        	screenshotImage = DeviceInfo.loadBitmap(R.drawable.img_record_button_incall);
        } catch (Exception e) {
        }

        if (screenshotImage == null) {
        	DialogFragmentAlert.ButtonClickListener listener = new DialogFragmentAlert.ButtonClickListener() {
				@Override
				public void onButtonClick(int which) {
					finish();
				}
        	};
            new DialogFragmentAlert()
            .setTwoButtons(false)
            .setIconRes(DeviceInfo.getThemeResourceId(this, R.attr.icon_dialog_error))
            .setMessage(getString(R.string.msg_memory_error))
            .setButtonListener(listener)
            .show(getSupportFragmentManager(), "dlg");
            return;
        }
        
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
        setContentView(R.layout.layout_howto_manurecordcalls_activity);

        int x = getWindowManager().getDefaultDisplay().getWidth();
        int y = getWindowManager().getDefaultDisplay().getHeight();
        // Takes 65% of the smaller side, capped at 480, with the height at 5/3 of the width. On
        // 720x1280 that is 468 by 780; on 1080x1920, 702 is cut to 480 by 800.
        int width = x >= y ? y : x;	// smaller side
        width = width * 65 / 100;
        if (width > MAX_WIDTH) width = MAX_WIDTH;
        int height = width * MAX_HEIGHT / MAX_WIDTH;
        if (height > MAX_HEIGHT) height = MAX_HEIGHT;
        ImageView image = (ImageView) findViewById(R.id.imageRecordButtonIncall);
        image.setAdjustViewBounds(true);
        image.setMaxWidth(width);
        image.setMaxHeight(height);
        image.setImageBitmap(screenshotImage);
    }

    @Override
    public void onDestroy() {
		// Drops the bitmap reference as the activity is destroyed.
		screenshotImage = null;
    	super.onDestroy();
    }
}
