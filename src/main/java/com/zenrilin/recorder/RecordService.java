package com.zenrilin.recorder;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

/**
 * The recording service: started with explicit intents by RecordReceiver, the buttons and the
 * widget, and also the app's accessibility service.
 */
public class RecordService extends AccessibilityService
{
	// ---- recording core (service plumbing, state, notifications, settings, encoder feed) ----

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event)
	{
	}

	@Override
	public void onInterrupt()
	{
	}

	// ---- shell, root and native-library members ----

	// ---- licence members ----
}
