/*
 * Header row of the level table. It puts fixed captions for level, experience and reward into the
 * left, middle and right containers of LevelFormView, each a centred black TextView built by
 * initViews. Unlike the content rows it leaves the top divider visible.
 */
package com.bralazo.level;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.millionaire.happybuy.R;

public class LevelFormTitleView extends LevelFormView {

	public LevelFormTitleView(Context context) {
		this(context, null);
	}

	public LevelFormTitleView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LevelFormTitleView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		// A single centred MATCH_PARENT params object is passed to all three captions.
		RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		textParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		TextView levelText = initViews(context);
		levelText.setText(getResources().getString(R.string.happy_buy_level_form_level));
		addToLeftContainer(textParams, levelText);
		
		TextView experience = initViews(context);
		experience.setText(getResources().getString(R.string.happy_buy_level_form_experience));
		addToMiddleContainer(textParams, experience);

		TextView reword = initViews(context);
		reword.setText(getResources().getString(R.string.happy_buy_level_form_reword));
		addToRightContainer(textParams, reword);
	}


	/**
	 * Builds a caption without text; the caller sets the string. The size comes in pixels from a
	 * dimension resource, hence COMPLEX_UNIT_PX.
	 */
	private TextView initViews(Context context) {
		TextView title = new TextView(context);
		title.setGravity(Gravity.CENTER);
		title.setTextColor(getResources().getColor(R.color.text_black_color));
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
				.getDimensionPixelSize(R.dimen.normal_content_size_level_5));
		return title;
	}
	
}
