/*
 * Shows a pull-to-refresh list of purchase records for the user id given through setUid, loading
 * them one page at a time on a background task. reload installs a new adapter over records and
 * fetches page 1. A pull-down also fetches page 1, and a pull-up fetches the page after the last
 * one that returned rows. Each new request cancels the pending task, so only the latest load
 * delivers results. Page 1 replaces records and later pages are appended, while the empty view
 * switches between its loading and exception states around each load.
 */
package com.bralazo.user;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.api.model.Credentials;
import com.api.model.LotteryItem;
import com.api.model.LotteryResult;
import com.api.model.UserManager;
import com.api.net.ApiClient;
import com.bralazo.message.CommandUtil;
import com.bralazo.pk.PkGoodsDetailActivity;
import com.bralazo.view.BuyHistoryItemView;
import com.bralazo.view.ExceptionView;
import com.millionaire.happybuy.R;
import com.pulltorefresh.PullToRefreshBase;
import com.pulltorefresh.PullToRefreshListView;
import com.bralazo.util.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

public class BuyHistoryView extends LinearLayout {

	private PullToRefreshListView listView;
	private ExceptionView emptyView;

	/**
	 * The adapter reads this list. applyRecords swaps it for the server's list on page 1, so the
	 * adapter has to be pointed at it again through setItems after every load.
	 */
	private List<LotteryResult> records = new ArrayList<LotteryResult>();
	private BuyHistoryAdapter adapter;
	private BuyHistoryLoadTask loadTask = null;
	/**
	 * The last page that came back with rows, and a pull-up asks for page + 1. Example: once pages
	 * 1 and 2 have loaded, a pull-up asks for 3. If page 3 is empty, this stays 2 and the next
	 * pull-up asks for 3 again.
	 */
	private int page = 1;
	/**
	 * The user whose records are fetched. Each row also receives it in bindData.
	 */
	private String uid;
	
	public BuyHistoryView(Context context) {
		super(context);
		initView(context);
	}

	private void initView(Context context) {
		inflate(context, R.layout.user_buy_history_view_layout, this);
		setOrientation(VERTICAL);
		setupListView();
	}

