package com.veldavik.mobile.utils;

import android.content.Context;
import android.widget.Spinner;

import com.veldavik.mobile.R;
import com.veldavik.mobile.classes.CustomSpinnerItem;
import com.veldavik.mobile.i18n.PPEditText;
import com.veldavik.mobile.i18n.PPInputField;
import com.veldavik.mobile.i18n.SpinnerInputField;
import com.veldavik.mobile.i18n.TextInputField;
import com.veldavik.mobile.i18n.ToggleSetting;
import com.veldavik.mobile.i18n.ToggleSwitch;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Houses information for an item of additional info and methods associated with validating and
 * formatting responses.
 */

public class AdditionalInfoItem {
    private String id;
    private String label;
    private String displayLabel;
    private String clientText;
    private String fieldPlaceholder;
    private String valuePlaceholder;
    private int type;
    private int responseType;
    private final List<AdditionalInfoItemListOption> listOptions = new ArrayList<>();
    private String validationRegex;
    private boolean required;
    private boolean displayDuringRegistration;
    private boolean promptResponseBeforeSessionEnd;
    private String previousResponse;
    private int sortIndex;

    private PPInputField inputField;

    /**
     * Class cannot be constructed without include JSONObject.
     */
    public AdditionalInfoItem(JSONObject itemJSON) {
        id = itemJSON.optString(AdditionalInfoItem.JSONKeys.ID);
        label = itemJSON.optString(AdditionalInfoItem.JSONKeys.LABEL);
        displayLabel = itemJSON.optString(AdditionalInfoItem.JSONKeys.DISPLAY_LABEL);
        clientText = itemJSON.optString(AdditionalInfoItem.JSONKeys.CLIENT_TEXT);
        // isNull is true for an absent key or a JSON null, so those become Java null instead of a
        // text value.
        fieldPlaceholder = itemJSON.isNull(AdditionalInfoItem.JSONKeys.FIELD_PLACEHOLDER) ? null : itemJSON.optString(AdditionalInfoItem.JSONKeys.FIELD_PLACEHOLDER);
        valuePlaceholder = itemJSON.isNull(AdditionalInfoItem.JSONKeys.VALUE_PLACEHOLDER) ? null : itemJSON.optString(AdditionalInfoItem.JSONKeys.VALUE_PLACEHOLDER);
        // optInt gives 0 when the key is missing. 0 matches no ResponseType, so no input field is
        // built and getResponse returns null.
        type = itemJSON.optInt(AdditionalInfoItem.JSONKeys.ADDITIONAL_INFO_ITEM_TYPE_ID);
        responseType = itemJSON.optInt(AdditionalInfoItem.JSONKeys.ADDITIONAL_INFO_RESPONSE_TYPE_ID);

        JSONArray listOptionsJSON = itemJSON.optJSONArray(AdditionalInfoItem.JSONKeys.LIST_OPTIONS);
        if (listOptionsJSON != null) {
            try {
                // A JSONException stops the loop, keeping only the options added before it.
                for (JSONObject listOption : JSONUtils.jsonArrayToList(listOptionsJSON)) {
                    listOptions.add(new AdditionalInfoItemListOption(listOption));
                }
            } catch (JSONException ignored) {
                // This means there are no list options.
            }
        }

        validationRegex = itemJSON.isNull(AdditionalInfoItem.JSONKeys.VALIDATION_REGEX) ? null : itemJSON.optString(AdditionalInfoItem.JSONKeys.VALIDATION_REGEX);
        // Only the string "1" counts as true. A JSON true reads as "true" and gives false, while a
        // number 1 reads as "1" and gives true.
        required = "1".equals(itemJSON.optString(AdditionalInfoItem.JSONKeys.REQUIRED));
        displayDuringRegistration = "1".equals(itemJSON.optString(AdditionalInfoItem.JSONKeys.DISPLAY_DURING_REGISTRATION));
        promptResponseBeforeSessionEnd = "1".equals(itemJSON.optString(AdditionalInfoItem.JSONKeys.PROMPT_RESPONSE_BEFORE_SESSION_END));
        previousResponse = itemJSON.isNull(AdditionalInfoItem.JSONKeys.PREVIOUS_RESPONSE) ? null : itemJSON.optString(AdditionalInfoItem.JSONKeys.PREVIOUS_RESPONSE);
        sortIndex = itemJSON.optInt(AdditionalInfoItem.JSONKeys.SORT_INDEX);
    }

    /**
     * Return field ID.
     *
     * @return String field ID.
     */
    public String getId() {
        return id;
    }

    /**
     * Return field label.
     *
     * @return String field label.
     */
    public String getLabel() {
        return label;
    }

    /**
     * Return displayLabel.
     *
     * @return String displayLabel.
     */
    String getDisplayLabel() {
        return displayLabel;
    }

