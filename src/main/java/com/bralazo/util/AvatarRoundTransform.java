package com.bralazo.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Round avatar with a 1dp white ring, the Picasso counterpart of RoundBitmapDrawableWithStroke.
 */
public class AvatarRoundTransform extends CircleTransform {

    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap result = super.transform(source);
        float strokeWidth = DensityUtils.dpToPx(1);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(0xffffffff);
        paint.setStyle(Paint.Style.STROKE);
        float r = result.getWidth() / 2f;
        new Canvas(result).drawCircle(r, r, r - strokeWidth / 2, paint);
        return result;
    }

    @Override
    public String key() {
        return "avatar_round";
    }
}
