// Stand-in for the Maps utility library's Cluster: only the members this app uses. Our own code.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collection;

/** Items that lie close together on the map at the current zoom. */
public interface Cluster<T extends ClusterItem> {
    LatLng getPosition();

    Collection<T> getItems();

    int getSize();
}
