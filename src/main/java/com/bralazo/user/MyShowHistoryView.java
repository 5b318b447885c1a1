/*
 * Lists the signed-in user's own shows with pull-to-refresh paging, under a tappable tip banner.
 * Calling refresh or pulling down loads page 1, and pulling up loads currentPage + 1. Each load
 * runs on a ShowLoadTask that cancels any earlier task. Page 1 replaces shows and later pages are
 * appended, then the list is pushed into the MyShowListAdapter. Item clicks reach the adapter
 * through setOnItemClickListener.
 */
package com.bralazo.user;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.api.model.Credentials;
import com.api.model.UserManager;
import com.api.model.detail.ProductItem;
import com.api.net.ApiClient;
import com.api.net.ShowDataManager;
import com.bralazo.MainActivity;
import com.bralazo.theme.ThemeManager;
import com.bralazo.view.BottomBarView;
import com.bralazo.view.ExceptionView;
import com.bralazo.view.adapter.MyShowListAdapter;
import com.millionaire.happybuy.R;
import com.pulltorefresh.PullToRefreshBase;
import com.pulltorefresh.PullToRefreshListView;
import com.bralazo.util.ActivityLauncher;
import com.bralazo.util.EventReporter;
import com.bralazo.util.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

public class MyShowHistoryView extends LinearLayout {

	private PullToRefreshListView listView;
	private ExceptionView emptyView;
	
	private MyShowListAdapter adapter;
	/**
	 * Null until the first non-empty load. The adapter is built with this null and receives the
	 * loaded list later through setData.
	 */
	private List<ProductItem> shows;
	
	private ShowItemListener itemClickListener = null;
	
	private ShowLoadTask loadTask = null;
	/**
	 * Both pageCallback and applyShows write this value, and a pull-up requests the page after it.
	 */
	private int currentPage = 1;
	
	public MyShowHistoryView(Context context) {
		super(context);
		initView(context);
	}
	
	private void initView(Context context){
		
		inflate(context, R.layout.my_show_history_view_layout, this);
		setupListView();
	}
	
	private void setupListView() {
		TextView topTips = (TextView) findViewById(R.id.tips);
		// The tip text is an HTML string resource, and its format argument is filled with the
		// current theme colour in hex.
		topTips.setText(Html.fromHtml(String.format(getResources().getString(R.string.happy_buy_my_show_list_top_tips_string),
				ThemeManager.getInstance().getTheme().getThemeColorHex())));
		int size = getResources().getDimensionPixelSize(R.dimen.show_tips_image_size);
		Drawable shareDrawable = getResources().getDrawable(R.drawable.show_share);
		// setCompoundDrawables draws nothing for a drawable without bounds, so a square of the
		// configured size is set first.
		shareDrawable.setBounds(0, 0, size, size);
		topTips.setCompoundDrawables(shareDrawable, null, null, null);
		topTips.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivityLauncher.launch(getContext(), MyShowTipsActivity.class);
				EventReporter.reportMyshowBannerTipsClick(getContext());
			}
		});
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
				loadPage(currentPage + 1);
			}
			
		});
		
		setupEmptyView();
		listView.setEmptyView(emptyView);
		adapter = new MyShowListAdapter(getContext(), shows);
		listView.setAdapter(adapter);
	}
	
	public void refresh() {
		loadPage(1);
	}
	
	public void setOnItemClickListener(ShowItemListener itemClickListener) {
		this.itemClickListener = itemClickListener;
		// This forwards straight to the adapter, so it works only once setupListView has created
		// the adapter. The constructor makes sure of that.
		adapter.setOnShowItemClickListener(this.itemClickListener);
	}
	
	private void setupEmptyView() {
		emptyView = (ExceptionView) findViewById(R.id.emptyView);
		emptyView.setViewInitialize(new ExceptionView.ViewInitialize() {
			
			@Override
			public void setEmptyView() {
				emptyView.setMessage(R.string.happy_buy_order_list_empty);
				emptyView.setButtonText(R.string.happy_buy_buy_quickly);
				emptyView.setImageView(R.drawable.no_message);
			}
			
			@Override
			public void onReloadClick() {
				loadPage(1);				
			}
			
			@Override
			public void onEmptyClick() {
				// The empty state's button leaves this screen for MainActivity, opening the tab
				// returned by BottomBarView.getMainIndex.
				Intent intent = new Intent(getContext(), MainActivity.class);
				intent.putExtra("extra_index", BottomBarView.getMainIndex(getContext()));
				getContext().startActivity(intent);
			}
		});
		
	}
	
	private void loadPage(int page) {
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		loadTask = new ShowLoadTask();
		loadTask.setCallback(pageCallback);
		loadTask.setPage(page);
		loadTask.execute();
	}
	
	private ApiClient.PageListener pageCallback = new ApiClient.PageListener() {
		
		@Override
		public void onPageLoaded(int curPage, int curSize, int allSize) {
			// Accepts any positive page number even when that page brought no rows, while
			// applyShows only counts non-empty results.
			if (curPage > 0) {
				currentPage = curPage;
			}
		}
	};
	
	
	private class ShowLoadTask extends AsyncTask<Integer, Void, List<ProductItem>> {

		private int page = 0;
		private Context context;
		private ApiClient.PageListener callback;
		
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
			// The context is captured here on the UI thread so that fetchShows can use it.
			this.context = getContext();
		}
		
		protected List<ProductItem> fetchShows(Integer... params) {
			List<ProductItem> list = null;
			if (context != null) {
				Credentials session = UserManager.getSession(context);
				if (session != null) {
					String uid = session.getUser();
					String token = session.getToken();
					// Both the user id and the token must be non-empty. Otherwise no request is
					// made and null is returned, which leaves the list as it was.
					if (!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(token)) {
						list = ShowDataManager.getInstance().getMyShows(page, session, null);
					}
				}
			}
			return list;
		}
		
		protected void applyShows(List<ProductItem> list) {
			if ((list != null) && !list.isEmpty()) {
				if (shows == null) {
					shows = new ArrayList<ProductItem>();
				}
				// Here page is the task's own requested page. Example: loading page 1 and then
				// page 2 sets currentPage to 1 and then to 2 in this method, and pageCallback may
				// also set it from the page number the server reports.
				if (1 == page) {
					shows = list;
					currentPage = 1;
				}else {
					shows.addAll(list);
					++ currentPage;
				}
				
				if (adapter != null) {
					adapter.setData(shows);
					adapter.notifyDataSetChanged();
				}
			}
			
			emptyView.showException();
			if (listView != null) {
				listView.onRefreshComplete();
			}
			
			// The network error appears only when there is no connection and the empty view is
			// hidden.
			if (!NetworkUtils.isNetworkConnected(getContext()) && emptyView.getVisibility() != View.VISIBLE) {
				NetworkUtils.showNetworkError(getContext());
			}
			super.onPostExecute(list);
		}
	}
	
	
	public interface ShowItemListener {
		void onShowClick(ProductItem item);
		void onShowLongClick(ProductItem item);
	}
}
