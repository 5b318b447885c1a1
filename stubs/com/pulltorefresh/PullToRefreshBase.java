/*
 * Stand-in for the PullToRefresh library (com.pulltorefresh), written from the app's callers: a
 * vertical LinearLayout that wraps the view the app scrolls (getRefreshableView), shows a small
 * indicator while it is pulled or refreshing, and calls the app's OnRefreshListener2 when a pull
 * is released past the threshold. onRefreshComplete() hides the indicator again.
 */
package com.pulltorefresh;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bralazo.res.ResourceIds;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /** Which pulls are allowed; the values are those of the ptrMode attribute. */
    public enum Mode {
        DISABLED(0), PULL_FROM_START(1), PULL_FROM_END(2), BOTH(3), MANUAL_REFRESH_ONLY(4);

        private final int value;

        Mode(int value) {
            this.value = value;
        }
    }

    public enum State {
        RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnPullEventListener<V extends View> {
        void onPullEvent(PullToRefreshBase<V> refreshView, State state, Mode direction);
    }

    /** A pull counts half of the finger's travel; past this many dp it refreshes on release. */
    private static final float FRICTION = 2f;
    private static final int THRESHOLD_DP = 48;

    private final T refreshableView;
    private final Indicator header;
    private final Indicator footer;
    private final int touchSlop;
    private final float threshold;

    // Layouts set no ptrMode; the lists page through pull-up without ever calling setMode, while
    // the scroll views restrict themselves to PULL_FROM_START, so both ends are on by default.
    private Mode mode = Mode.BOTH;
    private State state = State.RESET;
    private Mode pullDirection;
    private float initialY;
    private OnRefreshListener2<T> refreshListener;
    private OnPullEventListener<T> pullEventListener;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.PullToRefresh);
        if (a.hasValue(ResourceIds.Styleable.PullToRefresh_ptrMode)) {
            int value = a.getInteger(ResourceIds.Styleable.PullToRefresh_ptrMode, Mode.BOTH.value);
            for (Mode m : Mode.values()) {
                if (m.value == value) {
                    mode = m;
                }
            }
        }
        a.recycle();

        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        threshold = THRESHOLD_DP * getResources().getDisplayMetrics().density;
        header = new Indicator(context);
        footer = new Indicator(context);
        refreshableView = createRefreshableView(context);
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    protected abstract T createRefreshableView(Context context);

    /** True when the wrapped view shows its first content, so a downward drag is a pull. */
    protected abstract boolean isReadyForPullStart();

    /** True when the wrapped view shows its last content, so an upward drag is a pull. */
    protected boolean isReadyForPullEnd() {
        return false;
    }

    public final T getRefreshableView() {
        return refreshableView;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        refreshListener = listener;
    }

    public void setOnPullEventListener(OnPullEventListener<T> listener) {
        pullEventListener = listener;
    }

    public void onRefreshComplete() {
        Mode direction = pullDirection;
        pullDirection = null;
        setState(State.RESET, direction);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return handlePull(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Also claim a down that no child took (e.g. an empty list), so the drag can follow.
        return handlePull(event) || (event.getActionMasked() == MotionEvent.ACTION_DOWN
                && mode != Mode.DISABLED && mode != Mode.MANUAL_REFRESH_ONLY && state != State.REFRESHING);
    }

    private boolean handlePull(MotionEvent event) {
        if (mode == Mode.DISABLED || mode == Mode.MANUAL_REFRESH_ONLY || state == State.REFRESHING) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialY = event.getY();
                pullDirection = null;
                return false;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - initialY;
                if (pullDirection == null) {
                    if (dy > touchSlop && (mode == Mode.PULL_FROM_START || mode == Mode.BOTH)
                            && isReadyForPullStart()) {
                        pullDirection = Mode.PULL_FROM_START;
                    } else if (dy < -touchSlop && (mode == Mode.PULL_FROM_END || mode == Mode.BOTH)
                            && isReadyForPullEnd()) {
                        pullDirection = Mode.PULL_FROM_END;
                    } else {
                        return false;
                    }
                }
                float distance = (pullDirection == Mode.PULL_FROM_START ? dy : -dy) / FRICTION;
                setState(distance >= threshold ? State.RELEASE_TO_REFRESH : State.PULL_TO_REFRESH,
                        pullDirection);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pullDirection == null) {
                    return false;
                }
                Mode direction = pullDirection;
                if (state == State.RELEASE_TO_REFRESH && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    setState(State.REFRESHING, direction);
                    if (refreshListener != null) {
                        if (direction == Mode.PULL_FROM_START) {
                            refreshListener.onPullDownToRefresh(this);
                        } else {
                            refreshListener.onPullUpToRefresh(this);
                        }
                    }
                } else {
                    pullDirection = null;
                    setState(State.RESET, direction);
                }
                return true;
        }
        return false;
    }

    private void setState(State newState, Mode direction) {
        if (newState == state) {
            return;
        }
        state = newState;
        header.show(direction == Mode.PULL_FROM_START ? newState : State.RESET);
        footer.show(direction == Mode.PULL_FROM_END ? newState : State.RESET);
        if (pullEventListener != null) {
            pullEventListener.onPullEvent(this, newState, direction);
        }
    }

    /** The strip above (or below) the wrapped view that tells what a pull will do. */
    private static class Indicator extends LinearLayout {
        private final ProgressBar progress;
        private final TextView label;

        Indicator(Context context) {
            super(context);
            setGravity(Gravity.CENTER);
            int padding = (int) (12 * getResources().getDisplayMetrics().density);
            setPadding(padding, padding, padding, padding);
            progress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
            label = new TextView(context);
            label.setPadding(padding, 0, 0, 0);
            addView(progress);
            addView(label);
            show(State.RESET);
        }

        void show(State state) {
            setVisibility(state == State.RESET ? GONE : VISIBLE);
            progress.setVisibility(state == State.REFRESHING ? VISIBLE : GONE);
            label.setText(state == State.REFRESHING ? "Loading..."
                    : state == State.RELEASE_TO_REFRESH ? "Release to refresh" : "Pull to refresh");
        }
    }
}
