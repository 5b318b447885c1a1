/*
 * Shows one lottery item's detail page. The intent supplies a LotteryItem, and DetailLoadTask
 * fetches its detail Bundle off the main thread. On success the Bundle is stored in detailBundle,
 * bound to the ItemDetailView list header and used to rebuild the bottom bar, and ItemListTask
 * then loads page 1 of purchase records into the list. Buy, cart and free-buy actions all read
 * detailBundle, so they are inert or not offered until a load has succeeded. Pull-down, the empty
 * view, a returning activity result, a header countdown end and a share notification each restart
 * the detail load, while pull-up loads the next record page; onStop cancels unfinished loads and
 * onRestart resumes them.
 */
package com.bralazo.detail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.api.intent.BuyData;
import com.api.message.ReverseCollatorComparator;
import com.api.model.Credentials;
import com.api.model.LotteryItem;
import com.api.model.LotteryResult;
import com.api.model.RecordInfo;
import com.api.model.UserManager;
import com.api.net.ApiClient;
import com.bralazo.Main.CartActivity;
import com.bralazo.MainActivity;
import com.bralazo.activity.BuyActivity;
import com.bralazo.cart.CartDataManager;
import com.bralazo.share.SocialShareManager;
import com.bralazo.theme.ThemeManager;
import com.bralazo.user.LoginActivity;
import com.bralazo.user.UserCenterActivity;
import com.bralazo.util.AppPreferences;
import com.bralazo.util.DensityUtils;
import com.bralazo.util.EventReporter;
import com.bralazo.util.Logger;
import com.bralazo.util.NetworkUtils;
import com.bralazo.util.ShareHelper;
import com.bralazo.util.StatsTracker;
import com.bralazo.util.UiUtils;
import com.bralazo.util.ViewRectUtils;
import com.bralazo.util.WebUrls;
import com.bralazo.view.DetailHistoryItemView;
import com.bralazo.view.ExceptionView;
import com.bralazo.view.GuideTargetView;
import com.bralazo.view.ListFootView;
import com.bralazo.view.NextTermBtnView;
import com.millionaire.happybuy.R;
import com.pulltorefresh.PullToRefreshBase;
import com.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Also acts as the BarClickListener of the BuyToolBar that refreshBottomBar creates, so the bar's
 * buy, add-to-cart and cart clicks arrive here.
 */
