/*
 * Shows the signed-in user's win records in one pull-to-refresh list, with a tab for each record
 * kind: lucky wins always, plus auction and bidding tabs when the AppPreferences flags enable
 * them. Switching tabs swaps the list's adapter and reloads from page 0. Lucky pages come from a
 * background task, while auction and bidding pages arrive through this activity's two API
 * callbacks. Each source keeps its own page counter so that pull-up can ask for the next page.
 * Lucky records are also indexed by order id in winMap, which the row status buttons use to claim
 * a prize, confirm receipt or show a prize, after which the row's status is patched in place.
 */
package com.bralazo.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.api.auction.AuctionApi;
import com.api.bidding.BiddingApi;
import com.api.model.Credentials;
import com.api.model.LotteryItem;
import com.api.model.LotteryResult;
import com.api.model.UserManager;
import com.api.model.detail.Order;
import com.api.net.ApiClient;
import com.api.net.ApiService;
import com.bralazo.Auction.history.AuctionWinHistoryAdapter;
import com.bralazo.Auction.model.AuctionItem;
import com.bralazo.Bidding.model.BiddingRecord;
import com.bralazo.MainActivity;
import com.bralazo.activity.ShowPrizeActivity;
import com.bralazo.theme.ThemeManager;
import com.bralazo.detail.LuckyItemDetailActivity;
import com.bralazo.observer.ObservableRegistry;
import com.bralazo.observer.RefreshObservable;
import com.bralazo.pk.PkGoodsDetailActivity;
import com.bralazo.user.address.AddressManager;
import com.bralazo.user.address.ConfirmActivity;
import com.bralazo.user.address.ReceiverInfo;
import com.bralazo.user.address.ReceiverInfoShowActivity;
import com.bralazo.view.BottomBarView;
import com.bralazo.view.CustomDialog;
import com.bralazo.view.ExceptionView;
import com.bralazo.view.SuggestListView;
import com.bralazo.view.TabSelectView;
import com.bralazo.view.WinHistoryItemView;
import com.millionaire.happybuy.R;
import com.pulltorefresh.PullToRefreshBase;
import com.pulltorefresh.PullToRefreshListView;
import com.bralazo.util.AppPreferences;
import com.bralazo.util.EventReporter;
import com.bralazo.util.NetworkUtils;
import com.bralazo.util.StatsTracker;
import com.util.ShowOrderGuide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Serves as the row click handler, the auction and bidding result callback and a RefreshObservable
 * observer, so list state is changed from several entry points that share the fields below.
 */
public class UserWinHistoryActivity extends Activity implements OnClickListener,AuctionApi.WinListCallback,BiddingApi.WinListCallback,Observer {
	private static final String TAG = UserWinHistoryActivity.class.getSimpleName();
	
	private TabSelectView tabView;
	/**
	 * Index into tabKeys of the visible tab; starts at 0, the lucky tab, and decides both the
	 * adapter in use and which API loadPage calls.
	 */
	private int selectedTab;
	
	private PullToRefreshListView listView;
	private ExceptionView emptyView;
	
	private WinHistoryAdapter adapter;
	private AuctionWinHistoryAdapter auctionAdapter;
	private com.bralazo.Bidding.history.WinHistoryAdapter biddingAdapter;

	/**
	 * Page counters hold the last page each source returned; they start at 1, and a reload asks
	 * for page 1 again.
	 */
	private boolean hasAuction,hasBidding;
	private int winPage = 1;
	private int auctionPage = 1;
	private int biddingPage = 1;
	/**
	 * Backing list for the lucky tab; after each result the adapter holds this same list
	 * reference.
	 */
	private List<LotteryResult> winList = new ArrayList<LotteryResult>();
	private List<AuctionItem> auctionList = new ArrayList<AuctionItem>();
	private List<BiddingRecord> biddingList = new ArrayList<BiddingRecord>();
	private Map<String, LotteryResult> winMap = new HashMap<String, LotteryResult>(); // keyed by order id
	/**
	 * Maps a tab index to its record kind; index 0 is always "lucky", and onCreate narrows the
	 * array to the enabled tabs.
	 */
	private String[] tabKeys = new String[]{"lucky", "auction", "bidding"};
	
