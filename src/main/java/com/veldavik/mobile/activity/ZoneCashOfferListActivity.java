/*
 * Shows the zone-cash offers held in the session and lets the user pick one to pay for. The offers
 * whose ids arrive in the "unbuyableOffers" intent extra are left out of the list. Tapping an
 * offer starts PaymentMethodActivity for a result, passing the offer's id and amounts. Any result
 * other than a cancel closes this list, and going back reports RESULT_CANCELED to the caller.
 */
package com.veldavik.mobile.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.veldavik.mobile.R;
import com.veldavik.mobile.adapters.ZoneCashOfferListAdapter;
import com.veldavik.mobile.i18n.AutoSizeListView;
import com.veldavik.mobile.utils.PZoneCashOffer;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.SessionHelper;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.ArrayList;

public class ZoneCashOfferListActivity extends PActivity {

    private ZoneCashOfferListAdapter offerListAdapter;
    /**
     * Ids of offers to hide. It stays null when the extra is absent, and the filter then keeps
     * every offer.
     */
    private ArrayList<String> unbuyableOffers;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_zone_cash_offer_list);
        setupUI(findViewById(R.id.parent));

        initComponents();
        loadOperatorZoneCashOffers();
    }

    private void initComponents() {
        final Bundle bundle = this.getIntent().getExtras();
        // The intent must carry extras, because the bundle is used without a null check.
        if (bundle.containsKey("unbuyableOffers")) {
            unbuyableOffers = bundle.getStringArrayList("unbuyableOffers");
        }

        // The click handler reads the tapped view's tag as an Integer position into the adapter,
        // so each row view must carry that tag.
        offerListAdapter = new ZoneCashOfferListAdapter(ZoneCashOfferListActivity.this, view ->
                chooseFundingSource(offerListAdapter.getItem((Integer) view.getTag())));

        final AutoSizeListView offerListView = (AutoSizeListView) findViewById(R.id.offer_list);
        offerListView.setAdapter(offerListAdapter);

        Typeface font = ViewUtils.getHelpTypeFace(getApplicationContext());
        final TextView overlay = (TextView) findViewById(R.id.overlay_text);
        overlay.setTypeface(font);
    }

    private void loadOperatorZoneCashOffers() {
        runOnUiThread(() -> offerListAdapter.clear());
        // For example, with session offers A, B and C and unbuyableOffers ["B"], the list gets A
        // and C.
        final ArrayList<PZoneCashOffer> availableOffers =
                Stream.of(Session.getCurrentZoneCashOffers())
                        .filter(offer -> unbuyableOffers == null || !unbuyableOffers.contains(offer.getId()))
                        .collect(Collectors.toCollection(ArrayList::new));

        // Both adapter updates go through runOnUiThread in the same order, so the clear always
        // runs before the new offers are added.
        runOnUiThread(() -> offerListAdapter.addAll(availableOffers));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Any result other than a cancel from the payment flow closes this list.
        if (resultCode != RESULT_CANCELED) {
            finish();
        }
    }

    private void chooseFundingSource(final PZoneCashOffer selectedOffer) {
        final Intent i = new Intent(this, PaymentMethodActivity.class);

        i.putExtra("zcPurchaseFlow", true);
        i.putExtra("offerBuyAmount", selectedOffer.getBuyAmountInCents());
        i.putExtra("offerValue", selectedOffer.getValueIncents());
        i.putExtra("offerId", selectedOffer.getId());

        // The request code is not checked in onActivityResult, so any non-cancel result from a
        // launched activity finishes this screen.
        startActivityForResult(i, SessionHelper.PICK_CARD);
    }

    @Override
    public void navigateBack() {
        Intent intent = new Intent();
        // Setting RESULT_CANCELED tells the caller that no offer was bought.
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    public void onHelpClick(View view) {
		// The overlay is shown and then raised above its siblings so that it covers the list.
		setViewVisibility(findViewById(R.id.swipe_overlay), true);
		this.runOnUiThread(() -> findViewById(R.id.swipe_overlay).bringToFront());
	}

	/**
	 * Hides whichever view was tapped, which is the overlay itself.
	 */
	public void onOverlayClicked(View view) {
		setViewVisibility(view, false);
	}
}
