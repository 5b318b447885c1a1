/*
 * Shows a paged, pull-to-refresh list of past lottery results for the goods id passed in the
 * launching Intent, and renders each row with the Intent's price. requestPage cancels any running
 * HistoryLoadTask and starts a new one, so only one fetch is active at a time. The task fetches on
 * a background thread. In onPostExecute it first hands the server's paging numbers to
 * pageListener, then merges the rows through showResult. Pull-down reloads page 1 and pull-up asks
 * for page + 1; the shared page and totalCount fields decide which page comes next and whether the
 * list footer is shown.
 */
package com.bralazo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.api.model.Credentials;
import com.api.model.Lottery;
import com.api.model.UserManager;
import com.api.net.ApiClient;
import com.bralazo.MainActivity;
import com.bralazo.util.NetworkUtils;
import com.bralazo.util.StatsTracker;
import com.bralazo.view.AnnouncedHistoryItem;
import com.bralazo.view.BottomBarView;
import com.bralazo.view.ExceptionView;
import com.bralazo.view.ListFootView;
import com.millionaire.happybuy.R;
import com.pulltorefresh.PullToRefreshBase;
import com.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class LuckyHistoryActivity extends Activity {

	private static final String TAG = LuckyHistoryActivity.class.getSimpleName();
	private PullToRefreshListView listView;
	private ListFootView footView;
	private ExceptionView emptyView;
	private HistoryAdapter historyAdapter;
	private HistoryLoadTask loadTask;
	private List<Lottery> historyList = new ArrayList<Lottery>();
	/**
	 * Last page the server confirmed, starting at 1. Only pageListener changes it, and only for a
	 * reported page above 0.
	 */
	private int page = 1;
	/**
	 * Item count last reported by the server. It stays 0 until the first reply, and while it is 0
	 * the footer stays hidden.
	 */
	private int totalCount = 0;
	
	private long goodsId;
	/**
	 * Passed to every row's bindView; it is 1 when the Intent carries no price extra.
	 */
	private int price;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history_activity_layout);
		initViews();
		
		// Loading starts after initViews, so the adapter, footer and empty view already exist when
		// the first result arrives.
		loadIntentExtras();
	}

	private void loadIntentExtras() {
		Intent intent = getIntent();
		if (intent == null)
			finish();
		goodsId = intent.getIntExtra("goods_id", -1);
		price = intent.getIntExtra("price", 1);
		// A missing or non-positive goods id (the extra defaults to -1) closes the screen without
		// requesting anything.
		if (goodsId <= 0) {
			finish();
			return;
		}
		requestPage(1);
	}

	private void requestPage(int targetPage) {
		// cancel(true) makes AsyncTask skip onPostExecute for the old task. A late reply to an
		// earlier request therefore cannot overwrite the list or the paging fields.
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		loadTask = new HistoryLoadTask();
		loadTask.setListener(pageListener);
		loadTask.setPage(targetPage);
		loadTask.execute();
	}

	private void initViews() {
		listView = (PullToRefreshListView) findViewById(R.id.list_view);
		footView = new ListFootView(LuckyHistoryActivity.this);
		((ListView) listView.getRefreshableView()).addFooterView(footView);
		// The footer sits on the inner ListView, not on the pull-to-refresh wrapper. It starts
		// hidden until showResult finds that every known item is loaded.
		footView.hide();
		historyAdapter = new HistoryAdapter();
		listView.setAdapter(historyAdapter);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				requestPage(1);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// For example, once page 2 has been confirmed, pull-up requests page 3. If no
				// reply was confirmed, page keeps its last value and the same next page is asked
				// for again.
				requestPage(page + 1);
			}
		});
		initEmptyView();
		listView.setEmptyView(emptyView);
	}

	private void initEmptyView() {
		emptyView = (ExceptionView) findViewById(R.id.emptyView);
		emptyView.setViewInitialize(new ExceptionView.ViewInitialize() {

			@Override
			public void setEmptyView() {
				emptyView.setMessage(R.string.happy_buy_no_last_goods_data);
				emptyView.setButtonText(R.string.happy_buy_buy_quickly);
				emptyView.setImageView(R.drawable.my_activitys_empty_icon);
			}

			@Override
			public void onReloadClick() {
				requestPage(1);
			}

			@Override
			public void onEmptyClick() {
				Intent intent = new Intent(LuckyHistoryActivity.this, MainActivity.class);
				// The main screen opens at whatever index BottomBarView.getMainIndex returns,
				// passed as the extra_index extra.
				int index = BottomBarView.getMainIndex(LuckyHistoryActivity.this);
				intent.putExtra("extra_index", index);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatsTracker.trackPageStart(TAG);
		StatsTracker.startSession(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatsTracker.trackPageEnd(TAG);
		StatsTracker.endSession(this);
	}

	@Override
	protected void onDestroy() {
		// Cancelling here keeps a pending result from touching views after the activity is gone.
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		super.onDestroy();
	}

	private class HistoryLoadTask extends AsyncTask<Void, Void, List<Lottery>> {

		/**
		 * This is the requested page, unlike the activity's page field, which holds the confirmed
		 * one. showResult uses it to choose between replacing and appending.
		 */
		private int page = 0;
		private ApiClient.PageListener listener;
		/**
		 * Stays false when the API never calls its listener; the activity's paging fields are then
		 * left unchanged.
		 */
		private boolean replied = false;
		private int replyPage;
		private int replyPageCount;
		private int replyItemCount;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected List<Lottery> doInBackground(Void... params) {
			return fetchHistory(params);
		}

		@Override
		protected void onPostExecute(List<Lottery> result) {
			// pageListener runs before showResult so that totalCount is already current when the
			// footer is decided.
			if (replied && listener != null)
				listener.onPageLoaded(replyPage, replyPageCount, replyItemCount);
			showResult(result);
		}

		public void setPage(int page) {
			this.page = page;
		}

		public void setListener(ApiClient.PageListener listener) {
			this.listener = listener;
		}

		protected List<Lottery> fetchHistory(Void... params) {
			Credentials creds = UserManager.getSession(LuckyHistoryActivity.this);
			// The server's page and item counts are kept here and handed to pageListener in
			// onPostExecute, so a cancelled request leaves the activity's paging state alone.
			return ApiClient.getInstance().fetchLotteries(creds, goodsId, page, new ApiClient.PageListener() {

				@Override
				public void onPageLoaded(int p, int pageCount, int itemCount) {
					replyPage = p;
					replyPageCount = pageCount;
					replyItemCount = itemCount;
					replied = true;
				}
			});
		}

		protected void showResult(List<Lottery> result) {
			emptyView.showException();
			if (result != null && !result.isEmpty()) {
				// A request for page 1 or below replaces the list, and later pages append. For
				// example, 10 rows on page 2 after 10 existing rows give 20; with totalCount 20
				// the footer then shows.
				if (page <= 1)
					historyList = result;
				else
					historyList.addAll(result);
				// the footer is shown once every item of the known total has been loaded
				if (totalCount == 0 || totalCount != historyList.size())
					footView.hide();
				else
					footView.show();
			}
			// The adapter gets historyList on every result, including empty or failed ones, so the
			// previous rows stay on screen when nothing new arrived.
			if (historyAdapter != null) {
				historyAdapter.setItems(historyList);
				historyAdapter.notifyDataSetChanged();
			}
			// Runs for every outcome, so the pull indicator is stopped even when the fetch failed.
			if (listView != null)
				listView.onRefreshComplete();
			if (result == null || result.isEmpty()) {
				// NetworkUtils.showNetworkError is called only when the device is offline and the
				// empty view is not already visible.
				if (!NetworkUtils.isNetworkConnected(LuckyHistoryActivity.this)) {
					if (emptyView.getVisibility() != View.VISIBLE)
						NetworkUtils.showNetworkError(LuckyHistoryActivity.this);
				}
			}
		}

	}

	public class HistoryAdapter extends BaseAdapter {

		private List<Lottery> items;

		public void setItems(List<Lottery> items) {
			this.items = items;
		}

		@Override
		public int getCount() {
			// A null item list counts as empty, so the list can be drawn before the first result.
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
			if (convertView == null) {
				// A new AnnouncedHistoryItem is built only when there is no recycled row to reuse.
				convertView = new AnnouncedHistoryItem(LuckyHistoryActivity.this);
			}
			((AnnouncedHistoryItem) convertView).bindView(items.get(position), price);
			convertView.setBackgroundColor(getResources().getColor(R.color.global_background_color));
			// The last row hides its divider. Other rows must set it back to visible, because a
			// recycled row may still carry GONE from an earlier last-row use.
			if (position == items.size() - 1) {
				((AnnouncedHistoryItem) convertView).setDividerVisibility(View.GONE);
			} else {
				((AnnouncedHistoryItem) convertView).setDividerVisibility(View.VISIBLE);
			}
			return convertView;
		}

	}

	private ApiClient.PageListener pageListener = new ApiClient.PageListener() {

		@Override
		public void onPageLoaded(int page, int pageCount, int itemCount) {
			// Replies with a page of 0 or below are ignored, so they cannot reset paging or the
			// total.
			if (page > 0) {
				LuckyHistoryActivity.this.page = page;
				totalCount = itemCount;
			}
		}
	};

}