public class LuckyItemDetailActivity extends Activity implements
		BuyToolBar.BarClickListener {

	private static final String TAG = LuckyItemDetailActivity.class
			.getSimpleName();
	private View titleBar;
	private PullToRefreshListView listView;
	private DetailAdapter adapter;
	/**
	 * Set from the intent; each successful detail load overwrites its id, and record pages are
	 * requested with that id.
	 */
	private LotteryItem detailItem = null;
	/**
	 * One-shot flags from the intent: after the next successful load DetailLoadTask opens the
	 * matching dialog, then clears both.
	 */
	private boolean showBuyDialog = false;
	private boolean showNewestDetail = false;
	private boolean showCartDialog = false;
	/**
	 * -1 means no order value was passed; any other value is sent along with the open and purchase
	 * events.
	 */
	private int fromOrder = -1;
	private boolean fromRegistDialog = false; // 从注册对话框跳入
	private boolean fromIphone = false;
	/**
	 * Set in onDestroy so a header countdown ending afterwards does not start a new load.
	 */
	private boolean destroyed = false;
	/**
	 * At most one task of each kind is kept; the start methods cancel the previous task before
	 * creating a new one.
	 */
	private DetailLoadTask detailTask = null;
	private ItemListTask listTask = null;
	// Loads that onStop cut off; onRestart starts them again.
	private DetailLoadTask stoppedDetailTask = null;
	private ItemListTask stoppedListTask = null;
	private BuyDialog buyDialog;
	private FrameLayout bottomFrame;
	/**
	 * Last page reported by the API; pull-up requests pageIndex + 1.
	 */
	private int pageIndex = 1;
	/**
	 * Total record count reported by the API, compared with the list size to decide whether the
	 * footer shows.
	 */
	private int totalCount;
	private ListFootView footView;
	private ItemDetailView headerView;
	/**
	 * Latest detail result: null until a load succeeds, and replaced by every finished
	 * DetailLoadTask, including with null when a load fails.
	 */
	private Bundle detailBundle;
	private ExceptionView emptyView;
	private LinearLayout goodsDetailLayout;

	// guide
	private ViewGroup rootView;
	private GuideTargetView guideTarget;
	private GuideTargetView computeTarget;
	private View guideProgressContainer;
	private View computeContainer;
	private View chooseGuideTips;
	private View guide1Top;
	private View guide1Bottom;
	private View guide2Top;
	private View guide2Bottom;
	private View nextButton;
	private View iknowButton;

	/**
	 * Passed into header binding; when the countdown ends the detail reloads with a null listener,
	 * so that reload binds its header without this callback.
	 */
	private ItemDetailView.CountdownListener guideListener = new ItemDetailView.CountdownListener() {
		@Override
		public void onCountdownEnd() {
			if (!destroyed) {
				startDetailTask(null);
			}
		}
	};

	/**
	 * Called by ApiClient while records are fetched; a page of 0 or below leaves pageIndex
	 * unchanged, while the total is always taken.
	 */
	private ApiClient.PageListener pageListener = new ApiClient.PageListener() {
		@Override
		public void onPageLoaded(int page, int pageSize, int total) {
			if (page > 0)
				pageIndex = page;
			totalCount = total;
		}
	};

	/**
	 * Shared by ItemListTask, dedupeItems and the item click handler; click ids index straight
	 * into it, so it must hold the same list, in the same order, that the adapter shows.
	 */
	private List<RecordInfo> items = new ArrayList<RecordInfo>();

	/**
	 * Registered on SocialShareManager when the share-to-buy-again button is clicked, and removed
	 * in onDestroy; only the Integer value 2 starts a fresh detail load.
	 */
	private Observer cartObserver = new Observer() {

		@Override
		public void update(Observable observable, Object data) {
			if (data instanceof Integer) {
				if ((Integer) data == 2) {
					startDetailTask(guideListener);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lucky_item_detail_activity);
		Logger.debug("LuckyItemDetailActivity", "onCreate LuckyItemDetailActivity......");
		// parseIntent may call finish when there is no item, but the setup below still runs.
		// initListView must come before initHeader because the header is added to listView, and
		// the empty view must exist before the load because DetailLoadTask.onPreExecute shows
		// loading on it.
		parseIntent(getIntent());
		initTitleBar();
		initListView();
		initHeader();
		initEmptyView();
		initGuide();
		initComputeGuide();
		startDetailTask(guideListener);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Re-reads the flags; a new item replaces detailItem, while an intent without one keeps
		// the previous item, and the page reloads either way.
		parseIntent(intent);
		startDetailTask(guideListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatsTracker.trackPageStart(TAG);
		StatsTracker.startSession(this);
		EventReporter.reportDetailOpen(this);
	}

	/**
	 * Every flag is re-read, so an extra that is not present resets it to its default. Coming from
	 * the registration dialog forces the buy dialog on. An absent or wrongly typed item keeps the
	 * earlier detailItem; if there is still none, the activity finishes.
	 */
	private void parseIntent(Intent intent) {
		if (intent != null) {
			showBuyDialog = intent.getBooleanExtra(
					"LuckyItemDetailActivity.KEY_SHOW_BUY_DLG", false);
			showCartDialog = intent.getBooleanExtra(
					"LuckyItemDetailActivity.KEY_SHOW_CART_DLG", false);
			showNewestDetail = intent.getBooleanExtra(
					"LuckyItemDetailActivity.KEY_SHOW_NEWEST_DETAIL", false);
			fromOrder = intent.getIntExtra(
					"LuckyItemDetailActivity.KEY_FROM_ORDER", -1);
			fromRegistDialog = intent.getBooleanExtra(
					"LuckyItemDetailActivity.KEY_FROM_REGIST_DIALOG", false);
			fromIphone = intent.getBooleanExtra(
					"LuckyItemDetailActivity.KEY_FROM_IPhONE", false);
			if (fromRegistDialog) {
				showBuyDialog = true;
			}

			try {
				LotteryItem item = (LotteryItem) intent
						.getSerializableExtra("LuckyItemDetailActivity.KEY_DATA");
				if (item != null) {
					detailItem = item;
				}
			} catch (ClassCastException e) {
				e.printStackTrace();
			}

			if (fromOrder != -1) {
				EventReporter.reportDetailFromOrder(this,
						String.valueOf(fromOrder));
			}
			if (detailItem == null) {
				finish();
			}
		} else {
			finish();
		}
	}

	private void initTitleBar() {
		titleBar = findViewById(R.id.titlebar);
		titleBar.findViewById(R.id.back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});

		titleBar.setBackgroundColor(ThemeManager.getInstance().getTheme()
				.getTitleBarBgColor());

		ImageView shareImage = (ImageView) titleBar
				.findViewById(R.id.share_image);
		ImageView homeImage = (ImageView) titleBar
				.findViewById(R.id.home_image);

		shareImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ShareHelper.showShareDialog(LuckyItemDetailActivity.this);

			}
		});

		// Opens MainActivity on top without finishing this page.
		homeImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LuckyItemDetailActivity.this,
						MainActivity.class);
				startActivity(intent);
				EventReporter.reportHomeIconClick(LuckyItemDetailActivity.this);
			}
		});
	}

	private void initListView() {
		adapter = new DetailAdapter(this);
		listView = (PullToRefreshListView) findViewById(R.id.list_view);
		// Pull-down reloads the whole detail, which then reloads records from page 1; pull-up
		// needs an item id, otherwise it only ends the refresh animation.
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				startDetailTask(guideListener);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				if (detailItem == null) { // 没有id无法加载购买记录
					refreshView.onRefreshComplete();
				} else {
					startItemList(pageIndex + 1, detailItem.id);
				}
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				if (view instanceof ListFootView) {
					return;
				}
				// Behind the header wrapper the header row reports id -1, while data rows report
				// their DetailAdapter position, so id can index items directly.
				if (items != null && id >= 0 && id < items.size()) {
					RecordInfo info = items.get((int) id);
					Intent intent = new Intent(LuckyItemDetailActivity.this,
							UserCenterActivity.class);
					intent.putExtra("UserCenterActivity.KEY_USER_NAME",
							info.nickName);
					intent.putExtra("UserCenterActivity.KEY_USER_AVATAR",
							info.avatar);
					intent.putExtra("UserCenterActivity.KEY_USER_ID", info.uid);
					startActivity(intent);
				}
			}
		});
		// The footer starts hidden; ItemListTask shows it once every record has been loaded.
		footView = new ListFootView(this);
		footView.hide();
		listView.getRefreshableView().addFooterView(footView);
	}

	/**
	 * Rebuilds the header on every successful load: the previous one is unregistered from
	 * UserManager, has its messages cleared and is removed before a new one is made. Both header
	 * actions lead to onBuyClick, which chooses between the dialog and login itself.
	 */
	private void initHeader() {
		if (headerView != null && listView != null) {
			UserManager.getInstance().deleteObserver(headerView);
			headerView.clearMessages();
			listView.getRefreshableView().removeHeaderView(headerView);
			headerView = null;
		}
		headerView = new ItemDetailView(this);
		headerView
				.setOnActionListener(new ItemDetailView.DetailActionListener() {
					@Override
					public void onBuy() {
						onBuyClick();
					}

					@Override
					public void onLogin() {
						onBuyClick();
					}
				});
		// The adapter is detached before adding the header because ListView on older Android
		// versions rejects addHeaderView once an adapter is set; it is then attached again.
		listView.setAdapter(null);
		listView.getRefreshableView().addHeaderView(headerView);
		listView.setAdapter(adapter);
		UserManager.getInstance().addObserver(headerView);
	}

	private void initEmptyView() {
		// The page starts in the empty/loading state with the goods layout hidden until a load
		// succeeds; both the reload and empty clicks restart the detail load.
		goodsDetailLayout = (LinearLayout) findViewById(R.id.goods_detail_layout);
		goodsDetailLayout.setVisibility(View.GONE);
		emptyView = (ExceptionView) findViewById(R.id.emptyView);
		emptyView.setVisibility(View.VISIBLE);
		emptyView
				.setViewInitialize(new ExceptionView.ViewInitialize() {

					@Override
					public void setEmptyView() {
						emptyView.setMessage(R.string.happy_buy_goods_detail_empty);
						emptyView.setButtonText(R.string.happy_buy_reload_quickly);
						emptyView.setImageView(R.drawable.my_activitys_empty_icon);
					}

					@Override
					public void onReloadClick() {
						startDetailTask(guideListener);
					}

					@Override
					public void onEmptyClick() {
						startDetailTask(guideListener);
					}
				});
	}

	/**
	 * Does nothing until detailBundle exists. A logged-in user gets the direct-buy dialog;
	 * otherwise LoginActivity opens with request code 111, and onActivityResult reloads the detail
	 * when it returns.
	 */
	private void onBuyClick() {
		StatsTracker.logEvent(this, "Detail_Click_Buy");
		if (detailBundle != null) {
			Credentials credentials = UserManager
					.getSession(LuckyItemDetailActivity.this);
			if (credentials != null) { // 已经登录
				showBuyDialog();
				StatsTracker.logEvent(this, "Detail_Click_Buy_Show_Dlg");
			} else { // 还没登录，先登录
				StatsTracker.logEvent(this, "Detail_Click_Buy_Open_Login");
				EventReporter.reportLoginDetailBuy(this);
				Intent intent = new Intent(this, LoginActivity.class);
				startActivityForResult(intent, 111);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Runs for every result regardless of request or result code, reloading the detail after a
		// 10 ms post so a changed session appears in the header and bar.
		UiUtils.postDelayed(new Runnable() {
			@Override
			public void run() {
				startDetailTask(guideListener);
			}
		}, 10L);
	}

	private void showBuyDialog() {
		showPurchaseDialog(1);
	}

	private void showCartDialog() {
		showPurchaseDialog(2);
	}

	/**
	 * purchaseType 1 comes from showBuyDialog and 2 from showCartDialog. A positive buy_limit
	 * already reached shows a toast instead of the dialog. The dialog is created once and reused,
	 * so its confirm listener re-reads detailBundle on each confirm rather than relying on the
	 * values read here.
	 */
	private void showPurchaseDialog(int purchaseType) {
		int price = detailBundle.getInt("price");
		final int unit = detailBundle.getInt("unit");
		final int targetAmount = detailBundle
				.getInt("target_amount");
		final int currentAmount = detailBundle
				.getInt("current_amount");
		final int buyLimit = detailBundle.getInt("buy_limit");
		int myNumberCount = detailBundle.getInt("myNumberCount");
		if (buyLimit > 0 && myNumberCount >= buyLimit) {
			Toast.makeText(this, "超过限购人次", Toast.LENGTH_SHORT).show();
		} else {
			if (buyDialog == null) {
				buyDialog = new BuyDialog(LuckyItemDetailActivity.this, 2);
				buyDialog
						.setConfirmListener(new BuyDialog.ConfirmListener() {
							@Override
							public void onConfirm(int type, int count) {
								Context context = LuckyItemDetailActivity.this;
								int unit = detailBundle.getInt("unit");
								int targetAmount = detailBundle
										.getInt("target_amount");
								int currentAmount = detailBundle
										.getInt("current_amount");
								int price = detailBundle.getInt("price");
								StatsTracker.logEvent(context,
										"Detail_Dlg_Click_Buy");
								if (fromRegistDialog) {
									StatsTracker.logEvent(context,
											"newuser_productdetail_confirm");
								}
								// The requested count is clamped to what remains, raised to at
								// least one unit and rounded up to a whole multiple of unit.
								// Example: unit 10, target 100, current 75, count 13 gives actual
								// 13 (under 25 remaining), 13 / 10 = 1 remainder 3, so total = 2 *
								// 10 = 20; count 0 gives actual 10 and total 10.
								long total = 0;
								long actual = unit;
								long quantity = count;
								if (quantity > 0) {
									actual = quantity;
								}
								if (actual > (targetAmount - currentAmount)) {
									// 最多只能购买剩余金额
									actual = targetAmount - currentAmount;
								}
								if (actual < unit) {
									// 最少也要购买一个单位
									actual = unit;
								}
								total = actual / unit;
								if (actual % unit > 0) {
									total = (total + 1) * unit;
								} else {
									total *= unit;
								}

								// Type 1 hands a BuyData to BuyActivity and finishes this page;
								// any other type sets the cart quantity for this id to total and
								// keeps the page open.
								if (type == 1) {
									Intent intent = new Intent(
											LuckyItemDetailActivity.this,
											BuyActivity.class);
									BuyData data = new BuyData();
									data.amount = total;
									data.count = price;
									data.title = detailBundle
											.getString("id");
									data.desc = detailBundle
											.getString("name");
									data.type = detailBundle.getInt("term");
									data.channel = detailBundle.getInt("gid");
									intent.putExtra("KEY_BUY_DATA", data);
									intent.putExtra("KEY_FROM",
											fromRegistDialog);
									intent.putExtra("KEY_FROM_IPHONE",
											fromIphone);
									startActivity(intent);
									buyDialog.dismiss();
									LuckyItemDetailActivity.this.finish();
									EventReporter
											.reportDetailCartFromOrder(
													context,
													String.valueOf(fromOrder));
								} else { // 购物车
									CartDataManager manager = CartDataManager
											.getInstance();
									manager.changeQuantity(
											context,
											detailBundle.getString("id"),
											total,
											new CartDataManager.ToastCallback(
													context,
													detailBundle.getString("id")));
									EventReporter.reportAddToCartValueDistribution(context,
											unit, price,total);
									buyDialog.dismiss();
								}
								if (fromOrder != -1) {
									EventReporter.reportDetailBuyFromOrder(
											context, String.valueOf(fromOrder));
								}
							}
						});
			}
			// The last argument is the per-user allowance: with buy_limit 0 it is the remaining
			// amount (e.g. 100 - 75 = 25), otherwise buy_limit minus myNumberCount (e.g. 5 - 2 =
			// 3).
			buyDialog
					.setBuyParams(
							targetAmount,
							currentAmount,
							unit,
							price,
							buyLimit == 0 ? targetAmount - currentAmount
									: buyLimit - myNumberCount);
			buyDialog.setPurchaseType(purchaseType);
			if (!buyDialog.isShowing()) {
				buyDialog.show();
			}
			// Visits from the registration dialog preset the dialog count to 6.
			if (fromRegistDialog) {
				buyDialog.applyCount(6);
			}
		}
	}

	/**
	 * Replaces the bottom frame's content from detailBundle after each successful load. Status 1
	 * with a positive price gets a BuyToolBar; status 1 with price 0 gets one themed Button whose
	 * text, enabled state and action depend on active_code, myNumberCount and buy_limit. Any other
	 * status gets a fixed-label button when latest_id is empty, or else a NextTermBtnView bound to
	 * the current and latest terms.
	 */
	private void refreshBottomBar() {
		if (bottomFrame == null) {
			bottomFrame = (FrameLayout) findViewById(R.id.bottom_frame);
		}
		bottomFrame.removeAllViews();

		int status = detailBundle.getInt("status");
		int price = detailBundle.getInt("price");
		int buyLimit = detailBundle.getInt("buy_limit");
		if (1 == status) {
			if (price > 0) {
				BuyToolBar bar = new BuyToolBar(this);
				FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
				bottomFrame.addView(bar, layout);
				bar.setBarClickListener(this);
			} else {
				int myNumberCount = detailBundle
						.getInt("myNumberCount");
				int activeCode = detailBundle
						.getInt("active_code");
				// 0元购
				Button button = new Button(LuckyItemDetailActivity.this);
				button.setTextColor(ThemeManager.getInstance().getTheme()
						.getThemeTextColor());
				UiUtils.setBackgroundCompat(button, ThemeManager
						.getInstance().getTheme().createButtonStateDrawable());
				button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
						.getDimension(R.dimen.normal_content_size_level_5));
				// With isFlagB set: 0 purchases allows buying, exactly 1 with limit 1 offers
				// share-to-buy-again, exactly 1 with a limit above 1 allows buying again, and any
				// other count disables the button. Without the flag, the button stays enabled
				// while myNumberCount is below buy_limit.
				if (LotteryResult.isFlagB(activeCode)) {
					if (myNumberCount == 0) { // 未参与，显示免费1次购买
						button.setEnabled(true);
						button.setText(R.string.happy_buy_shop_detail_free_buy);
						button.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								onBuyClick();
							}
						});
					} else if (myNumberCount == 1 && buyLimit == 1) { // 参与1次，可以在晒图之后再参与
						button.setEnabled(true);
						button.setText(R.string.happy_buy_shop_detail_share_to_buy_again);
						button.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								int term = detailBundle
										.getInt("term");
								int gid = detailBundle
										.getInt("gid");
								ShareHelper
										.shareWithOptions(
												LuckyItemDetailActivity.this,
												detailBundle
														.getString("name"),
												null,
												detailBundle
														.getString("cover"),
												true,
												SocialShareManager
														.buildShareUrl(
																String.valueOf(gid),
																String.valueOf(term)),
												"detail_zero");
								// After sharing, cartObserver waits for the share manager to send
								// value 2, then reloads the detail so this bar is rebuilt from
								// fresh data.
								SocialShareManager.getInstance().addObserver(cartObserver);
							}
						});
					} else if (myNumberCount == 1 && buyLimit > 1) {
						button.setEnabled(true);
						button.setText(R.string.happy_buy_shop_detail_buy_again);
						button.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								onBuyClick();
							}
						});
					} else {
						button.setEnabled(false);
						button.setText(R.string.happy_buy_shop_detail_buy_yet_for_reveal);
					}
				} else {
					if (myNumberCount >= buyLimit) {
						button.setEnabled(false);
						button.setText(R.string.happy_buy_shop_detail_buy_yet);
					} else {
						button.setEnabled(true);
						button.setText(R.string.happy_buy_shop_detail_free_buy);
						button.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								onBuyClick();
							}
						});
					}
				}
				bottomFrame.addView(button);
			}
		} else {
			int currentTerm = detailBundle.getInt("term");
			int latestTerm = detailBundle.getInt("latest_term");
			String nextId = detailBundle.getString("latest_id");
			if (TextUtils.isEmpty(nextId)) {
				Button button = new Button(LuckyItemDetailActivity.this);
				button.setTextColor(getResources().getColor(
						R.color.global_background_color));
				UiUtils.setBackgroundCompat(button,
						getResources().getDrawable(
								R.drawable.red_gray_state));
				button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
						.getDimension(R.dimen.normal_content_size_level_5));
				// This button is enabled but gets no click listener.
				button.setText(R.string.happy_buy_shop_detail_wait_for_next_term);
				button.setEnabled(true);
				bottomFrame.addView(button);
			} else {
				NextTermBtnView nextBtnView = new NextTermBtnView(this);
				bottomFrame.addView(nextBtnView);
				nextBtnView.bindData(currentTerm, latestTerm, nextId, price);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatsTracker.endSession(this);
		StatsTracker.trackPageEnd(TAG);
	}

	/**
	 * Remembers each task that had not reached FINISHED before cancelling it, so onRestart can
	 * start an equivalent one; a task that finished before the stop leaves nothing to resume.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		stoppedDetailTask = detailTask != null
				&& detailTask.getStatus() != AsyncTask.Status.FINISHED ? detailTask : null;
		stoppedListTask = listTask != null
				&& listTask.getStatus() != AsyncTask.Status.FINISHED ? listTask : null;
		cancelListTask();
		cancelDetailTask();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// A restarted detail load also reloads the list from page 1.
		if (stoppedDetailTask != null) {
			// A saved list task is replayed only when no detail task was saved, reusing its page
			// and keyword.
			startDetailTask(stoppedDetailTask.listener);
		} else if (stoppedListTask != null) {
			startItemList(stoppedListTask.page, stoppedListTask.keyword);
		}
		stoppedDetailTask = null;
		stoppedListTask = null;
	}

	@Override
	protected void onDestroy() {
		destroyed = true;
		UserManager.getInstance().deleteObserver(headerView);
		SocialShareManager.getInstance().deleteObserver(cartObserver);
		if (headerView != null)
			headerView.clearMessages();
		super.onDestroy();
		Logger.debug("LuckyItemDetailActivity", "onDestroy LuckyItemDetailActivity......");
	}

	private void startDetailTask(ItemDetailView.CountdownListener listener) {
		// Cancelling with interrupt means AsyncTask skips onPostExecute for the old task, so only
		// the newest load can update the page.
		cancelDetailTask();
		detailTask = new DetailLoadTask(listener);
		detailTask.execute();
	}

	private void cancelDetailTask() {
		if (detailTask != null) {
			detailTask.cancel(true);
			detailTask = null;
		}
	}

	/**
	 * Same cancel-then-start pattern as the detail load; page and id are kept on the task so
	 * onRestart can replay it.
	 */
	private void startItemList(int page, String id) {
		cancelListTask();
		listTask = new ItemListTask(id);
		listTask.setPage(page);
		listTask.setListener(pageListener);
		listTask.execute();
	}

	private void cancelListTask() {
		if (listTask != null) {
			listTask.cancel(true);
			listTask = null;
		}
	}

	/**
	 * Keeps a reference to the list it is given and sorts that list in place with
	 * ReverseCollatorComparator, so the activity's items shares the row order.
	 */
	private static class DetailAdapter extends BaseAdapter {

		private Context context;

		List<RecordInfo> items;

		public DetailAdapter(Context context) {
			this.context = context;
		}

		public void setItems(List<RecordInfo> items) {
			Collections.sort(items, new ReverseCollatorComparator());
			this.items = items;
		}

		@Override
		public int getCount() {
			return items == null ? 0 : items.size();
		}

		@Override
		public Object getItem(int position) {
			return items == null || position >= items.size() ? null : items
					.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, which the item click handler uses to index items.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = new DetailHistoryItemView(context);
				// The view is tagged with itself, so the tag is always the DetailHistoryItemView
				// to bind.
				convertView.setTag(convertView);
			}
			RecordInfo item = (RecordInfo) getItem(position);
			DetailHistoryItemView itemView = (DetailHistoryItemView) convertView.getTag();
			itemView.bindData(item);
			return convertView;
		}

	}

	/**
	 * Keeps its countdown listener so onRestart can start an equivalent task after a stop.
	 */
	private class DetailLoadTask extends AsyncTask<Integer, Void, Bundle> {

		private ItemDetailView.CountdownListener listener;

		public DetailLoadTask(ItemDetailView.CountdownListener listener) {
			this.listener = listener;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			emptyView.showLoading();
		}

		@Override
		protected Bundle doInBackground(Integer... params) {
			String userId = "";
			String session = "";
			Credentials credentials = UserManager
					.getSession(LuckyItemDetailActivity.this);
			if (credentials != null) {
				userId = credentials.getUser();
				session = credentials.getToken();
			}
			Bundle bundle = null;
			// detailItem is read once into a local, so the checks and calls below use one
			// reference.
			LotteryItem temp = detailItem;
			if (temp != null) {
				if (showNewestDetail) {
					bundle = ApiClient.getInstance().fetchBundleById(temp.gid,
							userId, session);
				} else {
					if (!TextUtils.isEmpty(temp.id)) {
						bundle = ApiClient.getInstance().fetchBundleByPath(
								temp.id, userId, session);
					} else if (temp.gid == 0 || temp.term == 0) {
						// Nothing to do
					} else {
						bundle = ApiClient.getInstance().fetchBundleByIdAndTerm(
								temp.gid, temp.term, userId, session);
					}
				}
				// For priced items, show_special_board is forced to 0 in the result.
				if (null != bundle && bundle.getInt("price") > 0) {
					bundle.getString("id");
					bundle.putInt("show_special_board", 0);
				}
			}
			return bundle;
		}

		@Override
		protected void onPostExecute(Bundle result) {
			super.onPostExecute(result);
			detailBundle = result;
			try {
				if (result != null) {
					detailItem.id = result.getString("id");
					goodsDetailLayout.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
					initHeader();
					headerView.bind(result, listener);
					refreshBottomBar();
					startItemList(1, detailItem.id);

					int price = result.getInt("price");
					int myNumberCount = result
							.getInt("myNumberCount");
					if (showBuyDialog) {
						// The automatic buy dialog is skipped only for a free item (price 0) that
						// the user has already joined.
						if (price != 0 || myNumberCount <= 0) {
							// 在获取到结果之后再弹出
							showBuyDialog();
						}

					} else if (showCartDialog) {
						showCartDialog();
					}

					int unit = detailBundle.getInt("unit");
					EventReporter.reportGoodsDetailShow(LuckyItemDetailActivity.this,unit,price);
					// One second later, detailBundle as it is then is read: status 1 gets the
					// progress guide, status 4 the compute guide, and any other status neither.
					UiUtils.postDelayed(new Runnable() {
						@Override
						public void run() {
							int status = detailBundle
									.getInt("status");
							if (status == 1) {
								showProgressGuide();
							} else if (status == 4) {
								showComputeGuide();
							}
						}
					}, 1000L);
				} else {
					emptyView.showException();
					if (listView != null) {
						listView.onRefreshComplete();
					}
				}
			} catch (IllegalArgumentException e) {
				Logger.error("LuckyItemDetailActivity", e.toString());
			}
			showBuyDialog = false;
			showCartDialog = false;
		}
	}

	/**
	 * keyword is the item id passed to fetchRecordInfos together with page and pageListener, which
	 * updates pageIndex and totalCount during the fetch.
	 */
	private class ItemListTask extends AsyncTask<Integer, Void, List<RecordInfo>> {

		private int page = 0;

		private ApiClient.PageListener listener;

		private String keyword;

		public ItemListTask(String keyword) {
			this.keyword = keyword;
		}

		public void setPage(int page) {
			this.page = page;
		}

		public void setListener(ApiClient.PageListener listener) {
			this.listener = listener;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected List<RecordInfo> doInBackground(Integer... params) {
			Credentials credentials = UserManager
					.getSession(LuckyItemDetailActivity.this);
			return ApiClient.getInstance().fetchRecordInfos(credentials, keyword,
					page, listener);
		}

		@Override
		protected void onPostExecute(List<RecordInfo> list) {
			// Page 1 or lower replaces the list, and a null or empty result becomes a single blank
			// RecordInfo row while the header's no-buyer view is shown. Later pages append to
			// items, and a null later page adds nothing.
			if (page <= 1) {
				items = list;
				if (list == null || list.isEmpty()) {
					if (list == null) {
						list = new ArrayList<RecordInfo>();
						items = list;
					}
					list.add(new RecordInfo());
					adapter.setItems(list);
					adapter.notifyDataSetChanged();
					headerView.setNoBuyUserVisible(true);
				} else {
					headerView.setNoBuyUserVisible(false);
				}
			} else if (list != null) {
				items.addAll(list);
			}
			// After this, items is a new list, which the adapter takes below.
			dedupeItems();
			// When offline with the empty view hidden, a network error is shown and the footer is
			// left as it was. Otherwise the footer shows only when the deduplicated count equals a
			// non-zero total, e.g. 40 of 40, and hides at 20 of 40.
			if (!NetworkUtils.isNetworkConnected(LuckyItemDetailActivity.this)
					&& emptyView.getVisibility() != View.VISIBLE) {
				NetworkUtils.showNetworkError(LuckyItemDetailActivity.this);

			} else if (items.size() == totalCount && totalCount != 0) {
				footView.show();
			} else {
				footView.hide();
			}

			if (adapter != null) {
				adapter.setItems(items);
				adapter.notifyDataSetChanged();
			}
			if (listView != null) {
				listView.onRefreshComplete();
			}
			super.onPostExecute(list);
		}
	}

	/**
	 * Keeps the first of each group that sameRecord matches, in the original order, by comparing
	 * each item with every kept one, so cost grows with the square of the list size; a null or
	 * empty list is left unchanged.
	 */
	private void dedupeItems() {
		if (items == null || items.isEmpty()) {
			return;
		}
		List<RecordInfo> result = new ArrayList<RecordInfo>();
		for (RecordInfo item : items) {
			boolean existed = false;
			for (RecordInfo temp : result) {
				if (RecordInfo.sameRecord(item, temp)) {
					existed = true;
					break;
				}
			}
			if (!existed) {
				result.add(item);
			}
		}
		items = result;
	}

	@Override
	public void onBuyClicked() {
		if (fromIphone) {
			EventReporter.reportNewuserBuyNow(this);
		}
		if (chooseGuideTips != null) {
			chooseGuideTips.setVisibility(View.GONE);
		}
		onBuyClick();
	}

	@Override
	public void onCartAddClicked() {
		if (fromIphone) {
			EventReporter.reportNewuserProductDetailCart(this);
		}
		StatsTracker.logEvent(this, "Detail_Click_Cart_Add");
		if (detailBundle != null) {
			String id = detailBundle.getString("id");
			int unit = detailBundle.getInt("unit");
			int result = CartDataManager.getStockStatus(
					CartDataManager.getInstance().getCartItems(), id, unit);
			if (result == 0) {
				showCartDialog();
				StatsTracker.logEvent(this, "Detail_Click_Cart_Show_Dlg");
			} else if (result == 2) {
				Toast.makeText(this, R.string.happy_buy_cart_full_message,
						Toast.LENGTH_SHORT).show();
			} else if (result == 1) {
				Toast.makeText(this, R.string.happy_buy_no_enough_goods_message,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onCartButtonClicked() {
		Intent intent = new Intent(LuckyItemDetailActivity.this, CartActivity.class);
		startActivity(intent);
		EventReporter.reportDetailClickList(LuckyItemDetailActivity.this);
	}

	private void showChooseGuide() {
		// The preference works as a pending flag: when it is true it is cleared and the tip shown,
		// so the tip appears at most once until it is set again.
		boolean newGuideShowed = AppPreferences.getChooseGuideViewState(this);
		if (newGuideShowed) {
			AppPreferences.setChooseGuideViewState(this, false);
			chooseGuideTips = findViewById(R.id.choose_guide_tips);
			chooseGuideTips.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The progress guide has two steps: the step-1 views show first, next swaps them for step 2,
	 * and iknow closes the overlay and moves on to the choose guide. The container starts
	 * INVISIBLE, not GONE, so it keeps its layout for later measuring.
	 */
	private void initGuide() {
		guideProgressContainer = findViewById(R.id.guide_progress_container);
		guideTarget = (GuideTargetView) guideProgressContainer
				.findViewById(R.id.target_container);
		guide1Top = findViewById(R.id.guide_1_top);
		guide1Bottom = findViewById(R.id.guide_1_bottom);
		guide2Top = findViewById(R.id.guide_2_top);
		guide2Top.setVisibility(View.GONE);
		guide2Bottom = findViewById(R.id.guide_2_bottom);
		guide2Bottom.setVisibility(View.GONE);
		rootView = (ViewGroup) findViewById(R.id.activity_root);
		guideProgressContainer.setVisibility(View.INVISIBLE);

		iknowButton = findViewById(R.id.iknow);
		iknowButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				guideProgressContainer.setVisibility(View.GONE);
				showChooseGuide();
			}
		});
		nextButton = findViewById(R.id.next);
		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				guide1Top.setVisibility(View.GONE);
				guide1Bottom.setVisibility(View.GONE);
				guide2Top.setVisibility(View.VISIBLE);
				guide2Bottom.setVisibility(View.VISIBLE);
			}
		});
	}

	private void showProgressGuide() {
		// Shown at most once, tracked by a preference, and only when the header's guide target
		// view is visible.
		if (AppPreferences.isProgressGuideShown(this)) {
			return;
		}
		final View guideView = headerView.findViewById(R.id.guide_target_view);
		if (guideView.getVisibility() != View.VISIBLE) {
			return;
		}
		((ListView) listView.getRefreshableView()).scrollTo(0, getResources()
				.getDimensionPixelOffset(R.dimen.guide_progress_list_scroll_y));
		// Measuring is posted so it runs after the scroll is applied. The target is the guide
		// view's rectangle relative to rootView, made 20 px taller and inset 16 dp on each side,
		// and both step tops get that height as bottom padding so their content sits above it. The
		// preference is set only once the guide has shown.
		UiUtils.post(new Runnable() {

			@Override
			public void run() {
				Rect rect = ViewRectUtils
						.getRelativeRect(rootView, guideView);
				int margin = DensityUtils.dpToPx(16);
				ViewGroup.LayoutParams params = guideTarget.getLayoutParams();
				params.height = guideView.getHeight() + 20;
				guideTarget.setLayoutParams(params);
				guide1Top.setPadding(0, 0, 0, params.height);
				guide2Top.setPadding(0, 0, 0, params.height);
				Rect newRect = new Rect(rect.left + margin, rect.top, rect.right
						- margin, rect.bottom);
				guideTarget.updateTargetViewRelativeRect(rootView, newRect);
				guideProgressContainer.setVisibility(View.VISIBLE);
				AppPreferences.setProgressGuideShown(
						LuckyItemDetailActivity.this, true);
			}
		});
	}

	/**
	 * Tapping anywhere on the overlay hides it; tapping the target opens calculateUrl formatted
	 * with the current id and then hides it. The overlay is made visible only after a successful
	 * load, so detailBundle is set by the time the target can be tapped.
	 */
	private void initComputeGuide() {
		computeContainer = findViewById(R.id.guide_compute_container);
		computeTarget = (GuideTargetView) computeContainer
				.findViewById(R.id.target_container);
		computeContainer.setVisibility(View.INVISIBLE);
		computeContainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				computeContainer.setVisibility(View.GONE);
			}
		});
		computeTarget.setOnTargetClickListener(new GuideTargetView.OnTargetClickListener() {

			@Override
			public void onTargetClick() {
				String url = String
						.format(WebUrls.calculateUrl,
								detailBundle
										.getString("id"));
				WebUrls.openUrl(LuckyItemDetailActivity.this, url);
				computeContainer.setVisibility(View.GONE);
			}
		});
	}

	private void showComputeGuide() {
		// Follows the progress-guide pattern, but the target uses the result view's rectangle
		// unchanged and no padding is adjusted.
		if (AppPreferences.isComputeGuideShown(this)) {
			return;
		}
		final View resultView = headerView.findViewById(R.id.result_layout);
		if (resultView.getVisibility() != View.VISIBLE) {
			return;
		}
		((ListView) listView.getRefreshableView()).scrollTo(0, getResources()
				.getDimensionPixelOffset(R.dimen.guide_compute_list_scroll_y));
		UiUtils.post(new Runnable() {

			@Override
			public void run() {
				Rect rect = ViewRectUtils
						.getRelativeRect(rootView, resultView);
				computeTarget.updateTargetViewRelativeRect(rootView, rect);
				computeContainer.setVisibility(View.VISIBLE);
				AppPreferences.setComputeGuideShown(
						LuckyItemDetailActivity.this, true);
			}
		});
	}

}
