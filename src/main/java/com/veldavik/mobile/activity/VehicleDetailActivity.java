/*
 * Shows one vehicle, rebuilt from the JSON passed in activityParams under vehicleJsonData. The
 * screen has two modes, chosen by fastPassFlow. In the fast-pass flow, only a toggle is shown, and
 * changing it updates the vehicle's enrollment on the server, then moves to the fast-pass screen.
 * Otherwise, the update and delete buttons are shown instead. Update opens the update screen and
 * replaces the vehicle with the JSON returned in onActivityResult, and delete asks for
 * confirmation before calling the server.
 */
package com.veldavik.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.i18n.ToggleSetting;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.PDialog;
import com.veldavik.mobile.utils.PVehicle;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.SessionHelper;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class VehicleDetailActivity extends PActivity {

    private PVehicle vehicle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle_detail);
        setupUI(findViewById(R.id.parent));

        initComponents();
    }

    private void initComponents() {
        try {
            // If the passed JSON cannot be parsed, the screen goes back and stops before touching
            // any view, so vehicle is never used while null.
            vehicle = new PVehicle(new JSONObject(activityParams.getString("vehicleJsonData")));
        } catch (JSONException e) {
            e.printStackTrace();
            navigateBack();
            return;
        }

        ToggleSetting fastPassToggleSetting = findViewById(R.id.fastPassToggleSetting);
        // The fast-pass toggle and the update/delete buttons are driven by the same flag in
        // opposite ways, so only one of the two modes is visible.
        setViewVisibility(fastPassToggleSetting,
                activityParams.getBoolean("fastPassFlow", false));
        // The toggle starts from the vehicle's current enrollment flag.
        fastPassToggleSetting.getField()
                .setEnabled(vehicle.isEnrolledInFastPass());
        // Every toggle change is sent straight to the server with the new value.
        fastPassToggleSetting.getField()
                .setOnToggleCallback(this::updateVehicleFastPassEnrollment);

        setViewVisibility(findViewById(R.id.updateVehicleBtn),
                !activityParams.getBoolean("fastPassFlow", false));
        setViewVisibility(findViewById(R.id.deleteVehicleBtn),
                !activityParams.getBoolean("fastPassFlow", false));

        ((TextView) findViewById(R.id.vehicleName)).setText(vehicle.getFullName());
    }

    private void updateVehicleFastPassEnrollment(boolean enrollInFastPass) {
        showSpinner(Strings.get(R.string.zco_updating));
        PRestService.updateParkerVehicle(
                new HashMap<String, String>()
                {{
                    // The update resends the vehicle's id and its current name, and only the
                    // fast-pass flag changes.
                    put("vehicleId",       vehicle.getId());
                    put("friendlyName",    vehicle.getName());
                    put("fastPassEnabled", enrollInFastPass ? "1" : "0");
                }},
                response -> {
                    hideSpinner();
                    // After a successful enrollment change, the fast-pass screen is opened from
                    // the root instead of returning here.
                    Router.goFromRoot(FastPassActivity.class);
                },
                response -> {
                    hideSpinner();
                    ViewUtils.showApiErrorMessage(response);
                }
        );
    }

    private void deleteVehicle() {
        showSpinner(Strings.get(R.string.loading));
        PRestService.deleteParkerVehicle(
                vehicle.getId(),
                response -> {
                    hideSpinner();
                    // After a successful delete, this screen goes back, because the vehicle it
                    // shows no longer exists.
                    navigateBack();
                },
                response -> {
                    hideSpinner();
                    ViewUtils.showApiErrorMessage(response);
                }
        );
    }

    /**
     * Update vehicle button onClick handler.
     * @param v The View.
     */
    public void onUpdateButtonClick(View v) {
        // The update screen is opened with UPDATE_VEHICLE as the request code, and it gets the
        // current vehicle JSON to edit.
        Router.goForResult(VehicleUpdateActivity.class,
                SessionHelper.UPDATE_VEHICLE,
                new HashMap<String, Object>() {{
                    put("vehicleJsonData", vehicle.getJsonData());
                }}
        );
    }

    /**
     * Handle activity result after leaving the vehicle update screen.
     * Replace the old vehicle data with the updated vehicle data.
     * @param requestCode  The request code.
     * @param resultCode  The result code.
     * @param data  The return data.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only resultCode is checked against UPDATE_VEHICLE. If the returned JSON cannot be
        // parsed, the old vehicle and the shown name are kept.
        if(resultCode == SessionHelper.UPDATE_VEHICLE) {
            try {
                vehicle = new PVehicle(new JSONObject(data.getStringExtra("vehicleJsonData")));
                setViewText(findViewById(R.id.vehicleName), vehicle.getFullName());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Delete vehicle button onClick handler.
     * @param view The View.
     */
    public void onDeleteButtonClick(View view) {
        // Confirming runs deleteVehicle, and null is passed as the second action.
        PDialog dialog = new PDialog(
                this,
                Strings.get(R.string.vda_delete_vehicle_title),
                Strings.get(R.string.vda_delete_vehicle_message),
                this::deleteVehicle,
                null
        );
        dialog.setPositiveButtonText(Strings.get(R.string.yes));
        dialog.setNegativeButtonText(Strings.get(R.string.no));
        dialog.show();
    }

    /**
     * Privacy link onClick handler.
     * @param view The View.
     */
    public void onPrivacyClick(View view) {
        Router.go(PrivacyActivity.class);
    }
}
