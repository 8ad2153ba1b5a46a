package com.elrilix.evidianauthenticator.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;

/**
 * This interface to be used with {@link ISectionable} interface.
 * To be implemented by Header items.
 */
public interface IHeader<VH extends RecyclerView.ViewHolder> extends IFlexible<VH> {

}
