/*
 * Keeps one shared map of bundled asset fonts keyed by display name, built on the first
 * getInstance call from that call's context. Later calls reuse it and ignore their context.
 */
package com.cynerel.util;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;

import java.util.HashMap;

public class TypefaceLoader {

	private HashMap<String, Typeface> mTypefaceCache;
	
	private TypefaceLoader(Context mContext){
		mTypefaceCache = new HashMap<String, Typeface>();
		// Fonts load only above Froyo. On older versions the map stays empty, so lookups return
		// null.
		if (Integer.valueOf(Build.VERSION.SDK) > Build.VERSION_CODES.FROYO){
			Typeface FZLTHei = Typeface.createFromAsset(mContext.getAssets(), "fonts/FZLanTingHeiS.ttf");
			Typeface FZKai = Typeface.createFromAsset(mContext.getAssets(), "fonts/FZKai.TTF");
			mTypefaceCache.put("方正兰亭黑", FZLTHei);
			mTypefaceCache.put("楷体", FZKai);
		}
	}
	
	public HashMap<String, Typeface> getTypefaceCache(){
		return mTypefaceCache;
	}

    private static TypefaceLoader instance;
    
    public static TypefaceLoader getInstance(Context context){
		if (instance != null)
			return instance;
		instance = new TypefaceLoader(context);
		return instance;
    }
}
