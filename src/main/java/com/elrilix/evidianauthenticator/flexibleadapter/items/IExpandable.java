package com.elrilix.evidianauthenticator.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;

import java.util.List;

/**
 * To be implemented by items that hold sub-items. While the item is expanded, FlexibleAdapter
 * shows its sub-items right after it.
 */
public interface IExpandable<VH extends RecyclerView.ViewHolder, S extends IFlexible> extends IFlexible<VH> {

    boolean isExpanded();

    void setExpanded(boolean expanded);

    /**
     * @return the sub-items, in the order they are shown
     */
    List<S> getSubItems();

}
