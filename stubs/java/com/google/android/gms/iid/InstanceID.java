// Stand-in for Play services' InstanceID: only the members this app calls
// (services/PCloudMessagingService). Our own code.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * The identity of this installation: a random id made on first use and kept in the app's
 * preferences. A token is derived from that id, the sender and the scope, so it stays the same
 * for one installation and differs between installations.
 */
public class InstanceID {

    private static final String PREFERENCES = "com.google.android.gms.iid.stand_in";
    private static final String KEY_ID = "instance_id";

    private static InstanceID instance;

    private final Context context;
    private final String id;

    private InstanceID(Context context, String id) {
        this.context = context;
        this.id = id;
    }

    /** One instance per application (a test run's new application gets a new one). */
    public static synchronized InstanceID getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            SharedPreferences preferences = application.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            String id = preferences.getString(KEY_ID, null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                preferences.edit().putString(KEY_ID, id).commit();
            }
            instance = new InstanceID(application, id);
        }
        return instance;
    }

    /**
     * A token of the form "<instance id>:<digest>" for the sender (authorizedEntity) and scope.
     * Throws IOException for an empty sender or scope, as no token can be issued for them.
     */
    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty() || scope == null || scope.isEmpty())
            throw new IOException("INVALID_PARAMETERS");
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest((id + "|" + authorizedEntity + "|" + scope).getBytes(StandardCharsets.UTF_8));
            return id + ":" + Base64.encodeToString(hash, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
