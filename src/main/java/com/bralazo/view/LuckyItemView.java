/*
 * Renders one row of a two-column goods grid. bindData fills a left and a right cell from two
 * LotteryItem objects: it sizes each cover to fit half the screen, picks the action button label
 * and draws a percentage progress bar. Taps on a cell or its button go through onClick, which logs
 * a click event with the cell's list position. It then opens either the regular detail screen or
 * the PK detail screen, depending on the item's pk flag. The index and order passed to bindData
 * are kept in fields that later clicks read, so bindData must run before any click is handled.
 */
package com.bralazo.view;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.api.model.LotteryItem;
import com.bralazo.util.AppPreferences;
import com.bralazo.util.DensityUtils;
import com.bralazo.util.EventReporter;
import com.bralazo.util.ImageLoader;
import com.bralazo.util.QuotaCalculator;
import com.bralazo.util.StatsTracker;
import com.bralazo.util.UiUtils;
import com.bralazo.cart.CartDataManager;
import com.bralazo.detail.LuckyItemDetailActivity;
import com.bralazo.pk.PkGoodsDetailActivity;
import com.bralazo.theme.ThemeConfig;
import com.bralazo.theme.ThemeManager;
import com.millionaire.happybuy.R;

import java.util.HashMap;

/**
 * Layout for luckyItemList
 */
public class LuckyItemView extends LinearLayout implements View.OnClickListener {

	/**
	 * Position of the left item in the whole list; the right item is reported as mIndex + 1.
	 */
	private int mIndex;
	private LotteryItem mGoods1;
	private LotteryItem mGoods2;
	private LinearLayout item1;
	private LinearLayout item2;
	/**
	 * Looked up once in init and given a theme-created progress drawable, so bindData only has to
	 * set the value.
	 */
	ProgressBar progressBar1 ;
	ProgressBar progressBar2;
	

	/**
	 * Pixel sizes are computed once from dp values; when the cover shrinks it keeps the 170:150
	 * ratio.
	 */
	private static final int VIEW_PADDING = DensityUtils.dpToPx(12);
	private static final int ICON_MAX_WIDTH = DensityUtils.dpToPx(170);
	private static final int ICON_MAX_HEIGHT = DensityUtils.dpToPx(150);
	/**
	 * Forwarded to the detail screen as KEY_FROM_ORDER; -1 means no order was supplied, and then
	 * the extra is left out.
	 */
	private int mOrder = -1;

	public LuckyItemView(Context context) {
		super(context);

		init(context);
	}

	public LuckyItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public LuckyItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	@SuppressWarnings("deprecation")
	private void init(Context context) {
		// Inflates the two-cell layout into this view; every lookup below depends on these ids
		// existing in it.
		inflate(context, R.layout.fragment_lucky_list_item, this);
		item1 = (LinearLayout) findViewById(R.id.item_layout1);
		item2 = (LinearLayout) findViewById(R.id.item_layout2);
		item1.setOnClickListener(this);
		item2.setOnClickListener(this);
		progressBar1 = (ProgressBar) findViewById(R.id.progress1);
		progressBar1.setProgressDrawable(ThemeManager.getInstance().getTheme()
				.createProgressDrawable());
		progressBar2 = (ProgressBar) findViewById(R.id.progress2);
		progressBar2.setProgressDrawable(ThemeManager.getInstance().getTheme()
				.createProgressDrawable());
	}

