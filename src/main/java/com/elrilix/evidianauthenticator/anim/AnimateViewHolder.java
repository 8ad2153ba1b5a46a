/*
 * Base holder for list rows whose add and remove animations each subclass supplies, with optional
 * pre-animation hooks that do nothing by default.
 */
package com.elrilix.evidianauthenticator.anim;

import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v7.widget.RecyclerView;
import android.view.View;

abstract public class AnimateViewHolder extends RecyclerView.ViewHolder {

    public AnimateViewHolder(View itemView) {
        super(itemView);
    }

    public void preAnimateRemoveImpl() {
        // no-op
    }

    /**
     * The listener passed in receives the animation's callbacks.
     */
    abstract public void animateRemoveImpl(ViewPropertyAnimatorListener listener);

    public void preAnimateAddImpl() {
        // no-op
    }

    abstract public void animateAddImpl(ViewPropertyAnimatorListener listener);
}
