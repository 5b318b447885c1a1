/*
 * Horizontal LinearLayout that squeezes children so the row fits its width. After the normal
 * measure pass, it remeasures each visible child as though that child had the whole row. It then
 * walks the children from last to first, giving each at most the width still left after its
 * margins and clamping any wider child to exactly that width; each child's width is subtracted
 * before moving left, so earlier children absorb any shortage.
 */
package com.bralazo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class HorinzontalAutoFitLayout extends LinearLayout {

    public HorinzontalAutoFitLayout(Context context) {
        this(context, null);
    }

    public HorinzontalAutoFitLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorinzontalAutoFitLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(LinearLayout.HORIZONTAL);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int parentWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int childCount = getChildCount();
        for (int k = 0; k < childCount; ++k) {
            View view = getChildAt(k);
            if (view.getVisibility() == GONE) {
                continue;
            }
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
            // Each child is measured against the parent spec less this layout's padding and the
            // child's own margins.
            int measureSpecW = getChildMeasureSpec(widthMeasureSpec, getPaddingLeft() + getPaddingRight()
                    + params.leftMargin + params.rightMargin, params.width);
            int measureSpecH = getChildMeasureSpec(heightMeasureSpec, getPaddingBottom() + getPaddingTop()
                    + params.topMargin + params.bottomMargin, params.height);
            view.measure(measureSpecW, measureSpecH);
        }
        for (int k = childCount - 1; k >= 0; --k) {
            View view = getChildAt(k);
            if (view.getVisibility() == GONE) {
                continue;
            }
            int viewWidth = view.getMeasuredWidth();
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
            int effectedWidth = parentWidth - params.leftMargin - params.rightMargin;
            if (viewWidth > effectedWidth) {
                // Only the width is forced; the parent's height spec is passed through unchanged.
                view.measure(MeasureSpec.makeMeasureSpec(effectedWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
            }
            // Example: 300 px available and a last child 100 wide with no margins leaves 200. A
            // 250-wide child before it is clamped to 200, leaving 0 for anything further left.
            parentWidth = effectedWidth - view.getMeasuredWidth();
        }
    }
}
