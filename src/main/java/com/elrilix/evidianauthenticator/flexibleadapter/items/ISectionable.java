package com.elrilix.evidianauthenticator.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;

/**
 * To be implemented by items that have an header.
 * @see #getHeader()
 * @see #setHeader(IHeader)
 */
public interface ISectionable<VH extends RecyclerView.ViewHolder, T extends IHeader> extends IFlexible<VH> {

    /**
     * Returns the header of this item.
     * @return the header of this item.
     */
    T getHeader();

    /**
     * Set the header of this item.
     *
     * @param header the header of this item.
     */
    void setHeader(T header);

}
