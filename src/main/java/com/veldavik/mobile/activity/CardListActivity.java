package com.veldavik.mobile.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.adapters.PCardListAdapter;
import com.veldavik.mobile.i18n.AutoSizeListView;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.PCard;
import com.veldavik.mobile.utils.PLog;
import com.veldavik.mobile.utils.PParkerZoneCash;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.SessionHelper;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.Utils;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Activity that allows a user to manage payment methods.  It also allows this
 * for the user that in the middle of another flow needes the ability to edit,
 * add or remove a payment method.  Information is retrieved through a REST API.
 */
public class CardListActivity extends PActivity {
    /*
     * LOCAL VARIABLE DECLARATION
     */
    private PCardListAdapter cardListAdapter;
    /**
     * Entries are matched against the card type lowercased, so a type listed here with capitals
     * never matches a card.
     */
    private String[] acceptedCardTypes;
    /**
     * True only outside the payment, ZoneCash purchase, fast pass and funding source flows; then
     * every card can be tapped whatever its type.
     */
    private boolean allowAllCards;
    private PParkerZoneCash zoneCashAccount;
    /**
     * Set only from the launching intent; the other flows are read from activityParams instead.
     */
    private boolean zcFundingSourceFlow = false;
    private boolean skipZoneCashList = false;


