/*
 * Lets the user choose a parking zone in one of two modes, picked from an operator setting in
 * onCreate: typing a zone number (regular mode) or choosing from zones found near the device's GPS
 * position (location-based mode). Typed entries, recent-zone rows and nearby-zone rows all end in
 * checkZone, which asks the server to verify the number, stores the resulting zone in Session,
 * then either continues the parking flow or shows zone information. In location-based mode, GPS
 * updates and the refresh button feed fetchLocationBasedZones, whose zone count decides between a
 * refresh button, direct verification or a selectable list. onResume may start a one-second timer
 * and the GPS service, and onPause stops both; the timer labels recent zones with the time since
 * their last exit, using exit times from the parker history.
 */
package com.veldavik.mobile.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.annimon.stream.Stream;
import com.github.underscore.$;
import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.services.GPSService;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.JSONUtils;
import com.veldavik.mobile.utils.PDialog;
import com.veldavik.mobile.utils.PParkerHistory;
import com.veldavik.mobile.utils.PRecentZone;
import com.veldavik.mobile.utils.PZone;
import com.veldavik.mobile.utils.ParkingSessionUtils;
import com.veldavik.mobile.utils.Permissions;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.ServiceUtils;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.Utils;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.utils.Whitelabel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZoneActivity extends PActivity {
    /**
     * Chosen once in verifyZoneType; locationBased hides the manual entry views and drives zone
     * lookup from GPS instead of the text box.
     */
    enum ZoneType {
        regular,
        locationBased,
    }

    private ZoneType zoneType = ZoneType.regular;
    private EditText zoneTextBox;
    private LinearLayout zonesContainer;
    /**
     * Rebuilt on each onResume when the expired timer is enabled, and removed from the handler in
     * onPause.
     */
    private Runnable recentZonesExpiredTimerRunnable;
    /**
     * Created with no Looper argument while the activity is built, so posted runnables run on the
     * UI thread and may touch views.
     */
    private Handler recentZonesExpiredTimerHandler = new Handler();
    /**
     * Maps a zone number, or a space number for single-space zones, to an exit time; null until a
     * history request succeeds, and while null each timer tick does nothing.
     */
    private HashMap<String, String> parkerHistory;
    /**
     * Set only when the operator supplies a non-empty link, the same case in which the link button
     * is made visible.
     */
    private String externalLink;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before initComponents and setTitle, which both branch on zoneType.
        verifyZoneType();
        setContentView(R.layout.activity_zone);
        setupUI(findViewById(R.id.parent));
        initComponents();

        // Clears coordinates left by an earlier lookup; fetchLocationBasedZones writes them again
        // after each successful response.
        AppData.remove("LOCATION_BASED_ZONE_SELECTION_LATITUDE", "LOCATION_BASED_ZONE_SELECTION_LONGITUDE");
    }

    @Override
    public void onStart() {
        super.onStart();
        setTitle();
    }

    @Override
    public void onResume() {
        super.onResume();
        setupTimerForRecentZones();
        setupGPSForLocationBasedZones();
    }

    @Override
    public void onPause() {
        super.onPause();
        // onResume restarts both the timer and GPS, so stopping them here keeps only one of each
        // running.
        recentZonesExpiredTimerHandler.removeCallbacks(recentZonesExpiredTimerRunnable);
        ServiceUtils.stopGPSService(this, this);
    }

    private void initComponents() {
        // The menu is enabled unless the activity was opened with fromHomeActivity true, and the
        // menu and back icons are then shown as opposites.
        setMenuEnabled(! activityParams.getBoolean("fromHomeActivity", false));

        setViewVisibility(findViewById(R.id.menuImageView), menuEnabled);
        setViewVisibility(findViewById(R.id.backImageView), ! menuEnabled);

        // zoneTextBox is assigned only in regular mode and stays null otherwise, which is why the
        // row click handler checks it before use.
        if (zoneType == ZoneType.regular) {
            zoneTextBox = (EditText) findViewById(R.id.zoneTextBox);

            // Alphanumeric zones get a text keyboard; otherwise the phone keypad is used.
            zoneTextBox.setInputType(MobileApp.getOperatorSettings().getAlphanumericZones() ? InputType.TYPE_CLASS_TEXT : InputType.TYPE_CLASS_PHONE);

            if (AppData.has("RECENT_ZONES")) {
                listRecentZones();
            }
        }
        // hide enter zone stuff for LBZS
        else {
            setViewVisibility(findViewById(R.id.enterZoneView), false);
            setViewVisibility(findViewById(R.id.zoneWarningText), false);
        }

        // The empty default means an absent setting counts as no link.
        String link = Whitelabel.getOperatorSettings().getString("whitelabel_zone_entry_external_link", "");

        if (! link.isEmpty()) {
            externalLink = link;
            setViewVisibility(findViewById(R.id.id_external_link_button), true);
        }

        // show zone tutorial dialog
        if (Whitelabel.getOperatorSettings().isEnabled("zone_entry_tutorial_dialog_enabled") &&
                ! Whitelabel.getOperatorSettings().isEnabled("informational_flow_enabled") &&
                ! AppData.getBoolean("DISABLE_ZONE_ENTRY_TUTORIAL_DIALOG")) {
            Utils.showZoneEntryTutorialDialog(this);
        }
    }

    private void verifyZoneType() {
        zoneType = Whitelabel.getOperatorSettings().isEnabled("location_based_zone_selection_enabled") ? ZoneType.locationBased : ZoneType.regular;
    }

    private void setTitle() {
        TextView title = findViewById(R.id.viewHeader);

        if (zoneType == ZoneType.locationBased) {
            title.setText(Strings.get(R.string.zw_window_title_select_zone));
        }
        else {
            title.setText(Strings.get(R.string.zw_window_title));
        }
    }

    /**
     * On the first resume the timer starts before the history arrives, so early ticks return at
     * once until parkerHistory is filled.
     */
    private void setupTimerForRecentZones() {
        if (Whitelabel.getOperatorSettings().isEnabled("recent_zones_expired_timer_enabled")) {
            startRecentZonesExpiredTimer();
            getParkerHistory();
        }
    }

    private void setupGPSForLocationBasedZones() {
        if (zoneType == ZoneType.locationBased) {
            // Without location permission, showGPSDialog gets a callback that reruns this method
            // and a no-op for the other choice.
            if (Permissions.isGranted(Permissions.LOCATION_PERMISSIONS)) {
                ServiceUtils.startGPSService(GPSService.class, this, this, true);

                // Each location handed to this callback starts a new nearby-zone lookup with that
                // fix's coordinates and accuracy.
                GPSService.setClientCallback(location -> {
                    String lat = Double.toString(location.getLatitude());
                    String lng = Double.toString(location.getLongitude());
                    String accuracy = Double.toString(location.getAccuracy());

                    fetchLocationBasedZones(lat, lng, accuracy);
                });

                // Queries once straight away with the position GPSService already holds, instead
                // of waiting for the first callback.
                fetchInitialLocation();
            } else {
                Runnable doNothing = () -> {};
                Runnable callGPSsetupAgain = () -> setupGPSForLocationBasedZones();

                showGPSDialog(callGPSsetupAgain, doNothing);
            }
        }
    }

    private void fetchInitialLocation() {
        String lat = GPSService.getUserLatitude();
        String lng = GPSService.getUserLongitude();
        String accuracy = GPSService.getLocationAccuracy();

        fetchLocationBasedZones(lat, lng, accuracy);
    }

    private void fetchLocationBasedZones(final String lat, final String lng, final String accuracy) {
        showSpinner(Strings.get(R.string.loading));
        // On success the queried coordinates are stored and each zone's zone_id, zone_number and
        // zone_name become a map keyed zoneid, zonenumber and zonename, the keys read by
        // continueWithNormalFlow and buildNearbyZonesSelectList; on failure only the spinner is
        // hidden and no refresh button appears.
        Utils.getLocationBasedZones(lat, lng, accuracy, response -> {
            AppData.setString("LOCATION_BASED_ZONE_SELECTION_LATITUDE", lat);
            AppData.setString("LOCATION_BASED_ZONE_SELECTION_LONGITUDE", lng);

            List<HashMap<String, String>> nearbyZones = new ArrayList<>();

            try {
                JSONArray zonesJSON = response.getJSONArray("zones");

                for (int i = 0; i < zonesJSON.length(); i++) {
                    final JSONObject zone = zonesJSON.getJSONObject(i);

                    HashMap<String, String> zoneMap = new HashMap<String, String>() {{
                        put("zoneid", zone.getString("zone_id"));
                        put("zonenumber", zone.getString("zone_number"));
                        put("zonename", zone.getString("zone_name"));
                    }};

                    nearbyZones.add(zoneMap);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            hideSpinner();
            selectActionBasedOnNumberOfZones(nearbyZones);
        }, (response) -> hideSpinner());
    }

    /**
     * Both buttons validate the same text; Next passes true to continue the parking flow, while
     * Info passes false to show zone information only.
     */
    public void onNextButtonClick(View view) {
        submitInput(true);
    }

    public void onInfoButtonClick(View view) {
        submitInput(false);
    }

    /**
     * Hides the refresh button and retries with the latest coordinates GPSService holds.
     */
    public void onRefreshButtonClick(View view) {
        setViewVisibility(findViewById(R.id.refreshView), false);

        String lat = GPSService.getUserLatitude();
        String lng = GPSService.getUserLongitude();
        String accuracy = GPSService.getLocationAccuracy();

        fetchLocationBasedZones(lat, lng, accuracy);
    }

    public void onExternalLinkClick(View view) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(externalLink));
        startActivity(browserIntent);
    }

    /**
     * Empty input never reaches the server; the box gets focus with the keyboard and a dialog
     * reports the empty entry.
     */
    private void submitInput(boolean forSession) {
        if (zoneTextBox.getText().length() > 0) {
            checkZone(zoneTextBox.getText().toString(), forSession);
        } else {
            setFocusShowKeyboard(zoneTextBox);

            PDialog dialog = new PDialog(this, Strings.get(R.string.zw_empty_title), Strings.get(R.string.zw_empty_message), null);
            dialog.show();
        }
    }

    /**
     * Stores the verified zone in Session before branching, so it is already set when either
     * branch runs.
     */
    private void checkZone(final String zoneNumber, boolean forSession) {
        showSpinner(Strings.get(R.string.zw_verifying_zone));

        PRestService.zoneCheck(
            new HashMap<String, String>() {{
                put("zoneNumber", zoneNumber);
            }}, response -> {
            hideSpinner();

            try {
                final PZone zone = new PZone(response.getJSONObject("data"));

                Session.setZone(zone);

                // For zone type id 6 the entered number is also kept as the space number.
                if (zone.getZoneTypeId().equals("6")) {
                    Session.setSpaceNumber(zoneNumber);
                }

                if (forSession) {
                    ParkingSessionUtils.selectZone(zone, ParkingSessionUtils::navigateForwardAfterSelectZone);
                } else {
                    // A setting value of 1 opens ZoneInfoActivity; any other value shows the
                    // zone's info text in a dialog, with the button tinted when the override
                    // colour is non-zero.
                    if (zone.getOperatorSettings().getZoneInfoButtonShouldLaunchActivity() == 1) {
                        Router.go(ZoneInfoActivity.class);
                    } else {
                        PDialog zoneInfoDialog = new PDialog(this, Strings.get(R.string.zi_title), zone.getInfo(), null);

                        if (zone.getNonstandardAttributes() != null && zone.getNonstandardAttributes().getOverrideColor() != 0) {
                            zoneInfoDialog.setButtonColor(zone.getNonstandardAttributes().getOverrideColor());
                        }

                        zoneInfoDialog.show();
                    }
                }
            }
            catch (JSONException e) {
                e.printStackTrace();

                // A response without a parseable data object falls back to the generic API error.
                ViewUtils.showApiErrorMessage();
            }
        }, response -> {
            hideSpinner();

            // Server rejections show the response's message with the zone-entry error title and
            // message passed as fallbacks.
            ViewUtils.showApiErrorMessage(response, Strings.get(R.string.zw_error_title), Strings.get(R.string.zw_error_message));
        });
    }

    /**
     * Parses the stored RECENT_ZONES JSON and adds rows for at most the operator's limit; with a
     * limit of 3 and five stored entries, only the first three appear, and an entry missing a
     * field is skipped.
     */
    private void listRecentZones() {
        try {
            zonesContainer = (LinearLayout) findViewById(R.id.recentZonesContainer);

            JSONArray recentZonesArray = new JSONArray(AppData.getString("RECENT_ZONES"));
            List<JSONObject> recentZonesArrayAsList = JSONUtils.jsonArrayToList(recentZonesArray);

            $.each($.first(recentZonesArrayAsList, MobileApp.getOperatorSettings().getRecentZonesLimit()),
                    jsonObj -> {
                        try {
                            PRecentZone recentZone = new PRecentZone(jsonObj.getString("zonenumber"), jsonObj.getString("zonename"));

                            zonesContainer.addView(buildRecentZoneItem(recentZone));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
            });

            // Both visibility checks use the length of the whole stored array, not the number of
            // rows added; the help image shows when nothing is stored, or always when the operator
            // keeps the alternative image persistent.
            setViewVisibility(findViewById(R.id.recentZonesView), recentZonesArray.length() > 0);
            setViewVisibility(findViewById(R.id.zoneHelpImage), recentZonesArray.length() == 0 || MobileApp.getOperatorSettings().isZoneEntryAlternativeImagePersistent());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one tappable row; tapping copies the number into the text box when it exists and
     * verifies it for a parking session.
     */
    private View buildRecentZoneItem(final PRecentZone zone) {
        View v = getLayoutInflater().inflate(R.layout.recent_item_row, null);

        TextView recentZoneItem = (TextView) v.findViewById(R.id.recentItemLabel);
        setViewVisibility(v.findViewById(R.id.recentZoneItemImage), Whitelabel.hasRecentZonesArrow());

        // Without the arrow icon, the expired-time label is pinned to the row's right edge.
        if (! Whitelabel.hasRecentZonesArrow()) {
            TextView expiredTimeLabel = v.findViewById(R.id.expiredTimeLabel);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) expiredTimeLabel.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            expiredTimeLabel.setLayoutParams(layoutParams);
        }

        v.setOnClickListener(clickedView -> {
            String number = zone.getNumber();
            if (zoneTextBox != null) {
                zoneTextBox.setText(number);
            }

            checkZone(number, true);
        });

        // The label shows the name only when the display field setting is name;
        // updateRecentZonesExpiredLabels looks up parkerHistory by this label text, so it finds an
        // exit time only when the text matches a history key.
        if (MobileApp.getOperatorSettings().getZoneDisplayField().equals("name")) {
            recentZoneItem.setText(zone.getName());
        }
        else {
            recentZoneItem.setText(zone.getNumber());
        }

        return v;
    }

    private void startRecentZonesExpiredTimer() {
        recentZonesExpiredTimerRunnable = new Runnable() {
            @Override
            public void run() {
                updateRecentZonesExpiredLabels();
                // Reschedules itself every second until onPause removes it. onResume builds a new
                // runnable each time, so only one is ever queued.
                recentZonesExpiredTimerHandler.postDelayed(this, 1000);
            }
        };

        // The first tick comes one second after resume; each later tick is queued by the runnable
        // itself.
        recentZonesExpiredTimerHandler.postDelayed(recentZonesExpiredTimerRunnable, 1000);
    }

    private void updateRecentZonesExpiredLabels() {
        if (parkerHistory == null || zonesContainer == null) {
            return;
        }

        // Walks every row currently in the container, so rows added by buildNearbyZonesSelectList
        // are labelled too.
        for (int i = 0; i < zonesContainer.getChildCount(); i++) {
            View v = zonesContainer.getChildAt(i);

            TextView recentZoneItem = (TextView) v.findViewById(R.id.recentItemLabel);

            if (recentZoneItem != null) {
                String zoneNumber = recentZoneItem.getText().toString();
                String exitTime = parkerHistory.get(zoneNumber);

                if (exitTime != null) {
                    // Elapsed seconds since the stored exit time; an exit 90 seconds ago with a
                    // 300-second timeout gives 0 < 90 < 300, so the label shows the timer text
                    // plus the formatted 90 seconds, while at 300 seconds or more, or for a future
                    // exit time, it is cleared.
                    long diffInSeconds = (System.currentTimeMillis() - ViewUtils.getDateFromMysqlDateTime(exitTime).getTime()) / 1000;
                    long timeoutInSeconds = Whitelabel.getOperatorSettings().getInt("recent_zones_expired_timeout_in_seconds");
                    boolean shouldShowExpiredLabel = 0 < diffInSeconds && diffInSeconds < timeoutInSeconds && parkerHistory.containsKey(zoneNumber);
                    TextView expiredTimeLabel = (TextView) v.findViewById(R.id.expiredTimeLabel);

                    expiredTimeLabel.setText(shouldShowExpiredLabel ? Strings.get(R.string.recent_zones_expired_timer_label) + ViewUtils.getFormattedElapsedTime(diffInSeconds) : "");
                }
            }
        }
    }

    /**
     * Fetched again on every resume with the timer enabled; a failed request or a JSON error
     * leaves the previous parkerHistory in place.
     */
    private void getParkerHistory() {
        PRestService.getParkerHistory(
                new HashMap<>(), response -> {
            try {
                ArrayList<PParkerHistory> parkerHistoryList = new ArrayList<>();
                JSONArray data = response.getJSONArray("data");

                for (int i = 0; i < data.length(); i++) {
                    parkerHistoryList.add(new PParkerHistory(data.getJSONObject(i)));
                }

                // Folds the list into one fresh map, keeping for each key the first entry in
                // response order that has an exit time; entries for zone 101 exiting at T2 and
                // then T1 keep T2.
                parkerHistory = Stream.of(parkerHistoryList)
                        .reduce(new HashMap<String, String>(), (exitTimes, item) -> {
                            String key;

                            // Single-space entries are keyed by space number, matching the space
                            // number checkZone stores for type-6 zones; all others use the zone
                            // number.
                            if (item.getZoneType().equals("single space")) {
                                key = item.getSpaceNumber();
                            }
                            else {
                                key = item.getZoneNumber();
                            }

                            // first exit time only
                            if (! exitTimes.containsKey(key) && item.getExitTimeUTC() != null) {
                                exitTimes.put(key, item.getExitTimeUTC());
                            }

                            return exitTimes;
                        });
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }, response -> {
        });
    }

    private void selectActionBasedOnNumberOfZones(List<HashMap<String, String>> zones) {
        int numberOfZones = zones.size();

        // No nearby zones offers a refresh, exactly one is verified directly for a session, and
        // two or more are listed for the user to pick.
        switch (numberOfZones) {
            case 0:
                createRefreshButton();
                break;

            case 1:
                continueWithNormalFlow(zones.get(0));

                break;

            default:
                buildNearbyZonesSelectList(zones);
        }
    }

    private void createRefreshButton() {
        setViewVisibility(findViewById(R.id.refreshView), true);
    }

    private void continueWithNormalFlow(HashMap<String, String> zone) {
        String number = zone.get("zonenumber");

        checkZone(number, true);
    }

    /**
     * Reuses the recent-zones container, clearing earlier rows so repeated lookups replace the
     * list instead of appending to it; rows come from buildRecentZoneItem, so tapping one verifies
     * it for a session.
     */
    private void buildNearbyZonesSelectList(List<HashMap<String, String>> zones) {
        if (zonesContainer == null) {
            zonesContainer = (LinearLayout) findViewById(R.id.recentZonesContainer);
        }

        zonesContainer.removeAllViews();

        for (int i = 0; i < zones.size(); i++) {
            PRecentZone recentZone = new PRecentZone(zones.get(i).get("zonenumber"), zones.get(i).get("zonename"));
            zonesContainer.addView(buildRecentZoneItem(recentZone));
        }

        setViewVisibility(findViewById(R.id.recentZonesView), true);
        setViewVisibility(zonesContainer, true);
    }
}