	private void setupListView() {
		listView = (PullToRefreshListView) findViewById(R.id.list_view);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				loadPage(1);
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				loadPage(page + 1);
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The record comes from the tag that getView set on the row, not from the click
				// position.
				LotteryResult record = (LotteryResult) view.getTag();
				if (record != null) {
					// PK 0 opens through the command "2#<id>". Any other PK value opens
					// PkGoodsDetailActivity with a LotteryItem carrying only the id.
					if (record.refer.pk == 0) {
						String cmd = "2#" + record.refer.id;
						CommandUtil.executeCommand(getContext(), cmd);
					}else {
						Intent in = new Intent(getContext(), PkGoodsDetailActivity.class);
						LotteryItem item = new LotteryItem();
						item.id = record.refer.id;
						in.putExtra("key_goods", item);
						getContext().startActivity(in);
					}
				}
			}
		});
		
		setupEmptyView();
	}
	
	private void setupEmptyView() {
		emptyView = (ExceptionView) findViewById(R.id.emptyView);
		emptyView.setVisibility(View.VISIBLE);
		emptyView.setViewInitialize(new ExceptionView.ViewInitialize() {

			@Override
			public void setEmptyView() {
				emptyView.setMessage(R.string.happy_buy_buy_hisory_empty);
				emptyView.setButtonText(R.string.happy_buy_reload_quickly);
				emptyView.setImageView(R.drawable.my_activitys_empty_icon);
			}

			@Override
			public void onReloadClick() {
				loadPage(1);
			}

			@Override
			public void onEmptyClick() {
				loadPage(1);
			}
		});
			listView.setEmptyView(emptyView);
	}
	
	public void setUid(String uid) {
		// A null stored uid always counts as a change. On a change the old rows are cleared at
		// once so the previous user's records are not left on screen. No load is started here, so
		// the caller still has to call reload.
		if (this.uid == null || !TextUtils.equals(uid, this.uid)) {
			this.uid = uid;
			if ((adapter != null) && (records != null)) {
				records.clear();
				adapter.setItems(records);
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	public void reload() {
		// A new adapter is created on every call and bound to the current records before page 1 is
		// requested.
		adapter = new BuyHistoryAdapter();
		adapter.setItems(records);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		loadPage(1);
	}
	
	private void loadPage(int page) {
		// Cancelling the earlier task means its onPostExecute does not run, so a slow older
		// request cannot overwrite newer results.
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		loadTask = new BuyHistoryLoadTask();
		loadTask.setCallback(pageCallback);
		loadTask.setPage(page);
		loadTask.execute();
	}

	private ApiClient.PageListener pageCallback = new ApiClient.PageListener() {
		
		@Override
		public void onPageLoaded(int curPage, int curSize, int allSize) {
			// Only a page that brought rows moves the counter, so an empty page at the end does
			// not advance it.
			if (curSize > 0) {
				page = curPage;
			}
		}
	};
	
	private class BuyHistoryAdapter extends BaseAdapter {

		private List<LotteryResult> items;

		public void setItems(List<LotteryResult> items) {
			this.items = items;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return (items == null) ? 0 : items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			BuyHistoryItem item = null;
			if (convertView == null) {
				item = new BuyHistoryItem(getContext());
				convertView = item;
			} else {
				// Recycled rows can only be BuyHistoryItem, because this adapter creates no other
				// row type.
				item = (BuyHistoryItem) convertView;
			}
			LotteryResult order = items.get(position);
			item.bindData(order, uid);
			item.setTag(order);
			return convertView;
		}

	}

	private class BuyHistoryLoadTask extends AsyncTask<Void, Void, List<LotteryResult>> {

		/**
		 * This shadows the outer page. Inside the task it holds the requested page, not the last
		 * page that loaded.
		 */
		private int page = 0;
		private ApiClient.PageListener callback;
		
		@Override
		protected List<LotteryResult> doInBackground(Void... params) {
			return fetchRecords(params);
		}

		@Override
		protected void onPostExecute(List<LotteryResult> result) {
			applyRecords(result);
		}

		public void setPage(int page) {
			this.page = page;
		}
		
		public void setCallback(ApiClient.PageListener callback) {
			this.callback = callback;
		}
		
		@Override
		protected void onPreExecute() {
			emptyView.showLoading();
		}
		
		protected List<LotteryResult> fetchRecords(Void... params) {
			String user = null, token = null;
			// Without a session, user and token stay null and are still passed to the request.
			Credentials session = UserManager.getSession(getContext());
			if (session != null) {
				user = session.getUser();
				token = session.getToken();			
			}
			// pageCallback is handed to the request so that the outer page counter can follow what
			// the server returned.
			return ApiClient.getInstance().fetchMyLotteryRecords(user, token, page, uid, callback);
		}

		
		protected void applyRecords(List<LotteryResult> results) {
			super.onPostExecute(results);
			// Ends the loading state before the result is checked, on every path.
			emptyView.showException();
			if ((results != null) && !results.isEmpty()) {
				if (records == null) {
					records = new ArrayList<LotteryResult>();
				}

				// Here page is the task's requested page. A value of 1 or less replaces records
				// with the result list, and higher pages append to it.
				if (page <= 1) {
					records = results;
				} else {
					records.addAll(results);
				}

				if (adapter == null) {
					adapter = new BuyHistoryAdapter();
				}
				adapter.setItems(records);
				adapter.notifyDataSetChanged();
			}else {
				// For an empty or failed result, the network error appears only when the empty
				// view is hidden and there is no connection.
				if ((emptyView.getVisibility() != View.VISIBLE) && !NetworkUtils.isNetworkConnected(getContext())) {
					NetworkUtils.showNetworkError(getContext());
				}
			}
			if (listView != null) {
				// Stops the pull animation whether or not rows arrived.
				listView.onRefreshComplete();
			}
		}

	}

	private class BuyHistoryItem extends BuyHistoryItemView {

		public BuyHistoryItem(Context context) {
			super(context);
			initItem(context);
		}

		private void initItem(Context context) {

		}
	}

	
}
