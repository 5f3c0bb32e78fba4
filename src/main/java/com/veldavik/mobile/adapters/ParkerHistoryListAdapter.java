/*
 * Shows parking history entries in a RecyclerView, where each row is a header that can expand into
 * a detail panel. The adapter handles row taps itself: a tap toggles that entry's isExpanded flag,
 * closes any other expanded entry, remembers the tapped entry and rebinds every row. Binding
 * clears the row's detail container. For expanded entries it then adds confirmation items, an
 * optional divider, titled sub-item groups and action buttons before animating the panel. The
 * action and additional-info buttons run Runnables that take no argument; getCurrentExpandedObject
 * returns the entry tapped last.
 */
package com.veldavik.mobile.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.annimon.stream.Stream;
import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.animations.PListExpandAnimation;
import com.veldavik.mobile.utils.PConfirmationItem;
import com.veldavik.mobile.utils.PParkerHistory;
import com.veldavik.mobile.utils.PSubItem;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.utils.Whitelabel;

import java.util.ArrayList;
import java.util.List;

public class ParkerHistoryListAdapter extends RecyclerView.Adapter<ParkerHistoryListAdapter.ViewHolder> implements View.OnClickListener {
    /**
     * The constructor replaces this with the caller's list, kept by reference rather than copied.
     */
    private List<PParkerHistory> parkerHistoryList = new ArrayList<>();
    private final LayoutInflater inflater;
    /**
     * Holds the last tapped entry. It is set on every tap, so it stays set even after that entry
     * is closed again.
     */
    private PParkerHistory currentExpandedObject;
    /**
     * Runs when a tap closes an entry and the operator has parking enabled.
     */
    private Runnable sessionCallback;
    private Runnable emailReceiptCallback;
    private Runnable ticketDisputeCallback;
    private Runnable payTicketCallback;
    private Runnable updateAdditionalInfoCallback;

    public ParkerHistoryListAdapter(Context context, List<PParkerHistory> parkerHistoryList, Runnable sessionCallback, Runnable emailReceiptCallback, Runnable ticketDisputeCallback, Runnable payTicketCallback, Runnable updateAdditionalInfoCallback) {
        this.parkerHistoryList = parkerHistoryList;
        this.inflater = LayoutInflater.from(context);
        this.sessionCallback = sessionCallback;
        this.emailReceiptCallback = emailReceiptCallback;
        this.ticketDisputeCallback = ticketDisputeCallback;
        this.payTicketCallback = payTicketCallback;
        this.updateAdditionalInfoCallback = updateAdditionalInfoCallback;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View parkerHistoryView = inflater.inflate(R.layout.parker_history_detail, viewGroup, false);
        ViewGroup parkerHistoryItemDetailsView = parkerHistoryView.findViewById(R.id.parker_history_item_details);
        // A single listener, the adapter itself, serves every row. onClick finds the entry through
        // the row's layout params.
        parkerHistoryView.setOnClickListener(this);

        return new ViewHolder(parkerHistoryView, parkerHistoryItemDetailsView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        // Stored on the holder. onClick instead reads the adapter position from the row's layout
        // params.
        viewHolder.position = position;
        PParkerHistory parkerHistoryObject = parkerHistoryList.get(position);
        Context context = viewHolder.parkerHistoryView.getContext();
        setupParkerHistoryView(context, parkerHistoryObject, viewHolder.parkerHistoryView, viewHolder.parkerHistoryItemDetailsView);
    }

    @Override
    public void onClick(View view) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
        int position = lp.getViewAdapterPosition();
        // NO_POSITION is returned when the row is no longer tied to an adapter item, and then
        // nothing is toggled.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        PParkerHistory row = parkerHistoryList.get(position);
        // At most one entry stays expanded: the previous one is closed before the tapped one
        // flips. Tapping the same entry twice opens it and then closes it.
        if (currentExpandedObject != null && currentExpandedObject != row) {
            currentExpandedObject.isExpanded = false;
        }
        row.isExpanded = !row.isExpanded;
        currentExpandedObject = row;
        if (!row.isExpanded && MobileApp.getOperatorSettings().isParkingEnabled()) {
            sessionCallback.run();
        }
        // A full refresh rebinds both the closed row and the opened row in one pass.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return parkerHistoryList.size();
    }

