/*
 * Activity with the main action-bar icon that records the action of its launching intent when it
 * is created.
 */
package com.zenrilin.recorder;

import android.os.Bundle;

public class IntentProcessActivity extends ActionBarActivity {
	@Override
	protected int getActionBarIconRes() { return DeviceInfo.getThemeResourceId(this, R.attr.img_action_main); }
	private String intentAction = null;
	
	//*** onCreate ***//
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.intentAction = this.getIntent().getAction();
	}	

	@Override
	protected void onResume() {
		super.onResume();
	}
}
