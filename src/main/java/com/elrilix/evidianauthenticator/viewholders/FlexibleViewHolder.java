package com.elrilix.evidianauthenticator.viewholders;

import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import com.elrilix.evidianauthenticator.flexibleadapter.FlexibleAdapter;

/**
 * Holder of a FlexibleAdapter row. The whole row listens to taps and long presses. For swiping,
 * the front view slides over the rear views.
 */
public abstract class FlexibleViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnLongClickListener {

    protected final FlexibleAdapter mAdapter;

    /**
     * ItemTouchHelper action state (idle, swipe or drag), kept up to date by FlexibleAdapter.
     */
    public int mActionState = ItemTouchHelper.ACTION_STATE_IDLE;

    public FlexibleViewHolder(View view, FlexibleAdapter adapter) {
        super(view);
        mAdapter = adapter;
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
    }

    public int getFlexibleAdapterPosition() {
        return getAdapterPosition();
    }

    /**
     * @return the elevation of the row while it is activated, 0 by default
     */
    public float getActivationElevation() {
        return 0f;
    }

    /**
     * Flips the activated state of the row, raising it while activated.
     */
    public void toggleActivation() {
        itemView.setActivated(!itemView.isActivated());
        ViewCompat.setElevation(itemView, itemView.isActivated() ? getActivationElevation() : 0f);
    }

    /**
     * The rows hand the tap to the adapter's OnItemClickListener in their own onClick and then
     * call this one, so it adds nothing: a second dispatch here would report every tap twice.
     */
    @Override
    public void onClick(View view) {
    }

    @Override
    public boolean onLongClick(View view) {
        int position = getFlexibleAdapterPosition();
        if (!mAdapter.isEnabled(position) || mAdapter.mItemLongClickListener == null) return false;
        mAdapter.mItemLongClickListener.onItemLongClick(position);
        return true;
    }

    public View getFrontView() {
        return itemView;
    }

    public View getRearLeftView() {
        return null;
    }

    public View getRearRightView() {
        return null;
    }

}
