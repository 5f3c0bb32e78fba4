/*
 * Lists the parker's family accounts in four sections: families they own, families they are an
 * active member of, and families that were deleted or that removed them. The screen shows a
 * loading dialog, reads the optional paymentFlow extra, and fetches the accounts on a background
 * thread. The response is parsed on the UI thread, which clears and refills the four backing
 * lists, builds an adapter for each non-empty one and sizes each ListView to its row count.
 * Tapping a row manages, opens or picks an owned or active family. Tapping a deleted or removed
 * family asks the user to acknowledge it, then reloads.
 */
package com.veldavik.mobile.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.adapters.ParkerFamilyAccountListAdapter;
import com.veldavik.mobile.i18n.PPTextView;
import com.veldavik.mobile.server.PResponse;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.PLog;
import com.veldavik.mobile.utils.PParkerFamilyAccount;
import com.veldavik.mobile.utils.SessionHelper;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FamilyAccountSelectActivity extends PActivity {

    /**
     * Height in pixels of one row plus a 30 pixel gap. It is measured once, from the first row
     * built by whichever list sizes itself first, and all four lists reuse it. Zero means not yet
     * measured.
     */
    private int accountListItemHeight = 0;
    private ListView familyAccountList;
    private ListView familyAccountOwnedList;
    private ListView familyAccountDeletedList;
    private ParkerFamilyAccountListAdapter familyAccountAdapter;
    private ParkerFamilyAccountListAdapter familyAccountOwnedAdapter;
    private ParkerFamilyAccountListAdapter familyAccountDeletedAdapter;
    private ListView familyAccountsRemovedList;
    private ParkerFamilyAccountListAdapter familyAccountRemovedAdapter;

    /**
     * Loading dialog shown by initComponents until the first response is handled;
     * parseParkerDataResponse dismisses it only while it is still showing.
     */
    private ProgressDialog processDialog;
    /**
     * Id of the deleted or removed family the user last tapped. The click handler sets it before
     * opening the acknowledgement dialog, so setUserNotifiedAccountDeleted reports that family.
     */
    private String familyId;

    /**
     * Backing lists for the active, owned, deleted and removed adapters. They are cleared and
     * refilled in place on each response, and the click handlers index them by row position at tap
     * time.
     */
    private final ArrayList<PParkerFamilyAccount> parkerAccounts = new ArrayList<>();
    private final ArrayList<PParkerFamilyAccount> parkerOwnedAccounts = new ArrayList<>();
    private final ArrayList<PParkerFamilyAccount> parkerDeletedAccounts = new ArrayList<>();
    private final ArrayList<PParkerFamilyAccount> parkerRemovedAccounts = new ArrayList<>();


    /**
     * True when the screen is opened to pick a family for payment. The screen then hides the owned
     * and create/join parts, and a tap on an active family returns it to the caller.
     */
    private boolean paymentFlow = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_family_select);
        setupUI(findViewById(R.id.parent));
        initComponents();
    }

    private void initComponents() {
        // Shown before the views are read and the request starts, so the user sees the loading
        // message until the response is handled.
        this.processDialog = ViewUtils.createProgressDialog(this, Strings.get(R.string.fa_loading_message));
        processDialog.show();

        familyAccountList = findViewById(R.id.parker_family_account_list);
        familyAccountOwnedList = findViewById(R.id.parker_family_account_owned_list);
        familyAccountDeletedList = findViewById(R.id.deleted_family_account_list);
        PPTextView ownedAccountsLabel = findViewById(R.id.familysYouManageLabel);
        PPTextView memberAccountsLabel = findViewById(R.id.familiesYouBelongToLabel);
        familyAccountsRemovedList = findViewById(R.id.removed_family_account_list);
        Button createBtn = findViewById(R.id.createFamilyBtn);
        Button joinBtn = findViewById(R.id.joinFamilyBtn);

        // The extra is optional: with no extras, or no paymentFlow key, the field stays false and
        // the full screen is shown.
        Bundle b = getIntent().getExtras();
        if(b != null)
            if(b.containsKey("paymentFlow"))
                paymentFlow = b.getBoolean("paymentFlow");

        // In payment flow only member families can be picked. The owned list and its label, the
        // members label, the create and join buttons and the menu icon are hidden, and a back
        // button is shown instead.
        if(paymentFlow) {
            createBtn.setVisibility(View.GONE);
            ownedAccountsLabel.setVisibility(View.GONE);
            joinBtn.setVisibility(View.GONE);
            familyAccountOwnedList.setVisibility(View.GONE);
            memberAccountsLabel.setVisibility(View.GONE);
            ImageView menuBtn = findViewById(R.id.menuImageView);
            ImageView backBtn = findViewById(R.id.backButton);
            backBtn.setVisibility(View.VISIBLE);
            menuBtn.setVisibility(View.GONE);
        }

        this.getFamilyAccountsData();
    }

    /**
     * Runs the blocking REST call off the UI thread; parseParkerDataResponse moves the view work
     * back to the UI thread itself.
     */
    private void getFamilyAccountsData() {
        new Thread(() -> {
            PResponse response = PRestService.getFamilyAccounts();
            parseParkerDataResponse(response);
        }).start();
    }

    /**
     * Action for the acknowledgement dialog: reports familyId on a background thread, then starts
     * a fresh load of all four lists so the screen reflects the server's answer.
     */
    private void setUserNotifiedAccountDeleted() {
        new Thread(() -> {
            PRestService.setUserNotifiedFamily(this.familyId);
            this.getFamilyAccountsData();
        }).start();
    }

    /**
     * Called from a background thread; everything that touches adapters and lists is posted to the
     * UI thread. A null JSON body shows the generic API error. A JSONException stops parsing where
     * it happens, so later sections are left as they were.
     */
    private void parseParkerDataResponse(PResponse response) {
        runOnUiThread(() -> {
            try {
                // Wrapped because the dialog's window may be gone by the time the response
                // arrives. Any failure is ignored so parsing still runs.
                if (this.processDialog != null && this.processDialog.isShowing()) {
                    this.processDialog.dismiss();
                }
            } catch(Exception e) {
                //LOST VIEW REFERENCE
            }
            JSONObject jsonResponse = response.response;
            if (jsonResponse == null) {
                ViewUtils.showApiErrorMessage();
            } else {
                try {
                    int status = jsonResponse.getInt("status");
                    // Status 302 is handled the same as success. Any other status leaves the lists
                    // unchanged and shows no message.
                    if (status == PRestService.StatusCodes.SUCCESS || status == 302) {
                        // Owned families sit directly under data, while active, deleted and
                        // removed memberships sit under data.member. All five objects and arrays
                        // must be present, or getJSONObject/getJSONArray throws before anything is
                        // cleared or shown.
                        JSONObject resp = jsonResponse.getJSONObject("data");
                        JSONObject data = resp.getJSONObject("member");
                        JSONArray account = data.getJSONArray("active");
                        JSONArray deletedAccounts = data.getJSONArray("deleted");
                        JSONArray owned = resp.getJSONArray("owned");
                        JSONArray removed = data.getJSONArray("removed");
                        PParkerFamilyAccount familyAccount;

                        // Cleared before refilling so a reload, for example after an
                        // acknowledgement, does not duplicate rows.
                        parkerOwnedAccounts.clear();
                        parkerAccounts.clear();
                        parkerDeletedAccounts.clear();
                        parkerRemovedAccounts.clear();

                        // Unlike the removed and deleted sections, the owned and active lists are
                        // not hidden when their arrays are empty.
                        if(owned.length() > 0) {
                            for (int i = 0; i < owned.length(); i++) {
                                JSONObject jobj = owned.getJSONObject(i);
                                familyAccount = new PParkerFamilyAccount(jobj);
                                parkerOwnedAccounts.add(familyAccount);
                            }
                            familyAccountOwnedAdapter = new ParkerFamilyAccountListAdapter(this, parkerOwnedAccounts, false, false);
                            familyAccountOwnedAdapter.setNotifyDataSetChangedCallback(accounts -> {
                                if(accounts.size() > 0) {
                                    // This is to set the height of the
                                    // list according to the number of
                                    // list items.
                                    ViewGroup.LayoutParams params = familyAccountOwnedList.getLayoutParams();
                                    // Row 0 is measured only while the shared height is still
                                    // zero. With a 90 pixel row the stored height becomes 120, and
                                    // three owned families give this list 3 * 120 = 360 pixels,
                                    // enough to show every row without inner scrolling.
                                    if (accountListItemHeight == 0) {
                                        View itemView = familyAccountOwnedAdapter.getView(0, null, familyAccountOwnedList);
                                        // measure(0, 0) passes unspecified size specs, so the row
                                        // reports its natural height rather than one limited by
                                        // the parent.
                                        itemView.measure(0, 0);
                                        accountListItemHeight = itemView.getMeasuredHeight();
                                        accountListItemHeight = accountListItemHeight + 30;
                                    }
                                    params.height = (familyAccountOwnedAdapter.getCount() * accountListItemHeight);
                                    familyAccountOwnedList.setLayoutParams(params);
                                }
                            });
                            // The height callback is registered before this call so the list is
                            // sized when the data is first announced.
                            familyAccountOwnedAdapter.notifyDataSetChanged();
                            familyAccountOwnedList.setAdapter(familyAccountOwnedAdapter);
                            familyAccountOwnedList.setOnItemClickListener((parent, view, position, id) -> {
                                PParkerFamilyAccount picked = parkerOwnedAccounts.get(position);
                                Intent intent = new Intent(this, FamilyAccountManageActivity.class);
                                intent.putExtra("familyId", picked.getId());
                                // Each extra is read in its own try. A family without a members
                                // object still passes its wallet id and pending invites. The
                                // members and invites extras are JSON array strings that the
                                // manage screen must parse.
                                try {
                                    intent.putExtra("members", picked.getAccountDetails().getJSONObject("members").getJSONArray("active").toString());
                                }
                                catch (JSONException e1) {
                                    e1.printStackTrace();
                                }
                                intent.putExtra("walletId", picked.getWalletId());
                                try {
                                    PLog.i(picked.getAccountDetails().toString());
                                    intent.putExtra("invites", picked.getAccountDetails().getJSONObject("invites").getJSONArray("pending").toString());
                                }
                                catch (JSONException e1) {
                                    e1.printStackTrace();
                                }
                                startActivity(intent);
                                // This screen is closed once the manage screen is started.
                                finish();
                            });
                        }

                        if(removed.length() > 0) {
                            for (int i = 0; i < removed.length(); i++) {
                                JSONObject jobj = removed.getJSONObject(i);
                                familyAccount = new PParkerFamilyAccount(jobj);
                                parkerRemovedAccounts.add(familyAccount);
                            }

                            // The removed list is sized the same way as the owned list and shares
                            // its measured row height. An empty removed array hides the list
                            // instead.
                            familyAccountRemovedAdapter = new ParkerFamilyAccountListAdapter(this, parkerRemovedAccounts, false, true);
                            familyAccountRemovedAdapter.setNotifyDataSetChangedCallback(accounts -> {
                                if(accounts.size() > 0) {
                                    ViewGroup.LayoutParams params = familyAccountsRemovedList.getLayoutParams();
                                    if (accountListItemHeight == 0) {
                                        View itemView = familyAccountRemovedAdapter.getView(0, null, familyAccountsRemovedList);
                                        itemView.measure(0, 0);
                                        accountListItemHeight = itemView.getMeasuredHeight();
                                        accountListItemHeight = accountListItemHeight + 30;
                                    }
                                    params.height = (familyAccountRemovedAdapter.getCount() * accountListItemHeight);
                                    familyAccountsRemovedList.setLayoutParams(params);
                                }
                            });
                            familyAccountRemovedAdapter.notifyDataSetChanged();
                            familyAccountsRemovedList.setAdapter(familyAccountRemovedAdapter);
                            familyAccountsRemovedList.setOnItemClickListener((parent, view, position, id) -> {
                                PParkerFamilyAccount picked = parkerRemovedAccounts.get(position);
                                // Stored before the dialog opens because
                                // setUserNotifiedAccountDeleted reads familyId only when the
                                // dialog's action runs.
                                this.familyId = picked.getId();
                                ViewUtils.alert(this, Strings.get(R.string.fas_family_removed_dialog_title),
                                        Strings.get(R.string.fas_family_removed_dialog_message), this::setUserNotifiedAccountDeleted);
                            });
                        } else {
                            // Hidden when there are no removed families so the section takes no
                            // space.
                            familyAccountsRemovedList.setVisibility(View.GONE);
                        }

                        if(deletedAccounts.length() > 0) {
                            for (int i = 0; i < deletedAccounts.length(); i++) {
                                JSONObject jobj = deletedAccounts.getJSONObject(i);
                                familyAccount = new PParkerFamilyAccount(jobj);
                                parkerDeletedAccounts.add(familyAccount);
                            }

                            // Deleted families get their own adapter, sizing and click handling,
                            // following the same pattern as the removed list.
                            familyAccountDeletedAdapter = new ParkerFamilyAccountListAdapter(this, parkerDeletedAccounts, true, false);
                            familyAccountDeletedAdapter.setNotifyDataSetChangedCallback(accounts -> {
                                if(accounts.size() > 0) {
                                    ViewGroup.LayoutParams params = familyAccountDeletedList.getLayoutParams();
                                    if (accountListItemHeight == 0) {
                                        View itemView = familyAccountDeletedAdapter.getView(0, null, familyAccountDeletedList);
                                        itemView.measure(0, 0);
                                        accountListItemHeight = itemView.getMeasuredHeight();
                                        accountListItemHeight = accountListItemHeight + 30;
                                    }
                                    params.height = (familyAccountDeletedAdapter.getCount() * accountListItemHeight);
                                    familyAccountDeletedList.setLayoutParams(params);
                                }
                            });
                            familyAccountDeletedAdapter.notifyDataSetChanged();
                            familyAccountDeletedList.setAdapter(familyAccountDeletedAdapter);
                            familyAccountDeletedList.setOnItemClickListener((parent, view, position, id) -> {
                                PParkerFamilyAccount picked = parkerDeletedAccounts.get(position);
                                // Same ordering as for removed families: the id is stored first,
                                // then the dialog's action reports it and reloads.
                                this.familyId = picked.getId();
                                ViewUtils.alert(this, Strings.get(R.string.fas_family_deleted_dialog_title),
                                        Strings.get(R.string.fas_family_deleted_dialog_message), this::setUserNotifiedAccountDeleted);
                            });
                        } else {
                            // Hidden when there are no deleted families.
                            familyAccountDeletedList.setVisibility(View.GONE);
                        }

                        if(account.length() > 0) {
                            for (int i = 0; i < account.length(); i++) {
                                JSONObject jobj = account.getJSONObject(i);
                                familyAccount = new PParkerFamilyAccount(jobj);
                                parkerAccounts.add(familyAccount);
                            }
                            familyAccountAdapter = new ParkerFamilyAccountListAdapter(this, parkerAccounts, false, false);
                            familyAccountAdapter.setNotifyDataSetChangedCallback(accounts -> {
                                if(accounts.size() > 0) {
                                    // This is to set the height of the
                                    // list according to the number of
                                    // list items.
                                    ViewGroup.LayoutParams params = familyAccountList.getLayoutParams();
                                    if (accountListItemHeight == 0) {
                                        View itemView = familyAccountAdapter.getView(0, null, familyAccountList);
                                        itemView.measure(0, 0);
                                        accountListItemHeight = itemView.getMeasuredHeight();
                                        accountListItemHeight = accountListItemHeight + 30;
                                    }
                                    params.height = (familyAccountAdapter.getCount() * accountListItemHeight);
                                    familyAccountList.setLayoutParams(params);
                                }
                            });
                            familyAccountAdapter.notifyDataSetChanged();
                            familyAccountList.setAdapter(familyAccountAdapter);
                            familyAccountList.setOnItemClickListener((parent, view, position, id) -> {
                                // In payment flow, the family's wallet id (as zoneCashId) and
                                // family id go back to the caller under result code PICK_FAMILY,
                                // and this screen closes. Otherwise the family's details screen
                                // opens on top, carrying its id, name and owner id, and this
                                // screen stays open.
                                if(paymentFlow) {
                                    PParkerFamilyAccount picked = parkerAccounts.get(position);
                                    Intent previous = new Intent();
                                    previous.putExtra("zoneCashId", picked.getWalletId());
                                    previous.putExtra("currentFamilyId", picked.getId());
                                    setResult(SessionHelper.PICK_FAMILY, previous);
                                    finish();
                                } else {
                                    PParkerFamilyAccount picked = parkerAccounts.get(position);
                                    Intent intent = new Intent(this, FamilyAccountDetailsActivity.class);
                                    intent.putExtra("familyId", picked.getId());
                                    intent.putExtra("familyName", picked.getName());
                                    intent.putExtra("ownerId", picked.getOwnerId());
                                    startActivity(intent);
                                }
                            });
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        this.familyAccountList.setScrollContainer(false);
        this.familyAccountOwnedList.setScrollContainer(false);
        this.familyAccountDeletedList.setScrollContainer(false);
    }

    /**
     * Click handler for the join button: opens the join screen and closes this one.
     */
    public void onJoinFamily(View view) {
        Intent intent = new Intent(this, JoinFamilyAccountActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Click handler for the create button: opens the create screen and closes this one.
     */
    public void onCreateFamily(View view) {
        Intent intent = new Intent(this, FamilyAccountCreateActivity.class);
        startActivity(intent);
        finish();
    }

}
