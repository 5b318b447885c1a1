/*
 * Shows the result screen for a won order and lets the winner either pay for it or choose how to
 * take the award. Intent extras give a play type (0, 1 or 2), an order id and a goods object, and
 * the matching show method fills the header. Each onResume asks OrderApi for the order.
 * onInfoLoaded then branches on its status: it shows a payment panel, or requests the award
 * options that assignAwardSlots spreads over four radio buttons, or leaves for a status or
 * receiver screen. The OK button either pays or routes the chosen option to an exchange dialog, a
 * recycle screen or a confirm screen. Successful server replies notify RefreshObservable observers
 * and, for exchanges, open the order status screen and finish.
 */
package com.bralazo.Order;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.api.model.LotteryResult;
import com.api.model.AccountInfo;
import com.api.model.UserManager;
import com.api.model.detail.Order;
import com.api.net.OrderApi;
import com.bralazo.Auction.model.AuctionItem;
import com.bralazo.Bidding.model.BiddingRecord;
import com.bralazo.Order.Recycle.RecycleActivity;
import com.bralazo.observer.ObservableRegistry;
import com.bralazo.observer.RefreshObservable;
import com.bralazo.theme.ThemeManager;
import com.bralazo.user.address.ConfirmActivity;
import com.bralazo.user.address.ReceiverInfoShowActivity;
import com.bralazo.util.ActivityLauncher;
import com.bralazo.util.DensityUtils;
import com.bralazo.util.ImageLoader;
import com.bralazo.util.SpanHelper;
import com.millionaire.happybuy.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity implements six OrderApi callback interfaces and passes itself as the callback to
 * every OrderApi request it makes, so all server replies land in the methods below on this same
 * instance.
 */