    public PParkerHistory getCurrentExpandedObject() {
        return currentExpandedObject;
    }

    /**
     * Holds the row root and the container that receives the generated detail views.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View parkerHistoryView;
        public ViewGroup parkerHistoryItemDetailsView;
        public int position;

        public ViewHolder(View historyView, ViewGroup itemDetailsView) {
            super(historyView);
            this.parkerHistoryView = historyView;
            this.parkerHistoryItemDetailsView = itemDetailsView;
        }
    }

    private void setupParkerHistoryView(Context context, PParkerHistory parkerHistoryObject, View parkerHistoryView, ViewGroup parkerHistoryItemDetailsView) {
        // Detail views are added on every bind and holders are recycled, so the container is
        // emptied first. Without this, items from earlier binds would pile up.
        parkerHistoryItemDetailsView.removeAllViews();
        setupHeader(context, parkerHistoryObject, parkerHistoryView);
        View parkerHistoryDetailView = parkerHistoryView.findViewById(R.id.parker_history_detail_view);
        if (parkerHistoryObject.isExpanded) {
            LinearLayout.LayoutParams parkerHistoryDetailViewLayoutParams = (LinearLayout.LayoutParams) parkerHistoryDetailView.getLayoutParams();
            parkerHistoryDetailViewLayoutParams.bottomMargin = (int) context.getResources().getDimension(R.dimen.history_item_expanded_bottom_margin);
            // The build order is the display order: confirmation items, divider, sub-item groups,
            // then buttons.
            createConfirmationItems(context, parkerHistoryObject, parkerHistoryItemDetailsView);
            createLineDivider(parkerHistoryObject, parkerHistoryItemDetailsView);
            createSubItemsView(context, parkerHistoryObject, parkerHistoryItemDetailsView);
            setupButtons(parkerHistoryObject, parkerHistoryView);

            PListExpandAnimation animation = new PListExpandAnimation(parkerHistoryDetailView, 0);
            parkerHistoryDetailView.startAnimation(animation);
        } else {
            // A collapsed row hides the whole detail panel, whose children were already removed
            // above.
            parkerHistoryDetailView.setVisibility(View.GONE);
        }
    }

    private void setupHeader(Context context, PParkerHistory parkerHistoryObject, View parkerHistoryView) {
        TextView dateView = parkerHistoryView.findViewById(R.id.parker_history_row_date);
        dateView.setText(parkerHistoryObject.getFormattedEntryTime());
        dateView.setTypeface(ViewUtils.getDefaultBoldTypeFace(context));

        TextView feeView = parkerHistoryView.findViewById(R.id.parker_history_row_fee);
        feeView.setTypeface(ViewUtils.getDefaultBoldTypeFace(context));
        feeView.setText(parkerHistoryObject.getFormattedTotalFeeInCents());

        TextView zoneNameView = parkerHistoryView.findViewById(R.id.parker_history_row_zone_name);
        // A non-empty gated_parking setting replaces the zone name with a generic label chosen by
        // whether the zone type is "gated". Every other zone type gets the on-street label.
        if (!Whitelabel.getOperatorSettings().getString("gated_parking").isEmpty()) {
            String text = Strings.get(parkerHistoryObject.getZoneType().equals("gated") ?
                    R.string.gated_zone_type_history_label : R.string.on_street_zone_type_history_label);
            zoneNameView.setText(text);
        }
        else {
            zoneNameView.setText(parkerHistoryObject.getZoneName());
        }

        TextView zoneNumberView = parkerHistoryView.findViewById(R.id.parker_history_row_zone_number);
        zoneNumberView.setText(Strings.get(R.string.ph_header_zonenumber).concat(" ").concat(parkerHistoryObject.getZoneNumber()));
        // The zone number is shown only when the single zone number is "0". A null value hides it
        // too, since equals is called on the literal.
        zoneNumberView.setVisibility(!"0".equals(Whitelabel.getSingleZoneNumber()) ? View.GONE : View.VISIBLE);

        // Exactly one of the active and inactive markers is visible.
        parkerHistoryView.findViewById(R.id.activeSession).setVisibility(parkerHistoryObject.getIsActive() ? View.VISIBLE : View.GONE);
        parkerHistoryView.findViewById(R.id.inActiveSession).setVisibility(parkerHistoryObject.getIsActive() ? View.GONE : View.VISIBLE);
    }

    private void createConfirmationItems(Context context, PParkerHistory parkerHistoryObject, ViewGroup parkerHistoryItemDetailsView) {
        for (PConfirmationItem confirmItem : parkerHistoryObject.getConfirmationItems()) {
            // Inflated with no parent, so the root's layout_ attributes are not applied. The view
            // is attached later with addView.
            View confirmationItemView = inflater.inflate(R.layout.history_detail_conf_item, null);

            TextView labelView = confirmationItemView.findViewById(R.id.label);
            labelView.setTypeface(ViewUtils.getDefaultBoldTypeFace(context));
            labelView.setText(confirmItem.getLabel());

            TextView valueView = confirmationItemView.findViewById(R.id.value);
            valueView.setTypeface(ViewUtils.getDefaultTypeFace(context));
            // Values longer than 25 characters are cut. For example, a 30-character value shows
            // its first 25 characters plus "...", 28 in all. Sub-item values are not cut.
            valueView.setText(confirmItem.getValue().length() > 25 ?
                    confirmItem.getValue().substring(0, 25).concat("...") :
                    confirmItem.getValue());

            parkerHistoryItemDetailsView.addView(confirmationItemView);
        }
    }

    private void createLineDivider(PParkerHistory parkerHistoryObject, ViewGroup parkerHistoryItemDetailsView) {
        if (parkerHistoryObject.getSubItems().size() > 0) {
            // Given a root and no attachToRoot argument, inflate attaches the divider to the
            // container directly. It is drawn only when sub-items follow.
            inflater.inflate(R.layout.line_divider, parkerHistoryItemDetailsView);
        }
    }

    private void createSubItemsView(Context context, PParkerHistory parkerHistoryObject, ViewGroup parkerHistoryItemDetailsView) {
        Stream.of(parkerHistoryObject.getSubItems())
                .forEach(item -> createSubItems(item, context, parkerHistoryItemDetailsView));
    }

    /**
     * Each sub-item adds a bold title row followed by one label-value row per item, all appended
     * to the same detail container.
     */
    private void createSubItems(PSubItem subItem, Context context, ViewGroup parkerHistoryItemDetailsView) {
        View subTitleView = inflater.inflate(R.layout.history_subitem_title, null);
        TextView titleView = subTitleView.findViewById(R.id.title);
        titleView.setText(subItem.getName());
        titleView.setTypeface(ViewUtils.getDefaultBoldTypeFace(context));
        parkerHistoryItemDetailsView.addView(subTitleView);

        for (PConfirmationItem conItem : subItem.getItems()) {
            View subItemView = inflater.inflate(R.layout.history_detail_conf_item, null);

            TextView labelView = subItemView.findViewById(R.id.label);
            labelView.setTypeface(ViewUtils.getDefaultBoldTypeFace(context));
            labelView.setText(conItem.getLabel());

            TextView valueView = subItemView.findViewById(R.id.value);
            valueView.setTypeface(ViewUtils.getDefaultTypeFace(context));
            valueView.setText(conItem.getValue());

            parkerHistoryItemDetailsView.addView(subItemView);
        }
    }

