/*
 * Top card of the level screen, showing the signed-in user's avatar, name, id, level images and
 * experience progress. initViews inflates the layout and applies the theme background, progress
 * drawable and title colour. bind fills the views from a LevelInfo together with the locally
 * stored AccountInfo. Tapping the banner opens LevelIntroductionActivity.
 */
package com.bralazo.level;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.api.model.AccountInfo;
import com.api.model.UserManager;
import com.bralazo.theme.ThemeManager;
import com.bralazo.util.ActivityLauncher;
import com.bralazo.util.ImageLoader;
import com.millionaire.happybuy.R;

public class LevelHeader extends LinearLayout {
	private ImageView avatarImage;
	private ImageView levelIcon;
	private ImageView levelTag;
	private TextView nameText;
	private TextView idText;
	private ProgressBar progressBar;
	private TextView currentExperienceText;
	private TextView restExperienceText;
	private ImageView bannerView;

	public LevelHeader(Context context) {
		this(context, null);
	}

	public LevelHeader(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LevelHeader(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	/**
	 * Theme colours and the progress drawable are set only here in this class, so bind does not
	 * reapply them.
	 */
	private void initViews(Context context) {
		inflate(context, R.layout.my_level_header, this);
		
		findViewById(R.id.rootview).setBackgroundColor(ThemeManager
				.getInstance().getTheme().getUserCenterTopBgColor());
		
		
		avatarImage = (ImageView) findViewById(R.id.avatar_image);
		levelIcon = (ImageView) findViewById(R.id.level_icon);
		levelTag = (ImageView) findViewById(R.id.level_tag);
		nameText = (TextView) findViewById(R.id.name);
		idText = (TextView) findViewById(R.id.id);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressBar.setProgressDrawable(ThemeManager.getInstance().getTheme().createProgressDrawable());
		currentExperienceText = (TextView) findViewById(R.id.current_experience);
		restExperienceText = (TextView) findViewById(R.id.rest_experience);
		bannerView = (ImageView) findViewById(R.id.banner);
		bannerView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivityLauncher.launch(getContext(), LevelIntroductionActivity.class);
			}
		});
		
		((TextView) findViewById(R.id.level_title)).setTextColor(ThemeManager.getInstance().getTheme().getThemeColor());
	}
	
	/**
	 * Name and id come from UserManager.getUserInfo, not from info, so that call must return a
	 * non-null account for nickName and id to be read.
	 */
	public void bind(LevelInfo info) {
		Context context = getContext();
		AccountInfo userInfo = UserManager.getUserInfo(context);
		UserManager.getInstance().showAvatar(avatarImage,userInfo);
		// Both level images fall back to bundled resources chosen by currentLevel: the small icon
		// for levelIcon and the big one for levelTag.
		ImageLoader.loadImageWithRes(getContext(), levelIcon,
				info.levelIcon, LevelIconUtils.getLevelIconRes(getContext(), info.currentLevel));
		ImageLoader.loadImageWithRes(getContext(), levelTag,
				info.levelIconBig, LevelIconUtils.getLevelBigIconRes(getContext(), info.currentLevel));
		nameText.setText(userInfo.nickName);
		String format = getResources().getString(R.string.happy_buy_level_id_format);
		// The format strings may carry HTML markup, so each formatted result goes through
		// Html.fromHtml.
		idText.setText(Html.fromHtml(String.format(format, userInfo.id)));
		String text = String.format(getResources().getString(R.string.happy_buy_current_experience_format), info.experience);
		currentExperienceText.setText(Html.fromHtml(text));
		restExperienceText.setText(Html.fromHtml(String.format(getResources().getString(R.string.happy_buy_rest_experience_format), info.expToNextLevel)));
		// Progress is the share of the current level already earned,
		// experience*100/(experience+expToNextLevel), with integer division. Thirty earned and 70
		// to go gives 3000/100 = 30; 150 and 50 gives 15000/200 = 75. A zero total would divide by
		// zero, so the bar shows 0 instead.
		int values = info.experience + info.expToNextLevel;
		if (values == 0) {
			progressBar.setProgress(0);
		} else {
			progressBar.setProgress(info.experience * 100 / values);
		}
	}
}