public class OrderAwardActivity extends Activity implements View.OnClickListener, OrderApi.AwardCallback,
		OrderApi.ShippingFlagCallback, OrderApi.OrderListCallback, OrderApi.PayCallback,
		OrderApi.ActivityInfoCallback, OrderApi.UserCallback {

	private ImageView goodsImage;
	private TextView goodsTitle;
	private TextView priceTitle;
	private TextView priceText;
	private TextView winPrice;
	private TextView winPriceTips;
	private TextView buyPrice;
	private TextView buyCount;
	private TextView announcedTime;

	private View awardTypeChooseView;
	private RadioButton radioItem1;
	private RadioButton radioItem2;
	private RadioButton radioItem3;
	private RadioButton radioItem4;

	private View awardOrderPayView;
	private TextView balanceValueView;
	private TextView payAmountView;
	private Button okButton;

	/**
	 * Selects which of the three goods fields is filled and read: 0, 1 or 2. It is -1 when the
	 * extra is absent, in which case no goods field is set.
	 */
	private int playType;

	/**
	 * Stays 0 when the extra is missing, which makes readIntentExtras stop early.
	 */
	private long orderId;
	private String goodsId;

	/**
	 * readIntentExtras fills only the field matching playType and leaves the other two null. Later
	 * code reads the matching field directly, so it must be present for the current playType.
	 */
	private LotteryResult normalGoods;
	private AuctionItem auctionGoods;
	private BiddingRecord biddingGoods;

	/**
	 * Index 0 to 3 of the checked radio button, mapped to firstAward through fourthAward. It
	 * survives option reloads, so assignAwardSlots can re-check the same position.
	 */
	private int selectedIndex = 0;
	/**
	 * Last order passed to onInfoLoaded; openStatusAndFinish reads its status for the receiver
	 * screen.
	 */
	private Order awardInfo;
	/**
	 * True while the payment panel is shown; onClick uses it to decide whether OK pays or submits
	 * an award option.
	 */
	private boolean payMode;

	/**
	 * Options as delivered by the server, before slotting; null or empty means OK does nothing in
	 * choose mode.
	 */
	private List<OrderOption> awardList;
	/**
	 * The four slots back radio buttons 1 to 4 in order; a null slot hides its button.
	 */
	private OrderOption firstAward;
	private OrderOption secondAward;
	private OrderOption thirdAward;
	private OrderOption fourthAward;

	/**
	 * Every option with type 10 or above, in server order; the whole list goes to RecycleActivity,
	 * not only the chosen one.
	 */
	private List<OrderOption> recycleAwards = new ArrayList<OrderOption>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Views are looked up once here; every later method writes into these fields.
		setContentView(R.layout.order_award_status_activity_layout);
		goodsImage = (ImageView) findViewById(R.id.goods_picture);
		goodsTitle = (TextView) findViewById(R.id.goods_title);
		priceTitle = (TextView) findViewById(R.id.price_title);
		priceText = (TextView) findViewById(R.id.price_text);
		winPrice = (TextView) findViewById(R.id.win_price);
		winPriceTips = (TextView) findViewById(R.id.win_price_tips);
		buyPrice = (TextView) findViewById(R.id.buy_price);
		buyCount = (TextView) findViewById(R.id.buy_count);
		announcedTime = (TextView) findViewById(R.id.announced_time);
		awardTypeChooseView = findViewById(R.id.award_type_choose_view);
		radioItem1 = (RadioButton) findViewById(R.id.radio_item_1);
		radioItem2 = (RadioButton) findViewById(R.id.radio_item_2);
		radioItem3 = (RadioButton) findViewById(R.id.radio_item_3);
		radioItem4 = (RadioButton) findViewById(R.id.radio_item_4);
		radioItem1.setOnClickListener(this);
		radioItem2.setOnClickListener(this);
		radioItem3.setOnClickListener(this);
		radioItem4.setOnClickListener(this);

		awardOrderPayView = findViewById(R.id.award_order_pay_view);
		balanceValueView = (TextView) findViewById(R.id.balance_value_view);
		payAmountView = (TextView) findViewById(R.id.pay_amount_view);

		CheckBox balanceCheck = (CheckBox) findViewById(R.id.blance_check_view);
		balanceCheck.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// balance payment always stays selected
				balanceCheck.setChecked(true);
			}
		});

		okButton = (Button) findViewById(R.id.btn_ok);
		okButton.setOnClickListener(this);
		okButton.setBackgroundColor(ThemeManager.getInstance().getTheme().getThemeColor());

		// Runs after all views are found because the show methods it calls write into them.
		readIntentExtras();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume rather than once in onCreate, so returning from the confirm,
		// recycle or status screens re-reads the order status and re-branches.
		OrderApi.getInstance().getActivityInfo(this,
					goodsId, String.valueOf(orderId),playType, this);
	}

	/**
	 * Reads the launch extras. goodsId must be non-empty and orderId positive, otherwise it
	 * returns with no goods stored and the header left empty. The goods extra is cast to the class
	 * implied by playType, so a mismatched object throws ClassCastException.
	 */
	private void readIntentExtras() {
		Intent data = getIntent();
		if (data != null) {
			goodsId = data.getStringExtra("OrderTypeChooseActivity_KEY_GOODS_ID");
			orderId = data.getLongExtra("OrderTypeChooseActivity_KEY_ORDER_ID",
					0L);
			playType = data.getIntExtra(
					"OrderTypeChooseActivity_KEY_PLAY_TYPE", -1);
			// An early return here still leaves onResume to send its request with the values read
			// so far.
			if (TextUtils.isEmpty(goodsId) || orderId <= 0 || orderId < 0) {
				return;
			}
			if (playType == 0) {
				normalGoods = (LotteryResult) data
						.getSerializableExtra("OrderTypeChooseActivity_KEY_GOODS_OBJ");
				showNormalGoods(normalGoods);
			} else if (1 == playType) {
				auctionGoods = (AuctionItem) data
						.getSerializableExtra("OrderTypeChooseActivity_KEY_GOODS_OBJ");
				showAuctionGoods(auctionGoods);
			} else if (2 == playType) {
				biddingGoods = (BiddingRecord) data
						.getSerializableExtra("OrderTypeChooseActivity_KEY_GOODS_OBJ");
				showBiddingGoods(biddingGoods);
			}
		}
	}

	/**
	 * A null order is ignored and the screen keeps its current state. For play type 0, status 0 or
	 * 1 shows the option list and anything higher leaves. For types 1 and 2, status 0 or 1 shows
	 * the payment panel, 2 shows the option list, and anything higher leaves. Example: playType 1
	 * with status 2 sets payMode false and requests options; with status 3 it calls
	 * openStatusAndFinish.
	 */
	@Override
	public void onInfoLoaded(Order info) {
		if (info != null) {
			// Stored before any branch so openStatusAndFinish can read the status.
			awardInfo = info;
			int status = info.status;
			if (playType == 0) {
				if (status <= 1) {
					awardTypeChooseView.setVisibility(View.VISIBLE);
					awardOrderPayView.setVisibility(View.GONE);
					// The option list arrives later through onOrdersLoaded, which fills the radio
					// buttons.
					OrderApi.getInstance().getOrderList(this, orderId,playType, this);
				} else {
					openStatusAndFinish(info.shippingType);
				}
			} else if (1 == playType) {
				if (status <= 1) {
					//想服务器申请，获取用户剩余金额信息
					payMode = true;
					showUserBalance();
					
					awardTypeChooseView.setVisibility(View.GONE);
					awardOrderPayView.setVisibility(View.VISIBLE);
				} else if (2 == status) {
					payMode = false;
					awardTypeChooseView.setVisibility(View.VISIBLE);
					awardOrderPayView.setVisibility(View.GONE);
					OrderApi.getInstance().getOrderList(this, orderId,playType, this);
				} else {
					openStatusAndFinish(info.shippingType);
				}
			} else if (2 == playType) {
				if (status <= 1) {
					//想服务器申请，获取用户剩余金额信息
					payMode = true;
					showUserBalance();
					
					awardTypeChooseView.setVisibility(View.GONE);
					awardOrderPayView.setVisibility(View.VISIBLE);
				} else if (2 == status) {
					payMode = false;
					awardTypeChooseView.setVisibility(View.VISIBLE);
					awardOrderPayView.setVisibility(View.GONE);
					OrderApi.getInstance().getOrderList(this, orderId,playType, this);
				} else {
					openStatusAndFinish(info.shippingType);
				}
			}
		}
	}

	/**
	 * Clears the slots and the recycle list before re-slotting, because this runs again after each
	 * resume. Leftover slots would block the new options, and recycleAwards would collect
	 * duplicates.
	 */
	@Override
	public void onOrdersLoaded(List<OrderOption> options) {
		awardList = options;
		recycleAwards.clear();
		firstAward = null;
		secondAward = null;
		thirdAward = null;
		fourthAward = null;
		assignAwardSlots();
	}
	
	/**
	 * Shows the locally cached balance at once, then asks the server for fresh user data that
	 * onUserLoaded writes over it. The cached user info must be non-null here.
	 */
	private void showUserBalance() {
		AccountInfo userInfo = UserManager.getUserInfo(this);
		// The cast drops any fraction, for example 12.7 becomes 12.
		long balance = (long) userInfo.balance;
		// highlight colours the balance digits, matched by their string form, in the theme colour
		// inside the full label.
		balanceValueView.setText(SpanHelper.highlight(String.format("(用户余额%s欢乐币)", balance), String.valueOf(balance), ThemeManager.getInstance().getTheme().getThemeColor()));
		//再次请求服务器，重新获取用户信息
		OrderApi.getInstance().getUserInfo(this, this);
	}

	@Override
	public void onUserLoaded(AccountInfo userInfo) {
		// A null reply keeps the cached balance from showUserBalance on screen.
		if (userInfo != null) {
			long balance = (long) userInfo.balance;
			balanceValueView.setText(SpanHelper.highlight(String.format("(用户余额%s欢乐币)", balance), String.valueOf(balance), ThemeManager.getInstance().getTheme().getThemeColor()));
		}
	}

	/**
	 * Re-runs the order info request so onInfoLoaded can re-branch on the new status, for example
	 * from payment to option choice. It then tells RefreshObservable observers to reload.
	 */
	@Override
	public void onSuccess() {
		OrderApi.getInstance().getActivityInfo(this,
				goodsId, String.valueOf(orderId),playType, this);
		ObservableRegistry.getInstance().get(RefreshObservable.class).notifyChanged();
	}

	/**
	 * Each radio tap records its index and unchecks the other three, so exactly one is checked.
	 */
	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.radio_item_1:
			selectedIndex = 0;
			radioItem1.setChecked(true);
			radioItem2.setChecked(false);
			radioItem3.setChecked(false);
			radioItem4.setChecked(false);
			break;
		case R.id.radio_item_2:
			selectedIndex = 1;
			radioItem1.setChecked(false);
			radioItem2.setChecked(true);
			radioItem3.setChecked(false);
			radioItem4.setChecked(false);
			break;
		case R.id.radio_item_3:
			selectedIndex = 2;
			radioItem1.setChecked(false);
			radioItem2.setChecked(false);
			radioItem3.setChecked(true);
			radioItem4.setChecked(false);
			break;
		case R.id.radio_item_4:
			selectedIndex = 3;
			radioItem1.setChecked(false);
			radioItem2.setChecked(false);
			radioItem3.setChecked(false);
			radioItem4.setChecked(true);
			break;
		case R.id.btn_ok:
			// OK has one of two meanings, depending on which panel onInfoLoaded showed.
			if (payMode) {
				exchangeForCoins();
			} else {
				submitSelectedAward();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Sends the payment request for this order with the current play type; the activity itself
	 * receives the reply.
	 */
	private void exchangeForCoins() {
		OrderApi.getInstance().payOrder(this, orderId, playType, this);
	}

	/**
	 * Resolves selectedIndex to its slot and routes by option type. Type 3 opens the coin dialog
	 * and type 4 opens the yuanbao dialog. Types 10 to 13 open the recycle screen, and every other
	 * type opens the confirm screen. Example: a type 4 option with amount 50 calls
	 * showExchangeDialog(4, name, cover, 50, true). A null slot means nothing happens.
	 */
	private void submitSelectedAward() {
		if (awardList == null || awardList.isEmpty()) {
			return;
		}
		// Defaults to the first slot, so an index outside 0 to 3 acts like the first button.
		OrderOption option = firstAward;
		switch (selectedIndex) {
		case 0:
			option = firstAward;
			break;
		case 1:
			option = secondAward;
			break;
		case 2:
			option = thirdAward;
			break;
		case 3:
			option = fourthAward;
			break;
		default:
			break;
		}
		if (option != null) {
			// The amount is only passed on to the exchange dialogs; the recycle and confirm
			// screens receive the type alone.
			int awardType = option.type;
			int amount = option.amount;
			if (3 == awardType) {
				if (this.playType == 0) {
					showExchangeDialog(awardType, normalGoods.refer.goods.name,
							normalGoods.refer.goods.cover, amount);
				} else if (1 == this.playType) {
					showExchangeDialog(awardType, auctionGoods.goodsName,
							auctionGoods.cover, amount);
				} else if (2 == this.playType) {
					showExchangeDialog(awardType, biddingGoods.goodsName,
							biddingGoods.goodsCover, amount);
				}
			} else if (4 == awardType) {
				if (this.playType == 0) {
					showExchangeDialog(awardType, normalGoods.refer.goods.name,
							normalGoods.refer.goods.cover, amount, true);
				} else if (1 == this.playType) {
					showExchangeDialog(awardType, auctionGoods.goodsName,
							auctionGoods.cover, amount, true);
				} else if (2 == this.playType) {
					showExchangeDialog(awardType, biddingGoods.goodsName,
							biddingGoods.goodsCover, amount, true);
				}
			} else if (10 == awardType || 11 == awardType || 12 == awardType
					|| 13 == awardType) {
				if (this.playType == 0) {
					openRecycleForNormal(awardType);
				} else if (1 == this.playType) {
					openRecycleForAuction(awardType);
				} else if (2 == this.playType) {
					openRecycleForBidding(awardType);
				}
			} else {
				if (this.playType == 0) {
					openConfirmForNormal(awardType);
				} else if (1 == this.playType) {
					openConfirmForAuction(awardType);
				} else if (2 == this.playType) {
					openConfirmForBidding(awardType);
				}
			}
		}
	}

	/**
	 * Hands the chosen type to ConfirmActivity as the shipping type, with the goods name, cover,
	 * id, lucky number and active code from the lottery goods. Request code 111 is shared by all
	 * confirm and recycle launches.
	 */
	private void openConfirmForNormal(int awardType) {
		Intent cIntent = new Intent(this, ConfirmActivity.class);
		cIntent.putExtra("ConfirmActivity_KEY_PLAY_TYPE", playType);
		cIntent.putExtra("ConfirmActivity_KEY_ORDER_ID", orderId);
		cIntent.putExtra("ConfirmActivity_KEY_SHIPPING_TYPE", awardType);
		cIntent.putExtra("ConfirmActivity_KEY_GOODS_NAME",
				normalGoods.refer.goods.name);
		cIntent.putExtra("ConfirmActivity_KEY_GOODS_COVER",
				normalGoods.refer.goods.cover);
		cIntent.putExtra("ConfirmActivity_KEY_GOODS_ID",
				normalGoods.refer.id);
		cIntent.putExtra("ConfirmActivity_KEY_WIN_NUMBER",
				normalGoods.refer.luckyNumber);

		cIntent.putExtra("ConfirmActivity_KEY_ACTIVE_CODE",
				normalGoods.activeCode);

		startActivityForResult(cIntent, 111);
	}

	private void openConfirmForAuction(int awardType) {
		Intent cIntent = new Intent(this, ConfirmActivity.class);
		cIntent.putExtra("ConfirmActivity_KEY_PLAY_TYPE", playType);
		cIntent.putExtra("ConfirmActivity_KEY_ORDER_ID", orderId);
		cIntent.putExtra("ConfirmActivity_KEY_SHIPPING_TYPE", awardType);
		cIntent.putExtra("ConfirmActivity_KEY_GOODS_NAME",
				auctionGoods.goodsName);
		cIntent.putExtra("ConfirmActivity_KEY_GOODS_COVER",
				auctionGoods.cover);
		// Auction and bidding ids and prices are numeric, so they are converted to strings to
		// match the string extras sent for play type 0.
		cIntent.putExtra("ConfirmActivity_KEY_GOODS_ID",
				String.valueOf(auctionGoods.id));
		cIntent.putExtra("ConfirmActivity_KEY_WIN_NUMBER",
				String.valueOf(auctionGoods.luckyPrice));
		// Only play type 0 has a real active code; auction and bidding send 0.
		cIntent.putExtra("ConfirmActivity_KEY_ACTIVE_CODE", 0);
		startActivityForResult(cIntent, 111);
	}

	private void openConfirmForBidding(int awardType) {
		Intent cIntent = new Intent(this, ConfirmActivity.class);
		cIntent.putExtra("ConfirmActivity_KEY_PLAY_TYPE", playType);
		cIntent.putExtra("ConfirmActivity_KEY_ORDER_ID", orderId);
		cIntent.putExtra("ConfirmActivity_KEY_SHIPPING_TYPE", awardType);
		cIntent.putExtra("ConfirmActivity_KEY_GOODS_NAME",
				biddingGoods.goodsName);
		cIntent.putExtra("ConfirmActivity_KEY_GOODS_COVER",
				biddingGoods.goodsCover);
		cIntent.putExtra("ConfirmActivity_KEY_GOODS_ID",
				String.valueOf(biddingGoods.id));
		cIntent.putExtra("ConfirmActivity_KEY_WIN_NUMBER",
				String.valueOf(biddingGoods.announcedLuckyPrice));
		cIntent.putExtra("ConfirmActivity_KEY_ACTIVE_CODE", 0);
		startActivityForResult(cIntent, 111);
	}

	/**
	 * Opens RecycleActivity with the chosen type and the full recycleAwards list, reusing the
	 * ConfirmActivity_ key names.
	 */
	private void openRecycleForNormal(int awardType) {
		Intent cIntent = new Intent(this, RecycleActivity.class);
		cIntent.putExtra("ConfirmActivity_KEY_PLAY_TYPE", playType);
		cIntent.putExtra("ConfirmActivity_KEY_ORDER_ID", orderId);
		cIntent.putExtra("ConfirmActivity_KEY_SHIPPING_TYPE", awardType);
		cIntent.putExtra("ConfirmActivity_KEY_RECYCLE_TYPE_LIST",
				(Serializable) recycleAwards);
		cIntent.putExtra("ConfirmActivity_KEY_GOODS_NAME",
				normalGoods.refer.goods.name);
		cIntent.putExtra("ConfirmActivity_KEY_GOODS_COVER",
				normalGoods.refer.goods.cover);
		cIntent.putExtra("ConfirmActivity_KEY_GOODS_ID",
				normalGoods.refer.id);
		cIntent.putExtra("ConfirmActivity_KEY_WIN_NUMBER",
				normalGoods.refer.luckyNumber);

		startActivityForResult(cIntent, 111);
	}

	private void openRecycleForAuction(int awardType) {
		Intent cIntent = new Intent(this, RecycleActivity.class);
		cIntent.putExtra("ConfirmActivity_KEY_PLAY_TYPE", playType);
		cIntent.putExtra("ConfirmActivity_KEY_ORDER_ID", orderId);
		cIntent.putExtra("ConfirmActivity_KEY_SHIPPING_TYPE", awardType);
		cIntent.putExtra("ConfirmActivity_KEY_RECYCLE_TYPE_LIST",
				(Serializable) recycleAwards);
		cIntent.putExtra("ConfirmActivity_KEY_GOODS_NAME",
				auctionGoods.goodsName);
		cIntent.putExtra("ConfirmActivity_KEY_GOODS_COVER",
				auctionGoods.cover);
		cIntent.putExtra("ConfirmActivity_KEY_GOODS_ID",
				String.valueOf(auctionGoods.id));
		cIntent.putExtra("ConfirmActivity_KEY_WIN_NUMBER",
				String.valueOf(auctionGoods.luckyPrice));
		startActivityForResult(cIntent, 111);
	}

	private void openRecycleForBidding(int awardType) {
		Intent cIntent = new Intent(this, RecycleActivity.class);
		cIntent.putExtra("ConfirmActivity_KEY_PLAY_TYPE", playType);
		cIntent.putExtra("ConfirmActivity_KEY_ORDER_ID", orderId);
		cIntent.putExtra("ConfirmActivity_KEY_SHIPPING_TYPE", awardType);
		cIntent.putExtra("ConfirmActivity_KEY_RECYCLE_TYPE_LIST",
				(Serializable) recycleAwards);
		cIntent.putExtra("ConfirmActivity_KEY_GOODS_NAME",
				biddingGoods.goodsName);
		cIntent.putExtra("ConfirmActivity_KEY_GOODS_COVER",
				biddingGoods.goodsCover);
		cIntent.putExtra("ConfirmActivity_KEY_GOODS_ID",
				String.valueOf(biddingGoods.id));
		cIntent.putExtra("ConfirmActivity_KEY_WIN_NUMBER",
				String.valueOf(biddingGoods.announcedLuckyPrice));
		startActivityForResult(cIntent, 111);
	}

	/**
	 * Fills the header for play type 0. The lucky number is wrapped in a font tag carrying the
	 * theme colour hex and rendered through Html.fromHtml. The price line is cleared, and the tip
	 * and buy price rows are hidden.
	 */
	public void showNormalGoods(LotteryResult info) {
		if (info != null) {
			ImageLoader.loadGoodsImage(this, goodsImage,
					info.refer.goods.cover);
			goodsTitle.setText(info.refer.goods.name);

			priceTitle.setText(String.format(getResources().getString(
					R.string.happy_buy_total_count_needed), String
					.valueOf(info.refer.targetAmount)));
			priceText.setText(null);
			String winNumText = String
					.format("%s<font color=\"%s\"> %s</font>",
							getResources()
									.getString(
											R.string.happy_buy_winner_view_lucky_number_prefx2),
							ThemeManager.getInstance().getTheme().getThemeColorHex(),
							info.refer.luckyNumber);
			// The resource string is itself a format pattern taking the colour hex first and the
			// winner's count second.
			String costAlertText = String
					.format(getResources()
							.getString(
									R.string.happy_buy_winner_view_user_cost_des_text1),
							ThemeManager.getInstance().getTheme().getThemeColorHex(),
							info.winner.numCount);

			winPriceTips.setVisibility(View.GONE);
			winPrice.setText(Html.fromHtml(winNumText));
			buyPrice.setVisibility(View.GONE);
			buyCount.setText(Html.fromHtml(costAlertText));
			announcedTime
					.setText(String
							.format("%s %s",
									getResources()
											.getString(
													R.string.happy_buy_winner_view_user_date_des_text),
									info.winner.time));
		}
	}

	/**
	 * Fills the header for an auction win. The list price is struck through and the winning price
	 * is highlighted. The same winning price, floored, becomes the amount on the payment panel.
	 */
	public void showAuctionGoods(AuctionItem info) {
		if (info != null) {
			ImageLoader.loadGoodsImage(this, goodsImage,
					info.cover);
			goodsTitle.setText(info.goodsName);

			priceText.setText(String.format(" ￥%s ", info.price));
			// OR-ing keeps any flags the paint already has and adds the strike-through.
			priceText.getPaint().setFlags(priceText.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

			winPriceTips.setVisibility(View.GONE);
			String winText = String.format("获拍价格: ￥%s", info.luckyPrice);
			winPrice.setText(SpanHelper.highlight((winText),
					String.format("￥%s", info.luckyPrice), ThemeManager
							.getInstance().getTheme().getThemeColor()));

			buyPrice.setVisibility(View.GONE);
			// Math.floor returns a double, so %s prints a trailing .0; a winning price of 99.5
			// shows as ￥99.0.
			payAmountView.setText(String.format("￥%s",
					Math.floor(info.luckyPrice)));
			String countText = String.format("本期抬价次数: %s次 ", info.myNumCount);
			buyCount.setText(SpanHelper.highlight((countText),
					String.valueOf(info.myNumCount), ThemeManager.getInstance()
							.getTheme().getThemeColor()));
			announcedTime.setText(String.format("获拍时间: %s", info.announcedTime));
		}
	}

	/**
	 * Fills the header for a bidding win. The buy price is price times rate, cut to an int, and it
	 * is both shown in its own row and used as the payment amount. For example a product of 159.2
	 * shows as ￥159.
	 */
	public void showBiddingGoods(BiddingRecord info) {
		if (info != null) {
			ImageLoader.loadGoodsImage(this, goodsImage,
					info.goodsCover);
			goodsTitle.setText(info.goodsName);

			priceText.setText(String.format(" ￥%s ", info.price));
			priceText.getPaint().setFlags(priceText.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

			String winText = String.format("猜赢价格: ￥%s", info.myLuckyPrice);
			winPrice.setText(SpanHelper.highlight((winText),
					String.format("￥%s", info.myLuckyPrice), ThemeManager
							.getInstance().getTheme().getThemeColor()));

			String buyText = String
					.format("购买价格: ￥%s", (int) (info.price * info.rate));
			buyPrice.setText(SpanHelper.highlight((buyText),
					String.format("￥%s", (int) (info.price * info.rate)),
					ThemeManager.getInstance().getTheme().getThemeColor()));
			// Play types 0 and 1 hide this row, so it is made visible again here.
			buyPrice.setVisibility(View.VISIBLE);
			payAmountView.setText(String.format(
					"￥%s",
					(int) (info.price * info.rate)));
			String countText = String.format("本期竞猜次数: %s次 ", info.myNumCount);
			buyCount.setText(SpanHelper.highlight((countText),
					String.valueOf(info.myNumCount), ThemeManager.getInstance()
							.getTheme().getThemeColor()));
			announcedTime.setText(String.format("猜赢时间: %s", info.announcedTime));
		}
	}

	/**
	 * Walks the options in server order and gives each the next free slot of four. Until the first
	 * option of type 10 or above, every option is slotted. After that, later recycle types are
	 * skipped, so only one recycle entry gets a button. Every recycle type still goes into
	 * recycleAwards. Example: types 3, 10, 11, 4 fill slots 3, 10, 4, hide button four, and
	 * collect 10 and 11.
	 */
	private void assignAwardSlots() {
		boolean canRecycle = false;
		if (awardList != null) {
			for (OrderOption option : awardList) {
				int awardType = option.type;
				if (!canRecycle) {
					if (firstAward == null) {
						firstAward = option;
					} else if (secondAward == null) {
						secondAward = option;
					} else if (thirdAward == null) {
						thirdAward = option;
					} else if (fourthAward == null) {
						fourthAward = option;
					}
				} else {
					// once a recycle option has been taken, only non-recycle options fill the slots
					if (awardType < 10) {
						if (firstAward == null) {
							firstAward = option;
						} else if (secondAward == null) {
							secondAward = option;
						} else if (thirdAward == null) {
							thirdAward = option;
						} else if (fourthAward == null) {
							fourthAward = option;
						}
					}
				}
				// This runs after slotting, so the first recycle option itself still takes a slot
				// before the flag turns on.
				if (awardType >= 10) {
					canRecycle = true;
					recycleAwards.add(option);
				}
			}
			// do bind
			if (firstAward != null) {
				bindAwardButton(radioItem1, firstAward);
			} else {
				radioItem1.setVisibility(View.GONE);
			}

			if (secondAward != null) {
				bindAwardButton(radioItem2, secondAward);
			} else {
				radioItem2.setVisibility(View.GONE);
			}

			if (thirdAward != null) {
				bindAwardButton(radioItem3, thirdAward);
			} else {
				radioItem3.setVisibility(View.GONE);
			}

			if (fourthAward != null) {
				bindAwardButton(radioItem4, fourthAward);
			} else {
				radioItem4.setVisibility(View.GONE);
			}

			// Restores the check from selectedIndex after a reload. If that slot is now empty, no
			// visible button is checked and OK does nothing.
			radioItem1.setChecked(selectedIndex == 0);
			radioItem2.setChecked(selectedIndex == 1);
			radioItem3.setChecked(selectedIndex == 2);
			radioItem4.setChecked(selectedIndex == 3);
		}
	}

	/**
	 * Sets the button label from the option. An amount of 0 gives the plain claim label for any
	 * type. Types 3 and 4 show the amount with a grey hint, and type 10 shows the recycle price.
	 * Other types with a non-zero amount keep the label from the layout.
	 */
	private void bindAwardButton(RadioButton button, OrderOption option) {
		button.setVisibility(View.VISIBLE);
		int type = option.type;
		int amount = option.amount;
		if (amount == 0) {
			button.setText("领取奖品");
		} else if (3 == type) {
			String value = String.valueOf(amount);
			String beyond = "(再次参与更快捷)";
			// The hint is appended to the format pattern, not passed as an argument, so any % in
			// it counts as a format directive. highlightEach pairs each string with the colour at
			// the same index.
			button.setText(SpanHelper.highlightEach(
					String.format("兑换%s个欢乐币" + beyond, amount),
					new String[] { value, beyond }, new int[] {
							ThemeManager.getInstance().getTheme().getThemeColor(),
							getResources().getColor(
									R.color.global_line_gray_text_color) }));
		} else if (4 == type) {
			String value = String.valueOf(amount);
			String beyond = "(用于提现和参与转盘活动)";
			button.setText(SpanHelper.highlightEach(
					String.format("兑换%s个元宝" + beyond, amount),
					new String[] { value, beyond }, new int[] {
							ThemeManager.getInstance().getTheme().getThemeColor(),
							getResources().getColor(
									R.color.global_line_gray_text_color) }));
		} else if (10 == type) {
			String beyond = "(回收价: %s元)";
			// Here the appended hint carries the %s, so the amount fills it, for example 120
			// yields a label ending in 120元).
			button.setText(String.format("商品回收" + beyond, amount));
		}
	}

	/**
	 * Defaults to the coin variant of the dialog.
	 */
	public void showExchangeDialog(final int awardType, String title,
			String cover, int coinNum) {
		showExchangeDialog(awardType, title, cover, coinNum, false);
	}

	/**
	 * Builds a confirmation dialog for exchanging the prize into coins or, when yuanbao is true,
	 * into yuanbao. An outside touch doesn't close it, but back does. OK calls confirmAward for
	 * type 3 or rejectAward for type 4. Close only dismisses. Its width is the screen width minus
	 * 60 dp.
	 */
	public void showExchangeDialog(final int awardType, String title,
			String cover, int coinNum, boolean yuanbao) {
		View convertView = LayoutInflater.from(this).inflate(
				R.layout.dialog_order_award_coin_layout, null);
		convertView.setMinimumHeight(DensityUtils.dpToPx(200));

		final Dialog dialog = new Dialog(this, R.style.DialogTheme);
		dialog.setContentView(convertView);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});

		TextView dialogTitle = (TextView) convertView
				.findViewById(R.id.dialog_title);
		// Only the yuanbao variant replaces the title and detail text; the coin variant keeps the
		// layout's own text.
		if (yuanbao) {
			dialogTitle.setText("兑换元宝");
			TextView detailView = (TextView) convertView
					.findViewById(R.id.detail_view);
			String detail = "兑换元宝后将无法再领取该商品,确定兑换吗?";
			detailView.setText(detail);
		}
		ImageView imageView = (ImageView) convertView
				.findViewById(R.id.icon_view);
		ImageLoader.loadGoodsImage(this, imageView, cover);

		TextView titleView = (TextView) convertView
				.findViewById(R.id.title_view);
		titleView.setText(title);
		TextView coinNumTitle = (TextView) convertView
				.findViewById(R.id.coin_num_view);
		if (yuanbao) {
			String msg = String.format("兑换元宝: %s个", coinNum);
			coinNumTitle.setText(SpanHelper.highlight(msg,
					String.valueOf(coinNum), ThemeManager.getInstance()
							.getTheme().getThemeColor()));
		} else {
			String msg = String.format("兑换欢乐币: %s个", coinNum);
			coinNumTitle.setText(SpanHelper.highlight(msg,
					String.valueOf(coinNum), ThemeManager.getInstance()
							.getTheme().getThemeColor()));
		}
		View okView = convertView.findViewById(R.id.btn_ok);
		View closeView = convertView.findViewById(R.id.dialog_close);
		okView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Dismissed before the request so a second tap can't send it again from this
				// dialog.
				dialog.dismiss();
				if (awardType == 3) {
					OrderApi.getInstance().confirmAward(OrderAwardActivity.this,
							orderId, playType, OrderAwardActivity.this);
				}

				if (awardType == 4) {
					OrderApi.getInstance().rejectAward(OrderAwardActivity.this,
							orderId, playType, OrderAwardActivity.this);
				}
			}
		});

		closeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// Window attributes are changed after setContentView and before show so the width applies
		// on first display.
		int width = this.getResources().getDisplayMetrics().widthPixels;
		WindowManager.LayoutParams wlparams = dialog.getWindow()
				.getAttributes();
		wlparams.width = width - DensityUtils.dpToPx(60);
		dialog.getWindow().setAttributes(wlparams);
		try {
			dialog.show();
		} catch (Exception e) {

		}
	}

	/**
	 * On success, tells refresh observers to reload and opens OrderStatusActivity with shipping
	 * type 3. It then passes the goods fields of the current play type and finishes. On failure it
	 * shows a short toast and stays, so the user can try again.
	 */
	@Override
	public void onAwardResult(boolean success) {
		if (success) {
			ObservableRegistry.getInstance().get(RefreshObservable.class).notifyChanged();
			
			Intent intent = new Intent(this, OrderStatusActivity.class);

			intent.putExtra("ConfirmActivity_KEY_PLAY_TYPE", playType);
			intent.putExtra("ConfirmActivity_KEY_ORDER_ID", orderId);
			intent.putExtra("ConfirmActivity_KEY_SHIPPING_TYPE", 3);
			// A playType outside 0 to 2 sends only the first three extras.
			if (playType == 0) {
				intent.putExtra("ConfirmActivity_KEY_GOODS_NAME",
						normalGoods.refer.goods.name);
				intent.putExtra("ConfirmActivity_KEY_GOODS_COVER",
						normalGoods.refer.goods.cover);
				intent.putExtra("ConfirmActivity_KEY_GOODS_ID", normalGoods.refer.id);
				intent.putExtra("ConfirmActivity_KEY_WIN_NUMBER",
						normalGoods.refer.luckyNumber);
			} else if (1 == playType) {
				intent.putExtra("ConfirmActivity_KEY_GOODS_NAME",
						auctionGoods.goodsName);
				intent.putExtra("ConfirmActivity_KEY_GOODS_COVER",
						auctionGoods.cover);
				intent.putExtra("ConfirmActivity_KEY_GOODS_ID",
						String.valueOf(auctionGoods.id));
				intent.putExtra("ConfirmActivity_KEY_WIN_NUMBER",
						String.valueOf(auctionGoods.luckyPrice));
			} else if (2 == playType) {
				intent.putExtra("ConfirmActivity_KEY_GOODS_NAME",
						biddingGoods.goodsName);
				intent.putExtra("ConfirmActivity_KEY_GOODS_COVER",
						biddingGoods.goodsCover);
				intent.putExtra("ConfirmActivity_KEY_GOODS_ID",
						String.valueOf(biddingGoods.id));
				intent.putExtra("ConfirmActivity_KEY_WIN_NUMBER",
						String.valueOf(biddingGoods.announcedLuckyPrice));
			}

			ActivityLauncher.launchIntent(this, intent);
			finish();
		} else {
			Toast.makeText(this, "兑换失败", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Same flow as onAwardResult, but with shipping type 4, the yuanbao exchange code.
	 */
	@Override
	public void onResult(boolean success) {
		if (success) {
			ObservableRegistry.getInstance().get(RefreshObservable.class).notifyChanged();
			
			Intent intent = new Intent(this, OrderStatusActivity.class);

			intent.putExtra("ConfirmActivity_KEY_PLAY_TYPE", playType);
			intent.putExtra("ConfirmActivity_KEY_ORDER_ID", orderId);
			intent.putExtra("ConfirmActivity_KEY_SHIPPING_TYPE", 4);
			if (playType == 0) {
				intent.putExtra("ConfirmActivity_KEY_GOODS_NAME",
						normalGoods.refer.goods.name);
				intent.putExtra("ConfirmActivity_KEY_GOODS_COVER",
						normalGoods.refer.goods.cover);
				intent.putExtra("ConfirmActivity_KEY_GOODS_ID", normalGoods.refer.id);
				intent.putExtra("ConfirmActivity_KEY_WIN_NUMBER",
						normalGoods.refer.luckyNumber);
			} else if (1 == playType) {
				intent.putExtra("ConfirmActivity_KEY_GOODS_NAME",
						auctionGoods.goodsName);
				intent.putExtra("ConfirmActivity_KEY_GOODS_COVER",
						auctionGoods.cover);
				intent.putExtra("ConfirmActivity_KEY_GOODS_ID",
						String.valueOf(auctionGoods.id));
				intent.putExtra("ConfirmActivity_KEY_WIN_NUMBER",
						String.valueOf(auctionGoods.luckyPrice));
			} else if (2 == playType) {
				intent.putExtra("ConfirmActivity_KEY_GOODS_NAME",
						biddingGoods.goodsName);
				intent.putExtra("ConfirmActivity_KEY_GOODS_COVER",
						biddingGoods.goodsCover);
				intent.putExtra("ConfirmActivity_KEY_GOODS_ID",
						String.valueOf(biddingGoods.id));
				intent.putExtra("ConfirmActivity_KEY_WIN_NUMBER",
						String.valueOf(biddingGoods.announcedLuckyPrice));
			}

			ActivityLauncher.launchIntent(this, intent);
			finish();
		} else {
			Toast.makeText(this, "兑换失败", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Leaves the screen once the order is past the choosing stage. Shipping types 3, 4 and 10 to
	 * 13 open the order status screen. Any other type opens the receiver info screen with the
	 * order's status. The activity finishes in every case, even when playType matches no branch.
	 * awardInfo must already be set, which onInfoLoaded does before calling here.
	 */
	private void openStatusAndFinish(int shippingType) {
		if (isSpecialAwardType(shippingType)) {

			if (playType == 0) {
				startOrderStatus(this, playType, orderId,  shippingType, normalGoods.refer.goods.name, normalGoods.refer.goods.cover, normalGoods.refer.id, normalGoods.refer.luckyNumber);
			} else if (playType == 1) {
				startOrderStatus(this, playType, orderId, shippingType, auctionGoods.goodsName, auctionGoods.cover, String.valueOf(auctionGoods.id), String.valueOf(auctionGoods.luckyPrice));
			} else if (playType == 2) {
				startOrderStatus(this, playType, orderId, shippingType, biddingGoods.goodsName, biddingGoods.goodsCover, String.valueOf(biddingGoods.id), String.valueOf(biddingGoods.announcedLuckyPrice));
			}

		} else {

			if (playType == 0) {
				startReceiverInfo(this, playType, orderId, normalGoods.refer.id, awardInfo.status,normalGoods.refer.goods.cover);
			} else if (1 == playType) {
				startReceiverInfo(this, playType, orderId, String.valueOf(auctionGoods.id), awardInfo.status,auctionGoods.cover);
			} else if (2 == playType) {
				startReceiverInfo(this, playType, orderId, String.valueOf(biddingGoods.id), awardInfo.status,biddingGoods.goodsCover);
			}
		}
		finish();
	}
	
	
    /**
     * True only for 3, 4, 10, 11, 12 and 13; for example 11 gives true and 2 gives false.
     */
    public static boolean isSpecialAwardType(int shippingType) {
        return 3 == shippingType || 4 == shippingType || 10 == shippingType ||
                11 == shippingType || 12 == shippingType || 13 == shippingType;
    }
    
    
    /**
     * Static, so any context can open the status screen; it uses the same extra keys that
     * onAwardResult and onResult fill in place.
     */
    public static void startOrderStatus(Context context,int playId,long orderId,int shippingType,String sname, String cover,String goodsId,String winNumber) {
        Intent intent = new Intent(context, OrderStatusActivity.class);

        intent.putExtra("ConfirmActivity_KEY_PLAY_TYPE", playId);
        intent.putExtra("ConfirmActivity_KEY_ORDER_ID", orderId);
        intent.putExtra("ConfirmActivity_KEY_SHIPPING_TYPE", shippingType);
        intent.putExtra("ConfirmActivity_KEY_GOODS_NAME", sname);
        intent.putExtra("ConfirmActivity_KEY_GOODS_COVER", cover);
        intent.putExtra("ConfirmActivity_KEY_GOODS_ID", goodsId);
        intent.putExtra("ConfirmActivity_KEY_WIN_NUMBER", winNumber);
        ActivityLauncher.launchIntent(context, intent);
    }
    
	/**
	 * Unlike the status screen, this one gets the order id as a String. The caller's status goes
	 * in as info_status and active_code is always 0.
	 */
	public static void startReceiverInfo(Context context, int playId,
			long orderId, String contentId,int word,String cover) {
		Intent intent = new Intent();
		intent.setClass(context, ReceiverInfoShowActivity.class);
		intent.putExtra("EXTRA_PLAY_ID", playId);
		intent.putExtra("order_id", String.valueOf(orderId));
		intent.putExtra("activity_id", contentId);
		intent.putExtra("info_status", word);
		intent.putExtra("goods_image",cover);
        intent.putExtra("active_code", 0);
		ActivityLauncher.launchIntent(context, intent);
	}
}
