package com.elrilix.evidianauthenticator.utils;

import android.content.Context;

/**
 * Display helpers for the views in this app (the list-adapter package has its own Utils).
 */
public class Utils {

	/**
	 * Converts density-independent pixels to pixels with the display density of the context.
	 */
	public static float dpToPx(Context context, float dp) {
		return dp * context.getResources().getDisplayMetrics().density;
	}
}
