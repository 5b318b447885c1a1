package com.bralazo.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * HorizontalScrollView that scrolls along x only and tells how far it can scroll.
 */
public class HorizontalScrollView extends android.widget.HorizontalScrollView {

    public HorizontalScrollView(Context context) {
        super(context);
    }

    public HorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void smoothScrollTo(int x) {
        smoothScrollTo(x, 0);
    }

    /**
     * The largest x scroll: the content width less the visible width, 0 when all of it shows.
     */
    public int getScrollWidth() {
        if (getChildCount() == 0) {
            return 0;
        }
        return Math.max(0, getChildAt(0).getWidth() - (getWidth() - getPaddingLeft() - getPaddingRight()));
    }
}
