/*
 * Holds one stored payment card as seven string fields, built from a server JSON object or
 * restored from a Parcel, and maps the card type to a drawable. The Parcel form is a single
 * seven-element string array, so writeToParcel and the Parcel constructor must keep the same field
 * order.
 */
package com.veldavik.mobile.utils;

import android.os.Parcel;
import android.os.Parcelable;

import com.veldavik.mobile.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PCard implements Parcelable {

    private String id;
    private String expMonth;
    private String expYear;
    private String cardTail;
    private String cardType;
    private String cardName;
    private String cardRank;

    /**
     * Parcelable requires this static CREATOR to rebuild cards passed between components.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public PCard createFromParcel(Parcel source) {
            return new PCard(source);
        }

        @Override
        public PCard[] newArray(int size) {
            return new PCard[size];
        }
    };

    private PCard(Parcel p) {
        this.id = "";
        this.expMonth = "";
        this.expYear = "";
        this.cardTail = "";
        this.cardType = "";
        this.cardName = "";
        this.cardRank = "";

        // The array must have seven slots to match the seven strings written in writeToParcel;
        // readStringArray fills it in place, and the indexes below follow the write order.
        String[] data = new String[7];
        p.readStringArray(data);
        this.id = data[0];
        this.expMonth = data[1];
        this.expYear = data[2];
        this.cardTail = data[3];
        this.cardType = data[4];
        this.cardName = data[5];
        this.cardRank = data[6];

    }

    public PCard(JSONObject jsonObj) throws JSONException {
        this.id = "";
        this.expMonth = "";
        this.expYear = "";
        this.cardTail = "";
        this.cardType = "";
        this.cardName = "";
        this.cardRank = "";
        // A null object yields a card with all fields empty; any missing key makes getString
        // throw, so no partial card is returned.
        if (jsonObj != null) {
            this.id = jsonObj.getString("cardid");
            this.expMonth = jsonObj.getString("expmonth");
            this.expYear = jsonObj.getString("expyear");
            this.cardTail = jsonObj.getString("tail");
            this.cardType = jsonObj.getString("cardtype");
            this.cardName = jsonObj.getString("name");
            this.cardRank = jsonObj.getString("rank");
        }
    }

    public String getId() {
        return id;
    }

    public String getExpMonth() {
        return expMonth;
    }

    public String getExpYear() {
        return expYear;
    }


    public String getCardTail() {
        return cardTail;
    }

    public String getCardType() {
        return cardType;
    }

    public String getCardName() {
        return cardName;
    }

    public String getCardRank() {
        return cardRank;
    }


    /**
     * Only a rank of exactly "1" marks the default card, e.g. "2" or "01" does not.
     */
    public boolean isDefault() {
        if (cardRank.equals("1")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Gets image resource of card type, Discover, Visa, Mastercard, AmericanExpress
     *
     * @param card credit card
     * @return image resource of card type
     */

    public static int getResourceForCardType(PCard card) {

        // Falls back to the no-card image for a null card, a null type or any unmatched type;
        // matching ignores case, so "VISA" maps to card_visa, but "American Express" with a space
        // does not match.
        int imgRes = R.drawable.nocard;

        if (card != null && card.getCardType() != null) {

            if (card.getCardType().equalsIgnoreCase("Visa")) {

                imgRes = R.drawable.card_visa;

            } else if (card.getCardType().equalsIgnoreCase("Discover")) {

                imgRes = R.drawable.card_discover;

            } else if (card.getCardType().equalsIgnoreCase("Mastercard")) {

                imgRes = R.drawable.card_mastercard;

            } else if (card.getCardType().equalsIgnoreCase("AmericanExpress")) {

                imgRes = R.drawable.card_amex;
            }
        }

        return imgRes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order defines the Parcel layout that the Parcel constructor reads back by index.
        dest.writeStringArray(new String[]{
                this.id,
                this.expMonth,
                this.expYear,
                this.cardTail,
                this.cardType,
                this.cardName,
                this.cardRank});
    }


}