    /**
     * Return valuePlaceholder.
     *
     * @return String valuePlaceholder.
     */
    String getValuePlaceholder() {
        return valuePlaceholder;
    }

    /**
     * Return type of additional info item.
     *
     * @return int type
     */
    public int getType() {
        return type;
    }

    /**
     * Return whether or not field should be displayed during registration process.
     *
     * @return boolean displayDuringRegistration
     */
    public boolean isDisplayedDuringRegistration() {
        return displayDuringRegistration;
    }

    /**
     * Return whether or not user should be prompted to respond before ending their session.
     *
     * @return boolean promptResponseBeforeSessionEnd
     */
    public boolean shouldPromptResponseBeforeSessionEnd() {
        return promptResponseBeforeSessionEnd;
    }

    /**
     * Returns the response to this item of additional info.
     *
     * @return String response if there is a response or null if there is not
     */
    public String getResponse() {
        // Always null until buildInputField has run.
        if (inputField == null) {
            return null;
        }

        switch (responseType) {
            case ResponseType.TEXT:
                // Whitespace-only text counts as no response.
                String textInput = ((PPEditText) inputField.getField()).getText().toString().trim();
                return textInput.length() > 0 ? textInput : null;
            case ResponseType.LIST:
                CustomSpinnerItem<String, String> selectedItem = (CustomSpinnerItem<String, String>) ((Spinner) inputField.getField()).getSelectedItem();
                // The prompt entry at index 0 has a null value, so leaving "Select" chosen gives
                // null.
                return selectedItem.getValue();
            case ResponseType.TOGGLE:
                // Toggle state is carried by isEnabled, matching how buildToggleInputField sets
                // it.
                return ((ToggleSwitch) inputField.getField()).isEnabled() ? "1" : "0";
            default:
                return null;
        }
    }