	@SuppressWarnings("deprecation")
	public void bindData(LotteryItem lotteryItem1, LotteryItem lotteryItem2,
			int index, int order) {

		mIndex = index;
		mOrder = order;

		// The maximum cover size is used only when two covers plus four paddings fit across the
		// screen. Otherwise each cover takes half the screen minus two paddings, and the height
		// scales to keep the ratio. At density 1, a 360 px screen is under the 388 px limit, so
		// width is 180 - 24 = 156 and height is (int)(150 * 156 / 170) = 137.
		int maxWidth = AppPreferences.getScreenDisplayWidth(getContext());
		int width = ICON_MAX_WIDTH;
		int height = ICON_MAX_HEIGHT;
		if (maxWidth <= ICON_MAX_WIDTH * 2 + VIEW_PADDING * 4) {
			width = maxWidth / 2 - VIEW_PADDING * 2;
			height = (int) (ICON_MAX_HEIGHT * width * 1.0 / ICON_MAX_WIDTH);
		}

		mGoods1 = lotteryItem1;
		mGoods2 = lotteryItem2;
		float progress = 0.0f;
		String head = getResources().getString(
				R.string.happy_buy_main_item_progress_prefx_text);
		// A cell with a null item or an empty id is made INVISIBLE rather than GONE, so the empty
		// cell still keeps its space in the row.
		if (mGoods1 != null && !TextUtils.isEmpty(mGoods1.id)) {
			int unit = mGoods1.unit;
			int price = mGoods1.price;
			int pk = mGoods1.pk;

			item1.setVisibility(VISIBLE);
			RelativeLayout iconLayout = (RelativeLayout) findViewById(R.id.icon_layout1);
			TextView title1 = (TextView) findViewById(R.id.title1);
			// The short title is shown when it is non-empty; otherwise the full name is used.
			if (!TextUtils.isEmpty(lotteryItem1.shortTitle))
			title1.setText(lotteryItem1.shortTitle);
			else 
				title1.setText(lotteryItem1.name);

			// Both cells get the same computed size, so the two covers always match.
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
					width, height);
			ImageView image1 = (ImageView) findViewById(R.id.icon1);
			iconLayout.setLayoutParams(llp);
			ImageView iconBadge1 = (ImageView) findViewById(R.id.icon_badge1);

			UiUtils.setUnitLabel(getContext(), iconBadge1, unit, price,mGoods1.buyLimit);
			ImageLoader.loadGoodsImage(getContext(), image1, lotteryItem1.cover);

			Button action1 = (Button) findViewById(R.id.go1);
			ThemeConfig.applyTextViewTheme(action1);
			// Any nonzero pk uses the PK list label. With pk 0, a price of 0 gives the free label,
			// a positive buyLimit gives buy-now, and anything else also falls back to the PK list
			// label.
			if (pk == 0) {
				if (price == 0) {
					action1.setText(R.string.happy_buy_shop_detail_free_go);
				} else {
					if(mGoods1.buyLimit > 0){
						action1.setText(R.string.happy_buy_shop_detail_buy_now);
					}else{
						action1.setText(R.string.happy_buy_pk_home_list_btn);
					}
				}
			} else {
				action1.setText(R.string.happy_buy_pk_home_list_btn);
			}
			action1.setOnClickListener(this);
			// Progress is the fraction sold, with a zero target treated as 0. It is truncated to a
			// whole percent, so 45 of 60 shows 75 and 1 of 3 shows 33.
			int target = mGoods1.targetAmount;
			int current = mGoods1.currentAmount;
			if (target != 0)
				progress = current / (float) target;
			else
				progress = 0;
			progressBar1.setProgress((int)(100 * progress));
			TextView text = (TextView) findViewById(R.id.progress_text1);
			// The prefix and the percentage get separate colors through inline HTML; %% puts a
			// literal percent sign after the number.
			text.setText(Html.fromHtml(String.format(
					"<font color=\"#999999\">%s</font><font color=\"#fb951f\">%s%%</font>",
					head, (int) (100 * progress))));
		} else {
			item1.setVisibility(INVISIBLE);
		}

