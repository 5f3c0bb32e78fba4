/*
 * Fills each row of the given item layout with the vehicle's full name, reusing recycled rows and
 * inflating only when none is passed in.
 */
package com.veldavik.mobile.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.utils.PVehicle;

public class PVehicleListAdapter extends AutoSizeListAdapter<PVehicle> {
    /**
     * Layout inflated for new rows. It must contain a vehicleName TextView.
     */
    private final int itemResource;

    public PVehicleListAdapter(Context context, int itemResource) {
        super(context, itemResource);
        this.itemResource = itemResource;
    }

    @Override
    @NonNull
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(itemResource, parent, false);
        }
        TextView nameTextView = convertView.findViewById(R.id.vehicleName);
        nameTextView.setText(getItem(position).getFullName());
        return convertView;
    }
}
