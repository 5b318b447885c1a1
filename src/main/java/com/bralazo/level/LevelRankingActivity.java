/*
 * Shows two lists in one ListView: an overall level ranking (tab 0) and a weekly upgrade list for
 * one year and week (tab 1). setupContent builds the tab header, the list and an ExceptionView set
 * as the list's empty view, and handleIntent reads the show type, year and week and picks the
 * starting tab. selectTab swaps the adapter and starts the matching AsyncTask. Each task fetches
 * from ApiService, replaces its backing list on success and updates the exception view only while
 * its tab is current. onStop cancels unfinished tasks and onStart restarts those that were cut
 * short.
 */
package com.bralazo.level;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.api.model.Credentials;
import com.api.model.UserManager;
import com.api.net.ApiService;
import com.api.net.ApiService.ApiResult;
import com.bralazo.BaseActivity;
import com.bralazo.user.UserCenterActivity;
import com.bralazo.util.UiUtils;
import com.bralazo.view.ExceptionView;
import com.millionaire.happybuy.R;

import java.util.ArrayList;
import java.util.List;

public class LevelRankingActivity extends BaseActivity implements
		View.OnClickListener {
	private ImageView topBanner;
	private View rankingTab;
	private View upgradeTab;
	private TextView rankingTitle;
	private TextView upgradeTitle;
	private ListView listView;
	private ExceptionView exceptionView;
	private RankingAdapter rankingAdapter;
	private UpgradeAdapter upgradeAdapter;
	/**
	 * Read from extra_show_type; handleIntent acts on the values 0, 1 and 2.
	 */
	private int showType;
	/**
	 * Year and week are sent with the weekly request and stay -1 when their extras are missing.
	 */
	private int year;
	private int week;
	private RankingTask rankingTask;
	private UpgradeTask upgradeTask;
	/**
	 * Both lists are refilled in place by the tasks and read by the adapters and the item click
	 * handler.
	 */
	private List<LevelRankingUser> rankingList = new ArrayList<LevelRankingUser>();
	private List<LevelRankingUser> upgradeList = new ArrayList<LevelRankingUser>();
	/**
	 * 0 ranking, 1 upgrades, -1 before any selection so that the first selectTab call is never
	 * skipped.
	 */
	private int currentTab = -1;

	@Override
	protected void setupContent() {
		View headerView = View.inflate(this, R.layout.level_list_tab, null);
		rankingTitle = (TextView) headerView.findViewById(R.id.ranking_title);
		rankingTab = headerView.findViewById(R.id.ranking_tab);
		rankingTab.setOnClickListener(this);
		upgradeTitle = (TextView) headerView.findViewById(R.id.upgrade_title);
		upgradeTab = headerView.findViewById(R.id.upgrade_tab);
		upgradeTab.setOnClickListener(this);
		topBanner = (ImageView) headerView.findViewById(R.id.top_banner);
		topBanner.setOnClickListener(this);

		listView = new ListView(this);
		listView.setDividerHeight(0);
		listView.setSelector(getResources().getDrawable(
				R.color.translucent_color));
		// The tab strip is a list header, so it scrolls with the rows.
		listView.addHeaderView(headerView);
		View footerView = View.inflate(this,
				R.layout.level_ranking_list_footer, null);
		listView.addFooterView(footerView);
		listView.setBackground(getResources().getDrawable(
				R.color.level_list_bg));
		UiUtils.setBackgroundCompat(listView, getResources().getDrawable(
				R.color.level_list_bg));

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				LevelRankingUser user = null;
				// id is the adapter item id, which equals the index into the backing list. Header
				// and footer rows report -1 through ListView's header wrapper, so the range checks
				// skip them and taps there do nothing.
				if (currentTab == 0 && id < rankingList.size() && id >= 0) {
					user = rankingList.get((int) id);
				} else if (currentTab == 1 && id < upgradeList.size()
						&& id >= 0) {
					user = upgradeList.get((int) id);
				}
				if (user != null) {
					Intent intent = new Intent(LevelRankingActivity.this,
							UserCenterActivity.class);
					intent.putExtra("UserCenterActivity.KEY_USER_NAME",
							user.nickname);
					intent.putExtra("UserCenterActivity.KEY_USER_AVATAR",
							user.avatarId);
					intent.putExtra("UserCenterActivity.KEY_USER_ID", user.userId);
					startActivity(intent);
				}
			}
		});

		exceptionView = new ExceptionView(this);
		exceptionView
				.setViewInitialize(new ExceptionView.ViewInitialize() {

					@Override
					public void setEmptyView() {

						exceptionView
								.setMessage(R.string.happy_buy_level_error_get_level_ranking_fail);
						exceptionView
								.setButtonText(R.string.happy_buy_reload_quickly);
					}

					@Override
					public void onReloadClick() {
						// Reload retries the list of the current tab; any tab other than 0 reloads
						// the upgrades.
						if (currentTab == 0) {
							initViews();
						} else {
							loadUpgrades();
						}
					}

					@Override
					public void onEmptyClick() {

					}
				});
		// Registered as the list's empty view so the ListView can switch between it and the rows.
		listView.setEmptyView(exceptionView);
		rankingAdapter = new RankingAdapter();
		upgradeAdapter = new UpgradeAdapter();

		attachView(listView);
		attachView(exceptionView);
		
		setTitleText(getString(R.string.happy_buy_level_ranking_activity_title));
		setRightText(getString(R.string.happy_buy_level_weekly_history_title));
		// The title bar's right side opens the weekly history through onClick.
		titleBar.getRightContainer().setOnClickListener(this);
	}

	/**
	 * Selecting the tab already shown does nothing. Otherwise it restyles both tabs, swaps the
	 * adapter and starts a fresh fetch, so every switch refetches that list.
	 */
	private void selectTab(int tab) {
		if (tab == currentTab) {
			return;
		}
		currentTab = tab;
		if (tab == 0) {
			rankingTab.setSelected(true);
			UiUtils.setBackgroundCompat(rankingTab, getResources().getDrawable(
					R.color.level_list_tab_select_bg));
			
			upgradeTab.setSelected(false);
			UiUtils.setBackgroundCompat(upgradeTab, getResources().getDrawable(
					R.color.level_list_tab_normal_bg));
			
			upgradeTitle.setCompoundDrawablesWithIntrinsicBounds(getResources()
					.getDrawable(R.drawable.ic_upgrade_normal), null, null,
					null);
			upgradeTitle.setTextColor(getResources().getColor(
					R.color.text_black_color));

			rankingTitle.setCompoundDrawablesWithIntrinsicBounds(getResources()
					.getDrawable(R.drawable.ic_level_ranking_selected), null,
					null, null);
			rankingTitle.setTextColor(getResources().getColor(R.color.white));

			listView.setAdapter(rankingAdapter);
			initViews();
		} else {
			rankingTab.setSelected(false);
			UiUtils.setBackgroundCompat(rankingTab, getResources().getDrawable(
					R.color.level_list_tab_normal_bg));
			
			upgradeTab.setSelected(true);
			UiUtils.setBackgroundCompat(upgradeTab, getResources().getDrawable(
					R.color.level_list_tab_select_bg));
			upgradeTitle.setCompoundDrawablesWithIntrinsicBounds(getResources()
					.getDrawable(R.drawable.ic_upgrade_selected), null, null,
					null);
			upgradeTitle.setTextColor(getResources().getColor(R.color.white));

			rankingTitle.setCompoundDrawablesWithIntrinsicBounds(getResources()
					.getDrawable(R.drawable.ic_level_ranking_normal), null,
					null, null);
			rankingTitle.setTextColor(getResources().getColor(
					R.color.text_black_color));
			listView.setAdapter(upgradeAdapter);
			loadUpgrades();
		}
	}

	private void initViews() {
		// Cancelling first keeps one ranking request at a time. A cancelled AsyncTask skips
		// onPostExecute, so an older request cannot overwrite newer results.
		cancelRankingTask();
		rankingTask = new RankingTask();
		rankingTask.execute();
	}
	
	private void cancelRankingTask() {
		// Only unfinished tasks are cancelled, so isCancelled in onStart is true only for a task
		// stopped mid-flight.
		if (rankingTask != null
				&& rankingTask.getStatus() != AsyncTask.Status.FINISHED) {
			rankingTask.cancel(true);
		}
	}

	private void loadUpgrades() {
		cancelUpgradeTask();
		upgradeTask = new UpgradeTask();
		upgradeTask.execute();
	}
	
	private void cancelUpgradeTask() {
		if (upgradeTask != null
				&& upgradeTask.getStatus() != AsyncTask.Status.FINISHED) {
			upgradeTask.cancel(true);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Restarts whatever load onStop interrupted; loads that already finished are not repeated.
		if (rankingTask != null && rankingTask.isCancelled()) {
			initViews();
		}
		if (upgradeTask != null && upgradeTask.isCancelled()) {
			loadUpgrades();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		cancelRankingTask();
		cancelUpgradeTask();
	}
	

	private class RankingTask extends AsyncTask<Void, Void, ApiResult> {

		@Override
		protected void onPreExecute() {
			// The loading state appears only while the ranking tab is shown; otherwise the fetch
			// runs unseen.
			if (currentTab == 0) {
				exceptionView.showLoading();
			}
		}

		@Override
		protected ApiResult doInBackground(Void... params) {
			ApiService.ApiResult result = null;
			Credentials cred = UserManager
					.getSession(LevelRankingActivity.this);
			// Without a session the request is sent with a null user and token.
			if (cred != null) {
				result = ApiService.getLevelRank(cred.getUser(),
						cred.getToken());
			} else {
				result = ApiService.getLevelRank(null, null);
			}
			return result;
		}

		@Override
		protected void onPostExecute(ApiResult result) {
			onRankingLoaded(result);
		}

		protected void onRankingLoaded(final ApiResult result) {
			// A null or failed result leaves the previous rows in place. The exception view is
			// updated after either outcome, but only while this tab is current.
			if (result != null && result.isSuccess()) {
				rankingList.clear();
				// result.data is cast unchecked to a list of LevelRankingUser.
				rankingList.addAll((List<LevelRankingUser>) result.data);
				rankingAdapter.notifyDataSetChanged();
			}
			if (currentTab == 0) {
				exceptionView.showException();
			}
		}

	}

	private class UpgradeTask extends AsyncTask<Void, Void, ApiResult> {

		@Override
		protected void onPreExecute() {
			if (currentTab == 1) {
				exceptionView.showLoading();
			}
		}

		@Override
		protected ApiResult doInBackground(Void... params) {
			ApiService.ApiResult result = null;
			Credentials cred = UserManager
					.getSession(LevelRankingActivity.this);
			if (cred != null) {
				// Year and week come from the launching intent, so every reload asks for the same
				// week.
				result = ApiService.getWeekRank(cred.getUser(),
						cred.getToken(), year, week);
			} else {
				result = ApiService.getWeekRank(null, null, year, week);
			}
			return result;
		}

		@Override
		protected void onPostExecute(ApiResult result) {
			onUpgradesLoaded(result);
		}

		protected void onUpgradesLoaded(final ApiResult result) {
			if (result != null && result.isSuccess()) {
				upgradeList.clear();
				upgradeList.addAll((List<LevelRankingUser>) result.data);
				upgradeAdapter.notifyDataSetChanged();
			}
			if (currentTab == 1) {
				exceptionView.showException();
			}
		}

	}

	private class RankingAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return rankingList.size();
		}

		@Override
		public Object getItem(int position) {
			return rankingList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id equals the index into rankingList, which the item click handler relies on.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LevelRankingItemView item = null;
			// A row offered by the list is reused and rebound instead of creating a new one.
			if (convertView == null) {
				item = new LevelRankingItemView(LevelRankingActivity.this);
			} else {
				item = (LevelRankingItemView) convertView;
			}
			// The position is passed so the row can show its rank.
			item.bind(rankingList.get(position), position);
			return item;
		}

	}

	private class UpgradeAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return upgradeList.size();
		}

		@Override
		public Object getItem(int position) {
			return upgradeList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LevelUpgradItemView item = null;
			if (convertView == null) {
				item = new LevelUpgradItemView(LevelRankingActivity.this);
			} else {
				item = (LevelUpgradItemView) convertView;
			}
			item.bind(upgradeList.get(position), position);
			return item;
		}

	}

	@Override
	public void onClick(View v) {
		if (v == rankingTab) {
			selectTab(0);
		} else if (v == upgradeTab) {
			selectTab(1);
		} else if (v == titleBar.getRightContainer()) {
			Intent intent=new Intent(this,WeeklyHistoryActivity.class);
			startActivity(intent);
		} else if (v == topBanner) {

		}
	}

	@Override
	protected void handleIntent(Intent intent) {
		// Reset so that the selectTab call below is never treated as a repeat.
		currentTab = -1;
		if (intent != null) {
			showType = intent.getIntExtra("extra_show_type", 0);
			week = intent.getIntExtra("extra_week", -1);
			year = intent.getIntExtra("extra_year", -1);
			// Show type 2 needs both year and week; if either is missing the activity is finished.
			if(showType==2&&(week==-1||year==-1)){
				finish();
			}
		}
		// show type: 2 weekly winners only, 0 ranking first, 1 weekly winners first
		if (showType == 2) {
			rankingTab.setVisibility(View.GONE);
			upgradeTab.setVisibility(View.VISIBLE);
			selectTab(1);
		} else if (showType == 0) {
			rankingTab.setVisibility(View.VISIBLE);
			upgradeTab.setVisibility(View.VISIBLE);
			selectTab(0);
			// Also starts the upgrade fetch, so both lists load; selectTab(0) has already started
			// the ranking fetch.
			loadUpgrades();
		} else if (showType == 1) {
			rankingTab.setVisibility(View.VISIBLE);
			upgradeTab.setVisibility(View.VISIBLE);
			selectTab(1);
			// Likewise fetches the ranking alongside the upgrades that selectTab(1) started.
			initViews();
		}

	}
}
