/*
 * Shows one entry of the user's won-prize history and drives its actions from the entry's status.
 * bindData stores the ProductItem and refreshes, in turn, the small goods row, the large to-show
 * card, the user's posted show and the status bar with its two buttons. Status HIGHLIGHT_FLAG_1
 * shows only the large card with lottery results; other statuses show the goods row and the user's
 * show instead. Taps either open a goods detail or receiver-info screen or are passed to the
 * ShowItemListener set by the host.
 */
package com.bralazo.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.api.model.LotteryItem;
import com.api.model.Lottery;
import com.api.model.detail.ProductItem;
import com.bralazo.util.DensityUtils;
import com.bralazo.util.ImageLoader;
import com.bralazo.util.SpanHelper;
import com.bralazo.detail.LuckyItemDetailActivity;
import com.bralazo.pk.PkGoodsDetailActivity;
import com.bralazo.theme.ThemeManager;
import com.bralazo.user.MyShowHistoryView;
import com.bralazo.user.address.ReceiverInfoShowActivity;
import com.millionaire.happybuy.R;

public class MyShowListItemView extends LinearLayout implements View.OnClickListener {

	private View mRootView;
	
	/**
	 * The last bound item; onClick and the helpers read it, so a click before bindData would find
	 * it null.
	 */
	private ProductItem mObj;
	
	private View mToShowContainer;
	private ImageView mGoodsBigImageView;
	private TextView mGoodsTitle1;
	private TextView mTotalCountView;
	private TextView mLuckyNumberView;
	private TextView mBuyCountView;
	private TextView mAnnounceTimeView;
	private View mGoodsContainer;
	private ImageView mGoodsSmallImageView;
	private TextView mGoodsTitle;
	private View mUserShowContainer;
	private ImageView mUserShowImageView;
	private TextView mShowDetailView;
	private TextView mShowTimeView;
	private TextView mStatusView;
	private TextView mRedButton;
	private TextView mBlackButton;
	
	private int mShowImageSize;
	
	/**
	 * Gets onShowClick for show taps, and onShowLongClick for the black button outside status 1;
	 * it may stay null, and then those taps do nothing.
	 */
	private MyShowHistoryView.ShowItemListener mOnShowItemClickListener;
	
	
	public void setOnItemClickListener(MyShowHistoryView.ShowItemListener listener) {
		mOnShowItemClickListener = listener;
	}
	
	public MyShowListItemView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		mRootView = View.inflate(context, R.layout.my_show_list_item_view, this);
		mToShowContainer = findViewById(R.id.to_show_container);
		mGoodsBigImageView = (ImageView) findViewById(R.id.goods_image_big);
		mGoodsTitle1 = (TextView) findViewById(R.id.goods_title_1);
		mTotalCountView = (TextView) findViewById(R.id.total_count);
		mLuckyNumberView = (TextView) findViewById(R.id.lucky_number);
		mBuyCountView = (TextView) findViewById(R.id.buy_count);
		mAnnounceTimeView = (TextView) findViewById(R.id.announced_time);
		mGoodsContainer = findViewById(R.id.goods_container);
		mGoodsSmallImageView = (ImageView) findViewById(R.id.goods_image_small);
		mGoodsTitle = (TextView) findViewById(R.id.goods_title);
		mUserShowContainer = findViewById(R.id.user_show_container);
		mUserShowImageView = (ImageView) findViewById(R.id.icon);
		mShowDetailView = (TextView) findViewById(R.id.content);
		mShowTimeView = (TextView) findViewById(R.id.time);
		mStatusView = (TextView) findViewById(R.id.status_des);
		mRedButton = (TextView) findViewById(R.id.button_red);
		((GradientDrawable) mRedButton.getBackground()).setStroke(DensityUtils.dpToPx(1), ThemeManager.getInstance().getTheme().getThemeColor());
		mRedButton.setTextColor(ThemeManager.getInstance().getTheme().getThemeColor());
		mBlackButton = (TextView) findViewById(R.id.button_black);
		
