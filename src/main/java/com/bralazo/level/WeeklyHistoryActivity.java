/*
 * Lists past weekly ranking periods in a pull-to-refresh list and opens the ranking for a tapped
 * week. setupContent builds the list and handleIntent starts the load. Loaded items go into
 * entries, which both the adapter and the click handler read. A single background task fetches the
 * list and is cancelled on stop.
 */
package com.bralazo.level;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.api.model.Credentials;
import com.api.model.UserManager;
import com.api.net.ApiService;
import com.bralazo.BaseActivity;
import com.millionaire.happybuy.R;
import com.pulltorefresh.PullToRefreshListView;
import com.bralazo.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 往期获奖页面
 *
 */
public class WeeklyHistoryActivity extends BaseActivity {

	private List<WeeklyHistoryItem> entries = new ArrayList<WeeklyHistoryItem>();

	private WeeklyHistoryAdapter adapter;
	private LoadWeeklyHistoryTask loadTask;
	private PullToRefreshListView listView;

	@Override
	protected void setupContent() {
		View headerView = View.inflate(WeeklyHistoryActivity.this,
				R.layout.weekly_history_ranking_header, null);
		View footerView = View.inflate(WeeklyHistoryActivity.this,
				R.layout.level_ranking_list_footer, null);

		// The header, footer, divider and selector are set on the inner ListView returned by
		// getRefreshableView, not on the wrapper.
		listView = new PullToRefreshListView(this);
		((ListView) listView.getRefreshableView()).addHeaderView(headerView);
		((ListView) listView.getRefreshableView()).addFooterView(footerView);

		((ListView) listView.getRefreshableView()).setDividerHeight(0);
		((ListView) listView.getRefreshableView()).setSelector(
				getResources().getDrawable(R.color.translucent_color));

		UiUtils.setBackgroundCompat(
				listView,
				getResources().getDrawable(
						R.color.level_list_tab_normal_bg));

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The row id, not the position, indexes entries. With a header row, position 1 is
				// the first item but its id is 0. Header and footer rows report an id of -1, so
				// clicks on them are ignored.
				if (id >= 0 && id < entries.size()) {
					WeeklyHistoryItem item = entries.get((int) id);
					// 打开详情
					Intent intent = new Intent(WeeklyHistoryActivity.this,
							LevelRankingActivity.class);
					// Passes show type 2 and the item's week and year as extras to
					// LevelRankingActivity.
					intent.putExtra("extra_show_type", 2);
					intent.putExtra("extra_week", item.week);
					intent.putExtra("extra_year", item.year);
					startActivity(intent);
				}
			}
		});

		attachView(listView);

		adapter = new WeeklyHistoryAdapter();
		listView.setAdapter(adapter);

		setTitleText(getString(R.string.happy_buy_level_weekly_history_title));
	}

	/**
	 * Every intent handled here starts a fresh load.
	 */
	@Override
	protected void handleIntent(Intent intent) {
		initViews();
	}

	/**
	 * Any running load is cancelled first, so only the newest task updates entries.
	 */
	private void initViews() {
		// 加载数据
		cancelLoadTask();
		loadTask = new LoadWeeklyHistoryTask();
		loadTask.execute();
	}

	private void cancelLoadTask() {
		if (loadTask != null) {
			loadTask.cancel(true);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Cancelling on stop keeps a late result from updating entries and the adapter after the
		// activity has stopped.
		cancelLoadTask();
	}

	/**
	 * 加载往期排名数据
	 *
	 */
	private class LoadWeeklyHistoryTask extends
			AsyncTask<Void, Void, ApiService.ApiResult> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected ApiService.ApiResult doInBackground(Void... params) {
			return requestHistory();
		}

		@Override
		protected void onPostExecute(ApiService.ApiResult result) {
			handleResult(result);
		}

		protected ApiService.ApiResult requestHistory(Void... params) {
			Credentials session = UserManager.getSession(WeeklyHistoryActivity.this);
			ApiService.ApiResult result = null;
			if (session != null) {
				result = ApiService.getWeekRankList(session.getUser(),
						session.getToken());
			} else {
				// Without a session the request is still made, with null user and token.
				result = ApiService.getWeekRankList(null, null);
			}
			return result;
		}

		/**
		 * On success the whole list is replaced (clear, then addAll) and result.data is taken as a
		 * list of WeeklyHistoryItem. A failed or null result leaves the previous entries on
		 * screen.
		 */
		protected void handleResult(ApiService.ApiResult result) {
			if (result != null && result.isSuccess()) {
				entries.clear();
				entries.addAll((List) result.data);

				adapter.notifyDataSetChanged();
			}
		}

	}

	/**
	 * 往期排名数据显示的adapter
	 *
	 */
	private class WeeklyHistoryAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return entries.size();
		}

		@Override
		public Object getItem(int position) {
			return entries.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are created once and rebound when reused; bind overwrites both the text and the
			// avatar each time.
			if (convertView == null) {
				convertView = new LevelWeekItemView(WeeklyHistoryActivity.this);
			}

			WeeklyHistoryItem data = entries.get(position);
			((LevelWeekItemView) convertView).bind(data);

			return convertView;
		}

	}

}
