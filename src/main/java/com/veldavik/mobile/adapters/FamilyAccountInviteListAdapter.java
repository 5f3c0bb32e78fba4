/*
 * ArrayAdapter for family account invites that inflates family_account_invite rows and fills two
 * text views per row from the invite at that position. It keeps its own reference to the list
 * passed to super and reads rows from it. An optional callback is handed that list on every
 * data-set change.
 */
package com.veldavik.mobile.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.utils.PFamilyAccountInvite;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows bind from the list given to super, so they follow its adds and removes.
 */
public class FamilyAccountInviteListAdapter extends ArrayAdapter<PFamilyAccountInvite> {
    private final List<PFamilyAccountInvite> invites;
    /**
     * Static, so all instances share one inflater, and each construction replaces it with one from
     * the newest context.
     */
    private static LayoutInflater inflater = null;

    /**
     * Null until set, in which case notifyDataSetChanged only refreshes the views.
     */
    private FamilyAccountNotifyDataSetChangedCallback notifyDataSetChangedCallback = null;

    public interface FamilyAccountNotifyDataSetChangedCallback
    {
        void onNotifyDataSetChanged(List<PFamilyAccountInvite> invites);
    }

    public FamilyAccountInviteListAdapter(Context context, int resourceId,
                                          ArrayList<PFamilyAccountInvite> invites)
    {
        super(context, resourceId, invites);
        this.invites = invites;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent)
    {
        View local_view = convertView;

        if (local_view != null)
        {
            local_view = convertView;
        }
        else
        {
            // New rows are inflated without attaching to parent; the ListView attaches them
            // itself.
            local_view = inflater.inflate(R.layout.family_account_invite, parent, false);
        }

        setupViews(position, local_view);
        return local_view;
    }

    private void setupViews(int position, View view)
    {
        // position indexes the same list the adapter holds, so it matches getItem(position).
        PFamilyAccountInvite invite = invites.get(position);

        ((TextView)view.findViewById(R.id.contactInfo)).setText(invite.getName());
        ((TextView)view.findViewById(R.id.contactAddress)).setText(invite.getContactInfo());
    }

    @Override
    public void notifyDataSetChanged()
    {
        // The callback receives the adapter's list itself, and it runs before the view refresh.
        if (notifyDataSetChangedCallback != null && invites != null)
        {
            notifyDataSetChangedCallback.onNotifyDataSetChanged(invites);
        }
        super.notifyDataSetChanged();
    }

    /**
     * Passing null turns the callback off.
     */
    public void setNotifyDataSetChangedCallback(FamilyAccountNotifyDataSetChangedCallback notifyDataSetChangedCallback)
    {
        this.notifyDataSetChangedCallback = notifyDataSetChangedCallback;
    }
}