		mToShowContainer.setOnClickListener(this);
		mGoodsContainer.setOnClickListener(this);
		mUserShowContainer.setOnClickListener(this);
		mRedButton.setOnClickListener(this);
		mBlackButton.setOnClickListener(this);
		
		// Used as both the width and the height when the user's show image is loaded.
		mShowImageSize = getResources().getDimensionPixelSize(R.dimen.show_image_size);
	}

	public void bindData(ProductItem item) {
		// A null item leaves the view showing whatever was bound before.
		if (item == null) {
			return;
		}
		mObj = item;
		updateGoodsContainer(item);
		updateToShowContainer(item);
		updateUserShowContainer(item);
		updateStatusBar(item);
		
	}

	/**
	 * Each of the four known statuses sets the status text, its color and both buttons. A status
	 * that matches none of them leaves the values from the previous bind in place, which matters
	 * when views are reused.
	 */
	private void updateStatusBar(ProductItem item) {
		if (item.status == ProductItem.HIGHLIGHT_FLAG_1) {
			mStatusView.setText(getResources().getString(R.string.happy_buy_tips_received));
			mStatusView.setTextColor(getResources().getColor(R.color.text_gray_color));
			mBlackButton.setText(getResources().getString(R.string.happy_buy_status_detail));
			mBlackButton.setVisibility(VISIBLE);
			mRedButton.setText(getResources().getString(R.string.happy_buy_status_show));
			mRedButton.setVisibility(VISIBLE);
		} else if (item.status == ProductItem.HIGHLIGHT_FLAG_2) {
			mStatusView.setText(getResources().getString(R.string.happy_buy_status_for_verify));
			mStatusView.setTextColor(getResources().getColor(R.color.text_red_color));
			mBlackButton.setText(getResources().getString(R.string.happy_buy_status_buy_more));
			mBlackButton.setVisibility(VISIBLE);
			mRedButton.setVisibility(GONE);
		} else if (item.status == ProductItem.HIGHLIGHT_FLAG_8) {
			mStatusView.setText(getResources().getString(R.string.happy_buy_status_verify_fail));
			mStatusView.setTextColor(getResources().getColor(R.color.text_red_color));
			mBlackButton.setVisibility(GONE);
			mRedButton.setText(getResources().getString(R.string.happy_buy_status_modify_show));
			mRedButton.setVisibility(VISIBLE);
		} else if (item.status == ProductItem.HIGHLIGHT_FLAG_4) {
			mStatusView.setText(getResources().getString(R.string.happy_buy_status_verify_success));
			mStatusView.setTextColor(getResources().getColor(R.color.text_gray_color));
			mBlackButton.setVisibility(VISIBLE);
			mBlackButton.setText(getResources().getString(R.string.happy_buy_status_buy_more));
			mRedButton.setVisibility(GONE);
		}
	}

	private void updateUserShowContainer(ProductItem item) {
		if (item.status == ProductItem.HIGHLIGHT_FLAG_1) {
			mUserShowContainer.setVisibility(GONE);
		} else {
			mUserShowContainer.setVisibility(VISIBLE);
			// Only the first image is shown, so items outside status 1 are expected to carry at
			// least one image.
			ImageLoader.loadSized(getContext(), mUserShowImageView, item.images[0], mShowImageSize, mShowImageSize, false);
			mShowDetailView.setText(item.content);
			mShowTimeView.setText(item.showTime);
		}
	}

	private void updateGoodsContainer(ProductItem item) {
		if (item.status == ProductItem.HIGHLIGHT_FLAG_1) {
			mGoodsContainer.setVisibility(GONE);
		} else {
			mGoodsContainer.setVisibility(VISIBLE);
			ImageLoader.loadGoodsImage(getContext(), mGoodsSmallImageView, item.goodsCover);
			String format = getResources().getString(R.string.happy_buy_format_term);
			// The term is formatted with a resource pattern, and the goods name is appended right
			// after it.
			String msg = String.format(format, item.term);
			mGoodsTitle.setText(msg + item.goodsName);
		}
	}
	
	private void updateToShowContainer(ProductItem item) {
		// Status 1 without a lottery hides this card too. With a lottery, the winner is read
		// below, so it must be present.
		if (item.status == ProductItem.HIGHLIGHT_FLAG_1 && item.lottery != null) {
			Lottery lottery = item.lottery;
			mToShowContainer.setVisibility(VISIBLE);
			ImageLoader.loadGoodsImage(getContext(), mGoodsBigImageView, item.goodsCover);
			String format = getResources().getString(R.string.happy_buy_format_term);
			String msg = String.format(format, item.term);
			mGoodsTitle1.setText(msg + item.goodsName);
			
			String totalCount = getResources().getString(R.string.happy_buy_total_count_needed);
			mTotalCountView.setText(String.format(totalCount, lottery.targetAmount));
			
			// The lucky number is appended to its label and then highlighted in the theme color.
			SpannableString spanStr = SpanHelper.highlight(getResources().getString(R.string.happy_buy_win_number) + lottery.luckyNumber, lottery.luckyNumber, ThemeManager.getInstance().getTheme().getThemeColor());
			mLuckyNumberView.setText(spanStr);
			
			format = getResources().getString(R.string.happy_buy_format_buy_count);
			// The resource pattern takes the winner's count and the theme color hex, and the
			// result is parsed as HTML.
			Spanned text = Html.fromHtml(String.format(format, lottery.winner.numCount, ThemeManager.getInstance().getTheme().getThemeColorHex()));
			mBuyCountView.setText(text);
			
			format = getResources().getString(R.string.happy_buy_format_close_time);
			mAnnounceTimeView.setText(String.format(format, lottery.revealTime));
		} else {
			mToShowContainer.setVisibility(GONE);
		}
	}


	@Override
	public void onClick(View v) {
		// The large card and the goods row both open the goods detail. The black button opens
		// receiver info in status 1 and otherwise forwards to the listener.
		if (v == mToShowContainer || v == mGoodsContainer) {
			showGoodsDetail();
		} else if (v == mUserShowContainer) {
			showPrize();
		} else if (v == mBlackButton) {
			if (mObj.status == ProductItem.HIGHLIGHT_FLAG_1) {
				// show user their info.
				showReceiverInfo();
			} else {
				if (mOnShowItemClickListener != null) {
					mOnShowItemClickListener.onShowLongClick(mObj);
				}
			}
		} else if (v == mRedButton) {
			showPrize();
		}
		
	}

	private void showPrize() {
		if (mOnShowItemClickListener != null) {
			mOnShowItemClickListener.onShowClick(mObj);
		}
	}

	/**
	 * Builds a minimal LotteryItem holding only gid and term. pk 0 picks the lucky detail screen
	 * and any other value the PK detail screen, each with its own extra key.
	 */
	private void showGoodsDetail() {
		// show lucky detail.
		Intent intent = new Intent();
		LotteryItem item = new LotteryItem();
		item.gid = mObj.gid;
		item.term = mObj.term;
		if(mObj.pk == 0){
			intent.setClass(getContext(), LuckyItemDetailActivity.class);
			intent.putExtra("LuckyItemDetailActivity.KEY_DATA", item);
		}else{
			intent.setClass(getContext(), PkGoodsDetailActivity.class);
			intent.putExtra("key_goods", item);
		}
		
		getContext().startActivity(intent);
	}

	private void showReceiverInfo() {
		// Does nothing when the order id is 0 or the lottery or its activity id is missing;
		// otherwise the order id is sent as a string, together with the activity id and the goods
		// cover.
		if (mObj.orderId == 0L || mObj.lottery == null || mObj.lottery.activityId == null) {
			// do nothing;
		} else {
			Intent intent = new Intent(getContext(), ReceiverInfoShowActivity.class);
			intent.putExtra("order_id", String.valueOf(mObj.orderId));
			intent.putExtra("activity_id", mObj.lottery.activityId);
			intent.putExtra("goods_image", mObj.goodsCover);
			intent.putExtra("info_status", 5);
			getContext().startActivity(intent);
		}
	}
	
}
