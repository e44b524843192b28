/*
 * Reads two grid settings from app resources: whether columns adapt, and the base grid width
 * converted to pixels.
 */
package com.Dordatra.dirchihaja;

import android.content.Context;

/**
 * Grid settings read from resources.
 */
final class LayoutUtils {

	static boolean useAdaptiveColumns(Context context) {
		return context.getResources().getBoolean(R.bool.adaptive_columns);
	}

	// in pixels
	static int getBaseGridWidth(Context context) {
		return context.getResources().getDimensionPixelSize(R.dimen.base_grid_width);
	}
}
