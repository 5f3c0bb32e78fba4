/*
 * ArrayAdapter for family account members that inflates family_account_member rows showing each
 * member's name and contact info. The name view is hidden when the name is null or blank and shown
 * otherwise, with visibility set on every bind. It keeps its own reference to the list passed to
 * super, and an optional callback is handed that list on each data-set change.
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
import com.veldavik.mobile.utils.PFamilyAccountMember;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows bind from the list given to super, so they follow its adds and removes.
 */
public class FamilyAccountMemberListAdapter extends ArrayAdapter<PFamilyAccountMember> {
    private final List<PFamilyAccountMember> familyMembers;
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
        void onNotifyDataSetChanged(List<PFamilyAccountMember> familyMembers);
    }

    public FamilyAccountMemberListAdapter(Context context, int resourceId,
                                          ArrayList<PFamilyAccountMember> familyMembers)
    {
        super(context, resourceId, familyMembers);
        this.familyMembers = familyMembers;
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
            local_view = inflater.inflate(R.layout.family_account_member, parent, false);
        }

        setupViews(position, local_view);
        return local_view;
    }

    private void setupViews(int position, View view)
    {
        PFamilyAccountMember familyMember = familyMembers.get(position);
        TextView name = view.findViewById(R.id.memberName);
        TextView contact = view.findViewById(R.id.memberContact);


        String nameText = familyMember.getName();
        // trim() makes whitespace-only names count as empty, so a name of "  " hides the view just
        // like null or "".
        if(nameText == null || nameText.trim().equals(""))
        {
            name.setVisibility(View.GONE);
        }
        else
        {
            // recycled rows may have hidden the name before
            name.setVisibility(View.VISIBLE);
            name.setText(nameText);
        }

        // Contact info is set on every bind, with no empty check.
        contact.setText(familyMember.getContactInfo());
    }

    @Override
    public void notifyDataSetChanged()
    {
        // The callback receives the adapter's list itself, and it runs before the view refresh.
        if (notifyDataSetChangedCallback != null && familyMembers != null)
        {
            notifyDataSetChangedCallback.onNotifyDataSetChanged(familyMembers);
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
