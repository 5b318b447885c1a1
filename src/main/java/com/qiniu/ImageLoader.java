/*
 * Loads bitmaps into ImageViews through one shared instance. Each result is cropped to the view's
 * size and cached under a key built from the URL and those dimensions. loadImage checks the cache
 * only when the view already has a positive width and height. Otherwise, or on a miss, startLoad
 * shows the placeholder and launches a LoadTask. pendingTasks holds at most one task per view, so
 * a new request for a view cancels the old one, and the task removes its own entry when it
 * delivers. The annotated methods and onPostExecute touch both maps on the UI thread.
 */
package com.qiniu;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.annotation.UiThread;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bralazo.util.BitmapUtils;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

public class ImageLoader {

    public interface ImageLoadListener {

        void onImageLoaded(Bitmap bitmap);

    }

    private static ImageLoader instance = new ImageLoader();
    /**
     * Values are soft references, so cached bitmaps can be reclaimed under memory pressure;
     * getCachedBitmap then sees null and a fresh load follows.
     */
    private Map<String, SoftReference<Bitmap>> bitmapCache;
    /**
     * Holds one entry per ImageView; startLoad replaces it, and cancelLoad or a delivering task
     * removes it.
     */
    private Map<ImageView, LoadTask> pendingTasks;

    private ImageLoader() {
        bitmapCache = new HashMap();
        pendingTasks = new HashMap();
    }

    public static ImageLoader getInstance() {
        return instance;
    }

    @UiThread
    public void loadImage(ImageView target, String url, int defaultId) {
        if ((target!= null) && (!TextUtils.isEmpty(url))) {
            // An unmeasured view, for example one with width 0 before layout, skips the cache; its
            // task captures the zero size, so it neither crops nor caches the result.
            if (target.getWidth() <= 0 || target.getHeight() <= 0) {
                startLoad(target, url, defaultId);
            } else {
                showCachedOrLoad(target, url, defaultId);
            }
        }
    }

    @UiThread
    private void showCachedOrLoad(ImageView target, String url, int defaultId) {
        // For example, url "u" at 200 by 100 gives the key "u_200_100"; the same URL at another
        // size is a separate entry.
        String cacheKey = buildCacheKey(url, target.getWidth(), target.getHeight());
        Bitmap bitmap = getCachedBitmap(cacheKey);
        if (bitmap != null) {
            target.setImageBitmap(bitmap);
        } else {
            startLoad(target, url, defaultId);
        }
    }

    @UiThread
    private void startLoad(ImageView target, String url, int defaultId) {
        // The placeholder is shown first, so the view does not keep a previous image while the new
        // one loads.
        target.setImageResource(defaultId);
        // Cancelling before the put keeps an earlier task for this view from overwriting the newer
        // image later.
        cancelLoad(target);
        // The constructor captures the view's current size, so later resizes do not affect this
        // task.
        LoadTask loadTask = new LoadTask(target, url);
        pendingTasks.put(target, loadTask);
        loadTask.execute();
    }

    @UiThread
    public void cancelLoad(ImageView target) {
        LoadTask loadTask = pendingTasks.remove(target);
        if (loadTask != null) {
            // cancel(true) may interrupt the worker thread, and a cancelled AsyncTask skips
            // onPostExecute, so the map entry is dropped here rather than in deliverBitmap.
            loadTask.cancel(true);
        }
    }

    /**
     * Returns null both for a missing key and for an entry whose bitmap has been collected.
     */
    private Bitmap getCachedBitmap(String key) {
        Bitmap ret = null;
        SoftReference<Bitmap> reference = bitmapCache.get(key);
        if (reference != null) {
            ret = reference.get();
        }
        return ret;
    }

    private String buildCacheKey(String url, int width, int height) {
        return String.format("%s_%s_%s", url, width, height);
    }

    /**
     * Fetches and crops on a worker thread, then updates the view and the shared maps on the UI
     * thread.
     */
    private class LoadTask extends AsyncTask<Void, Void, Bitmap> {

        private Context context;
        private String url;
        private int width;
        private int height;
        /**
         * Set only when the crop ran, so only results whose pixel size matches their cache key get
         * cached.
         */
        private boolean resized;
        private ImageView target;

        public LoadTask(ImageView target, String url) {
            this.target = target;
            this.url = url;
            this.context = target.getContext();
            this.width = target.getWidth();
            this.height = target.getHeight();
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return loadBitmap(params);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            deliverBitmap(bitmap);
        }

        protected Bitmap loadBitmap(Void... params) {
            Bitmap bitmap = null;
            if (target != null) {
                // A null fetch result passes through and leaves the placeholder showing.
                bitmap = com.bralazo.util.ImageLoader.fetchBitmap(context, url);
                if (bitmap != null) {
                    if ((width > 0) && (height > 0)) {
                        bitmap = BitmapUtils.centerCrop(bitmap, width, height);
                        resized = true;
                    }
                }
                else {
                    bitmap = null;
                }
            }
            return bitmap;
        }

        protected void deliverBitmap(Bitmap bitmap) {
            // A cancelled task leaves both the map and the view untouched.
            if (!isCancelled()) {
                pendingTasks.remove(target);
                if (bitmap != null) {
                    if (resized) {
                        String key = buildCacheKey(url, width, height);
                        bitmapCache.put(key, new SoftReference(bitmap));
                    }
                    target.setImageBitmap(bitmap);
                    // A target view that also implements ImageLoadListener is notified after the
                    // bitmap is set.
                    if (target instanceof ImageLoadListener) {
                        ((ImageLoadListener) target).onImageLoaded(bitmap);
                    }
                }
            }
        }

    }

}
