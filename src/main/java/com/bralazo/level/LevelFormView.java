/*
 * Base row layout for the level table. It inflates a layout holding top and bottom dividers and
 * three side-by-side containers, and subclasses put one view into each container through the addTo
 * methods.
 */
package com.bralazo.level;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.millionaire.happybuy.R;

public class LevelFormView extends RelativeLayout {

	private View topDivider;
	private View bottomDivider;
	private RelativeLayout leftContainer;
	private RelativeLayout middleContainer;
	private RelativeLayout rightContainer;

	/**
	 * Only the three-argument constructor exists; subclasses chain their shorter constructors into
	 * it.
	 */
	public LevelFormView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}
	
	private void initViews(Context context) {
		// Inflating with this as root attaches the layout's children directly to this view, so the
		// lookups below find them.
		inflate(context, R.layout.level_form_view, this);
		topDivider = findViewById(R.id.top_divider);
		bottomDivider = findViewById(R.id.bottom_divider);
		leftContainer = (RelativeLayout) findViewById(R.id.left_container);
		middleContainer = (RelativeLayout) findViewById(R.id.middle_container);
		rightContainer = (RelativeLayout) findViewById(R.id.right_container);
	}
	
	public void hideTopDivider() {
		topDivider.setVisibility(View.GONE);
	}

	/**
	 * The container is cleared first, so it holds exactly one child and a repeated call replaces
	 * that child instead of stacking.
	 */
	public void addToLeftContainer(RelativeLayout.LayoutParams params, View v) {
		leftContainer.removeAllViews();
		leftContainer.addView(v, params);
	}
	
	public void addToMiddleContainer(RelativeLayout.LayoutParams params, View v) {
		middleContainer.removeAllViews();
		middleContainer.addView(v, params);
	}

	public void addToRightContainer(RelativeLayout.LayoutParams params, View v) {
		rightContainer.removeAllViews();
		rightContainer.addView(v, params);
	}
}
