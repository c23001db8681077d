/*
 * Base activity that localizes its context and applies a light theme when the dark theme is off.
 * It offers subclasses orientation locking by request id, a full-screen loading overlay and a
 * single progress dialog. On Android N and later, each resume starts a ticker that invalidates a
 * 1x1 view on every animation frame for a limited time; subclasses can opt out through
 * needsKeepAlive.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public abstract class BaseFragmentActivity extends FragmentActivity {

  protected static final int DEFAULT_VALUE = 0;

  /**
   * Ids of callers that currently hold an orientation lock; the screen is released only when this
   * list is empty.
   */
  private ArrayList<Integer> lockRequests = new ArrayList<Integer>();
  private ProgressDialog progressDialog = null;
  private View loadingView = null;
  private int themeResId = DEFAULT_VALUE;
  private long lastResumeTime = DEFAULT_VALUE;
  private View keepAliveView = null;
  private Runnable animationTicker = new AnimationTicker();

  // Keeps invalidating the 1x1 view on every animation frame for a while after resume
  private class AnimationTicker implements Runnable {
    public void run() {
      long now = System.currentTimeMillis();
      long duration = now - lastResumeTime;
      // The ticker stops once the milliseconds since the last resume exceed
      // DeviceUtils.getBufferSize(). It is started again on every resume.
      if (duration <= DeviceUtils.getBufferSize()) {
        keepAliveView.invalidate();
        keepAliveView.postOnAnimation(animationTicker);
      }
    }
  }

  @Override
  protected void attachBaseContext(Context base) {
    BBApplication.initFromContext(base);
    String language = LanguageManager.getSelectedLanguage();
    // The base context is wrapped with the selected language's locale before super receives it.
    // BBApplication is initialized first, ahead of the language lookup.
    Context context = LocaleHelper.applyLocale(base, language);
    super.attachBaseContext(context);
  }

  protected View getKeepAliveView() {
    return keepAliveView;
  }

  public int getThemeResId() {
    return themeResId;
  }

  protected void dismissProgress() {
    if (progressDialog != null) {
      if (progressDialog.isShowing()) {
        try {
          // Failures to dismiss are swallowed. The field keeps the old dialog, which showProgress
          // replaces once it is no longer showing.
          progressDialog.dismiss();
        } catch (Exception ignore) {
        }
      }
    }
  }

  protected void hideLoading() {
    if (loadingView != null) {
      loadingView.setVisibility(View.GONE);
    }
  }

  protected void showLoading() {
    // The overlay is built once and added to the content view, or to the decor root when the
    // content view is missing. Later calls only make it visible again.
    if (loadingView == null) {
      ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
      progressBar.setIndeterminate(true);
      RelativeLayout relativeLayout = new RelativeLayout(this);
      relativeLayout.setGravity(Gravity.CENTER);
      relativeLayout.addView(progressBar);
      RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      ViewGroup view = (ViewGroup) findViewById(android.R.id.content);
      if (view == null) {
        view = (ViewGroup) getWindow().getDecorView().getRootView();
      }
      view.addView(relativeLayout, layoutParams);
      loadingView = relativeLayout;
    }
    if (loadingView != null) {
      loadingView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  protected void onCreate(@android.support.annotation.Nullable Bundle savedInstanceState) {
    if (!BBApplication.isDarkThemeEnabled()) {
      // themeResId holds the value from the last setTheme call. If that is the dark app theme, the
      // light app theme is used; otherwise, including 0 when none was set, the light dialog theme
      // is used.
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
    if (needsKeepAlive() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      // This is reset on every resume, so the ticker's time window restarts.
      lastResumeTime = System.currentTimeMillis();
      if (keepAliveView == null) {
        keepAliveView = new View(this);
        ViewGroup view = (ViewGroup) getWindow().getDecorView().getRootView();
        view.addView(keepAliveView, 1, 1);
      }
      // Removing first keeps at most one pending ticker when a resume happens while one is still
      // running.
      keepAliveView.removeCallbacks(animationTicker);
      keepAliveView.postOnAnimation(animationTicker);
    }
  }

  @Override
  public void setTheme(int resId) {
    super.setTheme(resId);
    // Recorded so onCreate can tell which theme was requested.
    this.themeResId = resId;
  }

  //
  // Orientation
  //

  protected void lockOrientation(int requestId) {
    int index = lockRequests.indexOf(requestId);
    // Each id is stored once. Locking again with the same id still reapplies the current
    // orientation.
    if (index < 0) {
      lockRequests.add(requestId);
    }
    try {
      int orientation = getResources().getConfiguration().orientation;
      // Any orientation other than landscape, including undefined, locks to portrait.
      if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
      } else {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      }
    } catch (Exception ignore) {
    }
  }

  protected void unlockOrientation(int requestId) {
    int index = lockRequests.indexOf(requestId);
    if (index >= 0) {
      // This removes by position, which is why the index is looked up first. For example, with
      // locks 1 and 2 held, unlocking 1 keeps the screen locked and unlocking 2 releases it. An
      // unknown id removes nothing but still releases the screen if the list is empty.
      lockRequests.remove(index);
    }
    if (lockRequests.size() == 0) {
      try {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
      } catch (Exception ignore) {
      }
    }
  }

  protected void clearOrientationLocks() {
    lockRequests.clear();
    try {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    } catch (Exception ignore) {
    }
  }

  //
  // Progress Dialog
  //

  protected void showProgress(boolean indeterminate, String message, boolean messageAsTitle, DialogInterface.OnCancelListener onCancelListener) {
    // A new dialog is made only when none is showing. A call while one is visible is ignored,
    // including its message and listener.
    if (progressDialog == null || !progressDialog.isShowing()) {
      progressDialog = new ProgressDialog(this);
      progressDialog.setIcon(DeviceUtils.getThemeResourceId(this, R.attr.icon_dialog_normal));

      if (!indeterminate) {
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
      } else {
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
      }

      // With messageAsTitle, the message becomes the title; otherwise the app name is the title
      // and the message is the body. A null or empty message leaves only the app name as the
      // title.
      if (messageAsTitle) {
        if (message != null && message.length() > 0) {
          progressDialog.setTitle(message);
        } else {
          progressDialog.setTitle(getString(R.string.app_name));
        }
      } else {
        progressDialog.setTitle(getString(R.string.app_name));
        if (message != null && message.length() > 0) {
          progressDialog.setMessage(message);
        }
      }

      // A null listener makes the dialog non-cancelable. Touching outside the dialog never cancels
      // it.
      if (onCancelListener == null) {
        progressDialog.setCancelable(false);
        progressDialog.setOnCancelListener(null);
      } else {
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(onCancelListener);
      }

      progressDialog.setCanceledOnTouchOutside(false);
      progressDialog.show();
    }
  }

  protected void updateProgress(int max, int progress) {
    // This does nothing when no dialog is showing. The values suit the horizontal style made for
    // non-indeterminate calls.
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.setMax(max);
      progressDialog.setProgress(progress);
    }
  }

  /**
   * Subclasses return false to skip the keep-alive ticker.
   */
  protected boolean needsKeepAlive() {
    return true;
  }

}
