package com.cynerel.util;

import android.graphics.Bitmap;

public class ImageHandler {

	/**
	 * Scales the bitmap to the given size.
	 */
	public static Bitmap AdjustImage(Bitmap bitmap, int width, int height) {
		// Filtering is on, for a smoother scaled image.
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}
}
