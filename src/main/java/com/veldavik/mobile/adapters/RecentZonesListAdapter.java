package com.veldavik.mobile.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.utils.PRecentZone;
import com.veldavik.mobile.utils.Strings;

/**
 * Recent zones on the map search panel. Each row reads like the matching-zone row of the search,
 * e.g. "Parking Zone 123". The row layout must contain R.id.result_item.
 */
public class RecentZonesListAdapter extends AutoSizeListAdapter<PRecentZone> {
    private final int itemResource;

    public RecentZonesListAdapter(Context context, int itemResource) {
        super(context, itemResource);
        this.itemResource = itemResource;
    }

    @Override
    @NonNull
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(itemResource, parent, false);
        }
        TextView zoneView = convertView.findViewById(R.id.result_item);
        zoneView.setText(Strings.get(R.string.fp_parking_zone) + " " + getItem(position).getNumber());
        return convertView;
    }
}
