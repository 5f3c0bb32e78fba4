/*
 * Lets the parker pick how to pay and carries that choice into one of several flows, fixed once
 * from the launch extras. getIntentData sets the flow flags and the optional wallet, and
 * initComponents then wires the buttons and has the fragment show the allowed methods. Some
 * buttons open picker screens whose answers come back through onActivityResult; others hand over
 * to other screens directly. For parking, the answer is stored in Session before the quote starts;
 * in the offer list flow, a card charge is confirmed first. PayPal needs a one-time approval,
 * remembered in AppData under "PAYPAL_APPROVED".
 */
package com.veldavik.mobile.activity;

import android.content.Intent;
import android.os.Bundle;

import com.veldavik.mobile.R;
import com.veldavik.mobile.fragments.PaymentMethodFragment;
import com.veldavik.mobile.server.PResponse;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.PCard;
import com.veldavik.mobile.utils.PDialog;
import com.veldavik.mobile.utils.POperatorSettings;
import com.veldavik.mobile.utils.PParkerZoneCash;
import com.veldavik.mobile.utils.ParkingSessionUtils;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.SessionHelper;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.Utils;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Payment method choice, shown by PaymentMethodFragment. It serves four flows:
 * <ul>
 * <li>paying for a parking session (no flow extra): the chosen method starts the quote through
 * SessionHelper;</li>
 * <li>"zcPurchaseFlow" (from ZoneCashOfferListActivity, with "offerId", "offerBuyAmount" and
 * "offerValue"): the offer is bought with a card or PayPal, and RESULT_OK goes back to the
 * caller;</li>
 * <li>an offer purchase from ZoneCashPurchaseActivity (extras "offerid", "buyamountincents",
 * "rechargeamountincents", "whitelabelsignupzonecash", "fastPassFlow"): the card screens carry on
 * with the same extras, PayPal buys here;</li>
 * <li>"zcFundingSourceFlow" (from ZoneCashDetailActivity, with "zoneCashData"): the chosen card or
 * PayPal becomes the wallet's funding source.</li>
 * </ul>
 * The fragment's buttons get their click listeners here.
 */
public class PaymentMethodActivity extends PFragmentActivity {

