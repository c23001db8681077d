/*
 * Decides whether the app may start, based on runtime permissions. On start it refreshes the
 * permission status, then either goes straight to the main screen or shows a prompt with a
 * permission button and a close button. The permission button requests any missing permissions. If
 * some are refused for good, it offers the app settings screen. The overlay permission screen
 * follows when the in-call button setting needs it. The flow ends in proceedToMain, which opens
 * the main activity only when the required permissions are held and the launch action was absent,
 * and always finishes this activity.
 */
package com.zenrilin.recorder;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class LauncherActivity extends ActionBarActivity
{
	/**
	 * An intent carrying this action sets launchedFromAction. The prompt is then skipped only when
	 * every permission is granted, not just the required ones, and proceedToMain never opens the
	 * main activity.
	 */
	public static final String LAUNCH_ACTION = "ACANP";
	
	/**
	 * Request codes that tell apart the results routed into onRequestPermissionsResult and
	 * onActivityResult.
	 */
	private final static int REQUEST_PERMISSIONS = 1;
	private final static int REQUEST_APP_SETTINGS = 2;
	private final static int REQUEST_OVERLAY = 3;
	
	private boolean launchedFromAction = false;

	private Button permissionButton = null;
	private Button closeButton = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if(getIntent() != null && getIntent().getAction() != null && 
				getIntent().getAction().equals(LAUNCH_ACTION) == true)
		{
			launchedFromAction = true;
		}
		
		// Refreshed first so the grant checks below read the current state.
		DeviceUtils.refreshPermissionStatus(true);
		
		// Below Android M, permissions are granted at install time, so no prompt is needed.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M || 
				(launchedFromAction == true &&  DeviceUtils.areAllPermissionsGranted() == true) || 
				(launchedFromAction == false &&  DeviceUtils.areAllRequiredGranted(true) == true))
		{
			proceedToMain();
		}
		else
		{
			setContentView(R.layout.launcher);

			// The call log descriptions are hidden on API 27 and below, or when no call log
			// permissions are declared.
			if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1 || DeviceUtils.hasCallLogPermissionsDeclared() == false)
			{
				TextView descText = (TextView)findViewById(R.id.launcher_desc_log);
				descText.setVisibility(View.GONE);
				descText = (TextView)findViewById(R.id.launcher_desc_accent);
				descText.setVisibility(View.GONE);
			}
			
			closeButton = (Button)findViewById(R.id.launcher_close_button);
			permissionButton = (Button)findViewById(R.id.launcher_permission_button);
			
			View.OnClickListener closeButtonOnClick = new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					proceedToMain();
				}
			};

			View.OnClickListener permissionButtonOnClick = new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					ArrayList<String> listDenied = DeviceUtils.getMissingPermissions(true, false);

					// A null or empty list means there is nothing left to request, so the flow
					// moves on to the overlay check.
					if(listDenied != null && listDenied.size() > 0)
					{
						requestPermissions(listDenied);
					}
					else
					{
						checkOverlayPermission();
					}
				}
			};

			permissionButton.setText(getString(R.string.launcher_permission_button));
			permissionButton.setOnClickListener(permissionButtonOnClick);
			closeButton.setText(getString(R.string.common_close));
			closeButton.setOnClickListener(closeButtonOnClick);
		}
	} 
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		if(requestCode == REQUEST_PERMISSIONS)
		{
			boolean allGranted = true;
			
			// A denial counts as failure only when no rationale would be shown, meaning the user
			// chose not to be asked again. SYSTEM_ALERT_WINDOW denials are skipped because overlay
			// access goes through checkOverlayPermission. The first such denial ends the loop.
			for(int i=0; i<permissions.length; i++)
			{
				if(grantResults[i] == PackageManager.PERMISSION_DENIED)
				{
					if(permissions[i].equals(Manifest.permission.SYSTEM_ALERT_WINDOW) == true ||
							ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]) == true) 
					{
						// Permission denied
					}
					else
					{
						// Never asked again
						allGranted = false;
						break;
					}
				}
			}

			DeviceUtils.refreshPermissionStatus(true);
			
			if(allGranted == true)
			{
				checkOverlayPermission();
			}
			else
			{
				// Cancel continues to the overlay check. The settings button opens this app's
				// details screen, and its return is handled in onActivityResult under
				// REQUEST_APP_SETTINGS.
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						if(which == DialogInterface.BUTTON_NEGATIVE)
						{
							checkOverlayPermission();
						}
						else
						{
							Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							Uri uri = Uri.fromParts("package", getPackageName(), null);
							intent.setData(uri);
			    			startActivityForResult(intent, REQUEST_APP_SETTINGS);
						}
					}
				};

				new AlertDialog.Builder(LauncherActivity.this)
						.setTitle(R.string.permission_title_denied)
						.setIcon(DeviceUtils.getThemeResourceId(this, R.attr.iconAlertDialog))
						.setMessage(R.string.permission_denied_msg)
						.setPositiveButton(R.string.permission_goto_settings, onClickListener)
						.setNegativeButton(R.string.common_cancel, onClickListener)
						.show();
			}
		}
		else
		{
			// Codes not started here are passed to the base class.
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	@Override
	protected int getActionBarIconRes()
	{
		return DeviceUtils.getThemeResourceId(this, R.attr.iconTopNav);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// The result code is ignored. The status is refreshed because the user may have changed
		// grants on the settings screen.
		if(requestCode == REQUEST_APP_SETTINGS)
		{
			DeviceUtils.refreshPermissionStatus(true);
			checkOverlayPermission();
		}
		else if(requestCode == REQUEST_OVERLAY)
		{
			DeviceUtils.refreshPermissionStatus(true);
			proceedToMain();
		}
	}
	
	private void requestPermissions(ArrayList<String> listDenied)
	{
		// Copies the list into the array form that ActivityCompat.requestPermissions takes.
		String[] permissions = new String[listDenied.size()];
		
		for(int i=0; i<listDenied.size(); i++)
		{
			permissions[i] = listDenied.get(i);
		}
		
		ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSIONS);
	}
	
	private void checkOverlayPermission()
	{
		// Check whether permission required
		if(DeviceUtils.hasOverlayPermission() == false && SettingsActivity.isInCallButtonShown() == true)
		{
			Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
			startActivityForResult(intent, REQUEST_OVERLAY);
		}
		else
		{
			proceedToMain();
		}
	}
	
	private void proceedToMain()
	{
		// The activity finishes in both branches, so without the required permissions the app
		// closes after the toast.
		if(DeviceUtils.areAllRequiredGranted(true) == true)
		{
			if(launchedFromAction == false)
			{
				MainActivity.start(LauncherActivity.this);
			}
		}
		else
		{
			Toast.makeText(this, R.string.permission_at_least_required, Toast.LENGTH_LONG).show();
		}
		
		finish();
	}
}
