/*
 * Loads paged item lists for the category chosen by the surrounding screen and shows them in a
 * pull-to-refresh list, with an empty/error view and a footer. setCategoryId, both pull gestures
 * and the empty view's two buttons all go through startLoading. startLoading cancels any running
 * task and fetches page + 1 in the background. The shared page field holds the last page that
 * returned items: a first page replaces the list contents, and later pages are appended. The
 * optional reloadCheck lets the owner veto a reload from the empty view, for example until
 * category data exists.
 */
package com.bralazo.category.categorynew;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.api.model.Credentials;
import com.api.model.LotteryItem;
import com.api.model.UserManager;
import com.api.net.ApiClient;
import com.api.net.ApiService;
import com.bralazo.Main.LuckyListFragment;
import com.bralazo.category.DetailItemView;
import com.bralazo.util.Logger;
import com.bralazo.util.NetworkUtils;
import com.bralazo.view.ExceptionView;
import com.bralazo.view.ListFootView;
import com.millionaire.happybuy.R;
import com.pulltorefresh.PullToRefreshBase;
import com.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class CategoryDetailController {
	/**
	 * Consulted only by the empty view's reload and empty buttons. When null, those buttons always
	 * reload.
	 */
	public LoadCondition reloadCheck;
	
	public ExceptionView exceptionView;
	
	private Activity activity;
	
	private PullToRefreshListView listView;
	private DetailAdapter adapter;
	private ListFootView footView;
	private List<LotteryItem> details = new ArrayList<LotteryItem>();
	
	private long categoryId = -2l;	//如果是-2是默认，-1是全部
	
	/**
	 * Last page that returned items. 0 means nothing is loaded yet, so the next load asks for page
	 * 1.
	 */
	private int page = 0;
	
	public CategoryDetailController(Activity activity) {
		this.activity = activity;

		exceptionView = (ExceptionView) this.activity.findViewById(R.id.emptyView);
		exceptionView.setViewInitialize(new ExceptionView.ViewInitialize() {
			@Override
			public void setEmptyView() {
				exceptionView.setMessage(R.string.happy_buy_goods_empty);
				exceptionView.setButtonText(R.string.happy_buy_reload_quickly);
				exceptionView.setImageView(R.drawable.transaction_empty_icon);
			}

			@Override
			public void onReloadClick() {
				// Parks categoryId at -2 while the check runs. If shouldLoad declines, a later
				// setCategoryId with the same id still differs and triggers a load. If it allows,
				// the id is restored and page 1 is fetched.
				page = 0;
				long selectedId = categoryId;
				categoryId = -2l;
				if (reloadCheck != null) {
					if (reloadCheck.shouldLoad()) {
						categoryId = selectedId;
						startLoading();
					}
				} else {
					startLoading();
				}
			}

			@Override
			public void onEmptyClick() {
				// Same steps as the reload button above.
				page = 0;
				long selectedId = categoryId;
				categoryId = -2l;
				if (reloadCheck != null) {
					if (reloadCheck.shouldLoad()) {
						categoryId = selectedId;
						startLoading();
					}
				} else {
					startLoading();
				}
			}
		});

		listView = (PullToRefreshListView) this.activity.findViewById(R.id.list_view);
		listView.getRefreshableView().setEmptyView(exceptionView);
		footView = new ListFootView(this.activity);
		listView.getRefreshableView().addFooterView(footView);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-down restarts at page 1. Pull-up leaves page unchanged and so requests the
				// page after the last one that returned items.
				page = 0;
				startLoading();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				startLoading();
			}
		});
		adapter = new DetailAdapter();
		listView.setAdapter(adapter);
	}
	
	public void setCategoryId(long id) {
		// Equal ids are ignored, so selecting the current category again does not refetch.
		if (categoryId != id) {
			categoryId = id;
			page = 0;
			startLoading();
		}
	}

	private void startLoading() {
		// Cancelling the previous task keeps AsyncTask from running its onPostExecute, so an older
		// response cannot overwrite or extend the newer one. Example: with page 2 loaded, a
		// pull-up creates a task for page 3.
		if (loadTask != null) {
			loadTask.cancel(true);
		}
		loadTask = new DetailLoadTask(page + 1);
		loadTask.execute();
	}

	private DetailLoadTask loadTask;

	private class DetailLoadTask extends AsyncTask<Void, Void, ApiService.ApiResult> {
		private int page;

		public DetailLoadTask(int p) {
			this.page = p;
			exceptionView.showLoading();
		}

		@Override
		protected ApiService.ApiResult doInBackground(Void... params) {
			Credentials sess = UserManager.getSession(activity);
			
			ApiService.ApiResult result = null;
			// The "all" category goes through the shop list call with type 1 and a page one lower
			// (page 3 becomes 2). Other categories pass the page unchanged to getCategory, with or
			// without session credentials.
			if (categoryId == -1L) {
				//全部的分类，没有categoryId
				LuckyListFragment.ShopCategory cate = new LuckyListFragment.ShopCategory();
				cate.page = page - 1;
				cate.type = 1;
				
				result = new ApiService.ApiResult();
				ApiClient.getInstance().fetchListWithState(sess, cate, result);				
			} else {
				if (sess != null) {
					Logger.error("category detail:", "id="+categoryId);
					result = ApiService.getCategory(sess.getUser(), sess.getToken(), categoryId, page);
				} else {
					result = ApiService.getCategory(null, null, categoryId, page);				
				}
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(ApiService.ApiResult result) {
			listView.onRefreshComplete();
			if (result != null && result.isSuccess()) {
				// result.data is cast unchecked to a list of items.
				List<LotteryItem> items = (List<LotteryItem>) result.data;
				// A first page clears old rows before appending, so switching category or pulling
				// down replaces the list instead of extending it.
				if (page == 1 || page == 0) {
					details.clear();
					adapter.notifyDataSetChanged();
				}
				if (items != null && !items.isEmpty()) {
					details.addAll(items);
					// page advances only when items arrive, so an empty or failed pull-up requests
					// the same page next time.
					CategoryDetailController.this.page = page;
					footView.hide();
				} else {
					footView.show();
				}
			} else {
				// 超时提示
				if (details != null && details.size() != 0 && !NetworkUtils.isNetworkConnected(activity)) {
					Toast.makeText(activity, "请检查网络", Toast.LENGTH_SHORT).show();
				}
			}
			exceptionView.showException();
			adapter.notifyDataSetChanged();
		}
	}
	
	private class DetailAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return details.size();
		}

		@Override
		public Object getItem(int position) {
			return details.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null) {
				DetailItemView itemView = new DetailItemView(activity);
				convertView = itemView;
			}
			LotteryItem item = details.get(position);
			((DetailItemView)convertView).bind(item);
			return convertView;
		}
	}

	
	/**
	 * Lets the owner decide whether an empty-view button may start a reload.
	 */
	public interface LoadCondition {
		// 返回true继续加载
		boolean shouldLoad();
	}
}
