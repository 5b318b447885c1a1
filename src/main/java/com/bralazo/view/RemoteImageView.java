/*
 * ImageView that asks the image loader to fetch a url and passes itself as the listener. A bitmap
 * that arrives is shown and kept as the current bitmap. If it is larger than the view in either
 * dimension, a background task center-crops it to the view size and shows the result. Size changes
 * repeat this crop check for the kept bitmap.
 */
package com.bralazo.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.annotation.UiThread;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bralazo.util.BitmapUtils;
import com.qiniu.ImageLoader;

public class RemoteImageView extends ImageView implements ImageLoader.ImageLoadListener {
    /**
     * The last url requested, kept whether or not its load completes.
     */
    private String mRemoteImageUrl;
    private Bitmap mBitmap;
    private ScaleBitmapTask mScaleBitmapTask;

    public RemoteImageView(Context context) {
        this(context, null);
    }


    public RemoteImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public RemoteImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setRemoteImageUrl(String url, int placeholder) {
        mRemoteImageUrl = url;
        ImageLoader.getInstance().loadImage(this, url, placeholder);
    }


    public String getRemoteImageUrl() {
        return mRemoteImageUrl;
    }

    /**
     * Recycles the previous bitmap only when a different one replaces it and no scale task may
     * still be reading it. No other holder of the old bitmap may draw it afterwards.
     */
    private void updateBitmap(Bitmap bitmap) {
        if (mBitmap != bitmap) {
            if (mScaleBitmapTask != null) {
                mScaleBitmapTask.cancel(true);
            }
            // cancel(true) does not itself mark a running task FINISHED, so a task that was still
            // active leaves the old bitmap unrecycled here.
            if (mBitmap != null && (mScaleBitmapTask == null
                    || mScaleBitmapTask.getStatus() == AsyncTask.Status.FINISHED)) {
                mBitmap.recycle();
            }
            mBitmap = bitmap;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        scaleBitmap(w, h);
    }

    @UiThread
    @Override
    public void onImageLoaded(Bitmap bitmap) {
        // A null bitmap is ignored, leaving the current image. The new bitmap is displayed before
        // updateBitmap may recycle the old one.
        if (bitmap != null) {
            setImageBitmap(bitmap);
            updateBitmap(bitmap);
            scaleBitmap(getWidth(), getHeight());
            requestLayout();
        }
    }

    private void scaleBitmap(int width, int height) {
        // Scaling runs only when the view has a size, a bitmap is kept and that bitmap exceeds the
        // view; for example, an 800x600 bitmap in a 400x400 view is cropped, while a 300x200 one
        // is shown as is. A new request cancels the previous task.
        if(width > 0 && height > 0 && mBitmap != null && (mBitmap.getWidth() > width ||  mBitmap.getHeight() > height)) {
           if(mScaleBitmapTask != null) {
               mScaleBitmapTask.cancel(true);
           }
            mScaleBitmapTask = new ScaleBitmapTask(mBitmap);
            mScaleBitmapTask.execute();
        }
    }

    private class ScaleBitmapTask extends AsyncTask<Void, Void, Bitmap> {
        private Bitmap mSrcBitmap;

        public ScaleBitmapTask(Bitmap srcBitmap) {
            mSrcBitmap = srcBitmap;
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            // Reads the view size when the task runs, not when it was created, and returns null
            // when either dimension is zero, which onPostExecute then skips.
            int width = getWidth();
            int height = getHeight();
            if(width > 0 && height > 0) {
               return  BitmapUtils.centerCrop(mSrcBitmap, width, height);
            }
            return  null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // The cropped bitmap is displayed but not stored in mBitmap, so later size changes
            // crop from the original.
            if(bitmap != null) {
                setImageBitmap(bitmap);
            }
        }
    }
}