		// Repeats the left-cell logic for the right cell, using the second set of view ids.
		if (mGoods2 != null && !TextUtils.isEmpty(mGoods2.id)) {
			int unit = mGoods2.unit;
			int price = mGoods2.price;
			int pk = mGoods2.pk;

			item2.setVisibility(VISIBLE);
			RelativeLayout iconLayout = (RelativeLayout) findViewById(R.id.icon_layout2);
			TextView title2 = (TextView) findViewById(R.id.title2);
			if (!TextUtils.isEmpty(lotteryItem2.shortTitle))
			title2.setText(lotteryItem2.shortTitle);
			else
			title2.setText(lotteryItem2.name);
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
					width, height);
			ImageView image2 = (ImageView) findViewById(R.id.icon2);
			iconLayout.setLayoutParams(llp);
			ImageView iconBadge2 = (ImageView) findViewById(R.id.icon_badge2);

			UiUtils.setUnitLabel(getContext(), iconBadge2, unit, price,mGoods2.buyLimit);
			ImageLoader.loadGoodsImage(getContext(), image2, lotteryItem2.cover);

			Button action2 = (Button) findViewById(R.id.go2);
			ThemeConfig.applyTextViewTheme(action2);
			if (pk == 0) {
				if (price == 0) {
					action2.setText(R.string.happy_buy_shop_detail_free_go);
				} else {
					if(mGoods2.buyLimit > 0){
						action2.setText(R.string.happy_buy_shop_detail_buy_now);
					}else{
						action2.setText(R.string.happy_buy_pk_home_list_btn);
					}
				}
			} else {
				action2.setText(R.string.happy_buy_pk_home_list_btn);
			}
			action2.setOnClickListener(this);
			int target = mGoods2.targetAmount;
			int current = mGoods2.currentAmount;
			if (target != 0)
				progress = current / (float) target;
			else
				progress = 0;

