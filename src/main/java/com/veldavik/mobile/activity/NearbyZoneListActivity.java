/*
 * Shows a list of parking zones for one of three sources: those near the user's location, the
 * zones saved as favorites, or a bundled mock response in the tutorial flow. From the list the
 * user can start parking or open zone details. onCreate builds the adapter once, and onResume
 * calls loadData every time, so each return to the screen fetches the list again. Every load path
 * ends in populateZoneList, which clears the adapter, parses the "data" array, reorders the items
 * for the current mode and toggles the empty-state view. The "favoritesMode" parameter and the
 * "map_availability_enabled" operator setting are read in several places. Together they pick the
 * row layout, decide whether a row tap starts parking, and set how the items are ordered.
 */
package com.veldavik.mobile.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.veldavik.mobile.R;
import com.veldavik.mobile.adapters.NearbyZonesListAdapter;
import com.veldavik.mobile.i18n.AutoSizeListView;
import com.veldavik.mobile.i18n.PPTextView;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.AvailabilityZoneItem;
import com.veldavik.mobile.utils.JSONUtils;
import com.veldavik.mobile.utils.LocaleUtils;
import com.veldavik.mobile.utils.PZone;
import com.veldavik.mobile.utils.ParkingSessionUtils;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.Utils;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.utils.Whitelabel;
import com.veldavik.mobile.utils.ZoneItem;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearbyZoneListActivity extends PActivity {

    /**
     * Created in initComponents and used by every load and click handler, so it must exist before
     * onResume reaches loadData.
     */
    private NearbyZonesListAdapter nearbyZonesAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nearby_zone_list);
        setupUI(findViewById(R.id.parent));
        initComponents();
    }

    @Override
    public void onResume() {
        super.onResume();
        loadData();
    }

    private void initComponents() {
        // Favorites mode changes the header title and hides the map button, so onMapButtonClick is
        // only reachable in the other modes.
        if (activityParams.getBoolean("favoritesMode", false)) {
            ((PPTextView) findViewById(R.id.viewHeader)).setText(Strings.get(R.string.nzl_favorites_title));
            findViewById(R.id.mapButton).setVisibility(View.GONE);
        }
        AutoSizeListView nearbyZonesList = (AutoSizeListView) findViewById(R.id.nearbyZonesList);
        // With availability enabled, rows are not clickable as a whole. Actions arrive only
        // through the button handlers below, which read the row position from the button's Integer
        // tag.
        if (Whitelabel.getOperatorSettings().isEnabled("map_availability_enabled")) {
            nearbyZonesAdapter = new NearbyZonesListAdapter(this, R.layout.availability_nearby_zone_list_item, true);
        } else {
            nearbyZonesAdapter = new NearbyZonesListAdapter(this, R.layout.nearby_zone_list_item, false);
            // Without availability, tapping a row sends that zone straight into selectZone with
            // startParking true.
            nearbyZonesList.setOnItemClickListener((parent, view, position, id) -> selectZone((ZoneItem) parent.getItemAtPosition(position), true));
        }
        nearbyZonesList.setAdapter(nearbyZonesAdapter);
    }

    /**
     * <h1>Nearby Zone List Load Data</h1>
     * <b>Normal Mode:</b> Calls <i>loadNearbyZones()</i> to load data.<br>
     * <b>Favorites Mode:</b> Checks if "FAVORITE_ZONES" exists in AppData. If exists, calls <i>loadFavoriteZones()</i> to populate the listview.
     * Otherwise, "no favorites" alert is displayed and exits activity.<br>
     * <b>Tutorial Flow:</b> Populates list view using mocked nearby zones JSONObject formatted like a server response and utilized
     * in <i>populateZoneList()</i>.
     */
    private void loadData() {
        // Favorites mode is checked first, so it wins when tutorialFlow is also set.
        if (activityParams.getBoolean("favoritesMode", false)) {
            if (AppData.has("FAVORITE_ZONES")) {
                loadFavoriteZones();
            } else {
                // Clears rows left from an earlier load before the alert. Dismissing the alert
                // navigates back.
                runOnUiThread(() -> nearbyZonesAdapter.clear());
                ViewUtils.alert(NearbyZoneListActivity.this, Strings.get(R.string.nzl_no_favorite_zones), "", this::navigateBack);
            }
        } else if (activityParams.getBoolean("tutorialFlow", false)) {
            try {
                // If the bundled mock fails to parse, the exception is swallowed and the list and
                // empty view stay as they were.
                populateZoneList(new JSONObject(
                        Utils.loadRawString(R.raw.park_right_tutorial_mock_nearby_zones)));
            } catch (JSONException ignored) {
            }
        } else {
            loadNearbyZones();
        }
    }

    /**
     * Calls PRestService.getNearZonesWithOccupancy() to retrieve the nearby zones with occupancy and populates list view using returned data.
     * Sets "No Nearby Zones" message to true if an error is returned.
     */
    private void loadNearbyZones() {
        showSpinner(Strings.get(R.string.fp_loading_zones));
        LatLng userLocation = LocaleUtils.getUserLocation();
        // Both callbacks hide the spinner first. On error, only the empty-state view is shown, and
        // rows from an earlier load remain because only populateZoneList clears the adapter.
        PRestService.getNearZonesWithOccupancy(
                new HashMap<String, String>() {{
                    put("latitude", String.valueOf(userLocation.latitude));
                    put("longitude", String.valueOf(userLocation.longitude));
                    put("searchRadiusInFeet", String.valueOf(5280)); // 1 mile
                }},
                successResponse -> {
                    hideSpinner();
                    populateZoneList(successResponse);
                },
                errorResponse -> {
                    hideSpinner();
                    setViewVisibility(findViewById(R.id.noNearbyZones), true);
                }
        );
    }

    private void loadFavoriteZones() {
        showSpinner(Strings.get(R.string.fp_loading_zones));
        PRestService.getFavoriteZones(
                new HashMap<String, String>() {{
                    // Sends the comma-joined, deduplicated parkopedia ids. For example, favorites
                    // [{parkopedia_id:"a"},{parkopedia_id:"a"},{zone_id:"z"}] send "a", and the
                    // zone-id-only favorite is not queried.
                    put("parkopediaIds", getFavoriteZoneIdsForQuery());
                }},
                successResponse -> {
                    hideSpinner();
                    populateZoneList(successResponse);
                },
                errorResponse -> {
                    hideSpinner();
                    setViewVisibility(findViewById(R.id.noNearbyZones), true);
                }
        );
    }

    private void populateZoneList(JSONObject jsonObject) {
        // The adapter changes are posted to the UI thread so server callbacks can call this
        // method. clear is queued before addAll, so the old rows go first.
        runOnUiThread(() -> nearbyZonesAdapter.clear());
        try {
            ArrayList<ZoneItem> unprocessedZoneItems =
                    Utils.parseZoneItems(jsonObject.getJSONArray("data"));
            // An empty "data" array leaves the already-cleared list empty and shows the
            // empty-state view.
            if (!unprocessedZoneItems.isEmpty()) {
                runOnUiThread(() -> nearbyZonesAdapter.addAll(processZoneItems(unprocessedZoneItems)));
                setViewVisibility(findViewById(R.id.noNearbyZones), false);
            } else {
                setViewVisibility(findViewById(R.id.noNearbyZones), true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            setViewVisibility(findViewById(R.id.noNearbyZones), true);
        }
    }

    /**
     * The order of the checks matters. Favorites mode keeps the order in which favorites are
     * stored, even when availability is on. Availability mode keeps the server's order. Every
     * other case is sorted by distance.
     */
    private ArrayList<ZoneItem> processZoneItems(ArrayList<ZoneItem> unprocessedZoneItems) {
        if (activityParams.getBoolean("favoritesMode", false)) {
            return processFavoritedZones(unprocessedZoneItems);
        } else if (Whitelabel.getOperatorSettings().isEnabled("map_availability_enabled")) {
            return unprocessedZoneItems;
        }
        return sortZoneItemsByDistance(unprocessedZoneItems);
    }

    /**
     * Selection sort in O(n²): each outer pass picks the nearest item not yet in the result, found
     * with contains/equals. Ties keep the earlier item because the comparison is strict. For
     * example, distances [900, 300, 600] come out as 300, 600, 900.
     */
    private ArrayList<ZoneItem> sortZoneItemsByDistance(ArrayList<ZoneItem> unsortedZoneItems) {
        ArrayList<ZoneItem> sortedZoneItems = new ArrayList<>();
        for (ZoneItem ignored : unsortedZoneItems) {
            ZoneItem nearestZone = null;
            for (ZoneItem zoneItem : unsortedZoneItems) {
                if (!sortedZoneItems.contains(zoneItem)) {
                    if (nearestZone == null) {
                        nearestZone = zoneItem;
                    } else if (zoneItem.getDistanceInFeet() < nearestZone.getDistanceInFeet()) {
                        nearestZone = zoneItem;
                    }
                }
            }
            sortedZoneItems.add(nearestZone);
        }
        return sortedZoneItems;
    }

    /**
     * Walks the stored favorite ids in order, and each id takes the first matching item not
     * already taken. Items that match no id are dropped, and ids that match nothing add nothing.
     * An AvailabilityZoneItem whose parkopedia id differs still falls through to the zone id
     * comparison.
     */
    private ArrayList<ZoneItem> processFavoritedZones(ArrayList<ZoneItem> unprocessedZoneItems) {
        ArrayList<ZoneItem> processedZoneItems = new ArrayList<>();
        for (String favoriteZoneId : getFavoriteZoneIdsForProcessing()) {
            for (ZoneItem zoneItem : unprocessedZoneItems) {
                if (!processedZoneItems.contains(zoneItem)) {
                    if (zoneItem instanceof AvailabilityZoneItem && ((AvailabilityZoneItem) zoneItem).getParkopediaId().equals(favoriteZoneId)) {
                        processedZoneItems.add(zoneItem);
                        break;
                    } else if (zoneItem.getZoneId().equals(favoriteZoneId)) {
                        processedZoneItems.add(zoneItem);
                        break;
                    }
                }
            }
        }
        return processedZoneItems;
    }

    /**
     * Returns "" when there are no favorites. If parsing fails partway, the exception is caught
     * and the ids collected so far are still joined.
     */
    private String getFavoriteZoneIdsForQuery() {
        ArrayList<String> favoriteZoneIds = new ArrayList<>();
        try {
            JSONArray favoriteZones = new JSONArray(AppData.getString("FAVORITE_ZONES", "[]"));
            for (JSONObject favoriteZone : JSONUtils.jsonArrayToList(favoriteZones)) {
                if (!favoriteZone.isNull("parkopedia_id") && !favoriteZoneIds.contains(favoriteZone.getString("parkopedia_id"))) {
                    favoriteZoneIds.add(favoriteZone.getString("parkopedia_id"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return TextUtils.join(",", favoriteZoneIds);
    }

    /**
     * With availability on, a favorite gives its parkopedia_id, or its zone_id when that is null.
     * With availability off, it gives zone_id only. These ids are not deduplicated, so a repeated
     * id can claim a second item carrying the same id.
     */
    private ArrayList<String> getFavoriteZoneIdsForProcessing() {
        ArrayList<String> favoriteZoneIds = new ArrayList<>();
        try {
            JSONArray favoriteZones = new JSONArray(AppData.getString("FAVORITE_ZONES", "[]"));
            for (JSONObject favoriteZone : JSONUtils.jsonArrayToList(favoriteZones)) {
                if (Whitelabel.getOperatorSettings().isEnabled("map_availability_enabled")
                        && !favoriteZone.isNull("parkopedia_id")) {
                    favoriteZoneIds.add(favoriteZone.getString("parkopedia_id"));
                } else if (!favoriteZone.isNull("zone_id")) {
                    favoriteZoneIds.add(favoriteZone.getString("zone_id"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return favoriteZoneIds;
    }

    /**
     * Calls PRestService.zoneCheck() and starts parking or opens ZoneInfoActivity depending on the value of startParking parameter.
     *
     * @param zoneItem      the zone to be selected.
     * @param startParking  boolean, if true, starts a parking flow. If false, opens ZoneInfoActivity.
     */
    private void selectZone(ZoneItem zoneItem, boolean startParking) {
        // The zone is verified by zone id only. On success, the server's "data" object, not the
        // list item, becomes the selected zone.
        showSpinner(Strings.get(R.string.zw_verifying_zone));
        PRestService.zoneCheck(
                new HashMap<String, String>() {{
                    put("zoneId", zoneItem.getZoneId());
                }},
                onSuccessResponse -> {
                    hideSpinner();
                    try {
                        if (startParking) {
                            // The parking path hands the checked zone to ParkingSessionUtils and
                            // continues with navigateForwardAfterSelectZone.
                            ParkingSessionUtils.selectZone(new PZone(onSuccessResponse.getJSONObject("data")), ParkingSessionUtils::navigateForwardAfterSelectZone);
                        } else {
                            // store zone data and start ZoneInfoActivity
                            Session.setZone(new PZone(onSuccessResponse.getJSONObject("data")));
                            Router.go(ZoneInfoActivity.class);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ViewUtils.showApiErrorMessage();
                    }
                },
                onFailResponse -> {
                    hideSpinner();
                    ViewUtils.showApiErrorMessage(
                            onFailResponse,
                            Strings.get(R.string.zw_error_title),
                            Strings.get(R.string.zw_error_message)
                    );
                }
        );
    }

    /**
     * Handles favorite button on list item click.
     *
     * @param view  the clicked favorite button in nearby zone list item.
     */
    public void onToggleFavorite(View view) {
        // The button's tag must be an Integer row position. The adapter is redrawn after the
        // item's favorite flag flips.
        ZoneItem zoneItem = nearbyZonesAdapter.getItem((Integer) view.getTag());
        if (zoneItem != null) {
            zoneItem.toggleFavorited();
            nearbyZonesAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Gets zone item and start ZoneInfoActivity.
     *
     * @param view  the additional zone info access button.
     */
    public void onMoreDetailsButtonClick(View view) {
        ZoneItem zoneItem = nearbyZonesAdapter.getItem((Integer) view.getTag());
        if (zoneItem != null) {
            // Unlike selectZone with startParking false, this makes no zone check. It stores the
            // list item itself in the Session and opens the details screen.
            Session.setZoneItem(zoneItem);
            Router.go(ZoneInfoActivity.class);
        }
    }

    public void onPayButtonClick(View view) {
        ZoneItem zoneItem = nearbyZonesAdapter.getItem((Integer) view.getTag());
        if (zoneItem != null) {
            selectZone(zoneItem, true);
        }
    }

    public void onMapButtonClick(View view) {
        // When this screen was opened from the map, finishing returns to that map instead of
        // stacking another one. Otherwise the map opens with fromNearbyZoneListActivity set.
        if (activityParams.getBoolean("fromMapActivity", false)) {
            finish();
        } else {
            Router.go(ParkingMapActivity.class, new HashMap<String, Object>() {{
                put("fromNearbyZoneListActivity", true);
            }});
        }
    }

}
