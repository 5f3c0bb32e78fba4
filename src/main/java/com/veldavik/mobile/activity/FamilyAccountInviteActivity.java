package com.veldavik.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.adapters.FamilyAccountInviteListAdapter;
import com.veldavik.mobile.server.PResponse;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.PDialog;
import com.veldavik.mobile.utils.PFamilyAccountInvite;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * FamilyAccountInviteActivity is an activity that allows a parker to invite someone to their family Account
 */
public class FamilyAccountInviteActivity extends PActivity {
    private EditText memberNameBox;
    private EditText emailInput;
    private ListView familyAccountInviteList;

    private FamilyAccountInviteListAdapter familyAccountInviteListAdapter;

    /**
     * This holds the measured height of one row plus 30. A value of 0 means not yet measured, so
     * the row is measured only once per activity.
     */
    private int accountListItemHeight = 0;
    private String familyId;
    /**
     * Set by onSendInviteBtnClick and read later by the sendInviteCode worker thread: "+1" for
     * phone numbers, empty for emails.
     */
    private String selectedPrefix = "";
    /**
     * The same list is cleared and refilled on every draw. The adapter and the item click listener
     * both index into it.
     */
    private final ArrayList<PFamilyAccountInvite> inviteList = new ArrayList<>();

    /**
     * Called when the activity is starting.
     *
     * @param savedInstanceState If the activity is being re-initialized after
     *                           previously being shut down, this Bundle contains the data it most
     *                           recently supplied in onSaveInstanceState(Bundle).
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family_invite);

        setupUI(findViewById(R.id.parent));
        init();
    }

    /**
     * Gets data regarding the family account, the member's pending invites, and the list view elements
     */
    private void init() {
        // Either callback of getParkerData hides this spinner.
        showSpinner(Strings.get(R.string.fa_loading_message));
        // familyId must be read before getParkerData, because its response handler matches
        // accounts against familyId.
        getAccountData();
        getParkerData();
        // List view element
        familyAccountInviteList = (ListView) findViewById(R.id.pendingFamilyInviteList);
        // Member's name text box
        memberNameBox = (EditText) findViewById(R.id.inviteMemberNameBox);
        // Member's contact info text box
        emailInput = (EditText) findViewById(R.id.emailBox);
    }

