/*
 * Shows the disclaimer screen with a scaled image and Agree and Disagree buttons, and records the
 * answer. Either button stores AGREE_RESULT or DISAGREE_RESULT in preferences under
 * DISCLAIMER_PREF_KEY, then finishes with RESULT_OK and the same code in EXTRA_RESULT_CODE. Back
 * stores DISAGREE_RESULT but finishes with RESULT_CANCELED and no data, so a caller must check the
 * result code before reading the extra.
 */
package com.zenrilin.recorder;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

public class DisclaimerActivity extends ActionBarActivity
{
    public static final String DISCLAIMER_PREF_KEY = "pref_item_disclaimer";
    public static final String EXTRA_RESULT_CODE = "rs";

    public static final int AGREE_RESULT = 1;
    public static final int DISAGREE_RESULT = 2;

    private static final int MAX_IMAGE_SIZE = 400;

    private DisclaimerClickListener clickListener = new DisclaimerClickListener();

    @Override
    protected int getActionBarIconRes()
    {
        return DeviceInfo.getThemeResourceId(this, R.attr.img_action_about);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (BBApplication.isDarkThemeEnabled() == true)
            getWindow().setBackgroundDrawableResource(R.drawable.img_bkground_holo_dark);

        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags(0x00001000);

        setContentView(R.layout.layout_disclaimer_activity);

        Bitmap imageZenrilin = DeviceInfo.loadBitmap(DeviceInfo.getThemeResourceId(this, R.attr.img_zenrilin));
        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
        // Sizing uses the shorter screen side, so the image gets the same cap in portrait and
        // landscape.
        screenWidth = (screenWidth < screenHeight)?screenWidth:screenHeight;
        // The width is 45% of that side, capped at MAX_IMAGE_SIZE. A 720-pixel side gives 324; a
        // 1080-pixel side gives 486, which is cut to 400.
        int maxWidth = (screenWidth * 45) / 100;
        maxWidth = (maxWidth > MAX_IMAGE_SIZE)?MAX_IMAGE_SIZE:maxWidth;
        // Multiplying and dividing by the same constant makes maxHeight equal to maxWidth, so the
        // image fits a square box.
        int maxHeight = (maxWidth * MAX_IMAGE_SIZE) / MAX_IMAGE_SIZE;
        maxHeight = (maxHeight > MAX_IMAGE_SIZE)?MAX_IMAGE_SIZE:maxHeight;
        ImageView imageView = (ImageView)findViewById(R.id.imageZenrilin);
        // Adjusting view bounds lets the maximum width and height take effect while keeping the
        // bitmap's aspect ratio.
        imageView.setAdjustViewBounds(true);
        imageView.setMaxWidth(maxWidth);
        imageView.setMaxHeight(maxHeight);
        imageView.setImageBitmap(imageZenrilin);

        Button buttonAgree = (Button)findViewById(R.id.buttonAgree);
        buttonAgree.setOnClickListener(clickListener);
        Button buttonDisagree = (Button)findViewById(R.id.buttonDisagree);
        buttonDisagree.setOnClickListener(clickListener);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean handled = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK)
        {
            BBApplication.getPreferences().edit().putInt(DISCLAIMER_PREF_KEY, DISAGREE_RESULT).apply();
            setResult(RESULT_CANCELED, null);
            finish();
            handled = true;
        }
        return (handled == true)?true:super.onKeyDown(keyCode, event);
    }

    private class DisclaimerClickListener implements Button.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // The listener is attached only to the two buttons, so any id other than buttonAgree
            // counts as disagreeing.
            int rs = (v.getId() == R.id.buttonAgree)?AGREE_RESULT:DISAGREE_RESULT;
            BBApplication.getPreferences().edit().putInt(DISCLAIMER_PREF_KEY, rs).apply();
            Intent data = new Intent();
            data.putExtra(EXTRA_RESULT_CODE, rs);
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
