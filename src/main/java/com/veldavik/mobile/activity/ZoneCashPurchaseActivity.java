/*
 * Builds the zone-cash purchase form from the first offer that the REST service returns. The
 * offer's minimum, maximum and increment give the choices in a buy-amount spinner and a
 * recharge-amount spinner. Selecting an item in either spinner stores that amount in cents as a
 * string. The purchase click sends the offer id and both stored amounts to a card or payment
 * screen, chosen by the operator settings and the card state. Every adapter change is posted
 * through runOnUiThread, and those runnables run in the order they were posted.
 */
package com.veldavik.mobile.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.adapters.CustomArrayAdapter;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.PLog;
import com.veldavik.mobile.utils.PRechargeOption;
import com.veldavik.mobile.utils.PZoneCashOffer;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

public class ZoneCashPurchaseActivity extends PActivity {

    /**
     * These lists back the two spinner adapters and are changed only through the adapters.
     */
    private final ArrayList<PRechargeOption> buyAmountOptions = new ArrayList<>();
    private final ArrayList<PRechargeOption> rechargeAmountOptions = new ArrayList<>();
    private ArrayAdapter<PRechargeOption> buyAmountListAdapter;
    private CustomArrayAdapter<PRechargeOption> rechargeAmountListAdapter;

    /**
     * Both amounts stay null until a spinner reports a selection, and they are passed on in that
     * state if no selection happens.
     */
    private String buyAmountInCents;
    private String rechargeAmountInCents;