    /**
     * Returns the response to this item of additional info in a JSONObject.
     *
     * @return JSONObject response if there is a response or null if there is not
     */
    public JSONObject getResponseItem() {
        String response = getResponse();
        // Blank or unchanged answers give no item, so only new or edited responses are returned.
        if (response == null || response.equals(previousResponse)) {
            return null;
        }
        try {
            JSONObject item = new JSONObject();
            item.put(AdditionalInfoItem.JSONKeys.ID, id);
            item.put(AdditionalInfoItem.JSONKeys.RESPONSE, response);
            return item;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Validates field based on required status and validation regex.
     *
     * @return boolean valid
     */
    public boolean validateInput() {
        String response = getResponse();
        switch (responseType) {
            case ResponseType.TEXT:
                // A required text field fails when left blank or whitespace-only.
                if (required && response == null) {
                    return false;
                }

                if (response != null && validationRegex != null && validationRegex.length() > 0) {
                    try {
                        // find() passes when any part of the response matches. For example, "\\d+"
                        // accepts "ab1" unless the pattern is anchored.
                        return Pattern.compile(validationRegex).matcher(response).find();
                    } catch (PatternSyntaxException e) {
                        // A pattern that fails to compile is not enforced, and the input is
                        // accepted.
                        e.printStackTrace();
                    }
                }
                return true;
            case ResponseType.LIST:
                // Required lists fail while the null-valued prompt is selected.
                return !required || response != null;
            case ResponseType.TOGGLE:
                return true;
            default:
                // An unknown response type is always invalid.
                return false;
        }
    }

    /**
     * Return the sort ID for the item.
     *
     * @return int sortIndex
     */
    public int getSortIndex() {
        return sortIndex;
    }

    /**
     * Gets the input field created for this item of additional info.
     *
     * @return PPInputField inputField
     */
    public PPInputField getInputField() {
        return inputField;
    }

    /**
     * Creates the input field to display for this item of additional info based on the responseType.
     *
     * @param context Context in which this input field is being built
     */
    public void buildInputField(Context context) {
        inputField = buildInputField(context, this);
    }

    /**
     * Proxies builder call based on the item's responseType.
     *
     * @param context Context in which this input field is being built
     * @param item AdditionalInfoItem drawing values for the input field
     *
     * @return PPInputField field
     */
    private static PPInputField buildInputField(Context context, AdditionalInfoItem item) {
        // An unknown response type leaves inputField null.
        switch (item.responseType) {
            case ResponseType.TEXT:
                return buildTextInputField(context, item);
            case ResponseType.LIST:
                return buildListInputField(context, item);
            case ResponseType.TOGGLE:
                return buildToggleInputField(context, item);
            default:
                return null;
        }
    }

    /**
     * Constructs text PPInputField.
     *
     * @param context Context in which this input field is being built
     * @param item AdditionalInfoItem whose properties drive the built input field
     *
     * @return PPInputField filled out text input field ready for display
     */
    private static PPInputField buildTextInputField(Context context, AdditionalInfoItem item) {
        TextInputField field = new TextInputField(context);
        field.getLabel().setText(item.clientText);
        // With a placeholder in the hint, the required marker moves to the label. Without one, the
        // hint shows the marker alone.
        if (item.fieldPlaceholder != null) {
            field.getField().setHint(item.fieldPlaceholder);
            if (item.required) {
                field.getLabel().setText(item.clientText + " (" + Strings.get(R.string.required) + ")");
            }
        } else if (item.required) {
            field.getField().setHint(Strings.get(R.string.required));
        }

        if (item.previousResponse != null) {
            field.getField().setText(item.previousResponse);
        }

        return field;
    }

    /**
     * Constructs list PPInputField.
     *
     * @param context Context in which this input field is being built
     * @param item AdditionalInfoItem whose properties drive the built input field
     *
     * @return PPInputField filled out list input field ready for display
     */
    private static PPInputField buildListInputField(Context context, AdditionalInfoItem item) {
        SpinnerInputField<String> field = new SpinnerInputField<>(context);
        field.getLabel().setText(item.clientText);
        // Index 0 is always the prompt with a null value. Real options follow from index 1.
        field.getAdapter().add(
                new CustomSpinnerItem<>(Strings.get(R.string.select) + (item.required ? " (" + Strings.get(R.string.required) + ")" : ""), null)
        );

        for (AdditionalInfoItemListOption option : item.listOptions) {
            field.getAdapter().add(new CustomSpinnerItem<>(option.clientText, option.id));
        }
        field.getField().setSelection(0);

        // The search starts at 1 to skip the prompt. With no match the prompt stays selected.
        if (1 < field.getAdapter().getCount() && item.previousResponse != null) {
            for (int i = 1; i < field.getAdapter().getCount(); i++) {
                CustomSpinnerItem<String, String> option = ((CustomSpinnerItem<String, String>) field.getAdapter().getItem(i));
                if (option != null && item.previousResponse.equals(option.getValue())) {
                    field.getField().setSelection(i);
                    break;
                }
            }
        }

        return field;
    }

    /**
     * Constructs toggle PPInputField.
     *
     * @param context Context in which this input field is being built
     * @param item AdditionalInfoItem whose properties drive the built input field
     *
     * @return PPInputField filled out toggle input field ready for display
     */
    private static PPInputField buildToggleInputField(Context context, AdditionalInfoItem item) {
        ToggleSetting field = new ToggleSetting(context);
        field.getLabel().setText(item.clientText);
        // Only a previous response of "1" switches the toggle on.
        field.getField().setEnabled("1".equals(item.previousResponse));
        return field;
    }

    /**
     * These values are compared with additionalinforesponsetype_id.
     */
    private static class ResponseType {
        static final int TEXT = 1;
        static final int LIST = 2;
        static final int TOGGLE = 3;
    }

    /**
     * These values correspond to additionalinfoitemtype_id.
     */
    public static class Type {
        public static final int SESSION = 1;
        public static final int PROFILE = 2;
        public static final int DRIVER = 3;
    }

    @SuppressWarnings("unused")
    private class AdditionalInfoItemListOption {
        String id;
        String clientText;

        AdditionalInfoItemListOption(JSONObject listOption) {
            // Options are read with the same id and client_text keys as the item.
            id = listOption.optString(JSONKeys.ID);
            clientText = listOption.optString(JSONKeys.CLIENT_TEXT);
        }
    }

    /**
     * JSON keys specific to an AdditionalInfoItem and its AdditionalInfoItemListOptions.
     */
    public static class JSONKeys {
        public static final String ID = "id";
        public static final String LABEL = "label";
        public static final String DISPLAY_LABEL = "display_label";
        public static final String CLIENT_TEXT = "client_text";
        public static final String FIELD_PLACEHOLDER = "field_placeholder";
        public static final String VALUE_PLACEHOLDER = "value_placeholder";
        public static final String ADDITIONAL_INFO_ITEM_TYPE_ID = "additionalinfoitemtype_id";
        public static final String ADDITIONAL_INFO_RESPONSE_TYPE_ID = "additionalinforesponsetype_id";
        public static final String LIST_OPTIONS = "list_options";
        public static final String VALIDATION_REGEX = "validation_regex";
        public static final String REQUIRED = "required";
        public static final String DISPLAY_DURING_REGISTRATION = "display_during_registration";
        public static final String PROMPT_RESPONSE_BEFORE_SESSION_END = "prompt_response_before_session_end";
        public static final String PREVIOUS_RESPONSE = "previous_response";
        public static final String SORT_INDEX = "sort_index";

        /* Key used for the response to an item. */
        public static final String RESPONSE = "response";
    }
}
