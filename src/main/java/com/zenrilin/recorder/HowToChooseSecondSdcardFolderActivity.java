/*
 * Shows a fixed guide of six step screenshots joined by five copies of an arrow image, with Back
 * and Continue buttons. The bitmaps load in onCreate. If the last one is missing, an error dialog
 * is shown instead, and dismissing it finishes the activity. Each image view gets the same size
 * limit, worked out from the screen's smaller side. Continue reports RESULT_OK and Back reports
 * RESULT_CANCELED, each with an empty intent.
 */
package com.zenrilin.recorder;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

public class HowToChooseSecondSdcardFolderActivity extends ActionBarActivity {
	/**
	 * Size limits for each step image, in a 2:3 width-to-height ratio.
	 */
	private static final int MAX_IMAGE_WIDTH = 320;
	private static final int MAX_IMAGE_HEIGHT = 480;
	
	private Bitmap step1Image = null, step2Image = null, step3Image = null, step4Image = null, step5Image = null, 
			step6Image = null, step7Image = null;
	
	
	@Override
	protected int getActionBarIconRes() {
		return DeviceInfo.getThemeResourceId(this, R.attr.img_action_about);
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loads run in order, and an exception skips every later load, so a throw at any step
        // leaves step7Image null.
        try {
        	step1Image = DeviceInfo.loadBitmap(R.drawable.img_secondary_sdcard1);
        	step2Image = DeviceInfo.loadBitmap(R.drawable.img_secondary_sdcard2);
        	step3Image = DeviceInfo.loadBitmap(R.drawable.img_secondary_sdcard3);
        	step4Image = DeviceInfo.loadBitmap(R.drawable.img_secondary_sdcard4);
        	step5Image = DeviceInfo.loadBitmap(R.drawable.img_secondary_sdcard5);
        	step6Image = DeviceInfo.loadBitmap(R.drawable.img_secondary_sdcard6);
        	step7Image = DeviceInfo.loadBitmap(R.drawable.img_secondary_sdcard_arrow);
        } catch (Exception e) {
        }

        // Only step7Image is checked. The dialog's button finishes the activity, and onCreate
        // returns before the layout is set.
        if (step7Image == null) {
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
        
		// Uses a 32-bit window format with dithering for drawing the screenshots.
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
    	setContentView(R.layout.layout_howto_choose_second_sdcard_activity);
    	
        int x = getWindowManager().getDefaultDisplay().getWidth();
        int y = getWindowManager().getDefaultDisplay().getHeight();
        // Takes 65% of the smaller side, capped at 320, with the height at 3/2 of the width. On
        // 480x800 that is 312 by 468; on 720x1280, 468 is cut to 320 by 480.
        int width = x >= y ? y : x;	// smaller side
        width = width * 65 / 100;
        if (width > MAX_IMAGE_WIDTH) width = MAX_IMAGE_WIDTH;
        int height = width * MAX_IMAGE_HEIGHT / MAX_IMAGE_WIDTH;
        if (height > MAX_IMAGE_HEIGHT) height = MAX_IMAGE_HEIGHT;
    	
        ImageView image1 = (ImageView) findViewById(R.id.imageScreen1);
        image1.setAdjustViewBounds(true);
        image1.setMaxWidth(width);
        image1.setMaxHeight(height);
        image1.setImageBitmap(step1Image);
        
        ImageView image2 = (ImageView) findViewById(R.id.imageScreen2);
        image2.setAdjustViewBounds(true);
        image2.setMaxWidth(width);
        image2.setMaxHeight(height);
        image2.setImageBitmap(step2Image);
        
        ImageView image3 = (ImageView) findViewById(R.id.imageScreen3);
        image3.setAdjustViewBounds(true);
        image3.setMaxWidth(width);
        image3.setMaxHeight(height);
        image3.setImageBitmap(step3Image);
        
        ImageView image4 = (ImageView) findViewById(R.id.imageScreen4);
        image4.setAdjustViewBounds(true);
        image4.setMaxWidth(width);
        image4.setMaxHeight(height);
        image4.setImageBitmap(step4Image);
        
        ImageView image5 = (ImageView) findViewById(R.id.imageScreen5);
        image5.setAdjustViewBounds(true);
        image5.setMaxWidth(width);
        image5.setMaxHeight(height);
        image5.setImageBitmap(step5Image);
        
        ImageView image6 = (ImageView) findViewById(R.id.imageScreen6);
        image6.setAdjustViewBounds(true);
        image6.setMaxWidth(width);
        image6.setMaxHeight(height);
        image6.setImageBitmap(step6Image);
        
        ImageView arrow;
        arrow = (ImageView) findViewById(R.id.imageArrow1);
        arrow.setImageBitmap(step7Image);
        arrow = (ImageView) findViewById(R.id.imageArrow2);
        arrow.setImageBitmap(step7Image);
        arrow = (ImageView) findViewById(R.id.imageArrow3);
        arrow.setImageBitmap(step7Image);
        arrow = (ImageView) findViewById(R.id.imageArrow4);
        arrow.setImageBitmap(step7Image);
        arrow = (ImageView) findViewById(R.id.imageArrow5);
        arrow.setImageBitmap(step7Image);

        final Button cancelButton, nextButton;
        // Below API 11, Continue sits on the left button and Back on the right; from API 11 on,
        // they swap.
        if (Build.VERSION.SDK_INT < 11) {
            nextButton = (Button) findViewById(R.id.buttonLeft);
            cancelButton = (Button) findViewById(R.id.buttonRight);
        } else {
        	cancelButton = (Button) findViewById(R.id.buttonLeft);
            nextButton = (Button) findViewById(R.id.buttonRight);
        }

        View.OnClickListener nextClick = new View.OnClickListener() {
			@Override
            public void onClick(View v) {
				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
				finish();
			}
		};
        View.OnClickListener cancelClick = new View.OnClickListener() {
			@Override
            public void onClick(View v) {
				Intent intent = new Intent();
				setResult(RESULT_CANCELED, intent);
				finish();
			}
		};

		nextButton.setText(getString(R.string.general_continue));
        nextButton.setOnClickListener(nextClick);
        cancelButton.setText(getString(R.string.general_back));
        cancelButton.setOnClickListener(cancelClick);
    }

    @Override
    public void onDestroy() {
		// Drops the bitmap references as the activity is destroyed.
		step1Image = null;
		step2Image = null;
		step3Image = null;
		step4Image = null;
		step5Image = null;
		step6Image = null;
		step7Image = null;
    	super.onDestroy();
    }
}