    private PZoneCashOffer offer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_zone_cash_purchase);
        setupUI(findViewById(R.id.parent));

        initComponents();
    }

    private void initComponents() {
        TextView purchaseTextView = (TextView) findViewById(R.id.purchaseheadertext);
        purchaseTextView.setText(Strings.get(R.string.zcp_top_description, Strings.get(R.string.company_name)));

        final Spinner buyAmountSpinner = (Spinner) findViewById(R.id.purchaseAmountSpinner);
        buyAmountListAdapter = new CustomArrayAdapter<>(this, R.layout.spinner_drop_down_row,
                R.layout.spinner_row, R.id.spinnerRow, buyAmountOptions);

        buyAmountSpinner.setAdapter(buyAmountListAdapter);

        buyAmountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // For example, an option worth 2500 cents is stored as the string "2500".
                buyAmountInCents = String.valueOf(((PRechargeOption)parent.getItemAtPosition(position)).getValueInCents());
                PLog.i("selected buy option = " + buyAmountInCents);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        final Spinner rechargeAmountSpinner = (Spinner) findViewById(R.id.rechargeAmountSpinner);
        rechargeAmountListAdapter = new CustomArrayAdapter<>(this, R.layout.spinner_drop_down_row,
                R.layout.spinner_row, R.id.spinnerRow, rechargeAmountOptions);

        rechargeAmountSpinner.setAdapter(rechargeAmountListAdapter);

        rechargeAmountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                rechargeAmountInCents = String.valueOf(((PRechargeOption)parent.getItemAtPosition(position)).getValueInCents());
                PLog.i("selected recharge option = " + rechargeAmountInCents);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        loadOperatorZoneCashOffers();
    }

    private void loadOperatorZoneCashOffers() {
        // A loading indicator is shown here, and both the success callback and the failure
        // callback hide it.
        showSpinner(Strings.get(R.string.loading));
        PRestService.getZoneCashOffers(
                new HashMap<>(),
                response -> {
                    hideSpinner();
                    // Clearing first stops a repeated load from adding the same amounts twice.
                    // Because the clear is queued before the later adds, it runs ahead of them.
                    clearAmountOptions();
                    try {
                        // Only the first entry of the "data" array is used. A missing array or
                        // entry throws a JSONException, which leads to the API error message.
                        offer = new PZoneCashOffer(response.getJSONArray("data").getJSONObject(0));
                        if (!offer.isForcedAutoRecharge()) {
                            // A 0-cent "off" entry heads the recharge list only when recharge is optional.
                            // In that case the recharge picker is shown and the forced-recharge
                            // text is hidden.
                            runOnUiThread(() -> rechargeAmountListAdapter.add(new PRechargeOption(Strings.get(R.string.off), 0)));
                            setViewVisibility(findViewById(R.id.rechargeView), true);
                            setViewVisibility(findViewById(R.id.accountauto_recharge), false);
                        } else {
                            // When recharge is forced, no "off" entry is added. The explanatory
                            // text then shows the recharge threshold in dollars, and the recharge
                            // picker's visibility is left as it is.
                            this.runOnUiThread(() -> ((TextView) findViewById(R.id.accountauto_recharge))
                                    .setText(Strings.get(
                                            R.string.zcp_load_description,
                                            ViewUtils.getDollarsFromCents(offer.getRechargeThresholdInCents()))));
                        }
                        // For example, min 1000, max 5000 and increment 1000 give 1000, 2000,
                        // 3000, 4000 and 5000 cents. With max 4500 the same loop stops at 4000,
                        // because the next step would pass the maximum.
                        for (int i = offer.getMinAmountInCents(); i <= offer.getMaxAmountInCents(); i += offer.getIncrementAmountInCents()) {
                            addAmountOption(new PRechargeOption(ViewUtils.getDollarsFromCents(i), i));
                        }
                        // The refresh is queued after all the adds, so both spinners redraw with
                        // the full list.
                        refreshAmountOptions();
                    } catch (final JSONException e) {
                        ThrowableExtension.printStackTrace(e);
                        ViewUtils.showApiErrorMessage();
                    }
                },
                response -> {
                    hideSpinner();
                    ViewUtils.showApiErrorMessage(response);
                });
    }

    /**
     * In the optional-recharge case the recharge list ends up with the "off" entry at position 0,
     * followed by the same amounts as the buy list.
     */
    private void addAmountOption(final PRechargeOption amountOption) {
        // The same option object goes into both adapters, so both spinners show the same stepped amounts.
        runOnUiThread(() -> buyAmountListAdapter.add(amountOption));
        runOnUiThread(() -> rechargeAmountListAdapter.add(amountOption));
    }

    private void clearAmountOptions() {
        runOnUiThread(() -> {
            buyAmountListAdapter.clear();
            rechargeAmountListAdapter.clear();
            refreshAmountOptions();
        });
    }

    private void refreshAmountOptions() {
        runOnUiThread(() -> {
            buyAmountListAdapter.notifyDataSetChanged();
            rechargeAmountListAdapter.notifyDataSetChanged();
        });
    }

    public void onOfferRechargeClick(final View view) {
        // The click is ignored until an offer has loaded successfully.
        if (offer == null) {
            return;
        }
        // Destination order: when PayPal wallet funding is enabled, PaymentMethodActivity is used.
        // Otherwise, a missing saved card or the white-label signup flag leads to
        // CardUpdateActivity. In every other case the default is CardListActivity.
        Class<?> destinationClass = CardListActivity.class;

        if (MobileApp.getOperatorSettings().isWalletFundingPaypalEnabled()) {
            destinationClass = PaymentMethodActivity.class;
        } else if (!Session.parkerHasSetCard() || activityParams.getBoolean(
                "whitelabelsignupzonecash",
                false)) {
            destinationClass = CardUpdateActivity.class;
        }

        // Both flow flags are passed on as the current activity received them, defaulting to
        // false, together with the offer id and the two selected amounts in cents.
        Router.go(destinationClass, new HashMap<String, Object>() {
            {
                put("whitelabelsignupzonecash", activityParams.getBoolean("whitelabelsignupzonecash", false));
                put("fastPassFlow", activityParams.getBoolean("fastPassFlow", false));
                put("offerid", offer.getId());
                put("buyamountincents", buyAmountInCents);
                put("rechargeamountincents", rechargeAmountInCents);
            }
        });
    }
}
