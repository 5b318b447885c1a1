/*
 * Shows the result of a purchase described by the BuyData in the intent: a header of follow-up
 * actions above a one-row list of the bought record. onCreate closes at once when the intent or
 * its data is missing. Otherwise it builds the title bar, then the list, then the header,
 * broadcasts a reload and starts LoadRecordsTask. The task fetches the user's records for
 * buyData.title off the UI thread, then fills the row and reveals the total count. onResume and
 * onPause bracket stats tracking, and each resume refreshes the cart.
 */
package com.bralazo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.api.intent.BuyData;
import com.api.model.Credentials;
import com.api.model.ItemDetail;
import com.api.model.LotteryItem;
import com.api.model.UserInfo;
import com.api.model.UserManager;
import com.api.net.ApiClient;
import com.bralazo.MainActivity;
import com.bralazo.detail.LuckyItemDetailActivity;
import com.bralazo.cart.CartDataManager;
import com.bralazo.observer.ObservableRegistry;
import com.bralazo.observer.ReloadObservable;
import com.bralazo.pk.PkGoodsDetailActivity;
import com.bralazo.user.UserBuyHistoryActivity;
import com.bralazo.util.AppPreferences;
import com.bralazo.util.Logger;
import com.bralazo.util.StatsTracker;
import com.bralazo.view.BottomBarView;
import com.bralazo.view.PayResultHeaderView;
import com.bralazo.view.TitleBar;
import com.bralazo.view.adapter.CartPayRecordAdapter;
import com.millionaire.happybuy.R;
import com.pay.ChargeActivity;
import com.pulltorefresh.PullToRefreshBase;
import com.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BuyResultActivity extends Activity {
	
	private static final String LOG_TAG = BuyResultActivity.class.getSimpleName();
	private PullToRefreshListView listView;
	private CartPayRecordAdapter adapter;
	private List<ItemDetail> payRecords = new ArrayList<ItemDetail>();
    /**
     * Set in onCreate and read elsewhere without a null check. This holds because an activity
     * finished inside onCreate does not reach onResume, and its listeners are never set.
     */
    private BuyData buyData;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        if (getIntent() == null) {
            finish();
        } else {
            buyData = getIntent().getParcelableExtra("KEY_BUY_DATA");
            if (buyData == null) {
                finish();
            } else {
            	// Runs only when isNewbieDialogXShown already returns true; it then marks that
            	// flag again and turns on the newbie dialog flag.
            	if (AppPreferences.isNewbieDialogXShown(this)) {
    				AppPreferences.markNewbieDialogXShown(this);
    				AppPreferences.setNewbieDialogShow(this, true);
    			}
                setContentView(R.layout.user_number_list_activity);
                initTitleBar();
                initList();
                // Must follow initList, because initHeader attaches its header to listView's inner
                // ListView.
                initHeader();
                ObservableRegistry.getInstance().get(ReloadObservable.class).notifyChanged();
                new LoadRecordsTask().execute();
            }
        }
	}
	
	private void initHeader() {
		PayResultHeaderView headerV = new PayResultHeaderView(this, new PayResultHeaderView.OnResultAction() {

			@Override
			public void goMainView() {
				// A goodsId of zero or less opens the lucky-item detail for gid buyData.channel
				// and closes this screen. A positive id opens MainActivity at the tab from
				// BottomBarView.getMainIndex and keeps this screen on the back stack.
				if (buyData.goodsId <= 0) {
					Intent it = new Intent(BuyResultActivity.this, LuckyItemDetailActivity.class);
					LotteryItem goods = new LotteryItem();

					goods.gid = buyData.channel;
					it.putExtra("LuckyItemDetailActivity.KEY_DATA", goods);
					it.putExtra("LuckyItemDetailActivity.KEY_SHOW_NEWEST_DETAIL", true);
					startActivity(it);
					finish();
				} else {
					Intent it = new Intent(BuyResultActivity.this, MainActivity.class);
					it.putExtra("extra_index", BottomBarView.getMainIndex(BuyResultActivity.this));
					startActivity(it);
				}
			}

			@Override
			public void goBuyHistoryView() {
				Intent it = new Intent(BuyResultActivity.this, UserBuyHistoryActivity.class);
				it.putExtra("UserBuyHistoryActivity.key_token", "UserBuyHistoryActivity.token_success");
				startActivity(it);
			}

			@Override
			public void goUserBalanceView() {
				Intent intent = new Intent(BuyResultActivity.this, ChargeActivity.class);
				startActivity(intent);
			}

		});
		headerV.showSuccessfullyBuy((int) buyData.amount, buyData.goodsId);
		if (buyData.goodsId > 0) {
			headerV.updateBuyTitle(Html.fromHtml(String.format(
					getString(R.string.happy_buy_buy_result_total_count), buyData.goodsId)));
		} else {
			headerV.updateBuyTitle(null);
		}
		ListView lv = (ListView) listView.getRefreshableView();
		lv.addHeaderView(headerV);

        // Any non-zero status is formatted into a short toast.
        if (buyData.status != 0) {
            Toast.makeText(this, String.format(getString(R.string.happy_buy_buy_successfully_toast), buyData.status), Toast.LENGTH_SHORT).show();
        }
    }
	
	private void initTitleBar() {
		TitleBar titleBar = (TitleBar) findViewById(R.id.titlebar);
		titleBar.setTitle(R.string.happy_buy_pay_result_title).setOnLeftClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent();
				LotteryItem item = new LotteryItem();
				item.id = buyData.title;
				// Back opens a detail screen for the item whose id is buyData.title: result -1
				// selects the lucky-item detail, any other value the PK goods detail, and this
				// screen then finishes.
				if (buyData.result == -1) {
					it.setClass(BuyResultActivity.this, LuckyItemDetailActivity.class);
					it.putExtra("LuckyItemDetailActivity.KEY_DATA", item);
				} else {
					it.setClass(BuyResultActivity.this, PkGoodsDetailActivity.class);
					it.putExtra("key_goods", item);
				}
				startActivity(it);
				finish();
			}
		});
	}
	
	private void initList() {
		listView = (PullToRefreshListView) findViewById(R.id.list_view);
		adapter = new CartPayRecordAdapter(this);
		// The adapter starts with the empty payRecords list; bindRecords later fills that same
		// list and notifies the adapter.
		adapter.setData(payRecords, "", 0);
		listView.setAdapter(adapter);
		
		listView.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>() {

			@Override
			public void onPullEvent(PullToRefreshBase<ListView> refreshView, PullToRefreshBase.State state,
					PullToRefreshBase.Mode direction) {
				Logger.debug("BuyResultActivity", "state: " + state + " direction: " + direction);
			}
		
		});
		
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			
			@Override 
			public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount){
			}
		});
	}

    @Override
    protected void onResume() {
        super.onResume();
        
        // Page and session tracking start here and end in onPause. The two counted events carry
        // buyData.amount and buyData.goodsId under the __ct__ key.
        StatsTracker.trackPageStart(LOG_TAG);
        StatsTracker.startSession(this);
        StatsTracker.logEvent(this, "BuyResult_Open");
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("__ct__", String.valueOf(buyData.amount));
        StatsTracker.logEventWithParams(this, "BuyResult_Whish_Count", params);
        
        params = new HashMap<String, String>();
        params.put("__ct__", String.valueOf(buyData.goodsId));
        StatsTracker.logEventWithParams(this, "BuyResult_Result_Count", params);
        //刷新购物车
		CartDataManager.getInstance().refresh(this, 0L, true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        
        StatsTracker.trackPageEnd(LOG_TAG);
        StatsTracker.endSession(this);
    }
    
    private void showTotalCount() {
    	TextView tv = (TextView)findViewById(R.id.buy_result_total_count);
    	// Uses the same format string as the header title, filled with buyData.goodsId.
    	String text = String.format(getResources().getString(R.string.happy_buy_buy_result_total_count), buyData.goodsId);
    	tv.setVisibility(View.VISIBLE);
    	tv.setText(Html.fromHtml(text));
    }
    
    private class LoadRecordsTask extends AsyncTask<Integer, Integer, List<UserInfo>> {
    	
    	@Override
    	protected void onPreExecute() {
    	    super.onPreExecute();
    	}
    	
    	@Override
		protected List<UserInfo> doInBackground(Integer... params) {
			return loadRecords(params);
		}

		@Override
		protected void onPostExecute(List<UserInfo> result) {
			bindRecords(result);
		}

		/**
		 * Returns null without a request when there is no session or the user id or token is
		 * empty. Otherwise it fetches records for buyData.title, passing 1 and null as the last
		 * two arguments.
		 */
		protected List<UserInfo> loadRecords(Integer... params) {
			List<UserInfo> result = null;
			
			Credentials credentials = UserManager.getSession(BuyResultActivity.this);
	        if(credentials != null) {
	        	String userId = credentials.getUser();
                String sessionId = credentials.getToken();
	        	if(!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(sessionId)) {
	        		result = ApiClient.getInstance().fetchUserRecords(buyData.title, userId, sessionId, 1, null);
	        	}
	        }
			return result;
		}

		protected void bindRecords(List<UserInfo> result) {
			// A null or empty result leaves the list empty and the total-count view untouched;
			// only the first record is shown.
			if(result != null && result.isEmpty() == false) {
				UserInfo info = result.get(0);
				ItemDetail itemDetail = new ItemDetail();
				itemDetail.name = buyData.title;
				
				if (buyData.desc != null) {
					// keep only the part after the first colon, unless the colon is last
					if (buyData.desc.contains(":") && !buyData.desc.endsWith(":")) {
						int index = buyData.desc.indexOf(":");
						itemDetail.desc = buyData.desc.substring(index + 1);
					} else {
						itemDetail.desc = buyData.desc;
					}
				}
				// Record fields are stored under other ItemDetail names: type into timestamp,
				// numCount into count, orderId into price, time into cover and numbers into
				// images.
				itemDetail.timestamp = buyData.type;
				itemDetail.count = info.numCount;
				itemDetail.price = info.orderId;
				itemDetail.cover = info.time;
				itemDetail.images = info.numbers;
				// Clearing first keeps the list at a single row.
				payRecords.clear();
				payRecords.add(itemDetail);
				adapter.notifyDataSetChanged();
				showTotalCount();
			}
		}
    }
}
