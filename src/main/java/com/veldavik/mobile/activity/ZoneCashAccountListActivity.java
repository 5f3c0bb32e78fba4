/*
 * Shows the parker's zone-cash accounts fetched from the parker status call and routes a tapped
 * account by the mode set in intent extras: plain browsing opens its details, the payment flow
 * returns the picked account to the caller as a result, and the family flow hands it to family
 * account creation. onCreate reads the extras before wiring the list, and onResume reloads the
 * data each time the screen comes back. Each reload rebuilds per-offer account counts and the ids
 * of offers at their purchase limit, which decide whether the add-offer button shows and are
 * passed on when buying a new offer.
 */
package com.veldavik.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.adapters.ParkerZoneCashListAdapter;
import com.veldavik.mobile.i18n.AutoSizeListView;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.PParkerZoneCash;
import com.veldavik.mobile.utils.PZoneCashOffer;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.SessionHelper;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class ZoneCashAccountListActivity extends PActivity {

    private TextView noBalancesLabel;
    private TextView offerListLabel;
    private boolean paymentFlow = false;
    private boolean familyFlow = false;
    private ParkerZoneCashListAdapter zoneCashAdapter;

    private String familyName;
    private String familyEmail;

    /**
     * Number of listed accounts per offer id, for example two accounts on offer "A" give {"A": 2};
     * read by offersBuyable and moreOffersAvailable.
     */
    private final Map<String, Integer> offerCounts = new HashMap<>();
    /**
     * Offer ids whose listed accounts reached the offer's max buyable; the id is added once per
     * such account, so it can repeat.
     */
    private final ArrayList<String> unbuyableOffers = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zone_cash_account_list);
        setupUI(findViewById(R.id.parent));
        // Must run before initComponents, which reads paymentFlow to decide between the menu and
        // the back button.
        getIntentData();
        initComponents();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading here means the list reflects balances changed while another screen was in
        // front.
        loadUserData();
    }

    private void getIntentData() {
        Bundle b = getIntent().getExtras();
        if (b != null) {
            if (b.containsKey("paymentFlow")) {
                paymentFlow = b.getBoolean("paymentFlow");
            }
            if (b.containsKey("familyName")) {
                familyName = b.getString("familyName");
            }
            if (b.containsKey("familyEmail")) {
                familyEmail = b.getString("familyEmail");
            }
            if (b.containsKey("familyFlow")) {
                // The header changes whenever the key is present, even if its value is false.
                setViewText(findViewById(R.id.viewHeader), Strings.get(R.string.zcl_fund_family_account_title));
                familyFlow = b.getBoolean("familyFlow");
            }
        }
    }

    @Override
    public void navigateBack() {
        // In the payment flow the caller gets RESULT_CANCELED instead of the default back
        // navigation.
        if (paymentFlow) {
            setResult(RESULT_CANCELED, new Intent(this, PaymentMethodActivity.class));
            finish();
        } else {
            super.navigateBack();
        }
    }

    private void initComponents() {
        // The back button is shown exactly when the menu icon is hidden.
        setMenuEnabled(!paymentFlow);
        setViewVisibility(findViewById(R.id.menuImageView), menuEnabled);
        setViewVisibility(findViewById(R.id.backButton), !menuEnabled);
        noBalancesLabel = findViewById(R.id.zoneCashNoBalances);
        offerListLabel = findViewById(R.id.zonecashListLabel);
        AutoSizeListView zoneCashListView = findViewById(R.id.parker_zonecash_list);
        zoneCashAdapter = new ParkerZoneCashListAdapter(this);
        zoneCashListView.setAdapter(zoneCashAdapter);
        zoneCashListView.setOnItemClickListener((parent, view, position, id) -> {
            PParkerZoneCash selectedOffer = zoneCashAdapter.getItem(position);
            // Family flow wins over payment flow if both extras are set.
            if (familyFlow) {
                navigateToFamilyCreate(selectedOffer);
            } else if (paymentFlow) {
                // The picked account is kept in SessionHelper besides the ids returned in the
                // result.
                SessionHelper.setPickedOffer(selectedOffer);
                selectZoneCashAccount(selectedOffer.getId(), selectedOffer.getOfferId());
            } else {
                launchZoneCashDetailActivity(selectedOffer, false);
            }
        });
    }

    private void loadUserData() {
        showSpinner(Strings.get(R.string.loading));
        PRestService.getParkerStatus(response -> {
            hideSpinner();
            // The clear and the later addAll are both posted through runOnUiThread, so they run in
            // that order.
            runOnUiThread(() -> zoneCashAdapter.clear());
            // Counts are rebuilt on every reload
            offerCounts.clear();
            unbuyableOffers.clear();

            try {
                JSONArray zoneCashAccounts = response
                        .getJSONObject("data")
                        .getJSONObject("paymentmethods")
                        .getJSONArray("zonecash");

                if (zoneCashAccounts.length() > 0) {

                    // A single account outside the payment and family flows goes straight to its details
                    if (zoneCashAccounts.length() == 1 && !paymentFlow && !familyFlow) {
                        PParkerZoneCash wallet = new PParkerZoneCash(zoneCashAccounts.getJSONObject(0));
                        // Passing true makes the detail launch finish this activity, so back from
                        // details skips a one-item list.
                        launchZoneCashDetailActivity(wallet, true);
                        return;
                    }

                    final ArrayList<PParkerZoneCash> zoneCashAccountsList = new ArrayList<>();
                    for (int i = 0; i < zoneCashAccounts.length(); i++) {
                        PParkerZoneCash zoneCashAccount = new PParkerZoneCash(zoneCashAccounts.getJSONObject(i));
                        // In the payment flow, accounts whose offer is not among the session's
                        // current zone offers are neither listed nor counted.
                        if (paymentFlow && !offerBelongsToZone(zoneCashAccount.getOfferId())) {
                            continue;
                        }
                        zoneCashAccountsList.add(zoneCashAccount);
                        // For example a third account on offer "A" turns a count of 2 into 3.
                        int currentOfferCount = offerCounts.containsKey(zoneCashAccount.getOfferId()) ? offerCounts.get(zoneCashAccount.getOfferId()) : 0;
                        offerCounts.put(zoneCashAccount.getOfferId(), currentOfferCount + 1);
                    }
                    runOnUiThread(() -> zoneCashAdapter.addAll(zoneCashAccountsList));

                    setViewVisibility(offerListLabel, paymentFlow);
                    setViewText(offerListLabel, Strings.get(R.string.zcl_choose_offer));
                } else {
                    showNoOffersView();
                }

                boolean moreOffers = false;
                // moreOffers is always false, so the button shows only in the payment flow when
                // offersBuyable returns true; the && keeps offersBuyable, and so unbuyableOffers,
                // untouched in other flows.
                setViewVisibility(findViewById(R.id.addOfferBtn), paymentFlow && offersBuyable() ? true : moreOffers);
            } catch (JSONException e) {
                e.printStackTrace();
                showNoOffersView();
                ViewUtils.showApiErrorMessage();
            }
        }, error -> {
            hideSpinner();
            showNoOffersView();
            ViewUtils.showApiErrorMessage(error);
        });
    }

    private void navigateToFamilyCreate(PParkerZoneCash zoneCashAccount) {
        Intent intent = new Intent(this, FamilyAccountCreateActivity.class);
        // The account travels as its string form under "wallet"; the card type is added only when
        // an offer card exists.
        intent.putExtra("wallet", zoneCashAccount.toString());
        if(zoneCashAccount.getOfferCard() != null) {
            intent.putExtra("cardType", zoneCashAccount.getOfferCard().getCardType());
        }
        if (familyName != null) {
            intent.putExtra("familyName", familyName);
        }
        if (familyEmail != null) {
            intent.putExtra("familyEmail", familyEmail);
        }
        startActivity(intent);
        // Finishing here means back from family creation does not return to this list.
        finish();
    }

    /**
     * True if any current zone offer is unlimited (max buyable 0) or has no listed account yet;
     * for example offers A and B with only A listed gives true.
     */
    private Boolean moreOffersAvailable() {
        boolean availableOffers = false;
        List<PZoneCashOffer> offers = Session.getCurrentZoneCashOffers();
        for (PZoneCashOffer offer : offers) {
            if (offer.getMaxBuyable() == 0 || !offerCounts.containsKey(offer.getId())) {
                availableOffers = true;
                break;
            }
        }
        return availableOffers;
    }

    /**
     * Each listed account counts as buyable when unlimited or when its offer's count is below the
     * max, e.g. max 3 with count 2; otherwise its offer id is recorded as unbuyable. Every listed
     * account was counted in loadUserData, so the get finds a value.
     */
    private Boolean offersBuyable() {
        boolean availableOffers = false;
        for (PParkerZoneCash zoneCashAccount : zoneCashAdapter.getObjects()) {
            if (zoneCashAccount.getMaxBuyable() == 0 || offerCounts.get(zoneCashAccount.getOfferId()) < zoneCashAccount.getMaxBuyable()) {
                availableOffers = true;
            } else {
                unbuyableOffers.add(zoneCashAccount.getOfferId());
            }
        }
        // New offers not yet held also make buying possible even when every held offer is at its
        // limit.
        if (moreOffersAvailable()) {
            availableOffers = true;
        }
        return availableOffers;
    }

    /**
     * Linear search comparing the account's offer id with each session offer id.
     */
    private boolean offerBelongsToZone(String zoneCashAccountOfferId) {
        List<PZoneCashOffer> offers = Session.getCurrentZoneCashOffers();
        for (PZoneCashOffer offer : offers) {
            if (offer.getId().equals(zoneCashAccountOfferId)) {
                return true;
            }
        }
        return false;
    }

    private void showNoOffersView() {
        // In the payment flow the offer label switches to the no-offers text; the separate
        // no-balances label appears only outside both payment and family flows.
        setViewVisibility(offerListLabel, paymentFlow);
        setViewText(offerListLabel, Strings.get(R.string.zcl_no_offers_on_file));
        setViewVisibility(noBalancesLabel, !paymentFlow && !familyFlow);
    }

    private void selectZoneCashAccount(String zoneCashId, String offerId) {
        Intent previous = new Intent();
        previous.putExtra("zoneCashId", zoneCashId);
        previous.putExtra("offerId", offerId);
        // Uses the PICK_ZONE_CASH result code rather than RESULT_OK; the caller reads zoneCashId
        // and offerId from the extras.
        setResult(SessionHelper.PICK_ZONE_CASH, previous);
        finish();
    }

    /**
     * The skip flag is sent and this activity finished only when skipZoneCashList is true; list
     * taps keep this screen on the back stack.
     */
    private void launchZoneCashDetailActivity(PParkerZoneCash zoneCashAccount, boolean skipZoneCashList) {
        Intent intent = new Intent(this, ZoneCashDetailActivity.class);
        intent.putExtra("zoneCashAccountId", zoneCashAccount.getId());
        if (skipZoneCashList) {
            intent.putExtra("skipZoneCashList", true);
        }
        startActivity(intent);
        if (skipZoneCashList) {
            finish();
        }
    }

    /**
     * Its View parameter fits the signature Android uses for click handlers declared in layouts;
     * the offer list receives the ids that cannot be bought again.
     */
    public void buyNewOffer(View view) {
        Intent i = new Intent(this, ZoneCashOfferListActivity.class);
        i.putStringArrayListExtra("unbuyableOffers", unbuyableOffers);
        startActivity(i);
    }

}
