/*
 * Shows the signed-in user's stake in a lottery result. There are three states: a login prompt
 * when no account is passed, a buy prompt when the user holds no numbers, or a grid of the user's
 * numbers. updateStatus picks the visible state and sets the buy text from the result's refer
 * data. layoutNumber builds the grid inside the ids RelativeLayout in rows sized to the screen
 * width; when more than two rows' worth exist, the second row ends with a check-all link that
 * opens UserNumberListActivity with the stored result. Clicks on the login text, buy text and id
 * area go to the listener given at construction.
 */
package com.bralazo.view;

import android.content.Context;
import android.graphics.Paint;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.api.model.LotteryResult;
import com.api.model.AccountInfo;
import com.bralazo.activity.UserNumberListActivity;
import com.bralazo.theme.ThemeManager;
import com.bralazo.util.ActivityLauncher;
import com.bralazo.util.AppPreferences;
import com.bralazo.util.EventReporter;
import com.millionaire.happybuy.R;

public class DetailUserInfoView extends LinearLayout implements
		View.OnClickListener {
	private TextView mLoginTextView;
	private TextView mBuyTextView;
	private LinearLayout mIDsLayout;
	private RelativeLayout mIDLayout;
	/**
	 * Set by every updateStatus call and read later by the check-all link, so it holds the most
	 * recent result.
	 */
	private LotteryResult mBundle;
	private OnItemClickListener mItemClickListener;

	public DetailUserInfoView(Context context,
			OnItemClickListener itemClickListener) {
		super(context);
		init(context);
		mItemClickListener = itemClickListener;
	}

	private void init(Context context) {
		View.inflate(context, R.layout.goods_detail_user_info_view, this);
		mLoginTextView = (TextView) findViewById(R.id.login_text);
		mLoginTextView.setText(Html.fromHtml(String.format(
				getResources().getString(R.string.happy_buy_please_login),
				ThemeManager.getInstance().getTheme().getThemeColorHex())));
		mBuyTextView = (TextView) findViewById(R.id.buy_text);
		mIDsLayout = (LinearLayout) findViewById(R.id.ids_layout);
		mIDLayout = (RelativeLayout) findViewById(R.id.ids);
		mLoginTextView.setOnClickListener(this);
		mBuyTextView.setOnClickListener(this);
		mIDsLayout.setOnClickListener(this);

	}

	/**
	 * bundle must be non-null even when userInfo is null, because refer is read after either
	 * branch.
	 */
	public void updateStatus(AccountInfo userInfo,LotteryResult bundle) {
		mBundle = bundle;
		if (userInfo == null) {
			mBuyTextView.setVisibility(View.GONE);
			mIDsLayout.setVisibility(View.GONE);
			mLoginTextView.setVisibility(View.VISIBLE);
		} else {
			String[] ids = mBundle.mine.numbers;
			int total = mBundle.mine.numCount;
			if (ids == null || ids.length <= 0) {
				mBuyTextView.setVisibility(View.VISIBLE);
				mIDsLayout.setVisibility(View.GONE);
				mLoginTextView.setVisibility(View.GONE);
			} else {
				mBuyTextView.setVisibility(View.GONE);
				mIDsLayout.setVisibility(View.VISIBLE);
				mLoginTextView.setVisibility(View.GONE);
				// A numCount below the number of listed ids is raised to that count, so the shown
				// total is never less than the ids displayed.
				if (total <= ids.length) {
					total = ids.length;
				}
				layoutNumber(ids, total);
			}
		}
		// The buy text is set whichever state was chosen, so it is ready even while hidden.
		if (mBundle.refer != null) {
			if (mBundle.refer.price != 0) {
				String txt = String.format(getResources().getString(
						R.string.happy_buy_please_buy_something),
						mBundle.refer.unit);
				mBuyTextView.setText(txt);
			} else {
				String txt = getResources().getString(
						R.string.happy_buy_please_buy_something_for_free);
				mBuyTextView.setText(txt);
			}
		}

	}

	private void layoutNumber(String[] ids, int total) {
		TextView des = (TextView) findViewById(R.id.des);
		String desTxt = String.format(
				getResources().getString(
						R.string.happy_buy_detail_my_item_count_prefx1),
				total, ThemeManager.getInstance().getTheme().getThemeColorHex());
		des.setText(Html.fromHtml(desTxt));
		// Default text size of a fresh TextView, used only to measure how wide a number cell must
		// be.
		float textSize = new TextView(getContext()).getTextSize();
		int len = ids.length;
		String firstId = ids[0];
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(textSize);
		// The first id, padded with a '9' on each side, is measured once and serves as the cell
		// width for every id.
		String temp = String.format("9%s9", firstId);
		float length = paint.measureText(temp);
		// 60 px is kept back from the screen width. Example: a 1080 px screen gives 1020; a
		// measured length of 200 fits 5 per line, each 204 wide. A measured length of 10 or less
		// keeps 2 per line.
		int width = AppPreferences.getScreenDisplayWidth(getContext()) - 60;
		int numberInLine = 2;
		if (length > 10) {
			numberInLine = (int) ((float) width / length);
			if (numberInLine <= 0) {
				numberInLine = 1;
			}
		}
		int lineWidth = width / numberInLine;
		RelativeLayout.LayoutParams linkParams = new RelativeLayout.LayoutParams(
				lineWidth, LayoutParams.WRAP_CONTENT);
		boolean findLink = false;

		// Views tagged with this view come from earlier calls. Removing them first stops repeated
		// updates from stacking cells, and walking backwards keeps indexes valid during removal.
		for (int c = mIDLayout.getChildCount() - 1; c >= 0; c--) {
			if (mIDLayout.getChildAt(c).getTag() == this) {
				mIDLayout.removeViewAt(c);
			}
		}
		int i = 0;
		for (; i < len; i++) {
			TextView tv = new TextView(getContext());
			tv.setTag(this);
			tv.setTextColor(getResources().getColor(
					R.color.global_line_gray_text_color));
			// Ids run from 255 upward in cell order, so the layout rules below can point at any
			// earlier cell.
			tv.setId(255 + i);
			tv.setMaxLines(1);
			tv.setText(ids[i]);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					lineWidth, LayoutParams.WRAP_CONTENT);
			// The first cell has no rules. Cell numberInLine starts the next row below cell 255.
			// Every other cell sits right of the previous one and, from the second row on, below
			// the cell one row up. Example with 3 per line: cell 4 is right of 258 and below 256.
			if (i != 0) {
				if (i == numberInLine) {
					params.addRule(RelativeLayout.BELOW, 255);
				} else {
					params.addRule(RelativeLayout.RIGHT_OF, 255 + i - 1);
					if (i > numberInLine - 1) {
						params.addRule(RelativeLayout.BELOW, 255 + i
								- numberInLine);
					}
				}
			}
			tv.setGravity(Gravity.CENTER);
			mIDLayout.addView(tv, params);
			// With more than two rows' worth of ids, the loop stops after 2*numberInLine-1 cells
			// and the link takes the last slot of row two. Example with 3 per line and 8 ids: five
			// cells are added, then the link sits below 257 and right of 259.
			if (i + 1 == numberInLine * 2 - 1 && len > numberInLine * 2) {
				linkParams.addRule(RelativeLayout.BELOW, 255 + numberInLine - 1);
				linkParams.addRule(RelativeLayout.RIGHT_OF, 255 + i);
				findLink = true;
				break;
			}
		}
		// The link is added on every call, hidden when not needed, and tagged so the next call
		// removes it too.
		TextView linkView = new TextView(getContext());
		linkView.setTag(this);
		linkView.setTextColor(getResources().getColor(R.color.text_blue_color));
		linkView.setText(getResources().getString(
				R.string.happy_buy_detail_my_item_check_all_text));
		linkView.setLayoutParams(linkParams);
		linkView.setMaxLines(1);
		linkView.setGravity(Gravity.CENTER);
		if (findLink) {
			linkView.setVisibility(View.VISIBLE);
		} else {
			linkView.setVisibility(View.GONE);
		}
		linkView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ActivityLauncher.launchWithExtra(getContext(), UserNumberListActivity.class,  mBundle);
			}
		});
		mIDLayout.addView(linkView);
	}

	@Override
	public void onClick(View v) {
		// Clicks are dropped when no listener was given. The login text, the buy text and the id
		// area are dispatched here.
		if (mItemClickListener != null) {
			if (v == mLoginTextView) {
				mItemClickListener.login();
				EventReporter.reportLoginDetailNumber(getContext());
			} else if (v == mBuyTextView) {
				mItemClickListener.buy();
			} else if (v == mIDsLayout) {
				mItemClickListener.more();
			}
		}
	}

	/**
	 * Callbacks for the login prompt, the buy prompt and the id area, in that order of dispatch.
	 */
	public interface OnItemClickListener {
		public void login();

		public void buy();

		public void more();
	}
}
