/*
 * Lists the shows of the user set through setUid, with pull-to-refresh paging. Calling refresh or
 * pulling down loads page 1, and pulling up loads the page after the last non-empty one. Each load
 * runs on a UserShowLoadTask that replaces any task still running. The task asks ShowDataManager
 * for the shows, and its ApiResult reports whether the token expired. An expired token is handled
 * through UserManager and the rows are left unchanged. After a non-empty load, the verifiedAt of
 * the last item on that page is stored in LongStore.
 */
package com.bralazo.user;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.api.cache.LongStore;
import com.api.model.UserManager;
import com.api.model.detail.ProductItem;
import com.api.net.ApiClient;
import com.api.net.ApiService;
import com.api.net.ShowDataManager;
import com.bralazo.message.CommandUtil;
import com.bralazo.view.ExceptionView;
import com.bralazo.view.adapter.UserShowListAdapter;
import com.millionaire.happybuy.R;
import com.pulltorefresh.PullToRefreshBase;
import com.pulltorefresh.PullToRefreshListView;
import com.bralazo.util.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

public class UserShowListView extends LinearLayout {

	private View rootView;
	private PullToRefreshListView listView;
	private ExceptionView emptyView;
	private UserShowListAdapter adapter;
	private List<ProductItem> shows = new ArrayList<ProductItem>();

	private int page = 1;
	private String uid;
	private UserShowLoadTask loadTask = null;

	public UserShowListView(Context context) {
		super(context);
		initView(context);
	}

	private void initView(Context context) {
		rootView = View.inflate(context, R.layout.all_user_show_list_view, this);
		setupListView();
	}

	private void setupListView() {
		listView = (PullToRefreshListView) rootView.findViewById(R.id.list_view);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				loadPage(1);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				loadPage(page + 1);
			}

		});

		setupEmptyView();
		((ListView) listView.getRefreshableView()).setEmptyView(emptyView);
		adapter = new UserShowListAdapter(getContext());
		// Replaces the list made by the field initializer with a new one that the adapter then
		// shares.
		shows = new ArrayList<ProductItem>();
		adapter.setData(shows);
		listView.setAdapter(adapter);

	}

	public void setUid(String uid) {
		// A change clears the shown rows right away but does not start a load.
		if (this.uid == null || !TextUtils.equals(uid, this.uid)) {
			this.uid = uid;
			if ((adapter != null) && (shows != null)) {
				shows.clear();
				adapter.setData(shows);
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void setupEmptyView() {
		emptyView = (ExceptionView) rootView.findViewById(R.id.emptyView);
		emptyView.setVisibility(View.VISIBLE);
		emptyView.setViewInitialize(new ExceptionView.ViewInitialize() {

			@Override
			public void setEmptyView() {
				emptyView.setMessage(R.string.happy_buy_order_list_empty);
				emptyView.setButtonText(R.string.happy_buy_buy_quickly);
				emptyView.setImageView(R.drawable.my_camera_empty_icon);
			}

			@Override
			public void onReloadClick() {
				loadPage(1);
			}

			@Override
			public void onEmptyClick() {
				// The empty state's button runs the command "0#" through CommandUtil.
				CommandUtil.executeCommand(getContext(), "0#");
			}
		});

	}

	public void refresh() {
		loadPage(1);
	}

	private void loadPage(int page) {
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		loadTask = new UserShowLoadTask();
		loadTask.setCallback(pageCallback);
		loadTask.setPage(page);
		loadTask.execute();
	}

	private ApiClient.PageListener pageCallback = new ApiClient.PageListener() {

		@Override
		public void onPageLoaded(int curPage, int curSize, int allSize) {
			// Only a non-empty page moves the counter, so pulling up after an empty page asks for
			// that same page again.
			if (curSize > 0) {
				page = curPage;
			}
		}
	};

	private class UserShowLoadTask extends AsyncTask<Integer, Void, List<ProductItem>> {

		/**
		 * This shadows the outer page. Inside the task it holds the requested page.
		 */
		private int page = 0;
		/**
		 * The field initializer runs when loadPage creates the task, so the context is read on the
		 * calling thread before doInBackground runs.
		 */
		private Context context = getContext();
		private ApiClient.PageListener callback;
		/**
		 * getUserShows fills this during the request and applyShows reads it back. Each task has
		 * its own instance.
		 */
		private ApiService.ApiResult query = new ApiService.ApiResult();

		@Override
		protected List<ProductItem> doInBackground(Integer... params) {
			return fetchShows(params);
		}

		@Override
		protected void onPostExecute(List<ProductItem> result) {
			applyShows(result);
		}

		public void setPage(int page) {
			this.page = page;
		}

		public void setCallback(ApiClient.PageListener callback) {
			this.callback = callback;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			emptyView.showLoading();
		}

		protected List<ProductItem> fetchShows(Integer... params) {
			return ShowDataManager.getInstance().getUserShows(context, uid, page, callback, query);
		}

		protected void applyShows(List<ProductItem> list) {

			// On an expired token the method ends the loading state and returns. Rows are skipped.
			if (query.isTokenExpired()) {
				UserManager.handleInvalidToken(getContext());
				emptyView.showException();
				if (listView != null) {
					listView.onRefreshComplete();
				}
				return;
			}
			if ((list != null) && !list.isEmpty()) {
				// Page 1 or less replaces shows with the result list, and higher pages append to
				// it.
				if (page <= 1) {
					shows = list;
				} else {
					shows.addAll(list);
				}

				if (adapter != null) {
					adapter.setData(shows);
					adapter.notifyDataSetChanged();
				}
				// Takes the last item of this page, not of the whole list. Example: after page 2
				// is appended, the stored value is the verifiedAt of page 2's last item.
				long show_id = list.get(list.size() - 1).verifiedAt;
				LongStore.getInstance().setValue(show_id);
			} else {
				// An empty or failed page shows the network error only when there is no connection
				// and the empty view is hidden.
				if (!NetworkUtils.isNetworkConnected(getContext()) && emptyView.getVisibility() != View.VISIBLE) {
					NetworkUtils.showNetworkError(getContext());
				}
			}

			emptyView.showException();
			if (listView != null) {
				listView.onRefreshComplete();
			}
			super.onPostExecute(list);
		}

	}

}
