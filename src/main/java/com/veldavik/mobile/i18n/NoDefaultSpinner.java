package com.veldavik.mobile.i18n;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

/**
 * Spinner that shows its prompt instead of the first item until a selection is made, either by
 * the user in the drop-down or by a setSelection call.
 */
public class NoDefaultSpinner extends Spinner {

    private boolean selectionMade = false;

    public NoDefaultSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        super.setAdapter(adapter == null ? null : new PromptAdapter(adapter));
    }

    @Override
    public void setSelection(int position) {
        markSelectionMade();
        super.setSelection(position);
    }

    @Override
    public void setSelection(int position, boolean animate) {
        markSelectionMade();
        super.setSelection(position, animate);
    }

    /**
     * The drop-down also selects through setSelection(int), so both user and code selections end
     * up here.
     */
    private void markSelectionMade() {
        if (!selectionMade) {
            selectionMade = true;
            // The shown prompt view would otherwise be recycled for the selected position on the
            // next layout.
            removeAllViewsInLayout();
        }
    }

    /**
     * Passes everything to the wrapped adapter, except that the closed spinner shows the prompt
     * while nothing has been selected.
     */
    private class PromptAdapter implements SpinnerAdapter {
        private final SpinnerAdapter adapter;

        PromptAdapter(SpinnerAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (selectionMade) {
                return adapter.getView(position, convertView, parent);
            }
            TextView promptView = new TextView(getContext());
            promptView.setText(getPrompt());
            return promptView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return adapter.getDropDownView(position, convertView, parent);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return adapter.isEmpty();
        }
    }
}
