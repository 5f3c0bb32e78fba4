package com.veldavik.mobile.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.veldavik.mobile.i18n.AutoSizeListView;

import java.util.ArrayList;

/**
 * {@link ArrayAdapter} implementation to consume {@link AutoSizeListView}
 *
 * @param <T> object displayed by this adapter (see {@link ArrayAdapter#ArrayAdapter(Context, int)})
 */
public class AutoSizeListAdapter<T> extends ArrayAdapter<T> {

    /**
     * Stays null until setListView is called. Until then, notifications only refresh the data and
     * never resize.
     */
    private AutoSizeListView autoSizeListView;

    AutoSizeListAdapter(Context context, int resource) {
        // Starts from its own empty list. Items arrive through the ArrayAdapter add methods.
        super(context, resource, new ArrayList<>());
    }

    @Override
    public void notifyDataSetChanged() {
        // The base notification runs first so the list sees the new item count before it resizes.
        super.notifyDataSetChanged();
        if(autoSizeListView != null) {
            autoSizeListView.resize();
        }
    }

    @Override
    public void notifyDataSetInvalidated() {
        super.notifyDataSetInvalidated();
        if(autoSizeListView != null) {
            autoSizeListView.resize();
        }
    }

    public void setListView(AutoSizeListView autoSizeListView) {
        this.autoSizeListView = autoSizeListView;
    }

    /**
     * Get a new list of all elements in the adapter.
     *
     * @return new list containing all elements
     */
    public ArrayList<T> getObjects() {
        // The result is a fresh copy, so changing it leaves the adapter's items untouched.
        ArrayList<T> objects = new ArrayList<>();
        for(int i = 0; i < getCount(); i++) {
            objects.add(getItem(i));
        }

        return objects;
    }

}
