/*
 * Section header of the accounts list, holding its AccountSubItem rows in a list that
 * FlexibleAdapter shows right after the header while it is expanded. Because it is an IHeader,
 * DividerItemDecoration leaves a gap above it unless it sits at position 0. The row itself only
 * shows getTitle().
 */
package com.elrilix.evidianauthenticator.models;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elrilix.evidianauthenticator.R;
import com.elrilix.evidianauthenticator.flexibleadapter.FlexibleAdapter;
import com.elrilix.evidianauthenticator.flexibleadapter.items.IExpandable;
import com.elrilix.evidianauthenticator.flexibleadapter.items.IHeader;

import java.util.ArrayList;
import java.util.List;

/**
 * Section header of the accounts list, holding the section's account rows. It starts expanded.
 */
public class AccountHeaderItem extends AbstractModelItem<AccountHeaderItem.HeaderViewHolder>
        implements IExpandable<AccountHeaderItem.HeaderViewHolder, AccountSubItem>, IHeader<AccountHeaderItem.HeaderViewHolder> {

    /**
     * Starts true, so rows added through addSubItem show under the header without a call to
     * setExpanded.
     */
    private boolean expanded = true;
    private final List<AccountSubItem> subItems = new ArrayList<>();

    public AccountHeaderItem(String id) {
        super(id);
    }

    @Override
    public boolean isExpanded() {
        return expanded;
    }

    @Override
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    @Override
    public List<AccountSubItem> getSubItems() {
        // Returns the list itself, not a copy, so addSubItem and removeSubItem change what callers
        // of getSubItems see.
        return subItems;
    }

    public void addSubItem(AccountSubItem subItem) {
        subItems.add(subItem);
    }

    public void removeSubItem(AccountSubItem subItem) {
        // List.remove drops only the first element equal to subItem and does nothing if none is;
        // addSubItem allows duplicates.
        subItems.remove(subItem);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.recycler_account_header_item;
    }

    @Override
    public HeaderViewHolder createViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
        return new HeaderViewHolder(inflater.inflate(getLayoutRes(), parent, false));
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, HeaderViewHolder holder, int position, List payloads) {
        holder.mTitle.setText(getTitle());
    }

    /**
     * Header row of both lists: the section title.
     */
    static final class HeaderViewHolder extends RecyclerView.ViewHolder {
        final TextView mTitle;

        HeaderViewHolder(View view) {
            super(view);
            // The layout needs a TextView with id title, otherwise mTitle is null and
            // bindViewHolder throws.
            mTitle = (TextView) view.findViewById(R.id.title);
        }
    }
}
