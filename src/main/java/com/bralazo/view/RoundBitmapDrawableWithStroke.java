/*
 * Circular bitmap drawable that adds a ring outline over the round image, white and 1dp wide by
 * default.
 */
package com.bralazo.view;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.bralazo.util.DensityUtils;

public class RoundBitmapDrawableWithStroke extends RoundBitmapDrawable {
    private float mStrokeWidth = DensityUtils.dpToPx(1);
    private int mStrokeColor = 0xffffffff;
    private Paint mStrokePaint;

    public RoundBitmapDrawableWithStroke(Resources res, Bitmap bitmap) {
        super(res, bitmap);
        mStrokePaint = new Paint();
        mStrokePaint.setAntiAlias(true);
        mStrokePaint.setStrokeWidth(mStrokeWidth);
        mStrokePaint.setColor(mStrokeColor);
        mStrokePaint.setStyle(Paint.Style.STROKE);
    }

    public void setStrokeWidth(float width) {
        mStrokeWidth = width;
        // The paint is updated along with the field because draw reads the width from the field
        // for the radius and from the paint for the stroke.
        mStrokePaint.setStrokeWidth(width);
    }

    public void setStrokeColor(int color) {
        mStrokeColor = color;
        mStrokePaint.setColor(color);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect bounds = getBounds();
        float centerX = bounds.width() / 2.0f;
        float centerY = bounds.height() / 2.0f;
        // The radius is reduced by half the stroke width so the ring lies inside the image circle:
        // 100x60 bounds with a 2px stroke give radius 29, painting from 28 to 30. No canvas
        // translation is done here, so the bounds' offsets are added.
        canvas.drawCircle(bounds.left + centerX, bounds.top + centerY, Math.min(centerX, centerY) - mStrokeWidth / 2, mStrokePaint);
    }


}
