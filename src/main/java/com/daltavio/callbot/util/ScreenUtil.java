package com.daltavio.callbot.util;

import com.daltavio.callbot.MainActivity;

public class ScreenUtil {

	/**
	 * -1 means the density has not been read yet. It is read once from MainActivity, which must
	 * exist by the first call.
	 */
	private static float DENSITY = -1;
	
	/**
	 * Converts the number of dot density independent pixels to pixels
	 */
	public static int dotsToPixels(int dots) {
		
		if (DENSITY == -1) {
			DENSITY = MainActivity.getInstance().getResources().getDisplayMetrics().density;
		}
		
		// Adding 0.5 rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 + 0.5 = 5 px.
		return (int)(dots * DENSITY + 0.5f);
	}
	
	/**
	 * Converts the number of pixels to dot density independent pixels
	 */
	public static int pixelsToDots(int pixels) {
		
		if (DENSITY == -1) {
			DENSITY = MainActivity.getInstance().getResources().getDisplayMetrics().density;
		}
		
		// Adding 0.5 rounds to the nearest dot, as dotsToPixels does.
		return (int)(pixels / DENSITY + 0.5f);
	}
}
