package com.zenrilin.recorder;

import android.os.Bundle;
import android.widget.TextView;

/**
 * The About screen that MainActivity's About row and the Upgrade buttons open: the app's name,
 * version and whether the full version (the pro licence) is active.
 */
public class AboutActivity extends ActionBarActivity
{
	@Override
	protected int getActionBarIconRes()
	{
		return DeviceInfo.getThemeResourceId(this, R.attr.img_action_about);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setPadding(24, 24, 24, 24);
		text.setText(getString(R.string.app_name) + " " + DeviceInfo.getAppVersion() + "\n"
				+ getString(RecordService.isAutoRecordCallsEnabled() ? R.string.about_full_version : R.string.about_free_version));
		setContentView(text);
	}
}
