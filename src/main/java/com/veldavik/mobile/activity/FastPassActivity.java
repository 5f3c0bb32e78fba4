/*
 * Fast pass setup screen: shows which vehicles are enrolled in fast pass and whether there is a
 * zone cash wallet and how it is funded. Parker status is reloaded on every resume. The success
 * callback fills the adapter with enrolled vehicles only, keeps the first zone cash account, then
 * rebuilds the status texts from those two. The wallet and vehicles buttons open a detail or a
 * setup screen depending on what the last load found.
 */
package com.veldavik.mobile.activity;

import android.os.Bundle;
import android.view.View;

import com.veldavik.mobile.R;
import com.veldavik.mobile.adapters.PVehicleListAdapter;
import com.veldavik.mobile.i18n.AutoSizeListView;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.PParkerZoneCash;
import com.veldavik.mobile.utils.PVehicle;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class FastPassActivity extends PActivity {

    private PVehicleListAdapter vehicleListAdapter;
    /**
     * First zone cash account from the last load, or null when the parker has none. It drives the
     * wallet texts and chooses which wallet screen opens.
     */
    private PParkerZoneCash fastPassZoneCashAccount;
    /**
     * True when the parker has any vehicle, enrolled or not, so it can be true while the adapter,
     * which holds only enrolled vehicles, is empty.
     */
    private boolean hasVehicles;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fast_pass);
        setupUI(findViewById(R.id.parent));

        initComponents();
    }

    @Override
    public void onResume() {
        super.onResume();

        loadUserData();
    }

    private void initComponents() {
        setMenuEnabled(true);

        AutoSizeListView vehicleListView = findViewById(R.id.vehicleList);
        vehicleListAdapter = new PVehicleListAdapter(this, R.layout.fast_pass_vehicle_list_item);
        vehicleListView.setAdapter(vehicleListAdapter);

        showHelpOverlay();
    }

    private void loadUserData() {
        showSpinner(Strings.get(R.string.loading));

        PRestService.getParkerStatus((response) -> {
            // The spinner is hidden before parsing, so a parse failure shows its error with the
            // spinner already gone.
            hideSpinner();
            runOnUiThread(() -> {
                // Adapter changes are posted to the UI thread. The clear, the addAll and the
                // status refresh are posted in that order, so the refresh sees the new enrolled
                // vehicles.
                this.vehicleListAdapter.clear();
            });

            try {
                JSONArray zoneCashAccounts = response.getJSONObject("data").getJSONObject("paymentmethods").getJSONArray("zonecash");
                // If there are no zone cash accounts, the field is cleared.
                if (zoneCashAccounts.length() > 0) {
                    // only the first zone cash account is used for fast pass
                    this.fastPassZoneCashAccount = new PParkerZoneCash(zoneCashAccounts.getJSONObject(0));
                } else {
                    this.fastPassZoneCashAccount = null;
                }

                JSONArray vehiclesJson = response.getJSONObject("data").getJSONArray("vehicles");
                hasVehicles = vehiclesJson.length() > 0;
                ArrayList<PVehicle> enrolledvehicles = new ArrayList<>();
                for (int i = 0; i < vehiclesJson.length(); i++) {
                    PVehicle vehicle = new PVehicle(vehiclesJson.getJSONObject(i));
                    // Only enrolled vehicles are listed. For example, three vehicles with one
                    // enrolled give hasVehicles true and a single row.
                    if (vehicle.isEnrolledInFastPass()) {
                        enrolledvehicles.add(vehicle);
                    }
                }

                runOnUiThread(() -> {
                    this.vehicleListAdapter.addAll(enrolledvehicles);
                });

                // Called only after both the wallet field and the vehicle list are set, since the
                // status texts combine them.
                refreshFastPassSetUpStatus();
            } catch (JSONException e) {
                // A missing data, paymentmethods, zonecash or vehicles field ends up here. The
                // list stays cleared, the status texts are not refreshed and an error is shown.
                e.printStackTrace();
                ViewUtils.showApiErrorMessage();
            }

        }, (response) -> {
            // Failure callback: hides the spinner and shows the error message built from the
            // failed response.
            hideSpinner();
            ViewUtils.showApiErrorMessage(response);
        });
    }

    private void refreshFastPassSetUpStatus() {
        runOnUiThread(() -> {
            // The register hint is shown only when there is neither a wallet nor an enrolled
            // vehicle.
            setViewVisibility(findViewById(R.id.fastPassRegisterText),  this.fastPassZoneCashAccount == null && this.vehicleListAdapter.isEmpty());

            // Shows the start text by default, the complete text when both a wallet and an
            // enrolled vehicle exist, and the incomplete text when exactly one of them does.
            String fastPassRegistrationStatusText = Strings.get(R.string.fpa_set_up_start_text);
            if (this.fastPassZoneCashAccount != null && !this.vehicleListAdapter.isEmpty()) {
                fastPassRegistrationStatusText = Strings.get(R.string.fpa_set_up_complete_text);
            } else if (this.fastPassZoneCashAccount != null || !this.vehicleListAdapter.isEmpty()) {
                fastPassRegistrationStatusText = Strings.get(R.string.fpa_set_up_incomplete_text);
            }
            setViewText(findViewById(R.id.fastPassRegistrationStatus), fastPassRegistrationStatusText);

            if (this.fastPassZoneCashAccount != null) {
                String walletStatusText = Strings.get(R.string.fpa_wallet_not_funded_text);

                // An offer card takes precedence over PayPal in the funded text; with neither, the
                // wallet shows as not funded. The balance is converted from cents to a dollar
                // string.
                if (this.fastPassZoneCashAccount.getOfferCard() != null) {
                    walletStatusText = Strings.get(R.string.fpa_wallet_funded_text,
                            Strings.get(R.string.ph_card_info,
                                    this.fastPassZoneCashAccount.getOfferCard().getCardType(),
                                    this.fastPassZoneCashAccount.getOfferCard().getCardTail()),
                            ViewUtils.getDollarsFromCents(this.fastPassZoneCashAccount.getBalanceInCents()));
                } else if (this.fastPassZoneCashAccount.getPaypalId() != null) {
                    walletStatusText = Strings.get(R.string.fpa_wallet_funded_text,
                            Strings.get(R.string.payment_method_paypal),
                            ViewUtils.getDollarsFromCents(this.fastPassZoneCashAccount.getBalanceInCents()));
                }
                setViewText(findViewById(R.id.fastPassWalletStatus), walletStatusText);
                // With a wallet the button offers to manage it; without one it offers to set one
                // up.
                setViewText(findViewById(R.id.fastPassWalletButton), Strings.get(R.string.fpa_manage_wallet_button));
            } else {
                setViewText(findViewById(R.id.fastPassWalletStatus), Strings.get(R.string.fpa_set_up_wallet_text));
                setViewText(findViewById(R.id.fastPassWalletButton), Strings.get(R.string.fpa_set_up_wallet_button));
            }

            if (!this.vehicleListAdapter.isEmpty()) {
                setViewText(findViewById(R.id.fastPassVehiclesStatus), Strings.get(R.string.fpa_registered_vehicles_text));
            } else {
                setViewText(findViewById(R.id.fastPassVehiclesStatus), Strings.get(R.string.fpa_no_registered_vehicles_text));
            }
        });
    }

    public void onFastPassWalletButtonClick(View view) {
        // Opens the wallet detail screen with the account id when a wallet exists, otherwise the
        // purchase screen. Both receive fastPassFlow set to true.
        Router.go(this.fastPassZoneCashAccount != null ? ZoneCashDetailActivity.class : ZoneCashPurchaseActivity.class,
                new HashMap<String, Object>() {{
                    put("fastPassFlow", true);
                    if (fastPassZoneCashAccount != null) {
                        put("zoneCashAccountId", fastPassZoneCashAccount.getId());
                    }
                }});
    }

    public void onFastPassVehiclesButtonClick(View view) {
        // Uses hasVehicles rather than the enrolled list, so a parker with only unenrolled
        // vehicles goes to the vehicle list instead of the add screen.
        Router.go(this.hasVehicles ? VehicleListActivity.class : VehicleAddActivity.class,
                new HashMap<String, Object>() {{
                    put("fastPassFlow", true);
                }});
    }

    /**
     * Help links open their screens with no extras.
     */
    public void onFaqClick(View view) {
        Router.go(FAQActivity.class);
    }
    public void onTermsClick(View view) {
        Router.go(TermsActivity.class);
    }
    public void onPolicyClick(View view) {
        Router.go(PrivacyActivity.class);
    }
}
