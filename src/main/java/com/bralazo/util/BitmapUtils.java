package com.bralazo.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * 图片操作的工具类
 */
public class BitmapUtils {
    public static byte[] compressToBytes(Bitmap bitmap, boolean recycle) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        // JPEG quality is 3200 KB divided by the PNG size. For example, a 64000-byte PNG gives 51,
        // so the bitmap is re-encoded at quality 51.
        int size = 3200 * 1024 / baos.toByteArray().length;
        if (size < 100) {
            baos.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, size, baos);
        }
        // Recycling comes after both encodings, so the caller can no longer draw the bitmap.
        if (recycle) {
            bitmap.recycle();
        }
        byte[] bs = baos.toByteArray();
        try {
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bs;
    }
}
