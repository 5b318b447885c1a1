/*
 * One row of the overall ranking list. initViews inflates the row layout and caches its views, and
 * bind fills them from a LevelRankingUser and the row's position. The adapter reuses rows, so bind
 * sets every view on each call.
 */
package com.bralazo.level;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bralazo.util.ImageLoader;
import com.millionaire.happybuy.R;

public class LevelRankingItemView extends RelativeLayout {
	
	private ImageView rankingImage;
	private ImageView avatarImage;
	private ImageView levelIcon;
	private TextView levelName;
	private TextView nameText;
	private TextView idText;
	private TextView experienceText;
	private TextView levelOrderText;

	public LevelRankingItemView(Context context) {
		this(context, null);
	}

	public LevelRankingItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LevelRankingItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	private void initViews(Context context) {
		inflate(context, R.layout.level_list_ranking_item, this);
		rankingImage = (ImageView) findViewById(R.id.level_ranking_image);
		avatarImage = (ImageView) findViewById(R.id.avatar);
		levelIcon = (ImageView) findViewById(R.id.level_icon);
		levelName = (TextView)  findViewById(R.id.level_name);
		nameText = (TextView)  findViewById(R.id.name);
		idText = (TextView)  findViewById(R.id.id);
		experienceText = (TextView)  findViewById(R.id.experience);
		levelOrderText = (TextView)  findViewById(R.id.level_order);
	}
	
	/**
	 * When getRankDrawable returns a drawable for the position, that image is shown alone. When it
	 * returns null, the row shows a generic badge with the 1-based rank as text, so position 4
	 * shows "5".
	 */
	public void bind(LevelRankingUser user, int position) {
		Drawable tag = LevelIconUtils.getRankDrawable(getContext(), position);
		if (tag == null) {
			tag = getResources().getDrawable(R.drawable.level_order_bg);
			levelOrderText.setText(String.valueOf(position + 1));
			// Visibility is set in both branches so a reused row does not keep the number from its
			// previous position.
			levelOrderText.setVisibility(View.VISIBLE);
		} else {
			levelOrderText.setVisibility(View.GONE);
		}
		rankingImage.setImageDrawable(tag);
		ImageLoader.loadAvatar(getContext(), avatarImage,
				user.avatarId);
		nameText.setText(user.nickname);

		String format = getResources().getString(
				R.string.happy_buy_format_winner_id);

		idText.setText(String.format(format, user.userId));
		// Label and value are joined directly, so a user with 1200 experience shows the label
		// followed by 1200.
		experienceText.setText(getResources().getString(
				R.string.happy_buy_level_ranking_experience)
				+ user.experience);

		// Falls back to a bundled icon chosen by currentLevel.
		ImageLoader.loadImageWithRes(getContext(), levelIcon,
				user.levelIcon, LevelIconUtils.getLevelIconRes(getContext(),
						user.currentLevel));
		levelName.setText(user.levelName);
	}
}
