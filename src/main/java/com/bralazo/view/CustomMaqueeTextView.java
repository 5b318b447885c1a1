/*
 * Text view that keeps its marquee scrolling without real focus. It reports itself as always
 * focused and ignores the loss of view focus and of window focus.
 */
package com.bralazo.view;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 跑马灯选项
 */

public class CustomMaqueeTextView extends TextView {

	public CustomMaqueeTextView(Context context) {
		this(context, null);
	}

	public CustomMaqueeTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CustomMaqueeTextView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context) {
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
		// -1 makes the marquee repeat without limit.
		setMarqueeRepeatLimit(-1);
		setFocusableInTouchMode(true);
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction,
			Rect previouslyFocusedRect) {
		// Focus-loss calls never reach the superclass, so the marquee is not stopped when another
		// view takes focus.
		if (focused) {
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		if (hasWindowFocus) {
			super.onWindowFocusChanged(hasWindowFocus);
		}
	}

	@Override
	public boolean isFocused() {
		return true;
	}
	
}
