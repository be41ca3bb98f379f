package com.cynerel.lib;

import android.app.Application;

/**
 * Application base; the subclass tells which image size suits the device.
 */
public abstract class AppCynerel extends Application {

	/**
	 * The image size suffix, such as "@543x362", appended to media URLs.
	 */
	public abstract String getImageStandard();
}
