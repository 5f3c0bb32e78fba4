/*
 * Lets the user pick a country from a list fetched from the server, preselecting the one that
 * matches the device locale. It then stores the chosen ISO code, loads operator settings and
 * fetches server strings before moving on. The list is filled in the network callback, while the
 * spinner and adapter are created on the UI thread, and the form container is made visible only
 * after the adapter is set. After the strings load or are reported unchanged, navigateForward
 * chooses the login, parking map or welcome screen.
 */
package com.veldavik.mobile.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Spinner;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.veldavik.mobile.R;
import com.veldavik.mobile.adapters.CustomArrayAdapter;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.LocaleUtils;
import com.veldavik.mobile.utils.LoginUtils;
import com.veldavik.mobile.utils.PCountry;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.utils.Whitelabel;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class CountrySelectionActivity extends PActivity {

    private final ArrayList<PCountry> countries = new ArrayList<>();

    private Spinner countrySpinner;
    private CustomArrayAdapter<PCountry> countryAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_country_selection);

        setupUI(findViewById(R.id.parent));

        initComponents();
    }

    @Override
    public void navigateForward() {
        // A valid non-Facebook account always goes to login first; only otherwise does the
        // operator's informational_flow_enabled setting choose between the map and welcome
        // screens.
        if (LoginUtils.isNonFacebookAccountValid()) {
            Router.goFromRoot(LoginActivity.class);
        } else if (Whitelabel.getOperatorSettings().isEnabled("informational_flow_enabled")) {
            Router.goFromRoot(ParkingMapActivity.class);
        } else {
            Router.goFromRoot(WelcomeActivity.class);
        }
    }

    private void initComponents() {
        // Populate ArrayList of countries for spinner
        PRestService.getCountries(response -> {
            try {
                // Entries are appended to the existing list without clearing it first.
                JSONArray countriesJson = response.getJSONArray("data");
                for (int i = 0; i < countriesJson.length(); i++) {
                    countries.add(new PCountry(countriesJson.getJSONObject(i)));
                }
                // The list is built inside the callback, and the view and adapter work is posted
                // to the UI thread.
                runOnUiThread(() -> {
                    countrySpinner = findViewById(R.id.countrySpinner);
                    // Both the dropdown rows and the selected row display PCountry::getName.
                    countryAdapter = new CustomArrayAdapter<>(
                            CountrySelectionActivity.this,
                            R.layout.spinner_drop_down_row,
                            R.layout.spinner_row,
                            R.id.spinnerRow,
                            countries,
                            PCountry::getName,
                            PCountry::getName);
                    countrySpinner.setAdapter(countryAdapter);
                    setViewVisibility(findViewById(R.id.formContainer), true);

                    // Try to select the country the user is in
                    for (PCountry country : countries) {
                        // The first country whose ISO code matches the locale's country code,
                        // ignoring case, is selected; with no match, the spinner keeps its default
                        // position.
                        if (LocaleUtils.getCountryCode().equalsIgnoreCase(country.getIsoCode())) {
                            countrySpinner.setSelection(countryAdapter.getPosition(country));
                            break;
                        }
                    }
                });
            } catch (JSONException e) {
                ThrowableExtension.printStackTrace(e);
                // A malformed entry stops the loop before the UI block is posted, so the spinner
                // gets no adapter and a generic API error is shown.
                ViewUtils.showApiErrorMessage();
            }
        }, ViewUtils::showApiErrorMessage);
    }

    public void onContinueClick(View v) {
        // The ISO code is saved before operator settings load, and getServerStrings runs only if
        // that load succeeds.
        AppData.setString("COUNTRY_ISO_CODE", countryAdapter.getItem(countrySpinner.getSelectedItemPosition()).getIsoCode());

        // Load the operator settings, then get the strings from the server
        Whitelabel.loadOperatorSettings(this::getServerStrings, ViewUtils::showApiErrorMessage);
    }

	private void getServerStrings(){
		showSpinner(Strings.get(R.string.loading));
        PRestService.getStrings(new HashMap<String, String>() {{
            // A fixed version of 0.0 is sent. Both the updated and the no-update callbacks lead to
            // navigateForward, and only a failure keeps the user on this screen.
            put("version", "0.0");
        }}, onSuccessResponse -> {
            hideSpinner();
            navigateForward();
        }, onNoStringsUpdate -> {
            hideSpinner();
            navigateForward();
        }, onFailure -> {
            hideSpinner();
            ViewUtils.showApiErrorMessage(onFailure);
        });
	}
}
