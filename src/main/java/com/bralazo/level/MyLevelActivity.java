/*
 * Shows the signed-in user's level page: a header with the current level data, a table of levels
 * with their reward status, and a footer with support contacts. On creation it starts a background
 * load. The result replaces levelInfo, which both the header and the adapter read. Tapping a
 * claimable reward starts a claim task for that level; on success it marks the entry claimed and
 * shows a success dialog. Running tasks are cancelled in onStop, and the empty view offers a
 * reload that restarts the load.
 */
package com.bralazo.level;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.api.model.Credentials;
import com.api.model.UserManager;
import com.api.net.ApiService;
import com.bralazo.theme.ThemeManager;
import com.bralazo.user.MyPacketsActivity;
import com.bralazo.view.CustomDialog;
import com.bralazo.view.ExceptionView;
import com.millionaire.happybuy.R;
import com.bralazo.util.ActivityLauncher;
import com.bralazo.util.SupportUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 我的等级
 *
 */
public class MyLevelActivity extends Activity implements LevelFormContentView.RewordClickListener {

	private LevelHeader headerView;// 列表的header
	private View footerView;// 列表的footer

	private ListView listView;// 列表
	private LevelListAdapter adapter;// 列表的adapter
	private ExceptionView emptyView;// 默认的空显示View

	// Task
	private LoadMyLevelTask loadTask;
	// key：对应的等级；value：task
	private Map<Integer, CouponReceiveTask> couponTasks = new HashMap<Integer, CouponReceiveTask>();

