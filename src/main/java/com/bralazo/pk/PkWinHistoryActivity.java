/*
 * Shows the paged draw history for one group, with a trend table as the list header built from
 * data passed in the launching Intent. readIntent reads the group id, trend list, type and unit,
 * fills the trend header, and then loads page 1, or finishes the activity when the group id is not
 * positive. loadPage cancels any running HistoryLoadTask and starts a new one. The fetch reports
 * the page and total count through pageListener, which updates currentPage and totalCount.
 * showResult replaces the list for page 1 or lower and appends for later pages, then refreshes the
 * adapter.
 */
package com.bralazo.pk;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.api.model.Credentials;
import com.api.model.Lottery;
import com.api.model.UserManager;
import com.api.net.ApiClient;
import com.api.net.ApiClient.PageListener;
import com.bralazo.MainActivity;
import com.bralazo.util.NetworkUtils;
import com.bralazo.view.BottomBarView;
import com.bralazo.view.ExceptionView;
import com.bralazo.view.ListFootView;
import com.millionaire.happybuy.R;
import com.pulltorefresh.PullToRefreshBase;
import com.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class PkWinHistoryActivity extends Activity {
	private PullToRefreshListView listView;
	private long groupId;
	private HistoryAdapter adapter;
	private HistoryLoadTask loadTask;
	private ExceptionView emptyView;
	private PKTrendView trendView;
	private List<Lottery> historyItems = new ArrayList<Lottery>();
	private ListFootView footView;
	/**
	 * unit and pkType come from the intent and are passed to every row's bind.
	 */
	private int unit;
	private int pkType = 2;
	/**
	 * Changed only by pageListener. A pull-up requests currentPage + 1.
	 */
	private int currentPage = 1;
	/**
	 * A value of 0 means no total is known, and the end-of-list footer then stays hidden.
	 */
	private int totalCount = 0;

	List<Lottery> trendList = new ArrayList<Lottery>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pk_win_history_activity_layout);

		initViews();
		readIntent();
	}

	private void initViews() {
		TextView title = (TextView) findViewById(R.id.title);

		title.setText(R.string.happy_buy_pk_win_history_title);

		FrameLayout backLayout = (FrameLayout) findViewById(R.id.back);

		backLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				PkWinHistoryActivity.this.finish();
			}
		});

		listView = (PullToRefreshListView) findViewById(R.id.list_view);
		trendView = new PKTrendView(this);
		listView.getRefreshableView().addHeaderView(trendView);
		footView = new ListFootView(this);
		listView.getRefreshableView().addFooterView(footView);
		footView.hide();
		adapter = new HistoryAdapter();
		listView.setAdapter(adapter);

		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				loadPage(1);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				loadPage(currentPage+1);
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
				loadPage(1);
			}

			@Override
			public void onEmptyClick() {
				Intent intent = new Intent(PkWinHistoryActivity.this, MainActivity.class);
				// The empty-state button opens the main screen at the index that BottomBarView
				// reports.
				intent.putExtra("extra_index", BottomBarView.getMainIndex(PkWinHistoryActivity.this));
				startActivity(intent);
			}
		});
	}

	private void readIntent() {
		Intent intent = getIntent();

		if (intent == null) {
			finish();
		}

		// Read as an int with default -1 and widened to long. Both -1 and 0 end the activity
		// below.
		groupId = intent.getIntExtra("group_id", -1);
		trendList = (List<Lottery>) intent.getSerializableExtra("trend_list");
		pkType = intent.getIntExtra("pk_type", 2);
		unit = intent.getIntExtra("unit", 0);

		// The trend header is filled before the group id check, from whatever list the intent
		// carried.
		trendView.updateTable(pkType, trendList);

		if (groupId <= 0) {
			finish();
			return;
		}

		// Paging here starts at 1.
		loadPage(1);
	}

	private void loadPage(int pageIndex) {
		// A cancelled AsyncTask skips onPostExecute, so the old load cannot overwrite the list.
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}

		loadTask = new HistoryLoadTask();
		loadTask.setListener(pageListener);
		loadTask.setPage(pageIndex);
		loadTask.execute();
	}

	private PageListener pageListener = new PageListener() {
		@Override
		public void onPageLoaded(int page, int limit, int totalCount) {
			// Only a positive page is stored, and a page of 0 or less leaves both fields
			// unchanged. For example, a report of page 3 with total 45 sets currentPage to 3, so
			// the next pull-up asks for page 4.
			if (page > 0) {
				currentPage = page;
				PkWinHistoryActivity.this.totalCount = totalCount;
			}
		}
	};

	private class HistoryLoadTask extends AsyncTask<Void, Void, List<Lottery>> {
		private PageListener listener;
		private int page = 0;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected List<Lottery> doInBackground(Void... params) {
			return fetchHistory(params);
		}

		@Override
		protected void onPostExecute(List<Lottery> result) {
			showResult(result);
		}

		public void setPage(int page) {
			this.page = page;
		}

		public void setListener(PageListener listener) {
			this.listener = listener;
		}

		protected List<Lottery> fetchHistory(Void... params) {
			Credentials credentials = UserManager.getSession(PkWinHistoryActivity.this);
			return ApiClient.getInstance().fetchLotteries(credentials, groupId, page, listener);
		}

		protected void showResult(List<Lottery> result) {
			emptyView.showException();
			if (result != null && !result.isEmpty()) {
				// Page 1 or lower adopts the returned list itself, and later pages are appended
				// into that same list object.
				if (page <= 1) {
					historyItems = result;
				} else {
					historyItems.addAll(result);
				}

				// The footer marks the end of the data. For example, with a total of 45 and 45
				// rows loaded it is shown. An empty result skips this block, leaving the list and
				// footer as they were.
				if (totalCount != 0 && totalCount == historyItems.size()) {
					footView.show();
				} else {
					footView.hide();
				}
			}

			// The adapter receives the same list reference, not a copy, so appends are visible
			// after the notify.
			if (adapter != null) {
				adapter.setItems(historyItems);
				adapter.notifyDataSetChanged();
			}

			if (listView != null) {
				listView.onRefreshComplete();
			}

			// The network error is shown only when nothing came back, there is no connection and
			// the empty view is not already showing, so the two messages do not appear together.
			if ((result == null || result.isEmpty()) && !NetworkUtils.isNetworkConnected(PkWinHistoryActivity.this) && emptyView.getVisibility() != View.VISIBLE) {
				NetworkUtils.showNetworkError(PkWinHistoryActivity.this);
			}
		}
	}

	public class HistoryAdapter extends BaseAdapter {
		/**
		 * Holds the caller's list reference. getCount treats null as no rows.
		 */
		private List<Lottery> items;

		public void setItems(List<Lottery> items) {
			this.items = items;
		}

		@Override
		public int getCount() {
			return items == null ? 0 : items.size();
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
				convertView = new PKHistoryItem(PkWinHistoryActivity.this);
			}

			// Positions here exclude the header and footer, which ListView wraps around this
			// adapter. Each row is bound with a fixed 1 plus the activity's unit and pkType.
			Lottery history = items.get(position);
			((PKHistoryItem) convertView).bind(history, 1, unit, pkType);
			return convertView;
		}

	}
}