    /**
     * Gets the family account id from the intent
     */
    private void getAccountData() {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            if (extras.containsKey("familyId"))
                familyId = extras.getString("familyId");
        }
    }

    /**
     * Gets the parker's data to access family accounts
     */
    private void getParkerData() {
        PRestService.getParkerStatus(
                response -> {
                    hideSpinner();
                    try {
                        // The path is data.familyaccounts.owned. Only the account whose id equals
                        // familyId is drawn. If none matches, the list is left unchanged.
                        JSONArray ownedFamilyAccounts = response.getJSONObject("data").getJSONObject("familyaccounts").getJSONArray("owned");
                        for (int i = 0; i < ownedFamilyAccounts.length(); i++) {
                            JSONObject account = ownedFamilyAccounts.getJSONObject(i);
                            if (account.getString("id").equals(familyId)) {
                                JSONArray pendingInvites = account.getJSONObject("invites").getJSONArray("pending");
                                drawPendingInvites(pendingInvites);
                                break;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ViewUtils.showApiErrorMessage();
                    }
                }, 
                response -> {
                    hideSpinner();
                    ViewUtils.showApiErrorMessage(response);
                });
    }

    /**
     * Parses the response of removing a pending family account invite.
     *
     * @param response Server response
     */
    private void parseRemovePendingFamilyAccountInviteResponse(PResponse response) {
        runOnUiThread(() -> {
            hideSpinner();
            JSONObject jsonResponse = response.response;
            int status;
            try {
                if (jsonResponse != null) {
                    status = jsonResponse.getInt("status");
                    if (status == PRestService.StatusCodes.SUCCESS) {
                        // This response has no familyaccounts level, so owned is read directly
                        // under data.
                        JSONArray ownedFamilyAccounts = jsonResponse.getJSONObject("data").getJSONArray("owned");
                        for (int i = 0; i < ownedFamilyAccounts.length(); i++) {
                            JSONObject account = ownedFamilyAccounts.getJSONObject(i);
                            if (account.getString("id").equals(familyId)) {
                                JSONArray pendingInvites = account.getJSONObject("invites").getJSONArray("pending");
                                drawPendingInvites(pendingInvites);
                                break;
                            }
                        }
                    } else {
                        ViewUtils.showApiErrorMessage(jsonResponse);
                    }
                } else {
                    ViewUtils.showApiErrorMessage(jsonResponse);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ViewUtils.showApiErrorMessage();
            }
        });
    }

    /**
     * Draws the pending invites to the list
     *
     * @param pendingInvites JSONArray of pending invites
     */
    private void drawPendingInvites(JSONArray pendingInvites) {
        inviteList.clear();
        for (int x = 0; x < pendingInvites.length(); x++) {
            try {
                PFamilyAccountInvite parsedInvite;
                // The toString round trip gives each invite its own JSONObject copy.
                JSONObject inviteObj = new JSONObject(pendingInvites.getJSONObject(x).toString());
                parsedInvite = new PFamilyAccountInvite(inviteObj);
                inviteList.add(parsedInvite);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        familyAccountInviteListAdapter = new FamilyAccountInviteListAdapter(this, R.layout.family_account_invite, inviteList);
        familyAccountInviteListAdapter.setNotifyDataSetChangedCallback(data -> {
            // With no invites, the list height is left as it was.
            if (data.size() > 0) {
                // Add height to ListView element after data is set
                ViewGroup.LayoutParams params = familyAccountInviteList.getLayoutParams();
                if (accountListItemHeight == 0) {
                    View item = familyAccountInviteListAdapter.getView(0, null, familyAccountInviteList);
                    // measure(0, 0) passes UNSPECIFIED in both directions, which yields the row's
                    // natural height.
                    item.measure(0, 0);
                    accountListItemHeight = item.getMeasuredHeight();
                    accountListItemHeight += 30; // Add padding
                }
                // The list is sized to show every row. For example, a 60px row plus 30 gives 90,
                // and 3 invites give 270px.
                params.height = familyAccountInviteListAdapter.getCount() * accountListItemHeight;
                familyAccountInviteList.setLayoutParams(params);
            }
        });
        // Notifying before setAdapter runs the callback above, so the height is set when the list
        // appears.
        familyAccountInviteListAdapter.notifyDataSetChanged();
        familyAccountInviteList.setAdapter(familyAccountInviteListAdapter);

        // position maps directly to inviteList, because that list backs the adapter.
        familyAccountInviteList.setOnItemClickListener((parent, view, position, id) -> confirmDeleteInviteClick(inviteList.get(position).getId()));
    }

    /**
     * Confirms the delete invite click and deletes the pending invite on success.
     *
     * @param inviteId The ID of the invite to delete.
     */
    private void confirmDeleteInviteClick(String inviteId) {
        PDialog dialog = new PDialog(
                this,
                Strings.get(R.string.fai_delete_invite_confirm_title),
                Strings.get(R.string.fai_delete_invite_confirm_message),
                () -> {
                    removePendingInvite(inviteId);
                },
                null
        );
        dialog.setPositiveButtonText(Strings.get(R.string.yes));
        dialog.setNegativeButtonText(Strings.get(R.string.no));
        dialog.show();
    }

    private void removePendingInvite(String inviteId) {
        Thread thread = new Thread(() -> {
            PResponse response = PRestService.removePendingFamilyAccountInvite(inviteId);
            parseRemovePendingFamilyAccountInviteResponse(response);
        });
        thread.start();
    }

    /**
     * Validates the contact info input based on whether it's a phone number or an email.
     *
     * @param input       The input string to validate.
     * @param isPhone     True if the input is a phone number, false if it's an email.
     * @return True if the contact info is valid, false otherwise.
     */
    private boolean isInputValid(String input, boolean isPhone) {
        if (isPhone) {
            // A phone number is valid only when it is exactly 10 characters, such as "5551234567",
            // with the "+1" prefix sent separately. The characters are not checked to be digits.
            return input.length() == 10;
        } else {
            return ViewUtils.validateEmail(input);
        }
    }

    /**
     * Gets the corresponding error message for the given error code.
     *
     * @param errorCode The error code received from the response.
     * @return The error message string corresponding to the error code.
     */
    private String getErrorMessage(int errorCode) {
        // Known server error codes get specific messages. Any other code falls back to the generic
        // failure text.
        switch (errorCode) {
            case PRestService.StatusCodes.FAMILYACCOUNT_MEMBER_ALREADY_EXISTS:
                return Strings.get(R.string.fai_error_member_already_exists);
            case PRestService.StatusCodes.FAMILYACCOUNT_INVITE_ALREADY_EXISTS:
                return Strings.get(R.string.fai_error_invite_already_exists);
            case PRestService.StatusCodes.FAMILYACCOUNT_INVALID_CONTACT_INFO:
                return Strings.get(R.string.fai_error_invalid_contact_info);
            case PRestService.StatusCodes.E_FAMILYACCOUNT_GROUP_OWNER_INVITE_ERROR:
                return Strings.get(R.string.fai_error_group_owner_invite_message);
            default:
                return Strings.get(R.string.fai_error_create_invite_failed);
        }
    }

    /**
     *Validates the contact info of the invitee and either sends them the invite code or displays an error message
     * @param view Button object
     */
    public void onSendInviteBtnClick(View view) {
        // This looks up the same view as the memberNameBox field.
        EditText memberNameBox = (EditText) findViewById(R.id.inviteMemberNameBox);
        String memberName = memberNameBox.getText().toString();
        String contactInfo = emailInput.getText().toString();

        boolean isPhone = false;
        // Any "@" makes the input an email. Everything else is treated as a phone number with the
        // "+1" prefix.
        if (contactInfo.contains("@")) {
            selectedPrefix = "";
        } else {
            isPhone = true;
            selectedPrefix = "+1";
        }

        if (isInputValid(contactInfo, isPhone)) {
            sendInviteCode(contactInfo, memberName);
        } else {
            ViewUtils.alert(this,
                    Strings.get(R.string.fai_contact_info_invalid_title),
                    Strings.get(R.string.fai_contact_info_invalid_message));
        }
    }

    /**
     * Sends the invite code to the invitee's contact info provided
     * @param contactInfo Contact info of the invitee
     * @param name Name of the invited member
     */
    private void sendInviteCode(String contactInfo, String name) {
        new Thread(() -> {
           PResponse response = PRestService.sendFamilyAccountInvite(contactInfo, familyId, name, selectedPrefix);
           parseResponse(response);
        }).start();
    }

    /**
     * Parse's family account invite response from the server
     * @param response Server response
     */
    private void parseResponse(PResponse response) {
        JSONObject jsonResponse = response.response;
        int status;
        // This runs on the worker thread. Exceptions, including a null response or a missing
        // errorcode, are logged and a generic error alert is shown.
        try {
            status = jsonResponse.getInt("status");
            if (status == PRestService.StatusCodes.SUCCESS) {
                // The inputs are cleared on the UI thread because parseResponse runs on a worker
                // thread.
                runOnUiThread(() -> {
                    memberNameBox.setText("");
                    emailInput.setText("");
                    // Dismissing the alert reloads parker status, so the new pending invite appears in
                    // the list.
                    ViewUtils.alert(this,
                            Strings.get(R.string.fai_invite_sent_success_title),
                            Strings.get(R.string.fai_invite_sent_success_message),
                            this::getParkerData);
                });
            } else {
                // A failed response is expected to carry an errorcode, and it selects the message
                // from getErrorMessage.
                int errorCode = jsonResponse.getInt("errorcode");
                String errorMessage = getErrorMessage(errorCode);
                runOnUiThread(() -> ViewUtils.showApiErrorMessage(jsonResponse,
                        Strings.get(R.string.fai_contact_info_invalid_title),
                        errorMessage));
            }
        } catch (Exception e) {
            e.printStackTrace();
            runOnUiThread(() -> ViewUtils.showApiErrorMessage());
        }
    }

    /**
     * goes back to the FamilyAccountSelectActivity
     */
    @Override
    public void navigateBack() {
        // Back starts a new selection screen rather than returning to the previous activity.
        Intent intent = new Intent(this, FamilyAccountSelectActivity.class);
        startActivity(intent);
        finish();
    }
}