	// 等级信息
	private LevelInfo levelInfo = new LevelInfo();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.my_level_activity_layout);

		initViews();
	}

	/**
	 * The header and footer are added before the adapter is set, as ListView expects. The empty
	 * view is configured before loadMyLevel, so showLoading has something to act on.
	 */
	private void initViews() {
		listView = (ListView) findViewById(R.id.list);
		headerView = new LevelHeader(this);
		footerView = View.inflate(this, R.layout.my_level_footer, null);

		// 客服电话
		footerView.findViewById(R.id.tips_kf_tel).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SupportUtils.onCallSupport(MyLevelActivity.this);
					}
				});

		// 客服qq群
		footerView.findViewById(R.id.tips_kf_qq).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SupportUtils.contactSupportQq(MyLevelActivity.this);
					}
				});

		TextView tipsTitle = (TextView) footerView
				.findViewById(R.id.level_tips_title);
		// Only the footer's tip title follows the current theme colour.
		tipsTitle.setTextColor(ThemeManager.getInstance().getTheme()
				.getThemeColor());

		listView.addHeaderView(headerView);
		listView.addFooterView(footerView);

		listView.setDividerHeight(0);
		listView.setSelector(getResources().getDrawable(R.color.translucent_color));

		emptyView = (ExceptionView) findViewById(R.id.empty_view);
		emptyView.setViewInitialize(new ExceptionView.ViewInitialize() {
			@Override
			public void setEmptyView() {
				emptyView.setMessage(R.string.happy_buy_level_error_get_my_level_fail);
				emptyView.setButtonText(R.string.happy_buy_reload_quickly);
			}

			@Override
			public void onReloadClick() {
				loadMyLevel();
			}

			@Override
			public void onEmptyClick() {
			}
		});
		// The ListView shows emptyView whenever the adapter count is 0, which includes the time
		// before the first load finishes.
		listView.setEmptyView(emptyView);

		adapter = new LevelListAdapter();
		listView.setAdapter(adapter);

		// 加载等级数据
		loadMyLevel();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// activity停止时取消任务
		cancelLoadTask();
		// Both kinds of task are cancelled here, and nothing restarts them when the activity
		// returns. A new load starts only from initViews or the reload button.
		cancelCouponTasks();
	}

	/**
	 * 加载我的等级
	 */
	private void loadMyLevel() {
		// Any earlier load is cancelled first, so a stale request does not deliver its result over
		// a newer one.
		cancelLoadTask();

		loadTask = new LoadMyLevelTask();
		loadTask.execute();
	}

	private void cancelLoadTask() {
		if (loadTask != null) {
			loadTask.cancel(true);
		}
	}

	/**
	 * 领取指定等级对应的奖励
	 */
	private void receiveCoupon(int level) {
		// Tasks are kept per level. A repeated tap on the same level cancels the earlier claim and
		// starts a new one, while claims for different levels run side by side.
		CouponReceiveTask task = couponTasks.get(level);
		if (task != null) {
			task.cancel(true);
		}

		task = new CouponReceiveTask(level);
		task.execute();
		couponTasks.put(level, task);
	}

	private void cancelCouponTasks() {
		// Tasks stay in the map after they finish or are cancelled; cancelling a finished
		// AsyncTask has no effect.
		for (CouponReceiveTask task : couponTasks.values()) {
			task.cancel(true);
		}
	}

	/**
	 * Only status 1 (claimable) starts a claim. Status 2 and any other value are ignored.
	 */
	@Override
	public void onRewordClick(LevelEntry data) {
		// 1：可领取
		if (data.coupon == 1) {
			receiveCoupon(data.level);
		}
	}

	/**
	 * 显示红包领取成功Dialog
	 */
	private void showCouponSuccessDialog() {
		final CustomDialog dialog = new CustomDialog(this);
		dialog.setMessage(R.string.happy_buy_level_coupon_receive_success);
		dialog.setRightButtonText(R.string.happy_buy_level_coupon_receive_button);
		dialog.setRightButtonBackground(R.drawable.selector_btn_with_red_color);
		// The right button dismisses the dialog and then opens MyPacketsActivity.
		dialog.setRightListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();

				// 打开我的红包
				ActivityLauncher.launch(MyLevelActivity.this,
						MyPacketsActivity.class);
			}
		});
		dialog.show();
	}

	/**
	 * 加载我的等级
	 *
	 */
	private class LoadMyLevelTask extends
			AsyncTask<Void, Void, ApiService.ApiResult> {

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the request and puts the empty view into its loading
			// state.
			emptyView.showLoading();
		}

		@Override
		protected ApiService.ApiResult doInBackground(Void... params) {
			return requestMyLevel();
		}

		@Override
		protected void onPostExecute(ApiService.ApiResult result) {
			handleResult(result);
		}

		protected ApiService.ApiResult requestMyLevel(Void... params) {
			// Without a session the request is skipped and null is returned, which handleResult
			// treats as a failure.
			Credentials session = UserManager.getSession(MyLevelActivity.this);
			ApiService.ApiResult result = null;
			if (session != null) {
				result = ApiService.getMyLevel(session.getUser(),
						session.getToken());
			}
			return result;
		}

		/**
		 * On success result.data is cast to LevelInfo and replaces the old object, so the adapter
		 * and the coupon tasks read the new one. On failure the previous levelInfo stays.
		 * showException runs in both cases, but the ListView displays the empty view only while
		 * the adapter count is 0, for example after a failed first load.
		 */
		protected void handleResult(ApiService.ApiResult result) {
			// 请求返回数据
			if (result != null && result.isSuccess()) {
				levelInfo = (LevelInfo) result.data;
				headerView.bind(levelInfo);
				adapter.notifyDataSetChanged();
			}
			emptyView.showException();
		}

	}

	/**
	 * 领取红包
	 *
	 */
	private class CouponReceiveTask extends
			AsyncTask<Void, Void, ApiService.ApiResult> {

		// 对应的领取红包的等级
		private int levelNumber;

		CouponReceiveTask(int levelNumber) {
			this.levelNumber = levelNumber;
		}

		@Override
		protected ApiService.ApiResult doInBackground(Void... params) {
			return requestCoupon();
		}

		@Override
		protected void onPostExecute(ApiService.ApiResult result) {
			handleResult(result);
		}

		protected ApiService.ApiResult requestCoupon(Void... params) {
			Credentials session = UserManager.getSession(MyLevelActivity.this);
			ApiService.ApiResult result = null;
			// With no session, no request is made and the result is null, so the entry keeps its
			// status.
			if (session != null) {
				result = ApiService.activateLevelCoupon(session.getUser(),
						session.getToken(), levelNumber);
			}
			return result;
		}

		protected void handleResult(ApiService.ApiResult result) {
			// 结果处理
			if (result != null && result.isSuccess()) {
				// The matching entry is marked 2 (claimed) locally instead of reloading, then the
				// list is refreshed and the success dialog is shown. If no entry matches
				// levelNumber, nothing visible changes.
				if (levelInfo != null && levelInfo.levelList != null) {
					// 更新数据
					for (LevelEntry entry : levelInfo.levelList) {
						if (entry.level == levelNumber) {
							// 2：已领取
							entry.coupon = 2;
							// 通知更新UI
							adapter.notifyDataSetChanged();

							// 弹出领取成功的dialog
							showCouponSuccessDialog();
							// Stops at the first match, so if two entries share a level number
							// only the first is updated.
							break;
						}
					}
				}
			}
		}

	}

	/**
	 * 等级列表的adapter
	 *
	 */
	private class LevelListAdapter extends BaseAdapter {

		/**
		 * The count is the entry count plus one for the title row at position 0, or 0 when there
		 * is no list. For example, 5 entries give 6 rows.
		 */
		@Override
		public int getCount() {
			// header+若干item
			return (levelInfo == null || levelInfo.levelList == null || levelInfo.levelList
					.isEmpty()) ? 0 : levelInfo.levelList.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return position == 0 ? null
					: levelInfo.levelList.get(position - 1);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Two view types keep the title row and the level rows apart when the list reuses views.
		 */
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return position == 0 ? 0 : 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position == 0) {// Header
				if (!(convertView instanceof LevelFormContentView)) {
					convertView = new LevelFormTitleView(MyLevelActivity.this);
				}
			} else {
				// New content rows get the activity as their reward listener, so reward taps reach
				// onRewordClick.
				if (!(convertView instanceof LevelFormContentView)) {
					convertView = new LevelFormContentView(MyLevelActivity.this);
					((LevelFormContentView) convertView)
							.setRewordClickListener(MyLevelActivity.this);
				}

				// Position p shows entry p - 1 because position 0 is the title row. The entry is
				// also stored as the row's tag.
				LevelEntry data = levelInfo.levelList.get(position - 1);
				((LevelFormContentView) convertView).bind(data);
				convertView.setTag(data);
			}

			return convertView;
		}

	}

}
