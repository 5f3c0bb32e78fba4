/*
 * Collects a new vehicle's plate, optional state, type, friendly name and fast-pass flag, then
 * saves it to the server. On creation, initComponents sets up the views and starts loading:
 * getStates runs first when state selection is on, and its success callback starts getVehicleType.
 * Otherwise getVehicleType is called directly. Both loaders and saveData fill the shared states
 * list and types map, and saveData reads them back from the spinners' selections. What happens
 * after a save depends on the paymentFlow and fastPassFlow flags passed in activityParams.
 */
package com.veldavik.mobile.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.underscore.$;
import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.adapters.CustomArrayAdapter;
import com.veldavik.mobile.i18n.ToggleSetting;
import com.veldavik.mobile.i18n.ToggleSwitch;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.JSONUtils;
import com.veldavik.mobile.utils.PVehicle;
import com.veldavik.mobile.utils.ParkingSessionUtils;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.utils.Whitelabel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VehicleAddActivity extends PActivity {

    /**
     * Filled once from the server response and used both as the state adapter's backing list and
     * to find the index of the default state.
     */
    private final List<String> states       = new ArrayList<>();
    /**
     * Maps each localized type label shown in the spinner to its server id, so saveData can turn
     * the selected label back into an id; labels that are equal overwrite each other.
     */
    private final HashMap<String, Integer> types        = new HashMap<>();

    private CustomArrayAdapter<String> stateAdapter;

    private CustomArrayAdapter<String> typeAdapter;

    private EditText     lpnField;
    private Spinner      stateSpinner;
    private Spinner      typeSpinner;
    private EditText     vehicleNameField;
    private ToggleSwitch fastPassToggleSwitch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle_add);
        setupUI(findViewById(R.id.parent));

        initComponents();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The save button is disabled on every click, and only a validation alert or a failed save
        // re-enables it, so this re-enables it whenever the screen comes back to the foreground.
        setViewEnabled(findViewById(R.id.saveVehicleButton), true);
    }

    @SuppressLint("DefaultLocale")
    private void initComponents() {
        vehicleNameField = findViewById(R.id.vehicleFriendlyName);
        ToggleSetting fastPassToggleSetting = findViewById(R.id.fastPassToggleSetting);
        // The fast-pass toggle is shown only when the operator has fast pass enabled and the
        // screen is not part of the payment flow.
        setViewVisibility(fastPassToggleSetting,
                MobileApp.getOperatorSettings().isFastPassEnabled()
                && !activityParams.getBoolean("paymentFlow", false));
        fastPassToggleSwitch = fastPassToggleSetting.getField();
        fastPassToggleSwitch.setEnabled(activityParams.getBoolean("fastPassFlow", false));

        // In the payment flow, the zone's info text is shown when a zone is selected, and the
        // button label changes to save-and-continue.
        if(activityParams.getBoolean("paymentFlow", false)) {
            if(Session.getZone() != null) {
                ViewUtils.setTextWithMarkdownLinks((TextView) findViewById(R.id.zoneInfo), Session.getZone().getInfo());
            }
            findViewById(R.id.zoneInfoView).setVisibility(View.VISIBLE);

            ((TextView) findViewById(R.id.saveVehicleButton)).setText(Strings.get(R.string.save_and_continue));
        }

        lpnField = findViewById(R.id.lpnBox);
        lpnField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            @SuppressLint("DefaultLocale")
            public void afterTextChanged(Editable s) {
                // Force the user to always use upper case letters.
                if (!s.toString().equals(s.toString().toUpperCase())) {
                    lpnField.setText(s.toString().toUpperCase());
                    // setText puts the cursor at the start, so this moves it back to the end to
                    // let typing continue.
                    lpnField.setSelection(lpnField.getText().length());
                }
            }
        });
        // Stacked characters help link
        if (MobileApp.getOperatorSettings().isLpnHelpOverlayEnabled()) {
            String assetString = Strings.get(R.string.ask_lpn_stacked_chars_link);
            SpannableString string = new SpannableString(assetString);
            // Underlines the whole link text, from index 0 to its length.
            string.setSpan(new UnderlineSpan(), 0, assetString.length(), 0);
            TextView lpnHelpLink = findViewById(R.id.stackedCharsLink);
            lpnHelpLink.setText(string);
            lpnHelpLink.setVisibility(View.VISIBLE);
        }
        // setup state spinner
        stateSpinner = findViewById(R.id.stateSpinner);

        // setup type spinner
        typeSpinner = findViewById(R.id.typeSpinner);

        // get states; vehicle types are loaded once the states are shown
        if(!getStates()) {
            // getStates returns false only when state selection is off; when it returns true, its
            // success callback loads the types instead.
            getVehicleType();
        }
    }

    /**
     * Returns true when a state request has been started, and false after hiding the state views
     * because the operator does not use states.
     */
    private boolean getStates() {
        if (!MobileApp.getOperatorSettings().isLicenseStateEnabled()) {
            findViewById(R.id.stateLabel).setVisibility(View.GONE);
            stateSpinner.setVisibility(View.GONE);
            return false;
        }

        showSpinner(Strings.get(R.string.lpnw_fetching_states));
        PRestService.getStates(
                new HashMap<String, String>() {
                    {
                        // The server is asked for the states of the country code set in the
                        // operator settings.
                        put("isoCode", MobileApp.getOperatorSettings().getCountriesStateSelector());
                    }
                },
                response -> {
                    hideSpinner();
                    try {
                        JSONObject body = response.getJSONObject("data");
                        JSONArray array = body.optJSONArray("stateabbreviation");
                        // States are appended without clearing, so the list holds one copy of each
                        // state only because this runs once per activity instance.
                        for (int i = 0; i < array.length(); i++) {
                            states.add(array.getString(i));
                        }

                        // The adapter is built here, but it is attached on the UI thread below,
                        // because view changes must happen there.
                        stateAdapter = new CustomArrayAdapter<>(this, R.layout.spinner_drop_down_row, R.layout.spinner_row, R.id.spinnerRow, states);
                        runOnUiThread(() -> {
                            findViewById(R.id.stateLabel).setVisibility(View.VISIBLE);
                            stateSpinner.setAdapter(stateAdapter);
                            stateSpinner.setVisibility(View.VISIBLE);

                            String abbr = MobileApp.getOperatorSettings().getDefaultState();
                            // A zone's non-empty state abbreviation overrides the operator
                            // default, and an empty one keeps the default.
                            if(Session.getZone() != null &&
                              !"".equals(Session.getZone().getStateAbbreviation())) {
                                abbr = Session.getZone().getStateAbbreviation();
                            }
                            // If the chosen abbreviation is not in the list, the first state is
                            // selected; for example, with states [AL, AK] and abbr TX, indexOf
                            // gives -1, so position 0 is used.
                            stateSpinner.setSelection(states.indexOf(abbr) > -1 ? states.indexOf(abbr) : 0);
                            getVehicleType();
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ViewUtils.showApiErrorMessage();
                    }
                },
                onStatesNotFound -> {
                    hideSpinner();
                    ViewUtils.showApiErrorMessage(onStatesNotFound,
                            Strings.get("lpnw_states_error_title"),
                            Strings.get("lpnw_states_error_message"));
                },
                failure -> {
                    hideSpinner();
                    ViewUtils.showApiErrorMessage(failure);
                }
        );
        return true;
    }

    private void getVehicleType() {
        if (!Whitelabel.getOperatorSettings().isEnabled("save_vehicle_type_required")) {
            findViewById(R.id.typeLabel).setVisibility(View.GONE);
            typeSpinner.setVisibility(View.GONE);
            return;
        }

        showSpinner(Strings.get(R.string.loading));
        // Clearing the map first keeps entries from an earlier load from being mixed with the new
        // ones.
        types.clear();
        PRestService.getVehicleTypes(
                response -> {
                    hideSpinner();
                    try {
                        JSONArray array = response.getJSONArray("data");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.getJSONObject(i);
                            // Each type's string_key is turned into a localized label, and that
                            // label becomes the map key.
                            types.put(Strings.get(object.getString("string_key")), object.getInt("id"));
                        }

                        // HashMap keys have no fixed order, so the type order in the spinner can
                        // differ from the server's order.
                        ArrayList<String> typeKeys = new ArrayList<>(types.keySet());
                        // The select prompt is inserted at position 0, which is why position 0
                        // means "no type chosen" in saveData and onSaveButtonClick.
                        typeKeys.add(0, Strings.get(R.string.vehicle_type_select));
                        typeAdapter = new CustomArrayAdapter<>(this, R.layout.spinner_drop_down_row, R.layout.spinner_row, R.id.spinnerRow, typeKeys);
                        runOnUiThread(() -> {
                            findViewById(R.id.typeLabel).setVisibility(View.VISIBLE);
                            typeSpinner.setAdapter(typeAdapter);
                            typeSpinner.setVisibility(View.VISIBLE);
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ViewUtils.showApiErrorMessage();
                    }
                },
                failure -> {
                    hideSpinner();
                    ViewUtils.showApiErrorMessage(failure);
                }
        );
    }

    private void saveData() {
        showSpinner(Strings.get(R.string.saving));
        PRestService.saveParkerVehicle(

                new HashMap<String, String>()
                {{
                    put("lpn",             lpnField.getText().toString());
                    // State is sent as null when state selection is off, because the state spinner
                    // then has no adapter or selection.
                    put("state",           MobileApp.getOperatorSettings().isLicenseStateEnabled() ? stateSpinner.getSelectedItem().toString() : null);
                    // Type is null when the spinner is hidden or still on the prompt; for example,
                    // picking a label that maps to id 3 sends "3".
                    put("type",            typeSpinner.getVisibility() == View.VISIBLE && typeSpinner.getSelectedItemPosition() != 0 ? String.valueOf(types.get(typeSpinner.getSelectedItem().toString())) : null);
                    put("friendlyName",    vehicleNameField.getText().toString());

                    // The fastPassEnabled key is left out entirely unless the operator has fast
                    // pass enabled.
                    if(MobileApp.getOperatorSettings().isFastPassEnabled()) {
                        put("fastPassEnabled", fastPassToggleSwitch.isEnabled()
                          ? "1" : "0");
                    }
                }},
                response -> {
                    hideSpinner();

                    // When the payment flow has a zone, the saved vehicle is selected for that
                    // zone. A fast-pass flow goes to the fast-pass screen from the root. Otherwise
                    // the activity returns RESULT_OK to its caller.
                    if(activityParams.getBoolean("paymentFlow", false) &&
                       Session.getZone() != null) {
                        // Select the newly created vehicle (the last one in the list)
                        try {
                            ParkingSessionUtils.selectVehicle(
                                new PVehicle($.last(JSONUtils.jsonArrayToList(
                                    response.getJSONObject("data")
                                            .getJSONArray("vehicles"))))
                            );
                        } catch(JSONException e) {
                            e.printStackTrace();
                            ViewUtils.showApiErrorMessage();
                        }
                    } else if(activityParams.getBoolean("fastPassFlow", false)) {
                        Router.goFromRoot(FastPassActivity.class);
                    } else {
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                },
                response -> {
                    hideSpinner();
                    // After a failed save, the button is re-enabled so the user can try again.
                    setViewEnabled(findViewById(R.id.saveVehicleButton), true);
                    ViewUtils.showApiErrorMessage(response);
                }
        );
    }

    /**
     * Save vehicle data button onClick handler.
     * @param view The View.
     */
    public void onSaveButtonClick(View view) {
        // The button is disabled before validation, so each branch that does not save must enable
        // it again.
        setViewEnabled(findViewById(R.id.saveVehicleButton), false);
        if (TextUtils.isEmpty(lpnField.getText().toString())) {
            ViewUtils.alert(this,
                    Strings.get(R.string.lpnw_error_title),
                    Strings.get(R.string.vehicle_enter_valid_lpn));
            setViewEnabled(findViewById(R.id.saveVehicleButton), true);
        } else if (Whitelabel.getOperatorSettings().isEnabled("save_vehicle_type_required")
        && (typeSpinner.getSelectedItemPosition() == 0)) {
            ViewUtils.alert(this,
                    Strings.get(R.string.vehicle_type_error_title),
                    Strings.get(R.string.vehicle_type_error_message));
            setViewEnabled(findViewById(R.id.saveVehicleButton), true);
        } else {
            saveData();
        }
    }

    /**
     * Privacy link onClick handler.
     * @param view The View.
     */
    public void onPrivacyClick(View view) {
        Router.go(PrivacyActivity.class);
    }
}