			progressBar2.setProgress((int)(100 * progress));
			TextView text = (TextView) findViewById(R.id.progress_text2);
			text.setText(Html.fromHtml(String.format(
					"<font color=\"#999999\">%s</font><font color=\"#fb951f\">%s%%</font>",
					head, (int) (100 * progress))));
		} else {
			item2.setVisibility(INVISIBLE);
		}

	}

	@Override
	public void onClick(View v) {
		// Cell taps and button taps lead to the same screen but log different event names; the
		// right column adds one to mIndex so each item reports its own list position.
		if (v.getId() == R.id.item_layout1) {
			goBuy(mGoods1, false);
			
			HashMap<String, String> stats = new HashMap<String, String>();
			stats.put("__ct__", String.valueOf(mIndex));
			StatsTracker.logEventWithParams(getContext(), "Main_List_Item_Click", stats);
			
		} else if (v.getId() == R.id.item_layout2) {
			HashMap<String, String> stats = new HashMap<String, String>();
			stats.put("__ct__", String.valueOf(mIndex + 1));
			StatsTracker.logEventWithParams(getContext(), "Main_List_Item_Click", stats);
			goBuy(mGoods2, false);
		} else if (v.getId() == R.id.go1) {

			HashMap<String, String> stats = new HashMap<String, String>();
			stats.put("__ct__", String.valueOf(mIndex));
			StatsTracker.logEventWithParams(getContext(), "Main_List_Item_Btn_Click", stats);
			goBuy(mGoods1, false);
		} else if (v.getId() == R.id.go2) {

			HashMap<String, String> stats = new HashMap<String, String>();
			stats.put("__ct__", String.valueOf(mIndex + 1));
			StatsTracker.logEventWithParams(getContext(), "Main_List_Item_Btn_Click", stats);

			goBuy(mGoods2, false);
		}
	}

	/**
	 * pk 0 opens the lucky detail screen with the item, the buy-dialog flag, a newest-detail flag
	 * and the order when one is set. Any other pk opens the PK detail screen with only the item.
	 * Both paths send a click report with unit and price.
	 */
	private void goBuy(LotteryItem item, boolean showBuyDialog) {

		if (item != null) {
			if(item.pk == 0){
				Intent intent = new Intent();
				intent.setClass(getContext(), LuckyItemDetailActivity.class);

				intent.putExtra(
						"LuckyItemDetailActivity.KEY_DATA",
						item);
				intent.putExtra(
						"LuckyItemDetailActivity.KEY_SHOW_BUY_DLG",
						showBuyDialog);
				intent.putExtra(
						"LuckyItemDetailActivity.KEY_SHOW_NEWEST_DETAIL",
						true);
				if (mOrder != -1) {
					intent.putExtra(
						"LuckyItemDetailActivity.KEY_FROM_ORDER",
						mOrder);
				}
				// Putting the same key again replaces the earlier value, so an item with a
				// positive buyLimit always opens with the buy dialog, whatever showBuyDialog was.
				if(item.buyLimit > 0){
					intent.putExtra(
							"LuckyItemDetailActivity.KEY_SHOW_BUY_DLG",
							true);
				}
				getContext().startActivity(intent);
			}else{
				Intent intent = new Intent();
				intent.setClass(getContext(), PkGoodsDetailActivity.class);
				intent.putExtra(
						"key_goods",
						item);
				getContext().startActivity(intent);
			}
			EventReporter.reportGoodsItemClick(getContext(), item.unit, item.price);
		}
	}
	
	/**
	 * For pk 0, free items and items with a positive buyLimit open the detail screen, and other
	 * paid items are added straight to the cart. PK items open the PK detail screen.
	 */
	private void goBuyOrAddToCart(LotteryItem item, boolean showBuyDialog) {
		if (item != null) {
			
			if(item.pk == 0){
				
				if (item.price == 0) { // 免费购买
					
					Intent intent = new Intent(getContext(),
							LuckyItemDetailActivity.class);
					intent.putExtra(
							"LuckyItemDetailActivity.KEY_DATA",
							item);
					intent.putExtra(
							"LuckyItemDetailActivity.KEY_SHOW_BUY_DLG",
							showBuyDialog);
					intent.putExtra(
							"LuckyItemDetailActivity.KEY_SHOW_NEWEST_DETAIL",
							true);
					getContext().startActivity(intent);
					EventReporter.reportGoodsItemClick(getContext(), item.unit, item.price);
				} else {
					
					if(item.buyLimit > 0){
						Intent intent = new Intent(getContext(),
								LuckyItemDetailActivity.class);
						intent.putExtra(
								"LuckyItemDetailActivity.KEY_DATA",
								item);
						intent.putExtra(
								"LuckyItemDetailActivity.KEY_SHOW_BUY_DLG",
								true);
						intent.putExtra(
								"LuckyItemDetailActivity.KEY_SHOW_NEWEST_DETAIL",
								true);
						getContext().startActivity(intent);
						// Returning here keeps a limited-purchase item out of the cart; no click
						// report is sent on this path.
						return ;
					}
					// 加入购物车
					int status = CartDataManager.getStockStatus(
							CartDataManager.getInstance().getCartItems(), item.id,
							item.unit);
					// Stock status 0 allows the add, 1 shows a not-enough-goods message and 2 a
					// cart-full message; any other value does nothing.
					if (status == 0) {

						// QuotaCalculator derives the quantity from price, unit, target and
						// current amounts, and the same quota is reported to analytics.
						int quota = QuotaCalculator.calculateQuota(item.price, item.unit, item.targetAmount, item.currentAmount);

						CartDataManager
								.getInstance()
								.changeQuantity(
										getContext(),
										item.id,
										quota,
										new CartDataManager.ToastCallback(getContext(), item.id));
						EventReporter.reportAddToCartValueDistribution(getContext(), item.unit, item.price, quota);
					} else if (status == 2) {
						Toast.makeText(getContext(),
								R.string.happy_buy_cart_full_message,
								Toast.LENGTH_SHORT).show();
					} else if (status == 1) {
						Toast.makeText(
								getContext(),
								R.string.happy_buy_no_enough_goods_message,
								Toast.LENGTH_SHORT).show();
					}
				}
			}else{
				Intent intent = new Intent();
				intent.setClass(getContext(), PkGoodsDetailActivity.class);
				intent.putExtra(
						"key_goods",
						item);
				getContext().startActivity(intent);
			}
			
		}
	}
}
