package com.veldavik.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.veldavik.mobile.R;
import com.veldavik.mobile.server.PResponse;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.PDialog;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

import org.json.JSONObject;

/**
 * Offers deletion of a family account and carries the manage screen's extras so they can be handed
 * back on navigateBack.
 */
public class FamilyAccountEditActivity extends PActivity {
    /**
     * The four strings are passed through unchanged and never parsed here. Each stays null if its
     * extra was absent.
     */
    private String walletId;
    private String invites;
    private String members;
    private String familyId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family_edit);

        // Set up the UI for the activity
        setupUI(findViewById(R.id.parent));

        // Initialize the components of the activity
        initComponents();
    }

    /**
     * Initializes the components of the activity based on the provided intent extras.
     */
    private void initComponents() {
        Intent previousIntent = getIntent();
        Bundle extras = previousIntent.getExtras();

        if (extras != null) {
            if (extras.containsKey("walletId")) {
                walletId = extras.getString("walletId");
            }
            if (extras.containsKey("invites")) {
                invites = extras.getString("invites");
            }
            if (extras.containsKey("members")) {
                members = extras.getString("members");
            }
            if (extras.containsKey("familyId")) {
                familyId = extras.getString("familyId");
            }
        }
    }

    /**
     * Navigates to the FamilyAccountSelectActivity for success case.
     */
    private void navigateToFamilySelect() {
        Intent intent = new Intent(this, FamilyAccountSelectActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Deletes the family account.
     */
    private void deleteFamilyAccount() {
        new Thread(() -> {
            // Call deleteFamilyAccount to request deleting the family account
            PResponse response = PRestService.deleteFamilyAccount(familyId);
            parseDeleteResponse(response);
        }).start();
    }

    /**
     * Parses the response of the delete family account request.
     *
     * @param response The server response.
     */
    private void parseDeleteResponse(PResponse response) {
        JSONObject res = response.response;
        int status;
        // Any exception here, including a null response or a missing status, is caught, and the
        // failure message is shown.
        try {
            status = res.getInt("status");
            // Only 200 counts as success here, unlike the 200/302 check used elsewhere. Navigation
            // happens only after the user dismisses the success alert.
            if (status == PRestService.StatusCodes.SUCCESS) {
                // Request succeeded
                ViewUtils.alert(this,
                        Strings.get(R.string.fae_delete_success_title),
                        Strings.get(R.string.fae_delete_success_message),
                        this::navigateToFamilySelect); // Navigate to the FamilyAccountSelectActivity after the alert
            } else {
                ViewUtils.showApiErrorMessage(res,
                        Strings.get(R.string.fae_delete_account_failure_title),
                        Strings.get(R.string.fae_delete_account_failure_message));
            }
        } catch (Exception e) {
            ViewUtils.alert(this,
                    Strings.get(R.string.fae_delete_account_failure_title),
                    Strings.get(R.string.fae_delete_account_failure_message),
                    () -> {});
        }
    }

    private void confirmFamilyDelete() {
        // The delete request is only started from the positive action of this dialog.
        PDialog dialog = new PDialog(
                this,
                Strings.get(R.string.fae_confirm_delete_title),
                Strings.get(R.string.fae_confirm_delete_message),
                () -> {
                    new Thread(this::deleteFamilyAccount).start();
                },
                null
        );
        dialog.setPositiveButtonText(Strings.get(R.string.yes));
        dialog.setNegativeButtonText(Strings.get(R.string.no));
        dialog.show();
    }

    /**
     * Handles the "Delete Family" button click.
     *
     * @param view The button view.
     */
    public void onDeleteFamilyBtnClick(View view) {
        confirmFamilyDelete();
    }

    /**
     * Navigates back to the FamilyAccountManageActivity.
     */
    @Override
    public void navigateBack() {
        // All four extras are sent back so the manage screen can rebuild its state. Absent ones
        // are sent as null.
        Intent intent = new Intent(this, FamilyAccountManageActivity.class);
        intent.putExtra("walletId", walletId);
        intent.putExtra("invites", invites);
        intent.putExtra("members", members);
        intent.putExtra("familyId", familyId);
        startActivity(intent);
        finish();
    }
}
