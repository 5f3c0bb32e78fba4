/*
 * Wraps one zone-cash JSON object, copying top-level keys and keys of its nested "offer" object
 * into typed fields while keeping the original object. The constructor dereferences "offer", the
 * top-level "formatted" object and the offer's own "formatted" object directly, so all three must
 * be objects. Most other keys are optional: missing strings become "", and missing numbers and
 * flags become 0 or false. setAutoRefill and setRefillAmtInCents update the field and also write
 * into the retained JSON, so toString returns the edited document. No other setter touches the
 * JSON.
 */
package com.veldavik.mobile.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PParkerZoneCash
{

    /**
     * Held by reference, not copied, so the setters' put calls also change the JSONObject the
     * caller passed in.
     */
    private final JSONObject zoneCashData;
    private final String id;
    private PCard offerCard;
    private String paypalId;
    private String balanceInCents;
    private boolean autoRefill;
    private int refillAmtInCents;
    private String description;
    private JSONObject offerData;
    private String offerId;
    private String name;
    private int rechargeThreshold;
    private int maxBuyable;
    private String minAmtInCents;
    private String maxAmtInCents;
    private String incrementAmtInCents;
    private int offertTypeId;
    private boolean forcedAutoRecharge;
    private boolean upgrade;
    private String[] offerAcceptedCardTypes;
    private boolean offerZipEnabled;
    private boolean offerCvvEnabled;
    private boolean offerSaveCardEnabled;
    private boolean offerCardNameEnabled;
    private boolean offerCardHolderNameEnabled;
    private boolean offerCardHolderEmailEnabled;
    private boolean offerCardScaneEnabled;
    private boolean offerWalletFundingCCEnabled;
    private boolean offerWalletFundingPaypalEnabled;
    private int buyAmountInCents;
    private JSONObject zoneCashFormatted;
    private String balanceFormatted;
    private String refillAmountFormatted;
    private String zoneCashId;
    private JSONObject offerFormatted;
    private String rechargeThresholdFormatted;
    private String buyAmountFormatted;
    private JSONArray offerOptions;
    private boolean manuageRechargeEnabled;


    public PParkerZoneCash(final JSONObject jsonParkerZone) throws JSONException
    {
        zoneCashData = jsonParkerZone;
        id = zoneCashData.optString("id");
        // isNull is true for both a missing key and a JSON null; in either case there is no card.
        offerCard = !zoneCashData.isNull("card") ? new PCard(zoneCashData.optJSONObject("card")) : null;
        paypalId = zoneCashData.optString("parkerpaypal_id");
        balanceInCents = zoneCashData.optString("balanceincents");
        autoRefill = zoneCashData.optBoolean("autorefill");
        refillAmtInCents = zoneCashData.optInt("refillamountincents");
        description = zoneCashData.optString("offer_description");
        offerData = zoneCashData.optJSONObject("offer");
        offerId = offerData.optString("id"); 
        name = offerData.optString("name");
        // A missing threshold becomes 0 through the explicit default.
        rechargeThreshold = offerData.optInt("rechargethresholdincents", 0);
        maxBuyable = offerData.optInt("max_buyable");
        minAmtInCents = offerData.optString("minamountincents");
        maxAmtInCents = offerData.optString("maxamountincents");
        incrementAmtInCents = offerData.optString("incrementamountincents");
        offertTypeId = offerData.optInt("offertype_id");
        forcedAutoRecharge = offerData.optBoolean("forcedautorecharge");
        upgrade = offerData.optBoolean("upgrade");
        // Comma split. For example, "visa,amex" gives ["visa","amex"], while a missing key gives
        // optString "" and therefore a one-element array holding "", never an empty array.
        offerAcceptedCardTypes = offerData.optString("acceptedcardtypes").split(",");
        // These flags are true only when the value is exactly 1. A missing key reads as 0, which
        // means false.
        offerZipEnabled = offerData.optInt("mobilepay_zipenabled") == 1;
        offerCvvEnabled = offerData.optInt("mobilepay_cvvenabled") == 1;
        offerSaveCardEnabled = offerData.optInt("mobilepay_savecard") == 1;
        // Inverted test: the flag stays true unless the disable key is exactly 1, so a missing key
        // leaves card names enabled.
        offerCardNameEnabled = offerData.optInt("whitelabel_disable_card_friendly_name") != 1;
        offerCardHolderNameEnabled = offerData.optInt("whitelabel_cardholder_name_enabled") == 1;
        offerCardHolderEmailEnabled = offerData.optInt("whitelabel_cardholder_email_enabled") == 1;
        offerCardScaneEnabled = offerData.optInt("card_scan_enabled") == 1;
        offerWalletFundingCCEnabled = offerData.optInt("walletfundingccenabled") == 1;
        offerWalletFundingPaypalEnabled = offerData.optInt("walletfundingpaypalenabled") == 1;
        buyAmountInCents = offerData.optInt("buyamountincents");
        zoneCashFormatted = zoneCashData.optJSONObject("formatted");
        balanceFormatted = zoneCashFormatted.optString("balance");
        refillAmountFormatted = zoneCashFormatted.optString("refillamount");
        zoneCashId = zoneCashData.optString("zonecash_id");
        offerFormatted = offerData.optJSONObject("formatted");
        rechargeThresholdFormatted = offerFormatted.optString("rechargethreshold");
        buyAmountFormatted = offerFormatted.optString("buyamount");
        // May be null when the offer's formatted object has no offeroptions array.
        offerOptions = offerFormatted.optJSONArray("offeroptions");

        // Defaults to false when absent; getters reach it through isManualRecharge.
        manuageRechargeEnabled = zoneCashData.optBoolean("manualrechargeenabled");
    }

    public String toString()
    {
        return zoneCashData.toString();
    }

    /**
     * The top level stores a JSON boolean while the offer stores 1 or 0, so each copy keeps its
     * own encoding. A null argument throws while unboxing, before any assignment, and that is
     * caught below, so nothing changes.
     */
    public void setAutoRefill(Boolean isEnabled)
    {
        try
        {
            autoRefill = isEnabled;
            zoneCashData.put("autorefill", autoRefill);
            if(isEnabled)
            {
                offerData.put("autorefill", 1);
            }
            else
            {
                offerData.put("autorefill", 0);
            }
        }
        catch(Exception ex)
        {
            // Exceptions are printed and swallowed, so the caller gets no sign that an update
            // failed partway.
            ex.printStackTrace();
        }
    }

    /**
     * The field is updated first. The same amount is then written to the top level and mirrored
     * into the offer object, so toString carries it.
     */
    public void setRefillAmtInCents(int refillAmount)
    {
        try
        {
            refillAmtInCents = refillAmount;
            zoneCashData.put("refillamountincents", refillAmount);
            offerData.put("refillamountincents", refillAmount);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public String getPaypalId()
    {
        // Returns an id only when it is all digits and not exactly "0". For example, "" gives
        // null, "abc" gives null, "0" gives null, "42" gives "42" and "007" gives "007".
        return (paypalId.isEmpty() || !paypalId.matches("[0-9]+") || paypalId.equals("0")) ? null : paypalId;
    }

    public String getMinAmtInCents()
    {
        return minAmtInCents;
    }

    public String getMaxAmtInCents()
    {
        return maxAmtInCents;
    }

    public String getIncrementAmtInCents()
    {
        return incrementAmtInCents;
    }

    public String getOfferId()
    {
        return offerId;
    }
    public String getZoneCashId()
    {
        return zoneCashId;
    }

    public int getOffertTypeId()
    {
        return offertTypeId;
    }
    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public String getBalanceInCents()
    {
        return balanceInCents;
    }

    /**
     * Autoboxed from the primitive field, so never null.
     */
    public Boolean getAutoRefill()
    {
        return autoRefill;
    }

    public int getRechargeThreshold()
    {
        return rechargeThreshold;
    }

    public String getDescription()
    {
        return description;
    }

    public boolean isForcedAutoRecharge()
    {
        return forcedAutoRecharge;
    }

    public boolean isUpgrade()
    {
        return upgrade;
    }

    public int getRefillAmtInCents()
    {
        return refillAmtInCents;
    }
    public int getBuyAmountInCents()
    {
        return buyAmountInCents;
    }
    public boolean isManualRecharge() { return manuageRechargeEnabled; }
    public PCard getOfferCard()
    {
        return offerCard;
    }
    public int getMaxBuyable() { return maxBuyable; }
    /**
     * Returns the internal array itself, not a copy.
     */
    public String[] getOfferAcceptedCardTypes() {
        return offerAcceptedCardTypes;
    }
    public boolean isOfferZipEnabled() {
        return offerZipEnabled;
    }
    public boolean isOfferCvvEnabled() {
        return offerCvvEnabled;
    }
    public boolean isOfferSaveCardEnabled() {
        return offerSaveCardEnabled;
    }
    public boolean isOfferCardNameEnabled() {
        return offerCardNameEnabled;
    }
    public boolean isOfferCardHolderNameEnabled() {
        return offerCardHolderNameEnabled;
    }
    public boolean isOfferCardHolderEmailEnabled() {
        return offerCardHolderEmailEnabled;
    }
    public boolean isOfferCardScaneEnabled() {
        return offerCardScaneEnabled;
    }
    public boolean isOfferWalletFundingCCEnabled() {
        return offerWalletFundingCCEnabled;
    }
    public boolean isOfferWalletFundingPaypalEnabled() {
        return offerWalletFundingPaypalEnabled;
    }
    public String getFormattedBalance() { return balanceFormatted; }
    public String getFormattedRefillAmount() { return refillAmountFormatted; }
    public String getFormattedRechargeThreshold() { return rechargeThresholdFormatted; }
    public String getFormattedBuyAmount() { return buyAmountFormatted; }
    /**
     * Returns null when the offer's formatted object has no offeroptions.
     */
    public JSONArray getOfferOptions() { return offerOptions;}
}
