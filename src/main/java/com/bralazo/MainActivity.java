/*
 * Hosts the app's main screen: a pager of tab fragments with a bottom bar, plus the start-up,
 * dialog and exit logic around them. onCreate builds the views in a fixed order and then hands the
 * launching intent to handleIntent, which picks the tab, shows an optional splash image and
 * forwards deep links or commands. Page changes and keyboard show/hide go through the pager and
 * layout listeners, which share currentIndex and keyboardShown to decide which fragment callback
 * runs. Observer updates are posted to a main-looper handler that opens dialogs, and lifecycle
 * callbacks are forwarded to the tab holder and the countdown managers.
 */
package com.bralazo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.api.hotfix.PatchUpdater;
import com.api.model.Coupon;
import com.api.model.Credentials;
import com.api.model.AccountInfo;
import com.api.model.UserManager;
import com.api.net.ApiService;
import com.api.net.ConfigPreloadTask;
import com.bralazo.util.AppPreferences;
import com.bralazo.util.DomainResolver;
import com.bralazo.util.EventReporter;
import com.bralazo.util.Logger;
import com.bralazo.util.PackageUtils;
import com.bralazo.util.StartupTask;
import com.bralazo.util.StatsTracker;
import com.bralazo.util.UiUtils;
import com.bralazo.Bidding.Alert.BiddingAlertManager;
import com.bralazo.Main.TabContentView;
import com.bralazo.Main.LuckyListFragment;
import com.bralazo.Main.BaseFragment;
import com.bralazo.Main.FragmentTabs;
import com.bralazo.activity.DialogActivity;
import com.bralazo.activity.UserPrizeTipsActivity;
import com.bralazo.countdown.CountdownManager;
import com.bralazo.countdown.SecondCountdownManager;
import com.bralazo.floating.FloatViewManager;
import com.bralazo.floating.RegFloatView;
import com.bralazo.cart.TipsManager;
import com.bralazo.observer.CartObservable;
import com.bralazo.observer.ObservableRegistry;
import com.bralazo.observer.ProgressObservable;
import com.bralazo.observer.TitleObservable;
import com.bralazo.message.CommandActivity;
import com.bralazo.message.CommandUtil;
import com.bralazo.message.MessagePrefs;
import com.bralazo.startpage.StartPageManager;
import com.bralazo.theme.ThemeManager;
import com.bralazo.update.UpdateActivity;
import com.bralazo.update.UpdateService;
import com.bralazo.view.BottomBarView;
import com.bralazo.view.CountDownItemView;
import com.bralazo.view.CustomDialog;
import com.millionaire.happybuy.R;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class MainActivity extends Activity implements Observer {
    private FragmentTabs tabHolder;
    private BottomBarView bottomBar;
    private FrameLayout bottomFrame;
    private TabContentView tabContent;
    private ImageView loadingImage;
    private boolean firstLaunchChecked = false;
    /**
     * Written by the global layout listener and read in onPageSelected, so a newly selected page
     * gets onRestart rather than onStart while the soft keyboard is up.
     */
    private boolean keyboardShown;
    private RegFloatView statusChecker;
    private int screenWidth;
    private int screenHeight;
    /**
     * Stays -1 until the first page is selected. onResume then falls back to tab 0, handleIntent
     * uses it as the default for "extra_index", and getCurrentFragment returns null.
     */
    private int currentIndex = -1;
    /**
     * Set near the end of onCreate and cleared in onDestroy only if it still points at this
     * activity, so destroying an older instance does not clear a newer one.
     */
    public static MainActivity instance = null;

    private BottomBarView.OnBottomBarItemClickListener bottomItemClickListener = new BottomBarView.OnBottomBarItemClickListener() {
        @Override
        public void onItemClick(int index) {
            // Tapping the already selected tab does nothing; the bar's highlight and currentIndex
            // are updated later by onPageSelected, not here.
            if (index != currentIndex) {
                switchToTab(index);
            }
        }
    };

    // 3841: show detail dialog with a title, 3842: open the prize tips screen
    private Handler messageHandler = new Handler(Looper.getMainLooper()) {
        // Backed by the main looper, so observer notifications from any thread start their
        // activities on the UI thread.
        public void handleMessage(Message msg) {
            if (3841 == msg.what) {
                showDetailDialog((String) msg.obj);
            } else if (3842 == msg.what) {
                openPrizeTips();
            }
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity_layout);
        // Runs first so the stored login uid matches the saved session before onResume and the
        // other start-up steps read it.
        syncAccount();
        BiddingAlertManager.getInstance().start(this);
        Logger.debug("MainActivity", "onCreate MainActivity......");
        readScreenSize();
        // The bottom frame must exist before initBottomBar adds the bar to it, and both views must
        // exist before handleIntent uses loadingImage and bottomBar.
        initBottomFrame();
        initBottomBar();
        this.tabHolder = new FragmentTabs(this);
        // The tab holder gets the saved state before its fragment list is handed to the pager.
        this.tabHolder.dispatchCreate(savedInstanceState);
        this.tabContent = new TabContentView(this);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ViewGroup contentFrame = (ViewGroup) findViewById(R.id.main_content_frame);
        contentFrame.addView(this.tabContent, layoutParams);
        // Pages come straight from the tab holder's list, so a pager position is also the index
        // passed to getFragment.
        this.tabContent.setViewHolders(this.tabHolder.getFragments());
        this.tabContent.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int pos) {
                // The fragment of the page being left receives onShow before currentIndex moves;
                // this is skipped on the first selection, while the index is still -1.
                if (MainActivity.this.currentIndex >= 0) {
                    BaseFragment bf = MainActivity.this.tabHolder.getFragment(MainActivity.this.currentIndex);
                    if (bf != null) {
                        bf.onShow();
                    }
                }
                MainActivity.this.currentIndex = pos;
                MainActivity.this.bottomBar.setSelect(pos);
                BaseFragment f = MainActivity.this.tabHolder.getFragment(pos);
                Logger.debug("MainActivity", "[showFragment] name: " + f);
                // Chooses the same callback the layout listener would use for the current keyboard
                // state.
                if (MainActivity.this.keyboardShown) {
                    f.onRestart();
                } else {
                    f.onStart();
                }
                f.onHide();
                f.onPageStart();
            }
        });
        // The tab, pager and bottom bar are all built by now, which handleIntent's tab switch
        // needs.
        handleIntent(getIntent());
        registerObservers();
        UserManager.getUserInfo(this);
        MessagePrefs.recordFirstLaunch(this);
        TipsManager.getInstance().initWith(this);
        recordAppRun();
        // Loads today's coupons in the background and shows them in a dialog if there are any.
        new LoadTipsTask().execute();
        FloatViewManager.init(this);
        FloatViewManager.getInstance().updateStatus(null);
        instance = this;
        checkAppUpdate();
    }

    private void openUpdateActivity(String apkurl, String desc, boolean force) {
        Intent intent = new Intent(this, UpdateActivity.class);
        // The force flag is passed as the download-required extra, so checkAppUpdate's forced path
        // always sets it to true.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("UpdateActivity.KEY_URL", apkurl);
        intent.putExtra("UpdateActivity.KEY_CONTENT", desc);
        intent.putExtra("UpdateActivity.KEY_NEED_DOWNLOAD", force);
        startActivity(intent);
    }

    private void handleDeepLink() {
        // Reads getIntent() rather than a parameter, which is why onNewIntent calls setIntent
        // before handleIntent.
        Intent intent = getIntent();
        if (intent != null) {
            Uri uri = intent.getData();
            if (uri != null) {
                CommandUtil.executeCommand(this, uri.toString().replace("hlg://", ""));
            }
        }
    }

    private void syncAccount() {
        Credentials session = UserManager.getSession(this);
        if (session != null) {
            AppPreferences.setLoginUid(this, session.getUser());
        }
    }

    private void registerObservers() {
        // update ignores CartObservable, so only the title and progress registrations lead to any
        // action. The registry is cleared in onDestroy.
        ObservableRegistry.getInstance().get(CartObservable.class).addObserver(this);
        ObservableRegistry.getInstance().get(TitleObservable.class).addObserver(this);
        ObservableRegistry.getInstance().get(ProgressObservable.class).addObserver(this);
    }

    private void showRegisterDialog() {
        Intent intent = new Intent(this, DialogActivity.class);
        // Register dialog (type 3), scheduled by the first onResume when there is no session.
        intent.putExtra("dialog_type", 3);
        startActivity(intent);
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Chooses the tab from the intent's extras, falling back to the current and then the main
     * index, and may also show a splash, preselect an order or forward a command.
     */
    private void handleIntent(Intent intent) {
        int index = -1;
        String action = null;
        if (intent != null) {
            // VIEW intents only run the deep-link command and return, leaving the selected tab
            // unchanged.
            if (!TextUtils.isEmpty(intent.getAction()) && intent.getAction().equals(Intent.ACTION_VIEW)) {
                handleDeepLink();
                return;
            }
            index = intent.getIntExtra("extra_index", currentIndex);
            action = intent.getAction();
            final StartPageManager startPage = StartPageManager.getInstance();
            boolean showSplash = intent.getBooleanExtra("extra_show_splash", false);
            Bitmap bitmap = startPage.getBitmap();
            // The splash bitmap covers the screen for 900 ms, then the background is cleared and
            // the start-page bitmap recycled.
            if (showSplash && bitmap != null) {
                this.loadingImage.setVisibility(View.VISIBLE);
                UiUtils.setBackgroundCompat(this.loadingImage, new BitmapDrawable(getResources(), bitmap));
                UiUtils.postDelayed(new Runnable() {
                    public void run() {
                        MainActivity.this.loadingImage.setVisibility(View.GONE);
                        UiUtils.setBackgroundCompat(MainActivity.this.loadingImage, null);
                        startPage.recycle();
                    }
                }, 900);
            }
        }
        // With no extra and no page selected yet, both fallbacks give -1, so the main tab from
        // BottomBarView is used.
        if (index == -1) {
            index = BottomBarView.getMainIndex(this);
        }
        final int order = intent.getIntExtra("extra_order", 0);
        // Only for the main tab: after a 20 ms post, the main-tab fragment, if it is a
        // LuckyListFragment, selects the entry matching the order code.
        if (order != 0 && index == BottomBarView.getMainIndex(this)) {
            UiUtils.postDelayed(new Runnable() {
                public void run() {
                    BaseFragment f = MainActivity.this.tabHolder.getFragment(BottomBarView.getMainIndex(MainActivity.this));
                    if (f instanceof LuckyListFragment) {
                        ((LuckyListFragment) f).selectByCode(order);
                    }
                }
            }, 20);
        }
        this.bottomBar.setSelect(index);
        switchToTab(index);
        // The command, title, content and source extras are copied to CommandActivity, with the
        // source defaulting to 0.
        if ("com.bralazo.buy.free.ACTION_EXECUTE_COMMAND".equals(action)) {
            Intent intent2 = new Intent(this, CommandActivity.class);
            String command = intent.getStringExtra("extra_command");
            String title = intent.getStringExtra("extra_title");
            String message = intent.getStringExtra("extra_content");
            int source = intent.getIntExtra("extra_source", 0);
            intent2.putExtra("extra_command", command);
            intent2.putExtra("extra_title", title);
            intent2.putExtra("extra_content", message);
            intent2.putExtra("extra_source", source);
            startActivity(intent2);
        }
    }

    private void initBottomFrame() {
        this.bottomFrame = (FrameLayout) findViewById(R.id.bottom_frame);
    }

    private void initBottomBar() {
        this.loadingImage = (ImageView) findViewById(R.id.loading_img);
        this.bottomBar = new BottomBarView(this);
        this.bottomBar.setOnItemClickerListener(this.bottomItemClickListener);
        this.bottomFrame.addView(this.bottomBar);
        final View mainFrame = findViewById(R.id.main_frame);
        // Runs on every layout pass, so the selected fragment gets onStart or onRestart
        // repeatedly. For example, a root height of 1920 and a frame height of 1200 differ by 720
        // (over 120), so onRestart runs; at 1850 the gap is 70, so onStart runs.
        mainFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                // a large gap between root view and content means the soft keyboard is shown
                if (mainFrame.getRootView().getHeight() - mainFrame.getHeight() > 120) {
                    BaseFragment selectedFragment = MainActivity.this.getSelectedFragment();
                    if (selectedFragment != null) {
                        selectedFragment.onRestart();
                    }
                    MainActivity.this.keyboardShown = true;
                    return;
                }
                BaseFragment selectedFragment2 = MainActivity.this.getSelectedFragment();
                if (selectedFragment2 != null) {
                    selectedFragment2.onStart();
                }
                MainActivity.this.keyboardShown = false;
            }
        });
    }

    private void switchToTab(int index) {
        showFragment(index, 0);
    }

    /**
     * Jumps without animation, then reports the shown tab's name. The pager listener, not this
     * method, updates currentIndex.
     */
    private void showFragment(int index, int intent) {
        Logger.debug("MainActivity", "[showFragment] index: " + index);
        this.tabContent.setCurrentItem(index, false);
        EventReporter.reportFragmentShow(this, BottomBarView.getFragmentName(this, index));
    }

    private BaseFragment getSelectedFragment() {
        // Uses the pager's current item rather than currentIndex.
        return this.tabHolder.getFragment(this.tabContent.getCurrentItem());
    }

    private void readScreenSize() {
        // Measures the display only while no width is stored, so after the first run the sizes
        // come from preferences and these fields stay 0.
        if (AppPreferences.getScreenDisplayWidth(this) == 0) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            this.screenWidth = display.getWidth();
            this.screenHeight = display.getHeight();
            Logger.error("MainActivity", String.format("mScreenWidth:%d--mScreenHeight:%d", Integer.valueOf(this.screenWidth), Integer.valueOf(this.screenHeight)));
            AppPreferences.setScreenDisplayHeight(this, this.screenHeight);
            AppPreferences.setScreenDisplayWidth(this, this.screenWidth);
        }
    }

    private void checkAppUpdate() {
        // The update service starts on every create. The forced path needs forced mode and a
        // stored version code above the installed one (for example, 12 against 10) and a non-empty
        // URL.
        startService(new Intent(this, UpdateService.class));
        if (AppPreferences.isUpModeForced(this) && AppPreferences.getUpVersionCode(this) > PackageUtils.getVersionCode(this)) {
            String url = AppPreferences.getUpUrl(this);
            if (!TextUtils.isEmpty(url)) {
                openUpdateActivity(url, AppPreferences.getUpMessage(this), true);
            }
        }
    }

    protected void onResume() {
        StatsTracker.startSession(this);
        super.onResume();
        logCurrentIndex();
        // Reapplies the remembered tab, or tab 0 before any page has been selected.
        switchToTab(currentIndex < 0 ? 0 : currentIndex);
        Logger.debug("MainActivity", "onResume MainActivity: " + currentIndex);
        String loginUid = AppPreferences.getLoginUid(this);
        // Later resumes, or a resume with a stored uid, take this branch; the very first resume
        // without a uid only schedules the register dialog.
        if (firstLaunchChecked || loginUid != null) {
            if (AppPreferences.canShowChargeTurn(this) && AppPreferences.isProgressGuideShown(this)) {
                long lastHideTime = AppPreferences.getShowChargeTurnTime(this);
                // The dialog (type 8) appears at most once per 120000 ms (two minutes): hidden at
                // t ms, it shows again from t + 120000.
                if (System.currentTimeMillis() - lastHideTime >= 120000) {
                    Intent intent = new Intent(this, DialogActivity.class);
                    intent.putExtra("dialog_type", 8);
                    startActivity(intent);
                    AppPreferences.setShowChargeTurnTime(this, System.currentTimeMillis());
                }
            }
            // The floating view is created once, shown only when there is no session and no stored
            // uid, and otherwise hidden.
            if (UserManager.getSession(this) == null && loginUid == null) {
                if (statusChecker == null) {
                    statusChecker = new RegFloatView(this);
                }
                statusChecker.show();
            } else if (statusChecker != null) {
                statusChecker.hide();
            }
        } else {
            firstLaunchChecked = true;
            if (UserManager.getSession(this) == null) {
                // The delay is a whole number of seconds: (long)(random * 4) gives 0 to 3, so the
                // dialog appears after 1000, 2000, 3000 or 4000 ms.
                UiUtils.postDelayed(new Runnable() {
                    public void run() {
                        MainActivity.this.showRegisterDialog();
                    }
                }, ((long) (Math.random() * 4.0d)) * 1000 + 1000);
            }
        }

        tabHolder.dispatchResume();
    }

    private void logCurrentIndex() {
        Log.e("MainActivity", "[dumpActivity] mCurrentIndex: " + this.currentIndex);
    }

    protected void onPause() {
        super.onPause();
        Logger.debug("MainActivity", "onPause MainActivity......");
        StatsTracker.endSession(this);
        tabHolder.dispatchPause();

        // Hidden whenever the screen pauses; onResume shows it again if the user is still
        // unregistered.
        if (statusChecker != null) {
            statusChecker.hide();
        }
    }

    protected void onStart() {
        super.onStart();
        CountdownManager.getInstance().start();
        SecondCountdownManager.getInstance().start();
        // Countdown views use an interval of 20 while the screen is visible and 5000 after onStop.
        CountDownItemView.countDownInterval = 20;
    }

    protected void onStop() {
        super.onStop();
        Logger.debug("MainActivity", "onStop MainActivity......");
        tabHolder.dispatchStop();

        // The floating view manager is torn down only when the activity is finishing, not on an
        // ordinary stop.
        if (this.isFinishing()) {
            FloatViewManager.destroy();
        }
        CountdownManager.getInstance().stop();
        SecondCountdownManager.getInstance().stop();
        CountDownItemView.countDownInterval = 5000;
    }

    protected void onDestroy() {
        // Runs before super.onDestroy and before the tab holder is destroyed. clearAll acts on the
        // shared registry, not just this activity's registrations.
        onAppClose();
        super.onDestroy();
        tabHolder.dispatchDestroy();
        if (instance == this) {
            instance = null;
        }
        Logger.debug("MainActivity", "onDestroy MainActivity......");
        ObservableRegistry.getInstance().clearAll();
        new DomainResolver(this).tryNextDomain();
    }

    private void onAppClose() {
        // Records the exit time, starts the config preload task and begins a theme fetch.
        MessagePrefs.setLastExit(this, System.currentTimeMillis());
        new ConfigPreloadTask(this).execute();
        ThemeManager.getInstance().startThemeFetch();
    }

    public void update(Observable observable, Object data) {
        // Each message is sent instead of acting directly, so the dialog starts on the main
        // thread; the title travels as msg.obj.
        if (!(observable instanceof CartObservable)) {
            Message msg;
            if (observable instanceof TitleObservable) {
                msg = Message.obtain();
                msg.what = 3841;
                msg.obj = ((TitleObservable) observable).getTitle();
                messageHandler.sendMessage(msg);
            } else if (observable instanceof ProgressObservable) {
                messageHandler.sendEmptyMessage(3842);
            }
        }
    }

    private void showDetailDialog(String result) {
        Intent intent = new Intent(this, DialogActivity.class);
        // Dialog type 5 carries the observed title as its "detail_data".
        intent.putExtra("dialog_type", 5);
        intent.putExtra("detail_data", result);
        startActivity(intent);
    }

    private void openPrizeTips() {
        startActivity(new Intent(this, UserPrizeTipsActivity.class));
    }

    /**
     * Set by the first back press and reset one second later by a posted runnable.
     */
    private boolean exitPending = false;

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // For example, press at 0 ms sets the flag and a press at 600 ms finishes; a press at 1200
        // ms finds it reset and shows the toast again.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // a second back press within one second quits
            if (exitPending) {
                finish();
            } else {
                AccountInfo userInfo = UserManager.getUserInfo(this);
                // Level-0 users get the exit dialog instead; the flag is not set and no reset is
                // posted for this press.
                if (userInfo != null && userInfo.level == 0) {
                    showExitDialog();
                    return true;
                }
                exitPending = true;
                Toast.makeText(this, R.string.happy_buy_main_back_quit_tips_string, Toast.LENGTH_SHORT).show();
            }
            // A Handler with no looper argument binds to the calling thread's looper, which for
            // key events is the main thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitPending = false;
                }
            }, 1000);
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    private void showExitDialog() {
        final CustomDialog dialog = new CustomDialog(this);
        dialog.setMessage(R.string.happy_buy_app_exit_dialog_msg);
        dialog.setLeftButtonText(R.string.happy_buy_app_exit_dialog_left);
        dialog.setRightButtonText(R.string.happy_buy_app_exit_dialog_right);
        // The left button finishes the activity and the right one only dismisses; each logs its
        // own event.
        dialog.setLeftListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                MainActivity.this.finish();
                StatsTracker.logEvent(MainActivity.this, "app_exit_v0_dialog_close");
            }
        });
        dialog.setRightListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                StatsTracker.logEvent(MainActivity.this, "app_exit_v0_dialog_go");
            }
        });
        dialog.show();
    }

    private void recordAppRun() {
        // For example, a stored count of 4 is saved as 5 and logged as "__ct__" = 5, while the
        // debug line still prints the previous count, 4.
        int count = AppPreferences.getApkRunCount(this);
        int preVersion = AppPreferences.getAppVersion(this);
        AppPreferences.setApkRunCount(this, count + 1);
        AppPreferences.setAppVersion(this);
        Logger.debug("MainActivity", String.format("AppVersion: %s, AppRunCount: %s", new Object[]{Integer.valueOf(preVersion), Integer.valueOf(count)}));
        HashMap<String, String> param = new HashMap<>();
        param.put("__ct__", String.valueOf(count + 1));
        StatsTracker.logEventWithParams(this, "App_Run_Count", param);
        int luckyShopVersion = AppPreferences.getLuckyShopVersion(this);
        int currentVersion = PackageUtils.getVersionCode(this);
        // Runs once per upgrade: the stored version is raised to the installed code, the patch
        // version code is reset to 0 and the start-up tasks run.
        if (currentVersion > luckyShopVersion) {
            AppPreferences.setLuckyShopVersion(this, currentVersion);
            AppPreferences.setPatchVersionCode(this, 0L);
            StartupTask.runStartupTasks(this);
        }
        // Patch checking runs on every launch, whether or not the version changed.
        PatchUpdater.checkUpdate(this);
    }

    public BaseFragment getCurrentFragment() {
        // Returns null both before any page is selected (-1) and when the index is past the end of
        // the fragment list.
        if (this.currentIndex < 0 || this.currentIndex >= this.tabHolder.getFragments().size()) {
            return null;
        }
        return this.tabHolder.getFragment(this.currentIndex);
    }

    class LoadTipsTask extends AsyncTask<Void, Void, Object> {
        /**
         * Each task has its own formatter, so the non-thread-safe SimpleDateFormat is never shared
         * between threads.
         */
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        LoadTipsTask() {
        }

        protected Object doInBackground(Void... params) {
            return loadTips(params);
        }

        protected void onPostExecute(Object result) {
            // The raw result is cast back to a list; null means nothing was fetched.
            showTipsDialog((List) result);
        }

        // runs at most once a day
        protected List<Coupon> loadTips(Void... params) {
            String todayStr = dateFormat.format(new Date());
            String receiptSign = AppPreferences.getUsefulCoupon(MainActivity.this);
            // Today's string is stored before the request, so a failed or empty fetch still uses
            // up the day.
            if (receiptSign == null || !todayStr.equals(receiptSign)) {
                AppPreferences.setUsefulCoupon(MainActivity.this, todayStr);
                // getMyCoupons fills this object, and only its items are returned. The status is
                // preset before the call.
                ApiService.PagedResult result = new ApiService.PagedResult();
                result.status = ApiService.FLAG_1;
                Credentials credentials = UserManager.getSession(MainActivity.this);
                if (credentials != null) {
                    String uid = credentials.getUser();
                    String token = credentials.getToken();
                    // The request is sent only when both uid and token are non-empty.
                    if (!(TextUtils.isEmpty(uid) || TextUtils.isEmpty(token))) {
                        ApiService.ApiResult receipt = ApiService.getMyCoupons(uid, token, result);
                        if (receipt != null && receipt.isSuccess()) {
                            return result.items;
                        }
                    }
                }
            }
            return null;
        }

        protected void showTipsDialog(List<Coupon> result) {
            super.onPostExecute(result);
            // The dialog (type 6) opens only for a non-empty list, which is passed as a
            // Serializable extra.
            if (result != null && !result.isEmpty()) {
                Intent intent = new Intent(MainActivity.this, DialogActivity.class);
                intent.putExtra("dialog_type", 6);
                intent.putExtra("detail_data", (Serializable) result);
                MainActivity.this.startActivity(intent);
            }
        }
    }
}
