/*
 * The parkopedia id is read from the same JSON as the zone, and favourites live in the
 * FAVORITE_ZONES string of AppData as a JSON array. Each method parses that array anew and writes
 * it back whole after a change. A list that was never saved reads as "[]". On a JSONException the
 * stack trace is printed and the stored list is left unchanged, with isFavorited answering false.
 */
package com.veldavik.mobile.utils;

import com.veldavik.mobile.server.PRestService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Parkopedia garage or space on the availability map. Several spaces share their zone's id, so
 * favourites are kept by parkopedia id: entries {"parkopedia_id": ...} in FAVORITE_ZONES.
 */
public class AvailabilityZoneItem extends ZoneItem {

    private final String parkopediaId;

    public AvailabilityZoneItem(JSONObject json) {
        super(json);
        // optString gives "" when the key is absent, so the id is never null.
        parkopediaId = json.optString(PRestService.JSONKeys.PARKOPEDIA_ID);
    }

    public String getParkopediaId() {
        return parkopediaId;
    }

    @Override
    public void favorite() {
        // Returning early keeps a second entry for the same id out of the list.
        if (isFavorited()) {
            return;
        }

        try {
            final JSONArray favorites = new JSONArray(AppData.getString("FAVORITE_ZONES", "[]"));
            final JSONObject newFavorite = new JSONObject();
            newFavorite.put(PRestService.JSONKeys.PARKOPEDIA_ID, parkopediaId);
            favorites.put(newFavorite);
            AppData.setString("FAVORITE_ZONES", favorites.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void unfavorite() {
        try {
            JSONArray favorites = new JSONArray(AppData.getString("FAVORITE_ZONES", "[]"));
            // Only the first matching entry is removed, and returning right away means the loop
            // never steps on over the shortened array.
            for (int i = 0; i < favorites.length(); i++) {
                // An element that is not an object throws here and ends the search with no change
                // saved.
                final JSONObject favorite = favorites.getJSONObject(i);
                if (isThisItem(favorite)) {
                    favorites = JSONUtils.removeFromJsonArray(favorites, i);
                    AppData.setString("FAVORITE_ZONES", favorites.toString());
                    return;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isFavorited() {
        try {
            final JSONArray favorites = new JSONArray(AppData.getString("FAVORITE_ZONES", "[]"));
            for (JSONObject favorite : JSONUtils.jsonArrayToList(favorites)) {
                if (isThisItem(favorite)) {
                    return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Entries of plain zones have no parkopedia id and never match.
     */
    private boolean isThisItem(JSONObject favorite) {
        // isNull is true both for a missing key and for a JSON null value.
        return !favorite.isNull(PRestService.JSONKeys.PARKOPEDIA_ID)
                && favorite.optString(PRestService.JSONKeys.PARKOPEDIA_ID).equals(parkopediaId);
    }
}
