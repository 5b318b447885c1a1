/*
 * Gives a child's position in parent coordinates by subtracting the parent's global visible
 * top-left from the child's global visible edges. Returns null if either view is null.
 */
package com.bralazo.util;

import android.graphics.Rect;
import android.view.View;

/**
 * 根据全局可见区域计算child相对于parent的位置
 */
public class ViewRectUtils {
    public static Rect getRelativeRect(View parent, View child) {
        Rect parentRect = new Rect();
        Rect childRect = new Rect();
        Rect relativeRect = null;

        if(parent != null && child != null) {
            parent.getGlobalVisibleRect(parentRect);
            child.getGlobalVisibleRect(childRect);

            // Example: a parent visible from (0,200) and a child at (50,300,150,400) gives
            // (50,100,150,200). Visible rects exclude clipped areas, so a partly hidden view
            // yields a smaller rect.
            relativeRect = new Rect(
                    childRect.left - parentRect.left,
                    childRect.top - parentRect.top,
                    childRect.right - parentRect.left,
                    childRect.bottom - parentRect.top
            );
        }

        return relativeRect;
    }
}
