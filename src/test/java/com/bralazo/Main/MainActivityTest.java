package com.bralazo.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.api.model.UserManager;
import com.bralazo.Host;
import com.bralazo.MainActivity;
import com.bralazo.activity.DialogActivity;
import com.bralazo.browser.BrowserActivity;
import com.bralazo.event.PrefsHelper;
import com.bralazo.floating.ChargeFloatView;
import com.bralazo.floating.FloatViewManager;
import com.bralazo.theme.ThemeManager;
import com.bralazo.util.AppPreferences;
import com.millionaire.happybuy.R;

import backend.BackendServer;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.text.SimpleDateFormat;
import java.util.Date;

/** The home screen itself: its theme, the way out, and the top-up campaign it invites to. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    private BackendServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startBackend() throws Exception {
        server = Host.startBackend(true);
        UserManager.logout(app);
        ThemeManager.getInstance().init(app); // as LoadingActivity does
    }

    @After
    public void stopBackend() {
        UserManager.logout(app);
        server.stop();
    }

    /** The selected (first) tab's title colour. */
    private static int selectedTabColor(Activity home) {
        ViewGroup bar = (ViewGroup) ((ViewGroup) home.findViewById(R.id.bottom_frame)).getChildAt(0);
        return ((TextView) ((ViewGroup) bar.getChildAt(0)).getChildAt(0)).getCurrentTextColor();
    }

    @Test
    public void theServersThemeAppliesWithinItsTimeWindowOnly() throws Exception {
        // a run fetches the theme (the one before the test); the next one applies it
        assertTrue(Host.waitUntil(() -> AppPreferences.getThemeData(app) != null));
        ThemeManager.getInstance().init(app);
        assertEquals(Color.rgb(0, 137, 123), ThemeManager.getInstance().getTheme().getThemeColor());
        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Color.rgb(0, 137, 123), selectedTabColor(home));

        // the server's theme has ended: the next run is back on the bundled one
        long ended = System.currentTimeMillis() / 1000 - 60;
        server.store.config.getJSONObject("theme").put("end_ts", ended);
        ThemeManager.getInstance().startThemeFetch();
        assertTrue(Host.waitUntil(() -> String.valueOf(AppPreferences.getThemeData(app)).contains("\"end_ts\":" + ended)));
        ThemeManager.getInstance().init(app);
        assertEquals(Color.rgb(229, 57, 53), ThemeManager.getInstance().getTheme().getThemeColor());
        assertEquals(Color.rgb(229, 57, 53), selectedTabColor(Robolectric.buildActivity(MainActivity.class).setup().get()));
    }

    @Test
    public void aLevelZeroUserIsAskedBeforeLeaving() throws Exception {
        assertTrue(MainTabs.login("13800000002", "secret2").isSuccess());
        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.happy_buy_app_exit_dialog_msg),
                ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        dialog.findViewById(R.id.cancel).performClick(); // keep shopping
        assertFalse(dialog.isShowing());
        assertFalse(home.isFinishing());

        home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick(); // leave
        assertTrue(home.isFinishing());
    }

    @Test
    public void theTopUpCampaignInvitesUntilATurnIsEarnedAndStopsWhenItEnds() throws Exception {
        assertTrue(MainTabs.login("13800000001", "secret1").isSuccess());
        AppPreferences.setProgressGuideShown(app, true); // she has seen an item's page before
        // and today's reminder of her unused coupons (the home screen's first start of a day shows it)
        AppPreferences.setUsefulCoupon(app, new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        FloatViewManager.destroy(); // as the last home screen closed leaves it
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = controller.get();
        // nothing paid yet (status 0): coming back to the home screen shows the campaign's dialog, at most every 2 minutes
        assertTrue(Host.waitUntil(() -> AppPreferences.canShowChargeTurn(app)));
        ChargeFloatView floatView = floatView(home);
        assertTrue(Host.waitUntil(() -> floatView.getVisibility() == View.VISIBLE));
        controller.pause().resume();
        Intent turntable = started(home, DialogActivity.class);
        assertEquals(8, turntable.getIntExtra("dialog_type", 0));
        controller.pause().resume();
        assertEquals(null, started(home, DialogActivity.class));
        // its button opens the wheel's page
        Activity dialogActivity = Robolectric.buildActivity(DialogActivity.class, turntable).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertEquals(server.url() + "/discovery/charge_turntable",
                started(dialogActivity, BrowserActivity.class).getStringExtra(BrowserActivity.KEY_URL));

        // she pays 50 (a turn's worth) and comes back from paying: a turn waits, shown by the float alone
        server.store.table("pay_orders").put(new JSONObject().put("id", "p1").put("uid", "10001").put("status", 2)
                .put("amount", 50).put("ts", System.currentTimeMillis()));
        EventBus.getDefault().post(new PrefsHelper());
        assertTrue(Host.waitUntil(() -> floatView.state == 2));
        assertFalse(AppPreferences.canShowChargeTurn(app));
        assertEquals(View.VISIBLE, floatView.getVisibility());

        // the campaign is over: the float goes and the app stops asking
        server.store.config.getJSONObject("charge_campaign").put("end_ts", System.currentTimeMillis() / 1000 - 60);
        EventBus.getDefault().post(new PrefsHelper());
        assertTrue(Host.waitUntil(() -> AppPreferences.isCompleteChargeTurn(app) && floatView.getVisibility() == View.GONE));
    }

    /** The charge campaign's float, which the home screen adds to the window manager. */
    private static ChargeFloatView floatView(Activity home) {
        ShadowWindowManagerImpl wm = Shadow.extract(home.getSystemService(WindowManager.class));
        for (View v : wm.getViews()) {
            if (v instanceof ChargeFloatView) {
                return (ChargeFloatView) v;
            }
        }
        throw new AssertionError("no charge float view");
    }

    /** The last screen of the type the activity started (others it started are passed over), or null. */
    private static Intent started(Activity activity, Class<?> type) {
        Intent found = null;
        for (Intent i = shadowOf(activity).getNextStartedActivity(); i != null; i = shadowOf(activity).getNextStartedActivity()) {
            if (type.getName().equals(i.getComponent().getClassName())) {
                found = i;
            }
        }
        return found;
    }
}
