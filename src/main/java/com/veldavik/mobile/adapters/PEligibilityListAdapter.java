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

/**
 * Eligibility list that mixes header rows and item rows. The type of each row comes from
 * PEligibility.isHeader().
 */
public class PEligibilityListAdapter extends ArrayAdapter<PEligibility> {

    private static final int HEADER = 0;
    private static final int SECTION = 1;

    private final View.OnClickListener activateClickListener;
    private final LayoutInflater inf;
    private final ArrayList<PEligibility> data;

    public PEligibilityListAdapter(Context context, ArrayList<PEligibility> objects, View.OnClickListener activateBtnListener) {
        super(context, R.layout.eligibility_list_item, objects);
        activateClickListener = activateBtnListener;
        data = objects;
        inf = LayoutInflater.from(context);
    }

    @Override
    @NonNull
    public View getView(int pos, View convertView, @NonNull ViewGroup parent) {
        // Every row is inflated fresh and convertView is ignored, so no state carries over between
        // rows.
        PEligibility pE = getItem(pos);
        View row;
        if (getItemViewType(pos) == HEADER) {
            row = getHeaderView(pE, parent);
        }
        else {
            row = getItemView(pE,parent);
        }
        return row;
    }

    @Override
    public int getItemViewType(int position) {
        if (data.get(position).isHeader()) {
            return HEADER;
        }
        else {
            return SECTION;
        }
    }

    /**
     * Reads the same list that was handed to the ArrayAdapter, so both see the same data.
     */
    @Override
    public PEligibility getItem(int position) {
        return data.get(position);
    }

    private View getHeaderView(PEligibility pE, ViewGroup parent) {
        View row = inf.inflate(R.layout.eligibility_header, parent, false);
        TextView x = row.findViewById(R.id.eligibilityHeaderName);
        x.setText(pE.getHeaderName());
        return row;
    }

    private View getItemView(PEligibility pE, ViewGroup parent) {
        View row = inf.inflate(R.layout.eligibility_list_item, parent, false);
        TextView t = row.findViewById(R.id.eligibilityPartnerName);
        TextView u = row.findViewById(R.id.eligibilityDescription);
        TextView v = row.findViewById(R.id.valid_from_eligibility_data);
        TextView w = row.findViewById(R.id.valid_to_eligibility_data);
        TextView x = row.findViewById(R.id.eligibilityDiscount);
        ImageView i = row.findViewById(R.id.eligibilityIcon);
        Button activateEligibility = row.findViewById(R.id.activateEligibility);
        t.setText(pE.getPartner_name());
        u.setText(pE.getVerificationDescription());
        v.setText(" "+pE.getValid_from()+" ");
        w.setText(" "+pE.getValid_to());
        String discount = "";
        // When discount details are present, the type name must be non-null, because a switch on a
        // null String throws. Unknown types leave the discount text empty.
        if (pE.getDiscount_details_JSON()!=null) {
            switch (pE.getType_name()) {
                case "percentage":
                    discount = "Discount: "+pE.getRate()+"%";
                    break;
                case "flat":
                    // A flat rate is an integer count of cents: "250" gives 2.5, which shows as
                    // "Discount: $ 2.50". A non-integer rate throws NumberFormatException.
                    int rate = Integer.parseInt(pE.getRate());
                    double rate_cents = rate/100.0;
                    DecimalFormat f = new DecimalFormat("0.00");
                    String discount_cents = f.format(rate_cents);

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
        x.setText(discount);
        // The default value chooses the button. null means enroll, with the enrollment data as the
        // tag. "0" means activate, with the identifier as the tag. "1" hides the button. Any other
        // value leaves the button as inflated, with no listener.
        if (pE.getDefaultValue() == null) {
            // Enrollment data is passed to the click listener as a '<'-separated tag
            activateEligibility.setTag(pE.getPartner_name()+"<"+pE.getVerification_id()+"<"+pE.getVerificationType_logo_url()+"<"+
                    pE.getSignup_instruction());
            activateEligibility.setOnClickListener(activateClickListener);
            activateEligibility.setText("ENROLL");
        }
        else if (pE.getDefaultValue().equals("0")) {
            activateEligibility.setTag(pE.getIdentifier());
            activateEligibility.setOnClickListener(activateClickListener);
            activateEligibility.setText("ACTIVATE");
        }
        else if (pE.getDefaultValue().equals("1")) {
            activateEligibility.setVisibility(View.GONE);
        }
        if (pE.getVerificationType_logo()!=null) {
            i.setImageBitmap(pE.getVerificationType_logo());
        }
        else {
            // With no logo, the icon slot still takes a transparent drawable, so the row shows no
            // image.
            Drawable transparentDrawable = new ColorDrawable(Color.TRANSPARENT);
            i.setImageDrawable(transparentDrawable);
        }

        return row;
    }

}
