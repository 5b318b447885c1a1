/*
 * Row for one winning record. Every constructor ends in setupView, which inflates the layout,
 * caches views and registers this view as the click handler for the action, status, detail and
 * content areas. bindView stores the LotteryResult in mActivityDetail and fills the fields. The
 * status-dependent layout and all click routing read that stored record, so bindView must run
 * before any of them. The status listener is optional. Without one, the action taps that go to it
 * and every show-detail tap do nothing.
 */
package com.bralazo.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.api.model.LotteryItem;
import com.api.model.LotteryResult;
import com.bralazo.ApiUrls;
import com.bralazo.Order.OrderAwardActivity;
import com.bralazo.browser.BrowserUtil;
import com.bralazo.detail.LuckyItemDetailActivity;
import com.bralazo.pk.PkGoodsDetailActivity;
import com.bralazo.theme.ThemeManager;
import com.bralazo.util.ActivityLauncher;
import com.bralazo.util.DensityUtils;
import com.bralazo.util.EventReporter;
import com.bralazo.util.ImageLoader;
import com.bralazo.util.ShareHelper;
import com.millionaire.happybuy.R;

/**
 * Row for one winning record. bindView fills the goods, winner and order fields, then updateStatus
 * picks the status text and action areas from mine.orderStatus. onClick branches on the same status
 * values.
 */
