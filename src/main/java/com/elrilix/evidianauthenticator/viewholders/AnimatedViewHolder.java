package com.elrilix.evidianauthenticator.viewholders;

import android.support.v4.view.ViewPropertyAnimatorListener;

/**
 * Adds methods to animate adding and removing of an item.
 */
public interface AnimatedViewHolder {

    /**
     * The listener receives the callbacks of the removal animation, which is started after delay
     * for the item at pos.
     */
    boolean animateRemoveImpl(ViewPropertyAnimatorListener listener, long delay, int pos);

    /**
     * Add counterpart of animateRemoveImpl, taking the same listener, delay and position
     * arguments.
     */
    boolean animateAddImpl(ViewPropertyAnimatorListener listener, long delay, int pos);

    /**
     * Invoked immediately before an add animation starts.
     */
    boolean preAnimateAddImpl();

    /**
     * Invoked immediately before a remove animation starts.
     */
    boolean preAnimateRemoveImpl();
}
