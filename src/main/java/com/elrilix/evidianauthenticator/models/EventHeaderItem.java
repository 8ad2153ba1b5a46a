/*
 * Section header of the events list, holding the event rows loaded so far in a list that
 * FlexibleAdapter shows after it while expanded. It reuses the accounts header layout and
 * AccountHeaderItem.HeaderViewHolder, which this class can reach because both sit in the models
 * package.
 */
package com.elrilix.evidianauthenticator.models;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.elrilix.evidianauthenticator.R;
import com.elrilix.evidianauthenticator.flexibleadapter.FlexibleAdapter;
import com.elrilix.evidianauthenticator.flexibleadapter.items.IExpandable;
import com.elrilix.evidianauthenticator.flexibleadapter.items.IHeader;

import java.util.ArrayList;
import java.util.List;

/**
 * Section header of the events list, holding the event rows loaded so far. It starts expanded and
 * uses the same header row as the accounts list.
 */
public class EventHeaderItem extends AbstractModelItem<AccountHeaderItem.HeaderViewHolder>
        implements IExpandable<AccountHeaderItem.HeaderViewHolder, EventSubItem>, IHeader<AccountHeaderItem.HeaderViewHolder> {

    /**
     * Starts true, so loaded events appear under the header at once.
     */
    private boolean expanded = true;
    private final List<EventSubItem> subItems = new ArrayList<>();

    public EventHeaderItem(String id) {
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
    public List<EventSubItem> getSubItems() {
        // The list itself is returned, not a copy, so additions and removals here are seen through
        // getSubItems.
        return subItems;
    }

    public void addSubItem(EventSubItem subItem) {
        subItems.add(subItem);
    }

    public void removeSubItem(EventSubItem subItem) {
        // Removes only the first element equal to subItem; nothing happens if it is absent.
        subItems.remove(subItem);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.recycler_account_header_item;
    }

    @Override
    public AccountHeaderItem.HeaderViewHolder createViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
        return new AccountHeaderItem.HeaderViewHolder(inflater.inflate(getLayoutRes(), parent, false));
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, AccountHeaderItem.HeaderViewHolder holder, int position, List payloads) {
        // Holders are recycled, so the title is set on every bind; position and payloads are not
        // used.
        holder.mTitle.setText(getTitle());
    }
}
