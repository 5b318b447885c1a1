/*
 * FrameLayout whose height follows its width times an adjustable ratio, 1 by default for a square,
 * with its children measured inside that box.
 */
package com.bralazo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class RectangleLayout extends FrameLayout {
    /**
     * Height divided by width. setAspectRatio only stores it, so a new value applies at the next
     * measure pass.
     */
    private float mAspectRatio = 1.0f;

    public RectangleLayout(Context context) {
        super(context, null);
    }

    public RectangleLayout(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public RectangleLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAspectRatio(float ratio) {
        this.mAspectRatio = ratio;
    }

    public float getAspectRadio() {
        return mAspectRatio;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width is the size the parent offers, or 0 when the spec is UNSPECIFIED, and the
        // incoming height is replaced. Example: width 300 and ratio 0.75 give height 225,
        // truncated from the float product.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        int childWidthSize = getMeasuredWidth();
        int childHeightSize = (int) (childWidthSize * mAspectRatio);
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(childWidthSize, MeasureSpec.EXACTLY);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(childHeightSize, MeasureSpec.EXACTLY);
        // Passing EXACTLY specs makes FrameLayout measure its children against the computed box
        // and settle on that size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
