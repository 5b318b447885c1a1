/*
 * Expandable list that passes an AT_MOST height of Integer.MAX_VALUE >> 2 to its parent's
 * measuring. It is therefore measured at the full height of all its rows rather than a bounded
 * height.
 */
package com.bralazo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

public class CustomExpandableListView extends ExpandableListView {

	public CustomExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The shift by 2 keeps the size clear of the two high bits that MeasureSpec uses to store
		// the mode.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
