/*
 * Shows a header card for bidding rounds: the first BiddingSummary fills a main item with image,
 * title, struck-through price, a fixed rule line and a live countdown, and items 1 to 4 fill image
 * tiles when five or more are loaded. The constructor starts loading through BiddingApi with an
 * anonymous callback that hands the list to bindView; a null or empty list hides the view. Each
 * tick of the inherited countdown calls updateTimeView. It reads item 0's status and a remaining
 * time from ExpiringCache and calls syncData when a phase runs out. Clicks map to a list position
 * and open the bidding detail screen with that item's gid and id.
 */
package com.bralazo.view.topviews;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.api.bidding.BiddingApi;
import com.api.cache.ExpiringCache;
import com.bralazo.Bidding.Detail.BiddingDetailActivity;
import com.bralazo.Bidding.model.BiddingSummary;
import com.bralazo.countdown.SecondCountdownView;
import com.bralazo.theme.ThemeManager;
import com.bralazo.util.ActivityLauncher;
import com.bralazo.util.ImageLoader;
import com.bralazo.util.SpanHelper;
import com.bralazo.util.StreamUtils;
import com.bralazo.util.TimeUtils;
import com.bralazo.theme.ThemeConfig;
import com.millionaire.happybuy.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as click listener for the main card and tiles; the load callback is a separate anonymous
 * object created in syncData.
 */
public class BiddingView extends SecondCountdownView implements View.OnClickListener {

	private View mMainItemView;
	private View mSubItemViews;
	private View mVLineView;
	private TextView mMainTimeView;
	private TextView mMainTimeDesView;
	/**
	 * Last list delivered to bindView; index 0 drives the main card and countdown, indices 1 to 4
	 * the tiles and click targets.
	 */
	List<BiddingSummary> mBiddingGoodsList;
	
	public BiddingView(Context context) {
		super(context);
		init(context);
	}
	
	private void init(Context context) {
		View.inflate(context, R.layout.lucky_list_top_bidding_view, this);
		mMainItemView = this.findViewById(R.id.main_item_view);
		mSubItemViews = this.findViewById(R.id.sub_views);
		mMainItemView.setOnClickListener(this);
		mVLineView = this.findViewById(R.id.h_line);
		syncData();
	}
	
	/**
	 * Each call registers a new anonymous callback that rebinds the whole view with the result; it
	 * runs at construction and again whenever a countdown phase ends.
	 */
	public void syncData() {
		BiddingApi.getInstance().loadLiteList(getContext(), new BiddingApi.LiteListCallback() {
			
			@Override
			public void onBiddingLiteListLoadComplete(int start, int totalCount,
					List<BiddingSummary> objsList) {
				bindView(objsList);
			}

		});
	}

	
	/**
	 * Null or empty hides the view, fewer than five items hides the tiles, otherwise items 1 to 4
	 * fill them; updateCountEnd(false) runs once after the main card bind and again after the
	 * tiles.
	 */
	public void bindView(List<BiddingSummary> goodsList) {
		mBiddingGoodsList = goodsList;
		if (mBiddingGoodsList == null || mBiddingGoodsList.isEmpty()) {
			this.setVisibility(View.GONE);
			return;
		}
		this.setVisibility(View.VISIBLE);
		bindMainItem(mBiddingGoodsList.get(0));
		if (mBiddingGoodsList.size() < 5) {
			mSubItemViews.setVisibility(View.GONE);
			mVLineView.setVisibility(View.GONE);
		}else {
			mSubItemViews.setVisibility(View.VISIBLE);
			mVLineView.setVisibility(View.VISIBLE);
			for (int i=1;i<5;i++) {
				switch(i) {
				case 1:
					bindSubItem(R.id.item_1, mBiddingGoodsList.get(i));
					break;
				case 2:
					bindSubItem(R.id.item_2, mBiddingGoodsList.get(i));
					break;
				case 3:
					bindSubItem(R.id.item_3, mBiddingGoodsList.get(i));
					break;
				case 4:
					bindSubItem(R.id.item_4, mBiddingGoodsList.get(i));
					break;
				}
			}
		}
		updateCountEnd(false);
	}

	@Override
	public void onCountdown() {
		super.onCountdown();
		updateTimeView();
	}
	
