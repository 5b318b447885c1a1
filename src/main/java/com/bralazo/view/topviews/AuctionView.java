/*
 * Shows a header card for hot auctions: the first AuctionBrief fills a large main item with image,
 * title, prices, current bidder and a live countdown, and the next four fill small image tiles
 * when at least five are loaded. Loading starts in the constructor through AuctionApi, and its
 * callback hands the list to bindView; a null or empty list hides the whole view. Each tick of the
 * inherited countdown calls updateTimeView. That method reads the first item's status and a
 * remaining time from ExpiringCache, and calls syncData again when a phase runs out, so the view
 * reloads itself. Clicks on the main item or a tile map to a list position and open the auction
 * detail screen with that item's gid and id.
 */
package com.bralazo.view.topviews;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.api.auction.AuctionApi;
import com.api.cache.ExpiringCache;
import com.bralazo.Auction.Detail.AuctionDetailActivity;
import com.bralazo.Auction.model.AuctionBrief;
import com.bralazo.countdown.SecondCountdownView;
import com.bralazo.theme.ThemeConfig;
import com.bralazo.theme.ThemeManager;
import com.bralazo.util.ActivityLauncher;
import com.bralazo.util.ImageLoader;
import com.bralazo.util.SpanHelper;
import com.bralazo.util.StreamUtils;
import com.bralazo.util.TimeUtils;
import com.millionaire.happybuy.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the main card and the four tiles, and as the AuctionApi
 * callback passed in syncData.
 */
public class AuctionView extends SecondCountdownView implements View.OnClickListener, AuctionApi.LiteListCallback {

	private View mMainItemView;
	private View mSubItemViews;
	private View mVLineView;
	private TextView mMainTimeView;
	private TextView mMainTimeDesView;
	/**
	 * Last list delivered to bindView; index 0 drives the main card and the countdown, indices 1
	 * to 4 the tiles, and clicks index into it.
	 */
	List<AuctionBrief> mAuctionGoodsList;
	
	public AuctionView(Context context) {
		super(context);
		init(context);
	}
	
	/**
	 * Inflates the layout into this view and caches the containers before calling syncData,
	 * because bindView, reached from the load callback, uses them.
	 */
	private void init(Context context) {
		View.inflate(context, R.layout.lucky_list_top_auction_view, this);
		mMainItemView = this.findViewById(R.id.main_item_view);
		mMainItemView.setOnClickListener(this);
		mSubItemViews = this.findViewById(R.id.sub_views);
		mVLineView = this.findViewById(R.id.h_line);
		syncData();
	}
	
	/**
	 * Requests the hot auction list again; it runs at construction and from updateTimeView
	 * whenever a countdown phase ends, and each result replaces the whole binding.
	 */
	public void syncData() {
		AuctionApi.getInstance().loadHotActivities(this.getContext(), this);
	}
	
	@Override
	public void onAuctionLiteListLoadComplete(int start, int totalCount,
			List<AuctionBrief> objsList) {
		bindView(objsList);
	}

	/**
	 * Null or empty hides the view; otherwise item 0 fills the main card, and the tiles show only
	 * when five or more items exist. For example 3 items show just the main card, while 7 items
	 * fill the tiles from items 1 to 4 and leave items 5 and 6 unshown.
	 */
	public void bindView(List<AuctionBrief> objsList) {
		mAuctionGoodsList = objsList;
		if (mAuctionGoodsList == null || mAuctionGoodsList.isEmpty()) {
			this.setVisibility(View.GONE);
			return;
		}
		this.setVisibility(View.VISIBLE);
		bindMainItem(mAuctionGoodsList.get(0));
		if (mAuctionGoodsList.size() < 5) {
			mSubItemViews.setVisibility(View.GONE);
			mVLineView.setVisibility(View.GONE);
		}else {
			mSubItemViews.setVisibility(View.VISIBLE);
			mVLineView.setVisibility(View.VISIBLE);
			// Index i maps to tile id item_i; the switch is needed because each tile has its own
			// resource id.
			for (int i=1;i<5;i++) {
				switch(i) {
				case 1:
					bindSubItem(R.id.item_1, mAuctionGoodsList.get(i));
					break;
				case 2:
					bindSubItem(R.id.item_2, mAuctionGoodsList.get(i));
					break;
				case 3:
					bindSubItem(R.id.item_3, mAuctionGoodsList.get(i));
					break;
				case 4:
					bindSubItem(R.id.item_4, mAuctionGoodsList.get(i));
					break;
				}
			}
		}

	}