public class WinHistoryItemView extends RelativeLayout implements
		View.OnClickListener {
	private ImageView mGoodsPictureView;
	private TextView mTitleView;

	private TextView mRemainderView;
	private TextView mBuyCountView;
	private TextView mLuckyNumberView;
	private TextView mAnnouncedTimeView;
	private TextView mStatusView;
	private View mToDoContainer;
	private TextView mToDoView;
	private View mShowDetailContainer;
	private TextView mShowDetailView;
	/**
	 * Set through setStatusClicklistener and may be null. The click code checks for null before
	 * each use.
	 */
	private StatusClickListener mStatusClickListener;

	/**
	 * onClick receives goods and order ids as strings, the cover, the order status and hasFlagB().
	 * This view never calls onClickShowReceiverInfo.
	 */
	public interface StatusClickListener {
		void onClick(String goodsId, String orderId, String pic, int status, boolean canShow);
		void onClickShowReceiverInfo(String goodsId, String orderId, String pic, int status, boolean canShow);
	}

	/**
	 * Null until bindView runs. It is read by getData, updateStatus and every click handler.
	 */
	private LotteryResult mActivityDetail;
	private LinearLayout mStatusLayout;
	private ImageView mShareView;
	private RelativeLayout mContainerLayout;

	public WinHistoryItemView(Context context) {
		// Each constructor delegates to the three-argument one, so setupView runs exactly once
		// whichever constructor is used.
		this(context, null);
	}

	public WinHistoryItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WinHistoryItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupView(context);
	}

	public LotteryResult getData() {
		return mActivityDetail;
	}

	private void setupView(Context context) {
		inflate(context, R.layout.win_history_item, this);

		mGoodsPictureView = (ImageView) findViewById(R.id.goods_picture);
		mShareView = (ImageView) findViewById(R.id.share_win_goods);
		mTitleView = (TextView) findViewById(R.id.title);
		mRemainderView = (TextView) findViewById(R.id.remainder_title);
		mBuyCountView = (TextView) findViewById(R.id.buy_count);
		mLuckyNumberView = (TextView) findViewById(R.id.winner_lucky_number);
		mAnnouncedTimeView = (TextView) findViewById(R.id.announced_time);
		mStatusView = (TextView) findViewById(R.id.status);
		mStatusView.setOnClickListener(this);
		mShowDetailView = (TextView) findViewById(R.id.show_detail);
		mShowDetailContainer = findViewById(R.id.show_detail_container);
		mShowDetailContainer.setOnClickListener(this);
		mToDoView = (TextView) findViewById(R.id.to_do);
		mToDoView.setTextColor(ThemeManager.getInstance().getTheme().getThemeColor());
		mToDoContainer = findViewById(R.id.to_do_container);
		mToDoContainer.setOnClickListener(this);
		mContainerLayout = (RelativeLayout) findViewById(R.id.detail_container);
		mContainerLayout.setOnClickListener(this);
		mStatusLayout = (LinearLayout) findViewById(R.id.status_layout);
		this.setBackgroundColor(getContext().getResources().getColor(R.color.global_background_color));
		// The share button ignores taps until a record is bound, then shares the title text
		// currently shown.
		mShareView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mActivityDetail == null) {
					return;
				}
				ShareHelper.shareImage(getContext(), mTitleView.getText()
						.toString());
				EventReporter.reportShareClick(getContext(), "WinHistoryItemView");
			}
		});
	}

	/**
	 * Most branches read mActivityDetail.mine and thirdRefer directly, so a record must be bound
	 * first. Statuses 1 and 3 to 8 each set the status text. Any other value hides both dividers
	 * and the status strip, and gives the content a 16dp right margin.
	 */
	private void updateStatus(int status) {
		Resources res = getResources();
		// These are the container's live layout params. The margin, dividers and status strip are
		// reset first, so hiding done by the default branch in an earlier call is undone when a
		// row is rebound.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mContainerLayout
				.getLayoutParams();
		params.rightMargin = 0;
		findViewById(R.id.status_divider).setVisibility(View.VISIBLE);
		findViewById(R.id.bottom_divider).setVisibility(View.VISIBLE);
		mStatusLayout.setVisibility(View.VISIBLE);
		// status codes 3 and 4 mark exchanges, 10 and above mark recycling
		if (status == 1) {
			mToDoContainer.setVisibility(View.VISIBLE);
			mToDoView.setText(res
					.getString(R.string.happy_buy_status_award));
			mShowDetailContainer.setVisibility(View.GONE);
			mStatusView.setText(res
					.getString(R.string.happy_buy_tips_win));
			mStatusView.setTextColor(ThemeManager.getInstance().getTheme().getThemeColor());
		} else if (status == 3) {
			// For status 3 the text is chosen by shippingType first and thirdRefer only after
			// that. For example, shippingType 4 with thirdRefer 1 still shows the first literal.
			mToDoContainer.setVisibility(View.GONE);
			mShowDetailContainer.setVisibility(View.VISIBLE);
			mStatusView.setTextColor(ThemeManager.getInstance().getTheme().getThemeColor());
			
			if (3 == mActivityDetail.mine.shippingType ||
					4 == mActivityDetail.mine.shippingType) {
				mStatusView.setText("等待兑换中");
			} else if (mActivityDetail.mine.shippingType >= 10) {
				mStatusView.setText("等待回收中");
			} else if (mActivityDetail.thirdRefer == 1 || mActivityDetail.thirdRefer == 2) {
				mStatusView.setText(R.string.happy_buy_win_item_status_status_kami);
			} else {
				mStatusView.setText(res
						.getString(R.string.happy_buy_status_ship));
			}
			
		} else if (status == 4) {
			// For status 4, thirdRefer 1 hides the action again after it was shown, while
			// thirdRefer 2 keeps the confirm action visible.
			mToDoContainer.setVisibility(View.VISIBLE);
			mToDoView.setText(res
					.getString(R.string.happy_buy_status_comfirm));
			mShowDetailContainer.setVisibility(View.VISIBLE);
			mStatusView.setTextColor(ThemeManager.getInstance().getTheme().getThemeColor());
			if (mActivityDetail.thirdRefer == 1 || mActivityDetail.thirdRefer == 2) {
				mStatusView.setText(R.string.happy_buy_win_item_status_status_kami);
				if (mActivityDetail.thirdRefer == 1) {
					mToDoContainer.setVisibility(View.GONE);
				}
			}else {
				mStatusView.setText(res
						.getString(R.string.happy_buy_tips_shipped));
			}
		} else if (status == 5) {
			// onClick applies the same hasFlagB() test for status 5, so the action is visible
			// exactly when tapping it reaches the listener.
			if (mActivityDetail != null && mActivityDetail.hasFlagB()) {
				 mToDoContainer.setVisibility(View.VISIBLE);
				 mToDoView.setText(res
				 .getString(R.string.happy_buy_status_show));
			} else {
				mToDoContainer.setVisibility(View.GONE);
			}
			mShowDetailContainer.setVisibility(View.VISIBLE);
			if (3 == mActivityDetail.mine.shippingType ||
					4 == mActivityDetail.mine.shippingType) {
				mStatusView.setText("兑换成功");
			} else if (mActivityDetail.mine.shippingType >= 10) {
				mStatusView.setText("回收成功");
			} else {
				mStatusView.setText("收货成功");
			}
			mStatusView.setTextColor(ThemeManager.getInstance().getTheme().getThemeColor());
		} else if (status == 6) {
			// Status 6 sets neither the show-detail container visibility nor the status text
			// color, so both keep the values left by the previous call.
			mToDoContainer.setVisibility(View.GONE);
			if (3 == mActivityDetail.mine.shippingType ||
					4 == mActivityDetail.mine.shippingType) {
				mStatusView.setText("兑换中");
			} else if (mActivityDetail.mine.shippingType >= 10) {
				mStatusView.setText("回收中");
			} else {
				mStatusView.setText("发货中");
			}
		} else if (status == 7) {
			// Status 7 shares the exchange and recycling texts with status 5, but its last case
			// uses a different literal and it does not set the text color.
			if (3 == mActivityDetail.mine.shippingType ||
					4 == mActivityDetail.mine.shippingType) {
				mStatusView.setText("兑换成功");
			} else if (mActivityDetail.mine.shippingType >= 10) {
				mStatusView.setText("回收成功");
			} else {
				mStatusView.setText("已收货");
			}
			mToDoContainer.setVisibility(View.GONE);
			mShowDetailContainer.setVisibility(View.VISIBLE);
		} else if (status == 8) {
			mToDoContainer.setVisibility(View.GONE);
			mShowDetailContainer.setVisibility(View.VISIBLE);
			mStatusView
					.setText(res.getString(R.string.happy_buy_tips_shown));
			// Status 8 is the only branch that uses the gray resource color instead of the theme
			// color.
			mStatusView.setTextColor(res.getColor(R.color.text_gray_color));
		} else {
			View divider1 = findViewById(R.id.status_divider);
			divider1.setVisibility(View.GONE);
			View divider2 = findViewById(R.id.bottom_divider);
			divider2.setVisibility(View.GONE);
			mStatusLayout.setVisibility(View.GONE);
			// dpToPx converts the 16dp margin to pixels for the current screen density.
			params.rightMargin = DensityUtils.dpToPx(16);
		}
		
		// This label depends only on thirdRefer and is set for every status, including the default
		// branch where the strip is hidden.
		if (mActivityDetail.thirdRefer == 1 || mActivityDetail.thirdRefer == 2) {
			mShowDetailView.setText(R.string.happy_buy_win_item_status_view_kami);
		}else {
			mShowDetailView.setText(R.string.happy_buy_status_detail);
		}
		
	}

	/**
	 * The code reads obj.refer.goods, obj.winner and obj.mine without null checks. updateStatus
	 * runs last because it reads the record stored on the first line.
	 */
	public void bindView(LotteryResult obj) {
		mActivityDetail = obj;
		ImageLoader.loadGoodsImage(getContext(),mGoodsPictureView, obj.refer.goods.cover);
		mTitleView.setText(obj.refer.goods.title);
		// targetAmount fills the resource's format argument.
		mRemainderView.setText(String.format(getResources().getString(R.string.happy_buy_total_count_needed), obj.refer.targetAmount));
		// The lucky number is wrapped in a font tag colored with the theme hex, and Html.fromHtml
		// renders it.
		String myLuckyNumberHtml = String.format("%s<font color=\"%s\"> %s</font>", getResources().getString(R.string.happy_buy_winner_view_lucky_number_prefx2),ThemeManager.getInstance().getTheme().getThemeColorHex(),
				obj.refer.luckyNumber);
		String myLuckyCountHtml = String.format(getResources().getString(R.string.happy_buy_winner_view_user_cost_des_text1), ThemeManager.getInstance().getTheme().getThemeColorHex(), obj.winner.numCount);
		mLuckyNumberView.setText(Html.fromHtml(myLuckyNumberHtml));
		mBuyCountView.setText(Html.fromHtml(myLuckyCountHtml));
		// The output is the date prefix resource, a space, and the winner's time string.
		mAnnouncedTimeView.setText(String.format("%s %s", getResources().getString(R.string.happy_buy_winner_view_user_date_des_text),obj.winner.time));
		updateStatus(obj.mine.orderStatus);
	}

	/**
	 * Passing null removes the listener, which turns the listener-dependent taps into no-ops.
	 */
	public void setStatusClicklistener(StatusClickListener l) {
		mStatusClickListener = l;
	}

	@Override
	public void onClick(View v) {
		// Status 4, and status 5 with hasFlagB(), go to the listener; if none is set, the tap does
		// nothing. Every other status opens OrderAwardActivity with play type 0.
		if (v == mToDoContainer) {
			if (mActivityDetail.mine.orderStatus == 4) {
				if (mStatusClickListener != null) {
					// The numeric order id is converted with String.valueOf. The goods id argument
					// is refer.id, not refer.goodsId.
					mStatusClickListener.onClick(mActivityDetail.refer.id, String.valueOf(mActivityDetail.mine.orderId), mActivityDetail.refer.goods.cover, mActivityDetail.mine.orderStatus, mActivityDetail.hasFlagB());
				}
			} else if(mActivityDetail.mine.orderStatus == 5 && mActivityDetail.hasFlagB()) {
				if (mStatusClickListener != null) {
					mStatusClickListener.onClick(mActivityDetail.refer.id, String.valueOf(mActivityDetail.mine.orderId), mActivityDetail.refer.goods.cover, mActivityDetail.mine.orderStatus, mActivityDetail.hasFlagB());
				}
			} else {
				Intent intent = new Intent(getContext(), OrderAwardActivity.class);
				// The extra keys are literal strings, and play type 0 is sent on both paths that
				// start this activity.
				intent.putExtra("OrderTypeChooseActivity_KEY_ORDER_ID", mActivityDetail.mine.orderId);
				intent.putExtra("OrderTypeChooseActivity_KEY_PLAY_TYPE", 0);
				intent.putExtra("OrderTypeChooseActivity_KEY_GOODS_ID", mActivityDetail.refer.id);
				intent.putExtra("OrderTypeChooseActivity_KEY_GOODS_OBJ", mActivityDetail);
				ActivityLauncher.launchIntent(getContext(), intent);
			}
		} else if (v == mShowDetailContainer) {
			// This unbraced if covers the whole if/else below it. When no listener is set, a
			// show-detail tap does nothing, even though the listener itself is never called here.
			if (mStatusClickListener != null)
				if (mActivityDetail.thirdRefer == 1 || mActivityDetail.thirdRefer == 2) {
					// The URL format receives thirdRefer first and the order id second.
					String url = String.format(ApiUrls.receiveCardsUrl, mActivityDetail.thirdRefer,mActivityDetail.mine.orderId);
					BrowserUtil.openUrl(getContext(), url);
				} else {
					if (mActivityDetail.mine.orderStatus > 1) {
						// For orders past status 1, isSpecialAwardType on shippingType chooses
						// between the order-status screen and the receiver-info screen.
						if (OrderAwardActivity.isSpecialAwardType(mActivityDetail.mine.shippingType)) {
							OrderAwardActivity.startOrderStatus(getContext(), 0,
									mActivityDetail.mine.orderId, mActivityDetail.mine.shippingType, 
									mActivityDetail.refer.goods.title, mActivityDetail.refer.goods.cover,
									mActivityDetail.refer.id,
									mActivityDetail.refer.luckyNumber);
						} else {
							OrderAwardActivity.startReceiverInfo(getContext(), 0, mActivityDetail.mine.orderId, mActivityDetail.refer.id, mActivityDetail.mine.orderStatus, mActivityDetail.refer.goods.cover);
						}
						
					} else {
						// Sends the same four extras as the fallback in the action branch.
						Intent intent = new Intent(getContext(), OrderAwardActivity.class);
						intent.putExtra("OrderTypeChooseActivity_KEY_ORDER_ID", mActivityDetail.mine.orderId);
						intent.putExtra("OrderTypeChooseActivity_KEY_PLAY_TYPE", 0);
						intent.putExtra("OrderTypeChooseActivity_KEY_GOODS_ID", mActivityDetail.refer.id);
						intent.putExtra("OrderTypeChooseActivity_KEY_GOODS_OBJ", mActivityDetail);
						ActivityLauncher.launchIntent(getContext(), intent);
					}
				}
		} else if (v == mContainerLayout) {
			// Goods detail is keyed by refer.goodsId. pk 0 opens LuckyItemDetailActivity under its
			// data key, and any other pk opens PkGoodsDetailActivity under "key_goods".
			Intent intent = new Intent();
			LotteryItem obj = new LotteryItem();
			obj.gid = mActivityDetail.refer.goodsId;
			if (mActivityDetail.refer.pk == 0) {
				intent.setClass(getContext(), LuckyItemDetailActivity.class);
				intent.putExtra("LuckyItemDetailActivity.KEY_DATA", obj);
			} else {
				intent.setClass(getContext(), PkGoodsDetailActivity.class);
				intent.putExtra("key_goods", obj);
			}
			getContext().startActivity(intent);
		}
	}
}
