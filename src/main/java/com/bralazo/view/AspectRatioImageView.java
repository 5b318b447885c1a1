/*
 * An ImageView that resizes itself to match its drawable's shape. It first runs the normal measure
 * pass. It then keeps either the measured width or the measured height and works out the other
 * side from the drawable's intrinsic aspect ratio. Which side stays fixed comes from the first
 * styled attribute read in the constructor.
 */
package com.bralazo.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bralazo.res.ResourceIds;

public class AspectRatioImageView extends ImageView {

    private FixLength mFixLength = FixLength.WIDTH;

    private int mWidthIn720 = 0;

    private int mHeightIn1280 = 0;

    public enum FixLength {WIDTH, HEIGHT}

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, ResourceIds.Styleable.AspectRatioImageView,
                defStyle, 0);

        // Attribute value 0 fixes the width and 1 fixes the height; any other value keeps the
        // default, WIDTH.
        switch (typedArray.getInt(0, 0)) {
            case 0:
                mFixLength = FixLength.WIDTH;
                break;
            case 1:
                mFixLength = FixLength.HEIGHT;
                break;
        }
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // With no drawable, or a non-positive intrinsic size, the ratio would be undefined or
        // divide by zero, so the size from super stays.
        if (getDrawable() == null || getDrawable().getIntrinsicWidth() <= 0
                || getDrawable().getIntrinsicHeight() <= 0) {
            return;
        }

        if (mFixLength == FixLength.WIDTH) {
            int mw = getMeasuredWidth();
            // For example, a measured width of 720 and a 400x200 drawable give 720 * 200 / 400 =
            // 360; integer division truncates any remainder.
            int mh = mw * getDrawable().getIntrinsicHeight() / getDrawable().getIntrinsicWidth();
            setMeasuredDimension(mw, mh);
        } else if (mFixLength == FixLength.HEIGHT) {
            int mh = getMeasuredHeight();
            int mw = mh * getDrawable().getIntrinsicWidth() / getDrawable().getIntrinsicHeight();
            setMeasuredDimension(mw, mh);
        }

    }
}
