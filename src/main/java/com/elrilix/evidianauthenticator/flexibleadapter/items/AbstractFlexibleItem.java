package com.elrilix.evidianauthenticator.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;

/**
 * Holds the flags declared by {@link IFlexible}. A new item is enabled, shown and selectable, and
 * neither draggable nor swipeable. Layout, holder creation and binding are left to subclasses.
 */
public abstract class AbstractFlexibleItem<VH extends RecyclerView.ViewHolder> implements IFlexible<VH> {

    private boolean mEnabled = true;
    private boolean mHidden = false;
    private boolean mSelectable = true;
    private boolean mDraggable = false;
    private boolean mSwipeable = false;

    @Override
    public boolean isEnabled() {
        return mEnabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    @Override
    public boolean isHidden() {
        return mHidden;
    }

    @Override
    public void setHidden(boolean hidden) {
        mHidden = hidden;
    }

    @Override
    public boolean isSelectable() {
        return mSelectable;
    }

    @Override
    public void setSelectable(boolean selectable) {
        mSelectable = selectable;
    }

    @Override
    public boolean isDraggable() {
        return mDraggable;
    }

    @Override
    public void setDraggable(boolean draggable) {
        mDraggable = draggable;
    }

    @Override
    public boolean isSwipeable() {
        return mSwipeable;
    }

    @Override
    public void setSwipeable(boolean swipeable) {
        mSwipeable = swipeable;
    }

}
