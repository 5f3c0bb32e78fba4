/*
 * Screen that builds one input field for each additional-info item from
 * AdditionalInfoItemController and sends the answers on Continue. Boolean activity params select
 * the flow: the payment flow, updating a live session, or updating a session from history. Those
 * same flags decide which item types are sent now, which are stored for later, and where
 * completeCallback and navigateBack route the user. Input is validated before anything is saved,
 * and an empty answer set skips the server call.
 */
package com.veldavik.mobile.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.github.underscore.$;
import com.veldavik.mobile.R;
import com.veldavik.mobile.i18n.PPTextView;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.AdditionalInfoItem;
import com.veldavik.mobile.utils.AdditionalInfoItemController;
import com.veldavik.mobile.utils.ParkingSessionUtils;
import com.veldavik.mobile.utils.RateShortcutUtils;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.Utils;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.utils.Whitelabel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class AdditionalInfoActivity extends PActivity {

    /**
     * Only the items that produced an input field; validation and the response arrays read this
     * list, not the full item list.
     */
    private final List<AdditionalInfoItem> additionalInfoItemsWithFields = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_additional_info);

        initComponents();
        setupUI(findViewById(R.id.parent));
    }

    @Override
    public void navigateBack() {
        // Back from the payment flow goes to the space or vehicle step, and back from an ended
        // session's update goes to history; other cases use the default.
        if (activityParams.getBoolean("paymentFlow", false)) {
            ParkingSessionUtils.goToSpaceOrVehicleActivity();
            return;
        }
        else if (activityParams.getBoolean("isUpdateSessionInfoFlow", false) && activityParams.getBoolean("isSessionEnd", false)) {
            Router.goFromRoot(ParkerHistoryActivity.class);
            return;
        }

        super.navigateBack();
    }

    private void initComponents() {
        if (Whitelabel.isFleetApp()) {
            ((PPTextView) findViewById(R.id.viewHeader)).setText(Strings.get(R.string.addtl_info_window_title_fleet));
        }

        final List<AdditionalInfoItem> additionalInfoItems = AdditionalInfoItemController.getInstance().getAdditionalInfoItems();
        // With no item list, nothing is shown and the flow goes on at once as if the answers were
        // saved.
        if (additionalInfoItems == null) {
            completeCallback();
            return;
        }

        final LinearLayout additionalInfoItemsContainer = (LinearLayout) findViewById(R.id.additionalInfoItemsContainer);
        final int formVerticalSpacing = getResources().getDimensionPixelOffset(R.dimen.form_vertical_spacing);
        // Cleared first so items from an earlier build are not validated or sent twice.
        additionalInfoItemsWithFields.clear();

        for (AdditionalInfoItem additionalInfoItem : additionalInfoItems) {
            additionalInfoItem.buildInputField(this);

            // Items that build no input field are left off the screen and out of
            // additionalInfoItemsWithFields.
            if (additionalInfoItem.getInputField() == null) {
                continue;
            }

            ((RelativeLayout.LayoutParams) additionalInfoItem.getInputField().getContainer().getLayoutParams()).setMargins(0, 0, 0, formVerticalSpacing);

            additionalInfoItemsContainer.addView(additionalInfoItem.getInputField());
            additionalInfoItemsWithFields.add(additionalInfoItem);
        }
    }

    /**
     * True when no item fails its own check, so an empty list is valid.
     */
    private boolean validateInput() {
        return $.filter(additionalInfoItemsWithFields, additionalInfoItem -> !additionalInfoItem.validateInput()).isEmpty();
    }

    /**
     * Keeps items whose type is in filters and drops those that give a null response; for example,
     * with items of types 1, 3 and 3, getResponseArray(3) gives the two type-3 responses.
     */
    private JSONArray getResponseArray(int... filters) {
        JSONArray responseArray = new JSONArray();

        for (AdditionalInfoItem additionalInfoItem : additionalInfoItemsWithFields) {
            if (!ArrayUtils.contains(filters, additionalInfoItem.getType())) {
                continue;
            }

            JSONObject responseItem = additionalInfoItem.getResponseItem();

            if (responseItem != null) {
                responseArray.put(responseItem);
            }
        }

        return responseArray;
    }

    private void saveResponses() {
        if (!validateInput()) {
            ViewUtils.alert(this, Strings.get(R.string.error), Strings.get(R.string.addtl_info_incomplete_message));
            return;
        }

        // Item type 3: saved after the session starts; type 1: saved now
        if (activityParams.getBoolean("paymentFlow", false)) {
            // In the payment flow the type-3 answers are kept in the controller for later, while
            // the type-1 answers still go through the save-now path below.
            JSONArray saveAfterSessionStartResponseArray = getResponseArray(3);

            if (saveAfterSessionStartResponseArray.length() > 0) {
                AdditionalInfoItemController.getInstance().setResponseArray(saveAfterSessionStartResponseArray);
            }
        }

        final JSONArray saveNowResponseArray;

        // Update flows send type 3 right away because the session already exists.
        if (activityParams.getBoolean("isUpdateSessionInfoFlow", false) ||
                activityParams.getBoolean("isUpdateHistorySessionInfoFlow", false)) {
            saveNowResponseArray = getResponseArray(3);
        }
        else {
            saveNowResponseArray = getResponseArray(1);
        }

        // Nothing to send now, so the flow goes on without a request or spinner.
        if (saveNowResponseArray.length() == 0) {
            completeCallback();
            return;
        }

        showSpinner(Strings.get(R.string.loading));

        PRestService.updateAccountInfo(new HashMap<String, String>() {{
            put("additionalInfoResponses", saveNowResponseArray.toString());

            // The zone id goes along only in the payment flow and only when a zone is chosen.
            if (activityParams.getBoolean("paymentFlow", false) && Session.getZone() != null) {
                put("zoneId", Session.getZone().getZoneId());
            }
            if (activityParams.getBoolean("isUpdateSessionInfoFlow", false) || activityParams.getBoolean("isUpdateHistorySessionInfoFlow", false)) {
                put("parkerEntryId", String.valueOf(activityParams.getString("parkerentryid")));
            }
        }}, response -> {
            hideSpinner();
            completeCallback();
        }, response -> {
            hideSpinner();
            ViewUtils.showApiErrorMessage(response);
        });
    }

    private void completeCallback() {
        // Payment flow goes on to rate shortcuts, a live-session update reopens that session, and
        // history updates or ended sessions go to history; anything else returns to zone entry.
        if (activityParams.getBoolean("paymentFlow", false)) {
            RateShortcutUtils.getRateShortcuts();
        }
        else if (activityParams.getBoolean("isUpdateSessionInfoFlow", false) && !activityParams.getBoolean("isSessionEnd", false)){
            Router.goFromRoot(SessionActivity.class, new HashMap<String, Object>() {{
                // parkerentryid must be a numeric string here, or parseInt throws.
                put("parkerentryid", Integer.parseInt(activityParams.getString("parkerentryid")));
            }});
        } else if (activityParams.getBoolean("isUpdateHistorySessionInfoFlow", false) || (activityParams.getBoolean("isUpdateSessionInfoFlow", false) && activityParams.getBoolean("isSessionEnd", false))) {
            Router.goFromRoot(ParkerHistoryActivity.class);
        } else { Utils.goToZoneEntry(); }
    }

    public void onContinueClick(View v) {
        saveResponses();
    }
}
