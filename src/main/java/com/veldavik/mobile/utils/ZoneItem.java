/*
 * Builds one map-clusterable parking zone from a JSON object. The constructor reads position,
 * counts, color and an optional rate once into final fields. Equality compares zone ids only.
 * Favorite state is not kept on the object: favorite, unfavorite and isFavorited each reparse the
 * FAVORITE_ZONES array from AppData on every call and write the whole array back. As a result,
 * separate instances for the same zone id share one stored state.
 */
package com.veldavik.mobile.utils;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;
import com.veldavik.mobile.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZoneItem implements ClusterItem {

    private final int color;

    private final int distanceInFeet;
    private final int availableSpaces;
    private final int occupiedSpaces;
    private final int totalSpaces;

    @SuppressWarnings("FieldCanBeLocal")
    private final LatLng position;

    @SuppressWarnings("FieldCanBeLocal")
    private final String occupancyInputMethodId;

    private final String zoneId;
    private final String zoneName;
    private final String zoneNumber;

    protected final PRate rate;

    /**
     * Missing numeric keys fall back through optInt to 0. Missing coordinates become NaN through
     * optDouble, so a position is still built.
     */
    ZoneItem(JSONObject json) {
        distanceInFeet = json.optInt("distanceinfeet");

        position = new LatLng(json.optDouble("latitude"), json.optDouble("longitude"));

        occupancyInputMethodId = json.optString("occupancy_inputmethod_id", "0");

        // Prefers zone_id and falls back to id when zone_id is absent or null. If neither is
        // present, optString yields an empty string, so zoneId is never null for equals and the
        // favorite lookups.
        if (!json.isNull("zone_id")) {
            zoneId = json.optString("zone_id");
        } else {
            zoneId = json.optString("id");
        }

        zoneName = json.isNull("name") ? null : json.optString("name"); // never use optString here; it can give value of "null" as a string

        zoneNumber = json.optString("number");

        color = ViewUtils.parseColor(json.optString("color"));

        // -1 marks unknown availability, which keeps it apart from a real count of 0 free spaces;
        // occupied and total counts default to 0 instead.
        availableSpaces = !json.isNull("available_spaces") ? json.optInt("available_spaces") : -1;
        occupiedSpaces = json.optInt("occupied_spaces");
        totalSpaces = json.optInt("total_spaces");

        JSONObject jsonRate = json.optJSONObject("rate");
        // Rate is null when the key is absent or is not an object; getRateDescription then returns
        // an empty string.
        rate = jsonRate != null ? new PRate(jsonRate) : null;
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    @Override
    public boolean equals(Object obj) {
        // Only zoneId is compared, so two items with the same id but different counts or rates are
        // equal.
        return (obj instanceof ZoneItem) && zoneId.equals(((ZoneItem) obj).getZoneId());
    }

    public boolean isPaid() {
        return true;
    }

    public int getAvailableSpaces() {
        return availableSpaces;
    }

    public int getColor() {
        return color;
    }

    public int getDistanceInFeet() {
        return distanceInFeet;
    }

    public int getOccupiedSpaces() {
        return occupiedSpaces;
    }

    public int getTotalSpaces() {
        return totalSpaces;
    }

    public String getOccupancyInputMethodId() {
        return occupancyInputMethodId;
    }

    public String getRateDescription() {
        return rate != null ? rate.getExternalDescription() : "";
    }

    public String getZoneId() {
        return zoneId;
    }

    public String getZoneName() {
        return zoneName;
    }

    public String getZoneNumber() {
        return zoneNumber;
    }

    public int getMarkerResource() {
        return R.drawable.marker_image;
    }

    public void favorite() {
        // The early return keeps the stored array free of duplicates. Example: a stored "[]" with
        // zoneId "42" becomes [{"zone_id":"42"}].
        if (isFavorited()) {
            return;
        }

        try {
            final JSONArray favorites = new JSONArray(AppData.getString("FAVORITE_ZONES", "[]"));
            final JSONObject newFavorite = new JSONObject();
            newFavorite.put("zone_id", zoneId);
            favorites.put(newFavorite);
            AppData.setString("FAVORITE_ZONES", favorites.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void unfavorite() {
        try {
            JSONArray favorites = new JSONArray(AppData.getString("FAVORITE_ZONES", "[]"));
            // Only the first matching entry is removed. The result is saved immediately and the
            // method returns; with no match, nothing is written.
            for (int i = 0; i < favorites.length(); i++) {
                if (favorites.getJSONObject(i).optString("zone_id").equals(zoneId)) {
                    favorites = JSONUtils.removeFromJsonArray(favorites, i);
                    AppData.setString("FAVORITE_ZONES", favorites.toString());
                    return;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean isFavorited() {
        try {
            final JSONArray favorites = new JSONArray(AppData.getString("FAVORITE_ZONES", "[]"));
            // Ids are compared as strings, so the stored "42" matches only a zoneId of exactly
            // "42"; an unreadable stored array makes this return false.
            for (JSONObject favorite : JSONUtils.jsonArrayToList(favorites)) {
                if (favorite.optString("zone_id").equals(zoneId)) {
                    return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    public void toggleFavorited() {
        // Reads storage twice, once here and once inside the chosen branch, which also repeats its
        // own check.
        if (isFavorited()) {
            unfavorite();
        } else {
            favorite();
        }
    }

}
