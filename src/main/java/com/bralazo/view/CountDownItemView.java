/*
 * Shows one lottery item in a list row and runs a live countdown for it. bindData stores the item
 * and fills in the title, price, cover and badge. For status 2 it starts a handler tick every
 * countDownInterval ms, and each tick redraws the timer from the remaining time that ExpiringCache
 * holds for the item's id. When the time runs out and the item's status is 3 or lower,
 * RefreshWinnerInfo loads the winner from ModelCache or the API. If the view still shows the same
 * item, it marks the item status 4 and redraws the winner block. A tap opens one of two detail
 * screens, chosen by the item's pk flag.
 */
package com.bralazo.view;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.api.cache.ExpiringCache;
import com.api.cache.ModelCache;
import com.api.model.Credentials;
import com.api.model.Lottery;
import com.api.model.LotteryItem;
import com.api.model.UserManager;
import com.api.net.ApiClient;
import com.bralazo.detail.LuckyItemDetailActivity;
import com.bralazo.pk.PkGoodsDetailActivity;
import com.bralazo.theme.ThemeManager;
import com.bralazo.util.ImageLoader;
import com.bralazo.util.UiUtils;
import com.millionaire.happybuy.R;

public class CountDownItemView extends LinearLayout implements View.OnClickListener {


	private LinearLayout mTimerLayout1;

	private TextView mTimerTextView1;
	
	private ImageView mAvatarView;

	private TextView mPriceView;

	private TextView mWinnerTimeView;

	private LinearLayout mUserLayout1;
	
	/**
	 * Item currently bound. The handler tick and RefreshWinnerInfo both read it, and
	 * RefreshWinnerInfo compares its id with the fetched id so that a late result is not drawn
	 * onto a view that now shows a different item.
	 */
	private LotteryItem mGoods1;
	/**
	 * Tick period in milliseconds, shared by every instance because it is static. At 20 ms, each
	 * tick moves the hundredths field by about two.
	 */
	public static int countDownInterval = 20;
	
