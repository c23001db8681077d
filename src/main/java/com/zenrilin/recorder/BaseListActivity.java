/*
 * Base list screen shared by subclasses, handling locale wrapping, theme choice, a full-screen
 * spinner overlay built on first use, one modal progress dialog, orientation locks counted by tag,
 * and a short burst of per-frame redraws after each resume. attachBaseContext wraps the context
 * before onCreate picks a theme, and setTheme records the style so getThemeResId can report it.
 * The redraw loop runs on a 1x1 view added to the decor root. onResume stamps lastResumeTime and
 * posts FrameRedrawer, which reposts itself until the elapsed time exceeds
 * DeviceUtils.getBufferSize().
 */
package com.zenrilin.recorder;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public abstract class BaseListActivity extends ListActivity {
    protected static final int INITIAL_STATE = 0;
    /**
     * Tags of callers now holding an orientation lock. The screen is released only when this list
     * is empty, so locks taken by different callers stay independent.
     */
    private ArrayList<Integer> orientationLocks = new ArrayList<>();
    /**
     * Only one dialog is tracked, and showProgress creates a new one only when none is showing.
     */
    private ProgressDialog progressDialog = null;
    private View loadingView = null;
    /**
     * Last style passed to setTheme, or 0 before any call. onCreate reads it to pick the light
     * variant.
     */
    private int themeResId = 0;
    /**
     * Wall-clock millis of the latest resume. FrameRedrawer measures against it to end its loop.
     */
    private long lastResumeTime = 0L;
    private View animationView = null;
    private Runnable frameTicker = new FrameRedrawer();

    @Override
    protected void attachBaseContext(Context context) {
        // Runs in the earliest activity callback, before the locale-wrapped context becomes the
        // base context.
        BBApplication.initFromContext(context);
        super.attachBaseContext(LocaleHelper.applyLocale(context, LanguageManager.getSelectedLanguage()));
    }

    public int getThemeResId() {
        return this.themeResId;
    }

    protected void dismissProgress() {
        // Nothing happens when no dialog is showing. Any exception from dismiss is swallowed.
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            try {
                this.progressDialog.dismiss();
            } catch (Exception e) {
            }
        }
    }

    protected void hideLoading() {
        if (this.loadingView != null) {
            this.loadingView.setVisibility(View.GONE);
        }
    }

    protected void showLoading() {
        // The overlay is built once and afterwards only shown or hidden. It is a large
        // indeterminate spinner in a parent-filling RelativeLayout (-1 is MATCH_PARENT), attached
        // to the content frame, or to the decor root if that frame is not found.
        if (this.loadingView == null) {
            ProgressBar pb = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
            pb.setIndeterminate(true);
            RelativeLayout layout = new RelativeLayout(this);
            // 17 is Gravity.CENTER, the horizontal centre flag (1) combined with the vertical
            // centre flag (16).
            layout.setGravity(17);
            layout.addView(pb);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(-1, -1);
            ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
            if (content == null) {
                content = (ViewGroup) getWindow().getDecorView().getRootView();
            }
            content.addView(layout, lp);
            this.loadingView = layout;
        }
        if (this.loadingView != null) {
            this.loadingView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Light styles are applied only when dark mode is off. A subclass that set the dark app
        // theme gets the light app theme. Every other case, including no theme set yet (0), gets
        // the light dialog theme. This must run before super.onCreate so the window is built with
        // it.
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
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The redraw burst needs API 24 or later and a subclass that leaves shouldAnimate true.
        if (shouldAnimate() && Build.VERSION.SDK_INT >= 24) {
            this.lastResumeTime = System.currentTimeMillis();
            // One 1x1 helper view is added to the decor root and reused on every later resume.
            if (this.animationView == null) {
                this.animationView = new View(this);
                ((ViewGroup) getWindow().getDecorView().getRootView()).addView(this.animationView, 1, 1);
            }
            // Removing any pending callback first stops repeated resumes from running two loops at
            // once.
            this.animationView.removeCallbacks(this.frameTicker);
            this.animationView.postOnAnimation(this.frameTicker);
        }
    }

    @Override
    public void setTheme(int resid) {
        super.setTheme(resid);
        // Stored after the super call, so getThemeResId reports the style actually applied.
        this.themeResId = resid;
    }

    protected void lockOrientation(int tag) {
        // A tag is stored once however often it is locked, so a single unlock releases it.
        if (this.orientationLocks.indexOf(tag) < 0) {
            this.orientationLocks.add(tag);
        }
        try {
            // 2 is ORIENTATION_LANDSCAPE. The screen is pinned to landscape (0), otherwise to
            // portrait (1), which freezes the current orientation.
            if (getResources().getConfiguration().orientation == 2) {
                setRequestedOrientation(0);
            } else {
                setRequestedOrientation(1);
            }
        } catch (Exception e) {
        }
    }

    protected void unlockOrientation(int tag) {
        int index = this.orientationLocks.indexOf(tag);
        if (index >= 0) {
            this.orientationLocks.remove(index);
        }
        // Example: lock(5), lock(7), unlock(5) keeps the screen pinned. unlock(7) then empties the
        // list, and -1 (unspecified) gives orientation back to the system.
        if (this.orientationLocks.size() == 0) {
            try {
                setRequestedOrientation(-1);
            } catch (Exception e) {
            }
        }
    }

    protected View getAnimationView() {
        return this.animationView;
    }

    /**
     * Drops every tag at once and unpins the screen, whoever held the locks.
     */
    protected void clearOrientationLocks() {
        this.orientationLocks.clear();
        try {
            setRequestedOrientation(-1);
        } catch (Exception e) {
        }
    }

    protected void showProgress(boolean indeterminate, String message, boolean isTitle, DialogInterface.OnCancelListener cancelListener) {
        // A call while a dialog is showing is ignored entirely, including its message and
        // listener. Use updateProgress to change a visible dialog.
        if (this.progressDialog == null || !this.progressDialog.isShowing()) {
            this.progressDialog = new ProgressDialog(this);
            this.progressDialog.setIcon(DeviceUtils.getThemeResourceId(this, R.attr.icon_dialog_normal));
            if (!indeterminate) {
                // Style 1 is the horizontal bar that updateProgress fills. Style 0 is the spinner.
                this.progressDialog.setProgressStyle(1);
            } else {
                this.progressDialog.setProgressStyle(0);
                this.progressDialog.setIndeterminate(true);
            }
            // With isTitle set, the message becomes the title, falling back to the app name when
            // empty. Otherwise the app name is the title and a non-empty message goes in the body.
            if (isTitle) {
                if (message == null || message.length() <= 0) {
                    this.progressDialog.setTitle(getString(R.string.app_name));
                } else {
                    this.progressDialog.setTitle(message);
                }
            } else {
                this.progressDialog.setTitle(getString(R.string.app_name));
                if (message != null && message.length() > 0) {
                    this.progressDialog.setMessage(message);
                }
            }
            // A null listener makes the back key unable to cancel the dialog. Touches outside
            // never cancel it in either case.
            if (cancelListener == null) {
                this.progressDialog.setCancelable(false);
                this.progressDialog.setOnCancelListener(null);
            } else {
                this.progressDialog.setCancelable(true);
                this.progressDialog.setOnCancelListener(cancelListener);
            }
            this.progressDialog.setCanceledOnTouchOutside(false);
            this.progressDialog.show();
        }
    }

    protected void updateProgress(int maxvalue, int progress) {
        // Does nothing when no dialog is showing. The maximum is set before the progress so the
        // value is scaled against the new maximum.
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.setMax(maxvalue);
            this.progressDialog.setProgress(progress);
        }
    }

    /**
     * Subclasses return false to skip the redraw loop after resume.
     */
    protected boolean shouldAnimate() {
        return true;
    }

    private class FrameRedrawer implements Runnable {
        @Override
        public void run() {
            // Example: if getBufferSize() returned 500, frames would be invalidated and reposted
            // for about 500 ms after the resume. The first frame past that ends the loop without
            // reposting.
            if (System.currentTimeMillis() - BaseListActivity.this.lastResumeTime <= DeviceUtils.getBufferSize()) {
                BaseListActivity.this.animationView.invalidate();
                BaseListActivity.this.animationView.postOnAnimation(BaseListActivity.this.frameTicker);
            }
        }
    }
}
