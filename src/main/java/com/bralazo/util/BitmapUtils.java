/*
 * Encodes bitmaps to byte arrays and decodes images from a content Uri, a file or a resource at a
 * size close to a requested box. The three decoders share one two-pass pattern: a bounds-only pass
 * fills Options.outWidth/outHeight, calculateInSampleSize picks a power-of-two shrink, and a
 * second pass decodes the pixels. centerCrop scales and trims a bitmap to the box's aspect ratio,
 * and loadScaled chains decodeUri and centerCrop. BitmapLoadTask runs decodeResource off the main
 * thread and sets the result as an ImageView's background.
 */
package com.bralazo.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * 图片操作的工具类
 */
public class BitmapUtils {
    /**
     * Encodes as lossless PNG first and keeps that only when it is small enough. Otherwise it
     * re-encodes as JPEG. Recycling happens after both encodes, so with recycle true the caller
     * must not touch the bitmap afterwards.
     */
    public static byte[] compressToBytes(Bitmap bitmap, boolean recycle) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        // 3,276,800 divided by the PNG length is below 100 whenever the PNG exceeds 32,768 bytes.
        // For example, a 65,536-byte PNG gives JPEG quality 50, and any PNG over 3,276,800 bytes
        // gives quality 0.
        int size = 3200 * 1024 / baos.toByteArray().length;
        if (size < 100) {
            baos.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, size, baos);
        }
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

    /**
     * Returns null for a null bitmap or when encoding runs out of memory; quality goes unchanged
     * to Bitmap.compress.
     */
    public static byte[] toJpegBytes(Bitmap bitmap, int quality) {
        byte[] data = null;
        if(bitmap != null) {
            try {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                bitmap.compress(CompressFormat.JPEG, quality, os);
                data = os.toByteArray();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    /**
     * Returns 1 for null options or non-positive request sizes. Example: a 4000x3000 image with
     * request 1000x750 has halves 2000x1500; at 1 both exceed the request so it becomes 2, then
     * 1500/2 = 750 is not above 750, so the result is 2.
     */
    public static int calculateInSampleSize(Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (options != null && reqWidth > 0 && reqHeight > 0) {
            final int height = options.outHeight;
            final int width = options.outWidth;

            // 如果图片本身的尺寸比较小，直接使用系统缺省的decode配置;
            // 注意：默认的decode配置的质量较高，解码出来的bitmap占的空间也就越大，所以如果没必要就不要做任何改变!!
            if(height > reqHeight || width > reqWidth) {
                int halfHeight = height / 2;
                int halfWidth = width / 2;
                // Doubles only while halving again would still leave both sides larger than
                // requested.
                while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                    inSampleSize *= 2;
                }
            }
        }

        return inSampleSize;
    }

    /**
     * Returns null for invalid arguments, a Uri that cannot be opened, or a failed decode.
     */
    public static Bitmap decodeUri(Context context, Uri uri, int reqWidth, int reqHeight) {
        Bitmap bitmap= null;
        if (context != null && uri != null && reqWidth > 0 && reqHeight > 0) {
            InputStream inputStream = null;
            try {
                inputStream = context.getContentResolver().openInputStream(uri);
                final Options options = new Options();
                options.inJustDecodeBounds = true;
                // With inJustDecodeBounds set, only the header is read to fill outWidth/outHeight,
                // and no pixels are allocated.
                BitmapFactory.decodeStream(inputStream, null, options);
                StreamUtils.close(inputStream);
                options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
                options.inJustDecodeBounds = false;
                // The bounds pass consumed the first stream, so a fresh one is opened for the real
                // decode.
                inputStream = context.getContentResolver().openInputStream(uri);
                bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                StreamUtils.close(inputStream);
            }
        }
        return bitmap;
    }

    /**
     * Same two passes as decodeUri, but a full decode that returns null or throws, including out
     * of memory, is retried once at double the sample size. For example, 2 becomes 4, which cuts
     * the pixel count to a quarter.
     */
    public static Bitmap decodeFile(Context context, File file, int reqWidth, int reqHeight) {
        Bitmap bitmap = null;
        if(context != null && file != null && reqWidth > 0 && reqHeight > 0) {
            FileInputStream inputStream = null;
            try {
                inputStream = new FileInputStream(file);
                final Options options = new Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(inputStream, null, options);
                StreamUtils.close(inputStream);
                options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
                options.inJustDecodeBounds = false;
                inputStream = new FileInputStream(file);
                try {
                    bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                } catch (Exception | OutOfMemoryError e) { }
                if(bitmap == null) {
                    // 图片的宽和高压缩到两倍
                    try {
                        options.inSampleSize *= 2;
                        // The failed attempt may have read part of the stream, so it is closed and
                        // reopened before retrying.
                        StreamUtils.close(inputStream);
                        inputStream = new FileInputStream(file);
                        bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                    } catch (Exception | OutOfMemoryError e) { }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                // Closes whichever stream was opened last, covering both the normal path and the
                // retry path.
                StreamUtils.close(inputStream);
            }
        }
        return bitmap;
    }

    /**
     * Does no null checks. Non-positive request sizes make calculateInSampleSize return 1, so the
     * resource decodes at full size, with one retry at sample size 2 if that fails.
     */
    public static Bitmap decodeResource(Resources res, int id, int reqWidth, int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final Options options = new Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, id, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeResource(res, id, options);
        } catch (Exception | OutOfMemoryError e) { }
        if(bitmap == null) {
            // 图片的宽和高压缩到两倍
            try {
                options.inSampleSize *= 2;
                bitmap = BitmapFactory.decodeResource(res, id, options);
            } catch (Exception | OutOfMemoryError e) { }
        }
        return bitmap;
    }

    /**
     * Returns null for a null bitmap or non-positive sizes. Example: a 1000x2000 bitmap with
     * request 100x100 has ratio 2 > 1, so it keeps a 1000x1000 strip starting 500 px down and
     * scales it by 0.1 to 100x100.
     */
    public static Bitmap centerCrop(Bitmap bitmap, int reqWidth, int reqHeight) {
        Bitmap crop = null;
        if (bitmap != null && reqWidth > 0 && reqHeight > 0) {
            float width = reqWidth;
            float height = reqHeight;
            float scale = (float) height / width;
            float bitmapScale = (float) bitmap.getHeight() / bitmap.getWidth();
            if(bitmapScale > scale) {
                // 按宽度计算裁剪高度, 使裁剪后的宽高比例与目标宽高比相同
                int cropHeight = (int) (scale * bitmap.getWidth());
                // 上下居中裁剪
                int offset = (bitmap.getHeight() - cropHeight) / 2;
                Matrix matrix = new Matrix();
                float sx = width / bitmap.getWidth();
                matrix.setScale(sx, sx);
                // One factor sx scales both axes, so the strip becomes reqWidth wide and, because
                // the ratio was matched, about reqHeight tall.
                crop = Bitmap.createBitmap(bitmap, 0, offset, bitmap.getWidth(), cropHeight, matrix, false);
            } else {
                // 按高度计算裁剪宽度, 使裁剪后的宽高比例与目标宽高比相同
                int cropWidth = (int) (bitmap.getHeight() / scale);
                // 左右居中裁剪
                int offset = (bitmap.getWidth() - cropWidth) / 2;
                Matrix matrix = new Matrix();
                float sx = width / cropWidth;
                matrix.setScale(sx, sx);
                crop = Bitmap.createBitmap(bitmap, offset, 0, cropWidth, bitmap.getHeight(), matrix, false);
            }
        }
        return crop;
    }

    /**
     * Returns null when arguments are invalid or decoding fails, since centerCrop passes a null
     * bitmap through as null.
     */
    public static Bitmap loadScaled(Context context, Uri uri, int reqWidth, int reqHeight) {
        Bitmap scaled = null;
        if (context != null && uri != null && reqWidth > 0 && reqHeight > 0) {
            Bitmap decoded = decodeUri(context, uri, reqWidth, reqHeight);
            scaled = centerCrop(decoded, reqWidth, reqHeight);
            // The intermediate bitmap is recycled only when centerCrop handed back a different
            // instance, so the returned bitmap stays usable.
            if (decoded != null && !decoded.equals(scaled) && !decoded.isRecycled()) {
                decoded.recycle();
            }
        }
        return scaled;
    }

    /** 按ImageView尺寸加载资源图片并显示 **/
    public static class BitmapLoadTask extends AsyncTask<Integer, Object, Bitmap> {

        /**
         * Sizes are captured when the task is built. If the view has not been laid out yet they
         * are 0, and calculateInSampleSize then returns 1, so the resource decodes at full size.
         */
        int width;
        int height;
        private int resId = 0;
        /**
         * Weak references keep the task from holding the view or context alive. If either is
         * collected, nothing is decoded and nothing is shown.
         */
        private final WeakReference<ImageView> imageRef;
        private final WeakReference<Context> contextRef;

        public BitmapLoadTask(ImageView imageView, Context context) {
            imageRef = new WeakReference<>(imageView);
            contextRef = new WeakReference<Context>(context);
            width = imageView.getWidth();
            height = imageView.getHeight();
        }

        @Override
        protected Bitmap doInBackground(Integer... params) {
            return decodeInBackground(params);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            showBitmap(bitmap);
        }

        /**
         * Only params[0] is read, as the resource id; it runs on the background thread through
         * doInBackground.
         */
        protected Bitmap decodeInBackground(Integer... params) {
            Bitmap bitmap = null;
            // 第一个参数为图片的resId
            resId = params[0];
            if (contextRef != null && imageRef != null) {
                Context context = contextRef.get();
                ImageView imageView = imageRef.get();
                if (context != null && imageView != null) {
                    Resources res = context.getResources();
                    bitmap = BitmapUtils.decodeResource(res, resId, width, height);
                }
            }
            return bitmap;
        }

        /**
         * Runs on the main thread through onPostExecute and sets the bitmap as the view's
         * background, not its image.
         */
        protected void showBitmap(Bitmap bitmap) {
            if (imageRef != null && bitmap != null) {
                ImageView imageView = imageRef.get();
                if (imageView != null) {
                    UiUtils.setBackgroundCompat(imageView, new BitmapDrawable(contextRef.get().getResources(), bitmap));
                }
            }
        }
    }
}
