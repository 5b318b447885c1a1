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
import com.api.model.Account;
import com.api.model.AccountManager;
import com.api.model.DetailRequest;
import com.api.model.OrderApi;
import com.api.model.WinRecord;
import com.api.model.order.OrderInfo;
import com.api.net.ApiClient;
import com.api.net.ApiRequest;
import com.bralazo.Auction.adapter.AuctionWinAdapter;
import com.bralazo.Auction.model.AuctionWinRecord;
import com.bralazo.Bidding.adapter.BiddingWinAdapter;
import com.bralazo.Bidding.model.BiddingWinRecord;
import com.bralazo.MainActivity;
import com.bralazo.activity.ShowPrizeActivity;
import com.bralazo.config.ConfigManager;
import com.bralazo.detail.LuckyItemDetailActivity;
import com.bralazo.observer.ObservableManager;
import com.bralazo.observer.WinObservable;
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
import com.util.AppPrefs;
import com.util.EventStats;
import com.util.NetworkUtil;
import com.util.PageTracker;
import com.util.ShowOrderGuide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class UserWinHistoryActivity extends Activity implements OnClickListener,AuctionApi.OnWinRecordsListener,BiddingApi.OnWinListListener,Observer {
	private static final String TAG = UserWinHistoryActivity.class.getSimpleName();
	
	private TabSelectView tabView;
	private int selectedTab;
	
	private PullToRefreshListView listView;
	private ExceptionView emptyView;
	
	private WinHistoryAdapter adapter;
	private AuctionWinAdapter auctionAdapter;
	private BiddingWinAdapter biddingAdapter;

	private boolean hasAuction,hasBidding;
	private int winPage = 1;
	private int auctionPage = 1;
	private int biddingPage = 1;
	private List<WinRecord> winList = new ArrayList<WinRecord>();
	private List<AuctionWinRecord> auctionList = new ArrayList<AuctionWinRecord>();
	private List<BiddingWinRecord> biddingList = new ArrayList<BiddingWinRecord>();
	/**
	 * Filled only by lucky-tab loads and cleared whenever the first page is reloaded.
	 */
	private Map<String, WinRecord> winMap = new HashMap<String, WinRecord>(); // keyed by order id
	/**
	 * Tab positions index into this array, so it must list keys in the same order as the tabs
	 * built in initTabs.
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
		hasAuction = AppPrefs.isAuctionEnabled(this);
		hasBidding = AppPrefs.isBiddingEnabled(this);
		// With neither mode enabled, tabKeys keeps all three keys, but the tab bar is hidden and
		// selectedTab stays 0.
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
		final WinObservable winObservable = ObservableManager.getInstance().get(WinObservable.class);
		if (winObservable != null) {
			winObservable.addObserver(this);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregister so the shared observable stops calling back into a destroyed activity.
		// Failures here are ignored because the activity is already going away.
		try {
			final WinObservable winObservable = ObservableManager.getInstance().get(WinObservable.class);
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

	private void checkLoginAndLoad() {
	    Account data = AccountManager.getAccount(this);
		// With no account, nothing loads here. Loading waits for the login result in
		// onActivityResult.
		if (data == null) {
		    Intent intent = new Intent(this, LoginActivity.class);
			startActivityForResult(intent, 255);
		} else {
			loadPage(0);
			AddressManager.getInstance().init(this);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the calls in onPause so page time is recorded per visible session.
		PageTracker.onPageStart(TAG);
		PageTracker.onResume(this);
	}
	
	private void initList() {
		listView = (PullToRefreshListView) findViewById(R.id.content_list);
		adapter = new WinHistoryAdapter();
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(new PullToRefreshBase.f<ListView>() {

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
		listView.setEmptyView(emptyView);
	}
	
	private void initEmptyView() {
		emptyView = (ExceptionView) findViewById(R.id.emptyView);
		emptyView.addSuggestView(SuggestListView.SuggestType.FOR_WIN_RECORED);
		emptyView.setViewInitialize(new ExceptionView.ViewInitialize() {
			@Override
			public void setEmptyView() {
				// The empty message, image and button follow the selected tab: 0 is lucky, 1 is
				// auction, and anything else is treated as bidding.
				if (selectedTab == 0) {
					emptyView.setButtonText(R.string.happy_buy_i_want_win);
					emptyView.setImageView(R.drawable.my_win_history_empty_icon);
					emptyView.setMessage(Html.fromHtml(String.format(getString(R.string.happy_buy_win_hisory_empty), ConfigManager.getInstance().getConfig().getWinHistoryEmptyArg())));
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
				// The lucky tab also passes order 5 and logs the click. The other tabs only pick
				// the bottom-bar index.
				if (selectedTab == 0) {
					intent.putExtra("extra_index", BottomBarView.getMainIndex(UserWinHistoryActivity.this));
					intent.putExtra("extra_order", 5);
					EventStats.onWantWinClick(UserWinHistoryActivity.this);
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
	    if (v instanceof WinHistoryItemView) {
	        WinRecord data = ((WinHistoryItemView) v).getData();
	        if (data != null) {
	            Intent intent = new Intent();
	            DetailRequest detailData = new DetailRequest();
                detailData.activityId = data.info.activityId;
                // goodsType 0 opens the lucky item detail. Any other type opens the PK detail,
                // which expects a different extra key.
                if (data.info.goodsType == 0) {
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
		// Any win notification reloads the current tab from the first page.
		if (observable instanceof WinObservable) {
			loadPage(0);
		}
	}

	private void showPrize(String order) {
	    final WinRecord model = winMap.get(order);
		// Only secret records with goods data can be shown. Anything else, including an order
		// missing from winMap, gets the order guide instead.
		if (model == null || model.info == null || model.info.goods == null || !model.isSecret()) {
			ShowOrderGuide.show(this, "UserWinHistoryActivity");
			EventStats.onShowPrizeUnavailable(this, "UserWinHistoryActivity");
			return;
		}
		Intent intent;
		// The tips screen appears once per order, because it is marked shown as soon as it is
		// chosen.
		if (AppPrefs.needShowTips(this, order)) {
			intent = new Intent(this, MyShowTipsActivity.class);
			AppPrefs.markTipsShown(this, order);
		} else {
			intent = new Intent(this, ShowPrizeActivity.class);
		}
		int goodsterm = model.info.term;
		intent.putExtra("ShowPrizeActivity.KEY_GOODS_ID", model.info.goodsId);
		intent.putExtra("ShowPrizeActivity.KEY_GOODS_TERM", goodsterm);
		startActivity(intent);
	}
	
	private void openConfirmActivity(WinRecord data, OrderInfo order) {
		Intent intent = new Intent(this, ConfirmActivity.class);
		intent.putExtra("order_info", data);
		// -1 is sent when no order info is available.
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
		// active_code is 0 for secret records and 2 otherwise.
		intent.putExtra("active_code", isSecrete ? 0 : 2);
		startActivity(intent);
	}
	
	private void confirmReceipt(final String order, final boolean isSecrete) {
		OrderApi.getInstance().updateOrderStatus(this, order, "0", new OrderApi.Callback(){

			@Override
			public void onSuccess(ApiRequest.Result result) {
				// Success sets the row to status 5 locally without a reload. Secret records then
				// offer to show the prize.
				updateWinStatus(order, 5);
				if (isSecrete) {
					showShowPrizeDialog(order);
				}
			}

			@Override
			public void onFail(ApiRequest.Result result) {
				// A null result is reported with error code 1.
				int errorCode = result != null ? result.code : 1;
				OrderApi.showError(UserWinHistoryActivity.this, errorCode, R.string.happy_buy_modify_fail);
			}
			
		});
	}
	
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
				// The dialog is dismissed before showPrize may start another activity.
				dialog.dismiss();
				showPrize(order);
				EventStats.onShowPrizeConfirmClick(UserWinHistoryActivity.this);
			}
		});
		dialog.show();
		EventStats.onShowPrizeDialogShow(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 111 comes from ConfirmActivity. If the status extra is missing, the row falls
		// back to status 1.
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
	
	private void updateWinStatus(String order, int status) {
		WinRecord data = winMap.get(order);
		if (data != null) {
			data.order.status = status;
			adapter.notifyDataSetChanged();
		}
	}
	
	private LoadWinHistoryTask loadTask = null;
	/**
	 * page 0 reloads and page 1 asks for the next page. The auction and bidding tabs send their
	 * stored page plus this offset.
	 */
	private void loadPage(int page) {
		if (selectedTab == 0) {
			// Cancel the running lucky-tab load so an older response cannot replace the list after
			// a newer request.
			if (loadTask != null) {
				loadTask.cancel(true);
				loadTask = null;
			}
			Account user = AccountManager.getAccount(this);
			if (user != null) {
				String userId = user.getUserId(), token = user.getToken();
				if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(token)) {
					loadTask = new LoadWinHistoryTask(userId, token);
					loadTask.setListener(pageListener);
					loadTask.setPage(page);
					loadTask.execute();
				}
			}
		} else if (TextUtils.equals("auction", tabKeys[selectedTab])) {
		    AuctionApi.getInstance().requestWinRecords(this, auctionPage + page, this);
		} else if (TextUtils.equals("bidding", tabKeys[selectedTab])) {
		    BiddingApi.getInstance().requestWinList(this, biddingPage + page, this);
		}
	}
	
	@Override
	public void onWinRecords(int page, List<AuctionWinRecord> list) {
	    if (emptyView != null) {
	        emptyView.showException();
        }
	    if (listView != null) {
	        listView.j();
        }
        // A null or empty result leaves auctionPage and auctionList unchanged. Records are kept
        // only while the auction tab is still selected, and page 1 replaces the list instead of
        // extending it.
        if (list != null && list.size() > 0) {
            auctionPage = page;
            if (TextUtils.equals("auction", tabKeys[selectedTab])) {
                if (1 == page) {
                    auctionList.clear();
                }
                auctionList.addAll(list);
            }
        }
        auctionAdapter.setData(auctionList);
        auctionAdapter.notifyDataSetChanged();
        if (listView != null) {
            listView.j();
        }
	}
	
	@Override
    public void onWinList(int page, List<BiddingWinRecord> list) {
        if (emptyView != null) {
            emptyView.showException();
        }
        if (listView != null) {
            listView.j();
        }
        // Same rules as onWinRecords: an empty result changes nothing, and page 1 replaces the
        // list.
        if (list != null && list.size() > 0) {
            biddingPage = page;
            if (TextUtils.equals("bidding", tabKeys[selectedTab])) {
                if (1 == page) {
                    biddingList.clear();
                }
                biddingList.addAll(list);
            }
        }
        biddingAdapter.setData(biddingList);
        biddingAdapter.notifyDataSetChanged();
        if (listView != null) {
            listView.j();
        }
    }

    private class WinHistoryAdapter extends BaseAdapter {
		private List<WinRecord> records;
		
		public void setRecords(List<WinRecord> data) {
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
			WinRecord item = (WinRecord) getItem(idx);
			((WinHistoryItemView) view).setStatusClicklistener(statusListener);
			view.setOnClickListener(UserWinHistoryActivity.this);
			((WinHistoryItemView) view).bindView(item);
			return view;
		}

	}
	
	@Override
	protected void onPause() {
		super.onPause();
		PageTracker.onPageEnd(TAG);
        PageTracker.onPause(this);		
	}
	
	private class LoadWinHistoryTask extends AsyncTask<Integer, Void, List<WinRecord>> {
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
			emptyView.showLoading();
		}
		
		@Override
		protected List<WinRecord> doInBackground(Integer... params) {
			if (page == 0) {
				winPage = 1;
			}
			// With page 0 the request is always page 1. With page 1 it asks for the page after the
			// last one loaded, e.g. winPage 3 requests page 4.
			return ApiClient.getInstance().fetchWinHistory(userId, token, winPage + page, pageListener);
		}

		@Override
		protected void onPostExecute(List<WinRecord> result) {
			showResult(result);
			super.onPostExecute(result);
		}
		
		protected void showResult(List<WinRecord> result) {
		    if (UserWinHistoryActivity.this.emptyView != null) {
		        UserWinHistoryActivity.this.emptyView.showException();
            }
			// A fresh load keeps winPage at 1 with page 0, so 1 + 0 <= 1 replaces the list and
			// clears winMap. Otherwise the result is appended, as when winPage is 2 after a
			// pull-up.
			if (winPage + page <= 1) {
				winList = result;
				winMap.clear();
			} else {
			    winList.addAll(result);
			}
			// Records whose order id is not positive are never indexed, so status actions on them
			// find nothing in winMap and do nothing.
			if (!NetworkUtil.isNetworkAvailable(UserWinHistoryActivity.this) && emptyView.getVisibility() != View.VISIBLE) {
				NetworkUtil.showNetworkError(UserWinHistoryActivity.this);
			}
			indexByOrderId(result);
			adapter.setRecords(winList);
			adapter.notifyDataSetChanged();
			if (listView != null) {
			    listView.j();
            }
		}
		
		private void indexByOrderId(List<WinRecord> data) {
			for (WinRecord winning : data) {
				if (winning.order.orderId > 0) {
					winMap.put(String.valueOf(winning.order.orderId), winning);
				}
			}
		}
	}
	
	private class PageListener implements ApiClient.PageListener {
		@Override
		public void onPageLoaded(int page, int pageSize, int totalCount) {
			// Only a non-empty page advances winPage, so after an empty page the next pull-up asks
			// for the same page number again.
			if (pageSize > 0) {
				winPage = page;
			}
		}
	}
	
	private void startReceivePrize(String order) {
		WinRecord data = winMap.get(order);
		if (data != null) {
			// At most one claim runs at a time, so a new claim cancels the one before it.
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
	
	private class PrizeTask  extends OrderApi.ResultTask {
		private WinRecord winRecord;

		public PrizeTask(Context context, WinRecord data) {
			super(context, true, null);
			winRecord = data;
		}

		@Override
		protected ApiRequest.Result doInBackground(Void... params) {
			Account user = AccountManager.getAccount(UserWinHistoryActivity.this);
			// Without a logged-in account the result is null, which falls through to the failure
			// toast.
			return user != null ? ApiRequest.receivePrize(user.getUserId(), user.getToken(), winRecord.info.activityId, String.valueOf(winRecord.order.orderId)) : null;
		}
		
		@Override
		protected void onPostExecute(ApiRequest.Result result) {
			super.onPostExecute(result);
			// Shipping type 3 submits receiver info with deliver type 3 right away and marks the
			// row status 3. Any other type goes through ConfirmActivity, whose result sets the
			// status in onActivityResult.
			if (result != null && result.isSuccess()) {
				OrderInfo order = (OrderInfo) result.data;
				if (order.shippingType == 3) {
					ReceiverInfo info = new ReceiverInfo();
					info.deliverType = 3;
					OrderApi.getInstance().submitReceiverInfo(UserWinHistoryActivity.this, String.valueOf(winRecord.order.orderId), 0, info, new OrderApi.Callback(){
						@Override
						public void onSuccess(ApiRequest.Result result) {
							String orderId = String.valueOf(winRecord.order.orderId);
							openReceiverInfo(winRecord.info.activityId, orderId, winRecord.info.goods.cover, 3, winRecord.isSecret());
							updateWinStatus(orderId, 3);
						}

						@Override
						public void onFail(ApiRequest.Result result) {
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
			// Re-selecting the current tab does nothing. Adapters are created on first use, and
			// every switch reloads from page 0.
			if (index != selectedTab) {
				selectedTab = index;
				if (index == 0) {
					if (adapter == null) {
						adapter = new WinHistoryAdapter();
					}
					listView.setAdapter(adapter);
				} else if (1 == index) {
				    if (auctionAdapter == null) {
				        auctionAdapter = new AuctionWinAdapter(UserWinHistoryActivity.this);
                    }
				    listView.setAdapter(auctionAdapter);
				} else if (2 == index) {
				    if (biddingAdapter == null) {
				        biddingAdapter = new BiddingWinAdapter(UserWinHistoryActivity.this);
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
			// Status 1 claims the prize, 3 shows receiver info, 4 asks to confirm receipt and 5
			// shows the prize. Any other status is ignored.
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
