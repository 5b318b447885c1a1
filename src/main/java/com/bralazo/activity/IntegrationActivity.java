/*
 * Shows the user's points balance above one pull-to-refresh list with two tabs. The left tab pages
 * through point records and the right tab lists coin packages that can be bought with points. The
 * balance comes from an intent extra or from the shared UserInfoManager, which the activity
 * observes only between onResume and onPause. RefreshTask fetches the balance again and stores it
 * in UserInfoManager. Each tab has its own AsyncTask that fetches on a background thread and fills
 * that tab's adapter on the UI thread, and switching tabs swaps the list's adapter. A successful
 * exchange through ExchangeTask reloads the balance and both lists.
 */
package com.bralazo.activity;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.api.model.BalanceRecord;
import com.api.model.CategoryPage;
import com.api.model.Credentials;
import com.api.model.UserManager;
import com.api.net.ApiService;
import com.api.net.ApiService.ApiResult;
import com.api.net.UserInfoManager;
import com.bralazo.MainActivity;
import com.bralazo.theme.ThemeManager;
import com.bralazo.user.CreditWithDrawActivity;
import com.bralazo.user.CreditWithDrawHistoryActivity;
import com.bralazo.user.LoginActivity;
import com.bralazo.view.BottomBarView;
import com.bralazo.view.ExceptionView;
import com.bralazo.view.TitleBar;
import com.millionaire.happybuy.R;
import com.pulltorefresh.PullToRefreshBase;
import com.pulltorefresh.PullToRefreshListView;
import com.bralazo.util.AppPreferences;
import com.bralazo.util.EventReporter;
import com.bralazo.util.WebUrls;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class IntegrationActivity extends Activity implements View.OnClickListener, Observer
{
	/**
	 * Paging state for the left tab: loadData and reloadAll reset page to 0 and clear items, and
	 * ApiService.getCreditRecords is given this object to fill; RecordAdapter then copies items
	 * into its own list.
	 */
	ApiService.RecordQuery										integrationData	= new ApiService.RecordQuery();
	/**
	 * Coin packages shown by ExchangeAdapter, which reads this outer field directly; RecordsTask
	 * replaces the whole list on each successful fetch.
	 */
	List<ApiService.CreditPackage>								records			= new ArrayList<ApiService.CreditPackage>();
	protected ExceptionView										emptyView;
	// 0: integration records tab, 1: coin exchange tab
	private int													currentTab		= 1;
	private TitleBar											titleBar;
	private CategoryPage										integration;
	private TextView											integrationText, withDrawButton, withDrawHistory;
	/**
	 * Balance the text shows or is animating towards; refreshIntegration compares new totals
	 * against it to decide whether to animate.
	 */
	private long												displayedIntegration;
	/**
	 * Running count-up animation, or null once it has ended.
	 */
	private ValueAnimator										animator;
	private PullToRefreshListView								listView;
	private View												leftContainer, rightContainer, leftIndicator, rightIndicator, withdrawLayout;
	private RecordAdapter										recordAdapter;
	private ExchangeAdapter										exchangeAdapter;
	private RefreshTask											refreshTask;
	private ExchangeTask										exchangeTask;
	
	/**
	 * Pattern with no decimals; showIntegration only passes it whole numbers.
	 */
	private DecimalFormat numberFormat = new DecimalFormat("0");
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Views must exist before handleIntent, because refreshIntegration writes into
		// integrationText.
		initViews();
		handleIntent(getIntent());
	}
	
	@Override
	public void update(Observable observable, Object data)
	{
		integration = UserInfoManager.getInstance().getUserInfo();
		refreshIntegration(true);
	}
	
	/**
	 * Shows the current total, animating from the shown value when asked and the value changed.
	 * Example: shown 500, new total 800, animated true runs 500 to 800 over one second. A null
	 * integration shows "0" and resets the shown value.
	 */
	private void refreshIntegration(boolean animated)
	{
		if(integration != null)
		{
			long newValue = integration.total;
			if(displayedIntegration != newValue && animated)
			{
				animateIntegration(displayedIntegration, newValue);
				// Set at once, not when the animation ends, so a second update during the
				// animation compares against the new target and does not restart it.
				displayedIntegration = newValue;
			}
			else
			{
				displayedIntegration = newValue;
				showIntegration(displayedIntegration);
			}
		}
		else
		{
			integrationText.setText("0");
			displayedIntegration = 0;
		}
	}
	
	private void handleIntent(Intent intent)
	{
		// A balance passed by the caller takes priority; when it is present nothing is fetched
		// here.
		if(intent != null)
			integration = (CategoryPage) intent.getSerializableExtra("extra_integration");
		
		if(integration == null)
		{
			// With no session the user is sent to login; onActivityResult handles the outcome
			// under request code 255.
			if(UserManager.getSession(this) == null)
			{
				startActivityForResult(new Intent(this, LoginActivity.class), 255);
			}
			else
			{
				integration = UserInfoManager.getInstance().getUserInfo();
				// Seeding the shown value with the cached total makes the refreshIntegration call
				// below draw it without animating; a later fetched total then animates from it.
				displayedIntegration = integration != null ? integration.total : 0;
				startRefresh();
				EventReporter.reportMyIntegrationShow(this);
			}
		}
		// Runs in every branch, so the text shows either the extra's total, the cached total, or
		// "0" while login is pending.
		refreshIntegration(false);
	}
	
	private void initViews()
	{
		setContentView(R.layout.integration_activity_layout);
		
		findViewById(R.id.top_container).setBackgroundColor(ThemeManager.getInstance().getTheme().getUserCenterTopBgColor());
		listView = (PullToRefreshListView) findViewById(R.id.integration_list);
		integrationText = (TextView) findViewById(R.id.integration);
		integrationText.setTextColor(ThemeManager.getInstance().getTheme().getThemeColor());
		((TextView)findViewById(R.id.current_integration)).setTextColor(ThemeManager.getInstance().getTheme().getThemeColor());
		leftContainer = findViewById(R.id.left_container);
		leftContainer.setOnClickListener(this);
		rightContainer = findViewById(R.id.right_container);
		rightContainer.setOnClickListener(this);
		TextView detailTitle = (TextView)findViewById(R.id.detail_title);
		TextView exchangeTitle = (TextView)findViewById(R.id.exchange_title);
		detailTitle.setTextColor(ThemeManager.getInstance().getTheme().createSelectedTextColorList());
		exchangeTitle.setTextColor(ThemeManager.getInstance().getTheme().createSelectedTextColorList());
		titleBar = (TitleBar) findViewById(R.id.titlebar);
		Drawable drawable = getResources().getDrawable(R.drawable.share_comment_icon);
		drawable.setColorFilter(this.getResources().getColor(R.color.white),PorterDuff.Mode.SRC_IN);
		titleBar.setRightVisible(View.VISIBLE).setRightImage(drawable).setOnRightClickListener(this);
		leftIndicator = findViewById(R.id.tab_indicator_left_line);
		rightIndicator = findViewById(R.id.tab_indicator_right_line);
		leftIndicator.setBackgroundColor(ThemeManager.getInstance().getTheme().getThemeColor());
		rightIndicator.setBackgroundColor(ThemeManager.getInstance().getTheme().getThemeColor());
		withDrawButton = (TextView) findViewById(R.id.with_draw_button);
		withDrawButton.setOnClickListener(this);
		withDrawHistory = (TextView) findViewById(R.id.with_draw_history);
		withDrawHistory.setOnClickListener(this);
		initEmptyView();
		initList();
		// Fires onClick, which selects the right tab, sets the exchange adapter and starts the
		// first packages fetch because records is still empty; this happens before handleIntent
		// checks the session.
		rightContainer.performClick();
		withdrawLayout = findViewById(R.id.withdraw_layout);
		// The withdraw buttons are shown only when the stored withdraw status reads as true.
		if(Boolean.valueOf(AppPreferences.getWithdrawStatus(this)))
		{
			withdrawLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			withdrawLayout.setVisibility(View.GONE);
		}
	}
	
	private void initList()
	{
		// Re-reads the list view that initViews already found.
		listView = (PullToRefreshListView) findViewById(R.id.integration_list);
		((ListView) listView.getRefreshableView()).setEmptyView(emptyView);
		recordAdapter = new RecordAdapter();
		// The records adapter is the starting adapter; the right-tab click in initViews replaces
		// it right after.
		listView.setAdapter(recordAdapter);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>()
		{
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
			{
				loadData(true);
			}
			
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
			{
				loadData(false);
			}
		});
	}
	
	/**
	 * Reloads the tab given by currentTab. refresh true starts from an empty list, false is the
	 * pull-up path. On the right tab both cases fetch the full package list, because RecordsTask
	 * replaces records whole.
	 */
	public void loadData(boolean refresh)
	{
		if(currentTab == 0)
		{
			if(refresh)
			{
				integrationData.items.clear();
				// Resetting the page with the items keeps the request and the accumulated items in
				// step.
				integrationData.page = 0;
			}
			IntegrationListTask listTask = new IntegrationListTask();
			listTask.execute();
		}
		else
		{
			if(refresh)
			{
				records.clear();
			}
			new RecordsTask().execute();
		}
	}
	
	public void reloadAll()
	{
		// This reloads both tabs regardless of which one is shown. Paging restarts from page 0, but
		// the adapters keep their rows, so current rows stay visible until results arrive.
		integrationData.items.clear();
		integrationData.page = 0;
		new IntegrationListTask().execute();
		new RecordsTask().execute();
	}
	
	private void initEmptyView()
	{
		emptyView = (ExceptionView) findViewById(R.id.emptyView);
		emptyView.setViewInitialize(new ExceptionView.ViewInitialize()
		{
			@Override
			public void setEmptyView()
			{
				// Runs when the empty view is set up, so the message matches whichever tab is
				// current at that moment.
				if(currentTab == 0)
					emptyView.setMessage(R.string.happy_buy_no_points_message_news);
				else
					emptyView.setMessage(R.string.happy_buy_get_exchange_coin_type_failed);
				emptyView.setImageView(R.drawable.my_integral_icon);
				// No retry button is shown, which is why the reload and empty callbacks below do
				// nothing.
				emptyView.setButtonVisibility(ExceptionView.GONE);
			}
			
			@Override
			public void onReloadClick()
			{
			}
			
			@Override
			public void onEmptyClick()
			{
			}
		});
	}
	
	@Override
	public void onClick(View v)
	{
		// The help icon is compared through titleBar.getRightContainer(), the view that received
		// the right-click listener.
		if(v == rightContainer)
		{
			selectRightTab();
		}
		else if(v == leftContainer)
		{
			selectLeftTab();
		}
		else if(v == titleBar.getRightContainer())
		{
			// Opens the page held in WebUrls.creditQaUrl.
			WebUrls.openUrl(this, WebUrls.creditQaUrl);
		}
		else if(v == withDrawButton)
		{
			startActivity(new Intent(this, CreditWithDrawActivity.class));
		}
		else if(v == withDrawHistory)
		{
			startActivity(new Intent(this, CreditWithDrawHistoryActivity.class));
		}
	}
	
	/**
	 * Selects the records tab and fetches its first page only when no items are held, so switching
	 * back keeps earlier pages.
	 */
	private void selectLeftTab()
	{
		leftContainer.setSelected(true);
		rightContainer.setSelected(false);
		leftIndicator.setVisibility(View.VISIBLE);
		rightIndicator.setVisibility(View.GONE);
		currentTab = 0;
		listView.setAdapter(recordAdapter);
		// The null check covers a query object whose items were never set.
		if(integrationData.items == null || integrationData.items.size() == 0)
			loadData(true);
	}
	
	private void selectRightTab()
	{
		rightContainer.setSelected(true);
		leftContainer.setSelected(false);
		leftIndicator.setVisibility(View.GONE);
		rightIndicator.setVisibility(View.VISIBLE);
		currentTab = 1;
		// Created lazily, so the adapter exists from the first right-tab selection, before
		// RecordsTask calls notifyDataSetChanged on it.
		if(exchangeAdapter == null)
			exchangeAdapter = new ExchangeAdapter();
		listView.setAdapter(exchangeAdapter);
		if(records.size() == 0)
		{
			loadData(true);
		}
		else
		{
			// Rows already held are redrawn without a new request.
			exchangeAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		UserInfoManager.getInstance().addObserver(this);
		// The observer is detached while paused, so changes made in the meantime are picked up
		// here. A balance passed in the intent stays while no user info is cached. When the value
		// differs, this animates.
		Intent intent = getIntent();
		if(UserInfoManager.getInstance().getUserInfo() != null || intent == null
				|| intent.getSerializableExtra("extra_integration") == null)
			update(null, null);
	}
	
	@Override
	protected void onPause()
	{
		// Detaching here means balance changes while paused are only picked up by the update call
		// in onResume.
		UserInfoManager.getInstance().deleteObserver(this);
		super.onPause();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 255 matches the login launched from handleIntent. Only result code 4081
		// leads to a refresh of user info and both lists. Any other result, including backing out of login, opens
		// MainActivity at the main tab.
		if(requestCode == 255)
		{
			if(resultCode == 4081)
			{
				UserInfoManager.getInstance().refresh(this);
				reloadAll();
			}
			else
			{
				Intent intent = new Intent(this, MainActivity.class);
				intent.putExtra("extra_index", BottomBarView.getMainIndex(this));
				startActivity(intent);
			}
		}
	}
	
	/**
	 * Builds a one-second count-up from start to end. Float values are truncated to whole numbers
	 * for display. A cancelled run snaps the text to its own end, so a replaced animation never
	 * leaves a midway number.
	 */
	private ValueAnimator createAnimator(final long start, final long end)
	{
		ValueAnimator animator = ValueAnimator.ofFloat(start, end);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator animation)
			{
				long newValue = ((Float) animation.getAnimatedValue()).longValue();
				showIntegration(newValue);
			}
		});
		animator.addListener(new Animator.AnimatorListener()
		{
			@Override
			public void onAnimationStart(Animator animation)
			{
			}
			
			@Override
			public void onAnimationRepeat(Animator animation)
			{
			}
			
			@Override
			public void onAnimationEnd(Animator animation)
			{
				// Clearing the field lets animateIntegration tell a finished run from one that
				// still needs cancelling.
				IntegrationActivity.this.animator = null;
			}
			
			@Override
			public void onAnimationCancel(Animator animation)
			{
				showIntegration(end);
			}
		});
		return animator;
	}
	
	/**
	 * Values of 100000 or more are shown in units of ten thousand with a suffix. Integer division
	 * drops the remainder first: 123456 becomes 12, and 199999 becomes 19. Smaller values print in
	 * full, so 99999 stays 99999.
	 */
	private void showIntegration(long value)
	{
		if(value >= 100000)
		{
			double newValue = value / 10000;
			integrationText.setText(numberFormat.format(newValue) + "万");
		}
		else
		{
			integrationText.setText(String.valueOf(value));
		}
	}
	
	/**
	 * A running animation is cancelled before a new one starts from start, which the caller passes
	 * as the previously shown target.
	 */
	private void animateIntegration(long start, long end)
	{
		if(animator == null)
			animator = createAnimator(start, end);
		else
		{
			animator.cancel();
			animator = createAnimator(start, end);
		}
		animator.setDuration(1000);
		animator.start();
	}
	
	/**
	 * Cancels any earlier balance fetch so a slower, older reply cannot finish after the newer
	 * one.
	 */
	private void startRefresh()
	{
		cancelRefresh();
		refreshTask = new RefreshTask(this);
		refreshTask.execute();
	}
	
	private void cancelRefresh()
	{
		if(refreshTask != null)
			refreshTask.cancel(true);
	}
	
	/**
	 * Checks the known balance against the package cost before sending anything. Example: a total
	 * of 300 against a cost of 500 only shows the not-enough toast. An earlier exchange still in
	 * flight is cancelled. With no balance known no request is made, but the click event is still
	 * reported.
	 */
	private void exchangeCoin(int coinId, int points)
	{
		if(integration != null)
		{
			if(integration.total < points)
			{
				Toast.makeText(this, R.string.happy_buy_integration_exchange_not_enough, Toast.LENGTH_SHORT).show();
			}
			else
			{
				if(exchangeTask != null)
					exchangeTask.cancel(true);
				exchangeTask = new ExchangeTask(coinId, points);
				exchangeTask.execute();
			}
		}
		EventReporter.reportMyIntegrationExchangeClick(this);
	}
	
	private class IntegrationListTask extends AsyncTask<Void, Void, ApiResult>
	{
		@Override
		protected void onPreExecute()
		{
			// Loading is shown only while the adapter has no rows, so a pull to refresh or a next
			// page keeps the current rows on screen.
			List<BalanceRecord> records = recordAdapter.records;
			if(records != null && records.isEmpty())
			{
				emptyView.showLoading();
			}
		}
		
		@Override
		protected ApiResult doInBackground(Void... params)
		{
			return fetchIntegrationList(params);
		}
		
		@Override
		protected void onPostExecute(ApiResult result)
		{
			showIntegrationList(result);
		}
		
		protected ApiResult fetchIntegrationList(Void... params)
		{
			Credentials user = UserManager.getSession(IntegrationActivity.this);
			if(user != null)
			{
				String userId = user.getUser(), token = user.getToken();
				// A request is sent only when both user id and token are non-empty; otherwise null
				// reaches showIntegrationList, which leaves the rows unchanged.
				if(userId != null && !userId.isEmpty() && token != null && !token.isEmpty())
					return ApiService.getCreditRecords(userId, token, integrationData);
			}
			return null;
		}
		
		protected void showIntegrationList(ApiResult result)
		{
			// Runs before the result check, so the loading state ends whether the request
			// succeeded, failed or returned null.
			emptyView.showException();
			listView.onRefreshComplete();
			if(result != null && result.isSuccess())
				recordAdapter.setRecords(integrationData.items);
			else if(result != null && result.isTokenExpired())
				UserManager.handleInvalidToken(IntegrationActivity.this);
		}
	}
	
	private class RefreshTask extends AsyncTask<Void, Void, ApiResult>
	{
		private Context context;
		
		public RefreshTask(Context context)
		{
			this.context = context;
		}
		
		@Override
		protected ApiResult doInBackground(Void... params)
		{
			return fetchIntegration(params);
		}
		
		@Override
		protected void onPostExecute(final ApiResult result)
		{
			showRefreshResult(result);
		}
		
		/**
		 * Unlike the list task, only the presence of a session is checked before calling the API.
		 */
		protected ApiResult fetchIntegration(Void... params)
		{
			Credentials user = UserManager.getSession(context);
			if(user != null)
				return ApiService.getMyCredit(user.getUser(), user.getToken());
			return null;
		}
		
		protected void showRefreshResult(ApiResult result)
		{
			// A successful reply counts only if its data is a CategoryPage; any other reply that
			// is not an expired token ends in the failure toast.
			if(result != null && result.isSuccess() && result.data instanceof CategoryPage)
			{
				// Stored in the shared UserInfoManager, from which update and onResume read the
				// balance.
				UserInfoManager.getInstance().setUserInfo((CategoryPage)result.data);
			}
			else if(result != null && result.isTokenExpired())
			{
				UserManager.handleInvalidToken(IntegrationActivity.this);
			}
			else
			{
				Toast.makeText(IntegrationActivity.this, R.string.happy_buy_integration_refresh_failed, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Sends one exchange of points for a coin package while showing a progress dialog, then
	 * reports the outcome and refreshes on success.
	 */
	private class ExchangeTask extends AsyncTask<Void, Void, ApiResult>
	{
		ProgressDialog progressDialog;
		private int coinId;
		private int points;
		
		public ExchangeTask(int coinId, int points)
		{
			this.coinId = coinId;
			this.points = points;
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// Any exception from showing the dialog is ignored, so the request is still sent.
			if(progressDialog == null)
				progressDialog = new ProgressDialog(IntegrationActivity.this);
			try
			{
				progressDialog.show();
			}
			catch (Exception e)
			{
			}
		}
		
		@Override
		protected ApiResult doInBackground(Void... params)
		{
			return fetchExchange(params);
		}
		
		@Override
		protected void onPostExecute(final ApiResult result)
		{
			showExchangeResult(result);
		}
		
		protected ApiResult fetchExchange(Void... params)
		{
			Credentials user = UserManager.getSession(IntegrationActivity.this);
			
			if(user != null)
				return ApiService.exchangeCredit(user.getUser(), user.getToken(), coinId, points);
			return null;
		}
		
		protected void showExchangeResult(ApiResult result)
		{
			if(result != null && result.isSuccess())
			{
				ApiService.ExchangeResult data = (ApiService.ExchangeResult)result.data;
				Toast.makeText(IntegrationActivity.this, R.string.happy_buy_exchange_success, Toast.LENGTH_SHORT).show();
				// The added coin amount comes from the reply data, which is cast to ExchangeResult
				// when the result reports success.
				EventReporter.reportMyIntegrationExchange(IntegrationActivity.this, data.addedCoin);
				// Success reloads both the balance and both lists, because points and records have
				// changed.
				startRefresh();
				reloadAll();
			}
			else if(result != null && result.isTokenExpired())
			{
				UserManager.handleInvalidToken(IntegrationActivity.this);
			}
			else
			{
				Toast.makeText(IntegrationActivity.this, R.string.happy_buy_integration_exchange_failed, Toast.LENGTH_SHORT).show();
			}
			// Reached after every outcome, so the dialog is closed on success, token expiry and
			// failure alike.
			if(progressDialog != null && progressDialog.isShowing())
			{
				try
				{
					progressDialog.dismiss();
				}
				catch (Exception e)
				{
				}
			}
		}
	}
	
	/**
	 * Adapter for the points records tab, holding its own copy of the rows so the paging query can
	 * be reset while rows stay visible.
	 */
	private class RecordAdapter extends BaseAdapter
	{
		private List<BalanceRecord> records = new ArrayList<BalanceRecord>();
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if(convertView == null)
				convertView = LayoutInflater.from(IntegrationActivity.this).inflate(R.layout.integration_record_item, null);
			BalanceRecord record = records.get(position);
			TextView countTv = (TextView) convertView.findViewById(R.id.integration_record_item_count);
			countTv.setTextColor(ThemeManager.getInstance().getTheme().getThemeColor());
			TextView desTv = (TextView) convertView.findViewById(R.id.integration_record_item_des);
			TextView dateTv = (TextView) convertView.findViewById(R.id.integration_record_item_time);
			// Positive amounts get a plus sign: 20 shows "+20", while -5 shows "-5" and 0 shows
			// "0".
			countTv.setText(record.amount > 0 ? "+" + record.amount : String.valueOf(record.amount));
			desTv.setText(record.title);
			dateTv.setText(record.time);
			return convertView;
		}
		
		public void setRecords(List<BalanceRecord> records)
		{
			// Replaces all rows with the given list and redraws; passing an empty list empties the
			// tab.
			this.records.clear();
			this.records.addAll(records);
			this.notifyDataSetChanged();
		}
		
		@Override
		public int getCount()
		{
			return records.size();
		}
		
		@Override
		public Object getItem(int position)
		{
			return records.get(position);
		}
		
		@Override
		public long getItemId(int position)
		{
			return position;
		}
	}
	
	/**
	 * Adapter for the exchange tab; it reads the activity's records field, so replacing that field
	 * and calling notifyDataSetChanged is enough to show new packages.
	 */
	private class ExchangeAdapter extends BaseAdapter
	{
		int[] coinIcons = { R.drawable.coin_1, R.drawable.coin_2, R.drawable.coin_3, R.drawable.coin_4 };
		
		public ExchangeAdapter()
		{
		}
		
		@Override
		public int getCount()
		{
			return records.size();
		}
		
		@Override
		public Object getItem(int position)
		{
			return records.get(position);
		}
		
		@Override
		public long getItemId(int position)
		{
			return position;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			if(convertView == null)
			{
				convertView = LayoutInflater.from(IntegrationActivity.this).inflate(R.layout.integration_record_exchange, null);
			}
			TextView titleTv = (TextView) convertView.findViewById(R.id.integration_exchange_item_title);
			TextView countTv = (TextView) convertView.findViewById(R.id.integration_exchange_item_count);
			TextView desTv = (TextView) convertView.findViewById(R.id.integration_exchange_item_des);
			TextView click = (TextView) convertView.findViewById(R.id.integration_item_btn);
			// Views are reused, so theme color, texts, click listener and icon are all set again
			// on every bind.
			click.setTextColor(ThemeManager.getInstance().getTheme().getThemeColor());
			final ApiService.CreditPackage record = records.get(position);
			titleTv.setText(
					String.format(IntegrationActivity.this.getString(R.string.exchange_coin), record.amount));
			countTv.setText(String.format(IntegrationActivity.this.getString(R.string.need_points), record.credit));
			desTv.setText(
					String.format(IntegrationActivity.this.getString(R.string.exchange_coin_tips), record.level, record.count));
			// The package's amount is passed as the coin id and its credit as the points cost
			// checked in exchangeCoin.
			click.setOnClickListener(new ExchangeClickListener(record.amount, record.credit));
			// icons beyond the fourth item reuse the last one
			int index = position > 3 ? 3 : position;
			((ImageView) convertView.findViewById(R.id.icon_item_left)).setImageResource(coinIcons[index]);
			return convertView;
		}
		
		/**
		 * Captures one row's values so a reused row view always exchanges the package it currently
		 * shows.
		 */
		class ExchangeClickListener implements View.OnClickListener
		{
			private int coinId, points;
			
			public ExchangeClickListener(int coinId, int points)
			{
				this.coinId = coinId;
				this.points = points;
			}
			
			@Override
			public void onClick(View v)
			{
				exchangeCoin(coinId, points);
			}
		}
	}
	
	/**
	 * Fetches the full coin package list for the right tab.
	 */
	private class RecordsTask extends AsyncTask<Void, Void, ApiResult>
	{
		public RecordsTask()
		{
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// Loading is shown on every fetch, unlike the records task, which shows it only while
			// empty.
			emptyView.showLoading();
		}
		
		@Override
		protected ApiResult doInBackground(Void... params)
		{
			return fetchRecords(params);
		}
		
		@Override
		protected void onPostExecute(final ApiResult result)
		{
			showRecords(result);
		}
		
		protected ApiResult fetchRecords(Void... params)
		{
			Credentials user = UserManager.getSession(IntegrationActivity.this);
			if(user != null)
				return ApiService.getCreditPackages(user.getUser(), user.getToken());
			return null;
		}
		
		protected void showRecords(ApiResult result)
		{
			// The loading state and refresh spinner end whatever the result; on failure other than
			// an expired token the earlier list is kept.
			emptyView.showException();
			listView.onRefreshComplete();
			if(result != null && result.isSuccess())
			{
				// The list field is replaced, not filled, so ExchangeAdapter sees the new packages
				// through the field it reads.
				records = (ArrayList)result.data;
				exchangeAdapter.notifyDataSetChanged();
			}
			else if(result != null && result.isTokenExpired())
			{
				UserManager.handleInvalidToken(IntegrationActivity.this);
			}
		}
	}
}
