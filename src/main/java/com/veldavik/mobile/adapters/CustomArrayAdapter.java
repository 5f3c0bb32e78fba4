/*
 * Spinner adapter that renders each item as text, using one layout for the closed spinner and
 * another for drop-down rows. Each view kind has an optional callback that turns an item into its
 * label; when that callback is null, the item's toString() is used. Both views reuse convertView
 * when one is given and only inflate a new view otherwise.
 */
package com.veldavik.mobile.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class CustomArrayAdapter<T> extends ArrayAdapter<T>
{
    /**
     * Maps an item to the text shown for it.
     */
    public interface  GetValueCallback<T>
    {
        String getValue(T t);
    }

    private GetValueCallback<T> getDropDownValueCallback;
    private GetValueCallback<T> getSpinnerValueCallback;

    /**
     * The drop-down layout's root view must itself be a TextView, because getDropDownView casts
     * the whole row to one.
     */
    private final int drownDownResourceId;
    private final int spinnerResourceId;
    /**
     * Id of the TextView inside the spinner layout; super receives it too.
     */
    private final int spinnerTextViewResourceId;

    /**
     * Both callbacks stay null here, so every label comes from toString(), and items must then be
     * non-null.
     */
    public CustomArrayAdapter(Context context,
                              int drownDownResourceId,
                              int spinnerResourceId,
                              int spinnerTextViewResourceId,
                              List<T> values)
    {
        super(context, spinnerResourceId, spinnerTextViewResourceId, values);
        this.drownDownResourceId = drownDownResourceId;
        this.spinnerResourceId = spinnerResourceId;
        this.spinnerTextViewResourceId = spinnerTextViewResourceId;
    }



    /**
     * Passing null for either callback makes that view kind fall back to toString().
     */
    public CustomArrayAdapter(Context context,
                              int drownDownResourceId,
                              int spinnerResourceId,
                              int spinnerTextViewResourceId,
                              List<T> values,
                              GetValueCallback<T> getDropDownValueCallback,
                              GetValueCallback<T> getSpinnerValueCallback)
    {
        this(context, drownDownResourceId, spinnerResourceId, spinnerTextViewResourceId, values);
        this.getDropDownValueCallback = getDropDownValueCallback;
        this.getSpinnerValueCallback = getSpinnerValueCallback;
    }

    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent)
    {
        View local_view;

        // If there's no view to re-use, inflate a brand new view for row
        if (convertView != null)
        {
            local_view = convertView;
        }
        else
        {
            local_view = LayoutInflater.from(getContext()).inflate(drownDownResourceId, parent, false);
        }

        TextView tvCurrent = (TextView) local_view;

        if(getDropDownValueCallback != null)
        {
            tvCurrent.setText(getDropDownValueCallback.getValue(getItem(position)));
        }
        else
        {
            tvCurrent.setText(getItem(position).toString());
        }
        return tvCurrent;
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent)
    {

        View local_view;

        // If there's no view to re-use, inflate a brand new view for row
        if (convertView != null)
        {
            local_view = convertView;
        }
        else
        {
            local_view = LayoutInflater.from(getContext()).inflate(spinnerResourceId, parent, false);
        }

        // Looked up on every bind, since this adapter keeps no view holder.
        TextView tvCurrent = local_view.findViewById(spinnerTextViewResourceId);

        if(getSpinnerValueCallback != null)
        {
            tvCurrent.setText(getSpinnerValueCallback.getValue(getItem(position)));
        }
        else
        {
            tvCurrent.setText(getItem(position).toString());
        }
        return local_view;
    }


}
