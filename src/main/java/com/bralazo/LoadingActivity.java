/*
 * Launch screen that shows a start page, or on first run a guide pager, and then moves on to
 * MainActivity. onCreate starts Fabric, the theme and push registration, begins a home-tab config
 * fetch, logs a stats event, checks the stored hosts and calls showSplash. Timed moves run as
 * gotoMainTask and showGuideTask posted on the shared UiUtils handler. onClick and onDestroy
 * remove both tasks so neither runs after the screen has gone. The back key is swallowed.
 */
package com.bralazo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.api.model.Credentials;
import com.api.model.UserManager;
import com.api.net.ConfigManager;
import com.bralazo.startpage.StartPageInfo;
import com.bralazo.startpage.StartPageManager;
import com.bralazo.theme.ThemeManager;
import com.torteria.AnswersKit;
import com.millionaire.happybuy.R;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;
import com.bralazo.util.AppDetector;
import com.bralazo.util.AppPreferences;
import com.bralazo.util.BitmapUtils;
import com.bralazo.util.DeviceInfo;
import com.bralazo.util.DomainResolver;
import com.bralazo.util.EventReporter;
import com.bralazo.util.Logger;
import com.bralazo.util.StatsTracker;
import com.bralazo.util.UiUtils;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LoadingActivity extends Activity
		implements View.OnClickListener, ConfigManager.ConfigLoadCallback {

	private static final String TAG = LoadingActivity.class.getSimpleName();
	private ViewPager guidePager;
	private ImageView splashImage;
	private TextView skipButton;
	private long startTime;
	private LoadingGuideAdapter guideAdapter;
	/**
	 * Both tasks are kept in fields so removeCallbacks can find the same Runnable instances that
	 * were posted.
	 */
	private Runnable gotoMainTask = new Runnable() {
		@Override
		public void run() {
			gotoMainActivity();
		}
	};
	private Runnable showGuideTask = new Runnable() {
		@Override
		public void run() {
			showGuide();
		}
	};
	private Handler guideHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {

			if (guidePager != null) {

				if (msg.arg1 >= guideAdapter.getCount()) {
					//go to mainActivity
					postGotoMain(0);
					AppPreferences.clearSplashFirstRun(LoadingActivity.this);
				} else {
					guidePager.setCurrentItem(msg.arg1, true);
					Message msg2 = obtainMessage(1);
					msg2.arg1 = msg.arg1 + 1;
					sendMessageDelayed(msg2, 3000);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Fabric.with(this, new AnswersKit());
		setContentView(R.layout.loading_activity_layout);

		splashImage = (ImageView) findViewById(R.id.loading_img);
		// Loads the splash drawable into the image view through an asynchronous BitmapLoadTask.
		new BitmapUtils.BitmapLoadTask(splashImage, this).execute(R.drawable.loading);
		skipButton = (TextView) findViewById(R.id.jump);

		ThemeManager.getInstance().init(getApplicationContext());
		Logger.debug(TAG, "start Loading Activity...");
		initPush();

		// startTime is taken just before the fetch so onConfigLoaded can measure how long the
		// config took.
		startTime = System.currentTimeMillis();
		ConfigManager.getInstance().fetchHomeTabs(this, this);

		// Parameters of the app_config_data event; uid is added only when UserManager reports a
		// login.
		HashMap<String, String> baseParams = new HashMap<String, String>();
		baseParams.put("package_name", getPackageName());
		baseParams.put("version_code", String.valueOf(DeviceInfo.getAppVersionCode(this)));
		baseParams.put("version_name", DeviceInfo.getAppVersionName(this));
		baseParams.put("channel", AppPreferences.getChannelConfig(this));
		if (UserManager.isLoggedIn(this)) {
			baseParams.put("uid", UserManager.getSession(this).getUser());
		}
		baseParams.put("system_version", Build.VERSION.RELEASE);
		StatsTracker.logEventWithParams(this, "app_config_data", baseParams);

		String api_host = AppPreferences.getApiHost(this);
		String web_host = AppPreferences.getWebHost(this);
		if (!TextUtils.isEmpty(api_host) && !TextUtils.isEmpty(web_host)) {
			if (api_host.contains("http://") && web_host.contains("http://")) {
				DomainResolver.initSdks(api_host, web_host);
			} else {
				AppPreferences.setApiHost(this, "");
				AppPreferences.setWebHost(this, "");
			}
		}

		// 3000 ms is the wait before MainActivity when no start page needs to be shown.
		showSplash(3000);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stores the new intent so later getIntent calls return it.
		setIntent(intent);
	}

	/**
	 * Registers the device for push and tags it. A logged-in user is bound to the user name and
	 * tagged Login with unLogin removed; anyone else gets the reverse, so one of the two tags is
	 * set. The version name and the channel are added as tags too, and an empty stored channel is
	 * detected and saved first.
	 */
	private void initPush() {
		XGPushConfig.enableDebug(this, false);
		Context context = getApplicationContext();
		Credentials cre = UserManager.getSession(LoadingActivity.this);
		if (cre != null) {
			XGPushManager.registerPush(context, cre.getUser(),
					new XGIOperateCallback() {
						@Override
						public void onSuccess(Object data, int flag) {
							Logger.debug("XGPush", "success");
						}

						@Override
						public void onFail(Object data, int errCode, String msg) {
							Logger.debug("XGPush", "failed: " + msg);
						}
					});
			XGPushManager.deleteTag(this, "unLogin");
			XGPushManager.setTag(LoadingActivity.this, "Login");
		} else {
			XGPushManager.registerPush(context);
			XGPushManager.setTag(LoadingActivity.this, "unLogin");
			XGPushManager.deleteTag(this, "Login");
		}
		XGPushManager.setTag(LoadingActivity.this, DeviceInfo.getAppVersionName(this));
		String channel = AppPreferences.getChannelConfig(this);

		if (TextUtils.isEmpty(channel)) {
			channel = AppDetector.getChannel(this);
			AppPreferences.setChannelConfig(this, channel);
		}
		XGPushManager.setTag(LoadingActivity.this, channel);
	}

	/**
	 * finish() takes the loading screen off the back stack, so Back from MainActivity does not
	 * return here.
	 */
	private void gotoMainActivity() {
		Logger.debug(TAG, "goto Main Activity......");
		Intent intent = new Intent(LoadingActivity.this, MainActivity.class);
		startActivity(intent);
		finish();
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
		StatsTracker.logEvent(this, "AppStart");
		// The run count is only read here, so AppFirstStart is logged on every resume while the
		// stored count stays below 1.
		if (AppPreferences.getApkRunCount(this) < 1) {
			StatsTracker.logEvent(this, "AppFirstStart");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatsTracker.trackPageEnd(TAG);
		StatsTracker.endSession(this);
	}

	/**
	 * A stored app version of 0 or less takes the guide path: the guide is shown after 1000 ms and
	 * nothing else here runs. Otherwise StartPageManager shows the current start page once
	 * splashImage has been laid out. Unless isNeedShowSplash is true, MainActivity also follows
	 * after delay ms.
	 */
	private void showSplash(long delay) {

		if (AppPreferences.getAppVersion(this) <= 0) {
			postShowGuide(1000);
			return;
		}

		final StartPageManager manager = StartPageManager.getInstance();
		final StartPageInfo startPage = manager.getCurrentPage(getApplicationContext());

		splashImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// The listener removes itself on its first call, so the start page is shown once
				// and not again on later layout passes.
				splashImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				manager.show(LoadingActivity.this, splashImage, skipButton, startPage,
						LoadingActivity.this, new StartPageManager.DisplayCallback() {
							@Override
							public void onDisplayed() {
								// With no start page the callback starts MainActivity at once,
								// with extra_show_splash set and transition animation turned off,
								// unless the activity is already finishing. With a start page the
								// skip button is made visible instead.
								if (startPage == null && !isFinishing()) {
									Intent intent = new Intent(LoadingActivity.this, MainActivity.class);
									intent.putExtra("extra_show_splash", true);
									intent.setFlags(android.content.Intent.FLAG_ACTIVITY_NO_ANIMATION);
									startActivity(intent);
									finish();
									overridePendingTransition(0, 0);
								} else {
									skipButton.setVisibility(View.VISIBLE);
								}
							}
						});
			}
		});

		if (!AppPreferences.isNeedShowSplash(this)) {
			postGotoMain(delay);
		}
	}

	/**
	 * Cancels both pending tasks and finishes without starting MainActivity itself.
	 */
	@Override
	public void onClick(View v) {
		UiUtils.getHandler().removeCallbacks(gotoMainTask);
		UiUtils.getHandler().removeCallbacks(showGuideTask);
		finish();
	}

	/**
	 * The UiUtils handler outlives this activity, so pending tasks are removed here to keep them
	 * from running after destroy.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		UiUtils.getHandler().removeCallbacks(gotoMainTask);
		UiUtils.getHandler().removeCallbacks(showGuideTask);
	}

	private void postGotoMain(long delay) {
		UiUtils.getHandler().postDelayed(gotoMainTask, delay);
	}

	private void postShowGuide(long delay) {
		UiUtils.getHandler().postDelayed(showGuideTask, delay);
	}

	/**
	 * Makes the pager visible and fills it with three guide images; clicking the last one moves on
	 * to MainActivity.
	 */
	private void showGuide() {
		guidePager = (ViewPager) findViewById(R.id.pager);
		guidePager.setVisibility(View.VISIBLE);
		guideAdapter = new LoadingGuideAdapter(this);
		guideAdapter.setImageResources(new int[]{
				R.drawable.splash_1,
				R.drawable.splash_2,
				R.drawable.splash_3
		});

		guidePager.setAdapter(guideAdapter);
		guideAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes Back, so it cannot close the loading screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConfigLoaded(boolean success) {
		long end = System.currentTimeMillis();
		long duration = end - startTime;
		if (duration < 3000) {
			long remaining = 3000 - duration;
		}
	}

	/**
	 * Pager adapter over one cached ImageView per image id. Each page's tag is its index, and the
	 * adapter is the click listener of every page.
	 */
	private class LoadingGuideAdapter extends PagerAdapter implements View.OnClickListener {

		private List<ImageView> pageViews;
		private Context context;
		private int[] imageResIds;

		public LoadingGuideAdapter(Context context) {
			this.context = context;
		}

		/**
		 * A null array keeps the old page list while getCount becomes 0. Otherwise the old list is
		 * cleared and a new one is built; for example, three ids give pages tagged 0, 1 and 2.
		 */
		public void setImageResources(int[] ids) {
			imageResIds = ids;

			if (imageResIds != null) {
				if (pageViews != null) {
					pageViews.clear();
				}

				pageViews = new ArrayList<ImageView>();

				for (int i = 0; i < imageResIds.length; i++) {
					ImageView page = new ImageView(context);
					pageViews.add(page);
					page.setTag(i);
					page.setOnClickListener(this);
				}
			}
		}

		/**
		 * Pages are keyed by the view itself, so identity decides the match.
		 */
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public int getCount() {
			return imageResIds == null ? 0 : imageResIds.length;
		}

		/**
		 * Removes the cached view for the position; it stays in pageViews and is added back by
		 * instantiateItem.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView(pageViews.get(position));
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return "";
		}

		/**
		 * Adds the cached view at index 0, starts a fresh asynchronous bitmap load each time the
		 * page is instantiated, and returns the view as its key.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			((ViewPager) container).addView(pageViews.get(position), 0);

			new BitmapUtils.BitmapLoadTask(pageViews.get(position), context).execute(imageResIds[position]);
			return pageViews.get(position);
		}

		/**
		 * Only a click on the last page acts. With three images, tag 2 moves to MainActivity at
		 * once, clears the first-run splash flag and reports the click; tags 0 and 1 do nothing.
		 */
		@Override
		public void onClick(View v) {
			Object tag = v.getTag();
			if (tag instanceof Integer) {
				int pos = (int) tag;
				if (pos == imageResIds.length - 1) {
					postGotoMain(0);
					AppPreferences.clearSplashFirstRun(LoadingActivity.this);
					EventReporter.reportLastSplashClick(LoadingActivity.this);
				}
			}
		}
	}
}
