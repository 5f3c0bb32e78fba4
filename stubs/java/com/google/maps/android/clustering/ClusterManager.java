// Stand-in for the Maps utility library's ClusterManager: only the members this app uses
// (activity/ParkingMapActivity). Our own code.
package com.google.maps.android.clustering;

import android.content.Context;
import android.graphics.Point;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Keeps the items; cluster() groups them by squares of 100 dp on the map at the current camera and
 * hands the groups to the renderer, which puts markers on the map. Marker clicks on a cluster go
 * to the cluster-click listener.
 */
public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {

    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    private static final int GRID_DP = 100;

    private final Context context;
    private final GoogleMap map;
    private final List<T> items = new ArrayList<>();
    private DefaultClusterRenderer<T> renderer;
    private OnClusterClickListener<T> onClusterClickListener;

    public ClusterManager(Context context, GoogleMap map) {
        this.context = context;
        this.map = map;
        renderer = new DefaultClusterRenderer<>(context, map, this);
    }

    /** Replaces the renderer, taking the old one's markers off the map. */
    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        this.renderer.onClustersChanged(new LinkedHashSet<>());
        this.renderer = renderer;
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        onClusterClickListener = listener;
    }

    public synchronized void addItem(T item) {
        items.add(item);
    }

    /** Forgets the items; their markers stay until the next cluster(). */
    public synchronized void clearItems() {
        items.clear();
    }

    /** Regroups the items for the current camera and redraws their markers. */
    public void cluster() {
        Projection projection = map.getProjection();
        double cell = GRID_DP * context.getResources().getDisplayMetrics().density;
        Map<String, GridCluster<T>> cells = new LinkedHashMap<>();
        synchronized (this) {
            for (T item : items) {
                Point point = projection.toScreenLocation(item.getPosition());
                String key = (long) Math.floor(point.x / cell) + ":" + (long) Math.floor(point.y / cell);
                GridCluster<T> cluster = cells.get(key);
                if (cluster == null) {
                    cluster = new GridCluster<>();
                    cells.put(key, cluster);
                }
                cluster.add(item);
            }
        }
        renderer.onClustersChanged(new LinkedHashSet<Cluster<T>>(cells.values()));
    }

    /** A click on a cluster's marker goes to the cluster-click listener; true when it consumed it. */
    @Override
    public boolean onMarkerClick(Marker marker) {
        Cluster<T> cluster = renderer.getCluster(marker);
        return cluster != null && onClusterClickListener != null && onClusterClickListener.onClusterClick(cluster);
    }

    /** Nothing by default: this app sets no item info-window listener, and subclasses override it. */
    @Override
    public void onInfoWindowClick(Marker marker) {
    }
}