	@Override
	public void onCountdown() {
		super.onCountdown();
		updateTimeView();
	}
	
	/**
	 * The title joins term and goods name, the original price gets a strike-through flag added to
	 * its existing paint flags, and the current price uses the theme color.
	 */
	private void bindMainItem(AuctionBrief obj) {
		ImageView mainIconView = (ImageView) this.findViewById(R.id.main_icon);
		TextView mainTitleView = (TextView) mMainItemView.findViewById(R.id.main_title);
		TextView mainPriceTextView = (TextView) mMainItemView.findViewById(R.id.main_price_title);
		TextView mainCurPriceTextView = (TextView) mMainItemView.findViewById(R.id.main_current_price);
		TextView mainGlobalPriceView = (TextView) mMainItemView.findViewById(R.id.main_global_price);
		mainCurPriceTextView.setTextColor(ThemeManager.getInstance().getTheme().getThemeColor());
		TextView mainCurPriceUserTextView = (TextView) mMainItemView.findViewById(R.id.main_current_price_user);
		TextView mainActionButton = (TextView) mMainItemView.findViewById(R.id.main_action_button);
		ThemeConfig.applyButtonTheme(mainActionButton);
		
		int globalPrice = obj.price;
		long remainTs = obj.remainTs;
		int status = obj.status;
		
		ImageLoader.loadGoodsImage(getContext(), mainIconView, obj.cover);
		mainTitleView.setText(String.format("第%s期: %s", obj.term, obj.goodsName));
		mainCurPriceTextView.setText(String.format("￥%s", obj.currentPrice));
		mainGlobalPriceView.setText(String.format(" ￥%s ", globalPrice));
		mainGlobalPriceView.getPaint().setFlags(mainGlobalPriceView.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		
		String userName = obj.currentUser;
		// A missing bidder may arrive as empty or as the literal text null, so both show a
		// placeholder name instead.
		if (TextUtils.isEmpty(obj.currentUser) || TextUtils.equals("null", obj.currentUser)) {
			userName = "暂无";
		}
		mainCurPriceUserTextView.setText(SpanHelper.highlight(String.format("当前出价人: %s", userName), userName, getResources().getColor(R.color.global_line_gray_text_color)));
		// Passes false after each bind, in contrast to the true that updateTimeView passes when a
		// phase is over.
		updateCountEnd(false);
	}
	
	/**
	 * Checks run in order: an open auction with no bids shows a waiting text, a status above 1
	 * shows the ended text with zero time, and a stored remainTs of -10 or less stops without
	 * touching the text.
	 */
	private void updateTimeView() {
		if (mAuctionGoodsList == null || mAuctionGoodsList.size()<=0) {
			return;
		}
		AuctionBrief brief = mAuctionGoodsList.get(0);
		// Timer views are looked up lazily on the first tick and both are set together, so testing
		// one covers both.
		if (mMainTimeView == null) {
			mMainTimeDesView = (TextView) mMainItemView.findViewById(R.id.main_time_des_view);
			mMainTimeView = (TextView) mMainItemView.findViewById(R.id.main_time_view);
			mMainTimeView.setTextColor(ThemeManager.getInstance().getTheme().getThemeColor());
			
		}
		if (1 == brief.status && brief.totalApply <= 0) {
			mMainTimeDesView.setText("等待出价中...");
			mMainTimeView.setText(null);
			updateCountEnd(true);
			return;
		}
		if (brief.status > 1) {
			mMainTimeDesView.setText("已结束");
			mMainTimeView.setText("00时00分00秒");
			updateCountEnd(true);
			return;
		}

		long remainingTime = brief.remainTs;
		if (remainingTime <= -10) {
			updateCountEnd(true);
			return;
		}
		// The cached remaining time replaces remainTs when a cache exists; the key embeds status,
		// so gid 12, id 3 in status 1 gives auction_gid_12_id_3_status_1, and a status change
		// reads a separate entry.
		ExpiringCache cache = ExpiringCache.getInstance();
		if (cache != null) {
			String key = String.format("auction_gid_%s_id_%s_status_%s", brief.gid, brief.id, brief.status);
			remainingTime = cache.remainingTime(key);
		}
		// Status 0 counts down to the start and status 1 to the end; at zero or below, the
		// countdown is ended with true and the list is reloaded to pick up the new status.
		if (brief.status == 0) {
			mMainTimeDesView.setText("距开始");
			mMainTimeView.setText(TimeUtils.formatDuration(getContext(), remainingTime));
			if (remainingTime <=0) {
				updateCountEnd(true);
				syncData();
			}
		}else if (1 == brief.status) {
			mMainTimeDesView.setText("距结束");
			mMainTimeView.setText(TimeUtils.formatDuration(getContext(), remainingTime));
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
	 * Tiles show only the cover image; each tile becomes a click target whose id onClick maps back
	 * to a list index.
	 */
	private void bindSubItem(int id,AuctionBrief obj) {
		View sub = mSubItemViews.findViewById(id);
		sub.setOnClickListener(this);
		ImageView icon = (ImageView) sub.findViewById(R.id.icon);
		ImageLoader.loadGoodsImage(getContext(), icon, obj.cover);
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
	 * Ignores positions beyond the current list; otherwise the detail screen receives gid and id
	 * as extras.
	 */
	private void openItemDetail(int pos) {
		if(mAuctionGoodsList == null || pos >= mAuctionGoodsList.size()) {
			return;
		}
		AuctionBrief brief = mAuctionGoodsList.get(pos);
		Intent intent = new Intent(getContext(),AuctionDetailActivity.class);
		intent.putExtra("AuctionDetailActivity_KEY_EXTRA_GID", brief.gid);
		intent.putExtra("AuctionDetailActivity_KEY_EXTRA_ID", brief.id);
		ActivityLauncher.launchIntent(getContext(), intent);
	}

	/**
	 * Builds title and cover objects from the data.list array of a bundled asset. The list is
	 * assigned only after every entry parsed, so any exception, such as a missing asset or a
	 * non-object entry, returns null rather than a partial list; a missing data or list key also
	 * yields null.
	 */
	private List<AuctionGoodsObj> loadPresetAuctionGoods(Context context) {
		List<AuctionGoodsObj> list = null;
		try {
			InputStream is = context.getAssets().open("test_main_paimai");
			String json = StreamUtils.readString(is);
			JSONObject result = new JSONObject(json);
			if (result != null) {
				JSONObject dataObj = result.optJSONObject("data");
				if (dataObj != null) {
					JSONArray array = dataObj.optJSONArray("list");
					if (array != null) {
						List<AuctionGoodsObj> goodsList = new ArrayList<>();
						int len = array.length();
						for (int i = 0; i < len; i++) {
							JSONObject obj = array.getJSONObject(i);
							String title = obj.optString("title");
							String cover = obj.optString("cover");
							AuctionGoodsObj goodsObj = new AuctionGoodsObj();
							goodsObj.title = title;
							goodsObj.cover = cover;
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
	
	/**
	 * The asset loader fills only title and cover; as an inner class each instance keeps a
	 * reference to its enclosing view.
	 */
	public class AuctionGoodsObj {
		public String title;
		public String gid;
		public String cover;
	}


}
