package com.veldavik.mobile.utils;

import com.veldavik.mobile.server.PRestService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * JSON helpers.
 */
public final class JSONUtils {

    private JSONUtils() {
    }

    /**
     * Every element must be an object; anything else throws.
     */
    public static ArrayList<JSONObject> jsonArrayToList(JSONArray array) throws JSONException {
        final ArrayList<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    /**
     * Returns a copy of the array without the element at index (JSONArray.remove needs API 19).
     */
    public static JSONArray removeFromJsonArray(JSONArray array, int index) {
        final JSONArray result = new JSONArray();
        for (int i = 0; i < array.length(); i++) {
            if (i != index) {
                result.put(array.opt(i));
            }
        }
        return result;
    }

    /**
     * Replaces the parked sessions with the ones in the parker status' data.sessions. A missing
     * list means no sessions. The sessions are parsed before the old ones are dropped, so a bad
     * entry throws and leaves the previous list in place.
     */
    public static void loadSession(JSONObject parkerStatus) throws JSONException {
        final ArrayList<PSession> sessions = new ArrayList<>();
        final JSONObject data = parkerStatus.optJSONObject("data");
        final JSONArray sessionsJson = data != null ? data.optJSONArray(PRestService.JSONKeys.SESSIONS) : null;

        if (sessionsJson != null) {
            for (int i = 0; i < sessionsJson.length(); i++) {
                sessions.add(new PSession(sessionsJson.getJSONObject(i)));
            }
        }

        Session.getParkedSessions().clear();
        Session.getParkedSessions().addAll(sessions);
    }
}
