/*
 * Header for a user's number list that inflates its layout and caches four text views in the
 * constructor. bindData then fills them with the goods title, a term label, a theme-colored count
 * and a fixed description. bindData depends on those cached views, which the only constructor sets
 * up before returning.
 */
package com.bralazo.view;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralazo.theme.ThemeManager;
import com.millionaire.happybuy.R;

public class UserNumberListHeaderView extends LinearLayout{

	public UserNumberListHeaderView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		inflate(context, R.layout.user_number_list_header_view, this);
		initView();
	}

	private TextView titleView;
	private TextView termView;
	private TextView countView;
	private TextView desView;
	private void initView() {
		titleView = (TextView) findViewById(R.id.goods_title);
		termView = (TextView) findViewById(R.id.term);
		countView = (TextView) findViewById(R.id.count);
		desView = (TextView) findViewById(R.id.des);
	}
	
	public void bindData(String goodsTitle, int term, int count) {
		titleView.setText(goodsTitle);
		// The term number goes into the resource string as a format argument, so its placement is
		// decided by the string resource.
		termView.setText(getResources().getString(R.string.happy_buy_my_buy_record_term_prefx_text, term));
		// The format string takes the theme color hex and then the count, and Html.fromHtml
		// renders the resulting markup as colored text.
		String myLuckyNumberHtml = String.format(getResources().getString(R.string.happy_buy_winner_view_user_cost_des_text1), ThemeManager.getInstance().getTheme().getThemeColorHex(), count);
		countView.setText(Html.fromHtml(myLuckyNumberHtml));
		desView.setText(R.string.happy_buy_my_buy_record_top_des_record);
	}
}
