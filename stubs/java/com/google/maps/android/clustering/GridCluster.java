// Stand-in for the Maps utility library's clustering: one cell of ClusterManager's grid. Our own
// code.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/** Positioned at the mean of its items' positions. */
class GridCluster<T extends ClusterItem> implements Cluster<T> {

    private final List<T> items = new ArrayList<>();

    void add(T item) {
        items.add(item);
    }

    @Override
    public LatLng getPosition() {
        double latitude = 0;
        double longitude = 0;
        for (T item : items) {
            latitude += item.getPosition().latitude;
            longitude += item.getPosition().longitude;
        }
        return new LatLng(latitude / items.size(), longitude / items.size());
    }

    @Override
    public Collection<T> getItems() {
        return Collections.unmodifiableList(items);
    }

    @Override
    public int getSize() {
        return items.size();
    }
}
