/*
 * Binds a list of zone-cash history entries, each a purchase that funded the balance or a usage
 * that spent it, into expandable rows. The adapter keeps its own reference to the list it was
 * built with and reads entries from it by position. getView reuses or inflates a row, then
 * setupViews runs five binding steps in a fixed order: dates and balance, event type, used-by,
 * plate number, and the expand state. Because rows are recycled, each step sets visibility in both
 * of its branches so nothing from a previous entry stays visible.
 */
package com.veldavik.mobile.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.animations.PListExpandAnimation;
import com.veldavik.mobile.utils.PZoneCashHistory;
import com.veldavik.mobile.utils.Strings;

import java.util.ArrayList;
import java.util.List;

public class ZoneCashHistoryListAdapter extends ArrayAdapter<PZoneCashHistory>
{
	/**
	 * Replaced in the constructor by the caller's list, so later changes to that list show up here
	 * and in the superclass alike.
	 */
	private List<PZoneCashHistory> zoneCashHistoryList = new ArrayList<>();

	public ZoneCashHistoryListAdapter(Context context, int resource, List<PZoneCashHistory> zoneCashHistoryList)
	{
		super(context, resource, zoneCashHistoryList);

		this.zoneCashHistoryList = zoneCashHistoryList;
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
			offerView = LayoutInflater.from(getContext()).inflate(R.layout.zone_cash_history_detail, parent, false);
		}

