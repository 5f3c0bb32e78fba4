/*
 * List adapter for nearby parking zones with two row styles, chosen once by availabilityEnabled.
 * One is a plain row with distance, name and rate; the other adds a favorite icon, availability
 * marker, details and pay buttons and a separator. Each newly inflated row gets the matching
 * holder as its tag, and each bind casts the tag back to that holder type. Interactive views get
 * the row position as their tag. Through AutoSizeListAdapter, every data-set notification also
 * resizes the attached AutoSizeListView.
 */
package com.veldavik.mobile.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.utils.ZoneItem;

import java.text.DecimalFormat;

/**
 * {@link AutoSizeListAdapter} implementation listing nearby zones
 */
public class NearbyZonesListAdapter extends AutoSizeListAdapter<ZoneItem> {

    /**
     * Feet per kilometer; getDistanceString divides a zone's distance in feet by this.
     */
    private static final double FEET_IN_KILOMETER = 3280.84;
    private static final double FEET_IN_MILES = 5280.0;

    private final int resourceId;
    private final LayoutInflater inflater;
    /**
     * Final, so every row this adapter inflates uses the same layout kind, and the tag casts in
     * getView always match.
     */
    private final boolean availabilityEnabled;

    public NearbyZonesListAdapter(Context context, int resourceId, boolean availabilityEnabled) {
        super(context, resourceId);

        this.resourceId = resourceId;
        this.availabilityEnabled = availabilityEnabled;
        // The context must be an Activity, or this cast throws ClassCastException.
        inflater = ((Activity) context).getLayoutInflater();
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // Holders are only built for new views; recycled views keep the holder set when they were
        // inflated.
        if (convertView == null) {
            convertView = inflater.inflate(resourceId, parent, false);

            if (availabilityEnabled) {
                convertView.setTag(createAvailabilityViewHolder(convertView));
            } else {
                convertView.setTag(createDefaultViewHolder(convertView));
            }
        }

        if (availabilityEnabled) {
            buildAvailabilityView((AvailabilityViewHolder) convertView.getTag(), getItem(position), position);
        } else {
            buildDefaultView((DefaultViewHolder) convertView.getTag(), getItem(position));
        }

        return convertView;
    }

    private DefaultViewHolder createDefaultViewHolder(View convertView) {
        DefaultViewHolder viewHolder = new DefaultViewHolder();
        viewHolder.distance = convertView.findViewById(R.id.distance);
        viewHolder.zoneName = convertView.findViewById(R.id.zoneName);
        viewHolder.zoneInfo = convertView.findViewById(R.id.zoneInfo);
        return viewHolder;
    }

    private AvailabilityViewHolder createAvailabilityViewHolder(View convertView) {
        AvailabilityViewHolder viewHolder = new AvailabilityViewHolder();
        viewHolder.favoriteToggle = convertView.findViewById(R.id.favoriteToggle);
        viewHolder.zoneName = convertView.findViewById(R.id.zoneName);
        viewHolder.zoneInfo = convertView.findViewById(R.id.zoneInfo);
        viewHolder.availabilityIcon = convertView.findViewById(R.id.availabilityIcon);
        viewHolder.moreDetailsButton = convertView.findViewById(R.id.moreDetailsButton);
        viewHolder.payButton = convertView.findViewById(R.id.payButton);
        viewHolder.separator = convertView.findViewById(R.id.separator);
        return viewHolder;
    }

    private void buildDefaultView(DefaultViewHolder viewHolder, ZoneItem zoneItem) {
        viewHolder.distance.setText(getDistanceString(zoneItem));
        viewHolder.zoneName.setText(zoneItem.getZoneName());
        viewHolder.zoneInfo.setText(zoneItem.getRateDescription());
    }

    /**
     * Distance is never shown in this row style. The separator is hidden only on the last row:
     * with 3 items, rows 0 and 1 show it and row 2 does not.
     */
    private void buildAvailabilityView(AvailabilityViewHolder viewHolder, ZoneItem zoneItem, int position) {
        // favorite toggle
        viewHolder.favoriteToggle.setImageResource(zoneItem.isFavorited() ? R.drawable.favorite_icon_enabled : R.drawable.favorite_icon_disabled);
        // The tag is rewritten on every bind, so it always holds the row this view currently
        // shows.
        viewHolder.favoriteToggle.setTag(position);

        // basic item info
        viewHolder.zoneName.setText(zoneItem.getZoneName());
        viewHolder.zoneName.setTypeface(ViewUtils.getDefaultBoldTypeFace(getContext()));
        viewHolder.zoneName.setTag(position);
        viewHolder.zoneInfo.setText(zoneItem.getRateDescription());
        viewHolder.availabilityIcon.setImageResource(zoneItem.getMarkerResource());

        // more details button
        viewHolder.moreDetailsButton.setTag(position);

        // pay button
        if (zoneItem.isPaid()) {
            viewHolder.payButton.setVisibility(View.VISIBLE);
            viewHolder.payButton.setTag(position);
        } else {
            viewHolder.payButton.setVisibility(View.GONE);
        }

        // separator
        viewHolder.separator.setVisibility(position < getCount() - 1 ? View.VISIBLE : View.GONE);
    }

    private String getDistanceString(ZoneItem zoneItem) {
        // Rounds to one decimal with grouping. For example, 5280 ft / 3280.84 = 1.609 gives "1.6
        // km", and 32,808,400 ft gives "10,000.0 km".
        DecimalFormat nearestTenth = new DecimalFormat("#,##0.0");
        double distanceInKilometers = zoneItem.getDistanceInFeet() / FEET_IN_KILOMETER;
        return nearestTenth.format(distanceInKilometers) + " km";
    }

    private static class DefaultViewHolder {
        public TextView distance;
        public TextView zoneName;
        public TextView zoneInfo;
    }

    /**
     * Extends the default holder but never fills its distance field, since the availability row
     * does not show distance.
     */
    private static class AvailabilityViewHolder extends DefaultViewHolder {
        public ImageView favoriteToggle;
        public ImageView availabilityIcon;
        public Button moreDetailsButton;
        public Button payButton;
        public View separator;
    }
}