	/**
	 * The price gets a strike-through flag added to its paint flags, and the second line is a
	 * fixed rule sentence with its key phrase highlighted in the theme color, not per-item data.
	 */
	private void bindMainItem(BiddingSummary obj) {
		ImageView mainIconView = (ImageView) this.findViewById(R.id.main_icon);
		TextView mainTitleView = (TextView) mMainItemView.findViewById(R.id.main_title);
		TextView mainCurPriceTextView = (TextView) mMainItemView.findViewById(R.id.main_current_price);
		TextView mainCurPriceUserTextView = (TextView) mMainItemView.findViewById(R.id.main_current_price_user);
		TextView mainActionButton = (TextView) mMainItemView.findViewById(R.id.main_action_button);
		ThemeConfig.applyButtonTheme(mainActionButton);
		
		int globalPrice = obj.price;
		long remainTs = obj.remainTs;
		int status = obj.status;
		
		ImageLoader.loadGoodsImage(getContext(), mainIconView, obj.goodsCover);
		mainTitleView.setText(String.format("第%s期: %s", obj.term, obj.goodsName));
		mainCurPriceTextView.setText(String.format(" %s ", globalPrice));
		mainCurPriceTextView.getPaint().setFlags(mainCurPriceTextView.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		
		mainCurPriceUserTextView.setText(SpanHelper.highlight("所喊价格若为最终唯一最低价即获胜", "唯一最低价", ThemeManager.getInstance().getTheme().getThemeColor()));
		updateCountEnd(false);
	}
	
	/**
	 * Unlike the auction view, an open round with no bids sets the waiting text but does not
	 * return, so its countdown still runs and reloads at zero; the end label is written only once
	 * bids exist, leaving the waiting text in place.
	 */
	private void updateTimeView() {
		if (mBiddingGoodsList == null || mBiddingGoodsList.size()<=0) {
			return;
		}
		BiddingSummary brief = mBiddingGoodsList.get(0);
		if (mMainTimeView == null) {
			mMainTimeDesView = (TextView) mMainItemView.findViewById(R.id.main_time_des_view);
			mMainTimeView = (TextView) mMainItemView.findViewById(R.id.main_time_view);
			mMainTimeView.setTextColor(ThemeManager.getInstance().getTheme().getThemeColor());
			
		}
		if (1 == brief.status && brief.totalApply <= 0) {
			mMainTimeDesView.setText("等待喊价中...");
			mMainTimeView.setText(null);
		}else if (brief.status > 1) {
			mMainTimeDesView.setText("已结束");
			mMainTimeView.setText("00时00分00秒");
			updateCountEnd(true);
			return;
		}

		// A stored remainTs of -10 or less ends the countdown without a reload; for example -3
		// still proceeds to the cache lookup.
		long remainingTime = brief.remainTs;
		if (remainingTime <= -10) {
			updateCountEnd(true);
			return;
		}
		ExpiringCache cache = ExpiringCache.getInstance();
		if (cache != null) {
			// The key embeds status, so gid 5, id 9, status 0 gives bidding_gid_5_id_9_status_0,
			// and each phase reads its own entry.
			String key = String.format("bidding_gid_%s_id_%s_status_%s", brief.gid, brief.id, brief.status);
			remainingTime = cache.remainingTime(key);
		}
		// Status 0 counts to the start; reaching zero or below ends the countdown with true and
		// reloads to pick up the next status.
		if (brief.status == 0) {
			mMainTimeDesView.setText("距开始");
			mMainTimeView.setText(TimeUtils.formatDuration(getContext(), remainingTime));
			if (remainingTime <=0) {
				updateCountEnd(true);
				 syncData();
			}
		}else if (1 == brief.status) {
			if (brief.totalApply > 0) {
				mMainTimeDesView.setText("距结束");
				mMainTimeView.setText(TimeUtils.formatDuration(getContext(), remainingTime));
			}
			if (remainingTime <=0) {
				updateCountEnd(true);
				 syncData();
			}
		}else {
			updateCountEnd(true);
			 syncData();
		}
		if (brief.status > 1 && remainingTime <=0) {
			updateCountEnd(true);
		}
	}
	
	/**
	 * Tiles show only the cover image and become click targets that onClick maps back to a list
	 * index.
	 */
	private void bindSubItem(int id,BiddingSummary obj) {
		View sub = mSubItemViews.findViewById(id);
		sub.setOnClickListener(this);
		ImageView icon = (ImageView) sub.findViewById(R.id.icon);
		ImageLoader.loadGoodsImage(getContext(), icon, obj.goodsCover);
	}
	
	@Override
	public void onClick(View v) {
		int pos = 0;
		switch (v.getId()) {
		case R.id.main_item_view:
			pos = 0;
			break;
		case R.id.item_1:
			pos = 1;
			break;
		case R.id.item_2:
			pos = 2;
			break;
		case R.id.item_3:
			pos = 3;
			break;
		case R.id.item_4:
			pos = 4;
			break;
		}
		openItemDetail(pos);
	}


	/**
	 * Positions beyond the current list are ignored; otherwise gid and id go to the detail screen
	 * as extras.
	 */
	private void openItemDetail(int pos) {
		if(mBiddingGoodsList == null || pos >= mBiddingGoodsList.size()) {
			return;
		}
		BiddingSummary brief = mBiddingGoodsList.get(pos);
		Intent intent = new Intent(getContext(),BiddingDetailActivity.class);
		intent.putExtra("BiddingDetailActivity_KEY_EXTRA_GID", brief.gid);
		intent.putExtra("BiddingDetailActivity_KEY_EXTRA_ID", brief.id);
		ActivityLauncher.launchIntent(getContext(), intent);
	}

	/**
	 * Reads data.list from a bundled asset into summaries carrying only name and cover; any
	 * exception returns null instead of a partial list, and a missing data or list key also yields
	 * null.
	 */
	private List<BiddingSummary> loadPresetBiddingGoods(Context context) {
		List<BiddingSummary> list = null;
		try {
			InputStream is = context.getAssets().open("test_main_jincai");
			String json = StreamUtils.readString(is);
			JSONObject result = new JSONObject(json);
			if (result != null) {
				JSONObject dataObj = result.optJSONObject("data");
				if (dataObj != null) {
					JSONArray array = dataObj.optJSONArray("list");
					if (array != null) {
						List<BiddingSummary> goodsList = new ArrayList<>();
						int len = array.length();
						for (int i = 0; i < len; i++) {
							JSONObject obj = array.getJSONObject(i);
							String title = obj.optString("title");
							String cover = obj.optString("cover");
							BiddingSummary goodsObj = new BiddingSummary();
							goodsObj.goodsName = title;
							goodsObj.goodsCover = cover;
							goodsList.add(goodsObj);
						}
						list = goodsList;
					}
				}
			}
		}catch (Exception e) {
		}
		return list;
	}

}
