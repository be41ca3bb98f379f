/*
 * Exposes the native getHash function, loading the CynerelSharedLibrary native library when the
 * class is first initialised.
 */
package com.cynerel.util;

public class CynerelSharedLibrary {

	
	public static native String getHash(String value);


	static {
        System.loadLibrary("CynerelSharedLibrary");
	}
}
