package com.bralazo.user;

import android.content.Context;
import android.text.Html;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralazo.level.LevelIconUtils;
import com.millionaire.happybuy.R;
import com.bralazo.util.ImageLoader;

/**
 * Profile header showing avatar, nickname, uid and two level images.
 */
public class UserProfileBanner extends LinearLayout {

	private ImageView avatarView, levelIconView, levelTagView;
	private TextView nickNameView, uidView;
	
	public UserProfileBanner(Context context) {
		super(context);		
		initView(context);
	}

	private void initView(Context context) {
		inflate(context, R.layout.user_profile_banner_layout, this);
		bindViews();
	}
	
	private void bindViews() {
		avatarView = (ImageView) findViewById(R.id.avatar);
		nickNameView = (TextView) findViewById(R.id.nick_name);
		uidView = (TextView) findViewById(R.id.uid);
		levelIconView = (ImageView) findViewById(R.id.level_icon);
		levelTagView = (ImageView) findViewById(R.id.level_tag);
	}
	
	public void setUserInfo(String nickName, String uid, String avatarUrl) {
		ImageLoader.loadAvatar(getContext(), avatarView, avatarUrl);
		nickNameView.setText(nickName);
		// The "ID: " label is drawn in white and the uid in yellow. The uid is placed into the
		// HTML unchanged.
		uidView.setText(Html.fromHtml(String.format("<font color=\"#ffffff\">ID: </font><font color=\"#ffff00\">%s</font>", 
						uid)));
	}

	public void setLevel(int level, String iconUrl, String tagUrl) {
		// Each image gets its URL and a local resource chosen by level. The icon uses the normal
		// level icon and the tag uses the big one.
		ImageLoader.loadImageWithRes(getContext(), levelIconView, iconUrl, LevelIconUtils.getLevelIconRes(getContext(), level));
		ImageLoader.loadImageWithRes(getContext(), levelTagView, tagUrl, LevelIconUtils.getLevelBigIconRes(getContext(), level));
	}
}
