package com.bralazo.Main;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;

import com.api.model.UserManager;
import com.api.net.ApiService.ApiResult;
import com.api.net.ConfigManager;
import com.api.net.ConfigPreloadTask;
import com.bralazo.Host;
import com.bralazo.MainActivity;
import com.bralazo.quickentry.QuickEntryStore;
import com.bralazo.theme.ThemeManager;
import com.bralazo.util.AppPreferences;
import com.bralazo.view.BottomBarView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The home screen's tabs as the user reaches them: the tab bar's entry tapped. */
public final class MainTabs {
    private MainTabs() {
    }

    /** Lets the app fetch its presets and tab config as a later run does (after the host is applied). */
    public static void syncConfig() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        new ConfigPreloadTask(app).execute();
        assertTrue(Host.waitUntil(() -> QuickEntryStore.isPassAppStore(app)));
        ConfigManager.getInstance().fetchHomeTabs(app, null);
        assertTrue(Host.waitUntil(() -> AppPreferences.getHomeTabViewConfig(app) != null));
    }

    /**
     * Waits until the background tasks the app has started by itself (the preset sync at process
     * start reaches the backend once an earlier test in the JVM has applied its host) are done: the
     * app's tasks run one after another, so one queued behind them ends after them.
     */
    public static void awaitAppTasks() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /** Opens the home screen and taps the tab with the key in its bottom bar. */
    public static Activity open(String key) throws Exception {
        ThemeManager.getInstance().init(RuntimeEnvironment.getApplication()); // as LoadingActivity does
        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle(300);
        BottomBarView bar = find(home.getWindow().getDecorView(), BottomBarView.class).get(0);
        bar.getChildAt(BottomBarView.getPageIndex(home, key)).performClick();
        Host.idle(300);
        return home;
    }

    /** Logs in through the app's own call; returns the result the callback got. */
    public static ApiResult login(String phone, String password) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ApiResult[] got = new ApiResult[1];
        UserManager.getInstance().login(activity, phone, password, new UserManager.ResultCallback() {
            public void onSuccess(ApiResult result) {
                got[0] = result;
            }

            public void onFail(ApiResult result) {
                got[0] = result;
            }
        });
        assertTrue(Host.waitUntil(() -> got[0] != null));
        return got[0];
    }

    /** The shown views of a type under root, in layout order. */
    public static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> out = new ArrayList<T>();
        if (type.isInstance(root) && root.isShown()) {
            out.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(find(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return out;
    }
}
