/*
 * Lazily created shared holder for the signed-in Facebook user's profile JSON. loadFbUser sends an
 * asynchronous Graph me-request with the current access token for a fixed list of fields. It
 * caches the returned object and then passes it to the caller's callback. The getters read that
 * cache and return their defaults until it has been filled.
 */
package com.veldavik.mobile.utils;

import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;

import org.json.JSONObject;

public class PFacebookUserData {

    public static PFacebookUserData getInstance() {
        if (instance == null) { instance = new PFacebookUserData(); }
        return instance;
    }

    private JSONObject fbUser;
    private static PFacebookUserData instance;

    private void saveParkerInfo(JSONObject jso) {
        this.fbUser = jso;
    }

    public void loadFbUser(FacebookUserDataCallback gotUserData) {
        GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(),
                (object, response) -> {
                    saveParkerInfo(object);
                    gotUserData.callback(object);
                });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,first_name,last_name,email,gender,birthday,timezone,locale");
        request.setParameters(parameters);
        request.executeAsync();
    }

    private String getFbUserString(String attribute, String def) {
        return (fbUser != null && fbUser.optString(attribute) != null)
                ? fbUser.optString(attribute) : def;
    }

    /**
     * Returns the default when nothing is cached or when the attribute is missing or JSON null.
     */
    private Double getFbUserDouble(String attribute, Double def) {
        return (fbUser != null && !fbUser.isNull(attribute))
                ? fbUser.optDouble(attribute) : def;
    }

    public String getFacebookId() { return getFbUserString("id", ""); }

    public String getFirstName() {
        return getFbUserString("first_name", "");
    }

    public String getLastName() {
        return getFbUserString("last_name", "");
    }

    public String getEmail() {
        return getFbUserString("email", "");
    }

    public String getGender() {
        return getFbUserString("gender", "");
    }

    public String getTimeZone() {
        // 25 acts as a not-found marker: a missing timezone yields 25 and therefore an empty
        // string, while a stored value of -5 yields "-5.0".
        Double tz = getFbUserDouble("timezone", 25D);
        return (tz < 25D) ? String.valueOf(tz) : "";
    }

    public interface FacebookUserDataCallback {
        void callback(JSONObject jso);
    }

}
