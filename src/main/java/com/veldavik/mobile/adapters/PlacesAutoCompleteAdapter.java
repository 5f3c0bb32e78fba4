package com.veldavik.mobile.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.utils.GooglePlaceAutocompleteResult;

/**
 * Rows of the map search: place suggestions or search history entries, each showing the place
 * description. The row layout is chosen by the caller and must contain R.id.result_item.
 */
public class PlacesAutoCompleteAdapter extends AutoSizeListAdapter<GooglePlaceAutocompleteResult> {
    private final int itemResource;

    public PlacesAutoCompleteAdapter(Context context, int itemResource) {
        super(context, itemResource);
        this.itemResource = itemResource;
    }

    @Override
    @NonNull
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(itemResource, parent, false);
        }
        TextView descriptionView = convertView.findViewById(R.id.result_item);
        descriptionView.setText(getItem(position).getDescription());
        return convertView;
    }
}
