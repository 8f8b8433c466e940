/*
 * Converts dp and sp values to whole pixels with the display metrics of the given resources,
 * rounding to the nearest pixel.
 */
package com.garsadex.pocket.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

/**
 * dp/sp 与像素之间的换算。
 */
public class DensityUtils {

	public static int dpToPx(Resources resources, float dp) {
		// applyDimension multiplies by the density: 10 dp at density 2.0 gives 20.0, rounded to
		// 20.
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics()));
	}

	public static int dpToPx(Context context, float dp) {
		return dpToPx(context.getResources(), dp);
	}

	public static int spToPx(Resources resources, float sp) {
		// sp also follows the user's font scale, so the same number can give more pixels than as
		// dp.
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, resources.getDisplayMetrics()));
	}
}
