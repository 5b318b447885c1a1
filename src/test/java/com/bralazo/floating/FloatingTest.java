package com.bralazo.floating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.api.model.UserManager;
import com.bralazo.ApiUrls;
import com.bralazo.Host;
import com.bralazo.Main.MainTabs;
import com.bralazo.MainActivity;
import com.bralazo.browser.BrowserActivity;
import com.bralazo.user.RegisterActivity;

import backend.BackendServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The floating views over the home screen: the top-up turntable's, shown by the campaign state on the
 * backend and, once a second, by ApplicationCore's monitor of the task on top; and the register one
 * while logged out.
 */
@RunWith(RobolectricTestRunner.class)
public class FloatingTest {
    private BackendServer server;
    private Context app;

    @Before
    public void startBackend() throws Exception {
        server = Host.startBackend(true);
        app = RuntimeEnvironment.getApplication();
        UserManager.logout(app);
    }

    @After
    public void stopBackend() {
        FloatViewManager.destroy(); // as the home screen does when it closes
        UserManager.logout(app);
        server.stop();
    }

    /** The floating views of a type the screen added to its window manager. */
    private static <T extends View> List<T> floats(Activity screen, Class<T> type) {
        List<T> out = new ArrayList<T>();
        ShadowWindowManagerImpl wm = Shadow.extract(screen.getSystemService(Context.WINDOW_SERVICE));
        for (View v : wm.getViews()) {
            if (type.isInstance(v)) {
                out.add(type.cast(v));
            }
        }
        return out;
    }

    /** The task on top, as ActivityManager tells the monitor. */
    private void onTop(String pkg, String cls) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(pkg, cls);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    @Test
    public void theTurntableFloatShowsWhileATurnWaitsAndTheAppIsOnTop() throws Exception {
        MainTabs.login("13800000001", "secret1");
        // Alice has paid 60 since the campaign began: one turn of 50 waits
        server.store.table("pay_orders").put(new JSONObject().put("id", "p1").put("uid", "10001").put("amount", 60)
                .put("status", 2).put("ts", System.currentTimeMillis()));
        Activity home = MainTabs.open("main");
        ChargeFloatView turntable = floats(home, ChargeFloatView.class).get(0);
        assertTrue(Host.waitUntil(() -> turntable.getVisibility() == View.VISIBLE));
        assertEquals(2, turntable.state);

        onTop("com.other.app", "com.other.app.Main");
        assertTrue(Host.waitUntil(() -> turntable.getVisibility() == View.GONE));
        onTop(app.getPackageName(), MainActivity.class.getName());
        assertTrue(Host.waitUntil(() -> turntable.getVisibility() == View.VISIBLE));

        turntable.performClick();
        Intent page = shadowOf(home).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(ApiUrls.chargeTurntableUrl, page.getStringExtra(BrowserActivity.KEY_URL));

        // the turn is used on the page; leaving it asks the backend again: nothing waits, the float goes
        server.store.table("campaign_turns").put(new JSONObject().put("uid", "10001"));
        Robolectric.buildActivity(BrowserActivity.class, page).setup().pause().stop();
        assertTrue(Host.waitUntil(() -> turntable.state == 3 && turntable.getVisibility() == View.GONE));
    }

    @Test
    public void loggedOutTheRegisterFloatShowsOnTheHomeScreenAndLeadsToRegistering() throws Exception {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(floats(home.get(), RegFloatView.class).isEmpty()); // the first launch offers the register dialog instead
        home.pause().resume();
        RegFloatView register = floats(home.get(), RegFloatView.class).get(0);

        shadowOf(home.get()).clearNextStartedActivities();
        register.performClick();
        assertEquals(RegisterActivity.class.getName(), shadowOf(home.get()).getNextStartedActivity().getComponent().getClassName());
        home.pause();
        Host.idle(100);
        assertTrue(floats(home.get(), RegFloatView.class).isEmpty());

        // dragged to the left half, it snaps to the left edge; the next home screen's float comes back there
        home.resume();
        long t = SystemClock.uptimeMillis();
        register.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        register.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 60, 200, 0));
        register.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 60, 200, 0));
        assertEquals(0, ((WindowManager.LayoutParams) register.getLayoutParams()).x);
        home.pause().stop().destroy();
        ActivityController<MainActivity> next = Robolectric.buildActivity(MainActivity.class).setup().pause().resume();
        assertEquals(0, ((WindowManager.LayoutParams) floats(next.get(), RegFloatView.class).get(0).getLayoutParams()).x);
    }
}
