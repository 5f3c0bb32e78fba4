package com.veldavik.mobile.services;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.veldavik.mobile.utils.PLog;
import com.veldavik.mobile.utils.PushNotification;
import com.veldavik.mobile.utils.fastpass.StartFastpassSessionPushNotification;
import com.veldavik.mobile.utils.fastpass.StopFastpassSessionPushNotification;
import com.veldavik.mobile.utils.gated.GatedSessionCompletePushNotification;

public class PNotificationReceiver extends GcmListenerService {

	private static final String TAG = "PNotificationReceiver";

	@Override
	public void onMessageReceived(String from, Bundle data) {
		// Each handler's constructor throws IllegalArgumentException when the bundle is not its
		// type, so the next one is tried. The first handler that accepts wins, so order matters.
		// An IllegalArgumentException from sendNotification also moves on to the next handler.
		boolean success = true;
		try {
			StartFastpassSessionPushNotification notification = new StartFastpassSessionPushNotification(data);
			notification.sendNotification();
		} catch (IllegalArgumentException e) {
			success = false;
		}
		if ( ! success) {
			try {
				StopFastpassSessionPushNotification notification = new StopFastpassSessionPushNotification(data);
				notification.sendNotification();
				success = true;
			} catch (IllegalArgumentException e) {
				success = false;
			}
		}
		if ( ! success) {
			try {
				GatedSessionCompletePushNotification notification = new GatedSessionCompletePushNotification(data);
				notification.sendNotification();
				success = true;
			} catch (IllegalArgumentException e) {
				success = false;
			}
		}
		if ( ! success) {
			try {
				PushNotification notification = new PushNotification(data);
				notification.sendNotification();
			} catch (IllegalArgumentException e) {
				// No handler accepted the message; it is dropped after logging.
				PLog.e(TAG, "Failed to handle push notification " + data.toString());
			}
		}
	}
}
