/*
 * Checkout screen for one goods item: it reads a BuyData extra, shows the total, the account
 * balance, an optional coupon and the payment channels, and places the order. payableAmount (price
 * minus the chosen coupon) is the central value; refreshCoupon, updateBalance, refreshOtherPrice,
 * updatePayAmount and updateBalanceText recompute the screen from it, from balance and from the
 * balance radio. Pressing buy opens a channel's URL in a browser, runs PayOrderTask when the
 * balance alone is used, or sends the remainder to startPaymentWithCode. After a channel payment,
 * or on resume when getPayState() returns 2, PayConfirmTask queries the order and moves on to a
 * result screen. Coupons arrive through CouponLoadTask and can be changed in PayPacketsActivity,
 * whose reply comes back in onActivityResult.
 */
package com.bralazo.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.api.intent.BuyData;
import com.api.model.UserManager;
import com.api.model.Coupon;
import com.api.model.Credentials;
import com.api.model.LotteryItem;
import com.api.model.OrderDetail;
import com.api.model.PurchaseRecord;
import com.api.model.AccountInfo;
import com.api.net.ApiService;
import com.api.net.ApiService.ApiResult;
import com.api.net.PayHelper;
import com.api.net.PayHelper.AwardHolder;
import com.api.net.PayHelper.PayListener;
import com.bralazo.browser.BrowserActivity;
import com.bralazo.detail.LuckyItemDetailActivity;
import com.bralazo.event.PrefsHelper;
import com.bralazo.message.MessagePrefs;
import com.bralazo.pk.PkGoodsDetailActivity;
import com.bralazo.theme.ThemeManager;
import com.bralazo.user.LoginActivity;
import com.bralazo.user.PayPacketsActivity;
import com.bralazo.view.CustomDialog;
import com.bralazo.view.PrePayListView;
import com.bralazo.view.TitleBar;
import com.millionaire.happybuy.R;
import com.pay.PayChannel;
import com.pay.PayMethodAdapter;
import com.pay.PaymentBaseActivity;
import com.bralazo.util.ActivityLauncher;
import com.bralazo.util.DialogUtils;
import com.bralazo.util.EventReporter;
import com.bralazo.util.NumberFormatter;
import com.bralazo.util.StatsTracker;
import com.bralazo.util.UiUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;

/**
 * Besides its own fields it relies on members from PaymentBaseActivity: loadChannels,
 * onChannelsLoaded, startPaymentWithCode, getPayState, selectedChannel and orderId.
 */
