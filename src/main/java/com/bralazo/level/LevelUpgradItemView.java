/*
 * Renders one row of a level ranking list from a LevelRankingUser and its zero-based position. The
 * layout is inflated into this view once, through the constructor chain. bind can then be called
 * again each time the list reuses the row.
 */
package com.bralazo.level;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.millionaire.happybuy.R;
import com.bralazo.util.ImageLoader;

/**
 * 等级排名list中的每一项UI
 *
 */
public class LevelUpgradItemView extends RelativeLayout {

	private ImageView rankingImage;// 该项排名的背景图，显示排名的
	private TextView orderView;// 数字排名
	private ImageView avatarView;// 头像
	private TextView nameView;// 昵称
	private TextView experienceView;// 经验
	private ImageView levelIconView;// 等级图标
	private TextView winnerIdView;// 本期获奖者ID

	public LevelUpgradItemView(Context context) {
		this(context, null);
	}

	public LevelUpgradItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Every constructor funnels here, so the child views are inflated and looked up however the
	 * view is created.
	 */
	public LevelUpgradItemView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

		initViews(context);
	}

	private void initViews(Context context) {
		inflate(context, R.layout.level_upgrad_item, this);

		rankingImage = (ImageView) findViewById(R.id.level_ranking_image);
		avatarView = (ImageView) findViewById(R.id.avatar);
		levelIconView = (ImageView) findViewById(R.id.level_icon);
		nameView = (TextView) findViewById(R.id.name);
		experienceView = (TextView) findViewById(R.id.experience_value);
		orderView = (TextView) findViewById(R.id.level_order);
		winnerIdView = (TextView) findViewById(R.id.id);
	}

	/**
	 * i is the zero-based position and chooses between a trophy and a numbered badge. Experience
	 * is shown with a leading plus, so 120 becomes +120. The level icon is loaded from
	 * data.levelIcon, and the bundled icon for currentLevel is passed along as the resource.
	 */
	public void bind(LevelRankingUser data, int i) {
		Drawable rankDrawable = LevelIconUtils.getRankDrawable(getContext(), i);
		// Positions 0 to 2 get a trophy and hide the number. From position 3 on, the plain
		// background is used and the label shows i + 1, so i = 3 displays 4.
		if (rankDrawable == null) {// 前三的使用特定奖杯，其他使用圆角背景
			rankDrawable = getResources().getDrawable(
					R.drawable.level_order_bg);
			orderView.setText(String.valueOf(i + 1));
			orderView.setVisibility(View.VISIBLE);
		} else {
			// Hidden explicitly because a reused row may still show the number left by a
			// lower-ranked user.
			orderView.setVisibility(View.GONE);
		}
		// 设置排名背景图
		rankingImage.setImageDrawable(rankDrawable);

		// 本期获奖者ID
		String formatStr = getResources().getString(
				R.string.happy_buy_format_winner_id);
		winnerIdView.setText(String.format(formatStr, data.userId));

		// 头像
		ImageLoader.loadAvatar(getContext(), avatarView, data.avatarId);
		// 昵称
		nameView.setText(data.nickname);
		// 经验
		experienceView.setText("+" + data.experience);

		// 用户当前的等级图标
		ImageLoader.loadImageWithRes(getContext(), levelIconView,
				data.levelIcon,
				LevelIconUtils.getLevelIconRes(getContext(),
						data.currentLevel));
	}

}
