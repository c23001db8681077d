/*
 * On a connectivity broadcast, initializes the application from the context. If network
 * permissions are held and either the broadcast's network info or DeviceInfo reports a connection,
 * it starts a background version check and a cloud sync.
 */
package com.zenrilin.recorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		BBApplication.initFromContext(context);

		if (intent == null || !DeviceUtils.hasNetworkPermissions()) {
			return;
		}
		
		NetworkInfo nfo = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
		boolean network = nfo != null && nfo.isConnected();
		
		if (network || DeviceInfo.isNetworkConnected(-1)) {
			VersionChecker.checkInBackground(true, false);
			CloudService.startSync(false);
		}
	}
}