		setupViews(position, offerView);
		return offerView;
	}

	private void setupViews(int position, View historyItemView)
	{
		PZoneCashHistory historyObject = zoneCashHistoryList.get(position);

		setupBasicViews(historyItemView, historyObject);
		setupHistoryTypeViews(historyItemView, historyObject);
		setupUsedByView(historyItemView, historyObject);
		setupLpnView(historyItemView, historyObject);
		setupDetailView(historyItemView, historyObject);
	}

	private void setupBasicViews(View historyItemView, PZoneCashHistory historyObject)
	{
		((TextView) historyItemView.findViewById(R.id.zone_cash_history_row_date)).setText(historyObject.getTransactionDate());
		((TextView) historyItemView.findViewById(R.id.eventDatetext)).setText(historyObject.getTransactionDateFriendly());
		((TextView) historyItemView.findViewById(R.id.zone_cash_history_row_balance)).setText(historyObject.getFormattedNewBalance());
	}

	private void setupHistoryTypeViews(View historyItemView, PZoneCashHistory historyObject)
	{
		// Only "purchase" and "usage" are handled; any other type leaves these fields exactly as
		// the recycled row had them.
		if (historyObject.getType().equals("purchase"))
		{
			// The card line needs both card type and tail, and treats the literal text "null" the
			// same as a missing value, since the data can carry it as a string.
			if (historyObject.getCardType() != null && !("null".equals(historyObject.getCardType()))
					&& historyObject.getTail() != null && !("null".equals(historyObject.getTail())))
			{
				((TextView) historyItemView.findViewById(R.id.cardInfoText)).setText(Strings.get(R.string.zch_card_info, historyObject.getFormattedChargeAmount(), historyObject.getCardType(), historyObject.getTail()));
				historyItemView.findViewById(R.id.cardInfoText).setVisibility(View.VISIBLE);
			}
			else
			{
				historyItemView.findViewById(R.id.cardInfoText).setVisibility(View.GONE);
			}
			((TextView) historyItemView.findViewById(R.id.creditAmountText)).setText(historyObject.getFormattedCreditAmount());
			((TextView) historyItemView.findViewById(R.id.debitAmountText)).setText(Strings.get(R.string.na));
			((TextView) historyItemView.findViewById(R.id.zone_cash_history_row_event)).setText(Strings.get(R.string.zch_funded));
			((TextView) historyItemView.findViewById(R.id.eventText)).setText(Strings.get(R.string.zch_funded));
			((TextView) historyItemView.findViewById(R.id.zone_cash_history_row_charge)).setText(historyObject.getFormattedChargeAmount());
			// Purchases show the credit area and hide the debit area; the usage branch does the
			// reverse, so only one amount area is visible at a time.
			historyItemView.findViewById(R.id.creditlayoutarea).setVisibility(View.VISIBLE);
			historyItemView.findViewById(R.id.debitlayoutarea).setVisibility(View.GONE);
		}
		else if (historyObject.getType().equals("usage"))
		{
			((TextView) historyItemView.findViewById(R.id.creditAmountText)).setText(Strings.get(R.string.na));
			((TextView) historyItemView.findViewById(R.id.debitAmountText)).setText(historyObject.getFormattedChargeAmount());
			((TextView) historyItemView.findViewById(R.id.zone_cash_history_row_event)).setText(Strings.get(R.string.zch_parked));
			((TextView) historyItemView.findViewById(R.id.eventText)).setText(Strings.get(R.string.zch_parked));
			((TextView) historyItemView.findViewById(R.id.zone_cash_history_row_charge)).setText("(".concat(historyObject.getFormattedChargeAmount()).concat(")"));
			historyItemView.findViewById(R.id.creditlayoutarea).setVisibility(View.GONE);
			historyItemView.findViewById(R.id.debitlayoutarea).setVisibility(View.VISIBLE);
			// Usage entries never show card info, which also clears a card line left over from a
			// recycled purchase row.
			historyItemView.findViewById(R.id.cardInfoText).setVisibility(View.GONE);
		}
	}

	private void setupUsedByView(View historyItemView, PZoneCashHistory historyObject)
	{
		// The text "null" marks no user here, and label and value are hidden or shown together.
		if (historyObject.getUsedBy().equals("null"))
		{
			historyItemView.findViewById(R.id.usedByLabel).setVisibility(View.GONE);
			historyItemView.findViewById(R.id.usedByText).setVisibility(View.GONE);
		}
		else
		{
			((TextView) historyItemView.findViewById(R.id.usedByText)).setText(historyObject.getUsedBy());
			historyItemView.findViewById(R.id.usedByLabel).setVisibility(View.VISIBLE);
			historyItemView.findViewById(R.id.usedByText).setVisibility(View.VISIBLE);
		}
	}

	private void setupLpnView(View historyItemView, PZoneCashHistory historyObject)
	{
		// Same rule as used-by: the text "null" means no plate number, and both label and value
		// are hidden.
		if (historyObject.getLPN().equals("null"))
		{
			historyItemView.findViewById(R.id.zcHistoryLpnLabel).setVisibility(View.GONE);
			historyItemView.findViewById(R.id.lpnText).setVisibility(View.GONE);
		}
		else
		{
			((TextView) historyItemView.findViewById(R.id.lpnText)).setText(historyObject.getLPN());
			historyItemView.findViewById(R.id.zcHistoryLpnLabel).setVisibility(View.VISIBLE);
			historyItemView.findViewById(R.id.lpnText).setVisibility(View.VISIBLE);
		}
	}

	private void setupDetailView(View historyItemView, PZoneCashHistory historyObject)
	{
		View historyDetail = historyItemView.findViewById(R.id.zone_cash_history_detail_view);
		// The expanded flag lives on the history entry, so expansion survives scrolling and
		// rebinding of rows.
		if (historyObject.isExpanded)
		{
			((LinearLayout.LayoutParams) historyDetail.getLayoutParams()).bottomMargin = (int) getContext().getResources().getDimension(R.dimen.history_item_expanded_bottom_margin);

			// The margin is set before the animation starts so the expanded detail opens with its
			// bottom spacing already in place.
			historyDetail.startAnimation(new PListExpandAnimation(historyDetail, 0));
		}
		else
		{
			historyDetail.setVisibility(View.GONE);
		}
	}
}
