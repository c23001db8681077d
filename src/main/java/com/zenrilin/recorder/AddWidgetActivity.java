/*
 * Shows a preview of the home-screen record button, sized to the display. If the preview bitmap
 * cannot be loaded, it shows an error dialog that closes the activity instead.
 */
package com.zenrilin.recorder;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageView;

public class AddWidgetActivity extends ActionBarActivity {
    private final static int MAX_WIDGET_WIDTH = 480;
    private final static int MAX_HEIGHT = 800;
    private Bitmap previewBitmap = null;

    @Override
    protected int getActionBarIconRes() {
        return DeviceUtils.getThemeResourceId(this, R.attr.img_action_about);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            previewBitmap = DeviceUtils.loadBitmap(R.drawable.img_record_button_homescreen);
        } catch (Exception ex) {
        }
        // A load exception and a null result both lead to the error dialog, whose only button
        // finishes the activity.
        if (previewBitmap == null) {
            DialogFragmentAlert.AlertButtonListener listener = new DialogFragmentAlert.AlertButtonListener() {

                @Override
                public void onButtonClick(int which) {
                    AddWidgetActivity.this.finish();
                }
            };

            new DialogFragmentAlert().setTwoButtons(false).setIconRes(
                    DeviceUtils.getThemeResourceId(this, R.attr.icon_dialog_error)).setMessage(
                    getString(R.string.msg_memory_error)).setButtonListener(listener).show(
                    getSupportFragmentManager(), "dlg");
        } else {
            // Requests a 32-bit window format with dithering before the layout is set.
            getWindow().setFormat(PixelFormat.RGBA_8888);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

            setContentView(R.layout.layout_add_widget_activity);
            int clientWidth = getWindowManager().getDefaultDisplay().getWidth();
            int clientHeight = getWindowManager().getDefaultDisplay().getHeight();

            // The width is 65% of the shorter display side, capped at 480, and the height keeps
            // the 800:480 ratio. Example: a 1080x1920 display gives 702, capped to 480, with
            // height 800. A 600x1024 display gives 390, with height 650.
            int maxWidth = 0;
            if (clientWidth < clientHeight) {
                maxWidth = clientWidth;
            } else {
                maxWidth = clientHeight;
            }

            maxWidth = maxWidth * 65 / 100;
            if (maxWidth > MAX_WIDGET_WIDTH) {
                maxWidth = MAX_WIDGET_WIDTH;
            }

            int height = maxWidth * MAX_HEIGHT / MAX_WIDGET_WIDTH;

            if (height > MAX_HEIGHT) {
                height = MAX_HEIGHT;
            }

            ImageView imageView = (ImageView) findViewById(R.id.imageRecordButtonHomeScreen);
            // With adjusted view bounds, the max limits shrink the image while keeping its aspect
            // ratio.
            imageView.setAdjustViewBounds(true);
            imageView.setMaxWidth(maxWidth);
            imageView.setMaxHeight(height);
            imageView.setImageBitmap(previewBitmap);
        }
    }
}
