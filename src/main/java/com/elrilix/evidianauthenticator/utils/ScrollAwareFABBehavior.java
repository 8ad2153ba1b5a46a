package com.elrilix.evidianauthenticator.utils;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

public class ScrollAwareFABBehavior extends FloatingActionButton.Behavior {

    /**
     * CoordinatorLayout instantiates behaviors named in layout XML through this (Context,
     * AttributeSet) constructor. The attributes are ignored.
     */
    public ScrollAwareFABBehavior(Context context, AttributeSet attrs) {
        super();
    }

    /**
     * Defaults to false, so the FAB ignores scrolling until setEnabled(true) is called.
     */
    private boolean enabled;

    /** The show posted after an upward scroll, until it runs or a downward scroll cancels it. */
    private Runnable pendingShow;

    /**
     * Enables or disables hiding/showing the FAB on nested scroll.
     * @param enabled true to react to nested scroll events
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout,
                                       FloatingActionButton child,
                                       View directTargetChild,
                                       View target, int nestedScrollAxes) {
        // Accepting vertical nested scrolls is what makes onNestedScroll get called for list
        // scrolling.
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL ||
                super .onStartNestedScroll(coordinatorLayout, child,
                        directTargetChild, target, nestedScrollAxes);
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout,
                               FloatingActionButton child, View target, int dxConsumed,
                               int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        // The base behavior runs even while disabled. Only the hide/show reaction is skipped.
        super .onNestedScroll(coordinatorLayout, child, target, dxConsumed,
                dyConsumed, dxUnconsumed, dyUnconsumed);
        final FloatingActionButton fab = child;
        if (!enabled) return;

        // A positive dyConsumed means the content scrolled down, which hides the FAB and cancels a
        // pending show. Scrolling up shows it again.
        if (dyConsumed > 0) {
            fab.removeCallbacks(pendingShow);
            if (child.getVisibility() == View.VISIBLE) child.hide(); }
        else if (dyConsumed < 0 && child.getVisibility() != View.VISIBLE)
        {
            // we put a small timer, to be not right after the scrool stops going down
            fab.removeCallbacks(pendingShow);
            fab.postDelayed(pendingShow = new Runnable(){
                public void run(){
                    fab.show();
                }
            }, 200);
        }
    }


}
