/*
 * Picasso transformation that stores each bitmap it receives in BitmapCache under the given key
 * and passes it back unchanged.
 */
package com.bralazo.util;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

public class CacheTransformation implements Transformation {
    private String cacheKey;

    public CacheTransformation(String cacheKey) {
        this.cacheKey = cacheKey;
    }

    @Override
    public Bitmap transform(Bitmap bitmap) {
        BitmapCache.putBitmap(cacheKey, bitmap);
        return bitmap;
    }

    @Override
    public String key() {
        // The prefixed key makes Picasso treat results for different cacheKey values as distinct.
        return "cache" + cacheKey;
    }
}
