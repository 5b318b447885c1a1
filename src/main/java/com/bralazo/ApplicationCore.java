/*
 * Sets up the app process at launch and keeps a floating view in step with whatever activity is on
 * top. onCreate does its work only in the process whose name equals the package name. There it
 * stores the static instance and fixes the sales channel. It then starts logging, device info,
 * message storage, analytics, chat, crash reporting, a config preload, sharing and patching, and
 * starts one TopActivityMonitor thread. That thread polls the top task once a second and calls
 * FloatViewManager.showFloat or hideFloat based on the top activity, and for MainActivity on its
 * current fragment.
 */
package com.bralazo;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.util.Log;

import cn.sharesdk.framework.ShareSDK;

import com.api.message.MessageDatabaseHelper;
import com.api.net.ConfigPreloadTask;
import com.api.hotfix.PatchUpdater;
import com.crash.report.ErrorReporter;
import com.easemob.DemoHelper;
import com.easemob.chat.EMChat;
import com.flurry.android.FlurryAgent;
import com.bralazo.Main.BaseFragment;
import com.bralazo.floating.FloatViewManager;
import com.bralazo.message.MessagePrefs;
import com.mitalio.feedback.UnInstallHelper;
import com.bralazo.util.AppDetector;
import com.bralazo.util.AppPreferences;
import com.bralazo.util.DeviceInfo;
import com.bralazo.util.Logger;

import java.util.List;

public class ApplicationCore extends MultiDexApplication {

    /**
     * Set only in onCreate after the process check, so in any other process of the app it stays
     * null.
     */
    private static ApplicationCore instance;

    /**
     * The two names are joined by a comma with no space and tested with String.contains against
     * the top activity's simple name, so any name that occurs anywhere in this text matches. A
     * match keeps the float shown for an activity of this app other than MainActivity.
     */
    private String ignoredActivities = "LuckyItemDetailActivity," + "PkGoodsDetailActivity";

    /**
     * Tested with String.contains against the simple class name of MainActivity's current
     * fragment; a match hides the float while MainActivity is on top.
     */
    private String ignoredFragments = "GameCityFragment, MainLotteryViewHolder";

    /**
     * Runs on its own thread, waking every 1000 ms. An empty task list leaves the float as it was,
     * and a top activity from another package hides it. Any exception, an interrupt included, is
     * caught outside the loop, so polling then ends for good.
     */
    class TopActivityMonitor extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                while (true) {
                    Thread.sleep(1000);
                    ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                    // Asks for at most one task, the one in front.
                    List<ActivityManager.RunningTaskInfo> serviceList = am.getRunningTasks(1);
                    if (!(serviceList.isEmpty())) {
                        ComponentName cn = serviceList.get(0).topActivity;
                        // Keeps the text after the last dot, e.g. "com.bralazo.MainActivity" gives
                        // "MainActivity". With no dot, lastIndexOf is -1, so the whole name is
                        // kept.
                        String activityName = cn.getClassName().substring(cn.getClassName().lastIndexOf(".") + 1);
                        if (cn.getPackageName().equals(getPackageName())) {
                            if ("MainActivity".equals(activityName)) {
                                // The thread is started only once, in onCreate, so polling goes
                                // on here until the instance is set.
                                if (MainActivity.instance == null) {
                                    FloatViewManager.showFloat();
                                    continue;
                                }
                                BaseFragment bf = MainActivity.instance.getCurrentFragment();
                                if (bf == null) {
                                    FloatViewManager.showFloat();
                                    continue;
                                }
                                if (ignoredFragments.contains(bf.getClass().getSimpleName())) {
                                    FloatViewManager.hideFloat();
                                    continue;
                                }
                                FloatViewManager.showFloat();
                            } else {
                                // Example: with "PkGoodsDetailActivity" on top the float is shown,
                                // while any other activity of this app that is neither
                                // MainActivity nor matched hides it.
                                if (ignoredActivities.contains(activityName)) {
                                    FloatViewManager.showFloat();
                                    continue;
                                }
                                FloatViewManager.hideFloat();
                            }
                        } else {
                            FloatViewManager.hideFloat();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * MultiDex.install runs here, before onCreate, so classes in secondary dex files can be loaded
     * by everything onCreate touches.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    /**
     * Detects the channel only when none is stored yet and saves it, so later launches reuse the
     * stored value instead of detecting again.
     */
    private void initChannel() {
        String theChannel = AppPreferences.getChannelConfig(this);
        if (TextUtils.isEmpty(theChannel)) {
            theChannel = AppDetector.getChannel(this);
            AppPreferences.setChannelConfig(this, theChannel);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getProcessName returns null when no process matches; TextUtils.equals is then false and
        // onCreate stops here too, leaving instance null.
        if (!TextUtils.equals(getPackageName(), getProcessName(this))) {
            return;
        }
        instance = this;

        initChannel();

        Logger.initLogger(getApplicationContext());
        DeviceInfo.create(this).buildInfo();

        UnInstallHelper.getInstance().startObserver(getApplicationContext());

        MessageDatabaseHelper.init(getApplicationContext());

        // Flurry runs with its own logging off and without capturing uncaught exceptions, and with
        // a continue-session window of 5 * 1000 = 5000 ms.
        new FlurryAgent.Builder().withLogEnabled(false).withLogLevel(Log.INFO).withContinueSessionMillis(5 * 1000).withCaptureUncaughtExceptions(false).withPulseEnabled(true).build(this, "YOUR_FLURRY_API_KEY");

        FlurryAgent.setVersionName(DeviceInfo.getAppVersionName(this));

        EMChat.getInstance().setAppkey("YOUR_EASEMOB_APP_KEY");
        EMChat.getInstance().setDebugMode(false);
        DemoHelper.getInstance().init(this);

        ErrorReporter.init(Logger.buildVersionTag(getApplicationContext()));

        reportStartup();

        // Started once per main process; no reference is kept, so nothing stops it later.
        new TopActivityMonitor().start();

        try {
            com.microquation.linkedme.android.a_2.a(this);
        } catch (Exception e) {

        }

        ShareSDK.initSDK(this);
        PatchUpdater.initPatch(this);
    }

    /**
     * On each launch of the main process, records the current time through
     * MessagePrefs.setLastExit and then starts a ConfigPreloadTask with execute().
     */
    private void reportStartup() {
        //最后一次运行时间
        MessagePrefs.setLastExit(this, System.currentTimeMillis());

        ConfigPreloadTask preloadTask = new ConfigPreloadTask(this);
        preloadTask.execute();

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returns the Application as a Context; null before onCreate and in any process that is not
     * the main one.
     */
    public static Context getInstance() {
        return instance;
    }

    /**
     * Looks for the entry of getRunningAppProcesses whose pid equals this process's pid and
     * returns its name, or null when none matches.
     */
    public static String getProcessName(Context cxt) {
        int pid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) cxt.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
            if (procInfo.pid == pid) {
                return procInfo.processName;
            }
        }
        return null;
    }


}
