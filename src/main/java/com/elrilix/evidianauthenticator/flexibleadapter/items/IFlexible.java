package com.elrilix.evidianauthenticator.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.elrilix.evidianauthenticator.flexibleadapter.FlexibleAdapter;

import java.util.List;

/**
 * Contract for an item shown by FlexibleAdapter. The item names its own layout, creates and binds
 * its own ViewHolder, and carries flags for selection, interaction, drag, swipe and hiding. Every
 * flag has a getter and a matching setter. Implementations own that state: this interface only
 * declares it, so a setter must be reflected by the matching getter.
 */
@SuppressWarnings({"unused", "unchecked"})
public interface IFlexible<VH extends RecyclerView.ViewHolder> {

    /**
     * @return the Layout ID to be inflated
     */
    int getLayoutRes();

    /**
     * @param inflater      the layout inflater
     * @param parent        the parent view that will be the container
     * @param adapter       the reference to the adapter
     * @return a new {@link RecyclerView.ViewHolder} that will be used to display items of the specific layout
     */
    VH createViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent);

    /**
     * @param adapter       the reference to the adapter
     * @param holder        the ViewHolder instance that will be displayed
     * @param position      the relative position of the ViewHolder in the list
     * @param payloads      the list of payloads for partial binding
     */
    void bindViewHolder(FlexibleAdapter adapter, VH holder, int position, List payloads);

    /**
     * {@code true} to make the item selectable.
     * @return boolean
     */
    boolean isSelectable();

    /**
     * {@code true} to make the item interactive.
     * @return boolean
     */
    boolean isEnabled();

    /**
     * {@code true} to make the item draggable.
     * @return boolean
     */
    boolean isDraggable();

    /**
     * {@code true} to make the item swipe-able.
     * @return boolean
     */
    boolean isSwipeable();

    /**
     * {@code true} to hide the item.
     * @return boolean
     */
    boolean isHidden();

    /**
     * Sets the flag as: item is selectable.
     *
     * @param selectable {@code true} means that the item is selectable
     */
    void setSelectable(boolean selectable);

    /**
     * Sets the flag as: item is interactive.
     *
     * @param enabled {@code true} means that the item is interactive
     */
    void setEnabled(boolean enabled);

    /**
     * Sets the flag as: item is draggable.
     *
     * @param draggable {@code true} means that the items can be dragged
     */
    void setDraggable(boolean draggable);

    /**
     * Sets the flag as: item is swipe-able.
     *
     * @param swipeable {@code true} means that the items can be swiped
     */
    void setSwipeable(boolean swipeable);

    /**
     * Sets the flag as: item is hidden.
     *
     * @param hidden {@code true} means that the items is hidden
     */
    void setHidden(boolean hidden);

}
