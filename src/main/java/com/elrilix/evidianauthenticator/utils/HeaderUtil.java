package com.elrilix.evidianauthenticator.utils;

import com.elrilix.evidianauthenticator.R;

public class HeaderUtil {

	/**
	 * Colour resource id of a list header. setActionBarColor resolves it with getColor, so this is
	 * an R.color id, not an ARGB value. Every section uses the app's primary dark colour.
	 */
	public static int getHeaderColor(int section) {
		return R.color.colorPrimaryDark_light;
	}
}
