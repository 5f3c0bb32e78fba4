/*
 * Lets the user edit a saved vehicle's friendly name, type and fast-pass switch, then sends the
 * change to the server. initComponents rebuilds the vehicle from the "vehicleJsonData" JSON in
 * activityParams and fills the form. getVehicleType loads the type list from the server only when
 * the operator setting "save_vehicle_type_required" is on, and keeps a name-to-id map in types.
 * onUpdateButtonClick checks that a type was picked and asks for confirmation before posting the
 * fields. On success it passes the matching vehicle JSON from the response back through
 * Router.back.
 */
package com.veldavik.mobile.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.adapters.CustomArrayAdapter;
import com.veldavik.mobile.i18n.PPTextView;
import com.veldavik.mobile.i18n.ToggleSetting;
import com.veldavik.mobile.i18n.ToggleSwitch;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.PDialog;
import com.veldavik.mobile.utils.PVehicle;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.SessionHelper;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.utils.Whitelabel;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VehicleUpdateActivity extends PActivity {
	private EditText vehicleNameTextBox;
	/**
	 * Maps each displayed, localized type name to its server id. getVehicleType fills it and the
	 * update request reads it. Because names are the keys, two types with the same localized name
	 * keep only the last id.
	 */
	private final HashMap<String, Integer> types = new HashMap<>();
	private Spinner typeSpinner;
	private CustomArrayAdapter<String> typeAdapter;
	private ToggleSwitch fastPassToggleSwitch;
	private PVehicle vehicle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vehicle_update);
		setupUI(findViewById(R.id.parent));

		initComponents();
	}

	private void initComponents() {
		try {
			// If the passed JSON cannot be parsed there is nothing to edit, so the activity goes
			// back and skips the rest of the setup.
			vehicle = new PVehicle(new JSONObject(activityParams.getString("vehicleJsonData")));
		} catch (JSONException e) {
			e.printStackTrace();
			navigateBack();
			return;
		}

		((TextView) findViewById(R.id.vehicleName)).setText(vehicle.getFullName());
		((PPTextView) findViewById(R.id.vehicleNameLabel)).setText(Strings.get(R.string.vehicle_name));
		vehicleNameTextBox = findViewById(R.id.vehicleFriendlyNameBox);
		vehicleNameTextBox.setText(vehicle.getName());
		ToggleSetting fastPassToggleSetting = findViewById(R.id.fastPassToggleSetting);
		setViewVisibility(fastPassToggleSetting, MobileApp.getOperatorSettings().isFastPassEnabled());
		fastPassToggleSwitch = fastPassToggleSetting.getField();
		// The switch's enabled state, not a checked state, is what onUpdateButtonClick later sends
		// as fastPassEnabled.
		fastPassToggleSwitch.setEnabled(vehicle.isEnrolledInFastPass());

		// When the caller flags a missing type, the error alert is shown first and getVehicleType
		// is passed to it as its callback instead of running at once.
		if (activityParams.getBoolean("vehicleTypeRequired", false)) {
			ViewUtils.alert(this, Strings.get(R.string.vehicle_type_error_title),
					Strings.get(R.string.vehicle_type_error_message), this::getVehicleType);
		} else {
			getVehicleType();
		}
	}

	private void getVehicleType() {
		typeSpinner = findViewById(R.id.typeSpinner);

		if (!Whitelabel.getOperatorSettings().isEnabled("save_vehicle_type_required")) {
			findViewById(R.id.typeLabel).setVisibility(View.GONE);
			typeSpinner.setVisibility(View.GONE);
		} else {
			showSpinner(Strings.get(R.string.loading));
			// Emptied before each load so that ids from an earlier response are not kept.
			types.clear();

			PRestService.getVehicleTypes(response -> {
				hideSpinner();

				try {
					JSONArray typeArray = response.getJSONArray("data");
					String currentType = null;
					int selection = 0;

					for (int i = 0; i < typeArray.length(); i++) {
						JSONObject type = typeArray.getJSONObject(i);
						int type_id = type.getInt("id");
						String typeName = Strings.get(type.getString("string_key"));
						types.put(typeName, type_id);

						// Remembers the name whose id matches the vehicle's current type so that
						// it can be preselected.
						if (type_id == vehicle.getType()) {
							currentType = typeName;
						}
					}

					// The order follows HashMap key order, not the server's. The prompt is put at
					// index 0, so real types sit at positions 1 and up; for example, three types
					// give four rows.
					ArrayList<String> typeList = new ArrayList<>(types.keySet());
					typeList.add(0, Strings.get(R.string.vehicle_type_select));
					typeAdapter = new CustomArrayAdapter<>(this,
							R.layout.spinner_drop_down_row, R.layout.spinner_row, R.id.spinnerRow,
							typeList);

					if (currentType != null) {
						selection = typeList.indexOf(currentType);
					}

					// An effectively final copy for the lambda; a selection of 0 (no match) leaves
					// the spinner on the prompt.
					int i = selection;
					// View changes go through runOnUiThread so they run on the UI thread whatever
					// thread delivers the response.
					runOnUiThread(() -> {
						findViewById(R.id.typeLabel).setVisibility(View.VISIBLE);
						typeSpinner.setAdapter(typeAdapter);
						typeSpinner.setVisibility(View.VISIBLE);

						if (i > 0) {
							typeSpinner.setSelection(i);
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
					ViewUtils.showApiErrorMessage();
				}
			}, failure -> {
				hideSpinner();
				ViewUtils.showApiErrorMessage(failure);
			});
		}
	}

	public void onUpdateButtonClick(View view) {
		// Position 0 is the prompt, so while the setting is on, an unpicked type blocks the
		// update.
		if (Whitelabel.getOperatorSettings().isEnabled("save_vehicle_type_required")
				&& typeSpinner.getSelectedItemPosition() == 0) {
			ViewUtils.alert(this, Strings.get(R.string.vehicle_type_error_title),
					Strings.get(R.string.vehicle_type_error_message));
			return;
		}

		PDialog updateVehicleDialog = new PDialog(this,
				Strings.get(R.string.vua_update_vehicle_title),
				Strings.get(R.string.vua_update_vehicle_message),
				() -> {
					showSpinner(Strings.get(R.string.zco_updating));

					PRestService.updateParkerVehicle(new HashMap<String, String>() {{
						put("vehicleId", vehicle.getId());
						put("friendlyName", vehicleNameTextBox.getText().toString());
						// Null when the spinner is hidden or still on the prompt; otherwise the id
						// is looked up by the displayed name, so a selected name mapped to 4 is
						// sent as "4".
						put("type", (typeSpinner.getVisibility() == View.VISIBLE)
								&& (typeSpinner.getSelectedItemPosition() != 0)
								? String.valueOf(types.get(typeSpinner.getSelectedItem().toString()))
								: null);

						if (MobileApp.getOperatorSettings().isFastPassEnabled()) {
							put("fastPassEnabled", fastPassToggleSwitch.isEnabled() ? "1" : "0");
						}
					}}, response -> {
						hideSpinner();

						try {
							// Finds this vehicle's id in the returned list and hands its JSON back
							// under UPDATE_VEHICLE; if no entry matches, the spinner is hidden and
							// the screen stays open.
							JSONArray vehicles = response.optJSONObject("data").getJSONArray("vehicles");

							for (int i = 0; i < vehicles.length(); i++) {
								JSONObject vehicleJson = vehicles.getJSONObject(i);

								if (vehicle.getId().equals(vehicleJson.getString("id"))) {
									Router.back(SessionHelper.UPDATE_VEHICLE, new HashMap<String, Object>() {{
										put("vehicleJsonData", vehicleJson.toString());
									}});

									return;
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							ViewUtils.showApiErrorMessage();
						}
					}, response -> {
						hideSpinner();
						ViewUtils.showApiErrorMessage(response);
					});
				},
				null);
		updateVehicleDialog.setPositiveButtonText(Strings.get(R.string.yes));
		updateVehicleDialog.setNegativeButtonText(Strings.get(R.string.no));
		updateVehicleDialog.show();
	}

	public void onPrivacyClick(View view) {
		Router.go(PrivacyActivity.class);
	}
}
