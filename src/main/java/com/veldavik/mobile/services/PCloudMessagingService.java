package com.veldavik.mobile.services;

import android.app.IntentService;
import android.content.Intent;

import com.annimon.stream.Optional;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.PLog;
import com.veldavik.mobile.utils.Whitelabel;

import java.io.IOException;
import java.util.HashMap;

/**
 * Gets a push token and registers it with the server. REGISTERED_FOR_PUSH records whether the
 * server call succeeded.
 */
public class PCloudMessagingService extends IntentService {

	public PCloudMessagingService() {
		super(PCloudMessagingService.class.getName());
	}

	@Override
	public void onHandleIntent(Intent intent) {
		try {
			Optional<String> cloudMessagingSenderId = Whitelabel.getCloudMessagingSenderId();
			// A whitelabel with no sender id skips registration and leaves the flag unchanged.
			if ( ! cloudMessagingSenderId.isPresent()) {
				return;
			}

			InstanceID instanceID = InstanceID.getInstance(this);
			final String token = instanceID.getToken(cloudMessagingSenderId.get(), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

			PRestService.registerForPush(new HashMap<String, String>() {{
				put("registrationId", token);
			}}, response -> AppData.setBoolean("REGISTERED_FOR_PUSH", true),
            response -> AppData.setBoolean("REGISTERED_FOR_PUSH", false));

		} catch (IOException e) {
			// Only logged. The flag stays as it was, and nothing retries until the next token
			// refresh.
			PLog.e("Failed to retrieve push notification token");
        }
	}
}
