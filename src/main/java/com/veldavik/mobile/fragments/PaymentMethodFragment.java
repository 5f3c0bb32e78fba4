/*
 * Shows the payment choices for a purchase. onCreateView inflates the layout and caches its
 * buttons and texts, and showPaymentMethods uses those fields, so it must run after the view
 * exists. When the operator settings report exactly one valid method, the matching button's click
 * is triggered instead of listing anything. Otherwise each eligible button and its description are
 * made visible. Inside zcPurchaseFlow or zcFundingSourceFlow, card and PayPal follow the
 * wallet-funding flags; outside both flows, each method follows its operator setting being 1.
 */
package com.veldavik.mobile.fragments;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.utils.POperatorSettings;
import com.veldavik.mobile.utils.Strings;

public class PaymentMethodFragment extends Fragment {
    private Button zoneCashButton;
    private Button familyAccountsButton;
    private Button ccButton;
    private ImageButton paypalButton;
    private Button validationButton;
    private TextView zoneCashDescriptionText;
    private TextView familyPaymentMessage;
    private TextView ccDescriptionText;
    private TextView paypalDescriptionText;
    private TextView validationDescriptionText;
    private TextView zoneCashAsteriskText;
    private TextView ccAsteriskText;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_payment_method, container, false);
        zoneCashButton = (Button) view.findViewById(R.id.zoneCashButton);
        familyAccountsButton = (Button) view.findViewById(R.id.faButton);
        ccButton = (Button) view.findViewById(R.id.ccButton);
        paypalButton = (ImageButton) view.findViewById(R.id.paypalButton);
        validationButton = (Button) view.findViewById(R.id.validationButton);
        zoneCashDescriptionText = (TextView) view.findViewById(R.id.zoneCashDescriptionText);
        familyPaymentMessage = (TextView) view.findViewById(R.id.familyDescriptionText);
        ccDescriptionText = (TextView) view.findViewById(R.id.ccDescriptionText);
        paypalDescriptionText = (TextView) view.findViewById(R.id.paypalDescriptionText);
        validationDescriptionText = (TextView) view.findViewById(R.id.validationDescriptionText);
        zoneCashAsteriskText = (TextView) view.findViewById(R.id.zoneCashAsteriskText);
        ccAsteriskText = (TextView) view.findViewById(R.id.ccAsteriskText);
        return view;
    }
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    public void showPaymentMethods(POperatorSettings operatorSettings,
    		boolean zcPurchaseFlow, boolean zcFundingSourceFlow, boolean walletFundingCCEnabled,
            boolean walletFundingPaypalEnabled, int numOfZoneCashOffers, int familiesSize) {
        // The branches are checked in the order zone cash, card, PayPal, validation, and only the
        // first match is clicked. Family accounts have no branch in this chain.
        if (operatorSettings.isOnlyOneValidPaymentMethod(numOfZoneCashOffers, zcPurchaseFlow, zcFundingSourceFlow, walletFundingCCEnabled, walletFundingPaypalEnabled)) {
            if (!zcPurchaseFlow && !zcFundingSourceFlow && operatorSettings.getZonecashEnabled() == 1 && numOfZoneCashOffers > 0) {
                zoneCashButton.callOnClick();
            } else if ((!zcPurchaseFlow && !zcFundingSourceFlow && operatorSettings.getCardBillingEnabled() == 1) ||
                    ((zcPurchaseFlow || zcFundingSourceFlow) && walletFundingCCEnabled)) {
                ccButton.callOnClick();
            } else if (!zcPurchaseFlow && !zcFundingSourceFlow && operatorSettings.getPaypalEnabled() == 1) {
                paypalButton.callOnClick();
            } else if (!zcPurchaseFlow && !zcFundingSourceFlow && operatorSettings.getValidationBillingEnabled() == 1) {
                validationButton.callOnClick();
            }
        } else {
            // This method only ever sets views to VISIBLE, so anything shown by an earlier call
            // stays shown. Zone cash also needs at least one offer, so zero offers hide it even
            // when the setting is 1.
            if ((!zcPurchaseFlow && !zcFundingSourceFlow) && operatorSettings.getZonecashEnabled() == 1 && numOfZoneCashOffers > 0) {
                zoneCashButton.setVisibility(View.VISIBLE);
                zoneCashDescriptionText.setVisibility(View.VISIBLE);
                // The asterisk note appears only when its string resource is non-blank after
                // trimming.
                if (!Strings.get(R.string.pma_zonecash_asterisk_text).trim().isEmpty()) {
                    zoneCashAsteriskText.setVisibility(View.VISIBLE);
                }
            }
            // Family accounts need at least one family and appear only outside both flows.
            if (operatorSettings.getFamilyAccountEnabled() == 1 && familiesSize > 0 && !zcPurchaseFlow && !zcFundingSourceFlow) {
                familyAccountsButton.setVisibility(View.VISIBLE);
                familyPaymentMessage.setVisibility(View.VISIBLE);
            }
            // For example, with zcFundingSourceFlow true and walletFundingCCEnabled true, the card
            // option shows whatever getCardBillingEnabled returns.
            if ((!zcPurchaseFlow && !zcFundingSourceFlow && operatorSettings.getCardBillingEnabled() == 1) ||
                    ((zcPurchaseFlow || zcFundingSourceFlow) && walletFundingCCEnabled)) {
                ccButton.setVisibility(View.VISIBLE);
                ccDescriptionText.setVisibility(View.VISIBLE);
                if (!Strings.get(R.string.pma_credit_asterisk_text).trim().isEmpty()) {
                    ccAsteriskText.setVisibility(View.VISIBLE);
                }
            }
            if ((!zcPurchaseFlow && !zcFundingSourceFlow && operatorSettings.getPaypalEnabled() == 1) ||
                    ((zcPurchaseFlow || zcFundingSourceFlow) && walletFundingPaypalEnabled)) {
                paypalButton.setVisibility(View.VISIBLE);
                paypalDescriptionText.setVisibility(View.VISIBLE);
            }
            // Validation billing is never offered inside either flow.
            if (!zcPurchaseFlow && !zcFundingSourceFlow && operatorSettings.getValidationBillingEnabled() == 1) {
                validationButton.setVisibility(View.VISIBLE);
                validationDescriptionText.setVisibility(View.VISIBLE);
            }
        }
    }

}
