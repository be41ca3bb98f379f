/*
 * Combines Html.ImageGetter with lookups for a style by class name, a View built for a
 * CynerelHtmlToSpannedConverter widget type, and a drawable by resource id.
 */
package com.cynerel.util;

import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.View;

import cynerel.text.CynerelHtmlToSpannedConverter;

public interface EngineHelper extends Html.ImageGetter{
	String getStyleByClass(String className); 
	View WidgetCallBack(CynerelHtmlToSpannedConverter.WidgetType type,String content);
	Drawable getDrawableResource(int drawableResId);
}
