/*
 * Renders one past weekly ranking as a text line built from the week's start and end dates, plus
 * the top user's avatar. The child views are inflated once at construction and filled in by bind.
 */
package com.bralazo.level;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.millionaire.happybuy.R;
import com.bralazo.util.ImageLoader;

/**
 * 以往获奖单个UI
 *
 */
public class LevelWeekItemView extends LinearLayout {

	private TextView weekMessageView;
	private ImageView avatarView;

	public LevelWeekItemView(Context context) {
		this(context, null);
	}

	public LevelWeekItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LevelWeekItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initViews(context);
	}

	private void initViews(Context context) {
		inflate(context, R.layout.weekly_history_ranking_item, this);

		weekMessageView = (TextView) findViewById(R.id.week_message);
		avatarView = (ImageView) findViewById(R.id.avatar);
	}

	/**
	 * The format receives startDate and then endDate, both as strings, so its placeholders must
	 * accept strings in that order. Both views are set on each call, so a reused row shows no
	 * stale data.
	 */
	public void bind(WeeklyHistoryItem data) {
		// 开始/结束日期
		String infoFormat = getResources().getString(
				R.string.happy_buy_level_weekly_message_format);
		weekMessageView.setText(String.format(infoFormat, data.startDate,
				data.endDate));
		// 头像
		ImageLoader.loadAvatar(getContext(), avatarView, data.topUserAvatarId);
	}

}
