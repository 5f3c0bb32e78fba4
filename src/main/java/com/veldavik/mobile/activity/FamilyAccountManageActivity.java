/*
 * Shows a family account's members, its pending-invite count and its wallet, built from JSON
 * strings passed in the launching intent plus one server status call. onCreate shows a spinner and
 * reads the extras. The members JSON is parsed into PFamilyAccountMember objects for a list sized
 * to show every row, and the invites JSON only gives its count. The wallet is found by matching
 * walletId against the zonecash payment methods from getParkerStatus, and the match is kept in
 * zoneCashAccount for the wallet-details button. The button handlers open the next screen with
 * some of the same extras and finish this one.
 */
package com.veldavik.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.adapters.FamilyAccountMemberListAdapter;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.PCard;
import com.veldavik.mobile.utils.PFamilyAccountMember;
import com.veldavik.mobile.utils.PParkerZoneCash;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FamilyAccountManageActivity extends PActivity {

    /**
     * Created only when at least one member is present; its callback also resizes the list.
     */
    private FamilyAccountMemberListAdapter familyAccountMemberAdapter;
    private ListView familyAccountMemberList;

    /**
     * These raw extras are kept as strings so they can be handed on unchanged to the member,
     * history and edit screens.
     */
    private String familyId;
    private JSONArray members;
    private String invitesStr;
    private String membersStr;
    private PParkerZoneCash zoneCashAccount;
    private String walletId;
    /**
     * Cached row height in pixels; 0 means no row has been measured yet.
     */
    private int accountListItemHeight = 0;

    /**
     * Filled in the same order as the members array, so a list position indexes straight into it.
     */
    private final ArrayList<PFamilyAccountMember> memberList = new ArrayList<>();

    /******************************************
     * PUBLIC METHODS
     ******************************************/

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_family_manage);

        setupUI(findViewById(R.id.parent));

        initComponents();
    }

    /******************************************
     * PRIVATE METHODS
     ******************************************/

    private void initComponents() {
        // The spinner is hidden only by the getParkerStatus callbacks in getParkerData.
        showSpinner(Strings.get(R.string.fa_loading_message));
        familyAccountMemberList = findViewById(R.id.manageFamilyMemberList);
        getFamilyDetails();
    }

    private void displayMembers() {
        final TextView noMemberLabel = findViewById(R.id.manageFamilyNoMembersLabel);
        final TextView noMemberHelpLabel = findViewById(R.id.manageFamilyNoMembersHelpLabel);
        // members must already be parsed; getFamilyDetails calls this only after new
        // JSONArray(membersStr) succeeds.
        int length = members.length();
        if (length > 0) {
            noMemberLabel.setVisibility(View.GONE);
            noMemberHelpLabel.setVisibility(View.GONE);
            JSONObject currentMemberObj;
            PFamilyAccountMember currentMember;

            for (int i = 0; i < members.length(); i++) {
                try {
                    // Each element is rebuilt from its string form. An element that fails to parse
                    // is logged and skipped, and the rest are still added.
                    currentMemberObj = new JSONObject(members.getJSONObject(i).toString());
                    currentMember = new PFamilyAccountMember(currentMemberObj);
                    memberList.add(currentMember);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            familyAccountMemberAdapter = new FamilyAccountMemberListAdapter(FamilyAccountManageActivity.this, R.layout.family_account_member, memberList);
            // Sizes the ListView to hold all rows without scrolling. Row 0 is measured once, 30 is
            // added, and the result is multiplied by the count. For example, a 120 px row with 4
            // members gives (120 + 30) * 4 = 600.
            familyAccountMemberAdapter.setNotifyDataSetChangedCallback(data -> {
                if (accountListItemHeight == 0) {
                    View item = familyAccountMemberAdapter.getView(0, null, familyAccountMemberList);
                    item.measure(0, 0);
                    accountListItemHeight = item.getMeasuredHeight() + 30;
                }
                LayoutParams params = familyAccountMemberList.getLayoutParams();
                params.height = (familyAccountMemberAdapter.getCount() * accountListItemHeight);
            });
            familyAccountMemberAdapter.notifyDataSetChanged();
            familyAccountMemberList.setAdapter(familyAccountMemberAdapter);
            // The click position is used as an index into memberList, which backs the adapter in
            // the same order.
            familyAccountMemberList.setOnItemClickListener((parent, view, position, id) -> goToManageActivity(memberList.get(position)));
        } else {
            noMemberLabel.setVisibility(View.VISIBLE);
            noMemberHelpLabel.setVisibility(View.VISIBLE);
        }
    }

    private void goToManageActivity(PFamilyAccountMember member) {
        // All three list strings go along so the member screen can rebuild this screen's extras
        // when it navigates back.
        Intent intent = new Intent(FamilyAccountManageActivity.this, FamilyAccountManageMemberActivity.class);
        intent.putExtra("familyId", familyId);
        intent.putExtra("invites", invitesStr);
        intent.putExtra("memberEmail", member.getEmailAddress());
        intent.putExtra("memberId", member.getId());
        intent.putExtra("memberName", member.getName());
        intent.putExtra("memberPhone", member.getPhoneNumber());
        intent.putExtra("members", membersStr);
        intent.putExtra("walletId", walletId);
        startActivity(intent);
    }

    private void getFamilyDetails() {
        Intent callingIntent = getIntent();
        Bundle b = callingIntent.getExtras();
        // Without a walletId extra nothing is read or loaded, and the counts are left unset.
        if (b != null && b.containsKey("walletId")) {
            familyId = b.getString("familyId");
            invitesStr = b.getString("invites");
            membersStr = b.getString("members");
            walletId = b.getString("walletId");
            // Stays 0 if the invites string fails to parse. If the members string fails, members
            // stays null and the list is not shown.
            int inviteCount = 0;

            try {
                inviteCount = new JSONArray(invitesStr).length();
                members = new JSONArray(membersStr);
                displayMembers();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Runs whether or not the parsing above succeeded.
            setWalletDetails(walletId);
            setMemberCounts(inviteCount);
        }
    }

    private void setMemberCounts(int inviteCount) {
        final TextView memberCountLabel = findViewById(R.id.manageFamilyMemberCount);
        final TextView pendingCountLabel = findViewById(R.id.manageFamilyMemberPendingCount);
        // Renders, for example, the plural label followed by " 3" for three members; a null
        // members array counts as 0.
        setViewText(memberCountLabel, Strings.get(R.string.famg_count_plural_label) + " " + (members == null ? 0 : members.length()));
        setViewText(pendingCountLabel, Strings.get(R.string.famg_pending_invites) + " " + inviteCount);
    }

    private void getParkerData(final String walletId) {
        // Both the success and error callbacks hide the spinner first. The zonecash list is read
        // from data.paymentmethods in the response.
        PRestService.getParkerStatus(responseParkerStatus -> {
            hideSpinner();
            try {
                boolean offerCardIsNull;
                JSONArray zoneCashAccounts = responseParkerStatus.getJSONObject("data").getJSONObject("paymentmethods").getJSONArray("zonecash");
                JSONObject currentObj;
                for (int i = 0; i < zoneCashAccounts.length(); i++) {
                    currentObj = zoneCashAccounts.getJSONObject(i);
                    // The first entry whose id equals walletId wins, and the return ends the scan.
                    // If none match, zoneCashAccount stays null and the wallet button does
                    // nothing.
                    if (currentObj.getString("id").equals(walletId)) {
                        zoneCashAccount = new PParkerZoneCash(zoneCashAccounts.getJSONObject(i));
                        //Set the wallet image in the zone bar at the top.
                        ImageView zoneBarZoneCashImg = findViewById(R.id.cardTypeImage);
                        offerCardIsNull = zoneCashAccount.getOfferCard() != null;
                        // The card image is visible only when the account has an offer card.
                        setViewVisibility(zoneBarZoneCashImg, offerCardIsNull);

                        if (zoneCashAccount.getOfferCard() != null) {
                            runOnUiThread(() -> zoneBarZoneCashImg.setImageResource(PCard.getResourceForCardType(zoneCashAccount.getOfferCard())));
                            // Wallet text precedence: the offer card's friendly name from its type
                            // and tail, then the PayPal label, then a fixed fallback text.
                            setViewText(findViewById(R.id.walletText), Strings.getCardFriendlyName(zoneCashAccount.getOfferCard().getCardType(), zoneCashAccount.getOfferCard().getCardTail()));
                        } else {
                            if (zoneCashAccount.getPaypalId() != null) {
                                setViewText(findViewById(R.id.walletText), Strings.get(R.string.payment_method_paypal));
                            } else {
                                setViewText(findViewById(R.id.walletText), "No Payment Method");
                            }

                        }
                        return;
                    }
                }
            } catch (JSONException je) {
                je.printStackTrace();
                // A missing key or malformed response shows the generic API error instead of
                // wallet details.
                ViewUtils.showApiErrorMessage();
            }
        }, error -> {
            hideSpinner();
            ViewUtils.showApiErrorMessage(error);
        });
    }

    private void setWalletDetails(String walletId) {
        getParkerData(walletId);
    }

    /******************************************
     * BUTTON EVENT METHODS
     ******************************************/

    public void onWalletDetailsBtnClick(View view) {
        // Clicks that come before a matching wallet has been stored are ignored.
        if (zoneCashAccount == null) {
            return;
        }
        Intent intent = new Intent(FamilyAccountManageActivity.this, ZoneCashHistoryActivity.class);
        intent.putExtra("familyId", familyId);
        intent.putExtra("invites", invitesStr);
        intent.putExtra("members", membersStr);
        // Needs zoneCashAccount, which is set only after a matching wallet came back from
        // getParkerStatus. The balance is passed formatted, as the history shows it.
        intent.putExtra("offerCurrentBalance", zoneCashAccount.getFormattedBalance());
        intent.putExtra("offerName", zoneCashAccount.getName());
        intent.putExtra("walletId", walletId);
        intent.putExtra("zoneCashId", zoneCashAccount.getId());
        startActivity(intent);
        finish();
    }

    public void onAddMemberBtnClick(View view) {
        // Only familyId is passed; the invite screen gets no member, invite or wallet data.
        Intent intent = new Intent(FamilyAccountManageActivity.this, FamilyAccountInviteActivity.class);
        intent.putExtra("familyId", familyId);
        startActivity(intent);
        finish();
    }

    public void onEditFamilyClick(View view) {
        Intent intent = new Intent(FamilyAccountManageActivity.this, FamilyAccountEditActivity.class);
        intent.putExtra("familyId", familyId);
        intent.putExtra("invites", invitesStr);
        intent.putExtra("members", membersStr);
        intent.putExtra("walletId", walletId);
        startActivity(intent);
        finish();
    }

    /******************************************
     * BASE METHODS
     ******************************************/

    @Override
    public void navigateBack() {
        // The selection screen is started with no extras.
        Intent intent = new Intent(FamilyAccountManageActivity.this, FamilyAccountSelectActivity.class);
        startActivity(intent);
        finish();
    }
}
