package com.veldavik.mobile.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.adapters.PVehicleListAdapter;
import com.veldavik.mobile.i18n.AutoSizeListView;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.PVehicle;
import com.veldavik.mobile.utils.PZone;
import com.veldavik.mobile.utils.ParkingSessionUtils;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.SessionHelper;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.utils.Whitelabel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VehicleListActivity extends PActivity {

    private PVehicleListAdapter vehicleListAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle_list);
        setupUI(findViewById(R.id.parent));

        // This screen can act as both the vehicle management screen in the main menu
        // and as the vehicle select screen in the payment flow. The menu is enabled for
        // vehicle management and for the single-zone payment flow.
        setMenuEnabled((activityParams.getBoolean("paymentFlow", false) && Whitelabel.hasSingleZoneNumber())
           || (!activityParams.getBoolean("paymentFlow", false)
                && !activityParams.getBoolean("fastPassFlow", false)));

        // The single-zone payment flow loads the zone first, so initComponents finds Session's
        // zone and shows the zone label and info.
        if(activityParams.getBoolean("paymentFlow", false) && Whitelabel.hasSingleZoneNumber()) {
            this.loadSingleZone(
                    () -> runOnUiThread(this::initComponents)
            );
        } else {
            initComponents();
        }
    }

    /**
     * Reload vehicles if returning to activity.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Reload the vehicle list on resume if it was already initialized on first create.
        if(vehicleListAdapter != null) {
            // The adapter is null until initComponents has run. This skips the first resume, where
            // initComponents loads the list itself, and the single-zone case while the zone is
            // still loading.
            loadVehicles();
        }
    }

    /**
     * Selects the vehicle returned by a successful vehicle update, otherwise falls back
     * to the default result handling.
     * @param requestCode  The request code for the entry request.
     * @param resultCode  The resulting code of the return request.
     * @param data  The return data.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the update screen's answer (result 121) to request 121 that carries vehicleJsonData
        // selects a vehicle. Anything else goes to the default handling.
        if (resultCode == SessionHelper.UPDATE_VEHICLE && requestCode == SessionHelper.UPDATE_VEHICLE
          && data != null && data.hasExtra("vehicleJsonData")) {
            try {
                PVehicle vehicle = new PVehicle(new JSONObject(data.getStringExtra("vehicleJsonData")));
                ParkingSessionUtils.selectVehicle(vehicle);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    private void initComponents() {
        // Show the back button when the menu is disabled, the menu icon otherwise.
        setViewVisibility(findViewById(R.id.backButton), !menuEnabled);
        setViewVisibility(findViewById(R.id.menuImageView), menuEnabled);

        // Setup view header and labels.
        if(activityParams.getBoolean("paymentFlow", false)) {
            if (Session.getZone() != null) {
                TextView label = findViewById(R.id.vehicleListLabel);
                label.setText(Strings.get(R.string.vm_choose_vehicle_zone_2,
                        Session.getZone().getZoneNumber(),
                        Session.getZone().getName()));
                label.setVisibility(View.VISIBLE);

                ViewUtils.setTextWithMarkdownLinks((TextView) findViewById(R.id.zoneInfo), Session.getZone().getInfo());
                findViewById(R.id.zoneInfoView).setVisibility(View.VISIBLE);

                Button privacyLink = findViewById(R.id.privacyLink);
                privacyLink.setOnClickListener(view -> Router.go(PrivacyActivity.class));
            }
            ((TextView) findViewById(R.id.viewHeader)).setText(Strings.get(R.string.vehicle_select_page_title));
        } else {
            ((TextView) findViewById(R.id.viewHeader)).setText(Strings.get(R.string.vehicle_management_page_title));
        }

        // Setup vehicleList.
        AutoSizeListView vehicleListView = findViewById(R.id.vehicleList);
        // Creating the adapter here is what makes onResume reload the list on later resumes.
        vehicleListAdapter = new PVehicleListAdapter(this, R.layout.vehicle_list_item);
        vehicleListView.setAdapter(this.vehicleListAdapter);
        // Handle vehicleList item onClick.
        vehicleListView.setOnItemClickListener((parent, view, position, id) -> {
            PVehicle selectedVehicle = vehicleListAdapter.getItem(position);
            if(activityParams.getBoolean("paymentFlow", false) &&
                    Session.getZone() != null) {
                // If there's a selected zone, select the vehicle for it
                ParkingSessionUtils.selectVehicle(selectedVehicle);
            } else if (activityParams.getBoolean("paymentFlow", false) && Whitelabel.hasSingleZoneNumber() && Session.getZone() == null) {
                // With no zone yet in the single-zone payment flow, the zone is loaded first and
                // the vehicle is selected in the callback.
                this.loadSingleZone(
                        () -> ParkingSessionUtils.selectVehicle(selectedVehicle)
                );
            } else {
                // Otherwise continue to the vehicle detail screen
                Router.go(VehicleDetailActivity.class, new HashMap<String, Object>()
                {{
                    put("vehicleJsonData", selectedVehicle.getJsonData());
                    // Forwarding fastPassFlow makes the detail screen show the toggle and hide the
                    // update and delete buttons.
                    put("fastPassFlow", activityParams.getBoolean("fastPassFlow", false));
                }});
            }
        });

        loadVehicles();
    }

    /**
     * Runs zoneCheck for the single configured zone number. callback runs only through selectZone
     * after a successful, parsable response. On a failed request or a JSON error it never runs.
     */
    private void loadSingleZone(Runnable callback) {
        this.showSpinner(Strings.get(R.string.zw_verifying_zone));

        PRestService.zoneCheck(
            new HashMap<String, String>(){{ put("zoneNumber", String.valueOf(Whitelabel.getSingleZoneNumber())); }},
            response -> {
                this.hideSpinner();

                try {
                    ParkingSessionUtils.selectZone(new PZone(response.getJSONObject("data")), callback);
                } catch(JSONException e) {
                    e.printStackTrace();
                    ViewUtils.showApiErrorMessage();
                }
            }, response -> {
                this.hideSpinner();
                ViewUtils.showApiErrorMessage(response);
            });
    }

    private void loadVehicles() {
        this.showSpinner(Strings.get(R.string.loading));
        PRestService.getParkerStatus(
                response -> {
                    this.hideSpinner();
                    // Reset the vehicle list adapter.
                    runOnUiThread(() -> vehicleListAdapter.clear());

                    // Parse the parker JSON object into a vehicle list.
                    try {
                        // Each array entry becomes one PVehicle, in the order the server sent
                        // them.
                        JSONArray vehiclesJson = response.getJSONObject("data").getJSONArray("vehicles");
                        List<PVehicle> vehicles = new ArrayList<>();
                        for(int i = 0; i < vehiclesJson.length(); i++) {
                            vehicles.add(new PVehicle(vehiclesJson.getJSONObject(i)));
                        }

                        // Populate the vehicle list adapter with the new vehicle data.
                        runOnUiThread(() -> vehicleListAdapter.addAll(vehicles));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ViewUtils.showApiErrorMessage();
                    }
                },
                response -> {
                    this.hideSpinner();
                    ViewUtils.showApiErrorMessage(response);
                }
        );
    }

    /**
     * Add vehicle button onClick handler.
     * @param view The View.
     */
    public void onNewVehicleButtonClick(View view) {
        // In the single-zone payment flow, the zone is resolved before the add screen opens, so
        // that screen can show zone info.
        if (activityParams.getBoolean("paymentFlow", false)
         && Whitelabel.hasSingleZoneNumber() && Session.getZone() == null) {
            this.loadSingleZone(
                    this::addNewVehicle
            );
        } else {
            this.addNewVehicle();
        }
    }

    private void addNewVehicle() {
        // Switch to the vehicle add activity, passing on the current flow flags.
        Router.go(VehicleAddActivity.class, new HashMap<String, Object>() {{
            // Both flags are forwarded so the add screen chooses where to go after saving.
            put("paymentFlow", activityParams.getBoolean("paymentFlow", false));
            put("fastPassFlow", activityParams.getBoolean("fastPassFlow", false));
        }});
    }
}
