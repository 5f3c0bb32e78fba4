/*
 * Lists zone-cash purchase offers, each with a name, an optional detail line, a price description
 * and a buy button. getView reuses or inflates a row, then setupViews first sets the texts and
 * then wires the buy button. All buttons share one click listener from the caller, and each button
 * carries its row position as its tag, which is how the listener can tell which offer was tapped.
 */
package com.veldavik.mobile.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.utils.PZoneCashOffer;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

public class ZoneCashOfferListAdapter extends AutoSizeListAdapter<PZoneCashOffer>
{
	private final View.OnClickListener buyButtonClickListener;

	public ZoneCashOfferListAdapter(Context context, View.OnClickListener buyButtonClickListener)
	{
		super(context, R.layout.zone_cash_offer);

		this.buyButtonClickListener = buyButtonClickListener;
	}

	@Override
	@NonNull
	public View getView(int position, View convertView, @NonNull ViewGroup parent)
	{
		View offerView;

		if (convertView != null)
		{
			offerView = convertView;
		}
		else
		{
			offerView = LayoutInflater.from(getContext()).inflate(R.layout.zone_cash_offer, parent, false);
		}

		setupViews(position, offerView);
		return offerView;
	}

	private void setupViews(int position, View offerView)
	{
		setViewText(position, offerView);
		setupBuyOfferButton(position, offerView);
	}

	private void setViewText(int position, View offerView)
	{
		PZoneCashOffer offer = getItem(position);

		((TextView) offerView.findViewById(R.id.newOfferDesc)).setText(offer.getName());
		((TextView) offerView.findViewById(R.id.newOfferDescDetail)).setText(offer.getDescription());
		// Without a description the detail line is collapsed rather than left as an empty gap.
		offerView.findViewById(R.id.newOfferDescDetail).setVisibility(offer.getDescription() != null ? View.VISIBLE : View.GONE);
		((TextView) offerView.findViewById(R.id.newOfferlogicdescription)).setText(getOfferDescription(offer));
	}

	private void setupBuyOfferButton(int position, View offerView)
	{
		Button buyOfferButton = (Button) offerView.findViewById(R.id.offerBuy);
		// Reset on every bind because a recycled row would otherwise carry the position of the
		// offer it showed before.
		buyOfferButton.setTag(position);
		buyOfferButton.setOnClickListener(buyButtonClickListener);
	}

	private String getOfferDescription(PZoneCashOffer offer)
	{
		// Both amounts arrive as strings of cents and go through Integer.parseInt, so a
		// non-numeric value throws; the offer value is parsed even when only the buy price is
		// shown.
		String buyValue = ViewUtils.getDollarsFromCents(Integer.parseInt(offer.getBuyAmountInCents()));
		String offerValue = ViewUtils.getDollarsFromCents(Integer.parseInt(offer.getValueIncents()));
		// The one-value text is the default, e.g. buy "1000" with value "1100" shows only the
		// 1000-cent price unless the offer type is 2.
		String offerDesc = Strings.get(R.string.zcp_simple_buy_detail, buyValue);
		if (offer.getOfferTypeId() == 2) // offer type 2 also shows the value received
		{
			offerDesc = Strings.get(R.string.zcp_buy_detail, buyValue, offerValue);
		}

		return offerDesc;
	}
}
