/*
 * Lists family accounts by name, adding a fixed prefix when the whole list is shown as deactivated
 * families or as removed users. On each notifyDataSetChanged, an optional callback receives the
 * backing list before the superclass notifies its observers.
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
import com.veldavik.mobile.utils.PParkerFamilyAccount;

import java.util.List;

public class ParkerFamilyAccountListAdapter extends ArrayAdapter<PParkerFamilyAccount> {

    /**
     * Both flags apply to every row. When both are true, the deactivated text wins.
     */
    private final boolean deletedAccount;
    private final boolean removedAccount;
    private FamilyAccountNotifyDataSetChangedCallback notifyDataSetChangedCallback = null;
    /**
     * The ArrayAdapter's own list, so getView follows its adds, removes and clears.
     */
    private final List<PParkerFamilyAccount> familyAccounts;

    public ParkerFamilyAccountListAdapter(Context context, List<PParkerFamilyAccount> list, boolean deletedAccount, boolean removedUser) {
        super(context, R.layout.parker_family_account, list);
        familyAccounts = list;
        this.deletedAccount = deletedAccount;
        this.removedAccount = removedUser;
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.parker_family_account, parent, false);
        }
        setupFamilyName(convertView, position);
        return convertView;
    }

    private void setupFamilyName(View view, int position) {
        // Reads from the backing list by position. The name is set again on every call, including
        // on recycled rows.
        PParkerFamilyAccount family = familyAccounts.get(position);
        TextView name = view.findViewById(R.id.familyName);
        if (deletedAccount) {
            // For example, a family named F shows as "Family Deactivated (F)".
            name.setText("Family Deactivated (".concat(family.getName()).concat(")"));
        } else if (removedAccount) {
            name.setText("User Removed (".concat(family.getName()).concat(")"));
        } else {
            name.setText(family.getName());
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // The callback is optional and is skipped until one is set. When set, it runs before
        // super.notifyDataSetChanged.
        if (notifyDataSetChangedCallback != null && familyAccounts != null) {
            notifyDataSetChangedCallback.onNotifyDataSetChanged(familyAccounts);
        }
        super.notifyDataSetChanged();
    }

    public void setNotifyDataSetChangedCallback(FamilyAccountNotifyDataSetChangedCallback callback) {
        this.notifyDataSetChangedCallback = callback;
    }

    /**
     * Receives the adapter's current list each time notifyDataSetChanged is called.
     */
    public interface FamilyAccountNotifyDataSetChangedCallback {
        void onNotifyDataSetChanged(List<PParkerFamilyAccount> familyAccounts);
    }
}
