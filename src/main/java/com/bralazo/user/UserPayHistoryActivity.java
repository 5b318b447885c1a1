/*
 * Shows the signed-in user's transaction history in a pull-to-refresh list with paging: pulling
 * down reloads page 1, and pulling up asks for the page after currentPage. Each load runs in a
 * LoadPayHistoryTask that replaces any running one. The task fetches with the session's
 * credentials, records the page numbers the client reports, and forwards them on the main thread
 * to pageListener, which moves currentPage. Page 1 replaces the list and later pages append to it.
 * The empty view offers a reload and a way into the charge screen.
 */
package com.bralazo.user;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.api.model.AccountRecord;
import com.api.model.Credentials;
import com.api.model.UserManager;
import com.api.net.ApiClient;
import com.bralazo.view.ExceptionView;
import com.bralazo.view.TitleBar;
import com.bralazo.view.adapter.UserPayHistoryAdapter;
import com.millionaire.happybuy.R;
import com.pay.ChargeActivity;
import com.pulltorefresh.PullToRefreshBase;
import com.pulltorefresh.PullToRefreshListView;
import com.bralazo.util.NetworkUtils;
import com.bralazo.util.StatsTracker;

import java.util.ArrayList;
import java.util.List;

public class UserPayHistoryActivity extends Activity {

	private static final String TAG = UserPayHistoryActivity.class.getSimpleName();
	private PullToRefreshListView listView;
	private LoadPayHistoryTask loadTask = null;
	private UserPayHistoryAdapter adapter;
	private List<AccountRecord> payHistoryList;
	private ExceptionView emptyView;
	/**
	 * Last page the server confirmed; the next pull up asks for currentPage + 1. Only positive
	 * reported pages are accepted, so a failed load leaves it unchanged and the next pull up asks
	 * for the same page again.
	 */
	private int currentPage = 1;
	private ApiClient.PageListener pageListener = new ApiClient.PageListener() {
		@Override
		public void onPageLoaded(int currentPage, int totalPage, int totalCount) {
			if (currentPage > 0) {
				UserPayHistoryActivity.this.currentPage = currentPage;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		payHistoryList = new ArrayList<>();
		setContentView(R.layout.activity_user_pay_history);
		setupTitleBar();
		initListView();
		loadPage(1);
	}


	private void setupTitleBar() {
		TitleBar title = (TitleBar) findViewById(R.id.titlebar);
		title.setRightTextBg(R.drawable.btn_background_with_white_circle_line).
				setRightTextBgPadding(10, 5, 10, 5).setRightText(R.string.happy_buy_pay_charge_title).setOnRightClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UserPayHistoryActivity.this, ChargeActivity.class);
				UserPayHistoryActivity.this.startActivity(intent);
			}
		});
	}

	private void initListView() {
		View header = LayoutInflater.from(this).inflate(R.layout.pay_history_head_view, null);
		listView = (PullToRefreshListView) findViewById(R.id.list_view);
		((ListView) listView.getRefreshableView()).addHeaderView(header);
		adapter = new UserPayHistoryAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				loadPage(1);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				loadPage(currentPage + 1);
			}
		});

		initEmptyView();
		listView.setEmptyView(emptyView);
	}

	private void initEmptyView() {
		emptyView = (ExceptionView) findViewById(R.id.emptyView);
		// The empty view's reload asks for page 1 again, and its button opens the charge screen.
		emptyView.setViewInitialize(new ExceptionView.ViewInitialize() {
			@Override
			public void setEmptyView() {
				emptyView.setMessage(R.string.happy_buy_pay_hisory_empty);
				emptyView.setButtonText(R.string.happy_buy_pay_quickly);
				emptyView.setImageView(R.drawable.transaction_empty_icon);
			}

			@Override
			public void onReloadClick() {
				loadPage(1);
			}

			@Override
			public void onEmptyClick() {
				openCharge();
			}
		});
	}


	private void openCharge() {
		Intent intent = new Intent(this, ChargeActivity.class);
		startActivity(intent);
	}

	@Override
	protected void onStart() {
		super.onStart();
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
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Cancelling stops a pending load from updating views after the activity is gone.
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		super.onDestroy();
	}


	/**
	 * Only one load runs at a time. A cancelled AsyncTask gets onCancelled instead of
	 * onPostExecute, so results of a replaced load never reach the list.
	 */
	private void loadPage(int pageNo) {
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		loadTask = new LoadPayHistoryTask();
		loadTask.setListener(pageListener);
		loadTask.setPage(pageNo);
		loadTask.execute();
	}

	private class LoadPayHistoryTask extends AsyncTask<Integer, Void, List<AccountRecord>> {
		private int page = 0;
		private ApiClient.PageListener listener;
		private boolean pageReported = false;
		private int reportedCurrent, reportedTotal, reportedCount;
		/**
		 * Called from inside fetchTransactions during doInBackground. It only stores the values,
		 * and onPostExecute forwards them on the main thread, where currentPage is changed.
		 */
		private final ApiClient.PageListener pageRecorder = new ApiClient.PageListener() {
			@Override
			public void onPageLoaded(int currentPage, int totalPage, int totalCount) {
				reportedCurrent = currentPage;
				reportedTotal = totalPage;
				reportedCount = totalCount;
				pageReported = true;
			}
		};

		public void setPage(int page) {
			this.page = page;
		}

		public void setListener(ApiClient.PageListener listener) {
			this.listener = listener;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			emptyView.showLoading();
		}

		@Override
		protected List<AccountRecord> doInBackground(Integer... params) {
			List<AccountRecord> ret = null;
			// Without a session, or with an empty user or token, the result is null and the
			// current list is left as it was.
			Credentials credentials = UserManager.getSession(UserPayHistoryActivity.this);
			if (credentials != null) {
				String user = credentials.getUser();
				String token = credentials.getToken();
				if (!TextUtils.isEmpty(user) && !TextUtils.isEmpty(token)) {
					ApiClient client = ApiClient.getInstance();
					ret = client.fetchTransactions(user, token, page, pageRecorder);
				}
			}
			return ret;
		}

		@Override
		protected void onPostExecute(List<AccountRecord> result) {
			// Loading state ends whatever the outcome, and the pull-to-refresh indicator is
			// released even when the result is null.
			emptyView.showException();
			if (pageReported && listener != null) {
				listener.onPageLoaded(reportedCurrent, reportedTotal, reportedCount);
			}
			if (listView != null) {
				listView.onRefreshComplete();
			}
			if (result != null) {
				// Page 1 (or lower) replaces the list with the returned list object; later pages
				// append to it.
				if (page <= 1) {
					payHistoryList = result;
				} else {
					payHistoryList.addAll(result);
				}
				if (adapter != null) {
					adapter.setDataList(payHistoryList);
					adapter.notifyDataSetChanged();
				}
			}
			// A network error is shown only while the empty view is hidden, so a list that still
			// has rows tells the user the connection is down.
			if (!NetworkUtils.isNetworkConnected(UserPayHistoryActivity.this)) {
				if (emptyView.getVisibility() != View.VISIBLE) {
					NetworkUtils.showNetworkError(UserPayHistoryActivity.this);
				}
			}
			super.onPostExecute(result);
		}

	}

}
