/*
 * Shows a list of eligibility entries in which some entries are section headers and the rest are
 * items, each drawn from its own layout. getItemViewType reads isHeader from the list the adapter
 * was built with, and getView inflates a header row or an item row to match. Item rows show the
 * partner, description, validity dates and a discount line. They also show a button whose label,
 * tag and listener depend on the entry's default value. The same listener receives both enroll and
 * activate taps, which differ only in the tag they carry.
 */
package com.veldavik.mobile.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.utils.PEligibility;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class PEligibilityListAdapter extends ArrayAdapter<PEligibility> {

    /**
     * View type codes returned by getItemViewType.
     */
    private static final int HEADER = 0;
    private static final int ITEM = 1;

    private final View.OnClickListener activateClickListener;
    private final LayoutInflater inflater;
    /**
     * This is the same list handed to ArrayAdapter. getItem and getItemViewType read it directly
     * by position.
     */
    private final ArrayList<PEligibility> data;

    public PEligibilityListAdapter(Context context, ArrayList<PEligibility> objects, View.OnClickListener activateBtnListener) {
        super(context, R.layout.eligibility_list_item, objects);
        activateClickListener = activateBtnListener;
        data = objects;
        inflater = LayoutInflater.from(context);
    }

    @Override
    @NonNull
    public View getView(int pos, View convertView, @NonNull ViewGroup parent) {
        // A new row is inflated on every call and convertView is never used, so a header row is
        // never recycled into an item position.
        PEligibility eligibility = getItem(pos);
        View row;
        if (getItemViewType(pos) == HEADER) {
            row = getHeaderView(eligibility, parent);
        }
        else {
            row = getItemView(eligibility,parent);
        }
        return row;
    }

    @Override
    public int getItemViewType(int position) {
        if (data.get(position).isHeader()) {
            return HEADER;
        }
        else {
            return ITEM;
        }
    }

    @Override
    public PEligibility getItem(int position) {
        return data.get(position);
    }

    private View getHeaderView(PEligibility eligibility, ViewGroup parent) {
        View row = inflater.inflate(R.layout.eligibility_header, parent, false);
        TextView headerNameView = row.findViewById(R.id.eligibilityHeaderName);
        headerNameView.setText(eligibility.getHeaderName());
        return row;
    }

    private View getItemView(PEligibility eligibility, ViewGroup parent) {
        View row = inflater.inflate(R.layout.eligibility_list_item, parent, false);
        TextView partnerNameView = row.findViewById(R.id.eligibilityPartnerName);
        TextView descriptionView = row.findViewById(R.id.eligibilityDescription);
        TextView validFromView = row.findViewById(R.id.valid_from_eligibility_data);
        TextView validToView = row.findViewById(R.id.valid_to_eligibility_data);
        TextView discountView = row.findViewById(R.id.eligibilityDiscount);
        ImageView iconView = row.findViewById(R.id.eligibilityIcon);
        Button activateEligibility = row.findViewById(R.id.activateEligibility);
        partnerNameView.setText(eligibility.getPartner_name());
        descriptionView.setText(eligibility.getVerificationDescription());
        validFromView.setText(" "+eligibility.getValid_from()+" ");
        validToView.setText(" "+eligibility.getValid_to());
        String discount = "";
        // With no discount details the discount line is left empty. A type name outside the four
        // cases also leaves it empty.
        if (eligibility.getDiscount_details_JSON()!=null) {
            switch (eligibility.getType_name()) {
                case "percentage":
                    discount = "Discount: "+eligibility.getRate()+"%";
                    break;
                case "flat":
                    // The flat rate is a whole number of cents and must parse as an int. For
                    // example, "250" becomes 2.5, which the "0.00" format turns into "Discount: $
                    // 2.50".
                    int rate = Integer.parseInt(eligibility.getRate());
                    double rate_cents = rate/100.0;
                    DecimalFormat centsFormat = new DecimalFormat("0.00");
                    String discount_cents = centsFormat.format(rate_cents);

                    discount = "Discount: $ "+discount_cents;
                    break;
                case "directticket":
                    discount = "Discount: Direct Ticket";
                    break;
                case "newticket":
                    discount = "Discount: New Ticket";
                    break;
                default:
                    break;
            }
        }
        discountView.setText(discount);
        // The default value decides the button: null gives ENROLL with a '<'-joined tag, "0" gives
        // ACTIVATE, and "1" hides it. Any other value leaves the button as inflated, with no
        // listener.
        if (eligibility.getDefaultValue() == null) {
            // Enrollment data is passed to the click listener as a '<'-separated tag
            activateEligibility.setTag(eligibility.getPartner_name()+"<"+eligibility.getVerification_id()+"<"+eligibility.getVerificationType_logo_url()+"<"+
                    eligibility.getSignup_instruction());
            activateEligibility.setOnClickListener(activateClickListener);
            activateEligibility.setText("ENROLL");
        }
        else if (eligibility.getDefaultValue().equals("0")) {
            // Here the tag is the bare identifier, with no '<' separators, unlike the enrollment
            // tag above.
            activateEligibility.setTag(eligibility.getIdentifier());
            activateEligibility.setOnClickListener(activateClickListener);
            activateEligibility.setText("ACTIVATE");
        }
        else if (eligibility.getDefaultValue().equals("1")) {
            activateEligibility.setVisibility(View.GONE);
        }
        if (eligibility.getVerificationType_logo()!=null) {
            iconView.setImageBitmap(eligibility.getVerificationType_logo());
        }
        else {
            // Without a logo bitmap, the icon gets a transparent drawable so it shows nothing.
            Drawable transparentDrawable = new ColorDrawable(Color.TRANSPARENT);
            iconView.setImageDrawable(transparentDrawable);
        }

        return row;
    }

}
