/*
 * Holds bitmaps process-wide by URL through soft references, so the garbage collector may reclaim
 * any of them under memory pressure.
 */
package com.bralazo.util;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

/**
 * A soft-reference cache for managing bitmaps
 */
public class BitmapCache {
	
	private static Map<String, SoftReference<Bitmap>> cache;
	
	static {
		cache = new HashMap<String, SoftReference<Bitmap>>();
	}
	
	public static void putBitmap(String url, Bitmap bitmap){
		cache.put(url, new SoftReference<Bitmap>(bitmap));
	}
	
	public static Bitmap getBitmap(String url){
		SoftReference<Bitmap> reference = cache.get(url);
		// A cleared reference reads as null, exactly like a URL that was never stored.
		return reference!=null ? reference.get() : null;
	}

}
