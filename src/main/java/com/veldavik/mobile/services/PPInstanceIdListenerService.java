package com.veldavik.mobile.services;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;
import com.veldavik.mobile.utils.PLog;

public class PPInstanceIdListenerService extends InstanceIDListenerService {
	private static final String TAG = PPInstanceIdListenerService.class.getName();

	@Override
	public void onTokenRefresh() {
		// A new token must be sent to the server again, so registration is rerun.
		PLog.i(TAG, "Refreshing GCM token");
		Intent intent = new Intent(this, PCloudMessagingService.class);
		startService(intent);
	}
}
