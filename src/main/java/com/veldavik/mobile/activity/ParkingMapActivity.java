/*
 * Shows a map of parking zones around a focus point and a search bar that combines zone-number
 * lookup, Google Places autocomplete and a locally stored place-search history. onCreate wires the
 * views and asks for the map asynchronously; onMapReady then installs the map listeners, places
 * the camera and loads the first zones. Each camera-idle event records the camera and visible
 * bounds and reloads nearby zones into the cluster manager, unless a zone info window is open. The
 * renderer records each drawn marker's id in zoneMarkers or zoneClusterMarkers, and the click
 * handlers look markers up there. Typing in the search bar is debounced by 500 ms before searchMap
 * runs.
 */
package com.veldavik.mobile.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.annimon.stream.Stream;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.adapters.PlacesAutoCompleteAdapter;
import com.veldavik.mobile.adapters.RecentZonesListAdapter;
import com.veldavik.mobile.fragments.PMapFragment;
import com.veldavik.mobile.i18n.AutoSizeListView;
import com.veldavik.mobile.i18n.PPTextView;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.AvailabilityZoneItem;
import com.veldavik.mobile.utils.GooglePlaceAutocompleteResult;
import com.veldavik.mobile.utils.JSONUtils;
import com.veldavik.mobile.utils.LocaleUtils;
import com.veldavik.mobile.utils.PLog;
import com.veldavik.mobile.utils.PRecentZone;
import com.veldavik.mobile.utils.PZone;
import com.veldavik.mobile.utils.ParkingSessionUtils;
import com.veldavik.mobile.utils.Permissions;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.Utils;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.utils.Whitelabel;
import com.veldavik.mobile.utils.ZoneItem;
import com.veldavik.mobile.utils.ui.ClearableEditText;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the item-click listener for both place lists (autocomplete results and search history)
 * and as the callback that receives the map from the map fragment.
 */
