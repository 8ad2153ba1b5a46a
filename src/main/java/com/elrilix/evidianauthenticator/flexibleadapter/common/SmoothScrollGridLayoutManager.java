package com.elrilix.evidianauthenticator.flexibleadapter.common;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

/**
 * Grid layout manager of the lists; it keeps GridLayoutManager's smooth scroll.
 */
public class SmoothScrollGridLayoutManager extends GridLayoutManager {

    public SmoothScrollGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

}
