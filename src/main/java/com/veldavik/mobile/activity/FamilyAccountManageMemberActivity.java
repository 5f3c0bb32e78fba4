/*
 * Shows one family member's details from the intent and lets the user remove that member after
 * confirming. The family's members and invites JSON strings, familyId and walletId are held only
 * so navigateBack can rebuild the extras that FamilyAccountManageActivity needs. Removal runs on a
 * new thread. It calls removeFamilyMember, drops the entry with the matching id from the members
 * string, and then navigates back so the management screen lists the shortened array.
 */
package com.veldavik.mobile.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.veldavik.mobile.R;
import com.veldavik.mobile.i18n.PPTextView;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.JSONUtils;
import com.veldavik.mobile.utils.PDialog;
import com.veldavik.mobile.utils.Strings;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FamilyAccountManageMemberActivity extends PActivity {

    /**
     * Kept as received, apart from members, which deleteFamilyMember replaces after removal.
     */
    private String familyId, invites, memberId, members;
    private String walletId;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_family_manage_member);

        setupUI(findViewById(R.id.parent));

        initComponents();
    }

    /******************************************
     * PRIVATE METHODS
     ******************************************/

    private void initComponents() {
        // Keys missing from the extras leave these null, and writeMemberDetails hides the matching
        // rows.
        String memberName = null, memberPhone = null, memberEmail = null;
        Bundle b = FamilyAccountManageMemberActivity.this.getIntent().getExtras();
        if (b != null) {
            if (b.containsKey("memberId")) { memberId = b.getString("memberId"); }
            if (b.containsKey("memberName")) { memberName = b.getString("memberName"); }
            if (b.containsKey("memberPhone")) { memberPhone = b.getString("memberPhone"); }
            if (b.containsKey("memberEmail")) { memberEmail = b.getString("memberEmail"); }
            // Read without a containsKey check; Bundle.getString gives null for an absent key.
            walletId = b.getString("walletId");
            familyId = b.getString("familyId");
            members = b.getString("members");
            invites = b.getString("invites");

            writeMemberDetails(memberName, memberPhone, memberEmail);
        }
    }

    private void writeMemberDetails(String memberName, String memberPhone, String memberEmail) {
        PPTextView mName, mPhone, mEmail, labelMName, labelMPhone, labelMEmail;
        mName = findViewById(R.id.manageFamilyMemberNameData);
        mPhone = findViewById(R.id.manageFamilyMemberPhoneData);
        mEmail = findViewById(R.id.manageFamilyMemberEmailData);
        labelMName = findViewById(R.id.manageFamilyMemberNameLabel);
        labelMPhone = findViewById(R.id.manageFamilyMemberPhoneLabel);
        labelMEmail = findViewById(R.id.manageFamilyMemberEmailLabel);

        // A null or blank name hides both the label and the value.
        if (memberName == null || memberName.trim().equals("")) {
            mName.setVisibility(View.GONE);
            labelMName.setVisibility(View.GONE);
        } else {
            mName.setText(memberName);
        }

        // Only one contact row is shown, and the phone takes priority. A phone equal to the text
        // "null" counts as missing, so a member with that phone shows only the email.
        if (memberPhone == null || memberPhone.trim().equals("") || memberPhone.equals("null")) {
            mPhone.setVisibility(View.GONE);
            labelMPhone.setVisibility(View.GONE);
            mEmail.setText(memberEmail);
        } else {
            mPhone.setText(memberPhone);
            mEmail.setVisibility(View.GONE);
            labelMEmail.setVisibility(View.GONE);
        }

    }

    private void deleteFamilyMember() {
        // The network call and the JSON edit run off the UI thread.
        Thread thread = new Thread(() -> {
            PRestService.removeFamilyMember(memberId);
            try {
                JSONArray memberArray = new JSONArray(members);
                JSONObject currentMember;
                String currentMemberId;
                // Members are matched by their "id" string, and only the first match is removed.
                for (int i = 0; i < memberArray.length(); i++) {
                    currentMember = memberArray.getJSONObject(i);
                    currentMemberId = currentMember.getString("id");
                    if (currentMemberId.equals(memberId)) {
                        // KITKAT is API 19, the first level with JSONArray.remove.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            memberArray.remove(i);
                        } else {
                            // JSONArray.remove is only available from API 19.
                            ArrayList<JSONObject> jsons = JSONUtils.jsonArrayToList(memberArray);
                            jsons.remove(i);
                            memberArray = new JSONArray(jsons);
                        }
                        // members is replaced only when a match was found, so navigateBack sends
                        // the shortened array. With no match the screen stays open.
                        members = memberArray.toString();
                        navigateBack();
                        return;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
        thread.start();
    }

    /******************************************
     * BUTTON EVENT METHODS
     ******************************************/

    public void onRemoveMemberBtnClick(View view) {
        // "Yes" runs deleteFamilyMember; "No" has no action attached.
        PDialog dialog = new PDialog(this, "Confirm", "Are you sure you would like to delete this member from your family?",
                () -> deleteFamilyMember(), null);
        dialog.setPositiveButtonText(Strings.get(R.string.yes));
        dialog.setNegativeButtonText(Strings.get(R.string.no));
        dialog.show();
    }

    /******************************************
     * BASE METHODS
     ******************************************/

    @Override
    public void navigateBack() {
        Intent intent = new Intent(FamilyAccountManageMemberActivity.this, FamilyAccountManageActivity.class);
        // walletId must be included, because FamilyAccountManageActivity loads nothing without
        // that key.
        intent.putExtra("walletId", walletId);
        intent.putExtra("members", members);
        intent.putExtra("invites", invites);
        intent.putExtra("familyId", familyId);
        startActivity(intent);
        finish();
    }
}
