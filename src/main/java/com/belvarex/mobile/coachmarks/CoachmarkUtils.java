package com.belvarex.mobile.coachmarks;

import android.util.DisplayMetrics;

/**
 * Helper methods for the {@link Coachmark} and {@link CoachmarkView} classes.
 */
class CoachmarkUtils {

	/**
	 * Converts dp into px considering the current screen density (xhdpi, hdpi etc.)
	 * 
	 * @param dp density-independent pixel dimension value.
	 * @param screenDensity - density of the mobile
	 * @param metrics A structure describing general information about a display, such as its size, density.
	 * @return pixel value for the given dp.
	 */
	public static int dpToPx(float dp, float screenDensity, DisplayMetrics metrics) {
		// Scales dp by screenDensity/160; e.g. 320, 24dp
		// gives round(2 * 24) = 48.
		int px = Math.round(screenDensity / 160 * dp);
		return px;
	}

}
