/*
 * Detects the soft keyboard showing and hiding by comparing the root view's height with the
 * visible window frame on every global layout pass. The constructor registers the listener, so
 * creating an instance is enough to start it. State flips only when a threshold is crossed, so
 * listeners hear once per change rather than on every layout.
 */
package com.bralazo.util;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.LinkedList;
import java.util.List;

/**
 * 软键盘状态监听
 */
public class KeyboardVisibilityListener implements ViewTreeObserver.OnGlobalLayoutListener {

    private final View anchorView;
    /**
     * Must reflect the real starting state. If it is true while the keyboard is hidden, the first
     * layout pass dispatches onHidden.
     */
    private boolean keyboardShown;
    private int keyboardHeight;

    private final List<KeyboardListener> listeners = new LinkedList<>();

    /**
     * 监听软键盘布局的改变
     *
     * @param anchor 布局
     * @param initiallyShown 是否显示
     */
    public KeyboardVisibilityListener(View anchor, boolean initiallyShown) {
        this.anchorView = anchor;
        this.keyboardShown = initiallyShown;
        this.anchorView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public KeyboardVisibilityListener(View anchor) {
        this(anchor, false);
    }

    /**
     * 布局改变方法
     */
    @Override
    public void onGlobalLayout() {
        Rect r = new Rect();
        anchorView.getWindowVisibleDisplayFrame(r);
        // Example: a 1920 px root with a 1100 px visible frame gives 820, which reports the
        // keyboard shown with height 820. A difference of exactly 100 neither shows nor hides, so
        // the current state stays.
        int heightDiff = anchorView.getRootView().getHeight() - (r.bottom - r.top);
        if (!keyboardShown && heightDiff > 100) {
            keyboardShown = true;
            dispatchShown(heightDiff);
        } else if (keyboardShown && heightDiff < 100) {
            keyboardShown = false;
            dispatchHidden();
        }
    }

    public void addListener(KeyboardListener listener) {
        listeners.add(listener);
    }

    private void dispatchShown(int keyboardHeight) {
        this.keyboardHeight = keyboardHeight;
        // Null entries are skipped, and listeners are called in the order they were added.
        for(KeyboardListener listener : listeners) {
            if(listener != null) {
                listener.onShown(keyboardHeight);
            }
        }
    }

    private void dispatchHidden() {
        for(KeyboardListener listener : listeners) {
            if(listener != null) {
                listener.onHidden();
            }
        }
    }

    public interface KeyboardListener {
        /**
         * 软键盘显示
         *
         * @param keyHeight 软键盘高度
         */
        void onShown(int keyHeight);

        /**
         * 软键盘隐藏
         */
        void onHidden();
    }
}
