/*
 * Turns an array of label/value confirmation items into display text with one "label value" line
 * per item. It can also append a pending session's additional-info items to such an array first,
 * taking each value from the matching response or from the item's placeholder.
 */
package com.veldavik.mobile.utils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PConfirmationItem {

    private String label;
    private String value;

    /**
     * For example, [{"namelabel":"Zone","namevalue":"12"},{"namelabel":"Plate","namevalue":"AB1"}]
     * gives "Zone 12\nPlate AB1". A missing key becomes the text "null", e.g. "Zone null"; a null
     * or empty array gives "".
     */
    public static String messageBuilder(JSONArray confirmationitems) {

        String message = "";

        if (confirmationitems != null && confirmationitems.length() > 0) {
            for (int i = 0; i < confirmationitems.length(); i++) {
                // Entries that are not objects are skipped without a newline, so if the last entry
                // is not an object the text ends with "\n".
                JSONObject jsonConfItem = confirmationitems.optJSONObject(i);
                if (jsonConfItem != null) {

                    PConfirmationItem confItem = null;
                    try {

                        confItem = new PConfirmationItem(jsonConfItem);

                    } catch (JSONException ex) {

                        ex.printStackTrace();
                    }

                    if (confItem != null) {

                        message += confItem.getLabel() + " " + confItem.getValue();
                    }

                    // The newline is added even when the item failed to parse, so a bad entry
                    // leaves an empty line.
                    if (i + 1 != confirmationitems.length()) {

                        message += "\n";
                    }
                }
            }
        }
        return message;
    }

    /**
     * Missing keys become null instead of throwing.
     */
    public PConfirmationItem(JSONObject data) throws JSONException {
        this.label = data.has("namelabel") ? data.getString("namelabel") : null;
        this.value = data.has("namevalue") ? data.getString("namevalue") : null;
    }

    public String getLabel() {
        return this.label;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Adds additional info items from the pending session to the given array.
     *
     * @param confirmationItems confirmation items to be merged with items from AdditionalInfoItemController
     * @return confirmationItems with keys merged from a pending session
     */
    static JSONArray mergePendingSessionAdditionalInfo(JSONArray confirmationItems) {

        // Appends into and returns the same array that was passed in. An item with a non-empty
        // response gets that response as its value; otherwise an item with a non-blank placeholder
        // gets the placeholder; any other item is left out.
        try {

            for (AdditionalInfoItem additionalInfoItem : AdditionalInfoItemController.getInstance().getAdditionalInfoItems()) {

                JSONObject confirmationItem = new JSONObject();

                confirmationItem.put("namelabel", additionalInfoItem.getDisplayLabel());

                List<JSONObject> responses =
                        JSONUtils.jsonArrayToList(AdditionalInfoItemController.getInstance().getResponseArray());

                for (JSONObject response : responses) {

                    // Responses are matched by id; if several share an id, the last non-empty one
                    // overwrites the earlier ones.
                    if (additionalInfoItem.getId().equals(response.optString("id"))) {

                        String itemResponse;

                        // isNull is true both for a missing response key and for a JSON null, and
                        // either gives a null value.
                        if (!response.isNull("response")) {

                            itemResponse = response.getString("response");

                        } else {

                            itemResponse = null;
                        }

                        if (itemResponse != null && !"".equals(itemResponse)) {

                            confirmationItem.put("namevalue", itemResponse);
                        }
                    }
                }

                if (!confirmationItem.isNull("namevalue")) {

                    confirmationItems.put(confirmationItem);

                } else if (additionalInfoItem.getValuePlaceholder() != null &&
                        !"".equals(additionalInfoItem.getValuePlaceholder().trim())) {

                    // Blankness is tested on the trimmed placeholder, but the untrimmed
                    // placeholder is stored.
                    confirmationItem.put("namevalue", additionalInfoItem.getValuePlaceholder());
                    confirmationItems.put(confirmationItem);
                }
            }

        } catch (JSONException ex) {

            // do nothing
        }

        // After a JSON error, items appended before it stay in the array and the loop ends early.
        return confirmationItems;
    }

}
