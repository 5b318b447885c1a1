/*
 * LinearLayout base for views that refresh on the 50 ms CountdownManager tick, with onCountdown()
 * left for subclasses. It joins the manager's listeners when attached or made visible and leaves
 * when detached, hidden or ended. Registration only joins the listener set; the manager must be
 * started elsewhere for ticks to arrive.
 */
package com.bralazo.countdown;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * LinearLayout that receives ticks from {@link CountdownManager} while it is attached,
 * visible and its countdown has not ended.
 */
public class CountdownView extends LinearLayout implements CountdownListener {

    /**
     * Change it through setCountEnd() so registration follows the flag; while true, attach and
     * visibility changes never register the view.
     */
    protected boolean countEnd;

    public CountdownView(Context context) {
        this(context, null);
    }

    public CountdownView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CountdownView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    @Override
    public void onCountdown() {

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!countEnd) {
            CountdownManager.getInstance().register(this);
        }
    }

    /**
     * Unregisters whatever countEnd is; the removal is itself a queued message, so a tick already
     * queued ahead of it can still reach the view.
     */
    @Override
    protected void onDetachedFromWindow() {
        CountdownManager.getInstance().unregister(this);
        super.onDetachedFromWindow();
    }

    /**
     * visibility is that of changedView, which may be this view or an ancestor; a repeat
     * registration is ignored by the manager.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == View.VISIBLE) {
            if (!countEnd) {
                CountdownManager.getInstance().register(this);
            }
        } else {
            CountdownManager.getInstance().unregister(this);
        }
    }

    /**
     * Passing false registers right away, whatever the current attach or visibility state.
     */
    public void setCountEnd(boolean countEnd) {
        this.countEnd = countEnd;
        if (this.countEnd) {
            CountdownManager.getInstance().unregister(this);
        } else {
            CountdownManager.getInstance().register(this);
        }
    }
}
