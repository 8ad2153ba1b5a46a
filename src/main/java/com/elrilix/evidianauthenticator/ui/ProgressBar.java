package com.elrilix.evidianauthenticator.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Busy indicator shown while a list loads: a platform indeterminate progress bar.
 */
public class ProgressBar extends android.widget.ProgressBar {

    public ProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