    private void setupButtons(PParkerHistory parkerHistoryObject, View parkerHistoryView) {
        Button emailReceiptCompact = parkerHistoryView.findViewById(R.id.email_receipt_compact);
        Button disputeTicketCompact = parkerHistoryView.findViewById(R.id.dispute_ticket_compact);
        Button payTicketCompact = parkerHistoryView.findViewById(R.id.pay_ticket_compact);
        // The compact and full variants get the same callbacks; the count below decides which set
        // is visible.
        emailReceiptCompact.setOnClickListener(v -> this.emailReceiptCallback.run());
        disputeTicketCompact.setOnClickListener(v -> this.ticketDisputeCallback.run());
        payTicketCompact.setOnClickListener(v -> this.payTicketCallback.run());

        Button emailReceipt = parkerHistoryView.findViewById(R.id.email_receipt);
        Button disputeTicket = parkerHistoryView.findViewById(R.id.dispute_ticket);
        Button payTicket = parkerHistoryView.findViewById(R.id.pay_ticket);
        emailReceipt.setOnClickListener(v -> this.emailReceiptCallback.run());
        disputeTicket.setOnClickListener(v -> this.ticketDisputeCallback.run());
        payTicket.setOnClickListener(v -> this.payTicketCallback.run());

        boolean isDisputeTicketEnabled = parkerHistoryObject.getOperatorSettings().isEnabled("disputeticketenabled");
        boolean isPayTicketEnabled = parkerHistoryObject.getOperatorSettings().isEnabled("payticketenabled");

        // Counts the actions to show, from 0 to 3. Email receipt counts for entries that are not
        // active, and dispute and pay count when the entry's operator settings enable them.
        int buttonsCount = 0;
        buttonsCount += (!parkerHistoryObject.getIsActive() ? 1 : 0);
        buttonsCount += (isDisputeTicketEnabled ? 1 : 0);
        buttonsCount += (isPayTicketEnabled ? 1 : 0);

        // All six buttons start hidden, because the row may be recycled from an entry that showed
        // other buttons.
        for (Button button : new Button[]{emailReceipt, disputeTicket, payTicket, emailReceiptCompact, disputeTicketCompact, payTicketCompact}) {
            button.setVisibility(View.GONE);
        }
        // A single action uses its full-size button, and two actions use compact buttons. For
        // example, an inactive entry with dispute enabled and pay disabled counts 2, so compact
        // email and compact dispute appear. With 3, email and dispute use compact buttons and pay
        // uses the full-size one. With 0, none appear.
        if (buttonsCount == 1) {
            emailReceipt.setVisibility(!parkerHistoryObject.getIsActive() ? View.VISIBLE : View.GONE);
            disputeTicket.setVisibility(isDisputeTicketEnabled ? View.VISIBLE : View.GONE);
            payTicket.setVisibility(isPayTicketEnabled ? View.VISIBLE : View.GONE);
        } else if (buttonsCount == 2) {
            emailReceiptCompact.setVisibility(!parkerHistoryObject.getIsActive() ? View.VISIBLE : View.GONE);
            disputeTicketCompact.setVisibility(isDisputeTicketEnabled ? View.VISIBLE : View.GONE);
            payTicketCompact.setVisibility(isPayTicketEnabled ? View.VISIBLE : View.GONE);
        } else if (buttonsCount == 3) {
            emailReceiptCompact.setVisibility(View.VISIBLE);
            disputeTicketCompact.setVisibility(View.VISIBLE);
            payTicket.setVisibility(View.VISIBLE);
        }
        Button additionalInfo = parkerHistoryView.findViewById(R.id.update_additional_info);
        // Shown only in the fleet app and only when the entry has additional-info items.
        int visibility = Whitelabel.isFleetApp() && parkerHistoryObject.getAdditionalInfoItems().size() > 0 ? View.VISIBLE : View.GONE;
        additionalInfo.setVisibility(visibility);
        additionalInfo.setOnClickListener(v -> this.updateAdditionalInfoCallback.run());
    }

    /**
     * A linear scan by entry id that returns 0 both for the first row and when no id matches.
     */
    public int getPositionByEntryId(String entryId) {
        for (int i = 0; i < parkerHistoryList.size(); i++) {
            if (parkerHistoryList.get(i).getId().equals(entryId)) {
                return i;
            }
        }
        return 0;
    }
}
