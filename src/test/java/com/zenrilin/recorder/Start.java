package com.zenrilin.recorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

/** Start runner: launches the app as the launcher does, as a first-time user, and shows the main screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, LauncherActivity.class.getName());
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
        if (!launcher.isFinishing()) {
            System.out.println("Launcher screen: " + texts(launcher.getWindow().getDecorView()));
            // The user taps Grant and allows every permission asked for.
            launcher.findViewById(R.id.launcher_permission_button).performClick();
            ShadowActivity.PermissionsRequest req = shadowOf(launcher).getLastRequestedPermission();
            if (req != null) {
                shadowOf(app).grantPermissions(req.requestedPermissions);
                launcher.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
                        new int[req.requestedPermissions.length]);
            }
        }
        // The overlay screen, when the in-call button asks for it: the user allows it.
        Intent mainIntent;
        while ((mainIntent = shadowOf(launcher).getNextStartedActivity()) != null
                && !MainActivity.class.getName().equals(className(mainIntent))) {
            if (Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(mainIntent.getAction())) {
                ShadowSettings.setCanDrawOverlays(true);
                shadowOf(launcher).receiveResult(mainIntent, Activity.RESULT_OK, null);
            }
        }
        ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class, mainIntent).setup();
        MainActivity main = mc.get();

        // First start: the disclaimer; the user agrees.
        ShadowActivity.IntentForResult disclaimer = shadowOf(main).getNextStartedActivityForResult();
        if (disclaimer != null && DisclaimerActivity.class.getName().equals(className(disclaimer.intent))) {
            DisclaimerActivity d = Robolectric.buildActivity(DisclaimerActivity.class, disclaimer.intent).setup().get();
            System.out.println("Disclaimer screen: " + texts(d.getWindow().getDecorView()));
            d.findViewById(R.id.buttonAgree).performClick();
            mc.pause();
            shadowOf(main).receiveResult(disclaimer.intent, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
            mc.resume();
        }
        shadowOf(Looper.getMainLooper()).idle();

        View decor = main.getWindow().getDecorView();
        int w = app.getResources().getDisplayMetrics().widthPixels;
        int h = app.getResources().getDisplayMetrics().heightPixels;
        decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, w, h);
        System.out.println("Main screen (" + main.getTitle() + "): " + texts(decor));
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/start.png");
    }

    private static String className(Intent intent) {
        return intent.getComponent() == null ? null : intent.getComponent().getClassName();
    }

    private static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) {
            sb.append('[').append(((TextView) v).getText()).append("] ");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
