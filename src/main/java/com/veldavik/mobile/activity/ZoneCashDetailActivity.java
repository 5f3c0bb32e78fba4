/*
 * Shows one zone-cash account's name, balance, description, funding source and auto-recharge
 * choice, and lets the user change the recharge amount, change the funding source, buy a manual
 * recharge or open the history. onCreate picks the account id (from the session in whitelabel-only
 * mode, otherwise the one already in activityParams) and reads optional family and skip-list
 * extras. loadZoneCashAccount then fetches the parker status and stores the matching account in
 * zoneCashAccount, and the configure and display methods build the views from it. Spinner changes
 * and purchases go back to the server, and navigateBack picks its target from the fastPass, family
 * and skip-list flags.
 */
package com.veldavik.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.adapters.CustomArrayAdapter;
import com.veldavik.mobile.server.PResponse;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.PCard;
import com.veldavik.mobile.utils.PDialog;
import com.veldavik.mobile.utils.PParkerZoneCash;
import com.veldavik.mobile.utils.PRechargeOption;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZoneCashDetailActivity extends PActivity {
    /**
     * Set only when loadZoneCashAccount finds the matching id; every view method and click handler
     * reads it, so they rely on a load having succeeded.
     */
    private PParkerZoneCash zoneCashAccount;
    /**
     * Spinner position chosen during setup; only the setup methods assign it, so it keeps its last
     * value when the dropdown is rebuilt.
     */
    private int rechargeDefaultIndex = 0;
    /**
     * Backing list for the recharge spinner's adapter; cleared and refilled on each
     * setupRechargeDropdown call.
     */
    private final List<PRechargeOption> rechargeOptions = new ArrayList<>();
    /**
     * True when the intent carried a walletId; the four family strings are then forwarded to the
     * history screen and used when going back.
     */
    private boolean navigateToFamilyDetails = false;

    /**
     * True in whitelabel-only mode or when passed in the intent; it enables the menu instead of
     * the back button and is passed on to the card screens.
     */
    private boolean skipZoneCashList;

    private String walletId, familyId, invites, members;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zone_cash_detail);
        setupUI(findViewById(R.id.parent));

        // A setting of 1 means zone cash is the only payment method: the session's whitelabel
        // account is shown and the intent extras, including family data, are not read.
        if(MobileApp.getOperatorSettings().getWhitelabelZonecashOnlyPaymentMethod() == 1){
            activityParams.putString("zoneCashAccountId", Session.getWhitelabelZoneCashAccount().getId());
            skipZoneCashList = true;
        }else
            getJsonDataFromBundle();
        initComponents();
    }

    private void getJsonDataFromBundle(){
        Bundle activityParamsFromBundle = getIntent().getExtras();
        if (activityParamsFromBundle != null) {
            if(activityParamsFromBundle.containsKey("skipZoneCashList"))
                skipZoneCashList = activityParamsFromBundle.getBoolean("skipZoneCashList");
            // familyId, invites and members are only read when walletId is present, and walletId's
            // presence alone decides navigateToFamilyDetails.
            if(activityParamsFromBundle.containsKey("walletId")) {
                walletId = activityParamsFromBundle.getString("walletId");
                familyId = activityParamsFromBundle.getString("familyId");
                invites = activityParamsFromBundle.getString("invites");
                members = activityParamsFromBundle.getString("members");
                navigateToFamilyDetails = true;
            }
        }
    }

    private void initComponents() {
        // The menu icon shows only when the account list is skipped; otherwise the back button
        // shows instead.
        setMenuEnabled(skipZoneCashList);
        setViewVisibility(findViewById(R.id.menuImageView), menuEnabled);
        setViewVisibility(findViewById(R.id.backButton), !menuEnabled);
        loadZoneCashAccount();
    }

    /**
     * Fetches the parker status and scans data.paymentmethods.zonecash for the entry whose id
     * equals activityParams' zoneCashAccountId.
     */
    private void loadZoneCashAccount() {
        showSpinner(Strings.get(R.string.loading));
        PRestService.getParkerStatus(
                response -> {
                    hideSpinner();
                    try {
                        JSONArray zoneCashAccounts =
                                response.getJSONObject("data")
                                        .getJSONObject("paymentmethods")
                                        .getJSONArray("zonecash");
                        for (int i = 0; i < zoneCashAccounts.length(); i++) {
                            // The first match wins; if no entry matches, nothing is configured and
                            // mainContainer is not made visible.
                            if (zoneCashAccounts.getJSONObject(i).getString("id").equals(activityParams.getString("zoneCashAccountId"))) {
                                zoneCashAccount = new PParkerZoneCash(zoneCashAccounts.getJSONObject(i));
                                configureOfferView();
                                // Offer views are set first; the funding source display is posted
                                // with runOnUiThread.
                                runOnUiThread(this::displayFundingSource);
                                setViewVisibility(findViewById(R.id.mainContainer), true);
                                break;
                            }
                        }
                    } catch (JSONException e) {
                        // A parse error shows the generic API message, while a server failure
                        // passes its response to showApiErrorMessage.
                        e.printStackTrace();
                        ViewUtils.showApiErrorMessage();
                    }
                },
                response -> {
                    hideSpinner();
                    ViewUtils.showApiErrorMessage(response);
                });
    }

    /**
     * Picks one of three displays in order: the offer card (icon by card type, plus type and tail
     * text), else PayPal when a PayPal id exists, else the no-card placeholder.
     */
    private void displayFundingSource() {
        ImageView cardImage = (ImageView) findViewById(R.id.fundingSourceImage);
        TextView cardNumber = (TextView) findViewById(R.id.zcdFundingSource);
        if (zoneCashAccount.getOfferCard() != null) {
            cardImage.setImageResource(PCard.getResourceForCardType(zoneCashAccount.getOfferCard()));
            cardNumber.setText(
                    Strings.get(
                            R.string.ph_card_info,
                            zoneCashAccount.getOfferCard().getCardType(),
                            zoneCashAccount.getOfferCard().getCardTail()));
        } else if (zoneCashAccount.getPaypalId() != null) {
            cardImage.setImageResource(R.drawable.paypal_logo);
            // The PayPal logo gets top and bottom margins of form_vertical_spacing, set on the
            // image's existing layout params.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) cardImage.getLayoutParams();
            int margins = getResources().getDimensionPixelSize(R.dimen.form_vertical_spacing);
            params.bottomMargin = margins;
            params.topMargin = margins;
            cardNumber.setText(Strings.get(R.string.payment_method_paypal));
        } else {
            cardImage.setImageResource(R.drawable.nocard);
            cardNumber.setText(Strings.get(R.string.zonecash_nocard_label));
        }
    }

    public void onFundingSourceBtnClick(View view) {
        // In whitelabel-only mode the card list is skipped and the card update screen opens
        // directly.
        if(MobileApp.getOperatorSettings().getWhitelabelZonecashOnlyPaymentMethod() == 1)
            launchCardUpdateActivity();
        else
            launchCardListActivity();
    }

    private void configureOfferView() {
        setViewText(findViewById(R.id.zcdWalletTitle), zoneCashAccount.getName());

        setViewText(findViewById(R.id.zcdWalletBalance), zoneCashAccount.getFormattedBalance());

        String desc = zoneCashAccount.getDescription().trim();
        // The description shows only if, after trimming, it is neither empty nor the text "null"
        // in any case; for example "NULL" stays hidden and the view keeps its layout default.
        if (!"".equals(desc) && !"null".equals(desc.toLowerCase())) {
            setViewText(findViewById(R.id.offer_description), desc);
            setViewVisibility(findViewById(R.id.offer_description), true);
        }

        // The manual recharge button is only made visible for manual-recharge accounts.
        if(zoneCashAccount.isManualRecharge())
            setViewVisibility(findViewById(R.id.id_zonecash_manual_wallet_recharge_button), true);

        // Recharge controls are only set up for upgrade accounts; offer types other than 1 and 2
        // set up nothing.
        if (zoneCashAccount.isUpgrade()) {
            // 1 = simple offer, 2 = complex offer
            switch (zoneCashAccount.getOffertTypeId()) {
                case 1:
                    setupSimpleOffer();
                    break;
                case 2:
                    setupComplexOffer();
                    break;
            }
        }
    }

    /**
     * Simple offers list the account's offer options in the spinner and label auto-recharge with
     * the formatted threshold through zcp_load_description.
     */
    private void setupSimpleOffer() {
        setupRechargeDropdown(false);
        setViewText(
                findViewById(R.id.auto_recharge),
                Strings.get(R.string.zcp_load_description, zoneCashAccount.getFormattedRechargeThreshold()));
        setViewVisibility(findViewById(R.id.autorefill_layout_simple), true);
    }

    /**
     * Complex offers show the recharge message, a space, then the threshold; when auto-recharge is
     * forced, the spinner layout is not made visible, so the amount can't be changed here.
     */
    private void setupComplexOffer() {
        setViewText(
                findViewById(R.id.auto_recharge),
                Strings.get(R.string.zcp_offer_recharge_message)
                        + " "
                        + zoneCashAccount.getFormattedRechargeThreshold());
        if (!zoneCashAccount.isForcedAutoRecharge()) {
            setupRechargeDropdown(true);
            setViewVisibility(findViewById(R.id.autorefill_layout_simple), true);
        }
    }

    /**
     * isOffer false builds the options from the account's offer list; true builds two, Off (0
     * cents) and the current refill amount, choosing index 1 when auto-refill is on. Example:
     * auto-refill on with a 2000-cent refill selects the second entry, showing the formatted
     * amount.
     */
    private void setupRechargeDropdown(boolean isOffer) {
        rechargeOptions.clear();
        if (!isOffer) {
            setupRechargeOptions();
        } else {
            rechargeDefaultIndex = zoneCashAccount.getAutoRefill() ? 1 : 0;
            rechargeOptions.add(new PRechargeOption(Strings.get(R.string.off), 0));
            rechargeOptions.add(
                    new PRechargeOption(
                            zoneCashAccount.getFormattedRefillAmount(),
                            zoneCashAccount.getRefillAmtInCents()));
        }
        Spinner s = (Spinner) findViewById(R.id.zcdRechargeSpinner);
        s.setAdapter(
                new CustomArrayAdapter(
                        this,
                        R.layout.spinner_drop_down_row,
                        R.layout.spinner_row,
                        R.id.spinnerRow,
                        rechargeOptions));
        // The account is stored as the spinner's tag, so the listener reads it from the
        // AdapterView.
        findViewById(R.id.zcdRechargeSpinner).setTag(zoneCashAccount);
        // The selection is set without animation before the listener is attached;
        // onAutoRechargeUpdate also ignores a value equal to the saved amount, so reselecting the
        // current amount sends no request.
        s.setSelection(rechargeDefaultIndex, false);
        s.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        PRechargeOption option =
                                ((PRechargeOption) adapterView.getItemAtPosition(i));
                        onAutoRechargeUpdate(
                                (PParkerZoneCash) adapterView.getTag(), option.getValueInCents());
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                        Log.v("ZoneCashDetailActivity", "No recharge amount selected");
                    }
                });
    }

    /**
     * Off (0 cents) comes first unless auto-recharge is forced, then each offer appends an option,
     * and with auto-refill on the matching amount becomes the default. Example: not forced, offers
     * 1000 and 2000, auto-refill on at 2000 gives Off, 1000, 2000 with index 2.
     */
    private void setupRechargeOptions() {
        if (!zoneCashAccount.isForcedAutoRecharge()) {
            rechargeOptions.add(new PRechargeOption(Strings.get(R.string.off), 0));
        }
        JSONArray simpleOffers = zoneCashAccount.getOfferOptions();
        for (int i = 0; i < simpleOffers.length(); i++) {
            JSONObject offer;
            try {
                offer = simpleOffers.getJSONObject(i);

                final int amount = offer.getInt("incents");
                final String displayText = offer.getString("formatted");
                PRechargeOption loadOpt = new PRechargeOption(displayText, amount);

                rechargeOptions.add(loadOpt);

                System.out.println("Zonecash Auto Refill " + zoneCashAccount.getAutoRefill());
                if (zoneCashAccount.getAutoRefill()
                        && amount == zoneCashAccount.getRefillAmtInCents()) {
                    // size() - 1 is the index of the option just added; with no match the index
                    // keeps its earlier value, 0 on first use.
                    rechargeDefaultIndex = rechargeOptions.size() - 1;
                }
            } catch (JSONException e) {
                // Skip bad data
            }
        }
    }

    /**
     * Sends an update only if the cents value differs from the account's saved amount; 0 sends
     * status "0", any other value sends "1", and the amount is sent as text.
     */
    private void onAutoRechargeUpdate(PParkerZoneCash zcObj, int newValue) {
        if (zcObj.getRefillAmtInCents() != newValue) {
            final String autoRefillSts = newValue == 0 ? "0" : "1";
            final String zoneCashId = zcObj.getId();
            showSpinner(Strings.get(R.string.saving));
            // The update call returns a PResponse directly, so it runs on a new thread and its
            // result goes to parseUpdateResponse.
            new Thread(() -> {
                PResponse res =
                        PRestService.updateZoneCashSettings(
                                zoneCashId, autoRefillSts, Integer.toString(newValue));
                parseUpdateResponse(res, newValue != 0, newValue);
            }).start();
        }
    }

    /**
     * UI updates run in runOnUiThread. A null response shows the generic API error; a SUCCESS
     * status updates the local account so later spinner changes compare against the saved amount;
     * any other status or a read failure shows the failed toast.
     */
    private void parseUpdateResponse(PResponse res, boolean isAutoRefillEnabled, int newValue) {
        hideSpinner();
        runOnUiThread(
                () -> {
                    JSONObject r = res.response;
                    if (r != null) {
                        try {
                            if (r.getInt("status") == PRestService.StatusCodes.SUCCESS) {
                                zoneCashAccount.setAutoRefill(isAutoRefillEnabled);
                                zoneCashAccount.setRefillAmtInCents(newValue);
                                ViewUtils.toast(this, Strings.get(R.string.zcl_update_success), Toast.LENGTH_SHORT);
                            } else {
                                ViewUtils.toast(this, Strings.get(R.string.zcl_update_failed), Toast.LENGTH_SHORT);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            ViewUtils.toast(this, Strings.get(R.string.zcl_update_failed), Toast.LENGTH_SHORT);
                        }
                    } else {
                        ViewUtils.showApiErrorMessage();
                    }
                });
    }

    /**
     * Without PayPal funding, a parker with no card goes to card update and one with a card to the
     * card list; with PayPal funding the payment method screen opens. Each passes the account's
     * string form, the funding-source flag, the fastPass flag and, when set, skipZoneCashList.
     */
    private void launchCardListActivity() {
        if(!zoneCashAccount.isOfferWalletFundingPaypalEnabled()){
            if (!Session.parkerHasSetCard()) {
                launchCardUpdateActivity();
            } else {
                Intent intent = new Intent(this, CardListActivity.class);
                intent.putExtra("zoneCashData", zoneCashAccount.toString());
                intent.putExtra("zcFundingSourceFlow", true);
                intent.putExtra("fastPassFundingFlow", activityParams.getBoolean("fastPassFlow", false));
                if(skipZoneCashList)
                    intent.putExtra("skipZoneCashList", true);
                startActivity(intent);
            }
        }else{
            Intent intent = new Intent(this, PaymentMethodActivity.class);
            intent.putExtra("zoneCashData", zoneCashAccount.toString());
            intent.putExtra("zcFundingSourceFlow", true);
            intent.putExtra("fastPassFundingFlow", activityParams.getBoolean("fastPassFlow", false));
            if(skipZoneCashList)
                intent.putExtra("skipZoneCashList", true);
            startActivity(intent);
        }
    }

    /**
     * Passes the name, formatted balance and id to the history screen, plus the family data when
     * present, then reloads this account.
     */
    public void onRechargeHistoryBtnClick(View view) {
        Intent intent = new Intent(this, ZoneCashHistoryActivity.class);
        intent.putExtra("offerName", zoneCashAccount.getName());
        intent.putExtra("offerCurrentBalance", zoneCashAccount.getFormattedBalance());
        intent.putExtra("zoneCashId", zoneCashAccount.getId());
        if(navigateToFamilyDetails) {
            intent.putExtra("walletId", walletId);
            intent.putExtra("familyId", familyId);
            intent.putExtra("invites", invites);
            intent.putExtra("members", members);
        }
        startActivity(intent);
        loadZoneCashAccount();
    }

    private void launchCardUpdateActivity() {
        Intent intent = new Intent(this, CardUpdateActivity.class);
        intent.putExtra("newOfferCardFlow", true);
        intent.putExtra("zcFundingSourceFlow", true);
        intent.putExtra(
                "fastPassFundingFlow", activityParams.getBoolean("fastPassFlow", false));
        intent.putExtra("zoneCashData", zoneCashAccount.toString());
        // fromZoneCashDetailActivity is only added when the parker has no saved card.
        if (!Session.parkerHasSetCard()) {
            intent.putExtra("fromZoneCashDetailActivity", true);
        }
        if(skipZoneCashList)
            intent.putExtra("skipZoneCashList", true);
        startActivity(intent);
    }

    public void manualWalletRechargeBtnClick(View view){
        showManualRechargeConfirmation();
    }

    private void showManualRechargeConfirmation(){
        String title = Strings.get(R.string.zcp_zone_cash_confirmation_title);
        String message = Strings.get(R.string.zonecash_manual_recharge_confirmation_confirmation_message);

        PDialog dialog = new PDialog(this, title, message, this::purchaseZoneCashOffer, null);
        dialog.setPositiveButtonText(Strings.get(R.string.yes));
        dialog.setNegativeButtonText(Strings.get(R.string.no));
        dialog.show();
    }

    private void purchaseZoneCashOffer(){
        showSpinner(Strings.get(R.string.loading));
        // Sends the saved refill amount in cents, the offer id and the zone-cash id;
        // manualRecharge "1" is only included for manual-recharge accounts.
        PRestService.acceptZoneCashOffer(new HashMap<String, String>() {{
            put("rechargeamount", Integer.toString(zoneCashAccount.getRefillAmtInCents()));
            put("offerId", zoneCashAccount.getOfferId());
            put("zonecashId", zoneCashAccount.getZoneCashId());
            if(zoneCashAccount.isManualRecharge())
                put("manualRecharge", "1");
        }},
                success -> {
                    hideSpinner();
                    // On success a reload is started and configureOfferView runs again on the
                    // current object before the success toast.
                    loadZoneCashAccount();
                    configureOfferView();
                    ViewUtils.toast(this, Strings.get(R.string.zcd_recharge_success), Toast.LENGTH_SHORT);
                },
                failure -> {
                    hideSpinner();
                    ViewUtils.toast(this, Strings.get(R.string.zcd_recharge_failed), Toast.LENGTH_SHORT);
                });
    }

    @Override
    public void navigateBack() {
        // Checked in order: the fastPass flow returns to FastPassActivity from root, family data
        // reopens the family screen and finishes this one, otherwise the account list opens from
        // root unless it is skipped, in which case the default back runs.
        if(activityParams.getBoolean("fastPassFlow", false)) {
            Router.goFromRoot(FastPassActivity.class);
        } else if(navigateToFamilyDetails){
            Intent intent = new Intent(this, FamilyAccountManageActivity.class);
            intent.putExtra("walletId", walletId);
            intent.putExtra("familyId", familyId);
            intent.putExtra("invites", invites);
            intent.putExtra("members", members);
            startActivity(intent);
            finish();
        } else if(!skipZoneCashList) {
            Router.goFromRoot(ZoneCashAccountListActivity.class);
        } else {
            super.navigateBack();
        }
    }
}