    /*
     *  LIFECYCLE OVERRIDES
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_list);
        // Set up UI contained in parent layout for touch events
        setupUI(findViewById(R.id.parent));

        // Must run before initComponents, which reads zcFundingSourceFlow and zoneCashAccount.
        getIntentData();

        initComponents();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the first, so the list is refetched after returning from
        // the add or detail screens.
        loadData();
    }


    /*
     *  INITIALIZATION AND SETUP
     */
    private void getIntentData() {
        Bundle data = getIntent().getExtras();
        if (data != null) {
            Bundle bundle = getIntent().getExtras();
            // skipZoneCashList and zoneCashData are read only when the zcFundingSourceFlow key is
            // present; otherwise they are ignored.
            if (bundle.containsKey("zcFundingSourceFlow")) {
                zcFundingSourceFlow = bundle.getBoolean("zcFundingSourceFlow");

                if (bundle.containsKey("skipZoneCashList")) {
                    skipZoneCashList = bundle.getBoolean("skipZoneCashList");
                }
                if (bundle.containsKey("zoneCashData")) {
                    try {
                        // zoneCashData arrives as a JSON string; if it fails to parse,
                        // zoneCashAccount stays null.
                        zoneCashAccount = new PParkerZoneCash(new JSONObject(bundle.getString("zoneCashData")));
                    }
                    catch (JSONException e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                }
            }
        }
    }

    /*
     *  Initialize view components.
     */
    private void initComponents() {
        // Display a new card screen if this is either flow and a card is not set.
        if ((activityParams.getBoolean("paymentFlow", false) ||
             activityParams.getBoolean("zcPurchaseFlow", false) ||
             zcFundingSourceFlow) &&
            !Session.parkerHasSetCard()) {

            // When the user cancels the add screen and still has no card set, onActivityResult
            // closes this screen as well.
            launchCardAddActivity();
        }

        // Only enable menu if it is not launched from the card preview
        // activity or from one of the selection flows.
        setMenuEnabled(!activityParams.getBoolean("fromCardPreviewActivity", false) &&
                       !activityParams.getBoolean("paymentFlow", false) &&
                       !activityParams.getBoolean("fastPassFlow", false) &&
                       !activityParams.getBoolean("zcPurchaseFlow", false) &&
                       !zcFundingSourceFlow);

        // Show the menu button if the menu is enabled, otherwise the back button.
        setViewVisibility(findViewById(R.id.menuImageView), menuEnabled);
        // Exactly one of the menu button and the back button is visible.
        setViewVisibility(findViewById(R.id.backButton), !menuEnabled);

        if (activityParams.getBoolean("zcPurchaseFlow", false) ||
            zcFundingSourceFlow) {

            ((TextView) findViewById(R.id.viewHeader)).setText(Strings.get(R.string.zonecash_select_funding_page_title));
        }
        else {
            ((TextView) findViewById(R.id.viewHeader)).setText(Strings.get(R.string.pma_list_cards_title));
        }

        // Determine the card types that are to be allowed.  The use session's
        // zone operator settings or the account's accepted card type based on
        // how this activity was launched (if this is the case).
        if (Session.getZone() != null && Session.getZone().getOperatorSettings() != null) {
            // The session zone's settings win, even in the funding source flow; the offer's card
            // types are used only without them, and app-wide settings come last.
            acceptedCardTypes = Session.getZone().getOperatorSettings().getAcceptedCardTypes();
        }
        else if (zcFundingSourceFlow) {
            acceptedCardTypes = zoneCashAccount.getOfferAcceptedCardTypes();
        }
        else {
            acceptedCardTypes = MobileApp.getOperatorSettings().getAcceptedCardTypes();
        }

        // In the selection flows, only accepted card types can be picked.
        allowAllCards = (activityParams.getBoolean("paymentFlow", false) ||
                         activityParams.getBoolean("zcPurchaseFlow", false) ||
                         activityParams.getBoolean("fastPassFlow", false) ||
                         zcFundingSourceFlow) ? false : true;

        // Initialize the List adapter
        cardListAdapter = new PCardListAdapter(getApplicationContext(), acceptedCardTypes, allowAllCards);

        // Set up the card List view
        AutoSizeListView cardListView = (AutoSizeListView) findViewById(R.id.cardList);
        cardListView.setAdapter(cardListAdapter);
        // Checks run in order, so a launch with several flags takes the first match: payment or
        // ZoneCash purchase, then fast pass, then funding source, then details.
        cardListView.setOnItemClickListener((parent, view, position, id) -> {
            PCard card = cardListAdapter.getItem(position);
            if (card != null && Arrays.asList(acceptedCardTypes).contains(card.getCardType().toLowerCase()) ||
                allowAllCards) {

                if(activityParams.getBoolean("paymentFlow", false) ||
                   activityParams.getBoolean("zcPurchaseFlow", false)) {
                    selectCard(card);
                }
                else if(activityParams.getBoolean("fastPassFlow", false)) {
                    purchaseZoneCashOffer(card);
                }
                else if (zcFundingSourceFlow) {
                    setWalletFundingSource(card);
                }
                else {
                    launchCardDetailView(card);
                }
            }
        });
    }


    /*
     *  USER INTERACTION METHODS
     */
    private void selectCard(PCard card) {
        Intent intent = new Intent();
        intent.putExtra("card", card);
        // The chosen card goes back to the caller under result code 114 rather than RESULT_OK.
        setResult(SessionHelper.PICK_CARD, intent);
        finish();
    }

    private void setWalletFundingSource(PCard card) {
        showSpinner(Strings.get(R.string.loading));

        HashMap<String, String> wfoParams = new HashMap<String, String>() {{
                                                put("zoneCashId", zoneCashAccount.getId());
                                                // The billing type is always sent as "1", the same
                                                // value used for offer purchases below.
                                                put("billingTypeId", "1");
                                                put("cardId", card.getId());
                                            }};

        // On success, the detail screen replaces this one; on failure, the user stays on the list
        // to pick another card.
        PRestService.changeZoneCashFundingSource(wfoParams,
                                                 (response) -> {
                                                     hideSpinner();
                                                     openZoneCashDetailActivity();
                                                 },
                                                 (response) -> {
                                                     hideSpinner();
                                                     ViewUtils.showApiErrorMessage(response);
                                                 });

    }

    private void openZoneCashDetailActivity() {
        // Open the zone cash account detail view for the updated account.
        Intent intent = new Intent(this, ZoneCashDetailActivity.class);
        intent.putExtra("zoneCashAccountId", zoneCashAccount.getId());
        // The detail screen's fastPassFlow extra comes from this screen's fastPassFundingFlow
        // parameter, not from fastPassFlow.
        intent.putExtra("fastPassFlow", activityParams.getBoolean("fastPassFundingFlow", false));

        // Forwarded only when true, so a missing extra and false mean the same thing downstream.
        if (skipZoneCashList) intent.putExtra("skipZoneCashList", true);

        // This screen finishes right after, so back from the detail screen does not return here.
        startActivity(intent);

        // Finish this activity.
        finish();

    }


    private void launchCardDetailView(PCard card) {
        Router.go(CardDetailActivity.class, new HashMap<String, Object>() {{
                                                put("card", card);
                                            }});
    }

    /*
     *  LOAD AND REFRESH HANDLING METHODS
     */
    private void loadData() {
        // Show progress while loading data.
        showSpinner(Strings.get(R.string.loading));

        // Get parker account status JSON object in order to retrieve
        // stored payments methods (cards).
        PRestService.getParkerStatus((response) -> {
                                         // Hide progress when done retreiving data.
                                         hideSpinner();
                                         // Clear previously retrieved card items.
                                         runOnUiThread(() -> cardListAdapter.clear());
                                         // Retrieve and add cards to the list.
                                         try {
                                             // A missing data, paymentmethods or cards key throws,
                                             // which shows the generic error and leaves the list
                                             // cleared.
                                             JSONArray cardArr = response.getJSONObject("data").
                                                                             getJSONObject("paymentmethods").
                                                                             getJSONArray("cards");
                                             // View for card list label.
                                             View cardListLabel = findViewById(R.id.cardListLabel);
                                             // Show the cards label only if there are saved cards and the
                                             // user is in a payment flow.
                                             setViewVisibility(cardListLabel,
                                                               cardArr.length() > 0 &&
                                                               (activityParams.getBoolean("paymentFlow", false) ||
                                                                activityParams.getBoolean("zcPurchaseFlow", false) ||
                                                                zcFundingSourceFlow));
                                             // Add all saved cards to the list on screen.
                                             ArrayList<PCard> cards = new ArrayList<>();
                                             // One PCard per JSON entry, in server order.
                                             for (int i = 0; i < cardArr.length(); i++) {
                                                 cards.add(new PCard(cardArr.getJSONObject(i)));
                                             }
                                             // Posted after the clear above, so the list ends up
                                             // holding only this response's cards.
                                             runOnUiThread(() -> cardListAdapter.addAll(cards));
                                         }
                                         catch (JSONException e) {
                                             ThrowableExtension.printStackTrace(e);
                                             ViewUtils.showApiErrorMessage();
                                         }
                                     },
                                     (response) -> {
                                         hideSpinner();
                                         ViewUtils.showApiErrorMessage(response);
                                     });
    }


    /*
     *  BUTTON CLICK EVENT HANDLERS
     */
    public void onNewCardButtonClick(View view) {
        launchCardAddActivity();
        Log.v("Button Event", "New card button clicked");
    }

    /*
     * Launch card details view where the user can provide details for a new card
     * in order to continue with the current flow.
     */
    private void launchCardAddActivity() {
        // The extras depend on the flow: the funding source flow takes precedence over fast pass,
        // while paymentFlow is added on its own check.
        Intent intent = new Intent(CardListActivity.this, CardUpdateActivity.class);
        if(activityParams.getBoolean("paymentFlow", false)) {
            intent.putExtra("paymentFlow", true);
        }
        if (zcFundingSourceFlow) {
            intent.putExtra("zcFundingSourceFlow", true);
            intent.putExtra("fastPassFundingFlow", activityParams.getBoolean("fastPassFundingFlow", false));
            intent.putExtra("newOfferCardFlow", true);
            // Passed under the same zoneCashData key that getIntentData reads.
            intent.putExtra("zoneCashData", zoneCashAccount.toString());

            if (skipZoneCashList) intent.putExtra("skipZoneCashList", true);
        }
        else if (activityParams.getBoolean("fastPassFlow", false)) {
            intent.putExtra("fastPassFlow", activityParams.getBoolean("fastPassFlow", false));
            intent.putExtra("offerid", activityParams.getString("offerid"));
            intent.putExtra("buyamountincents", activityParams.getString("buyamountincents"));
            intent.putExtra("rechargeamountincents", activityParams.getString("rechargeamountincents"));
        }
        // The result comes back through onActivityResult.
        startActivityForResult(intent, SessionHelper.ADD_PAYMENT_CARD);
    }


    /*
     * Purchases a Zone Cash offer for a given card.
     */
    private void purchaseZoneCashOffer(PCard card) {
        // The offer id and both amounts are forwarded as the string values of this screen's
        // parameters.
        Utils.purchaseZoneCashOffer(activityParams.getString("offerid"),
                                    // TODO: Allow different billing types.
                                    "1",
                                    card.getId(),
                                    activityParams.getString("buyamountincents"),
                                    activityParams.getString("rechargeamountincents"),
                                    (response) ->
                                   {
                                       try {
                                           // Get the zone cash accounts from the response.
                                           JSONArray zoneCashArr = response.getJSONObject("data").
                                           getJSONObject("paymentmethods").
                                           getJSONArray("zonecash");
                                           // Iterate through the zone cash array to see if the given offerid is present.
                                           for (int i = 0; i < zoneCashArr.length(); i++) {
                                               // The purchase counts as done when a returned
                                               // ZoneCash account carries the requested offer id.
                                               if (zoneCashArr.getJSONObject(i).getJSONObject("offer").
                                                               getString("id").equals(activityParams.getString("offerid"))) {
                                                   // If the offerid is present then return a success.
                                                   ViewUtils.alert(this, Strings.get(R.string.zcp_zone_cash_purchased_title),
                                                                   Strings.get(R.string.zcp_zone_cash_purchased_message,
                                                                   ViewUtils.getDollarsFromCents(activityParams.getString("buyamountincents"))),
                                                                   () -> Router.goFromRoot(FastPassActivity.class));
                                                   // Stops at the first match, so the alert is shown
                                                   // once.
                                                   return;
                                               }
                                           }
                                       }
                                       catch (JSONException e) {
                                           ThrowableExtension.printStackTrace(e);
                                           ViewUtils.showApiErrorMessage();
                                       }
                                   });
    }


    @Override
    public void navigateBack() {
        // Outside the ZoneCash funding source flow, report a canceled
        // result; otherwise use the default back navigation.
        if (!zcFundingSourceFlow) {
            // Canceled out of selecting a payment method.
            Intent intent = new Intent();
            setResult(Activity.RESULT_CANCELED, intent);
            // Pass cardId as param so that it is cleared if this is in the
            // payment flow and it is canceled.
            if(activityParams.getBoolean("paymentFlow", false)) {
                intent.putExtra("cardId", "");
            }

            finish();
        }
        else {
            // In the funding source flow, the default back navigation is used and no result is set
            // here.
            super.navigateBack();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        PLog.i("GOT A RESULT");
        PLog.i("REQUEST "+requestCode);
        PLog.i("RESULT "+resultCode);
        // In the payment flow with a card now set, the add screen's result code and data are
        // passed through unchanged.
        if(activityParams.getBoolean("paymentFlow", false) && Session.parkerHasSetCard()) {
            setResult(resultCode, data);
            finish();
        }

        // In a selection flow, if the add screen was canceled and still no card is set, this
        // screen closes too.
        if((activityParams.getBoolean("paymentFlow", false) ||
            activityParams.getBoolean("zcPurchaseFlow", false) ||
            zcFundingSourceFlow) &&
            !Session.parkerHasSetCard() &&
            resultCode == Activity.RESULT_CANCELED) {
            finish();
        }
    }
}
