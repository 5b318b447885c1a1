/*
 * GridView that measures itself tall enough to hold its content without scrolling, and reports
 * through isMeasured whether a measure pass has run without a layout after it.
 */
package com.bralazo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class NoScrollGridView extends GridView {
    /**
     * True from the start of onMeasure until the next onLayout, so it marks a measure pass that
     * has not yet been followed by layout.
     */
    private boolean isMeasure;

    public NoScrollGridView(Context context) {
        this(context, null);
    }

    public NoScrollGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NoScrollGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        isMeasure = true;
        // measure with the largest possible height so every row is shown and the grid never scrolls
        int expandSpec = MeasureSpec.makeMeasureSpec(
                Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        // The size above is shifted right by two so it fits in the bits a MeasureSpec keeps beside
        // its mode; AT_MOST lets the grid take only the height its rows need.
        super.onMeasure(widthMeasureSpec, expandSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        isMeasure = false;
        super.onLayout(changed, l, t, r, b);
    }


    public boolean isMeasured() {
        return isMeasure;
    }
}
