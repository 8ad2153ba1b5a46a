/*
 * Footer row shown while more events load: it inflates recycler_progress_item and binds nothing.
 * Its flags come from AbstractFlexibleItem, so it is enabled and selectable but neither draggable
 * nor swipeable, and as a non-header it gets no section gap.
 */
package com.elrilix.evidianauthenticator.models;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elrilix.evidianauthenticator.R;
import com.elrilix.evidianauthenticator.flexibleadapter.FlexibleAdapter;
import com.elrilix.evidianauthenticator.flexibleadapter.items.AbstractFlexibleItem;

import java.util.List;

/**
 * Footer row shown at the end of the events list while more events load.
 */
public class ProgressItem extends AbstractFlexibleItem<ProgressItem.ProgressViewHolder> {

    @Override
    public int getLayoutRes() {
        return R.layout.recycler_progress_item;
    }

    @Override
    public ProgressViewHolder createViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
        return new ProgressViewHolder(inflater.inflate(getLayoutRes(), parent, false));
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, ProgressViewHolder holder, int position, List payloads) {
    }

    /**
     * Holds no view references; it only wraps the inflated row.
     */
    static final class ProgressViewHolder extends RecyclerView.ViewHolder {
        ProgressViewHolder(View view) {
            super(view);
        }
    }
}
