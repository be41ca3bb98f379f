/*
 * Opens a progress dialog and returns it already shown, passing every argument straight to
 * ProgressDialog.show.
 */
package com.cynerel.alipay;

import android.app.ProgressDialog;
import android.content.Context;

public class BaseHelper {

	public static ProgressDialog showProgress(Context context, CharSequence title,
			CharSequence message, boolean indeterminate, boolean cancelable) {
		return ProgressDialog.show(context, title, message, indeterminate, cancelable);
	}
}
