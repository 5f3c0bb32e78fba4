/*
 * Shows the transaction history of one zone-cash account in a list where tapping a row expands it
 * and collapses the one expanded before. onCreate reads the offer name, balance and optional
 * family data from the intent extras, initComponents fills the header labels and attaches the
 * adapter over zoneCashHistoryList, and loadZoneCashHistory fills that list from the server. Back
 * returns to the family screen when family data came in, otherwise it just finishes.
 */
package com.veldavik.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.adapters.ZoneCashHistoryListAdapter;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.PZoneCashHistory;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class ZoneCashHistoryActivity extends PActivity {
    private final ArrayList<PZoneCashHistory> zoneCashHistoryList = new ArrayList<>();
    private String offerName, offerCurrentBalance, walletId, familyId, invites, members;
    private ArrayAdapter<PZoneCashHistory> listAdapter;
    /**
     * The last tapped row, kept so it can be collapsed when another row is tapped.
     */
    private PZoneCashHistory currentExpandedObject;
    private boolean navigateToFamilyDetails = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zone_cash_history);

        final Intent intent = getIntent();

        if (intent.getExtras() != null) {
            offerName = intent.getExtras().getString("offerName");
            offerCurrentBalance = intent.getExtras().getString("offerCurrentBalance");
            // The other family values are read only when walletId is present, and walletId's
            // presence also turns on the family back route.
            if(intent.getExtras().containsKey("walletId")) {
                walletId = intent.getExtras().getString("walletId");
                familyId = intent.getExtras().getString("familyId");
                invites = intent.getExtras().getString("invites");
                members = intent.getExtras().getString("members");
                navigateToFamilyDetails = true;
            }
        }
        initComponents();
    }

    @Override
    public void navigateBack() {
        if(navigateToFamilyDetails)
            openFamilyAccountManageActivity();
        else
            finish();
    }

    /**
     * This screen is finished here, so it does not stay on the back stack beneath the family screen.
     */
    private void openFamilyAccountManageActivity(){
        Intent intent = new Intent(this, FamilyAccountManageActivity.class);
        intent.putExtra("walletId", walletId);
        intent.putExtra("familyId", familyId);
        intent.putExtra("invites", invites);
        intent.putExtra("members", members);
        startActivity(intent);
        finish();
    }

    private void initComponents() {
        setViewText(findViewById(R.id.viewHeader), Strings.get(R.string.zch_window_title, offerName));

        setViewText(findViewById(R.id.currentBalText), Strings.get(R.string.zch_current_balance_label, offerCurrentBalance));
        setViewText(findViewById(R.id.dateColumnLabel), Strings.get(R.string.zch_date_label));
        setViewText(findViewById(R.id.eventColumnLabel), Strings.get(R.string.zch_column_event));
        setViewText(findViewById(R.id.amountColumnLabel), Strings.get(R.string.zch_transaction_amount_label));
        setViewText(findViewById(R.id.balanceColumnLabel), Strings.get(R.string.zch_post_balance_line_item));

        ((ListView) findViewById(R.id.zone_cash_history_list)).setOnItemClickListener(
                (adapterView, view, i, l) -> {
                    // Only one row stays expanded: tapping another row collapses the previous one,
                    // and tapping the same row toggles it. Example: with A expanded, tapping B
                    // expands B; tapping B again collapses it, and B stays the current object.
                    PZoneCashHistory nextObject = zoneCashHistoryList.get(i);
                    if (currentExpandedObject != null && currentExpandedObject != nextObject) {
                        currentExpandedObject.isExpanded = false;
                    }
                    nextObject.isExpanded = !nextObject.isExpanded;
                    currentExpandedObject = nextObject;
                    listAdapter.notifyDataSetChanged();
                });

        // The adapter wraps the same list instance the loader fills, so notifyDataSetChanged shows
        // the appended entries.
        listAdapter = new ZoneCashHistoryListAdapter(this, R.layout.zone_cash_history_detail, zoneCashHistoryList);
        ((ListView) findViewById(R.id.zone_cash_history_list)).setAdapter(listAdapter);

        loadZoneCashHistory();
    }

    private void loadZoneCashHistory() {
        showSpinner(Strings.get(R.string.zch_loading));
        PRestService.getZoneCashHistory(new HashMap<String, String>() {{
                                            // The id is read from activityParams under the
                                            // zoneCashId key, the same key the detail screen puts
                                            // in its intent.
                                            put("zoneCashId", activityParams.getString("zoneCashId"));
                                        }},
                response -> {
                    hideSpinner();

                    try {
                        // The list is shown before parsing; a parse error or a server failure
                        // switches back to the no_history view and shows the API error.
                        setViewVisibility(findViewById(R.id.no_history), false);
                        setViewVisibility(findViewById(R.id.zone_cash_history_list), true);
                        JSONArray history = response.getJSONArray("data");
                        for (int i = 0; i < history.length(); i++) {
                            // Entries are appended in the server's order without clearing the list
                            // first.
                            zoneCashHistoryList.add(new PZoneCashHistory(history.getJSONObject(i)));
                        }
                        runOnUiThread(listAdapter::notifyDataSetChanged);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        setViewVisibility(findViewById(R.id.no_history), true);
                        setViewVisibility(findViewById(R.id.zone_cash_history_list), false);
                        ViewUtils.showApiErrorMessage();
                    }
                },
                response -> {
                    hideSpinner();
                    setViewVisibility(findViewById(R.id.no_history), true);
                    setViewVisibility(findViewById(R.id.zone_cash_history_list), false);
                    ViewUtils.showApiErrorMessage(response);
                });
    }
}
