/*
 * LinearLayout base for views updated once a second by SecondCountdownManager, with onCountdown()
 * left for subclasses. It joins the manager's listeners when attached or made visible while
 * mCountEnd is false. It leaves on detach, on any non-VISIBLE state, or when updateCountEnd(true)
 * is called. The manager must be started separately for ticks to arrive.
 */
package com.bralazo.countdown;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * LinearLayout that receives ticks from {@link SecondCountdownManager} while it is attached,
 * visible and its countdown has not ended.
 */
public class SecondCountdownView extends LinearLayout implements CountdownListener {

    /**
     * Read by the attach and visibility hooks; set it through updateCountEnd() so registration
     * stays in step.
     */
    protected boolean mCountEnd;

    public SecondCountdownView(Context context) {
        this(context, null);
    }

    public SecondCountdownView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SecondCountdownView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    /**
     * Called on the main thread about once per second while registered and the manager is running;
     * does nothing here.
     */
    @Override
    public void onCountdown() {

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!mCountEnd) {
            SecondCountdownManager.getInstance().register(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        SecondCountdownManager.getInstance().unregister(this);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == View.VISIBLE) {
            if (!mCountEnd) {
                SecondCountdownManager.getInstance().register(this);
            }
        } else {
            SecondCountdownManager.getInstance().unregister(this);
        }
    }

    /**
     * true unregisters and false registers at once; a repeated false is harmless because the
     * manager ignores a hash it already holds.
     */
    public void updateCountEnd(boolean mCountEnd) {
        this.mCountEnd = mCountEnd;
        if (this.mCountEnd) {
            SecondCountdownManager.getInstance().unregister(this);
        } else {
            SecondCountdownManager.getInstance().register(this);
        }
    }
}
