/*
 * BitmapDrawable that paints its bitmap as a circle: a shader fills a circle inscribed in the
 * bounds, with the bitmap stretched to the bounds.
 */
package com.bralazo.view;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;

public class RoundBitmapDrawable extends BitmapDrawable {

    private BitmapShader mShader;
    protected Bitmap mBitmap;
    private Paint mPaint;
    private Matrix mMatrix;

    public RoundBitmapDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
        this.mBitmap = bitmap;
        mShader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setShader(mShader);
        mMatrix = new Matrix();

    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Scales each axis separately so the bitmap covers the bounds exactly, ignoring its
        // proportions; a 200x100 bitmap in 100x100 bounds gives sx 0.5 and sy 1, so the REPEAT
        // tiling never shows.
        float sx = (float) bounds.width() / mBitmap.getWidth();
        float sy = (float) bounds.height() / mBitmap.getHeight();
        mMatrix.setScale(sx, sy);
        mShader.setLocalMatrix(mMatrix);
        canvas.save();
        // Moving the canvas to the bounds' corner lines up the shader's origin with the bounds;
        // save and restore undo the move for later drawing.
        canvas.translate(bounds.left, bounds.top);
        // The center uses only the width and height, so the circle is placed from the bounds'
        // top-left corner. Its radius is half the shorter side: 100x60 bounds give 30.
        float centerX = bounds.width() / 2.0f;
        float centerY = bounds.height() / 2.0f;
        canvas.drawCircle(centerX, centerY, Math.min(centerX, centerY), mPaint);
        canvas.restore();
    }
}