    /**
     * Set from an explicit boolean extra; purchaseOffer and onOfferPurchased use it to pick the
     * offer list's extra names ("offerId", "offerValue") over the lower-case ones.
     */
    private boolean zcPurchaseFlow;
    /**
     * True whenever the extras hold an "offerid" key, since this tests containsKey rather than
     * reading a flag.
     */
    private boolean offerPurchaseFlow;
    /**
     * Both the card and PayPal paths of this flow end by leaving this screen for wallet screens,
     * and both read zoneCashAccount.
     */
    private boolean zcFundingSourceFlow;
    /**
     * Parsed from the "zoneCashData" extra; stays null when that extra is missing or cannot be
     * parsed, and initComponents then falls back to the operator settings.
     */
    private PParkerZoneCash zoneCashAccount;
    /**
     * With a single method the fragment clicks it straight away, so cancelling that method leaves
     * nothing to choose here.
     */
    private boolean onlyOnePaymentMethod;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_method);
        setupUI(findViewById(R.id.parent));

        // The flags must be read before initComponents, which uses them for the header, the method
        // rules and the fragment.
        getIntentData();
        initComponents();
    }

    private void getIntentData() {
        zcPurchaseFlow = activityParams.getBoolean("zcPurchaseFlow", false);
        offerPurchaseFlow = activityParams.containsKey("offerid");
        zcFundingSourceFlow = activityParams.getBoolean("zcFundingSourceFlow", false);

        if (activityParams.getString("zoneCashData", null) != null) {
            try {
                zoneCashAccount = new PParkerZoneCash(new JSONObject(activityParams.getString("zoneCashData")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void initComponents() {
        // Any of the three wallet-related flows changes the header; paying for parking keeps the
        // layout's own title.
        if (zcPurchaseFlow || offerPurchaseFlow || zcFundingSourceFlow) {
            setViewText(findViewById(R.id.viewHeader), Strings.get(R.string.zonecash_select_funding_page_title));
        }

        // Listeners are set before showPaymentMethods, which may click the only method.
        findViewById(R.id.zoneCashButton).setOnClickListener(v -> payWithZoneCash());
        findViewById(R.id.faButton).setOnClickListener(v -> payWithFamilyAccount());
        findViewById(R.id.ccButton).setOnClickListener(v -> payWithCard());
        findViewById(R.id.paypalButton).setOnClickListener(v -> payWithPaypal());
        findViewById(R.id.validationButton).setOnClickListener(v -> Router.go(ValidationPaymentActivity.class));

        POperatorSettings operatorSettings = ParkingSessionUtils.getOperatorSettings();
        // A wallet's own offer settings decide how it may be funded.
        boolean walletFundingCCEnabled = zoneCashAccount != null ? zoneCashAccount.isOfferWalletFundingCCEnabled() : operatorSettings.isWalletFundingCCEnabled();
        boolean walletFundingPaypalEnabled = zoneCashAccount != null ? zoneCashAccount.isOfferWalletFundingPaypalEnabled() : operatorSettings.isWalletFundingPaypalEnabled();
        // Both purchase flows count the same when deciding which methods show, since only purchase
        // versus funding is passed on.
        boolean purchaseFlow = zcPurchaseFlow || offerPurchaseFlow;
        int numOfZoneCashOffers = Session.getCurrentZoneCashOffers().size();

        // Takes the same inputs as the showPaymentMethods call below, apart from the family count;
        // onActivityResult reads it later to leave the screen when the lone method is cancelled.
        onlyOnePaymentMethod = operatorSettings.isOnlyOneValidPaymentMethod(numOfZoneCashOffers, purchaseFlow, zcFundingSourceFlow,
                walletFundingCCEnabled, walletFundingPaypalEnabled);

        // Looked up by id in the layout set in onCreate, so setContentView must have run first.
        PaymentMethodFragment fragment = (PaymentMethodFragment) getSupportFragmentManager().findFragmentById(R.id.paymentMethodFragment);
        fragment.showPaymentMethods(operatorSettings, purchaseFlow, zcFundingSourceFlow, walletFundingCCEnabled,
                walletFundingPaypalEnabled, numOfZoneCashOffers, Session.getCurrentMemberFamilyCount());
    }

    /**
     * The wallet list answers with PICK_ZONE_CASH, carrying the chosen "zoneCashId" and "offerId",
     * which onActivityResult handles.
     */
    private void payWithZoneCash() {
        Intent intent = new Intent(this, ZoneCashAccountListActivity.class);
        intent.putExtra("paymentFlow", true);
        startActivityForResult(intent, SessionHelper.PICK_ZONE_CASH);
    }

    /**
     * Answered with PICK_FAMILY, carrying "currentFamilyId" and "zoneCashId".
     */
    private void payWithFamilyAccount() {
        Intent intent = new Intent(this, FamilyAccountSelectActivity.class);
        intent.putExtra("paymentFlow", true);
        startActivityForResult(intent, SessionHelper.PICK_FAMILY);
    }

    /**
     * The funding flow is checked before the purchase flows; everything else, the offer list flow
     * included, goes to the card list and waits for a result.
     */
    private void payWithCard() {
        if (zcFundingSourceFlow) {
            openFundingSourceCardScreen();
        } else if (offerPurchaseFlow) {
            // Same choice as ZoneCashPurchaseActivity makes without PayPal; the card screens buy the
            // offer themselves.
            Class<?> destinationClass = (!Session.parkerHasSetCard() || activityParams.getBoolean("whitelabelsignupzonecash", false))
                    ? CardUpdateActivity.class : CardListActivity.class;
            // No result is awaited here; the five extras are handed on as read, with false for
            // missing booleans.
            Router.go(destinationClass, new HashMap<String, Object>() {{
                put("whitelabelsignupzonecash", activityParams.getBoolean("whitelabelsignupzonecash", false));
                put("fastPassFlow", activityParams.getBoolean("fastPassFlow", false));
                put("offerid", activityParams.getString("offerid"));
                put("buyamountincents", activityParams.getString("buyamountincents"));
                put("rechargeamountincents", activityParams.getString("rechargeamountincents"));
            }});
        } else {
            // The card list opens the add-card screen itself when no card is on file.
            Intent intent = new Intent(this, CardListActivity.class);
            // The card list gets one flag naming the flow it serves: "zcPurchaseFlow" for the
            // offer list, "paymentFlow" for parking.
            intent.putExtra(zcPurchaseFlow ? "zcPurchaseFlow" : "paymentFlow", true);
            startActivityForResult(intent, SessionHelper.PICK_CARD);
        }
    }

    /**
     * Like ZoneCashDetailActivity: the card list, or card entry when no card is on file. Those
     * screens set the funding source and open the wallet details themselves.
     */
    private void openFundingSourceCardScreen() {
        Intent intent;
        if (Session.parkerHasSetCard()) {
            intent = new Intent(this, CardListActivity.class);
        } else {
            intent = new Intent(this, CardUpdateActivity.class);
            // Only the card entry screen gets "newOfferCardFlow"; both screens learn the flow from
            // the extras below.
            intent.putExtra("newOfferCardFlow", true);
        }
        // Depends on zoneCashAccount from "zoneCashData"; the wallet is passed on as its toString
        // text, under the key it arrived with.
        intent.putExtra("zoneCashData", zoneCashAccount.toString());
        intent.putExtra("zcFundingSourceFlow", true);
        intent.putExtra("fastPassFundingFlow", activityParams.getBoolean("fastPassFundingFlow", false));
        if (activityParams.getBoolean("skipZoneCashList", false)) {
            intent.putExtra("skipZoneCashList", true);
        }
        startActivity(intent);
        // Finishing here means Back from the card screens does not return to this chooser.
        finish();
    }

    private void payWithPaypal() {
        // Approval is asked for once; after a success it is stored in AppData, and later taps go
        // straight to onPaypalApproved.
        if (AppData.getBoolean("PAYPAL_APPROVED")) {
            onPaypalApproved();
        } else {
            addPaypal();
        }
    }

    /**
     * Asks the server for a PayPal token and lets the parker approve PayPal; the result comes back
     * under SessionHelper.ADD_PAYPAL.
     */
    private void addPaypal() {
        showSpinner(Strings.get(R.string.loading));
        // The request runs off the main thread; on success the token goes to PaypalLoginActivity,
        // whose result codes are handled in onActivityResult.
        new Thread(() -> {
            PResponse response = PRestService.addPaypal();
            hideSpinner();
            JSONObject responseJson = response.response;
            // A null body counts as no usable reply and shows the generic error; a reply with a
            // non-success status shows the server's own message.
            if (responseJson == null) {
                ViewUtils.showApiErrorMessage();
                return;
            }
            try {
                if (responseJson.getInt("status") == PRestService.StatusCodes.SUCCESS) {
                    Intent intent = new Intent(this, PaypalLoginActivity.class);
                    intent.putExtra("token", responseJson.getJSONObject("data").getString("token"));
                    startActivityForResult(intent, SessionHelper.ADD_PAYPAL);
                } else {
                    ViewUtils.showApiErrorMessage(responseJson);
                }
            } catch (JSONException e) {
                // A success reply without data.token also lands here and shows the reply's error.
                e.printStackTrace();
                ViewUtils.showApiErrorMessage(responseJson);
            }
        }).start();
    }

    /**
     * Called both from a tap, when approval is already stored, and right after approval returns,
     * so a first-time user goes on without tapping again.
     */
    private void onPaypalApproved() {
        if (zcFundingSourceFlow) {
            setPaypalFundingSource();
        } else if (zcPurchaseFlow || offerPurchaseFlow) {
            // Purchases ask for confirmation first; PayPal has no card id, so purchaseOffer gets
            // null for it, and declining leaves the screen as it is.
            PDialog dialog = new PDialog(this,
                    Strings.get(R.string.zcp_confirm_paypal_charge_title),
                    Strings.get(R.string.zcp_confirm_paypal_charge_message),
                    () -> purchaseOffer("5", null),
                    null);
            dialog.setPositiveButtonText(Strings.get(R.string.yes));
            dialog.setNegativeButtonText(Strings.get(R.string.no));
            dialog.show();
        } else {
            // Parking starts at once with billing type "5" and no family id.
            prepareParking("5", null).startParking();
        }
    }

    private void setPaypalFundingSource() {
        showSpinner(Strings.get(R.string.loading));
        // Sends billing type "5" for the wallet in zoneCashAccount; on success the wallet details
        // open and this screen finishes, and on failure it stays with the error shown.
        PRestService.changeZoneCashFundingSource(
                new HashMap<String, String>() {{
                    put("zoneCashId", zoneCashAccount.getId());
                    put("billingTypeId", "5");
                }},
                response -> {
                    hideSpinner();
                    // Only when getWhitelabelZonecashOnlyPaymentMethod returns 1 does this wallet
                    // replace Session's whitelabel wallet.
                    if (ParkingSessionUtils.getOperatorSettings().getWhitelabelZonecashOnlyPaymentMethod() == 1) {
                        Session.setWhitelabelZoneCashAccount(zoneCashAccount);
                    }
                    Intent intent = new Intent(this, ZoneCashDetailActivity.class);
                    intent.putExtra("zoneCashAccountId", zoneCashAccount.getId());
                    // The funding flow's "fastPassFundingFlow" extra reaches the details screen
                    // under the name "fastPassFlow".
                    intent.putExtra("fastPassFlow", activityParams.getBoolean("fastPassFundingFlow", false));
                    if (activityParams.getBoolean("skipZoneCashList", false)) {
                        intent.putExtra("skipZoneCashList", true);
                    }
                    startActivity(intent);
                    finish();
                },
                response -> {
                    hideSpinner();
                    ViewUtils.showApiErrorMessage(response);
                });
    }

    /**
     * The card is charged the offer's buy amount, and the wallet gets the offer's value.
     */
    private void confirmCardPurchase(PCard card) {
        // Reached only in the offer list flow; both amounts are cent strings from that flow's
        // extras, converted to dollars for display.
        PDialog dialog = new PDialog(this,
                Strings.get(R.string.zcp_zone_cash_confirmation_title),
                Strings.get(R.string.zcp_zone_cash_confirmation_message,
                        ViewUtils.getDollarsFromCents(activityParams.getString("offerBuyAmount")),
                        ViewUtils.getDollarsFromCents(activityParams.getString("offerValue"))),
                () -> purchaseOffer("1", card.getId()),
                null);
        dialog.setPositiveButtonText(Strings.get(R.string.yes));
        dialog.setNegativeButtonText(Strings.get(R.string.no));
        dialog.show();
    }

    /**
     * The offer list flow sends only the offer id; the other purchase flow adds the buy and
     * recharge amounts from its own extras. Callers pass "1" with a card id, or "5" with null.
     */
    private void purchaseOffer(String billingTypeId, String cardId) {
        if (zcPurchaseFlow) {
            Utils.purchaseZoneCashOffer(activityParams.getString("offerId"), billingTypeId, cardId, this::onOfferPurchased);
        } else {
            Utils.purchaseZoneCashOffer(activityParams.getString("offerid"), billingTypeId, cardId,
                    activityParams.getString("buyamountincents"), activityParams.getString("rechargeamountincents"),
                    this::onOfferPurchased);
        }
    }

    /**
     * The purchase counts as done when the returned wallets include one for the offer.
     */
    private void onOfferPurchased(JSONObject response) {
        // The two flows use different keys for the offer id, and the amount shown is the offer's
        // value in one and the buy amount in the other.
        String offerId = zcPurchaseFlow ? activityParams.getString("offerId") : activityParams.getString("offerid");
        String addedAmount = zcPurchaseFlow ? activityParams.getString("offerValue") : activityParams.getString("buyamountincents");
        try {
            JSONArray zoneCashAccounts = response.getJSONObject("data").getJSONObject("paymentmethods").getJSONArray("zonecash");
            // Only the first wallet whose offer id matches is used; with no match, neither a
            // result nor an alert is set.
            for (int i = 0; i < zoneCashAccounts.length(); i++) {
                if (zoneCashAccounts.getJSONObject(i).getJSONObject("offer").getString("id").equals(offerId)) {
                    if (offerPurchaseFlow) {
                        // The ZoneCashPurchaseActivity flow also stores the new wallet as
                        // Session's whitelabel wallet.
                        Session.setWhitelabelZoneCashAccount(new PParkerZoneCash(zoneCashAccounts.getJSONObject(i)));
                    }
                    // The offer list closes when it gets anything but a cancel.
                    setResult(RESULT_OK);
                    // The next step runs only once this alert is dismissed.
                    ViewUtils.alert(this,
                            Strings.get(R.string.zcp_zone_cash_purchased_title),
                            Strings.get(R.string.zcp_zone_cash_purchased_message, ViewUtils.getDollarsFromCents(addedAmount)),
                            this::afterOfferPurchased);
                    return;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ViewUtils.showApiErrorMessage();
        }
    }

    private void afterOfferPurchased() {
        // Whitelabel sign-up marks the user logged in and goes to zone entry, and fast pass
        // restarts from FastPassActivity; otherwise the screen closes and the RESULT_OK set above
        // reaches the caller.
        if (activityParams.getBoolean("whitelabelsignupzonecash", false)) {
            AppData.setBoolean("USER_IS_LOGGED_IN", true);
            Utils.goToZoneEntry();
        } else if (activityParams.getBoolean("fastPassFlow", false)) {
            Router.goFromRoot(FastPassActivity.class);
        } else {
            finish();
        }
    }

    /**
     * Stores the billing type for the quote; only a family payment keeps a family id, and no
     * validation code is sent with the other methods.
     */
    private SessionHelper prepareParking(String billingTypeId, String familyId) {
        // Each call overwrites all three Session values, so an earlier choice does not carry over
        // into this quote.
        Session.setBillingTypeId(billingTypeId);
        Session.setCurrentFamilyId(familyId);
        Session.setValidationCode(null);
        return new SessionHelper(this, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The card list answers 114 for a listed card and passes on 112 for a newly added one.
        if (requestCode == SessionHelper.PICK_CARD
                && (resultCode == SessionHelper.PICK_CARD || resultCode == SessionHelper.ADD_PAYMENT_CARD)
                && data != null && data.hasExtra("card")) {
            PCard card = data.getParcelableExtra("card");
            // Only the offer list flow reaches here with a card for a purchase; the other purchase
            // flow and the funding flow never wait on the card list.
            if (zcPurchaseFlow) {
                confirmCardPurchase(card);
            } else {
                SessionHelper sessionHelper = prepareParking("1", null);
                sessionHelper.setCardId(card.getId());
                sessionHelper.startParking();
            }
        } else if (requestCode == SessionHelper.PICK_ZONE_CASH && resultCode == SessionHelper.PICK_ZONE_CASH && data != null) {
            // Wallet payment uses billing type "2" with the chosen wallet and offer.
            SessionHelper sessionHelper = prepareParking("2", null);
            sessionHelper.setZoneCashId(data.getStringExtra("zoneCashId"));
            sessionHelper.setOfferId(data.getStringExtra("offerId"));
            sessionHelper.startParking();
        } else if (requestCode == SessionHelper.PICK_FAMILY && resultCode == SessionHelper.PICK_FAMILY && data != null) {
            // Family payment also uses "2", but it keeps the family id and sends no offer id.
            SessionHelper sessionHelper = prepareParking("2", data.getStringExtra("currentFamilyId"));
            sessionHelper.setZoneCashId(data.getStringExtra("zoneCashId"));
            sessionHelper.startParking();
        } else if (requestCode == SessionHelper.ADD_PAYPAL && resultCode == SessionHelper.ADD_PAYPAL_SUCCESS) {
            // Approval is stored before going on, so later taps skip the PayPal login.
            AppData.setBoolean("PAYPAL_APPROVED", true);
            onPaypalApproved();
        } else if (requestCode == SessionHelper.ADD_PAYPAL && resultCode == SessionHelper.ADD_PAYPAL_ERROR && data != null) {
            String errorMessage = data.getStringExtra("error") == null ? Strings.get(R.string.paypal_add_access_denied) : data.getStringExtra("error");
            ViewUtils.alert(this, Strings.get(R.string.paypal_add_error), errorMessage);
        } else if (onlyOnePaymentMethod && (resultCode == RESULT_CANCELED || resultCode == SessionHelper.ADD_PAYPAL_CANCELED)) {
            navigateBack();
        }
    }
}
