// Stand-in for Play services' InstanceIDListenerService: the token-refresh service that
// services/PPInstanceIdListenerService extends. Our own code, written from that caller.
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Calls onTokenRefresh for each start with action {@link #ACTION_TOKEN_REFRESH}, which is how the
 * push service tells the app that its tokens must be fetched and registered again.
 */
public class InstanceIDListenerService extends Service {

    public static final String ACTION_TOKEN_REFRESH = "com.google.android.gms.iid.InstanceID";

    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_TOKEN_REFRESH.equals(intent.getAction()))
            onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