    private PrizeTask prizeTask;
    
    private TabSelectView.OnItemSelectListener tabSelectListener = new TabSelectListener();
    private WinHistoryItemView.StatusClickListener statusListener = new StatusClickListener();
    private ApiClient.PageListener pageListener = new PageListener();
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_win_history);
		hasAuction = AppPreferences.isHomePageAuctionGoods(this);
		hasBidding = AppPreferences.isHomePageBiddingGoods(this);
		// With neither flag set, tabKeys keeps its three-entry default, but initTabs hides the tab
		// bar, so selectedTab stays 0.
		if (hasAuction && hasBidding) {
			tabKeys = new String[]{"lucky", "auction", "bidding"};
		} else if (hasAuction) {
			tabKeys = new String[]{"lucky", "auction"};
		} else if (hasBidding) {
			tabKeys = new String[]{"lucky", "bidding"};
		}
		initTabs();
		initList();
		checkLoginAndLoad();
		// The registry may return null, in which case no refresh notifications reach update().
		final RefreshObservable winObservable = ObservableRegistry.getInstance().get(RefreshObservable.class);
		if (winObservable != null) {
			winObservable.addObserver(this);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Lookup and removal are wrapped so any exception during teardown is ignored.
		try {
			final RefreshObservable winObservable = ObservableRegistry.getInstance().get(RefreshObservable.class);
			if (winObservable != null) {
				winObservable.deleteObserver(this);
			}
		} catch (Exception e) {
		}
	}

	private void initTabs() {
		tabView = (TabSelectView) findViewById(R.id.tab);
		if (hasAuction && hasBidding) {
			tabView.initItemWithThemeColor(new int[] {R.string.happy_buy_item_lucky_list, R.string.happy_buy_auction_main_title_text, R.string.happy_buy_bidding_main_title_text});
			tabView.setOnItemSelectListener(tabSelectListener);
			// selectedTab is already 0, so if select(0) reports back through onSelect, the
			// equal-index check there makes it a no-op, which keeps it off listView before
			// initList has run.
			tabView.select(0);
		} else if (hasAuction) {
			tabView.initItemWithThemeColor(new int[] {R.string.happy_buy_item_lucky_list, R.string.happy_buy_auction_main_title_text});
			tabView.setOnItemSelectListener(tabSelectListener);
			tabView.select(0);
		} else if (hasBidding) {
			tabView.initItemWithThemeColor(new int[] {R.string.happy_buy_item_lucky_list, R.string.happy_buy_bidding_main_title_text});
			tabView.setOnItemSelectListener(tabSelectListener);
			tabView.select(0);
		} else {
			tabView.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	/**
	 * With no session, opens login under request code 255; onActivityResult then either loads or
	 * returns to MainActivity. With a session, loads the first page and preloads addresses.
	 */
	private void checkLoginAndLoad() {
	    Credentials data = UserManager.getSession(this);
		if (data == null) {
		    Intent intent = new Intent(this, LoginActivity.class);
			startActivityForResult(intent, 255);
		} else {
			loadPage(0);
			AddressManager.getInstance().preload(this);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		StatsTracker.trackPageStart(TAG);
		StatsTracker.startSession(this);
	}
	
	private void initList() {
		listView = (PullToRefreshListView) findViewById(R.id.content_list);
		adapter = new WinHistoryAdapter();
		listView.setAdapter(adapter);
		// Pull-down passes 0 to reload from the first page; pull-up passes 1 as an offset to the
		// last loaded page.
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadPage(0);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadPage(1);
            }
            
        });
		
		initEmptyView();
		// The list shows emptyView whenever the current adapter has no rows; loads call
		// showLoading or showException on it.
		listView.setEmptyView(emptyView);
	}
	
	private void initEmptyView() {
		emptyView = (ExceptionView) findViewById(R.id.emptyView);
		emptyView.addSuggestView(SuggestListView.SuggestType.FOR_WIN_RECORED);
		emptyView.setViewInitialize(new ExceptionView.ViewInitialize() {
			@Override
			public void setEmptyView() {
				if (selectedTab == 0) {
					emptyView.setButtonText(R.string.happy_buy_i_want_win);
					emptyView.setImageView(R.drawable.my_win_history_empty_icon);
					emptyView.setMessage(Html.fromHtml(String.format(getString(R.string.happy_buy_win_hisory_empty), ThemeManager.getInstance().getTheme().getThemeColorHex())));
				} 
				 else if (1 == selectedTab ){
					emptyView.setButtonText(R.string.happy_buy_auction_i_want_auction_now);
					emptyView.setImageView(R.drawable.my_win_history_empty_icon);
					emptyView.setMessage("暂无获拍记录");
				} else {
					emptyView.setButtonText(R.string.happy_buy_bidding_i_want_bidding_now);
					emptyView.setImageView(R.drawable.my_win_history_empty_icon);
					emptyView.setMessage("暂无竞猜记录");
				}
				
			}

			@Override
			public void onReloadClick() {
				loadPage(0);
			}

			@Override
			public void onEmptyClick() {
				 Intent intent = new Intent(UserWinHistoryActivity.this, MainActivity.class);
				if (selectedTab == 0) {
					intent.putExtra("extra_index", BottomBarView.getMainIndex(UserWinHistoryActivity.this));
					intent.putExtra("extra_order", 5);
					EventReporter.reportWinEmptyToWinClick(UserWinHistoryActivity.this);
				} else if ( 1 == selectedTab ){
					intent.putExtra("extra_index", BottomBarView.getAuctionIndex(UserWinHistoryActivity.this));
				} else {
					intent.putExtra("extra_index", BottomBarView.getBiddingIndex(UserWinHistoryActivity.this));
				}
				startActivity(intent);
			}
		});
	}
	
	@Override
    public void onClick(View v) {
	    // Only rows built by WinHistoryItemView are handled. The detail object carries just the
	    // record's id, and a pk value of 0 picks the lucky detail screen; any other value picks
	    // the PK screen.
	    if (v instanceof WinHistoryItemView) {
	        LotteryResult data = ((WinHistoryItemView) v).getData();
	        if (data != null) {
	            Intent intent = new Intent();
	            LotteryItem detailData = new LotteryItem();
                detailData.id = data.refer.id;
                if (data.refer.pk == 0) {
                    intent.setClass(this, LuckyItemDetailActivity.class);
                    intent.putExtra("LuckyItemDetailActivity.KEY_DATA", detailData);
                } else {
                    intent.setClass(this, PkGoodsDetailActivity.class);
                    intent.putExtra("key_goods", detailData);
                } 
                startActivity(intent);
	        }
	    }
	}
	
	@Override
	public void update(Observable observable, Object data) {
		if (observable instanceof RefreshObservable) {
			loadPage(0);
		}
	}

	/**
	 * Needs the order in winMap with refer and goods present and hasFlagB() true. Otherwise it
	 * shows the order guide and reports that the show-prize screen is unavailable.
	 */
	private void showPrize(String order) {
	    final LotteryResult model = winMap.get(order);
		if (model == null || model.refer == null || model.refer.goods == null || !model.hasFlagB()) {
			ShowOrderGuide.show(this, "UserWinHistoryActivity");
			EventReporter.reportShowPrizeUnavailable(this, "UserWinHistoryActivity");
			return;
		}
		Intent intent;
		// The first time for a given order, the tips screen opens instead, and the order is
		// recorded so later calls go straight to ShowPrizeActivity.
		if (AppPreferences.shouldShowTip(this, order)) {
			intent = new Intent(this, MyShowTipsActivity.class);
			AppPreferences.addShowTip(this, order);
		} else {
			intent = new Intent(this, ShowPrizeActivity.class);
		}
		int goodsterm = model.refer.term;
		intent.putExtra("ShowPrizeActivity.KEY_GOODS_ID", model.refer.goodsId);
		intent.putExtra("ShowPrizeActivity.KEY_GOODS_TERM", goodsterm);
		startActivity(intent);
	}
	
	/**
	 * Request code 111 routes the result back to onActivityResult; shipping_type is -1 when no
	 * Order was given.
	 */
	private void openConfirmActivity(LotteryResult data, Order order) {
		Intent intent = new Intent(this, ConfirmActivity.class);
		intent.putExtra("order_info", data);
		intent.putExtra("shipping_type", order != null ? order.shippingType : -1);
		startActivityForResult(intent, 111);
	}
	
	private void openReceiverInfo(String goodsId, String order, String image, int status, boolean isSecrete) {
		Intent intent = new Intent();
		intent.setClass(this, ReceiverInfoShowActivity.class);
		intent.putExtra("EXTRA_PLAY_ID", 0);
		intent.putExtra("order_id", order);
		intent.putExtra("activity_id", goodsId);
		intent.putExtra("info_status", status);
		intent.putExtra("goods_image", image);
		// active_code is 0 when isSecrete is true and 2 otherwise.
		intent.putExtra("active_code", isSecrete ? 0 : 2);
		startActivity(intent);
	}
	
	/**
	 * On success, marks the row with status 5 locally without reloading. If isSecrete is true, it
	 * then offers to show the prize.
	 */
	private void confirmReceipt(final String order, final boolean isSecrete) {
		UserManager.getInstance().requestWithSession(this, order, "0", new UserManager.ResultCallback(){

			@Override
			public void onSuccess(ApiService.ApiResult result) {
				updateWinStatus(order, 5);
				if (isSecrete) {
					showShowPrizeDialog(order);
				}
			}

			@Override
			public void onFail(ApiService.ApiResult result) {
				// A null result is reported with error code 1.
				int errorCode = result != null ? result.status : 1;
				UserManager.showNetworkError(UserWinHistoryActivity.this, errorCode, R.string.happy_buy_modify_fail);
			}
			
		});
	}
	
	/**
	 * Confirmation step before confirmReceipt; cancel only closes the dialog.
	 */
	private void showReceiptDialog(final String order, final boolean isSecrete) {
		final CustomDialog dialog = new CustomDialog(this);
		dialog.setMessage(R.string.happy_buy_confirm_receipt_message);
		dialog.setLeftButtonText(com.easemob.easeui.R.string.happy_buy_cancel);
		dialog.setRightButtonText(com.easemob.easeui.R.string.happy_buy_ok);
		dialog.setLeftListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setRightListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmReceipt(order, isSecrete);
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	private void showShowPrizeDialog(final String order) {
		final CustomDialog dialog = new CustomDialog(this);
		dialog.setMessage(R.string.happy_buy_show_win_goods);
		dialog.setLeftButtonText(com.easemob.easeui.R.string.happy_buy_cancel);
		dialog.setRightButtonText(R.string.happy_buy_show_label);
		dialog.setLeftListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setRightListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is dismissed before showPrize may start another activity or show the
				// order guide.
				dialog.dismiss();
				showPrize(order);
				EventReporter.reportShowShareDialogClick(UserWinHistoryActivity.this);
			}
		});
		dialog.show();
		EventReporter.reportShowShareDialogShow(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 111 
				&& resultCode == RESULT_OK && data != null) {
			int status = data.getIntExtra("info_status", 1);
			String order = data.getStringExtra("order_id");
			updateWinStatus(order, status);
		} else if (requestCode == 255) {
			if (resultCode == 4081) {
				loadPage(0);
			} else {
				Intent intent = new Intent(this, MainActivity.class);
				intent.putExtra("extra_index", BottomBarView.getMainIndex(this));
				startActivity(intent);
			}
		}
	}
	
	/**
	 * Mutates the cached record's mine.orderStatus and redraws; orders missing from winMap are
	 * ignored, so the auction and bidding tabs are never affected.
	 */
	private void updateWinStatus(String order, int status) {
		LotteryResult data = winMap.get(order);
		if (data != null) {
			data.mine.orderStatus = status;
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Holds at most one lucky load at a time; loadPage cancels the previous task before starting a
	 * new one.
	 */
	private LoadWinHistoryTask loadTask = null;
	/**
	 * page 0 reloads and page 1 asks for the next page. On a reload the auction and bidding tabs
	 * ask for page 1, otherwise their stored page plus this offset.
	 */
	private void loadPage(int page) {
		if (selectedTab == 0) {
			if (loadTask != null) {
				loadTask.cancel(true);
				loadTask = null;
			}
			Credentials user = UserManager.getSession(this);
			if (user != null) {
				String userId = user.getUser(), token = user.getToken();
				// When the session lacks a user id or token, no task starts and the list keeps its
				// current rows.
				if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(token)) {
					loadTask = new LoadWinHistoryTask(userId, token);
					loadTask.setListener(pageListener);
					loadTask.setPage(page);
					loadTask.execute();
				}
			}
		} else if (TextUtils.equals("auction", tabKeys[selectedTab])) {
		    // For example, with auctionPage 2, pull-up asks for page 3, while a reload asks for
		    // page 1 whatever auctionPage holds.
		    AuctionApi.getInstance().loadWinRecords(this, page == 0 ? 1 : auctionPage + page, this);
		} else if (TextUtils.equals("bidding", tabKeys[selectedTab])) {
		    BiddingApi.getInstance().loadWinRecords(this, page == 0 ? 1 : biddingPage + page, this);
		}
	}
	
	@Override
	public void onWinRecords(int page, List<AuctionItem> list) {
	    if (emptyView != null) {
	        emptyView.showException();
        }
	    if (listView != null) {
	        listView.onRefreshComplete();
        }
        if (list != null && list.size() > 0) {
            // The counter only moves on a non-empty page, so after an empty last page the next
            // pull-up asks for the same page again.
            auctionPage = page;
            // Rows are merged only if the auction tab is still selected; page 1 replaces the list,
            // and later pages append.
            if (TextUtils.equals("auction", tabKeys[selectedTab])) {
                if (1 == page) {
                    auctionList.clear();
                }
                auctionList.addAll(list);
            }
        }
        auctionAdapter.setItems(auctionList);
        auctionAdapter.notifyDataSetChanged();
        if (listView != null) {
            listView.onRefreshComplete();
        }
	}
	
	@Override
    public void onWinList(int page, List<BiddingRecord> list) {
        if (emptyView != null) {
            emptyView.showException();
        }
        if (listView != null) {
            listView.onRefreshComplete();
        }
        if (list != null && list.size() > 0) {
            biddingPage = page;
            if (TextUtils.equals("bidding", tabKeys[selectedTab])) {
                if (1 == page) {
                    biddingList.clear();
                }
                biddingList.addAll(list);
            }
        }
        biddingAdapter.setRecords(biddingList);
        biddingAdapter.notifyDataSetChanged();
        if (listView != null) {
            listView.onRefreshComplete();
        }
    }

    /**
     * Adapter for the lucky tab; it shows the list passed to setRecords without copying it and
     * reports zero rows until that is called.
     */
    private class WinHistoryAdapter extends BaseAdapter {
		private List<LotteryResult> records;
		
		public void setRecords(List<LotteryResult> data) {
			records = data;
		}
		
		@Override
		public int getCount() {
			return records != null ? records.size() : 0;
		}

		@Override
		public Object getItem(int idx) {
			return records.get(idx);
		}

		@Override
		public long getItemId(int idx) {
			return idx;
		}

		@Override
		public View getView(int idx, View view, ViewGroup parent) {
			if (view == null) {
				view = new WinHistoryItemView(UserWinHistoryActivity.this);
			}
			LotteryResult item = (LotteryResult) getItem(idx);
			((WinHistoryItemView) view).setStatusClicklistener(statusListener);
			view.setOnClickListener(UserWinHistoryActivity.this);
			((WinHistoryItemView) view).bindView(item);
			return view;
		}

	}
	
	@Override
	protected void onPause() {
		super.onPause();
		StatsTracker.trackPageEnd(TAG);
        StatsTracker.endSession(this);		
	}
	
	/**
	 * Loads one page of lucky wins off the main thread. The request page is winPage plus the
	 * offset, and PageListener writes the confirmed page number back into winPage.
	 */
	private class LoadWinHistoryTask extends AsyncTask<Integer, Void, List<LotteryResult>> {
		private String userId, token;
		private int page = 0;
		private ApiClient.PageListener pageListener;
		
		public LoadWinHistoryTask(String id, String token) {
			this.userId = id;
			this.token = token;
		}
		
		public void setPage(int value) {
			page = value;
		}
		
		public void setListener(ApiClient.PageListener listener) {
			pageListener = listener;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the main thread before the request, so emptyView shows a loading state while
			// the fetch is in flight.
			emptyView.showLoading();
		}
		
		@Override
		protected List<LotteryResult> doInBackground(Integer... params) {
			// Offset 0 means reload, so the counter is reset and page 1 is fetched.
			if (page == 0) {
				winPage = 1;
			}
			// For example, with winPage 2 after two loaded pages, pull-up fetches page 3;
			// PageListener may then set winPage to 3.
			return ApiClient.getInstance().fetchWinners(userId, token, winPage + page, pageListener);
		}

		@Override
		protected void onPostExecute(List<LotteryResult> result) {
			showResult(result);
			super.onPostExecute(result);
		}
		
		protected void showResult(List<LotteryResult> result) {
		    if (UserWinHistoryActivity.this.emptyView != null) {
		        UserWinHistoryActivity.this.emptyView.showException();
            }
			// A sum of 1 or less means the first page: the result replaces winList and the order
			// index is cleared; later pages append.
			if (winPage + page <= 1) {
				winList = result;
				winMap.clear();
			} else {
			    winList.addAll(result);
			}
			// A network error notice is shown only when offline and the empty view is not already
			// covering the list.
			if (!NetworkUtils.isNetworkConnected(UserWinHistoryActivity.this) && emptyView.getVisibility() != View.VISIBLE) {
				NetworkUtils.showNetworkError(UserWinHistoryActivity.this);
			}
			// Only the newly fetched records are indexed, so winMap accumulates across appended
			// pages until the next first-page load clears it.
			indexByOrderId(result);
			adapter.setRecords(winList);
			adapter.notifyDataSetChanged();
			if (listView != null) {
			    listView.onRefreshComplete();
            }
		}
		
		private void indexByOrderId(List<LotteryResult> data) {
			// Records with an order id of 0 or below are skipped, so their status buttons find
			// nothing in winMap and do nothing.
			for (LotteryResult winning : data) {
				if (winning.mine.orderId > 0) {
					winMap.put(String.valueOf(winning.mine.orderId), winning);
				}
			}
		}
	}
	
	private class PageListener implements ApiClient.PageListener {
		@Override
		public void onPageLoaded(int page, int pageSize, int totalCount) {
			if (pageSize > 0) {
				winPage = page;
			}
		}
	}
	
	/**
	 * Any running claim task is cancelled before a new one starts.
	 */
	private void startReceivePrize(String order) {
		LotteryResult data = winMap.get(order);
		if (data != null) {
			cancelPrizeTask();
			prizeTask = new PrizeTask(this, data);
			prizeTask.execute();
		}
	}
	
	private void cancelPrizeTask() {
		if (prizeTask != null) {
			prizeTask.cancel(true);
		}
	}
	
	/**
	 * Asks the server for the order behind a lucky win, then either sets the shipping type and
	 * opens the receiver info, or opens the confirm screen.
	 */
	private class PrizeTask  extends UserManager.BaseTask {
		private LotteryResult winRecord;

		public PrizeTask(Context context, LotteryResult data) {
			super(context, true, null);
			winRecord = data;
		}

		@Override
		protected ApiService.ApiResult request(Void... params) {
			Credentials user = UserManager.getSession(UserWinHistoryActivity.this);
			// Without a session no request is made, and the null result leads to the failure toast
			// in onResult.
			return user != null ? ApiService.getOrderStatus(user.getUser(), user.getToken(), winRecord.refer.id, String.valueOf(winRecord.mine.orderId)) : null;
		}
		
		@Override
		protected void onResult(ApiService.ApiResult result) {
			super.onResult(result);
			if (result != null && result.isSuccess()) {
				Order order = (Order) result.data;
				// For shipping type 3, the address is saved with only that shipping type, then the
				// receiver screen opens and the row is set to status 3 locally; other types go to
				// the confirm screen with the order.
				if (order.shippingType == 3) {
					ReceiverInfo info = new ReceiverInfo();
					info.shippingType = 3;
					UserManager.getInstance().editAddress(UserWinHistoryActivity.this, String.valueOf(winRecord.mine.orderId), 0, info, new UserManager.ResultCallback(){
						@Override
						public void onSuccess(ApiService.ApiResult result) {
							String orderId = String.valueOf(winRecord.mine.orderId);
							openReceiverInfo(winRecord.refer.id, orderId, winRecord.refer.goods.cover, 3, winRecord.hasFlagB());
							updateWinStatus(orderId, 3);
						}

						@Override
						public void onFail(ApiService.ApiResult result) {
							Toast.makeText(UserWinHistoryActivity.this, R.string.happy_buy_receive_prize_failed, Toast.LENGTH_SHORT).show();
						}
					});
				} else {
					openConfirmActivity(winRecord, order);
				}
			} else {
				Toast.makeText(UserWinHistoryActivity.this, R.string.happy_buy_receive_prize_failed, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	private class TabSelectListener implements TabSelectView.OnItemSelectListener {
		
		@Override
		public void onClick(int index) {
		}

		@Override
		public void onSelect(int index) {
			// Reselecting the current tab does nothing. A new tab gets its adapter, created on
			// first use, and then reloads from page 0.
			if (index != selectedTab) {
				selectedTab = index;
				if (index == 0) {
					if (adapter == null) {
						adapter = new WinHistoryAdapter();
					}
					listView.setAdapter(adapter);
				} else if (TextUtils.equals("auction", tabKeys[index])) {
				    if (auctionAdapter == null) {
				        auctionAdapter = new AuctionWinHistoryAdapter(UserWinHistoryActivity.this);
                    }
				    listView.setAdapter(auctionAdapter);
				} else if (TextUtils.equals("bidding", tabKeys[index])) {
				    if (biddingAdapter == null) {
				        biddingAdapter = new com.bralazo.Bidding.history.WinHistoryAdapter(UserWinHistoryActivity.this);
                    }
                    listView.setAdapter(biddingAdapter);
                }
				loadPage(0);
			}
		}
		
	}
	
	private class StatusClickListener implements WinHistoryItemView.StatusClickListener {

		@Override
		public void onClick(String goodsId, String order, String image, int status, boolean isSecrete) {
			// Dispatches on the row's status: 1 claims the prize, 3 shows receiver info, 4 asks to
			// confirm receipt, 5 shows the prize; any other status is ignored.
			if (status == 1) {
				startReceivePrize(order);
			} else if (status == 3) {
				openReceiverInfo(goodsId, order, image, status, isSecrete);
			} else if (status == 4) {
				showReceiptDialog(order, isSecrete);
			} else if (status == 5) {
				showPrize(order);
			}
		}

		@Override
		public void onClickShowReceiverInfo(String goodsId, String order, String image, int status, boolean isSecrete) {
			openReceiverInfo(goodsId, order, image, status, isSecrete);
		}
		
	}

}
