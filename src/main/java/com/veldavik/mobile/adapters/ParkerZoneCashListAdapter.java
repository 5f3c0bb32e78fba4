/*
 * Renders a list of zone-cash accounts, one row per account, showing a funding-source icon, the
 * account name and a line of card tail plus current balance. getView reuses a recycled row or
 * inflates a new one, then setupViews reads the account from the adapter's items and overwrites
 * every bound field, so a recycled row never keeps the previous account's values.
 */
package com.veldavik.mobile.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.utils.PCard;
import com.veldavik.mobile.utils.PParkerZoneCash;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

public class ParkerZoneCashListAdapter extends AutoSizeListAdapter<PParkerZoneCash>
{
	public ParkerZoneCashListAdapter(Context context)
	{
		super(context, R.layout.parker_zonecash_offer_row);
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
			offerView = LayoutInflater.from(getContext()).inflate(R.layout.parker_zonecash_offer_row, parent, false);
		}

		setupViews(position, offerView);
		return offerView;
	}

	private void setupViews(int position, View offerView)
	{
		PParkerZoneCash account = getItem(position);

		ImageView fundingSourceImage = (ImageView) offerView.findViewById(R.id.fundingSourceImage);
		// A non-null PayPal id selects the PayPal logo; only when it is null does the card type of
		// the offer card choose the image.
		if (account.getPaypalId() != null)
		{
			fundingSourceImage.setImageResource(R.drawable.paypal_logo_white);
		}
		else
		{
			fundingSourceImage.setImageResource(PCard.getResourceForCardType(account.getOfferCard()));
		}

		((TextView) offerView.findViewById(R.id.walletName)).setText(account.getName());

		// Starts empty so PayPal accounts show only the balance part, while card accounts get a
		// prefix, e.g. tail "1234" gives "*1234 " and no card gives "*???? ".
		String walletInfo = "";
		if (account.getPaypalId() == null)
		{
			if(account.getPaypalId() == null && account.getOfferCard() != null)
			{
				walletInfo = "*" + account.getOfferCard().getCardTail() + " ";
			}
			else if(account.getPaypalId() == null)
			{
				walletInfo = "*" + "???? ";
			}
		}

		// The balance arrives as a string of cents and is parsed with Integer.parseInt, so "250"
		// is passed on as 250 cents; a non-numeric or null balance throws rather than showing a
		// blank.
		walletInfo += Strings.get(R.string.zcb_current_balance).concat(" ")
				.concat(ViewUtils.getDollarsFromCents(Integer.parseInt(account.getBalanceInCents())));
		((TextView) offerView.findViewById(R.id.walletInfo)).setText(walletInfo);
	}
}