	public CountDownItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public CountDownItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CountDownItemView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		inflate(context, R.layout.fragment_countdown_list_item, this);
		this.setOnClickListener(this);
		((LinearLayout)findViewById(R.id.item_layout1)).setOnClickListener(this);
		initViews();
	}
	
	private void initViews() {
		
		mTimerLayout1 = (LinearLayout) findViewById(R.id.timer_layout1);
		
		mTimerTextView1 = (TextView) findViewById(R.id.time_text1);
		
		TextView leftDesTextView = (TextView) findViewById(R.id.des1);
		
		mPriceView = (TextView)findViewById(R.id.price);
		mWinnerTimeView = (TextView)findViewById(R.id.winnerTime);
		mAvatarView = (ImageView)findViewById(R.id.avatar);
		
		mUserLayout1 = (LinearLayout) findViewById(R.id.result_layout1);
		
		leftDesTextView.setTextColor(ThemeManager.getInstance().getTheme().getThemeColor());
		mTimerTextView1.setTextColor(ThemeManager.getInstance().getTheme().getThemeColor());
		
	}

	/**
	 * A null item only clears mGoods1 and leaves the previously drawn texts and images in place.
	 */
	public void bindData(LotteryItem item1) {
		mGoods1 = item1;
		
		if (null != mGoods1) {
			int unit = mGoods1.unit;
			((TextView) findViewById(R.id.title1)).setText(mGoods1.name);
			mPriceView.setText(String.format("价值：¥%s", mGoods1.targetAmount));
	        ImageView coverImageView = (ImageView) findViewById(R.id.icon1);
	        ImageLoader.loadGoodsImage(getContext(), coverImageView, mGoods1.cover);
	        ImageView unitImageView = (ImageView) findViewById(R.id.icon_badge1);
	        UiUtils.setUnitLabel(getContext(), unitImageView, unit, mGoods1.price, mGoods1.buyLimit);
			initLeftUserInfoView(mGoods1);
		}
	}

	private void initLeftTimerView() {
		int status = 0;
		
		if(mGoods1 != null) {
			status = mGoods1.status;
		}
		
		// Only status 2 shows the timer and hides the winner block. Any other status hides the
		// timer, and a tick is scheduled in both cases.
		if (status == 2) {
			//如果处于开奖时间，将定时器和状态文字内容展示出来
			mTimerLayout1.setVisibility(View.VISIBLE);
			mUserLayout1.setVisibility(View.INVISIBLE);
		} else {
			mTimerLayout1.setVisibility(View.INVISIBLE);
		}
		// Removing a pending tick before posting a new one keeps a single tick chain when the view
		// is rebound to another item.
		handler.removeMessages(1);
		handler.sendEmptyMessageDelayed(1, countDownInterval);
	}

	private void initLeftUserInfoView(final LotteryItem goods) {
		if (null == goods) {
			return;
		}
		
		// Status 2 goes to the timer. Every other status hides the timer and shows either the
		// winner block or nothing.
		final int status = goods.status;
		if (2 == status) {
			initLeftTimerView();
		} else {
			mTimerLayout1.setVisibility(View.INVISIBLE);
			TextView userNameTextView = (TextView) findViewById(R.id.name1);
			TextView userCostTextView = (TextView) findViewById(R.id.count1);
			// A winner is shown only for status 4 with a nested winner present. Otherwise the user
			// block is hidden.
			if (status == 4 && null != goods && null != goods.winner && 
					null != goods.winner.winner) {
				final String userName = goods.winner.winner.nickName;
				int cost = goods.winner.winner.numCount;
				mUserLayout1.setVisibility(View.VISIBLE);
				// The nickname is HTML-encoded before it is placed inside the HTML markup, so tags
				// in a nickname show as plain text.
				userNameTextView.setText(Html.fromHtml(String.format("%s <font color=\"#2189ff\">%s</font>", 
						getResources().getString(R.string.happy_buy_winner_view_user_nickname_des_text), userName == null ? null : TextUtils.htmlEncode(userName))));
				String costDes = String.format(getResources().getString(R.string.happy_buy_winner_view_user_cost_des_text1),
						ThemeManager.getInstance().getTheme().getThemeColorHex(), cost);
				mWinnerTimeView.setText(String.format("揭晓时间：%s", goods.winner.revealTime));
				userCostTextView.setText(Html.fromHtml(costDes));
				ImageLoader.loadCircleAvatar(getContext(), mAvatarView, goods.winner.winner.avatar);
			} else {
				mUserLayout1.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.item_layout1) {
			goBuy(mGoods1);
		}
	}
	
	private void goBuy(LotteryItem item) {
		if (null != item) {
			Intent intent = new Intent();
			// pk 0 opens LuckyItemDetailActivity. Any other value opens PkGoodsDetailActivity, and
			// each screen receives the item under its own extra key.
			if (item.pk == 0) {
				intent.setClass(getContext(), LuckyItemDetailActivity.class);
				intent.putExtra("LuckyItemDetailActivity.KEY_DATA", item);
			} else {
				intent.setClass(getContext(), PkGoodsDetailActivity.class);
				intent.putExtra("key_goods", item);
			}
			getContext().startActivity(intent);
		}
	}
	
	private final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if(mTimerTextView1 != null) {
					// The size is set back to 28sp on every tick because the empty-result path in
					// RefreshWinnerInfo shrinks the text to 24sp.
					mTimerTextView1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28f);
					mTimerTextView1.setText(calTimeString(1, mGoods1));
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	private class RefreshWinnerInfo extends AsyncTask<Integer, String, Lottery> {

		private Context mContext;
		private String id;
		
		public RefreshWinnerInfo(String id) {
			this.id = id;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The context is taken on the UI thread, before doInBackground needs it for the
			// session lookup.
			mContext = getContext();
		}
		
		@Override
		protected Lottery doInBackground(Integer... arg0) {
			Lottery lottery = null;
			// The in-memory cache is tried first, and only a miss goes to the network.
			lottery = ModelCache.getInstance().get(id);
			if (lottery == null) {
				Credentials session = UserManager.getSession(mContext);
				lottery = ApiClient.getInstance().fetchDetail(session, id);
			}
			return lottery;
		}

		@Override
		protected void onPostExecute(Lottery lottery) {
			if(null == lottery || TextUtils.isEmpty(lottery.activityId)) {
				// A null result or one without an activityId shows the end text in place of the
				// winner, but only if the view still shows the item that was requested.
				if (null != mGoods1 && TextUtils.equals(id, mGoods1.id)) {
					String timerDes = CountDownItemView.this.getResources().getString(R.string.happy_buy_main_item_progress_end_text);
					mTimerTextView1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f);
					mTimerTextView1.setText(timerDes);
					mTimerLayout1.setVisibility(View.VISIBLE);
				}
 			} else {
				String activityId = lottery.activityId;
				// The result is cached under its activityId, not under the requested id, so a
				// later lookup hits the cache only when the two ids are equal.
				ModelCache.getInstance().put(activityId, lottery);
				if (null != mGoods1 && TextUtils.equals(id, mGoods1.id)) {
					mGoods1.status = 4;
					mGoods1.winner = lottery;
					initLeftUserInfoView(mGoods1);
				}
				
			}
			super.onPostExecute(lottery);
		}
		
	}
	
	/**
	 * 处理计时时间显示
	 * @param what 用于不同item间显示区分
	 * @param item 倒计时的商品
	 * @return 倒计时文字
	 */
	private String calTimeString(int what, final LotteryItem item) {
		ExpiringCache im = ExpiringCache.getInstance();
		if (im == null) {
			return "";
		}

		// The remaining time is treated as milliseconds: minutes come from dividing by 60000 and
		// seconds from dividing by 1000.
		long deltaSeconds = im.remainingTime(item.id);

		// Example: 83450 ms gives 1 minute, 23 seconds and 45 hundredths, which is drawn as
		// "01:23:45". Below 10 ms all three parts are 0 and the countdown counts as finished.
		int mins = (int) (deltaSeconds / (1000 * 60));
		int secs = (int) ((deltaSeconds % (1000 * 60)) / (1000));
		int mills = (int) ((deltaSeconds % (1000)) / (10));

		String timeDes = "";
		if(mins <= 0 && secs <= 0 && mills <= 0) {
			timeDes = this.getResources().getString(R.string.happy_buy_main_item_progress_end_text);
		} else {
			timeDes = String.format("%s:%s:%s", mins < 10 ? String.format("0%s", mins) : String.format("%s", mins),
					secs < 10 ? String.format("0%s", secs) : String.format("%s", secs),
					mills < 10 ? String.format("0%s", mills) : String.format("%s", mills));
		}
		
		if (mins > 0 || secs > 0 || mills > 0) {
			// Each tick posts the next one, so the chain keeps running until all three parts reach
			// zero.
			handler.sendEmptyMessageDelayed(what, countDownInterval);
		}
		
		if (mins <= 0 && secs <= 0 && mills <= 0) {
			handler.removeMessages(what);
			// 倒计时结束，刷新得奖者信息
			if (item.status <= 3) {
				// Items at status 4 or higher already carry their result, so no fetch is started
				// for them.
				RefreshWinnerInfo refreshTask = new RefreshWinnerInfo(item.id);
				refreshTask.execute();
			}
		}
		
		return timeDes;
	}
}