public class BuyActivity extends PaymentBaseActivity implements
		View.OnClickListener {

	/**
	 * Tag passed to the page start and end tracking in onResume and onPause.
	 */
	private static final String O = BuyActivity.class.getSimpleName();

	/**
	 * Item price from buyData.amount; it stays unchanged as the base that coupons are subtracted
	 * from, and it is sent as the full price when paying.
	 */
	private long price = 0;
	/**
	 * Amount still owed after the coupon: price with no coupon, price minus the coupon's price
	 * with one, and 0 when quantity is not positive.
	 */
	private long payableAmount = 0;
	/**
	 * Goods ID read from buyData.title; it is used for payment, the coupon lookup and the goods
	 * page.
	 */
	private String goodsId = null;// 商品ID
	private String goodsName;

	/**
	 * Comparisons with payableAmount use this double directly, while amounts shown or deducted use
	 * its whole-number part.
	 */
	private double balance = 0;// 余额
	/**
	 * Whole-number part of balance, set in submitPayment only when the balance is ticked but
	 * cannot cover payableAmount; it is subtracted from the amount sent to the channel.
	 */
	private long balanceDeduction = 0;// 余额抵扣

	/**
	 * Filled in onChannelsLoaded with every loaded channel except type 9; its indices match the
	 * list rows used by selectPayMethod.
	 */
	private ArrayList<PayChannel> payMethods = new ArrayList<PayChannel>();
	private PayMethodAdapter payMethodAdapter;

	private TextView balanceText;
	private TextView priceText;

	private TextView packetsText;
	private ImageView packetsIcon;
	private LinearLayout packetsPriceLayout;
	private TextView packetsPriceText;

	/**
	 * Applied coupon or null: set to the first available coupon after CouponLoadTask, then
	 * replaced by whatever PayPacketsActivity returns.
	 */
	private Coupon selectedCoupon;

	private BuyData buyData;

	/**
	 * From buyData.count; 0 or less skips channel, balance and coupon loading and hides the
	 * channel section.
	 */
	private int quantity = 1;
	/**
	 * Total count reported by the coupon query; 0 makes the coupon text gray.
	 */
	private int couponCount = 0;

	/**
	 * Passed to both the confirm query and the balance purchase; its credit is copied into
	 * buyData.status for the result screen.
	 */
	private AwardHolder awardHolder = new AwardHolder();

	/**
	 * This flag and fromIphone only add extra stats events when the buy button is pressed.
	 */
	private boolean fromNewUser = false;

	private boolean fromIphone=false;
	// Views
	private ListView payMethodListView;// 支付方式
	private FrameLayout payMethodContainer;
	private LinearLayout buyListLayout;

	private View moreView;
	private View lineView;
	private LinearLayout packetsLayout;
	private View packetsDivider;

	private View balanceLayout;
	private RadioButton balanceRadio;
	private TextView balancePriceText;
	private TextView balanceTipsText;

	private LinearLayout otherLayout;
	private TextView otherPriceText;

	/**
	 * Latest order confirmation task; queryPayResult cancels it before starting another, so only
	 * one runs at a time.
	 */
	private PayConfirmTask payConfirmTask;

	private long lastTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buy_activity_layout);
		// readIntent has to run first, because initViews formats price * quantity and every later
		// step reads price, quantity or payableAmount.
		readIntent();
		setupTitleBar();
		initViews();
		// The cached account fills the balance at once (updateBalance needs the views from
		// initViews); loadBalance then refreshes it from the server and calls updateBalance again
		// on success.
		AccountInfo user = UserManager.getUserInfo(this);
		double balance = user != null ? user.balance : 0;
		updateBalance(balance);
		loadBalance();
		initBuyList();
		initPackets();
	}

	private void readIntent() {

		Intent intent = getIntent();

		if (intent == null) {
			finish();
			return;
		}

		// Without BuyData there is nothing to buy, so the activity finishes.
		buyData = intent.getParcelableExtra("KEY_BUY_DATA");
		if (buyData == null) {
			finish();
			return;
		}
		fromNewUser = intent.getBooleanExtra("KEY_FROM", false);
		fromIphone = intent.getBooleanExtra("KEY_FROM_IPHONE", false);
		// BuyData fields are reused: count gives quantity, amount the price, title the goods ID
		// and desc the name shown in the buy list.
		quantity = buyData.count;
		price = buyData.amount;
		goodsId = buyData.title;
		goodsName = buyData.desc;
		if (price <= 0) {
			finish();
		}
		// Channels are requested only for a positive quantity; the result arrives in
		// onChannelsLoaded.
		if (quantity > 0)
			loadChannels();
		// Starts with no coupon applied; refreshCoupon recomputes this once a coupon is chosen.
		payableAmount = price;
		if (quantity <= 0)
			payableAmount = 0;
	}

	private void setupTitleBar() {

		TitleBar titlebar = (TitleBar) findViewById(R.id.titlebar);
		// The right tips icon is hidden but still opens UserPayTipsActivity; the left button asks
		// before leaving, the same as the back key.
		titlebar.setRightImage(R.drawable.select_btn_tips_circles)
				.setRightImageVisible(View.GONE)
				.setOnLeftClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showQuitDialog();
					}

				}).setOnRightClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ActivityLauncher
								.launch(BuyActivity.this,
										UserPayTipsActivity.class);

					}
				});
	}

	/**
	 * Opens the goods page when checkout is abandoned, passing a LotteryItem that carries only the
	 * goods ID. A buyData.result of -1 selects LuckyItemDetailActivity, any other value
	 * PkGoodsDetailActivity, each with its own extra key.
	 */
	private void openGoodsDetail() {
		Intent intent = new Intent();
		LotteryItem lotteryItem = new LotteryItem();
		lotteryItem.id = goodsId;
		if (buyData.result == -1) {
			intent.setClass(this, LuckyItemDetailActivity.class);
			intent.putExtra("LuckyItemDetailActivity.KEY_DATA", lotteryItem);
		} else {
			intent.setClass(this, PkGoodsDetailActivity.class);
			intent.putExtra("key_goods", lotteryItem);
		}
		startActivity(intent);
	}

	// 退出界面
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and replaced by the quit confirmation, so leaving by the back key goes
		// through showQuitDialog.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showQuitDialog();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// 初始化红包view
	private void initPackets() {
		// Wires the coupon row to PayPacketsActivity and starts CouponLoadTask; for a non-positive
		// quantity the row and its divider are hidden and no coupons are loaded.
		packetsLayout = (LinearLayout) findViewById(R.id.packets_layout);
		packetsDivider = findViewById(R.id.packets_layout_divider);
		packetsLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent packetsIntent = new Intent(BuyActivity.this,
						PayPacketsActivity.class);
				// The picker gets the price as an int, the goods as a JSON array, and the current
				// coupon ID so it can mark that coupon.
				packetsIntent.putExtra("price", (int) price);
				packetsIntent.putExtra("buy_list", buildGoodsJson());
				if (selectedCoupon != null)
					packetsIntent.putExtra("id", selectedCoupon.id);
				// Its reply is handled in onActivityResult under the same request code 1048321.
				startActivityForResult(packetsIntent,
						1048321);
			}
		});
		packetsIcon = (ImageView) findViewById(R.id.ic_packets);
		packetsText = (TextView) findViewById(R.id.packets);
		packetsPriceLayout = (LinearLayout) findViewById(R.id.packets_price_layout);
		packetsPriceText = (TextView) findViewById(R.id.packets_price);
		packetsPriceText.setTextColor(ThemeManager.getInstance().getTheme()
				.getThemeColor());
		if (quantity > 0)
			new CouponLoadTask((int) price).execute();
		else {
			packetsLayout.setVisibility(View.GONE);
			packetsDivider.setVisibility(View.GONE);
		}
	}

	// 设置红包提示文字
	private void setPacketsText(String str) {
		// Gray text means couponCount is 0; otherwise the theme color is used.
		if (packetsText != null) {
			packetsText.setText(str);
			if (couponCount == 0) {
				packetsText.setTextColor(getResources().getColor(  R.color.text_gray_color));
			} else {
				packetsText.setTextColor(ThemeManager.getInstance().getTheme()
						.getThemeColor());
			}
		}
	}

	// 选中不同的优惠券更新抵扣值
	private void refreshCoupon() {
		// Applies selectedCoupon to payableAmount and the coupon row. With no coupon the row shows
		// the available count and payableAmount falls back to price; with one, e.g. price 10 and
		// coupon price 3, the row shows "-3" and payableAmount becomes 7. The new amount is then
		// pushed to the channel and balance figures.
		if (selectedCoupon == null) {
			if (couponCount != 0) {
				String number = String.format("%s个可用红包",
						new Object[] { Integer.valueOf(couponCount) });
				setPacketsText(number);
			}
			packetsText.setBackgroundColor(Color.TRANSPARENT);
			packetsIcon.setVisibility(View.GONE);
			packetsPriceLayout.setVisibility(View.GONE);
			payableAmount = price;
		} else {
			String str = selectedCoupon.title;
			int priceNum = selectedCoupon.price;
			packetsText.setText(str);
			packetsText.setBackgroundColor(ThemeManager.getInstance().getTheme()
					.getThemeColor());
			packetsText.setTextColor(ThemeManager.getInstance().getTheme()
					.getThemeTextColor());
			packetsPriceText.setText(String.format("-%s",
					new Object[] { Integer.valueOf(priceNum) }));
			packetsIcon.setVisibility(View.VISIBLE);
			packetsPriceLayout.setVisibility(View.VISIBLE);
			payableAmount = price - selectedCoupon.price;
		}
		updatePayAmount();
		updateBalanceText();
	}

	// 更新余额显示
	private void updateBalance(double res) {
		// Stores the balance and sets up the balance option: with a balance of 0 or less and
		// something to buy, the radio is unticked and hidden and the row disabled; otherwise the
		// radio is ticked by default. A quantity of 0 keeps the row enabled even with no balance.
		balance = res;
		String balanceStr = NumberFormatter.formatFloor(res);
		if (balance <= 0 && quantity != 0) {
			balanceRadio.setChecked(false);
			balanceLayout.setEnabled(false);
			balanceRadio.setVisibility(View.INVISIBLE);
			balanceTipsText.setTextColor(getResources().getColor(
					R.color.text_gray_color));

			balanceStr = String
					.format(getResources().getString(
							R.string.happy_buy_balance_coin_gray), balanceStr);
		} else {
			balanceRadio.setChecked(true);
			balanceLayout.setEnabled(true);
			balanceRadio.setVisibility(View.VISIBLE);
			balanceTipsText.setTextColor(getResources().getColor(
					R.color.text_black_color));
			balanceStr = String
					.format(getResources().getString(
							R.string.happy_buy_balance_coin_red), balanceStr,
							ThemeManager.getInstance().getTheme().getThemeColorHex());
		}
		// The string resources hold HTML, so the text is parsed before display.
		balanceText.setText(Html.fromHtml(balanceStr));
		updateBalanceText();
		refreshOtherPrice();
	}

	// 更新用户选择抵扣余额后其他支付方式的抵扣值
	private void refreshOtherPrice() {
		// Shows what a channel must pay after the ticked balance: payableAmount 10 with balance
		// 3.7 gives 10 - 3 = ￥7, since the balance is cut to a whole number. A positive remainder
		// also resets the channel choice to the first entry.
		long price = 0l;
		if (balanceRadio.isChecked()) {
			price = payableAmount - (long) balance;
		} else {
			price = payableAmount;
		}
		if (price > 0) {
			otherPriceText.setVisibility(View.VISIBLE);
			otherPriceText.setText(String.format("￥%s", price));
			selectPayMethod(0);
		} else {
			otherPriceText.setVisibility(View.INVISIBLE);
		}
	}

	private void initViews() {

		priceText = (TextView) findViewById(R.id.price);
		// The header total is price times quantity, rendered into a themed HTML string.
		String str = String.format(getResources().getString(
				R.string.happy_buy_pay_coin), ThemeManager.getInstance()
				.getTheme().getThemeColorHex(), NumberFormatter.formatFloor(price * quantity));
		priceText.setText(Html.fromHtml(str));

		balanceText = (TextView) findViewById(R.id.balance);

		Button buyBtn = (Button) findViewById(R.id.btn_buy);
		UiUtils.setBackgroundCompat(buyBtn, ThemeManager.getInstance()
				.getTheme().createButtonStateDrawable());
		buyBtn.setTextColor(ThemeManager.getInstance().getTheme().getThemeTextColor());
		buyBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// A channel that has a URL is paid in the browser instead of through
				// submitPayment.
				if (selectedChannel != null
						&& !TextUtils.isEmpty(selectedChannel.url)) {
					Intent intent = new Intent(BuyActivity.this,
							BrowserActivity.class);
					intent.putExtra("BrowserActivity.KEY_URL",
							selectedChannel.url);
					intent.putExtra("BrowserActivity.KEY_TITLE", "");
					BuyActivity.this.startActivity(intent);
				} else {
					// The button stays disabled for 5 seconds to absorb repeated taps; it is
					// re-enabled by the timer, not by the payment outcome.
					v.setEnabled(false);
					submitPayment();
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							v.setEnabled(true);
						}
					}, 5 * 1000);
					StatsTracker.logEvent(BuyActivity.this,
							"BuyActivity_Click_Buy");
					if (fromNewUser)
						StatsTracker.logEvent(BuyActivity.this,
								"newuser_paymentorder_confirm");
					if(fromIphone)
						EventReporter.reportNewuserBuyNowConfirmPayment(BuyActivity.this);
				}
			}
		});

		otherLayout = (LinearLayout) findViewById(R.id.other_layout);
		View otherLine = findViewById(R.id.other_line);
		lineView = findViewById(R.id.line_view);
		// With nothing to buy, the other-payment section and its lines are hidden, leaving only
		// the balance path.
		if (quantity == 0) {
			otherLayout.setVisibility(View.INVISIBLE);
			otherLine.setVisibility(View.INVISIBLE);
			lineView.setVisibility(View.INVISIBLE);
		} else {
			otherLayout.setVisibility(View.VISIBLE);
			otherLine.setVisibility(View.VISIBLE);
		}
		payMethodContainer = (FrameLayout) findViewById(R.id.payMethodListView);
		// Uses the list that measures all its rows, so it grows to fit them inside the FrameLayout
		// instead of scrolling.
		payMethodListView = new WrapContentListView(this);
		moreView = findViewById(R.id.more);
		payMethodContainer.addView(payMethodListView);
		balanceLayout = findViewById(R.id.balance_layout);
		balanceLayout.setOnClickListener(this);
		balanceRadio = (RadioButton) findViewById(R.id.radio0);
		balancePriceText = (TextView) findViewById(R.id.balance_price);
		balancePriceText.setTextColor(ThemeManager.getInstance().getTheme()
				.getThemeColor());
		balanceTipsText = (TextView) findViewById(R.id.balance_tips);
		otherPriceText = (TextView) findViewById(R.id.other_price);
		otherLayout.setOnClickListener(this);
	}

	private void initBuyList() {
		// Builds a one-row summary of the item, hidden until the total row is tapped; each tap
		// toggles it and flips the arrow on priceText.
		buyListLayout = (LinearLayout) findViewById(R.id.buy_list);
		final PrePayListView payListView = new PrePayListView(this);
		final List<PurchaseRecord> list = new ArrayList<PurchaseRecord>();
		final PurchaseRecord record = new PurchaseRecord();
		LotteryItem item = new LotteryItem();
		item.name = goodsName;
		record.lite = item;
		// The record's quantity field is filled with the price.
		record.quantity = price;
		list.add(record);
		payListView.bindData(list);
		buyListLayout.addView(payListView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		payListView.setVisibility(View.GONE);
		buyListLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (payListView.getVisibility() == View.VISIBLE) {
					payListView.setVisibility(View.GONE);
					Drawable drawableRight = getResources().getDrawable(
							R.drawable.icon_arrow_down_pressed);
					priceText.setCompoundDrawablesWithIntrinsicBounds(null,
							null, drawableRight, null);
				} else {
					payListView.setVisibility(View.VISIBLE);
					Drawable drawableRight = getResources().getDrawable(
							R.drawable.icon_arrow_up_pressed);
					priceText.setCompoundDrawablesWithIntrinsicBounds(null,
							null, drawableRight, null);
				}
			}
		});
	}

	@Override
	protected void onChannelsLoaded(ArrayList<PayChannel> channels) {
		super.onChannelsLoaded(channels);
		// A null list means loading failed; only a toast is shown.
		if (channels == null) {
			Toast.makeText(this, "获取支付方式失败", Toast.LENGTH_SHORT).show();
		} else {
			for (PayChannel channel : channels) {
				// 9 为余额支付渠道，不在列表中显示
				if (9 != channel.getType()) {
					payMethods.add(channel);
				}
			}
			// If the balance covers payableAmount, the channel list starts hidden behind the more
			// row; otherwise the first channel is preselected and the list shown.
			if (payableAmount > balance) {
				// 默认选择支付方式第一项
				selectPayMethod(0);
				payMethodListView.setVisibility(View.VISIBLE);
				moreView.setVisibility(View.GONE);
				lineView.setVisibility(View.VISIBLE);
			} else {
				payMethodListView.setVisibility(View.INVISIBLE);
				moreView.setVisibility(View.VISIBLE);
				lineView.setVisibility(View.GONE);
			}
			payMethodAdapter = new PayMethodAdapter(this, payMethods);
			payMethodListView.setAdapter(payMethodAdapter);
			payMethodListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// 如果自动设置的余额支付，手动选择支付时，默认取消余额支付
					selectPayMethod(position);
					// Picking a channel by hand unticks the balance only when the balance alone
					// would cover the amount, so the chosen channel becomes the payer; the amounts
					// are then recomputed.
					resetBalanceIfInsufficient();
					updatePayAmount();
				}
			});
		}
	}

	/**
	 * Clears the channel selection; used when nothing is left for a channel to pay.
	 */
	private void resetPayMethod() {
		selectPayMethod(-1);
	}

	/**
	 * Clears every channel's selected flag, then selects the one at index; an out-of-range index
	 * such as -1, or an empty list, leaves selectedChannel null. The adapter is refreshed so the
	 * rows redraw.
	 */
	private void selectPayMethod(int index) {
		if (payMethods != null) {
			for (PayChannel channel : payMethods) {
				channel.setSelected(false);
			}
			if (index >= 0 && index < payMethods.size()) {
				selectedChannel = payMethods.get(index);
				selectedChannel.setSelected(true);
			} else {
				selectedChannel = null;
			}
		} else {
			selectedChannel = null;
		}
		if (payMethodAdapter != null) {
			payMethodAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onPaySuccess(String orderId) {
		// Both outcomes of a channel payment trigger an order status query; success also reports
		// the channel type.
		super.onPaySuccess(orderId);
		refreshOrderStatus(orderId);
		StatsTracker.logEvent(this, "BuyActivity_Buy_Ali_Success");
		if (selectedChannel != null)
			EventReporter.reportPaySuccess(this, selectedChannel.getType());
	}

	@Override
	protected void onPayFail(String orderId) {
		super.onPayFail(orderId);
		refreshOrderStatus(orderId);
		StatsTracker.logEvent(this, "BuyActivity_Buy_Ali_Failed");
	}

	/**
	 * Refreshes the account only when something is being bought; on success the cached account is
	 * read again and passed to updateBalance, and a failure leaves the shown balance unchanged.
	 */
	private void loadBalance() {
		if (quantity > 0) {
			UserManager.getInstance().refreshUser(this,
					new UserManager.ResultCallback() {

						@Override
						public void onSuccess(ApiResult result) {
							AccountInfo user = UserManager.getUserInfo(BuyActivity.this);
							double balance = user != null ? user.balance : 0;
							updateBalance(balance);
						}

						@Override
						public void onFail(ApiResult result) {

						}
					});

		}
	}

	private void startLogin() {
		Intent intent = new Intent(this, LoginActivity.class);
		// Request code 3842 is matched in onActivityResult, which reloads the balance after a
		// successful login.
		startActivityForResult(intent, 3842);
	}

	/**
	 * Chooses between paying from the balance alone and paying through a channel. Without a
	 * session it starts login; with an empty user or token it stops with a toast.
	 */
	private void submitPayment() {
		Credentials session = UserManager.getSession(this);
		if (session == null) {
			startLogin();
			StatsTracker.logEvent(this, "BuyActivity_Buy_Login");
			return;
		}
		final String user = session.getUser();
		final String token = session.getToken();
		if (TextUtils.isEmpty(user) || TextUtils.isEmpty(token)) {
			Toast.makeText(this, "未知错误，请尝试重新登录", Toast.LENGTH_SHORT).show();
			return;
		}
		// The balance-only purchase runs when the balance is ticked or nothing is owed, and either
		// the balance covers payableAmount or the quantity is 0. Otherwise the whole-number
		// balance is deducted and the rest goes to the channel.
		if (balanceRadio.isChecked() || payableAmount <= 0) {
			// 全部用余额支付
			if (payableAmount <= balance || quantity == 0) {
				StatsTracker.logEvent(this, "BuyActivity_Buy_Balance");
				final PayOrderTask task = new PayOrderTask(user, token, payCallback);
				task.execute();
				return;
			}
			balanceDeduction = (long) balance;
		}
		// With no channel selected there is no way to pay the remainder, so nothing happens.
		if (selectedChannel == null)
			return;

		// Example: payableAmount 10 with a ticked balance of 3.5 gives balanceDeduction 3 and 7
		// sent to the channel; with the balance unticked all 10 go to the channel. The original
		// price, the coupon ID (0 without one) and buyData.result go along.
		long price = payableAmount;
		if (balanceRadio.isChecked())
			price = payableAmount - balanceDeduction;

		int couponId = selectedCoupon != null ? selectedCoupon.id : 0;
		startPaymentWithCode(goodsId, price, this.price, null,
				selectedChannel.getType(), session, couponId, buyData.result);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// After a login that returns result code 4081, the balance is loaded again.
		if (requestCode == 3842
				&& resultCode == 4081) {
			loadBalance();
		}
		// The picker's reply replaces selectedCoupon; no data or a non-Coupon extra clears it, so
		// closing the picker without a choice removes the coupon.
		if (requestCode == 1048321) {
			Serializable coupon = null;
			if (data != null) {
				coupon = data
						.getSerializableExtra("couponlite");
			}
			if (coupon instanceof Coupon) {
				selectedCoupon = (Coupon) coupon;
			} else {
				selectedCoupon = null;
			}
			refreshCoupon();
		}
	}

	/**
	 * The orderId argument is not used; queryPayResult reads the orderId field instead.
	 */
	private void refreshOrderStatus(String orderId) {
		queryPayResult();

	}

	private void updatePayAmount() {
		// Like refreshOtherPrice, but keeps an existing channel choice and picks the first only
		// when none is selected; when the balance covers everything the selection is cleared, so
		// submitPayment finds no channel.
		long price = 0l;
		if (balanceRadio.isChecked()) {
			price = payableAmount - (long) balance;
		} else {
			price = payableAmount;
		}
		if (price > 0) {
			otherPriceText.setVisibility(View.VISIBLE);
			otherPriceText.setText(String.format("￥%s", price));
			if (selectedChannel == null) {
				selectPayMethod(0);
			}
		} else {
			otherPriceText.setVisibility(View.INVISIBLE);
			resetPayMethod();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatsTracker.trackPageStart(O);
		StatsTracker.startSession(this);
		StatsTracker.logEvent(this, "BuyActivity_Open");
		// Runs on every resume, so an order left in pay state 2 is queried again whenever the
		// screen comes back.
		checkPendingPay();

	}

	private void checkPendingPay() {
		int state = getPayState();
		switch (state) {
		case 2:
			queryPayResult();
			break;
		default:
			break;
		}
	}

	private void queryPayResult() {
		// Needs a session; a running confirm task is cancelled first, which dismisses its progress
		// dialog through onCancelled.
		Credentials session = UserManager.getSession(this);
		if (session == null) {
			return;
		}
		if (payConfirmTask != null) {
			payConfirmTask.cancel(true);
		}
		payConfirmTask = new PayConfirmTask(session, orderId);
		payConfirmTask.execute();
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatsTracker.trackPageEnd(O);
		StatsTracker.endSession(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void resetBalanceIfInsufficient() {
		// Unticks the balance when it is at least payableAmount, e.g. balance 12 and amount 7; a
		// smaller balance stays ticked so it can be combined with the channel.
		if (payableAmount <= balance) {
			balanceRadio.setChecked(false);
			updateBalanceText();
		}
	}

	private void updateBalanceText() {
		// Shows the part the balance covers, the smaller of payableAmount and the whole-number
		// balance: amount 7 with balance 12.9 shows ￥7, amount 20 shows ￥12. When unticked nothing
		// is shown.
		if (balanceRadio.isChecked()) {
			long value = Math.min(payableAmount, (long) balance);
			balancePriceText.setText(String.format("￥%s", value));
		} else {
			balancePriceText.setText("");
		}
	}

	@Override
	public void onClick(View v) {
		// Tapping the balance row toggles it; unticking it expands the channel list, since a
		// channel then pays the whole amount.
		if (v == balanceLayout) {
			boolean newState = !balanceRadio.isChecked();
			balanceRadio.setChecked(newState);
			updatePayAmount();
			if (!newState) {
				payMethodListView.setVisibility(View.VISIBLE);
				moreView.setVisibility(View.GONE);
				lineView.setVisibility(View.VISIBLE);
			}
			updateBalanceText();
		} else if (v == otherLayout) {
			// The other-payment row only expands the channel list.
			payMethodListView.setVisibility(View.VISIBLE);
			moreView.setVisibility(View.GONE);
			lineView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The left button confirms leaving and opens the goods page before finishing; the right button
	 * only closes the dialog.
	 */
	private void showQuitDialog() {
		final CustomDialog dialog = new CustomDialog(BuyActivity.this);
		dialog.setMessage(R.string.happy_buy_user_pay_quit_tips);
		dialog.setLeftButtonText(R.string.happy_buy_user_pay_quit_tips_yes);
		dialog.setRightButtonText(R.string.happy_buy_user_pay_quit_tips_no);
		dialog.setLeftListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DialogUtils.dismissDialog(dialog);
				openGoodsDetail();
				finish();
			}
		});
		dialog.setRightListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DialogUtils.dismissDialog(dialog);
			}
		});
		dialog.show();
	}

	/**
	 * Queries the order behind a progress dialog and routes by order.status: 0 and 1 go to
	 * BuyResultConfirmActivity, 2 to BuyResultActivity with the order's figures, and anything else
	 * shows a failure toast and stays. Each route that leaves the screen posts a PrefsHelper
	 * event.
	 */
	private class PayConfirmTask extends
			AsyncTask<Void, Void, OrderDetail> {
		ProgressDialog progressDialog = null;

		Credentials user;
		String orderId;

		public PayConfirmTask(Credentials user, String orderId) {
			this.user = user;
			this.orderId = orderId;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(BuyActivity.this);
			progressDialog
					.setMessage(getText(R.string.happy_buy_pay_result_confirming));
			DialogUtils.showDialog(BuyActivity.this, progressDialog);
		}

		@Override
		protected void onCancelled() {
			if (progressDialog != null) {
				DialogUtils.dismissDialog(progressDialog);
			}
			super.onCancelled();
		}

		@Override
		protected OrderDetail doInBackground( Void... params) {
			PayHelper helper = PayHelper.getInstance();
			return helper.fetchExtendInfo(user, orderId, awardHolder);
		}

		@Override
		protected void onPostExecute(OrderDetail order) {
			if (order != null) {
				Activity activity = BuyActivity.this;
				// If the activity is already closing, only the dialog is dismissed and no screen
				// is opened.
				if (isFinishing()) {
					if (progressDialog != null) {
						DialogUtils.dismissDialog(progressDialog);
					}
					return;
				}
				int status = order.status;
				if (status == 0) {
					Toast.makeText(BuyActivity.this, "支付确认中", Toast.LENGTH_LONG).show();
					Intent intent = new Intent(activity,
							BuyResultConfirmActivity.class);
					activity.startActivity(intent);
					activity.finish();
					EventBus.getDefault().post(new PrefsHelper());
				} else if (1 == status) {
					Toast.makeText(BuyActivity.this, "支付确认中", Toast.LENGTH_LONG).show();
					Intent intent = new Intent(activity,
							BuyResultConfirmActivity.class);
					activity.startActivity(intent);
					activity.finish();
					EventBus.getDefault().post(new PrefsHelper());
				} else if (2 == status) {
					Intent intent = new Intent(activity, BuyResultActivity.class);// 启动购买结果界面
					// The result screen receives the order's price, referCount and activityId
					// through the amount, goodsId and title fields of buyData.
					buyData.amount = order.price;
					buyData.goodsId = order.referCount;
					buyData.title = order.activityId;
					// Adds the order's quantity to the balance held before the payment. The int
					// cast drops the fraction: quantity 10 and balance 5.5 give 15.
					buyData.price = (int) (order.quantity + balance);
					if (awardHolder != null) {
						buyData.status = awardHolder.credit;
					}
					intent.putExtra("KEY_BUY_DATA", buyData);
					activity.startActivity(intent);
					// 更新登录信息
					UserManager.getInstance().refreshUserInfo(
							getApplicationContext());
					activity.finish();

					EventBus.getDefault().post(new PrefsHelper());

				} else if (4 == status) {
					Toast.makeText(BuyActivity.this, "支付失败", Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(BuyActivity.this, "支付失败", Toast.LENGTH_LONG).show();
				}
				// The dialog is dismissed after every non-null outcome, including the ones that
				// finished the activity.
				if(progressDialog  != null ){
					DialogUtils.dismissDialog(progressDialog);
				}
			} else if (progressDialog != null) {
				DialogUtils.dismissDialog(progressDialog);
			}
			super.onPostExecute(order);
		}

	}

	/**
	 * Fetches coupons usable for this goods and price. No session, or an empty user or token,
	 * skips the request and returns null, which is then handled like a failed query.
	 */
	private class CouponLoadTask extends
	AsyncTask<Void, Void, ApiResult> {

		/**
		 * Filled by getAvailableCoupons; onCouponsLoaded reads its totalCount and items after the
		 * call.
		 */
		private ApiService.PagedResult couponResult = new ApiService.PagedResult();
		int price;

		public CouponLoadTask(int price) {
			this.price = price;
		}

		protected ApiResult loadCoupons(
				Void... params) {
			ApiResult result = null;
			Credentials user = UserManager.getSession(BuyActivity.this);
			if (user != null) {
				String iccid = user.getUser();
				String secret = user.getToken();
				if (!TextUtils.isEmpty(iccid) && !TextUtils.isEmpty(secret)) {
					result = ApiService.getAvailableCoupons(iccid,
							secret, price, buildGoodsJson(), couponResult);
				}
				 }
			return result;
		}
		@Override
		protected void onPreExecute() {

		}

		@Override
		protected ApiResult doInBackground( Void... params) {
			return loadCoupons(params);
		}

		@Override
		protected void onPostExecute(ApiResult result) {
			onCouponsLoaded(result);
		}

		protected void onCouponsLoaded(ApiResult result) {
			super.onPostExecute(result);

			// On success the first returned coupon is applied automatically; an expired token goes
			// to handleInvalidToken, and any other failure shows the no-coupons text in gray.
			if (result != null && result.isSuccess()) {
				int totalCount = couponResult.totalCount;
				couponCount = totalCount;
				if (couponResult.items.size() > 0) {
					selectedCoupon = couponResult.items.get(0);
					refreshCoupon();
				} else {
					setPacketsText("无可用红包");
				}
			} else if (result != null && result.isTokenExpired()) {
				UserManager.handleInvalidToken(BuyActivity.this);
			} else {
				if (packetsText != null) {
					packetsText.setTextColor(getResources().getColor(
							R.color.text_gray_color));
				}
				setPacketsText("无可用红包");
			}
		}
	}

	/**
	 * Buys the goods from the balance behind a progress dialog, then opens the result screen.
	 */
	private class PayOrderTask extends
			AsyncTask<Void, Void, ApiResult> {

		private ProgressDialog progressDialog;
		private String userId;
		private String token;
		private PayListener payCallback;

		public PayOrderTask(String userId, String token, PayListener listener) {
			this.userId = userId;
			this.token = token;
			this.payCallback = listener;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(BuyActivity.this);
			progressDialog.setMessage(getText(R.string.happy_buy_progress_dlg_loading));
			DialogUtils.showDialog(BuyActivity.this, progressDialog);
		}

		@Override
		protected ApiResult doInBackground( Void... params) {
			return payInBackground(params);
		}

		@Override
		protected void onPostExecute(ApiResult result) {
			onPayResult(result);
		}

		protected ApiResult payInBackground(
				Void... params) {
			// Holds the selected coupon's ID, or 0 without one; the full price, not payableAmount,
			// is sent along with it.
			int couponDeduction = selectedCoupon != null ? selectedCoupon.id : 0;
			ApiResult result = PayHelper.getInstance().purchaseQuantity(price,
					goodsId, couponDeduction, userId, token, awardHolder,
					buyData.result);
			return result;
		}

		protected void onPayResult(ApiResult result) {
			// A forbidden redirect response shows the purchase-limit toast and keeps the user
			// here. Every other outcome, null or failed included, opens BuyResultActivity and
			// finishes; goodsId is the Integer in result.data on success and 0 otherwise.
			if (result != null && result.isForbiddenHttp() && result.isRedirect()) {
				Toast.makeText(BuyActivity.this, R.string.happy_buy_pay_error_limit, Toast.LENGTH_SHORT).show();
				if (progressDialog != null) {
					DialogUtils.dismissDialog(progressDialog);
				}
			} else {
				Intent intent = new Intent(BuyActivity.this, BuyResultActivity.class);
				buyData.amount = price;
				buyData.goodsId = result != null && result.isSuccess() ? ((Integer) result.data)
						.intValue() : 0;
				buyData.title = goodsId;
				// Truncated to an int, so a balance of 12.9 becomes 12.
				buyData.price = (int) balance; // 余额
				if (awardHolder != null) {
					buyData.status = awardHolder.credit;
				}
				intent.putExtra("KEY_BUY_DATA", buyData);
				startActivity(intent);
				// 更新登录信息
				UserManager.getInstance().refreshUserInfo(getApplicationContext());
				MessagePrefs.setLastBuy(BuyActivity.this, System.currentTimeMillis());
				finish();
				if (progressDialog != null) {
					DialogUtils.dismissDialog(progressDialog);
				}
			}
		}
	}

	/**
	 * Measures with an AT_MOST height of Integer.MAX_VALUE >> 2 so the list sizes itself to all
	 * its rows; the shift keeps the size clear of the two high bits MeasureSpec uses for the mode.
	 */
	public class WrapContentListView extends ListView {
		public WrapContentListView(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int expandSpec = MeasureSpec.makeMeasureSpec(
					Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
			super.onMeasure(widthMeasureSpec, expandSpec);
		}
	}

	private PayListener payCallback = new PayListener() {
	};

	/**
	 * Maps msg.what to a toast: 1 for too little stock left, 2 for goods missing or sold out,
	 * anything else a generic error.
	 */
	private Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1 :
					Toast.makeText(BuyActivity.this, "手慢，此商品余量已不足", Toast.LENGTH_SHORT).show();
					break;
				case 2 :
					Toast.makeText(BuyActivity.this, "此商品不存在或已售完", Toast.LENGTH_SHORT).show();
					break;
				default :
					Toast.makeText(BuyActivity.this, "未知错误", Toast.LENGTH_SHORT).show();
					break;
			}
		}

	};

	// 预处理购买的商品数据
	private String buildGoodsJson() {
		// Wraps the single goods ID in a JSON array string, e.g. ["g1"]; both the coupon picker
		// and the coupon query receive it.
		JSONArray array = new JSONArray();
		array.put(goodsId);
		return array.toString();
	}
}
