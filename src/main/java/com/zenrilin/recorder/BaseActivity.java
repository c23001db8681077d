/*
 * Serves as a base for preference screens. It wraps the context with the selected language before
 * it attaches, and it picks a Holo theme when dark theme is off. It also offers a progress dialog,
 * an in-window spinner overlay and counted orientation locks. On API 24 and later, each resume
 * adds a 1×1 view once and posts a runnable that redraws it every animation frame until a time
 * limit since resume passes. setTheme records each theme id so onCreate can test which theme is
 * active.
 */
package com.zenrilin.recorder;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public abstract class BaseActivity extends PreferenceActivity {
	
	protected static final int NONE = 0;
	/**
	 * Holds the rotation keys of current lock holders with no duplicates; orientation is released
	 * only when this list is empty.
	 */
	private ArrayList<Integer> orientationLocks = new ArrayList<>();
	private ProgressDialog progressDialog = null;
	private View loadingOverlay = null;
	/**
	 * Holds the last id passed to setTheme, or 0 if none was passed.
	 */
	private int themeResId = 0;

	@Override
	protected void attachBaseContext(Context base) {
		// The application is set up from the incoming context before the language is read, and
		// super receives the localized wrapper so resources resolve in that language.
		BBApplication.initFromContext(base);
		String lang = LanguageManager.getSelectedLanguage();

		super.attachBaseContext(LocaleHelper.applyLocale(base, lang));
	}

	/**
	 * Holds the resume time in milliseconds that the redraw loop measures its limit from.
	 */
	private long lastFrameTime = 0;
	private View animationView = null;
	private Runnable animationTask = new RedrawRunnable();
	protected View getAnimationView() {
		return animationView;
	}
	
	public int getThemeResId() {
		return themeResId;
	}



	protected void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			try {
				progressDialog.dismiss();
			}
			catch (Exception ignored) {}
		}
	}

	protected void hideLoading() {
		if (loadingOverlay != null) {
			loadingOverlay.setVisibility(View.GONE);
		}
	}

	protected void showLoading() {
		// The overlay is built once and attached to the window, and later calls only make it
		// visible again.
		if (loadingOverlay == null) {
			ProgressBar spinner = new ProgressBar(this, null,
					android.R.attr.progressBarStyleLarge);
			spinner.setIndeterminate(true);

			RelativeLayout layout = new RelativeLayout(this);
			layout.setGravity(Gravity.CENTER);
			layout.addView(spinner);

			RelativeLayout.LayoutParams params =
					new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT);

			ViewGroup root = (ViewGroup) findViewById(android.R.id.content);
			// Falls back to the decor root when the content frame is not found.
			if (root == null) {
				root = (ViewGroup) getWindow().getDecorView().getRootView();
			}

			root.addView(layout, params);

			loadingOverlay = layout;
		}

		if (loadingOverlay != null) {
			loadingOverlay.setVisibility(View.VISIBLE);
		}
	}


	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate so the theme applies to the views. When dark theme is on, the
		// declared theme stays; otherwise a translucent theme becomes the dialog variant.
		if (!BBApplication.isDarkThemeEnabled()) {
			if (getThemeResId() == R.style.Theme_Translucent) {
				setTheme(R.style.Theme_Holo_Dialog);
			} else {
				setTheme(R.style.Theme_Holo);
			}
		}
		super.onCreate(savedInstanceState);
		DeviceUtils.applyActivityTitle(this);
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		int icon = getActionBarIconRes();
		// The default of 0 leaves the action bar icon unchanged.
		if (icon > 0) {
			getActionBar().setIcon(icon);
		}
	    return super.onCreateOptionsMenu(menu);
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
		// Only the first resume adds the 1×1 view. Every resume moves the start time and starts
		// the loop again.
		if (isAnimationEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			lastFrameTime = System.currentTimeMillis();
			if (animationView == null) {
				animationView = new View(this);
				ViewGroup decor = (ViewGroup)getWindow().getDecorView().getRootView();
		    	decor.addView(animationView, 1, 1);
			}	
			animationView.removeCallbacks(animationTask);
			animationView.postOnAnimation(animationTask);
		}
	}



	@Override
	public void setTheme(int theme) {
		super.setTheme(theme);
		// Keep track of actual theme
		themeResId = theme;
	}

	protected void lockOrientation(int rotation) {
		// Calling lock(90) twice then unlock(90) once releases the orientation, since a repeated
		// key is stored once.
		if (orientationLocks.indexOf(rotation) < 0) {
			orientationLocks.add(rotation);
		}
		try {
			// The rotation argument only names the lock; the request pins whichever of landscape
			// or portrait the configuration reports now.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		} catch (Exception ex) { }
	}
	
	
	protected void unlockOrientation(int rotation) {
		int pos = orientationLocks.indexOf(rotation);
		if (pos >= 0) {
			orientationLocks.remove(pos);
		}
		if (orientationLocks.size() == 0) {
			try {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			} catch (Exception ex) { }		
		}
	}	
	
	
	protected void resetOrientationLocks() {
		orientationLocks.clear();
		try {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} catch (Exception ex) { }
	}
	
	protected void showProgress(boolean isIndeterminate, String message, boolean isLayoutFullScreen, DialogInterface.OnCancelListener cancelHandler) {
		// While a dialog is showing, the call does nothing, so a new message or style is not
		// applied.
		if (progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setIcon(R.drawable.ic_launcher);
			if (!isIndeterminate) {
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			} else {
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		        progressDialog.setIndeterminate(true);
			}
			if (isLayoutFullScreen) {
				// In full-screen layout the message becomes the title instead of the body.
				if (message != null && message.length() > 0) {
					progressDialog.setTitle(message);
				} else {
					progressDialog.setTitle(getString(R.string.str_dialog_title_info));
				}
			} else {
				progressDialog.setTitle(getString(R.string.str_dialog_title_info));
				if (message != null && message.length() > 0) {
					progressDialog.setMessage(message);
				}
			}
			// Without a cancel handler, the dialog cannot be dismissed by back.
			if (cancelHandler == null) {
				progressDialog.setCancelable(false);
				progressDialog.setOnCancelListener(null);
			} else {
				progressDialog.setCancelable(true);
				progressDialog.setOnCancelListener(cancelHandler);
			}
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		}
	}
	
	
	protected void updateProgress(int maxValue, int currentValue) {
		// Does nothing unless a dialog is showing, and it resets the maximum on every call.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.setMax(maxValue);
			progressDialog.setProgress(currentValue);
		}	
	}
	
	
	protected boolean isAnimationEnabled() {
		return true;
	}
	
	protected int getActionBarIconRes() {
		return 0;
	}
	
	private class RedrawRunnable implements Runnable {

		@Override
		public void run() {
			//Keep redrawing each frame until the time limit since onResume has passed
    		if (System.currentTimeMillis() - lastFrameTime > DeviceUtils.getBufferSize()) return;
    		// Invalidating the tiny view forces a frame, and reposting keeps the loop going while
    		// under the limit.
    		animationView.invalidate();
    		animationView.postOnAnimation(animationTask);
		}
		
	}
	
}
