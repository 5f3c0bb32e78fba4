package com.veldavik.mobile.utils;

import org.json.JSONArray;

import java.util.List;

/**
 * Holds the additional info items to ask for on the next AdditionalInfoActivity, and the answers
 * that are sent only when the session starts (additionalinforesponses).
 */
public class AdditionalInfoItemController {

    private static final AdditionalInfoItemController instance = new AdditionalInfoItemController();

    /**
     * Null until items are set, and again after reset.
     */
    private List<AdditionalInfoItem> additionalInfoItems;

    /**
     * Never null; empty when there are no pending answers.
     */
    private JSONArray responseArray = new JSONArray();

    private AdditionalInfoItemController() {
    }

    public static AdditionalInfoItemController getInstance() {
        return instance;
    }

    public List<AdditionalInfoItem> getAdditionalInfoItems() {
        return additionalInfoItems;
    }

    public void setAdditionalInfoItems(List<AdditionalInfoItem> additionalInfoItems) {
        this.additionalInfoItems = additionalInfoItems;
    }

    public JSONArray getResponseArray() {
        return responseArray;
    }

    public void setResponseArray(JSONArray responseArray) {
        this.responseArray = responseArray != null ? responseArray : new JSONArray();
    }

    public void reset() {
        additionalInfoItems = null;
        responseArray = new JSONArray();
    }
}
