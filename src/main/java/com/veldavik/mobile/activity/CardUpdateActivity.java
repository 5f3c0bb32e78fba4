/*
 * Collects a new payment card, validates it, and registers it with the server in three chained
 * requests, then routes the user according to flags in activityParams. A save click runs
 * cardIsValid, an optional confirmation dialog, then getPCITokens, which passes the first token to
 * storeCard, whose cardhash and cardtype go to saveCard. The saveCard success stores the matching
 * card in newCard, and the next step (zone cash purchase, funding-source change, returning the
 * card, or going back) reads it from there. Field visibility and validation rules come from
 * zoneCashAccount when one was passed in, otherwise from operatorSettings. Both must be resolved
 * in onCreate before any is*Enabled check runs.
 */
package com.veldavik.mobile.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.adapters.CustomArrayAdapter;
import com.veldavik.mobile.i18n.ToggleSetting;
import com.veldavik.mobile.i18n.ToggleSwitch;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.CardType;
import com.veldavik.mobile.utils.PCard;
import com.veldavik.mobile.utils.PDialog;
import com.veldavik.mobile.utils.PLog;
import com.veldavik.mobile.utils.POperatorSettings;
import com.veldavik.mobile.utils.PParkerZoneCash;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.SessionHelper;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.Utils;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.utils.Whitelabel;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardUpdateActivity extends PActivity {
    private Spinner monthSpinner;
    private Spinner yearSpinner;
    private EditText cardNameField;
    private EditText cardHolderNameField;
    private EditText cardHolderEmailField;
    private EditText billingZipTextBox;
    private EditText cardNumberTextBox;
    private EditText cvvTextBox;
    private Button saveCardButton;
    /**
     * Kept as fields so onActivityResult can turn a scanned expiry month and year into spinner
     * positions through getPosition.
     */
    private CustomArrayAdapter<Integer> monthsAdapter;
    private CustomArrayAdapter<Integer> yearsAdapter;
    private ToggleSwitch saveCardToggleSwitch;
    private ToggleSwitch makeDefaultToggleSwitch;
    private POperatorSettings operatorSettings;
    /**
     * Non-null only when activityParams carried parseable zoneCashData; while set, every
     * is*Enabled check and getAcceptedCardTypes read the offer's settings instead of
     * operatorSettings.
     */
    private PParkerZoneCash zoneCashAccount;
    /**
     * Assigned in the saveCard success callback to the card whose cardid matches the response;
     * purchaseZoneCashOffer, setWalletFundingSource and returnCard all read it afterwards.
     */
    private PCard newCard;
    /**
     * Added to the current year to build the year spinner, so it spans the current year plus
     * eleven more, twelve entries in all.
     */
    private static final int YEARS_AHEAD = 11;
    private static final int MONTH_COUNT = 12;
    /**
     * Cleared only while afterTextChanged rewrites the card number, so the setText call it makes
     * does not re-enter the formatting logic.
     */
    private boolean textChangeGuard = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_update);

        // setupUI runs on the parent view before the fields are looked up in initComponents.
        setupUI(findViewById(R.id.parent));
        // Must run before initComponents, because initComponents and every is*Enabled helper
        // dereference operatorSettings when no zone cash account is set.
        getOperatorSettings();
        initComponents();
        // Cancelled is the default result; only a successful save replaces it with RESULT_OK,
        // PICK_CARD or ADD_PAYMENT_CARD.
        setResult(Activity.RESULT_CANCELED);
    }

    private void getOperatorSettings() {
        // The current zone's operator settings take priority; the app-wide settings are the
        // fallback when there is no zone or it has none.
        if (Session.getZone() != null && Session.getZone().getOperatorSettings() != null) {
            operatorSettings = Session.getZone().getOperatorSettings();
        } else {
            operatorSettings = MobileApp.getOperatorSettings();
        }
    }

    private void initiateCardScan() {
        Intent scanIntent = new Intent(this, CardIOActivity.class);

        // Expiry is required so onActivityResult can preset both spinners; CVV and postal code are
        // optional and are only used if the scanner returns them.
        scanIntent.putExtra("io.card.payment.requireExpiry", true);
        scanIntent.putExtra("io.card.payment.requireCVV", false);
        scanIntent.putExtra("io.card.payment.requirePostalCode", false);
        scanIntent.putExtra("io.card.payment.hideLogo", true);
        scanIntent.putExtra("io.card.payment.intentSenderIsPayPal", false);

        // 117 is the request code matched in onActivityResult
        startActivityForResult(scanIntent, SessionHelper.SCAN_CARD);
    }

    @Override
    public void navigateBack() {
        // When the screen was opened because no card is on file, going back leads to the payment
        // method flow instead of simply closing.
        if (activityParams.getBoolean("missingCardOnFile", false)) {
            openPaymentMethodActivity();
            return;
        }
        this.finish();
    }

    /**
     * Hands the saved card back to the caller as the "card" extra under the ADD_PAYMENT_CARD
     * result code, then closes.
     */
    private void returnCard(PCard newCard) {
        Intent intent = new Intent();
        intent.putExtra("card", newCard);
        setResult(SessionHelper.ADD_PAYMENT_CARD, intent);
        this.finish();
    }

    public void onSaveButtonClick(View view) {
        // The button is disabled at once to block repeat submissions; every failure path in
        // validation, the dialog and the three requests turns it back on.
        runOnUiThread(() -> saveCardButton.setEnabled(false));

        if (cardIsValid()) {
            // In the zone cash signup flow the card is charged, so the user first confirms the
            // amount; Yes starts getPCITokens and No only re-enables the button.
            if (activityParams.getBoolean("whitelabelsignupzonecash", false)) {
                // The same buyamountincents value fills both placeholders of the message,
                // converted from cents to dollars.
                String confirmationMessage = Strings.get(R.string.zcp_zone_cash_confirmation_message,
                        ViewUtils.getDollarsFromCents(activityParams.getString("buyamountincents")),
                        ViewUtils.getDollarsFromCents(activityParams.getString("buyamountincents")));

                PDialog dialog = new PDialog(this,
                        Strings.get(R.string.zcp_zone_cash_confirmation_title),
                        confirmationMessage,
                        this::getPCITokens,
                        () -> runOnUiThread(() -> saveCardButton.setEnabled(true))
                );
                dialog.setPositiveButtonText(Strings.get(R.string.yes));
                dialog.setNegativeButtonText(Strings.get(R.string.no));
                dialog.show();
            } else {
                getPCITokens();
            }
        } else {
            runOnUiThread(() -> saveCardButton.setEnabled(true));
        }
    }

    private void initComponents() {
        // The gated-activity flag decides whether the screen shows the menu icon or the back icon,
        // never both.
        setMenuEnabled(activityParams.getBoolean("fromGatedActivity", false));
        setViewVisibility(findViewById(R.id.menuImageView), menuEnabled);
        setViewVisibility(findViewById(R.id.backImageView), !menuEnabled);

        if (activityParams.getString("zoneCashData", null) != null) {
            // If the JSON does not parse, the stack trace is printed and zoneCashAccount stays
            // null, so operator settings drive the form.
            try {
                zoneCashAccount = new PParkerZoneCash(new JSONObject(activityParams.getString("zoneCashData")));
            } catch (JSONException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }

        cardNumberTextBox = findViewById(R.id.cardNumberTextBox);
        cardNumberTextBox.addTextChangedListener(onCardTextChangeListener);

        // The scan area starts the card scanner; it is hidden when scanning is not enabled for the
        // offer or operator.
        findViewById(R.id.scanButtonLayout).setOnClickListener(v -> initiateCardScan());
        setViewVisibility(findViewById(R.id.scanButtonLayout), isCardScanEnabled());

        monthSpinner = findViewById(R.id.monthSpinner);
        populateMonthSpinner();

        yearSpinner = findViewById(R.id.yearSpinner);
        populateYearSpinner();

        billingZipTextBox = findViewById(R.id.zipCodeTextBox);
        setViewVisibility(billingZipTextBox, isZipEnabled());
        setViewVisibility(findViewById(R.id.zipCodeTextView), isZipEnabled());

        cardHolderNameField = findViewById(R.id.cardHolderNameTextBox);
        setViewVisibility(cardHolderNameField, isCardHolderNameEnabled());
        setViewVisibility(findViewById(R.id.cardHolderNameLabel), isCardHolderNameEnabled());

        cardHolderEmailField = findViewById(R.id.cardHolderEmailTextBox);
        setViewVisibility(cardHolderEmailField, isCardHolderEmailEnabled());
        setViewVisibility(findViewById(R.id.cardHolderEmailLabel), isCardHolderEmailEnabled());

        cvvTextBox = findViewById(R.id.cvvTextBox);
        setViewVisibility(cvvTextBox, isCvvEnabled());
        setViewVisibility(findViewById(R.id.cvvTextLabel), isCvvEnabled());

        // When only one of ZIP and CVV is shown, that box gets layout weight 1 so it fills the row
        // by itself.
        if (isZipEnabled() && !isCvvEnabled()) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) billingZipTextBox.getLayoutParams();
            params.weight = 1;
            billingZipTextBox.setLayoutParams(params);
        } else if (isCvvEnabled() && !isZipEnabled()) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cvvTextBox.getLayoutParams();
            params.weight = 1;
            cvvTextBox.setLayoutParams(params);
        }

        // The spacers between the ZIP and CVV columns only make sense when both are visible.
        setViewVisibility(findViewById(R.id.spacer), isZipEnabled() && isCvvEnabled());
        setViewVisibility(findViewById(R.id.label_spacer), isZipEnabled() && isCvvEnabled());

        ToggleSetting saveCardToggleSetting = findViewById(R.id.saveCardToggleSetting);
        // The save-card toggle is hidden during PIN reset even when saving is enabled.
        setViewVisibility(saveCardToggleSetting, isSaveCardEnabled() && !activityParams.getBoolean("isPinResetFlow", false));
        saveCardToggleSwitch = saveCardToggleSetting.getField();
        saveCardToggleSwitch.setEnabled(true);

        cardNameField = findViewById(R.id.cardNameTextBox);
        setViewVisibility(findViewById(R.id.friendlyCardNameView), isCardNameEnabled());

        ToggleSetting makeDefaultToggleSetting = findViewById(R.id.makeDefaultToggleSetting);
        setViewVisibility(makeDefaultToggleSetting, Whitelabel.getOperatorSettings().isEnabled("use_default_card"));
        makeDefaultToggleSwitch = makeDefaultToggleSetting.getField();

        try {
            // With no stored cards the new one must become the default, so the toggle is switched
            // on and locked; otherwise it starts off and editable. A parse failure only prints the
            // trace and leaves the toggle untouched.
            JSONArray cardList = new JSONObject(AppData.getString("PAYMENT_METHODS")).getJSONArray("cards");
            if (cardList.length() == 0) {
                makeDefaultToggleSwitch.toggle(true);
                makeDefaultToggleSwitch.setInputEnabled(false);
            } else {
                makeDefaultToggleSwitch.toggle(false);
                makeDefaultToggleSwitch.setInputEnabled(true);
            }
        } catch (JSONException e) {
            ThrowableExtension.printStackTrace(e);
        }

        saveCardButton = findViewById(R.id.saveCardButton);

        // PIN reset without newCardOK asks the user to re-enter the card whose tail is in
        // confirmCardTail; the zone-cash-only funding flow and the plain add flow each get their
        // own header.
        if (activityParams.getBoolean("isPinResetFlow", false) && !activityParams.getBoolean("newCardOK", false)) {
            ((TextView) findViewById(R.id.viewHeader)).setText(Strings.get(R.string.cau_confirm_window_title));
            ((TextView) findViewById(R.id.pinResetText)).setText(Strings.get(R.string.cau_pinreset_text, activityParams.getString("confirmCardTail", "")));
            findViewById(R.id.pinResetText).setVisibility(View.VISIBLE);
            findViewById(R.id.cardNumberTextView).setVisibility(View.GONE);
            saveCardButton.setText(Strings.get(R.string.cau_review_and_continue));
        } else if (activityParams.getBoolean("zcFundingSourceFlow", false) && operatorSettings.getWhitelabelZonecashOnlyPaymentMethod() == 1) {
            ((TextView) findViewById(R.id.viewHeader)).setText(Strings.get(R.string.cau_window_title));
        } else {
            ((TextView) findViewById(R.id.viewHeader)).setText(Strings.get(R.string.cau_add_window_title));
        }

        // Runs after the header block, so in the signup flow the button label is this one whatever
        // the branch above set.
        if (activityParams.getBoolean("whitelabelsignupzonecash", false)) {
            saveCardButton.setText(Strings.get(R.string.cau_review_and_continue));
        }

        ((LinearLayout) findViewById(R.id.ccIcons)).removeAllViews();

        // One square icon per accepted type, each an eighth of the screen width in pixels; on a
        // 1080-pixel-wide screen that is 135 by 135. A type not matched below still adds an
        // ImageView, just without an image.
        for (int i = 0; i < getAcceptedCardTypes().length; i++) {
            ImageView img = new ImageView(getApplicationContext());
            int dpWidth = getApplicationContext().getResources().getDisplayMetrics().widthPixels;
            int pixelsWidth = dpWidth / 8;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(pixelsWidth, pixelsWidth);

            // The right margin goes on every icon except the last, so the row has no trailing gap.
            if (i < getAcceptedCardTypes().length - 1) {
                params.rightMargin = (int) getResources().getDimension(R.dimen.accepted_card_type_images_margin_right);
            }

            img.setLayoutParams(params);

            if (getAcceptedCardTypes()[i].equalsIgnoreCase("Visa")) {
                img.setImageResource(R.drawable.card_visa);
            } else if (getAcceptedCardTypes()[i].equalsIgnoreCase("Discover")) {
                img.setImageResource(R.drawable.card_discover);
            } else if (getAcceptedCardTypes()[i].equalsIgnoreCase("Mastercard")) {
                img.setImageResource(R.drawable.card_mastercard);
            } else if (getAcceptedCardTypes()[i].equalsIgnoreCase("AmericanExpress")) {
                img.setImageResource(R.drawable.card_amex);
            }

            ((LinearLayout) findViewById(R.id.ccIcons)).addView(img);
        }
    }

    private void populateMonthSpinner() {
        // Months run 1 to 12 inclusive, matching the values that storeCard and saveCard send as
        // expMonth.
        List<Integer> monthsList = buildNumberList(1, MONTH_COUNT);
        monthsAdapter = new CustomArrayAdapter<>(this, R.layout.spinner_drop_down_row, R.layout.spinner_row, R.id.spinnerRow, monthsList);
        monthSpinner.setAdapter(monthsAdapter);
    }

    private void populateYearSpinner() {
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        // For a current year of 2030 the list is 2030 through 2041, so a past year can never be
        // chosen.
        List<Integer> yearsList = buildNumberList(currentYear, currentYear + YEARS_AHEAD);
        yearsAdapter = new CustomArrayAdapter<>(this, R.layout.spinner_drop_down_row, R.layout.spinner_row, R.id.spinnerRow, yearsList);
        yearSpinner.setAdapter(yearsAdapter);
    }

    /**
     * Both bounds are inclusive; with min greater than max the list comes back empty.
     */
    private List<Integer> buildNumberList(int min, int max) {
        List<Integer> numberList = new ArrayList<>();

        for (int i = min; i <= max; i++) {
            numberList.add(i);
        }

        return numberList;
    }

    /**
     * Checks run in a fixed order and stop at the first failure, which shows its own alert; so the
     * user sees one error at a time.
     */
    private boolean cardIsValid() {
        String cardNumber = cardNumberTextBox.getText().toString();
        String expMonth = monthSpinner.getSelectedItem().toString();
        String expYear = yearSpinner.getSelectedItem().toString();
        String billingZip = billingZipTextBox.getText().toString();
        String cvv = cvvTextBox.getText().toString();

        if (!CardType.fromNumber(cardNumber).isValid()) {
            ViewUtils.alert(this,
                    Strings.get(R.string.pa_invalid_card_title),
                    Strings.get(R.string.pa_invalid_card_message));
            return false;
        } else if (!Arrays.asList(getAcceptedCardTypes()).contains(CardType.fromNumber(cardNumber).getOperatorSetting())) {
            ViewUtils.alert(this,
                    Strings.get(R.string.cpa_card_not_accepted_title),
                    Strings.get(R.string.cpa_card_not_accepted, StringUtils.join(getAcceptedCardTypes(), ", ")));
            return false;
        } else if ((Integer.parseInt(expYear) <= Calendar.getInstance().get(Calendar.YEAR))
                && (Integer.parseInt(expMonth) < Calendar.getInstance().get(Calendar.MONTH) + 1)) {
            ViewUtils.alert(this,
                    Strings.get(R.string.pa_invalid_card_title),
                    Strings.get(R.string.pa_expiration_off));
            return false;
        } else if (isZipEnabled() && (billingZip.length() < 2 || billingZip.length() > 16)) {
            ViewUtils.alert(this,
                    Strings.get(R.string.pa_invalid_zip_title),
                    Strings.get(R.string.pa_invalid_zip));
            return false;
        } else if (isCvvEnabled() && !validateCvv(cardNumber, cvv)) {
            ViewUtils.alert(this,
                    Strings.get(R.string.pa_invalid_cvv_title),
                    Strings.get(R.string.pa_invalid_cvv));
            return false;
        } else if (isCardHolderNameEnabled() && !isCardHolderNameValid(cardHolderNameField)) {
            ViewUtils.alert(this,
                    Strings.get(R.string.pa_invalid_name_title),
                    Strings.get(R.string.pa_invalid_name));
            return false;
        } else if (isCardHolderEmailEnabled() && !isCardHolderEmailValid(cardHolderEmailField)) {
            ViewUtils.alert(this,
                    Strings.get(R.string.pa_invalid_email_title),
                    Strings.get(R.string.pa_invalid_email));
            return false;
        }

        return true;
    }

    private boolean validateCvv(String cardNumber, String cvv) {
        // find succeeds on a match anywhere in the input, so the card type's pattern decides
        // whether the whole CVV must match.
        return Pattern.compile(CardType.fromNumber(cardNumber).getCvvRegex())
                .matcher(cvv)
                .find();
    }

    private boolean isCardHolderNameValid(EditText field) {
        // Name and email are only required to be non-empty; no format is checked.
        return field.length() > 0;
    }

    private boolean isCardHolderEmailValid(EditText field) {
        return field.length() > 0;
    }

    private void getPCITokens() {
        // The spinner text tells the user whether the card is being charged (zone cash signup) or
        // only saved.
        if (activityParams.getBoolean("whitelabelsignupzonecash", false)) {
            showSpinner(Strings.get(R.string.cau_charging_card));
        } else {
            showSpinner(Strings.get(R.string.saving));
        }

        // Only the first token in data.tokens is used and passed on to storeCard; a missing field
        // lands in the catch, which resets the UI and shows a generic API error.
        PRestService.getPCITokens(
                response -> {
                    try {
                        JSONObject data = response.getJSONObject("data");
                        JSONArray tokens = data.getJSONArray("tokens");
                        storeCard(tokens.get(0).toString());
                    } catch (JSONException e) {
                        ThrowableExtension.printStackTrace(e);
                        hideSpinner();
                        runOnUiThread(() -> saveCardButton.setEnabled(true));
                        ViewUtils.showApiErrorMessage();
                    }
                },
                response -> {
                    hideSpinner();
                    runOnUiThread(() -> saveCardButton.setEnabled(true));
                    ViewUtils.showApiErrorMessage(response);
                }
        );
    }

    private void storeCard(String token) {
        // Sends the raw card details, with formatting removed from the number; CVV and ZIP are
        // added only when the form showed them.
        PRestService.storeCard(
                new HashMap<String, String>() {{
                    put("accessToken", token);
                    put("cardNumber", CardType.deformat(cardNumberTextBox.getText().toString()));
                    put("customerId", AppData.getString("PARKER_ID"));
                    if (isCvvEnabled()) {
                        put("cvv", cvvTextBox.getText().toString());
                    }
                    put("expMonth", monthSpinner.getSelectedItem().toString());
                    put("expYear", yearSpinner.getSelectedItem().toString());
                    if (isZipEnabled()) {
                        put("zipCode", billingZipTextBox.getText().toString());
                    }
                }},
                successResponse -> {
                    try {
                        // Here data arrives as a string and is parsed separately, unlike the other
                        // responses, which read it directly as an object.
                        JSONObject data = new JSONObject(successResponse.getString("data"));
                        String cardHash = data.getString("cardhash");
                        String cardType = data.getString("cardtype");
                        saveCard(cardHash, cardType);
                    } catch (JSONException e) {
                        ThrowableExtension.printStackTrace(e);
                        hideSpinner();
                        runOnUiThread(() -> saveCardButton.setEnabled(true));
                        ViewUtils.showApiErrorMessage();
                    }
                },
                failureResponse -> {
                    hideSpinner();
                    runOnUiThread(() -> saveCardButton.setEnabled(true));
                    ViewUtils.showApiErrorMessage(failureResponse, Strings.get(R.string.pa_invalid_card_title), Strings.get(R.string.pa_invalid_card_error));
                },
                response -> {
                    hideSpinner();
                    runOnUiThread(() -> saveCardButton.setEnabled(true));
                    ViewUtils.showApiErrorMessage(response);
                }
        );
    }

    private void saveCard(String cardHash, String cardType) {
        // The deformatted number gives the BIN and tail: for 5500000000000004 the bin is 550000
        // and cardTail is 0004.
        String cardNumber = CardType.deformat(cardNumberTextBox.getText().toString());
        PRestService.saveCard(
                new HashMap<String, String>() {{
                    put("cardHash", cardHash);
                    put("cardName", cardNameField.getText().toString());
                    put("bin", cardNumber.substring(0, 6));
                    put("cardTail", cardNumber.substring(cardNumber.length() - 4));
                    put("cardType", cardType);
                    // Unlike storeCard, CVV and ZIP are always sent here, as empty strings when
                    // their fields were hidden.
                    put("cvv", cvvTextBox.getText().toString());
                    put("expMonth", monthSpinner.getSelectedItem().toString());
                    put("expYear", yearSpinner.getSelectedItem().toString());
                    // Multiple-card support is "1" unless the operator allows zone cash as the
                    // only payment method.
                    put("multipleCardSupport", operatorSettings.getWhitelabelZonecashOnlyPaymentMethod() != 1 ? "1" : "0");
                    put("resetPin", activityParams.getBoolean("isPinResetFlow", false) ? "1" : "0");
                    // useOnce and makeDefault come from the switches' isEnabled state, inverted
                    // for useOnce: enabled gives useOnce "0" and makeDefault "1".
                    put("useOnce", saveCardToggleSwitch.isEnabled() ? "0" : "1");
                    put("makeDefault", makeDefaultToggleSwitch.isEnabled() ? "1" : "0");
                    put("zipCode", billingZipTextBox.getText().toString());
                    if (isCardHolderNameEnabled()) {
                        put("cardHolderName", cardHolderNameField.getText().toString());
                    }
                    if (isCardHolderEmailEnabled()) {
                        put("cardHolderEmail", cardHolderEmailField.getText().toString());
                    }
                }},
                successResponse -> {
                    // The spinner is hidden first, so it is gone before any routing or parse error
                    // below.
                    hideSpinner();
                    try {
                        JSONObject data = successResponse.getJSONObject("data");
                        JSONArray cards = data.getJSONObject("paymentmethods").getJSONArray("cards");
                        // Picks out of the returned payment methods the card whose cardid equals
                        // the new card's id; if none matches, newCard keeps its previous value.
                        for (int i = 0; i < cards.length(); i++) {
                            if (cards.getJSONObject(i).getString("cardid").equals(data.getString("cardid"))) {
                                newCard = new PCard(cards.getJSONObject(i));
                            }
                        }

                        // RESULT_OK is set before routing, so a branch that just finishes still
                        // reports success; branches that set their own result override it.
                        setResult(Activity.RESULT_OK);
                        Session.setParkerHasSetCard(true);

                        // Only the first matching flag decides where the user goes, so zone cash
                        // signup and fast pass win over PIN reset, which wins over the redirect
                        // and funding-source flows.
                        if (activityParams.getBoolean("whitelabelsignupzonecash", false) || activityParams.getBoolean("fastPassFlow", false)) {
                            purchaseZoneCashOffer();
                        } else if (activityParams.getBoolean("isPinResetFlow", false)) {
                            ViewUtils.alert(this,
                                    Strings.get(R.string.success),
                                    Strings.get(R.string.pa_success_message),
                                    () -> Router.goFromRoot(CreatePinActivity.class, new HashMap<String, Object>() {{
                                        put("isPinResetFlow", true);
                                    }})
                            );
                        } else if (activityParams.getBoolean("missingCardOnFile", false)) {
                            openPaymentMethodActivity();
                        } else if (Session.getRedirectBackTo() != null && Session.getRedirectBackTo().equals("PaymentActivity")) {
                            // The redirect is cleared before it is used, so a later card save does
                            // not route back to the payment screen again.
                            Session.setRedirectBackTo(null);
                            openPaymentMethodActivity();
                        } else if (activityParams.getBoolean("newOfferCardFlow", false)) {
                            setWalletFundingSource();
                        } else if (activityParams.getBoolean("paymentFlow", false)) {
                            returnCard(newCard);
                        } else {
                            navigateBack();
                        }
                    } catch (JSONException e) {
                        ThrowableExtension.printStackTrace(e);
                        runOnUiThread(() -> saveCardButton.setEnabled(true));
                        ViewUtils.showApiErrorMessage();
                    }
                },
                failureResponse -> {
                    hideSpinner();
                    runOnUiThread(() -> saveCardButton.setEnabled(true));
                    try {
                        // Each known error code gets its own message; isNull is checked first so a
                        // missing errorcode falls through to the generic API message instead of
                        // throwing.
                        if (!failureResponse.isNull("errorcode") && failureResponse.getInt("errorcode") == PRestService.StatusCodes.INVALID_CARD) {
                            ViewUtils.alert(this, Strings.get(R.string.pa_invalid_card_title), Strings.get(R.string.pa_invalid_card_error));
                        } else if (!failureResponse.isNull("errorcode") && failureResponse.getInt("errorcode") == PRestService.StatusCodes.CANNOT_UPDATE_SESSION_ACTIVE) {
                            ViewUtils.alert(this, Strings.get(R.string.pa_invalid_card_title), Strings.get(R.string.pa_active_session_error));
                        } else if (!failureResponse.isNull("errorcode") && failureResponse.getInt("errorcode") == PRestService.StatusCodes.DECLINED) {
                            ViewUtils.alert(this, Strings.get(R.string.pa_invalid_card_title), Strings.get(R.string.pa_amex_error_message));
                        } else {
                            ViewUtils.showApiErrorMessage(failureResponse);
                        }
                    } catch (JSONException e) {
                        ThrowableExtension.printStackTrace(e);
                        ViewUtils.showApiErrorMessage();
                    }
                },
                response -> {
                    hideSpinner();
                    runOnUiThread(() -> saveCardButton.setEnabled(true));
                    ViewUtils.showApiErrorMessage(response);
                }
        );
    }

    private void purchaseZoneCashOffer() {
        // Buys the offer in offerid with the new card and the buy and recharge amounts from
        // activityParams; it depends on newCard having been set by the saveCard success.
        Utils.purchaseZoneCashOffer(
                activityParams.getString("offerid"),
                "1",
                newCard.getId(),
                activityParams.getString("buyamountincents"),
                activityParams.getString("rechargeamountincents"),
                response -> {
                    try {
                        JSONArray zoneCashAccounts = response.getJSONObject("data").getJSONObject("paymentmethods").getJSONArray("zonecash");
                        for (int i = 0; i < zoneCashAccounts.length(); i++) {
                            // The purchased account is found by offer id in the returned zone cash
                            // list; after the alert, signup marks the user logged in and enters a
                            // zone, while fast pass goes to FastPassActivity.
                            if (zoneCashAccounts.getJSONObject(i).getJSONObject("offer").getString("id").equals(activityParams.getString("offerid"))) {
                                Session.setWhitelabelZoneCashAccount(new PParkerZoneCash(zoneCashAccounts.getJSONObject(i)));
                                ViewUtils.alert(this,
                                        Strings.get(R.string.zcp_zone_cash_purchased_title),
                                        Strings.get(R.string.zcp_zone_cash_purchased_message, ViewUtils.getDollarsFromCents(activityParams.getString("buyamountincents"))),
                                        () -> {
                                            if (activityParams.getBoolean("whitelabelsignupzonecash", false)) {
                                                AppData.setBoolean("USER_IS_LOGGED_IN", true);
                                                Utils.goToZoneEntry();
                                            } else if (activityParams.getBoolean("fastPassFlow", false)) {
                                                Router.goFromRoot(FastPassActivity.class);
                                            }
                                        }
                                );
                                // Returning stops the loop at the first matching account; if none
                                // matches, nothing is shown and the screen stays open.
                                return;
                            }
                        }
                    } catch (JSONException e) {
                        ThrowableExtension.printStackTrace(e);
                        ViewUtils.showApiErrorMessage();
                    }
                }
        );
    }

    /**
     * Depends on zoneCashAccount being set and forwards fastPassFundingFlow under the fastPassFlow
     * key.
     */
    private void openZoneCashDetailActivity() {
        Intent intent = new Intent(this, ZoneCashDetailActivity.class);
        intent.putExtra("zoneCashAccountId", zoneCashAccount.getId());
        intent.putExtra("fastPassFlow", activityParams.getBoolean("fastPassFundingFlow", false));
        if (activityParams.getBoolean("skipZoneCashList", false)) {
            intent.putExtra("skipZoneCashList", true);
        }
        startActivity(intent);
        this.finish();
    }

    /**
     * Makes the new card the funding source of the passed-in zone cash account, using billing type
     * "1" and newCard's id.
     */
    private void setWalletFundingSource() {
        showSpinner(Strings.get(R.string.loading));

        PRestService.changeZoneCashFundingSource(
                new HashMap<String, String>() {{
                    put("zoneCashId", zoneCashAccount.getId());
                    put("billingTypeId", "1");
                    put("cardId", newCard.getId());
                }},
                response -> {
                    hideSpinner();
                    // Only in zone-cash-only mode is the account also stored in the session as the
                    // whitelabel account before moving to its detail screen.
                    if (operatorSettings.getWhitelabelZonecashOnlyPaymentMethod() == 1) {
                        Session.setWhitelabelZoneCashAccount(zoneCashAccount);
                    }
                    openZoneCashDetailActivity();
                },
                response -> {
                    hideSpinner();
                    ViewUtils.showApiErrorMessage(response);
                }
        );
    }

    /**
     * A declined transaction opens the payment method screen again with that flag; otherwise the
     * caller receives the PICK_CARD result. Both paths close this screen.
     */
    private void openPaymentMethodActivity() {
        if (activityParams.getBoolean("declinedCardTransaction", false)) {
            Intent intent = new Intent(this, PaymentMethodActivity.class);
            intent.putExtra("declinedCardTransaction", true);
            startActivity(intent);
        } else {
            setResult(SessionHelper.PICK_CARD, new Intent());
        }
        this.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for the scan request that actually carry a scan result are handled; a
        // cancelled scan leaves the form untouched.
        if (requestCode == SessionHelper.SCAN_CARD && data != null && data.hasExtra("io.card.payment.scanResult")) {
            CreditCard scanResult = data.getParcelableExtra("io.card.payment.scanResult");

            // This summary only feeds the log line below and is never shown to the user.
            String resultDisplayStr = "Card Number: " + scanResult.getRedactedCardNumber() + "\n";

            // Setting the formatted number also fires the text watcher, which detects the type
            // again and fills in the card name.
            cardNumberTextBox.setText(scanResult.getFormattedCardNumber());

            if (scanResult.isExpiryValid()) {
                resultDisplayStr += "Expiration Date: " + scanResult.expiryMonth + "/" + scanResult.expiryYear + "\n";
                // The scanned month and year are turned into spinner positions through the
                // adapters kept in the fields.
                monthSpinner.setSelection(monthsAdapter.getPosition(scanResult.expiryMonth));
                yearSpinner.setSelection(yearsAdapter.getPosition(scanResult.expiryYear));
            }

            if (scanResult.cvv != null) {
                resultDisplayStr += "CVV has " + scanResult.cvv.length() + " digits.\n";
            }

            if (scanResult.postalCode != null) {
                resultDisplayStr += "Postal Code: " + scanResult.postalCode + "\n";
                billingZipTextBox.setText(scanResult.postalCode);
            }

            // Replaces the name the text watcher just set with one built from the scanner's card
            // type name and last four digits.
            cardNameField.setText(Strings.getCardFriendlyName(scanResult.getCardType().name, scanResult.getLastFourDigitsOfCardNumber()));

            PLog.i("SCAN RESULT " + resultDisplayStr);
            PLog.i("CARD TYPE " + scanResult.getCardType());
        }
    }

    public void onPrivacyClick(View view) {
        Router.go(PrivacyActivity.class);
    }

    /**
     * Formats the number as it is typed and keeps the friendly name in step with it; only
     * afterTextChanged does any work.
     */
    private final TextWatcher onCardTextChangeListener = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // An empty field is skipped, and so is the nested call set off by setText below while
            // the guard is false.
            if (s.length() > 0 && textChangeGuard) {
                // The type is detected from the leading digits; once it is known, the field is
                // rewritten in that type's format.
                CardType cardType = CardType.fromBin(cardNumberTextBox.getText().toString());
                if (cardType.isValid()) {
                    textChangeGuard = false;
                    cardNumberTextBox.setText(cardType.format());
                    textChangeGuard = true;
                    // Rewriting the text moves the cursor, so it is put back at the end of the
                    // formatted number.
                    cardNumberTextBox.setSelection(cardType.format().length());
                }

                // A full valid number gives a name from its type and last four digits; anything
                // else clears the name field.
                cardType = CardType.fromNumber(cardNumberTextBox.getText().toString());
                if (cardType.isValid()) {
                    cardNameField.setText(Strings.getCardFriendlyName(cardType.getType(), cardType.getCardNumber().substring(cardType.getCardNumber().length() - 4)));
                } else {
                    cardNameField.getText().clear();
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
    };

    /**
     * An attached zone cash offer decides which card types are accepted, and the operator settings
     * only when there is none; the same choice governs every helper below.
     */
    private String[] getAcceptedCardTypes() {
        return zoneCashAccount != null ? zoneCashAccount.getOfferAcceptedCardTypes() : operatorSettings.getAcceptedCardTypes();
    }

    /**
     * ZIP is shown and required when the offer enables it, or without an offer when the operator
     * setting equals 1.
     */
    private boolean isZipEnabled() {
        return zoneCashAccount != null ? zoneCashAccount.isOfferZipEnabled() : operatorSettings.isZipEnabled() == 1;
    }

    private boolean isCvvEnabled() {
        return zoneCashAccount != null ? zoneCashAccount.isOfferCvvEnabled() : operatorSettings.getCvvEnabled() == 1;
    }

    private boolean isSaveCardEnabled() {
        return zoneCashAccount != null ? zoneCashAccount.isOfferSaveCardEnabled() : operatorSettings.getSaveCardEnabled() == 1;
    }

    private boolean isCardNameEnabled() {
        // Inverted on the operator side: the friendly name field is shown unless the disable
        // setting equals 1.
        return zoneCashAccount != null ? zoneCashAccount.isOfferCardNameEnabled() : operatorSettings.getWhitelabelDisableCardFriendlyName() != 1;
    }

    private boolean isCardScanEnabled() {
        return zoneCashAccount != null ? zoneCashAccount.isOfferCardScaneEnabled() : operatorSettings.getCardScanEnabled() == 1;
    }

    private boolean isCardHolderNameEnabled() {
        return zoneCashAccount != null ? zoneCashAccount.isOfferCardHolderNameEnabled() : operatorSettings.isCardHolderNameEnabled() == 1;
    }

    private boolean isCardHolderEmailEnabled() {
        return zoneCashAccount != null ? zoneCashAccount.isOfferCardHolderEmailEnabled() : operatorSettings.isCardHolderEmailEnabled() == 1;
    }
}
