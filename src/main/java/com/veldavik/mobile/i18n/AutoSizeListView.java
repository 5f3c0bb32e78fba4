package com.veldavik.mobile.i18n;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.veldavik.mobile.adapters.AutoSizeListAdapter;

/**
 * ListView that is always as tall as all of its rows, so it can sit inside a ScrollView without
 * scrolling on its own. An {@link AutoSizeListAdapter} set on it calls {@link #resize()} whenever
 * its items change.
 */
public class AutoSizeListView extends ListView {

    /**
     * The largest size a MeasureSpec can carry. Measuring against it makes ListView add up the
     * heights of every row instead of stopping at the visible area.
     */
    private static final int UNBOUNDED_HEIGHT = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);

    public AutoSizeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // The adapter keeps a reference to this list so its notifications can resize it.
        if (adapter instanceof AutoSizeListAdapter) {
            ((AutoSizeListAdapter<?>) adapter).setListView(this);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height given by the parent is ignored, so the list grows with its content.
        super.onMeasure(widthMeasureSpec, UNBOUNDED_HEIGHT);
    }

    /**
     * Measures the list again with its current rows, e.g. after items were added or removed.
     */
    public void resize() {
        requestLayout();
    }
}
