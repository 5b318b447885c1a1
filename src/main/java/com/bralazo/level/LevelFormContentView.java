/*
 * Renders one data row of the level table. On construction it fills the three containers from
 * LevelFormView with an icon-and-name block, a centred experience figure and a reward button, then
 * hides the top divider. bind copies a LevelEntry into those views, restyles the button from the
 * entry's coupon state and remembers the entry. A later tap on the button hands that entry to the
 * registered RewordClickListener. Because a view can be bound again, each coupon branch resets
 * colour, background, text and enabled state together.
 */
package com.bralazo.level;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bralazo.theme.ThemeManager;
import com.bralazo.util.DensityUtils;
import com.bralazo.util.ImageLoader;
import com.bralazo.util.UiUtils;
import com.millionaire.happybuy.R;

public class LevelFormContentView extends LevelFormView {
	private ImageView icon;
	private TextView title;
	private TextView content;
	private TextView rewardButton;
	/**
	 * Receives taps on the reward button; while it is null, taps do nothing.
	 */
	private RewordClickListener rewordClickListener;
	/**
	 * Entry from the latest bind, handed to the listener on tap; null until bind has run.
	 */
	private LevelEntry boundItem;
	public LevelFormContentView(Context context) {
		this(context, null);
	}

	public LevelFormContentView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LevelFormContentView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// One centred MATCH_PARENT params object is used for both the left and the middle child.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		View levelNameContainer = inflate(context, R.layout.level_name_container, null);
		icon = (ImageView) levelNameContainer.findViewById(R.id.icon);
		title = (TextView) levelNameContainer.findViewById(R.id.title);
		addToLeftContainer(params, levelNameContainer);
		
		content = new TextView(context);
		content.setGravity(Gravity.CENTER);
		content.setTextColor(ThemeManager.getInstance().getTheme().getThemeColor());
		content.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
				.getDimensionPixelSize(R.dimen.normal_content_size_level_6));
		addToMiddleContainer(params, content);

		rewardButton = new TextView(context);
		RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
				getResources().getDimensionPixelOffset(R.dimen.level_form_button_width),
				getResources().getDimensionPixelOffset(R.dimen.level_form_button_height));
		buttonParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		rewardButton.setGravity(Gravity.CENTER);
		rewardButton.setTextColor(getResources().getColor(R.color.text_gray_color));
		rewardButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
				.getDimensionPixelSize(R.dimen.normal_content_size_level_6));
		// boundItem is read at tap time, not captured here, so the listener gets the entry from
		// the most recent bind.
		rewardButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(rewordClickListener != null){
				    rewordClickListener.onRewordClick(boundItem);
				}
			}
		});
		addToRightContainer(buttonParams, rewardButton);
		
		hideTopDivider();
	}
	

	/**
	 * Loads the level icon with a bundled resource chosen by level as fallback. It shows needExp
	 * as plain digits (1500 shows "1500") and then styles the reward button from coupon.
	 */
	public void bind(LevelEntry item) {
		ImageLoader.loadImageWithRes(getContext(), icon,
				item.levelIcon, LevelIconUtils.getLevelIconRes(getContext(), item.level));
		title.setText(item.levelName);
		content.setText(String.valueOf(item.needExp));

		// reward state: 0 none, 2 acquired, 1 can be acquired, 3 can not be acquired
		if (item.coupon == 0) {
			rewardButton.setTextColor(getResources().getColor(R.color.text_gray_color));
			UiUtils.setBackgroundCompat(rewardButton, getResources().getDrawable(R.color.translucent_color));
			rewardButton.setText(getResources().getString(R.string.happy_buy_level_reword_none));
			rewardButton.setEnabled(false);
		} else if (item.coupon == 2) {
			rewardButton.setTextColor(getResources().getColor(R.color.white));
			UiUtils.setBackgroundCompat(rewardButton, getResources().getDrawable(R.drawable.solid_gray_button_2));
			rewardButton.setText(getResources().getString(R.string.happy_buy_level_reword_acquired));
			rewardButton.setEnabled(false);
		} else if (item.coupon == 1) {
			rewardButton.setTextColor(ThemeManager.getInstance().getTheme().getThemeColor());
			// The claimable button is an outline in the theme colour, built in code so it follows
			// the current theme: 2dp corners, translucent fill and a 1dp stroke.
			GradientDrawable buttonBackground = new GradientDrawable();
			buttonBackground.setCornerRadius(DensityUtils.dpToPx(2));
			buttonBackground.setColor(getResources().getColor(R.color.translucent_color));
			
			buttonBackground.setStroke(DensityUtils.dpToPx(1), ThemeManager.getInstance().getTheme().getThemeColor());
			UiUtils.setBackgroundCompat(rewardButton, buttonBackground);
			rewardButton.setText(getResources().getString(R.string.happy_buy_level_reword_get));
			rewardButton.setEnabled(true);
		} else if (item.coupon == 3) {
			rewardButton.setTextColor(getResources().getColor(R.color.white));
			UiUtils.setBackgroundCompat(rewardButton, getResources().getDrawable(R.drawable.solid_gray_button_2));
			rewardButton.setText(getResources().getString(R.string.happy_buy_level_reword_can_not_get));
			rewardButton.setEnabled(false);
		}
		// Stored after the views are updated; the click listener reads it from here.
		boundItem = item;
	}
	
	/**
	 * Callback for reward-button taps, given the entry bound at the time of the tap.
	 */
	public interface RewordClickListener{
		void onRewordClick(LevelEntry item);
	}


	public void setRewordClickListener(RewordClickListener rewordClickListener) {
		this.rewordClickListener = rewordClickListener;
	}
}
