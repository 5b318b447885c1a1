/*
 * Grid cell for a picture picker built on RectangleLayout: a null item shows an add slot, and any
 * other item shows the picture with a delete control. The bound item is kept as the delete view's
 * tag. A delete listener can read that tag, and onSizeChanged uses it to start a url load deferred
 * while the view had no size.
 */
package com.bralazo.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.millionaire.happybuy.R;
import com.qiniu.PictureUploadTask;
import com.bralazo.util.ImageLoader;

public class ShowPictureItem extends RectangleLayout {
    private ImageView mPictureView;
    private ImageView mDeleteView;
    private TextView mAddView;

    public ShowPictureItem(Context context) {
        this(context, null);
    }


    public ShowPictureItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public ShowPictureItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupView(context);
    }

    private void setupView(Context context) {
        inflate(context, R.layout.show_prize_item, this);
        mPictureView = (ImageView) findViewById(R.id.picture);
        mDeleteView = (ImageView) findViewById(R.id.delete);
        mAddView = (TextView) findViewById(R.id.add);
    }

    /**
     * Null means the add slot: the add label shows, delete is hidden but keeps its space, any
     * pending load for the picture view is cancelled, and a translucent image is shown over the
     * add background.
     */
    public void bindView(PictureUploadTask.PictureItem item) {
        if (item == null) {
            mAddView.setVisibility(View.VISIBLE);
            mDeleteView.setVisibility(View.INVISIBLE);
            com.qiniu.ImageLoader.getInstance().cancelLoad(mPictureView);
            mPictureView.setImageDrawable(getContext().getResources().getDrawable(R.color.translucent_color));
            mPictureView.setBackgroundColor(getContext().getResources().getColor(R.color.add_picture_background));
        } else {
            mAddView.setVisibility(View.INVISIBLE);
            mDeleteView.setVisibility(View.VISIBLE);
            // A bitmap takes precedence over the url.
            if (item.bitmap != null) {
                // A load started for this view by an earlier bind is cancelled before the local
                // bitmap is set.
                com.qiniu.ImageLoader.getInstance().cancelLoad(mPictureView);
                mPictureView.setImageBitmap(item.bitmap);
            } else if (!TextUtils.isEmpty(item.url)) {
                // A url is loaded only once the picture view has a size; otherwise onSizeChanged
                // loads it. With neither a bitmap nor a url, the previous image stays.
                if (mPictureView.getWidth() > 0 && mPictureView.getHeight() > 0) {
                    com.qiniu.ImageLoader.getInstance().loadImage(mPictureView, item.url,
                            R.drawable.goods_default_icon);
                }
            }
             mPictureView.setBackgroundColor(getContext().getResources().getColor(R.color.translucent_color));
        }
        // Also set for null items, which leaves no PictureItem tag and so stops onSizeChanged from
        // loading.
        mDeleteView.setTag(item);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Every change to a positive size reloads the url of a bound item that has no bitmap, even
        // if that url was already loaded.
        if (w > 0 && h > 0) {
            Object item = mDeleteView.getTag();
            if (item instanceof PictureUploadTask.PictureItem) {
                PictureUploadTask.PictureItem picture = (PictureUploadTask.PictureItem) item;
                if (picture.bitmap == null && !TextUtils.isEmpty(picture.url)) {
                    com.qiniu.ImageLoader.getInstance().loadImage(mPictureView, picture.url,
                            R.drawable.goods_default_icon);
                }
            }
        }
    }

    public void setAddListener(OnClickListener listener) {
        mAddView.setOnClickListener(listener);
    }

    public void setDeleteListener(OnClickListener listener) {
        mDeleteView.setOnClickListener(listener);
    }

}
