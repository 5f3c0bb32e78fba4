// Stand-in for Play services' GoogleCloudMessaging (GCM): only the member this app calls
// (services/PCloudMessagingService). Our own code.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {

    /** The scope of a push token, passed to InstanceID.getToken. */
    public static final String INSTANCE_ID_SCOPE = "GCM";

    private GoogleCloudMessaging() {
    }
}
