/*
 * Base activity for the app's screens. It applies the chosen language and the light or dark theme
 * before the screen is created. It also offers helpers for a full-screen spinner overlay, a
 * progress dialog and orientation locks tracked by caller id. Orientation stays pinned while any
 * id is in the lock list and is released when the list empties. On API 24 and later, each resume
 * starts a per-frame ticker that invalidates a 1x1 helper view for a time window after the resume.
 */
package com.zenrilin.recorder;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public abstract class ActionBarActivity extends FragmentActivity {
    protected final static int DEFAULT_FLAG = 0;
    /**
     * Ids of callers that hold an orientation lock. Each id appears at most once, so repeated
     * locks by the same id need only one unlock.
     */
    private ArrayList<Integer> orientationLocks = new ArrayList<Integer>();
    private ProgressDialog progressDialog = null;
    private View loadingView = null;
    /**
     * Last theme id passed through setTheme, or 0 until setTheme is called.
     */
    private int themeResId = 0;
    /**
     * Wall-clock milliseconds of the latest resume; the ticker reads it to decide when to stop.
     */
    private long lastResumeTime = 0;
    private View animationView = null;
    private Runnable animationRunnable = new AnimationTicker();

    @Override
    protected void attachBaseContext(Context newBase) {
        // Static app state is set up before the locale wrapping, which builds the new context with
        // the selected language.
        BBApplication.initFromContext(newBase);
        super.attachBaseContext(LocaleHelper.applyLocale(newBase, LanguageManager.getSelectedLanguage()));
    }

    /**
     * Drops every lock at once, whatever ids were held; any failure of setRequestedOrientation is
     * swallowed.
     */
    protected void clearOrientationLocks() {
        orientationLocks.clear();
        try {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } catch (Exception ex) {
        }
    }

    protected View getAnimationView() {
        return animationView;
    }

    public int getThemeResId() {
        return themeResId;
    }

    /**
     * Subclasses return a drawable id to use as the action bar icon; 0 or a negative value leaves
     * the icon unchanged.
     */
    protected int getActionBarIconRes() {
        return 0;
    }

    protected void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception ex) {
            }
        }
    }

    protected void hideLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }

    protected void showLoading() {
        // The overlay is built once and reused, so later calls only make it visible again. It
        // fills the content frame, with a large indeterminate spinner in the center.
        if (loadingView == null) {
            ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
            bar.setIndeterminate(true);
            RelativeLayout layout = new RelativeLayout(this);
            layout.setGravity(Gravity.CENTER);
            layout.addView(bar);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            ViewGroup group = (ViewGroup) findViewById(android.R.id.content);
            // Falls back to the decor root when there is no content frame.
            if (group == null) {
                group = (ViewGroup) getWindow().getDecorView().getRootView();
            }
            group.addView(layout, layoutParams);
            loadingView = layout;
        }
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is replaced only when dark mode is off; with it on, the current theme stays. A
        // dark app theme becomes the light app theme, and any other theme becomes the light dialog
        // theme. This runs before super.onCreate so the theme is in place when the window is set
        // up.
        if (!BBApplication.isDarkThemeEnabled()) {
            if (getThemeResId() == R.style.Zenrilin_AppThemeDark) {
                setTheme(R.style.Zenrilin_AppThemeLight);
            } else {
                setTheme(R.style.Zenrilin_DialogThemeLight);
            }
        }
        super.onCreate(savedInstanceState);
        DeviceUtils.applyActivityTitle(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        int res = getActionBarIconRes();
        // Example: a subclass that returns 0, as the default does, skips setIcon.
        if (res > 0) {
            getActionBar().setIcon(res);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isTickerEnabled()) {
            if (Build.VERSION.SDK_INT >= 24) {
                // Reset on every resume. The helper view is created only once per activity, and the
                // frame callback is started again on every resume.
                lastResumeTime = System.currentTimeMillis();
                if (animationView == null) {
                    animationView = new View(this);
                    ViewGroup group = (ViewGroup) getWindow().getDecorView().getRootView();
                    // The helper view is added to the decor root at 1x1 pixels.
                    group.addView(animationView, 1, 1);
                }
                // Removing the callback first keeps only one pending callback when the activity
                // resumes twice in a row.
                animationView.removeCallbacks(animationRunnable);
                animationView.postOnAnimation(animationRunnable);
            }
        }
    }

    @Override
    public void setTheme(int resId) {
        super.setTheme(resId);
        // Recorded so onCreate can tell which theme is currently set.
        themeResId = resId;
    }

    /**
     * Pins the orientation the screen has right now: landscape stays landscape, and anything else
     * becomes portrait. An id that is already held is not added twice, but the orientation is
     * requested again.
     */
    protected void lockOrientation(int id) {
        if (orientationLocks.indexOf(id) < 0) {
            orientationLocks.add(id);
        }
        try {
            Configuration config = getResources().getConfiguration();
            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } catch (Exception ex) {
        }
    }

    protected boolean isTickerEnabled() {
        return true;
    }

    /**
     * Example: lockOrientation(1), lockOrientation(2), then unlockOrientation(1) keeps the screen
     * pinned. Only unlockOrientation(2) empties the list and sets SCREEN_ORIENTATION_UNSPECIFIED.
     * An unknown id changes nothing, but still triggers the release when the list is already
     * empty.
     */
    protected void unlockOrientation(int id) {
        int idx = orientationLocks.indexOf(id);
        if (idx >= 0) {
            orientationLocks.remove(idx);
        }

        if (orientationLocks.size() == 0) {
            try {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * A dialog that is already showing is left as it is, so a second call with other arguments has
     * no effect. With asTitle the text becomes the title; otherwise the app name is the title and
     * the text is the message. A null or empty text falls back to the app name. A null cancel
     * listener makes the dialog non-cancelable, and touching outside never cancels it.
     */
    protected void showProgressDialog(boolean indetermin, String title, boolean asTitle,
                                      DialogInterface.OnCancelListener cancelListener) {
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setIcon(DeviceUtils.getThemeResourceId(this, R.attr.icon_dialog_normal));
            if (!indetermin) {
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            } else {
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setIndeterminate(true);
            }
            if (asTitle) {
                if (title != null && title.length() > 0) {
                    progressDialog.setTitle(title);
                } else {
                    progressDialog.setTitle(getString(R.string.app_name));
                }
            } else {
                progressDialog.setTitle(getString(R.string.app_name));
                if (title != null && title.length() > 0) {
                    progressDialog.setMessage(title);
                }
            }
            if (cancelListener == null) {
                progressDialog.setCancelable(false);
                progressDialog.setOnCancelListener(null);
            } else {
                progressDialog.setCancelable(true);
                progressDialog.setOnCancelListener(cancelListener);
            }
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
    }

    /**
     * Ignored when no dialog is showing. The max is set before the progress so the progress falls
     * within the new range.
     */
    protected void updateProgress(int maxProgress, int progress) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.setMax(maxProgress);
            progressDialog.setProgress(progress);
        }
    }

    // Keeps redrawing the helper view on every animation frame for a while after resume.
    private class AnimationTicker implements Runnable {

        @Override
        public void run() {
            // The ticker re-posts itself each frame until the time since the last resume exceeds
            // DeviceUtils.getBufferSize(), compared as milliseconds; after that it stops posting.
            // Example: with a value of 3000, frames stop about three seconds after resume.
            if (System.currentTimeMillis() - lastResumeTime <= DeviceUtils.getBufferSize()) {
                animationView.invalidate();
                animationView.postOnAnimation(animationRunnable);
            }
        }
    }
}
