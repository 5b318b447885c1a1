/*
 * Launch screen that takes the user to MainActivity after a start page, or on first run after a
 * guide pager. onCreate starts Fabric and the theme, registers for push and begins a home-tab
 * config fetch. It then logs an app_config_data event and calls showSplash(3000). The timed moves
 * run as gotoMainTask and showGuideTask on the shared UiUtils handler. MainActivity is also
 * reached through the StartPageManager callback when no start page exists. onClick and onDestroy
 * remove both tasks, and the back key is swallowed.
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
import com.bralazo.util.EventReporter;
import com.bralazo.util.Logger;
import com.bralazo.util.StatsTracker;
import com.bralazo.util.UiUtils;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LoadingActivity2 extends Activity
		implements View.OnClickListener, ConfigManager.ConfigLoadCallback {

    private static final String TAG = LoadingActivity2.class.getSimpleName();
    private ViewPager guidePager;
    private ImageView splashImage;
    private TextView skipButton;
    private long startTime;
    private Loading2GuideAdapter guideAdapter;
    /**
     * Held in fields so that removeCallbacks receives the very Runnable objects that postGotoMain
     * and postShowGuide posted.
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
                    AppPreferences.clearSplashFirstRun(LoadingActivity2.this);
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

        // Only looked up here; the view is passed to StartPageManager.show in showSplash.
        splashImage = (ImageView) findViewById(R.id.loading_img);
        skipButton = (TextView) findViewById(R.id.jump);

        ThemeManager.getInstance().init(getApplicationContext());
        // Debug logs use the literal tag "LoadingActivity", while StatsTracker calls use TAG, the
        // simple class name.
        Logger.debug("LoadingActivity", "start Loading Activity...");
        initPush();

        // Timestamp taken right before the fetch so onConfigLoaded can compute the elapsed time.
        startTime = System.currentTimeMillis();
        ConfigManager.getInstance().fetchHomeTabs(this, this);

        // Event parameters describing the install: package, version code and name, channel and OS
        // release; uid is included only for a logged-in user.
        HashMap<String, String> baseParams = new HashMap<>();
        baseParams.put("package_name", getPackageName());
        baseParams.put("version_code", String.valueOf(DeviceInfo.getAppVersionCode(this)));
        baseParams.put("version_name", DeviceInfo.getAppVersionName(this));
        baseParams.put("channel", AppPreferences.getChannelConfig(this));
        if (UserManager.isLoggedIn(this)) {
            baseParams.put("uid", UserManager.getSession(this).getUser());
        }
        baseParams.put("system_version", Build.VERSION.RELEASE);
        StatsTracker.logEventWithParams(this, "app_config_data", baseParams);
        // 3000 ms is how long the screen waits before MainActivity when no start page must be
        // shown.
        showSplash(3000);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls return the newest one.
        setIntent(intent);
    }

    /**
     * Registers for push and tags the device by login state. With a session the user name is bound
     * and the tag Login replaces unLogin. Without one, registration is anonymous and unLogin
     * replaces Login. Tags for the version name and the channel are added either way; the channel
     * is detected and saved when none is stored.
     */
    private void initPush() {
        XGPushConfig.enableDebug(this, false);
        Context context = getApplicationContext();
        Credentials cre = UserManager.getSession(LoadingActivity2.this);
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
            XGPushManager.setTag(LoadingActivity2.this, "Login");
        } else {
            XGPushManager.registerPush(context);
            XGPushManager.setTag(LoadingActivity2.this, "unLogin");
            XGPushManager.deleteTag(this, "Login");
        }
        XGPushManager.setTag(LoadingActivity2.this, DeviceInfo.getAppVersionName(this));
        String channel = AppPreferences.getChannelConfig(this);

        if (TextUtils.isEmpty(channel)) {
            channel = AppDetector.getChannel(this);
            AppPreferences.setChannelConfig(this, channel);
        }
        XGPushManager.setTag(LoadingActivity2.this, channel);
    }

    /**
     * finish() right after startActivity keeps the loading screen off the back stack.
     */
    private void gotoMainActivity() {
        Logger.debug("LoadingActivity", "goto Main Activity......");
        Intent intent = new Intent(LoadingActivity2.this, MainActivity.class);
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
        // The run count is read but not changed here, so AppFirstStart repeats on each resume
        // while the count is below 1.
        if (AppPreferences.getApkRunCount(this) < 1) {
            StatsTracker.logEvent(this, "AppFirstStart");
        }
    }

    /**
     * Ends the page and session opened in onResume, keeping each StatsTracker start paired with an
     * end.
     */
    @Override
    protected void onPause() {
        super.onPause();
        StatsTracker.trackPageEnd(TAG);
        StatsTracker.endSession(this);
    }

    /**
     * A stored app version of 0 or less means the guide is shown after 1000 ms and the rest is
     * skipped. Otherwise the current start page is fetched and shown once splashImage has a
     * layout. When isNeedShowSplash is false, MainActivity follows after delay ms as well, e.g.
     * 3000 ms from onCreate.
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
                // Removing the listener on its first call keeps later layout passes from showing
                // the start page again.
                splashImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                manager.show(LoadingActivity2.this, splashImage, skipButton, startPage,
                        LoadingActivity2.this, new StartPageManager.DisplayCallback() {
                            @Override
                            public void onDisplayed() {
                                // No start page means the callback goes straight to MainActivity
                                // with extra_show_splash and no animation, unless the activity is
                                // already finishing. A start page instead reveals the skip button.
                                if (startPage == null && !isFinishing()) {
                                    Intent intent = new Intent(LoadingActivity2.this, MainActivity.class);
                                    intent.putExtra("extra_show_splash", true);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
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
     * Drops both pending tasks and finishes; MainActivity is not started from here.
     */
    @Override
    public void onClick(View v) {
        UiUtils.getHandler().removeCallbacks(gotoMainTask);
        UiUtils.getHandler().removeCallbacks(showGuideTask);
        finish();
    }

    /**
     * Pending tasks on the long-lived UiUtils handler are removed so they cannot run after this
     * activity is destroyed.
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
     * Shows the pager with three guide images; a click on the last one continues to MainActivity.
     */
    private void showGuide() {
        guidePager = (ViewPager) findViewById(R.id.pager);
        guidePager.setVisibility(View.VISIBLE);
        guideAdapter = new Loading2GuideAdapter(this);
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
        // Back is consumed by returning true, so it does not close this screen.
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
     * Adapter over one ImageView per image id, built once in setImageResources and reused. Each
     * view carries its index as tag, and the adapter handles every page's clicks.
     */
    private class Loading2GuideAdapter extends PagerAdapter implements View.OnClickListener {

        private List<ImageView> pageViews;
        private Context context;
        private int[] imageResIds;

        public Loading2GuideAdapter(Context context) {
            this.context = context;
        }

        /**
         * A null argument leaves pageViews untouched while getCount reports 0. A non-null one
         * clears the old list and builds a new view per id; for example, three ids give tags 0, 1
         * and 2.
         */
        public void setImageResources(int[] ids) {
            imageResIds = ids;

            if (imageResIds != null) {
                if (pageViews != null) {
                    pageViews.clear();
                }

                pageViews = new ArrayList<>();

                for (int i = 0; i < imageResIds.length; i++) {
                    ImageView page = new ImageView(context);
                    pageViews.add(page);
                    page.setTag(i);
                    page.setOnClickListener(this);
                }
            }
        }

        /**
         * Since instantiateItem returns the view itself, a page matches its key only by identity.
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
         * Detaches the cached view for the position without discarding it, so instantiateItem can
         * attach it again.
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
         * Attaches the cached view at index 0 and launches a new asynchronous bitmap load on every
         * instantiation before returning the view as the page key.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ((ViewPager) container).addView(pageViews.get(position), 0);

            new BitmapUtils.BitmapLoadTask(pageViews.get(position), context).execute(imageResIds[position]);
            return pageViews.get(position);
        }

        /**
         * Acts only on the last page: with three images, a click on tag 2 posts gotoMainTask with
         * no delay, clears the first-run splash flag and reports the click, while tags 0 and 1 are
         * ignored.
         */
        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            if (tag instanceof Integer) {
                int pos = (int) tag;
                if (pos == imageResIds.length - 1) {
                    postGotoMain(0);
                    AppPreferences.clearSplashFirstRun(LoadingActivity2.this);
                    EventReporter.reportLastSplashClick(LoadingActivity2.this);
                }
            }
        }
    }
}