public class ParkingMapActivity extends PFragmentActivity
        implements AdapterView.OnItemClickListener, OnMapReadyCallback {

    /**
     * Used as the zone search radius until the first camera-idle event sets mapBounds; 5280 feet
     * is one mile.
     */
    private static final int DEFAULT_SEARCH_RADIUS_IN_FEET = 5280;
    /**
     * Pixel padding kept around the item bounds when the camera zooms to fit a tapped cluster.
     */
    private static final int PADDING_PIXELS = 100;
    /**
     * Only the starting hue of the HSV array in onBeforeClusterItemRendered; Color.colorToHSV
     * replaces all three entries from the zone color before the hue is read.
     */
    private static final float DEFAULT_ZONE_MARKER_HUE = 300.0F;
    /**
     * Keyed by Marker id and filled by ZoneRenderer.onClusterItemRendered; a marker found here is
     * a single zone, and its ZoneItem feeds the info window title, body and click. Cleared on
     * every zone reload, before the renderer refills it.
     */
    private final HashMap<String, ZoneItem> zoneMarkers = new HashMap<>();
    /**
     * Keyed by Marker id and filled by ZoneRenderer.onClusterRendered; taps on these markers are
     * handed to the cluster manager so its cluster-click listener zooms in.
     */
    private final HashMap<String, Cluster<ZoneItem>> zoneClusterMarkers = new HashMap<>();
    // map search list and search bar
    private final Handler mapSearchHandler = new Handler();
    /**
     * Centre for the zone and autocomplete requests; set in initMap and then on each camera-idle
     * event, and read by getSearchRadius and the request parameters, so it must be set before any
     * of those run.
     */
    private LatLng focusedMapCoordinates;
    private ScrollView recentZonesScrollContainer;
    private RecentZonesListAdapter recentZonesAdapter;
    private ScrollView mapSearchScrollContainer;
    private PlacesAutoCompleteAdapter placesAutoCompleteAdapter;
    private PlacesAutoCompleteAdapter placesSearchHistoryAdapter;
    private ClearableEditText mapSearchBarInput;
    private PPTextView mapSearchZoneListHeader;
    private RelativeLayout mapSearchZoneList;
    private PPTextView zoneNumberHelpButton;
    /**
     * Visible region from the last camera-idle event; stays null until then, which makes
     * getSearchRadius return the default radius.
     */
    private LatLngBounds mapBounds;
    /**
     * Last idle camera, read by ZoneRenderer.shouldRenderAsCluster; before the first idle event
     * the renderer falls back to the operator's default zoom.
     */
    private CameraPosition cameraPosition;
    /**
     * Set by selectZone when zone search focuses the map; once that zone's marker is rendered the
     * renderer opens it and clears this so it happens once.
     */
    private String zoneSearchFocusOnMapZoneId;
    private Marker userPositionMarker;
    /**
     * Marker whose info window was opened last through showInfoWindow; isInfoWindowVisible checks
     * whether it is still shown and on screen.
     */
    private Marker selectedMarker;
    /**
     * Latest raw text of the search bar, read by mapSearchTask when it fires so the search uses
     * the newest text rather than the text at scheduling time.
     */
    private String mapSearchInput = "";
    private ClusterManager<ZoneItem> zoneClusterManager;
    /**
     * Set just before onItemClick writes the chosen place into the search bar, so the resulting
     * afterTextChanged skips scheduling a search; afterTextChanged resets it.
     */
    private boolean goingToPlace = false;
    /**
     * True from a zone marker tap until the camera-idle event after it; while true, zone reloads
     * are skipped so the tapped marker is not removed while its info window opens.
     */
    private boolean showingInfoWindow = false;
    private GoogleMap map;
    /**
     * While true, further camera-idle events are ignored; a runnable posted 500 ms later clears
     * it, so zones reload at most about twice a second.
     */
    private boolean cameraIdleGuard = false;
    private Handler cameraIdleGuardHandler = new Handler();
    private final Runnable mapSearchTask = new Runnable() {
        public void run() {
            searchMap(mapSearchInput);
        }
    };

    /**
     * Highest zoom the map allows; at or above it the renderer draws every zone as its own marker.
     */
    private float maxZoomLevel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setupUI and initComponents only prepare views; anything that needs the map waits for
        // onMapReady, since getMapAsync delivers the map later.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parking_map);
        setupUI(findViewById(R.id.parent));
        initComponents();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads zones when the screen comes back, for instance from the filters screen; before
        // the map is ready initMap does the first load, and the tutorial flow shows bundled mock
        // zones instead.
        if (map != null && !activityParams.getBoolean("tutorialFlow", false))
            getNearZonesWithOccupancy();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        initMap();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Serves both the autocomplete list and the history list, since both adapters hold
        // GooglePlaceAutocompleteResult rows.
        final GooglePlaceAutocompleteResult place = (GooglePlaceAutocompleteResult) adapterView.getItemAtPosition(position);
        // Must be set before setText, whose text-change callback would otherwise schedule a search
        // for the place description.
        goingToPlace = true;
        mapSearchBarInput.setText(place.getDescription());
        // Runs the left action that setFocusTouchAction installs while the search panel is open,
        // which is hideSearchPanelAndShowMap.
        mapSearchBarInput.callLeftTouchAction();

        // Fetches details for the chosen place id; on success the place is saved to the search
        // history, then data.geometry.location becomes the user marker and camera target.
        PRestService.googlePlacesDetail(new HashMap<String, String>() {{
            put("placeId", place.getId());
        }}, response -> {
            // Add this place to search history
            addEntryToPlacesSearchHistory(place.getId(), place.getDescription());
            runOnUiThread(() -> {
                try {
                    JSONObject jsonLocation = response.getJSONObject("data")
                            .getJSONObject("geometry").getJSONObject("location");
                    // A missing lat or lng is read as 0.
                    LatLng userPosition = new LatLng(
                            jsonLocation.optDouble("lat", 0),
                            jsonLocation.optDouble("lng", 0));
                    setUserPositionMarker(userPosition);
                    // Pans without changing the current zoom.
                    runOnUiThread(() -> map.animateCamera(
                            CameraUpdateFactory.newLatLngZoom(userPosition, map.getCameraPosition().zoom)));
                } catch (JSONException e) {
                }
            });
        }, response -> {
        });
    }

    public void onMyLocationButtonClick(View v) {
        // Stands in for the built-in location button, which initMap hides; recentres on
        // LocaleUtils.getUserLocation at the current zoom.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(LocaleUtils.getUserLocation(), map.getCameraPosition().zoom));
    }

    public void onNearbyZoneListClick(View v) {
        // When this map was opened from the nearby zone list, going back returns to it instead of
        // stacking another list; otherwise the list opens flagged as coming from the map.
        if (activityParams.getBoolean("fromNearbyZoneListActivity", false))
            Router.back();
        else
            Router.go(NearbyZoneListActivity.class, new HashMap<String, Object>() {{
                put("fromMapActivity", true);
            }});
    }

    public void onLocationFiltersClick(View v) {
        Router.go(MapFiltersActivity.class);
    }

    private void initComponents() {
        // The side menu is offered only when the map was opened neither from the nearby zone list
        // nor from home; in those two cases the back button is shown in its place.
        setMenuEnabled(!activityParams.getBoolean("fromNearbyZoneListActivity", false) &&
                !activityParams.getBoolean("fromHomeActivity", false), 2);
        setViewVisibility(findViewById(R.id.menuImageView), menuEnabled);
        setViewVisibility(findViewById(R.id.backButton), !menuEnabled);

        ((PMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapView)).getMapAsync(this);
        setViewVisibility(findViewById(R.id.locationListModeIcon), Whitelabel.getOperatorSettings().isEnabled("location_list_mode_enabled"));
        initMapComponents();
        initMapFilterData();
    }

    private void setUserPositionMarker(LatLng position) {
        // Removing the previous marker keeps a single user-position marker on the map.
        if (userPositionMarker != null)
            userPositionMarker.remove();

        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(position);
        // A z-index of 1 draws this marker above zone markers, which keep the default of 0.
        markerOptions.zIndex(1.0f);
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.user_position_marker));
        userPositionMarker = map.addMarker(markerOptions);
    }

    private void initMap() {
        // With location permission the map shows the device location; without it a GPS dialog is
        // shown and the camera pans to the operator's default coordinates.
        if (Permissions.isGranted(Permissions.LOCATION_PERMISSIONS))
            map.setMyLocationEnabled(true);
        else {
            showGPSDialog();

            try {
                // The setting is read as "latitude,longitude"; for example "12.5,-3.25" gives
                // LatLng(12.5, -3.25). A missing or malformed value is logged and the camera stays
                // where it is.
                String[] operatorDefaultCoordinates = Whitelabel.getOperatorSettings()
                        .getString("default_map_coordinates").split(",");
                LatLng mapCoordinates = new LatLng(Double.parseDouble(operatorDefaultCoordinates[0]),
                        Double.parseDouble(operatorDefaultCoordinates[1]));
                map.animateCamera(CameraUpdateFactory.newLatLng(mapCoordinates));
            } catch (Exception e) {
                PLog.e("Couldn't process map location: ", e.getMessage());
            }
        }

        // Built-in buttons are hidden; onMyLocationButtonClick and the layout provide their own.
        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.getUiSettings().setZoomControlsEnabled(false);
        maxZoomLevel = map.getMaxZoomLevel();

        // Returns a custom window only for zone markers; for the user marker and unknown markers
        // both methods return null, so the map draws its default window.
        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                if (marker.equals(userPositionMarker) ||
                        zoneMarkers.get(marker.getId()) == null) {
                    return null;
                } else {
                    View myContentView = getLayoutInflater().inflate(R.layout.info_window, null);
                    ((PPTextView) myContentView.findViewById(R.id.title)).setText(marker.getTitle());

                    // The availability line and the action text are filled only when map
                    // availability is enabled and the white-label id matches Whitelabel.ParkRight;
                    // otherwise the view shows the title alone.
                    if (Whitelabel.getOperatorSettings().isEnabled("map_availability_enabled") &&
                            Whitelabel.getId() == Whitelabel.ParkRight.getId()) {
                        PPTextView availabilityTextView = ((PPTextView) myContentView.findViewById(R.id.availabilityText));
                        String availabilityInfoText = "";

                        // A count of -1 or below means unknown: available spaces are preferred,
                        // then total spaces, and with neither known the line is hidden.
                        if (zoneMarkers.get(marker.getId()).getAvailableSpaces() > -1)
                            availabilityInfoText = Strings.get(R.string.zi_available_spaces, zoneMarkers.get(marker.getId()).getAvailableSpaces());
                        else if (zoneMarkers.get(marker.getId()).getTotalSpaces() > -1)
                            availabilityInfoText = Strings.get(R.string.zi_total_spaces, zoneMarkers.get(marker.getId()).getTotalSpaces());

                        if (!availabilityInfoText.isEmpty()) {
                            availabilityTextView.setVisibility(View.VISIBLE);
                            availabilityTextView.setText(availabilityInfoText);
                        }
                        else
                            availabilityTextView.setVisibility(View.GONE);

                        // Paid zones get "details or pay" styled in three spans; for example if
                        // stringA has 12 characters and stringB " or " has 4, characters 0 to 12
                        // are bold, 12 to 16 italic and 16 to the end bold. Free zones show
                        // stringA in bold only.
                        String stringA = Strings.get(R.string.zone_more_details);
                        String stringB = " " + Strings.get(R.string.or) + " ";
                        String stringC = Strings.get(R.string.pay_with, MobileApp.getOperatorSettings().getCurrencySymbol());

                        SpannableStringBuilder stringBuilder;
                        if (zoneMarkers.get(marker.getId()).isPaid()) {
                            stringBuilder = new SpannableStringBuilder(stringA + stringB + stringC);
                            stringBuilder.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, stringA.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                            stringBuilder.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), stringA.length(), stringA.length() + stringB.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                            stringBuilder.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), stringA.length() + stringB.length(), stringBuilder.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        }
                        else {
                            stringBuilder = new SpannableStringBuilder(stringA);
                            stringBuilder.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, stringA.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        }

                        ((PPTextView) myContentView.findViewById(R.id.actionText)).setText(stringBuilder);
                    }

                    return myContentView;
                }
            }

            @Override
            public View getInfoContents(Marker marker) {
                return null;
            }
        });

        map.setOnCameraIdleListener(() -> {
            // Skipped while the throttle guard is set and throughout the tutorial flow, whose
            // zones come from bundled mock data.
            if (cameraIdleGuard || activityParams.getBoolean("tutorialFlow", false)) return;
            cameraIdleGuard = true;
            cameraIdleGuardHandler.postDelayed(() -> cameraIdleGuard = false, 500);

            // These snapshots feed getSearchRadius, isInfoWindowVisible and the renderer's
            // clustering choice.
            cameraPosition = map.getCameraPosition();
            focusedMapCoordinates = cameraPosition.target;
            maxZoomLevel = map.getMaxZoomLevel();
            mapBounds = map.getProjection().getVisibleRegion().latLngBounds;

            // The idle that follows a marker tap finds showingInfoWindow set and skips the reload;
            // clearing the flag afterwards lets later idles reload unless the selected window is
            // still shown in view.
            if (!isInfoWindowVisible())
                getNearZonesWithOccupancy();

            showingInfoWindow = false;
        });

        map.setOnMarkerClickListener(marker -> {
            // Cluster markers go straight to the cluster manager; zone markers first set
            // showingInfoWindow, so the idle after the pan skips the reload, and then open their
            // window through ZoneClusterManager.onMarkerClick. Any other marker, such as the user
            // position, returns false and gets the map's default handling.
            if (zoneClusterMarkers.containsKey(marker.getId()))
                return zoneClusterManager.onMarkerClick(marker);
            else if (zoneMarkers.containsKey(marker.getId())) {
                showingInfoWindow = true;

                map.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), map.getCameraPosition().zoom));
                return zoneClusterManager.onMarkerClick(marker);
            }

            return false;
        });

        // Info window taps go to ZoneClusterManager.onInfoWindowClick, which opens zone details.
        map.setOnInfoWindowClickListener(marker ->
                zoneClusterManager.onInfoWindowClick(marker));

        zoneClusterManager = new ZoneClusterManager(this, map);
        // The renderer is set before any item is added, so every marker is drawn and recorded
        // through ZoneRenderer.
        zoneClusterManager.setRenderer(new ZoneRenderer(this, map, zoneClusterManager));
        // Zooms so that every item in the tapped cluster fits inside the padded view; returning
        // true consumes the tap.
        zoneClusterManager.setOnClusterClickListener(cluster -> {
            LatLngBounds.Builder builder = LatLngBounds.builder();

            for (ZoneItem zoneItem : cluster.getItems())
                builder.include(zoneItem.getPosition());

            map.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), PADDING_PIXELS));
            return true;
        });

        // The tutorial centres on the operator's default coordinates; the normal flow centres on
        // the user's location and marks it.
        if (activityParams.getBoolean("tutorialFlow", false)) {
            try {
                String[] operatorDefaultCoordinates = Whitelabel.getOperatorSettings()
                        .getString("default_map_coordinates").split(",");
                focusedMapCoordinates = new LatLng(Double.parseDouble(operatorDefaultCoordinates[0]),
                        Double.parseDouble(operatorDefaultCoordinates[1]));
            } catch (Exception e) {
            }
        }
        else {
            focusedMapCoordinates = LocaleUtils.getUserLocation();
            setUserPositionMarker(focusedMapCoordinates);
        }

        // moveCamera jumps immediately, without animation, to the operator's default zoom.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(focusedMapCoordinates,
                Whitelabel.getOperatorSettings().getFloat("find_parking_default_zoom_level")));

        // Hidden by the zone request's handlers or, when map filters are enabled, by the filter
        // request's handlers.
        showSpinner(Strings.get(R.string.fp_loading_zones));

        // The tutorial loads bundled mock zones into the cluster manager and clusters them once;
        // otherwise zones come from the server.
        if (activityParams.getBoolean("tutorialFlow", false)) {
            try {
                ArrayList<ZoneItem> zoneItems = Utils.parseZoneItems(new JSONArray(Utils.loadRawString(R.raw.park_right_tutorial_mock_locations)));

                for (ZoneItem zoneItem : zoneItems)
                    zoneClusterManager.addItem(zoneItem);

                zoneClusterManager.cluster();
            }
            catch (JSONException e) {
            }
        }
        else
            getNearZonesWithOccupancy();

        // The zone entry tutorial dialog needs both operator settings on and the user not having
        // turned it off.
        if (Whitelabel.getOperatorSettings().isEnabled("zone_entry_tutorial_dialog_enabled") &&
                Whitelabel.getOperatorSettings().isEnabled("informational_flow_enabled") &&
                !AppData.getBoolean("DISABLE_ZONE_ENTRY_TUTORIAL_DIALOG"))
            Utils.showZoneEntryTutorialDialog(this);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initMapComponents() {
        setViewVisibility(findViewById(R.id.filterButton), Whitelabel.getOperatorSettings().isEnabled("map_filters_enabled"));

        RelativeLayout myLocationButton = findViewById(R.id.myLocationButton);
        RelativeLayout.LayoutParams myLocationButtonLayoutParams = (RelativeLayout.LayoutParams) myLocationButton.getLayoutParams();

        // For that white-label the availability bar is shown and the location button sits above
        // it; otherwise the button sits at the bottom.
        if (Whitelabel.getId() == Whitelabel.ParkRight.getId()) {
            LinearLayout parkingMapAvailabilityContainer = findViewById(R.id.parkingMapAvailabilityContainer);
            parkingMapAvailabilityContainer.setVisibility(View.VISIBLE);

            myLocationButtonLayoutParams.addRule(RelativeLayout.ABOVE, parkingMapAvailabilityContainer.getId());
        }
        else
            myLocationButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        // Init Content View
        recentZonesScrollContainer = findViewById(R.id.recentZonesScrollContainer);
        // Tapping a recent zone runs selectZone with its number, the same path as typing the
        // number and pressing Done.
        recentZonesAdapter = new RecentZonesListAdapter(this, R.layout.places_zone_list_row);

        PPTextView recentZonesListHeader = findViewById(R.id.recentZonesListHeader);
        recentZonesListHeader.setText(Strings.get(R.string.fp_recent_zones));
        AutoSizeListView recentZonesList = findViewById(R.id.recentZonesList);
        recentZonesList.setAdapter(recentZonesAdapter);
        recentZonesList.setOnItemClickListener((adapterView, view, position, id) -> {
            PRecentZone recentZone = (PRecentZone) adapterView.getItemAtPosition(position);
            selectZone(recentZone.getNumber());
        });

        zoneNumberHelpButton = findViewById(R.id.zoneNumberHelpButton);

        // Init Search Bar View
        mapSearchScrollContainer = findViewById(R.id.mapSearchScrollContainer);
        mapSearchZoneListHeader = findViewById(R.id.mapSearchZoneListHeader);
        mapSearchZoneListHeader.setText(Strings.get(R.string.fp_matching_zone));
        mapSearchZoneList = findViewById(R.id.mapSearchZoneList);

        // Two adapters of the same type hold Google autocomplete results and matching history
        // entries; both lists route taps to this activity's onItemClick.
        placesAutoCompleteAdapter = new PlacesAutoCompleteAdapter(this, R.layout.places_list_row);
        AutoSizeListView mapSearchList = findViewById(R.id.mapSearchList);
        mapSearchList.setAdapter(placesAutoCompleteAdapter);
        mapSearchList.setOnItemClickListener(this);

        placesSearchHistoryAdapter = new PlacesAutoCompleteAdapter(this, R.layout.places_history_list_row);
        AutoSizeListView mapSearchHistoryList = findViewById(R.id.mapSearchHistoryList);
        mapSearchHistoryList.setAdapter(placesSearchHistoryAdapter);
        mapSearchHistoryList.setOnItemClickListener(this);

        mapSearchBarInput = findViewById(R.id.mapSearchBarInput);
        mapSearchBarInput.setHint(Strings.get(R.string.fp_map_search_field_hint));
        mapSearchBarInput.setLeftDrawable(ViewUtils.getDrawable(this, R.drawable.search_icon));
        // Debounces searching: every text change cancels the pending search, and trimmed text of 3
        // or more characters schedules a new one 500 ms later. For example typing "ab" clears the
        // suggestions and shows recent zones, while "abc" hides them and searches half a second
        // after the last keystroke.
        mapSearchBarInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                mapSearchInput = s.toString();
                final String cleanInput = mapSearchInput.trim();

                if (cleanInput.length() < 3) {
                    // Also resets mapSearchInput to "", which is harmless here because no search
                    // gets scheduled for short input.
                    clearSearchLists();
                    showRecentZones();
                } else
                    hideRecentZones();

                // remove any handler jobs from queue
                mapSearchHandler.removeCallbacks(mapSearchTask);

                // goingToPlace suppresses exactly one text change, the one caused by writing the
                // chosen place into the bar.
                if (goingToPlace) {
                    goingToPlace = false;
                } else if (cleanInput.length() >= 3) {
                    // wait till we finished typing before making api request
                    mapSearchHandler.postDelayed(mapSearchTask, 500);
                }
            }
        });

        // Opens the search overlay only when it is hidden, swapping the search icon for a back
        // arrow whose action closes the panel.
        mapSearchBarInput.setFocusTouchAction(() -> {
            if (findViewById(R.id.mapSearchOverlay).getVisibility() == View.GONE) {
                findViewById(R.id.mapSearchOverlay).setVisibility(View.VISIBLE);
                // The zone number help bar appears only when the operator enables it and the user
                // has not dismissed it before.
                if (Whitelabel.getOperatorSettings().isEnabled("find_parking_search_help_bar_enabled") &&
                        !AppData.getBoolean("INFO_FIRST_ZONE_NUMBER_DISMISSED"))
                    zoneNumberHelpButton.setVisibility(View.VISIBLE);
                mapSearchBarInput.setLeftDrawable(ViewUtils.getDrawable(this, R.drawable.back_arrow_icon));
                mapSearchBarInput.setLeftTouchAction(() -> {
                    hideSearchPanelAndShowMap();
                    return null;
                });

                // Existing text is searched at once, without the debounce; an empty bar shows
                // recent zones instead.
                if (mapSearchBarInput.getText().length() > 0) {
                    hideRecentZones();
                    searchMap(mapSearchBarInput.getText().toString());
                }
                else
                    showRecentZones();
            }
            return null;
        });

        // On Done, or on an Enter key-down reported as IME_NULL, input made only of digits is
        // selected as a zone number; other input acts as a tap on the first autocomplete row when
        // there is one. The event is always consumed.
        mapSearchBarInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE || (actionId == EditorInfo.IME_NULL
                    && event.getAction() == KeyEvent.ACTION_DOWN)) {
                if (mapSearchInput.matches("[0-9]+"))
                    selectZone(mapSearchInput);
                else if (placesAutoCompleteAdapter.getCount() > 0)
                    mapSearchList.performItemClick(mapSearchList.getChildAt(0), 0, mapSearchList.getItemIdAtPosition(0));
            }

            return true;
        });

        // Recent zones are loaded only when they were stored before.
        if (AppData.has("RECENT_ZONES"))
            loadRecentZones();

        // The dismiss and help touch handling is installed only while the help bar has not been
        // dismissed.
        if (!AppData.getBoolean("INFO_FIRST_ZONE_NUMBER_DISMISSED"))
            setZoneNumberHelpButton();
    }

    private void initMapFilterData() {
        // Without map filters there is nothing to fetch, and zones load with no stored filter
        // options.
        if (!Whitelabel.getOperatorSettings().isEnabled("map_filters_enabled"))
            return;

        showSpinner(Strings.get(R.string.loading));

        // After the filters are stored with every option on, zones are reloaded if the map is
        // ready, outside the tutorial.
        PRestService.getMapFilters(response -> {
            hideSpinner();
            setAllFiltersOn(response);

            if (map != null && !activityParams.getBoolean("tutorialFlow", false))
                getNearZonesWithOccupancy();
        }, response -> hideSpinner());
    }

    private void setAllFiltersOn(JSONObject response) {
        try {
            JSONArray sectionsJson = new JSONArray();

            // Rebuilds MAP_FILTER_OPTIONS as an array of sections, each with its name and options
            // of the form {"name", "enabled": true}; server fields other than the names are
            // dropped.
            for (JSONObject responseSectionJson : JSONUtils.jsonArrayToList(response.getJSONArray("data"))) {
                JSONObject sectionJson = new JSONObject();
                String name = responseSectionJson.getString("name");
                sectionJson.put("name", name);
                JSONArray optionsJson = new JSONArray();

                for (JSONObject option : JSONUtils.jsonArrayToList(responseSectionJson.getJSONArray("options"))) {
                    String optionName = option.getString("name");
                    JSONObject optionJson = new JSONObject();
                    optionJson.put("name", optionName);
                    optionJson.put("enabled", true);
                    optionsJson.put(optionJson);
                }

                sectionJson.put("options", optionsJson);
                sectionsJson.put(sectionJson);
                // Stored after each section, so a JSON error part way through leaves the sections
                // already processed in storage.
                AppData.setString("MAP_FILTER_OPTIONS", sectionsJson.toString());
            }
        } catch (JSONException e) {
        }
    }

    // hide the search panel and go back to the map
    private void hideSearchPanelAndShowMap() {
        // Wrapped in runOnUiThread because it is also called from the zone-check response in
        // selectZone.
        runOnUiThread(() -> {
            hideKeyboard();
            findViewById(R.id.mapSearchOverlay).setVisibility(View.GONE);

            recentZonesScrollContainer.setVisibility(View.GONE);
            mapSearchScrollContainer.setVisibility(View.GONE);
            zoneNumberHelpButton.setVisibility(View.GONE);

            mapSearchBarInput.setLeftDrawable(ViewUtils.getDrawable(this, R.drawable.search_icon));
            // Clearing the left action makes the search icon inert until the bar is focused again.
            mapSearchBarInput.setLeftTouchAction(null);
            mapSearchBarInput.hideClearButton();
        });
    }

    // remove search suggestions from memory
    private void clearSearchLists() {
        mapSearchInput = "";
        placesAutoCompleteAdapter.clear();
        placesSearchHistoryAdapter.clear();
    }

    // show recent zones view if any recent zones exist
    private void showRecentZones() {
        findViewById(R.id.mapSearchListResultsHeader).setVisibility(View.GONE);
        mapSearchScrollContainer.setVisibility(View.GONE);

        // The recent zones panel appears only when there is at least one recent zone, scrolled
        // back to the top.
        if (recentZonesAdapter.getCount() > 0) {
            recentZonesScrollContainer.setVisibility(View.VISIBLE);
            recentZonesScrollContainer.scrollTo(0, 0);
        } else {
            recentZonesScrollContainer.setVisibility(View.GONE);
        }
    }

    // hide recent zones view
    private void hideRecentZones() {
        recentZonesScrollContainer.setVisibility(View.GONE);

        // Search results are shown only when the bar holds text; an empty bar leaves both panels
        // hidden.
        if (mapSearchBarInput.getText().length() > 0) {
            mapSearchScrollContainer.setVisibility(View.VISIBLE);
        } else {
            mapSearchScrollContainer.setVisibility(View.GONE);
        }
    }

    private void searchMap(String input) {
        String cleanInput = input.trim();

        // Input made only of digits is also checked as a zone number, for example "42" calls
        // checkZone("42"); other input removes any earlier matching-zone row. Places and history
        // are searched in both cases.
        if (cleanInput.matches("[0-9]+"))
            checkZone(cleanInput);
        else
            closeMatchingZoneList();

        searchGooglePlacesAutocomplete(cleanInput);
        searchPlacesSearchHistory(cleanInput);
        mapSearchScrollContainer.scrollTo(0, 0);
    }

    private void searchGooglePlacesAutocomplete(String input) {
        // Autocomplete is biased around focusedMapCoordinates, the last map centre.
        PRestService.googlePlacesAutocomplete(new HashMap<String, String>() {{
            put("input", input);
            put("latitude", String.valueOf(focusedMapCoordinates.latitude));
            put("longitude", String.valueOf(focusedMapCoordinates.longitude));
        }}, response -> {
            // The adapter is cleared and refilled on the UI thread; the results header is shown,
            // and either the list or the no-results line, depending on whether any place came
            // back.
            runOnUiThread(() -> placesAutoCompleteAdapter.clear());

            try {
                ArrayList<GooglePlaceAutocompleteResult> places = new ArrayList<>();
                JSONArray data = response.getJSONArray("data");
                boolean defaultNoResults = false;

                for (int i = 0; i < data.length(); i++)
                    places.add(new GooglePlaceAutocompleteResult(
                            data.getJSONObject(i).getString("place_id"),
                            data.getJSONObject(i).getString("description")));

                runOnUiThread(() -> placesAutoCompleteAdapter.addAll(places));

                setViewVisibility(findViewById(R.id.mapSearchListResultsHeader), true);
                setViewVisibility(findViewById(R.id.mapSearchList), places.size() > 0);
                setViewVisibility(findViewById(R.id.mapSearchListNoResults), places.size() == 0 || defaultNoResults);
            } catch (JSONException e) {
            }
        }, response -> {
            // A failed request shows the no-results line with an empty list.
            runOnUiThread(() -> placesAutoCompleteAdapter.clear());

            setViewVisibility(findViewById(R.id.mapSearchListResultsHeader), true);
            setViewVisibility(findViewById(R.id.mapSearchList), false);
            setViewVisibility(findViewById(R.id.mapSearchListNoResults), true);
        });
    }

    private void searchPlacesSearchHistory(String input) {
        runOnUiThread(() -> placesSearchHistoryAdapter.clear());

        // Both sides are lowercased and stripped of anything but ASCII letters and digits before a
        // substring test; for example "Main St." becomes "mainst" and matches "123 Main Street" as
        // "123mainstreet". Input with no letters or digits becomes "" and matches every entry.
        final String cleanInput = input.toLowerCase().trim().replaceAll("[^a-zA-Z0-9]", "");
        ArrayList<GooglePlaceAutocompleteResult> places = new ArrayList<>();
        Stream.of(getPlacesSearchHistory())
                .filter(entry -> entry.getDescription().toLowerCase().trim().replaceAll("[^a-zA-Z0-9]", "").contains(cleanInput))
                .forEach(places::add);

        // The history header is shown only when at least one entry matches.
        setViewVisibility(findViewById(R.id.mapSearchHistoryListHeader), places.size() > 0);
        runOnUiThread(() -> placesSearchHistoryAdapter.addAll(places));
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setZoneNumberHelpButton() {
        final Drawable closeIcon = ViewUtils.getDrawable(this, R.drawable.delete_icon);
        zoneNumberHelpButton.setCompoundDrawablesWithIntrinsicBounds(
                ViewUtils.getDrawable(this, R.drawable.question_mark_circle_icon),
                null,
                closeIcon,
                null
        );

        // Treats the right compound drawable as a close button: a touch-up to the right of width
        // minus right padding minus icon width hides the bar for good. For example width 400,
        // padding 16 and a 48-pixel icon make any x above 336 dismiss; touches further left open
        // the help screen.
        zoneNumberHelpButton.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (event.getX() > zoneNumberHelpButton.getWidth() - zoneNumberHelpButton.getPaddingRight() - closeIcon
                        .getIntrinsicWidth()) {
                    zoneNumberHelpButton.setVisibility(View.GONE);
                    AppData.setBoolean("INFO_FIRST_ZONE_NUMBER_DISMISSED", true);
                    return false;
                } else {
                    hideKeyboard();
                    onHelpButtonClick(null);
                }
            }

            return true;
        });
    }

    private void loadRecentZones() {
        try {
            ArrayList<PRecentZone> recentZones = new ArrayList<>();

            // Stored as a JSON array of objects with zonenumber and zonename.
            for (JSONObject recentZoneJson : JSONUtils.jsonArrayToList(new JSONArray(AppData.getString("RECENT_ZONES"))))
                recentZones.add(new PRecentZone(recentZoneJson.getString("zonenumber"),
                        recentZoneJson.getString("zonename")));

            runOnUiThread(() -> recentZonesAdapter.addAll(recentZones));
        } catch (JSONException e) {
        }
    }

    private void checkZone(String zoneNumber) {
        PRestService.zoneCheck(new HashMap<String, String>() {{
            put("zoneNumber", zoneNumber);
        }}, response -> {
            try {
                // A known zone replaces the matching-zone row with a single row for its number,
                // which selects the zone on tap; a failed check removes the row and its header.
                PZone zone = new PZone(response.getJSONObject("data"));
                String matchingZoneNumber = zone.getZoneNumber();

                runOnUiThread(() -> {
                    mapSearchZoneList.removeAllViews();
                    View zoneRow = getLayoutInflater().inflate(R.layout.places_zone_list_row, mapSearchZoneList, false);
                    setViewText(zoneRow.findViewById(R.id.result_item), Strings.get(R.string.fp_parking_zone) + " " + matchingZoneNumber);
                    zoneRow.setOnClickListener(v -> {
                        if (matchingZoneNumber != null) selectZone(matchingZoneNumber);
                    });
                    mapSearchZoneList.addView(zoneRow);
                    mapSearchZoneListHeader.setVisibility(View.VISIBLE);
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, response -> closeMatchingZoneList());
    }

    private void selectZone(String zoneNumber) {
        // The zone is verified with the server before anything else happens; a failure shows the
        // zone error dialog.
        showSpinner(Strings.get(R.string.zw_verifying_zone));

        PRestService.zoneCheck(new HashMap<String, String>() {{
            put("zoneNumber", zoneNumber);
        }}, response -> {
            hideSpinner();

            try {
                PZone zone = new PZone(response.getJSONObject("data"));

                // When zone search focuses the map, the panel closes and the camera pans to the
                // zone, remembering its id so the renderer opens its marker after the next reload;
                // otherwise ParkingSessionUtils selects the zone and moves on.
                if (MobileApp.getOperatorSettings().isZoneSearchFocusOnMap()) {
                    hideSearchPanelAndShowMap();

                    runOnUiThread(() -> {
                        zoneSearchFocusOnMapZoneId = zone.getZoneId();
                        map.animateCamera(CameraUpdateFactory.newLatLngZoom(
                                new LatLng(zone.getLatitude(), zone.getLongitude()),
                                map.getCameraPosition().zoom));
                    });
                }
                else
                    ParkingSessionUtils.selectZone(zone, ParkingSessionUtils::navigateForwardAfterSelectZone);
            } catch (JSONException e) {
                e.printStackTrace();
                ViewUtils.showApiErrorMessage();
            }
        }, response -> {
            hideSpinner();
            ViewUtils.showApiErrorMessage(response, Strings.get(R.string.zw_error_title), Strings.get(R.string.zw_error_message));
        });
    }

    private void closeMatchingZoneList() {
        runOnUiThread(() -> {
            mapSearchZoneListHeader.setVisibility(View.GONE);
            mapSearchZoneList.removeAllViews();
        });
    }

    @SuppressLint("UseSparseArrays")
    private void getNearZonesWithOccupancy() {
        // Asks for zones within the radius of the current centre; the spinner is hidden in both
        // outcomes.
        PRestService.getNearZonesWithOccupancy(new HashMap<String, String>() {{
            put("latitude", String.valueOf(focusedMapCoordinates.latitude));
            put("longitude", String.valueOf(focusedMapCoordinates.longitude));
            put("searchRadiusInFeet", String.valueOf(getSearchRadius()));
        }}, response -> {
            hideSpinner();

            // We do NOT want to reset the markers if this is a new request and we're showing a zone details window.
            if (isInfoWindowVisible()) return;

            // Both marker maps are emptied here and refilled by the renderer callbacks once the
            // new items are clustered.
            zoneClusterMarkers.clear();
            zoneMarkers.clear();
            runOnUiThread(() -> zoneClusterManager.clearItems());

            try {
                ArrayList<ZoneItem> zoneItems = Utils.parseZoneItems(response.getJSONArray("data"));
                // Each item is added on the UI thread, and clustering is posted after them so it
                // sees the full set.
                for (ZoneItem zoneItem : zoneItems)
                    runOnUiThread(() -> zoneClusterManager.addItem(zoneItem));

                runOnUiThread(() -> zoneClusterManager.cluster());
            } catch (JSONException e) {
            }
        }, response -> {
            // A failed request leaves the map without zone markers.
            hideSpinner();
            zoneClusterMarkers.clear();
            zoneMarkers.clear();
            zoneClusterManager.clearItems();
            runOnUiThread(() -> zoneClusterManager.cluster());
        });
    }

    private int getSearchRadius() {
        if (mapBounds != null) {
            // Uses the distance from the centre to the north-east corner of the visible region,
            // which Location.distanceBetween gives in metres, converted to feet. For example 500 m
            // times 3.28084 is 1640.42, rounded to 1640.
            float[] results = new float[1];
            Location.distanceBetween(focusedMapCoordinates.latitude, focusedMapCoordinates.longitude,
                    mapBounds.northeast.latitude, mapBounds.northeast.longitude, results);
            return (int) Math.round(results[0] * 3.28084);
        } else
            return DEFAULT_SEARCH_RADIUS_IN_FEET;
    }

    private String getInfoWindowTitle(ZoneItem zoneItem) {
        String infoWindowTitle = "";

        // The zone name is preferred, then the zone number, else the title starts empty.
        if (zoneItem.getZoneName() != null)
            infoWindowTitle = zoneItem.getZoneName();
        else if (zoneItem.getZoneNumber() != null)
            infoWindowTitle = zoneItem.getZoneNumber();

        // Input methods "2" and "3" append occupied and, when known, available counts on new
        // lines, provided the total is 0 or more and occupied is known; "4", "5" and "6" append a
        // low, medium or high occupancy label; any other id leaves only the name.
        switch (zoneItem.getOccupancyInputMethodId()) {
            case "2":
                if (zoneItem.getTotalSpaces() >= 0 && zoneItem.getOccupiedSpaces() > -1) {
                    infoWindowTitle += " \n" + Strings.get(R.string.zi_occupied_spaces).replace("%1$s", zoneItem.getOccupiedSpaces() + "");

                    if (zoneItem.getAvailableSpaces() > -1)
                        infoWindowTitle += " \n" + Strings.get(R.string.zi_available_spaces).replace("%1$s", zoneItem.getAvailableSpaces() + "");
                }
                break;
            case "3":
                if (zoneItem.getTotalSpaces() >= 0 && zoneItem.getOccupiedSpaces() > -1) {
                    infoWindowTitle += " \n" + Strings.get(R.string.zi_occupied_spaces).replace("%1$s", zoneItem.getOccupiedSpaces() + "");

                    if (zoneItem.getAvailableSpaces() > -1)
                        infoWindowTitle += " \n" + Strings.get(R.string.zi_available_spaces).replace("%1$s", zoneItem.getAvailableSpaces() + "");
                }
                break;
            case "4":
                // Example for "2": name "Lot A", total 20, occupied 5, available 15 gives "Lot A",
                // then the occupied line with 5, then the available line with 15.
                infoWindowTitle += " " + Strings.get(R.string.fp_occupancy, " " + Strings.get(R.string.fp_occupancy_low));
                break;
            case "5":
                infoWindowTitle += " " + Strings.get(R.string.fp_occupancy, " " + Strings.get(R.string.fp_occupancy_medium));
                break;
            case "6":
                infoWindowTitle += " " + Strings.get(R.string.fp_occupancy, " " + Strings.get(R.string.fp_occupancy_high));
                break;
        }

        return infoWindowTitle;
    }

    private void showInfoWindow(Marker marker) {
        // The flag and marker are set at once, before the posted UI work runs, so a zone response
        // arriving in between does not clear the markers.
        showingInfoWindow = true;
        selectedMarker = marker;

        runOnUiThread(() -> {
            marker.setTitle(getInfoWindowTitle(zoneMarkers.get(marker.getId())));
            marker.setInfoWindowAnchor(Whitelabel.getMapInfoWindowOffset(), 0);
            marker.showInfoWindow();
        });
    }

    // true while a zone info window is being opened or is shown within the visible map area
    private boolean isInfoWindowVisible() {
        // True while a tap is being handled, or while the selected marker's window is still shown
        // and its position lies within the last visible bounds.
        return showingInfoWindow ||
                (selectedMarker != null && selectedMarker.isInfoWindowShown() &&
                mapBounds.contains(selectedMarker.getPosition()));
    }

    private void selectZoneForDetailsFromNumber(ZoneItem zoneItem) {
        selectZoneForDetails(new HashMap<String, String>() {
            {
                put("zoneNumber", zoneItem.getZoneNumber());
            }
        });
    }

    private void selectZoneForDetails(HashMap<String, String> params) {
        showSpinner(Strings.get(R.string.zw_verifying_zone));

        // On success the verified zone is stored in Session before ZoneInfoActivity opens.
        PRestService.zoneCheck(params, response -> {
            hideSpinner();

            try {
                Session.setZone(new PZone(response.getJSONObject("data")));
                Router.go(ZoneInfoActivity.class);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, response -> hideSpinner());
    }

    private class ZoneClusterManager extends ClusterManager<ZoneItem> {
        ZoneClusterManager(final Context context, final GoogleMap map) {
            super(context, map);
        }

        @Override
        public boolean onMarkerClick(Marker marker) {
            // The user marker is consumed without action, zone markers open their info window, and
            // cluster markers fall through to the default ClusterManager handling.
            if (!marker.equals(userPositionMarker))
                if (!zoneMarkers.containsKey(marker.getId()))
                    return super.onMarkerClick(marker);
                else
                    ParkingMapActivity.this.showInfoWindow(marker);

            return true;
        }

        @Override
        public void onInfoWindowClick(Marker marker) {
            ZoneItem zoneItem = zoneMarkers.get(marker.getId());

            // Availability items for that white-label open details straight from the stored
            // ZoneItem; every other zone is first verified by number through selectZoneForDetails.
            if (zoneItem instanceof AvailabilityZoneItem && Whitelabel.getId() == Whitelabel.ParkRight.getId()) {
                Session.setZoneItem(zoneItem);
                Router.go(ZoneInfoActivity.class);
            }
            else
                selectZoneForDetailsFromNumber(zoneItem);
        }
    }

    private class ZoneRenderer extends DefaultClusterRenderer<ZoneItem> {
        ZoneRenderer(Context context, GoogleMap map, ClusterManager<ZoneItem> clusterManager) {
            super(context, map, clusterManager);
        }

        @Override
        protected boolean shouldRenderAsCluster(Cluster<ZoneItem> cluster) {
            // Groups only when a cluster has more than one item, the zoom is below the maximum and
            // the operator enables grouping; for example with a maximum of 21, at zoom 21 every
            // zone is drawn on its own.
            return cluster.getSize() > 1 &&
                    (cameraPosition != null ? cameraPosition.zoom : Whitelabel.getOperatorSettings().getFloat("find_parking_default_zoom_level")) < maxZoomLevel &&
                    MobileApp.getOperatorSettings().isMapGroupingEnabled();
        }

        @Override
        protected void onBeforeClusterItemRendered(ZoneItem zoneItem, MarkerOptions markerOptions) {
            // Input method "0", or a white-label with its own marker, uses the zone's drawable;
            // other zones get the default pin tinted with the hue of the zone color.
            if ("0".equals(zoneItem.getOccupancyInputMethodId()) || Whitelabel.hasCustomMapMarker())
                markerOptions.icon(BitmapDescriptorFactory.fromResource(zoneItem.getMarkerResource()));
            else {
                float[] hsv = {DEFAULT_ZONE_MARKER_HUE, 100, 100};
                Color.colorToHSV(zoneItem.getColor(), hsv);
                markerOptions.icon(BitmapDescriptorFactory.defaultMarker(hsv[0]));
            }
        }

        @Override
        protected void onClusterItemRendered(ZoneItem zoneItem, Marker marker) {
            super.onClusterItemRendered(zoneItem, marker);

            // Records the marker so taps, the info window and info window clicks can find the zone
            // it stands for.
            zoneMarkers.put(marker.getId(), zoneItem);

            // In the tutorial, reaching the zone with that id pans to it and opens its window;
            // this cast relies on tutorial items being AvailabilityZoneItem.
            if (activityParams.getBoolean("tutorialFocusOnZone", false) &&
                    ((AvailabilityZoneItem) zoneMarkers.get(marker.getId())).getParkopediaId().equals("394118")) {
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), map.getCameraPosition().zoom));

                zoneClusterManager.onMarkerClick(marker);
            }

            // Finishes a zone search that focused the map: once the searched zone is rendered the
            // camera pans to it and its window opens.
            if (MobileApp.getOperatorSettings().isZoneSearchFocusOnMap() &&
                    zoneItem.getZoneId().equals(zoneSearchFocusOnMapZoneId)) {
                zoneSearchFocusOnMapZoneId = null;

                map.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), map.getCameraPosition().zoom));
                zoneClusterManager.onMarkerClick(marker);
            }
        }

        @Override
        protected void onClusterRendered(Cluster<ZoneItem> cluster, Marker marker) {
            // Records the cluster marker so the map's marker-click listener can pass taps on it to
            // the cluster manager.
            zoneClusterMarkers.put(marker.getId(), cluster);
        }
    }

    private static void addEntryToPlacesSearchHistory(String placeId, String placeDescription) {
        ArrayList<GooglePlaceAutocompleteResult> entries = getPlacesSearchHistory();

        // A place id already in the history is not added again, which keeps entries unique.
        if (Stream.of(entries)
                .filter(entry -> entry.getId().trim().equals(placeId))
                .count() > 0) return;

        // The new entry goes first, and only the first 30 are written back, so with 30 stored
        // entries the oldest drops out.
        entries.add(0, new GooglePlaceAutocompleteResult(placeId, placeDescription));

        try {
            JSONArray jsonArray = new JSONArray();
            // Save the latest 30 entries only
            for (int i = 1; i <= entries.size(); i++) {
                if (jsonArray.length() >= 30) break;

                JSONObject entry = new JSONObject();
                entry.put("place_id", entries.get(i - 1).getId());
                entry.put("description", entries.get(i - 1).getDescription());
                jsonArray.put(entry);
            }
            AppData.setString("MAP_SEARCH_HISTORY", jsonArray.toString());
        } catch (JSONException e) {
        }
    }

    private static ArrayList<GooglePlaceAutocompleteResult> getPlacesSearchHistory() {
        ArrayList<GooglePlaceAutocompleteResult> entries = new ArrayList<>();

        try {
            // A missing or unreadable MAP_SEARCH_HISTORY ends the loop, returning whatever entries
            // were read before the error, possibly none.
            for (JSONObject placeJson : JSONUtils.jsonArrayToList(new JSONArray(AppData.getString("MAP_SEARCH_HISTORY"))))
                entries.add(new GooglePlaceAutocompleteResult(placeJson.getString("place_id"), placeJson.getString("description")));
        } catch (JSONException e) {
        }

        return entries;
    }
}
