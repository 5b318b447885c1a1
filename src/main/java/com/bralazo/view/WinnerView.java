/*
 * Winner block for a goods detail page. init inflates the layout and gives the result area the
 * theme color and a tap handler that opens a calculation URL. bindData stores the goods id and
 * fills the avatar, name, optional special title, uid, count, date, lucky number, tag and level
 * icon. It also replaces the user-area handler, which opens the user center. The result-area
 * handler reads mGoodsId only at tap time, so it uses whatever bindData last stored.
 */
package com.bralazo.view;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralazo.level.LevelIconUtils;
import com.bralazo.theme.ThemeManager;
import com.bralazo.user.UserCenterActivity;
import com.bralazo.util.EventReporter;
import com.bralazo.util.ImageLoader;
import com.bralazo.util.WebUrls;
import com.millionaire.happybuy.R;

public class WinnerView extends LinearLayout implements View.OnClickListener {
	private int mTargetAmount;
	private String mGoodsId;

	public WinnerView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		inflate(context, R.layout.goods_detail_winner_view, this);
		View resultLayout = findViewById(R.id.result_layout);
		resultLayout.setBackgroundColor(ThemeManager.getInstance().getTheme().getThemeColor());
		resultLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// WebUrls.calculateUrl is formatted with the goods id saved by the most recent
				// bindData.
				String luckUrl = String.format(
						WebUrls.calculateUrl,mGoodsId);
				WebUrls.openUrl(getContext(), luckUrl);
				EventReporter.reportDetailClickCalculation(getContext());
			}
		});
	}

	@Override
	public void onClick(View v) {
		return;
	}

	/**
	 * Views are looked up on each call instead of being cached.
	 */
	public void bindData(String avatar, String nickName, String specialTitle,
			String uid, int amout, String date, String number, String goodsId,
			int targetAmount, boolean isZhuanFa, int level, String introCount) {
		mGoodsId = goodsId;
		mTargetAmount = targetAmount;
		ImageView iconView = (ImageView) findViewById(R.id.avatar);
		ImageLoader.loadAvatar(getContext(), iconView, avatar);
		TextView nickNameView = (TextView) findViewById(R.id.nick_name2);
		nickNameView.setText(nickName);
		TextView specialTitleView = (TextView) findViewById(R.id.nick_name3);
		// The special title is set only when it is non-empty and not the literal "null". Otherwise
		// the view keeps whatever text it already had.
		if(!TextUtils.isEmpty(specialTitle) && !TextUtils.equals("null", specialTitle)){
			specialTitleView.setText(
					getResources().getString(R.string.happy_buy_specal_string_bracket_text, specialTitle));
		}
		TextView uidView = (TextView) findViewById(R.id.id2);
		// The uid is followed by a resource suffix in fixed gray #919191, not the theme color.
		uidView.setText(Html.fromHtml(String
				.format("%s<font color=\"#919191\">%s</font>",
						uid,
						getResources().getString(
								R.string.happy_buy_winner_view_user_uid_des_text2))));
		TextView amoutView = (TextView) findViewById(R.id.count1);
		// As in the other rows, the cost format takes the theme hex and then the amount.
		amoutView.setText(Html
				.fromHtml(String.format(
						getResources()
								.getString(
										R.string.happy_buy_winner_view_user_cost_des_text1),
						ThemeManager.getInstance().getTheme().getThemeColorHex(),amout)));
		TextView dateView = (TextView) findViewById(R.id.date2);
		dateView.setText(date);
		TextView numberView = (TextView) findViewById(R.id.number_text);
		numberView.setText(getResources().getString(
				R.string.happy_buy_winner_view_lucky_number_prefx, number));
		// A new handler is installed on each bind. It captures that call's nickname, avatar and
		// uid, so the user page always gets the latest values.
		findViewById(R.id.user_layout).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent=new Intent(getContext(),UserCenterActivity.class);
						intent.putExtra("UserCenterActivity.KEY_USER_NAME", nickName);
						intent.putExtra("UserCenterActivity.KEY_USER_AVATAR", avatar);
						intent.putExtra("UserCenterActivity.KEY_USER_ID", uid);
						getContext().startActivity(intent);
					}
				});
		// The tag view is shown only when isZhuanFa is true and is hidden otherwise, so a rebind
		// cannot leave it stale.
		if (isZhuanFa) {
			this.findViewById(R.id.tag_view).setVisibility(View.VISIBLE);
		} else {
			this.findViewById(R.id.tag_view).setVisibility(View.GONE);
		}
		ImageView imageView = (ImageView) findViewById(R.id.level_icon);
		// LevelIconUtils maps the level number to the drawable shown.
		imageView.setImageDrawable(LevelIconUtils.getLevelDrawable(getContext(), level));
	}
}
