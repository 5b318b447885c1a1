package com.bralazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.api.model.LotteryItem;
import com.api.model.UserManager;
import com.api.net.ConfigManager;
import com.api.net.ConfigPreloadTask;
import com.bralazo.activity.DialogActivity;
import com.bralazo.cart.TipsManager;
import com.bralazo.cart.TipsView;
import com.bralazo.message.CommandActivity;
import com.bralazo.quickentry.QuickItemView;
import com.bralazo.startpage.StartPageManager;
import com.bralazo.theme.ThemeManager;
import com.bralazo.update.UpdateActivity;
import com.bralazo.update.UpdateService;
import com.bralazo.util.AppPreferences;
import com.bralazo.view.adapter.LuckyShopAdapter;
import com.millionaire.happybuy.R;

import backend.BackendServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: the backend stand-in runs, the app's host setting points at it, and the app starts the
 * way Android starts it (the launcher intent from the manifest): on the first run through the guide
 * to the home screen, on a later run through the start page the backend set. Each screen is saved as
 * a PNG in target/screenshots; the goods rows the home screen lists are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the first run first: app singletons (the theme) outlive a test
public class StartAppTest {
    private BackendServer server;

    @After
    public void stopBackend() {
        server.stop();
    }

    @Test
    public void firstRunGoesThroughTheGuideToTheHomeScreen() throws Exception {
        server = Host.startBackend(false);
        Activity loading = launch();
        Host.idle(1500);
        System.out.println("screenshot " + Host.screenshot(loading, "1-guide"));

        // the user swipes to the guide's last page and taps it
        ViewPager guide = loading.findViewById(R.id.pager);
        int last = guide.getAdapter().getCount() - 1;
        guide.setCurrentItem(last, false);
        Host.idle(500);
        for (int i = 0; i < guide.getChildCount(); i++) {
            if (Integer.valueOf(last).equals(guide.getChildAt(i).getTag())) {
                guide.getChildAt(i).performClick();
            }
        }
        Host.idle(500);
        Intent main = shadowOf(loading).getNextStartedActivity();
        assertNotNull("the guide's last page opens the home screen", main);
        assertTrue(loading.isFinishing());
        Activity home = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // the bottom bar shows the bundled tabs (the server's tabs apply from a later run on), home selected
        assertEquals("[Home, Draw, Discover, Cart, Mine]", tabTitles(home).toString());
        assertTrue(bottomBar(home).getChildAt(0).isSelected());
        List<String> rows = homeRows(home);
        Host.idle(1000);
        System.out.println("screenshot " + Host.screenshot(home, "2-home"));
        System.out.println("home screen lists " + rows.size() + " rows:");
        for (String row : rows) {
            System.out.println("  " + row);
        }
        // a signed-out first start asks to register (after a random delay of 1 to 4 s)
        Host.idle(4000);
        Intent register = shadowOf(home).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), register.getComponent().getClassName());
        assertEquals(3, register.getIntExtra("dialog_type", 0));
        // back once only warns, twice quits
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("Press back again to quit", ShadowToast.getTextOfLatestToast());
        assertTrue(!home.isFinishing());
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(home.isFinishing());
    }

    @Test
    public void laterRunShowsTheStartPageAndItsTapRunsItsCommand() throws Exception {
        server = Host.startBackend(true);
        Application app = RuntimeEnvironment.getApplication();
        laterRun(app);
        assertTrue(Host.waitUntil(() -> StartPageManager.getInstance().getCurrentPage(app) != null));

        Activity loading = launch();
        View page = loading.findViewById(R.id.loading_img);
        // shown: its image (fetched by the preset sync) as the background, and skip (the page sets jump)
        assertTrue(Host.waitUntil(() -> loading.findViewById(R.id.jump).getVisibility() == View.VISIBLE));
        assertEquals(StartPageManager.getInstance().getBitmap(), ((BitmapDrawable) page.getBackground()).getBitmap());
        System.out.println("screenshot " + Host.screenshot(loading, "3-start-page"));

        // skip opens the home screen as it is; a tap on the page opens it with the page's command
        loading.findViewById(R.id.jump).performClick();
        Intent skipped = shadowOf(loading).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), skipped.getComponent().getClassName());
        assertEquals(null, skipped.getAction());
        page.performClick();
        Intent main = shadowOf(loading).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("com.bralazo.buy.free.ACTION_EXECUTE_COMMAND", main.getAction());
        assertEquals("2#1001", main.getStringExtra("extra_command"));
        assertEquals("Summer sale", main.getStringExtra("extra_title"));
        assertTrue(loading.isFinishing());

        Activity home = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        Intent command = shadowOf(home).getNextStartedActivity();
        assertEquals(CommandActivity.class.getName(), command.getComponent().getClassName());
        assertEquals("2#1001", command.getStringExtra("extra_command"));
        // the server's tabs apply (its pay mode passes the app store)
        assertEquals("[Home, Latest, Discover, Cart, Me]", tabTitles(home).toString());
        Host.idle(1000);
        System.out.println("screenshot " + Host.screenshot(home, "4-home-later-run"));
    }

    @Test
    public void laterRunWithoutAStartPageOpensTheHomeScreenAtOnce() throws Exception {
        server = Host.startBackend(true);
        server.store.tables.remove("start_pages");
        Application app = RuntimeEnvironment.getApplication();
        laterRun(app);

        Activity loading = launch();
        assertTrue(Host.waitUntil(() -> shadowOf(loading).peekNextStartedActivity() != null));
        Intent main = shadowOf(loading).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("extra_show_splash", false));
        assertEquals(null, main.getAction());
    }

    @Test
    public void signedInHomeShowsTheBackendsBadgesAndAQuickEntryTapClearsItsOwn() throws Exception {
        server = Host.startBackend(true);
        server.store.userById("10001").json.put("token", "t-10001");
        Application app = RuntimeEnvironment.getApplication();
        UserManager.saveSession(app, "10001", "t-10001");
        laterRun(app);

        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the home tab's badge ("buy") shows the discovery count through the backend's alias
        TipsView badge = find(bottomBar(home).getChildAt(0), TipsView.class).get(0);
        assertTrue(Host.waitUntil(() -> badge.getVisibility() == View.VISIBLE));
        assertEquals("2", ((TextView) badge.getChildAt(1)).getText().toString());

        QuickItemView shows = null;
        for (QuickItemView q : find(home.getWindow().getDecorView(), QuickItemView.class)) {
            if ("Shows".equals(((TextView) q.findViewById(R.id.title)).getText().toString())) {
                shows = q;
            }
        }
        assertNotNull("the home screen shows the backend's quick entries", shows);
        View dot = shows.findViewById(R.id.tips);
        assertTrue(Host.waitUntil(() -> dot.getVisibility() == View.VISIBLE));
        shows.performClick();
        assertTrue(Host.waitUntil(() -> server.store.find("tips", "key", "13").getInt("count") == 0));
        assertEquals(2, server.store.find("tips", "key", "discovery").getInt("count"));
        // the next tips sync (as the mine page's resume runs it) hides the entry's dot
        TipsManager.getInstance().refreshTips("remote_tips");
        assertTrue(Host.waitUntil(() -> dot.getVisibility() == View.GONE));
        assertEquals(View.VISIBLE, badge.getVisibility());
    }

    @Test
    public void theUpdateCheckOpensTheUpdateScreenForANewerForcedRelease() throws Exception {
        server = Host.startBackend(true);
        server.store.config.put("version", new JSONObject("{\"cvc\": 2, \"cvn\": \"1.1\", \"content\": \"Faster\", \"url\": \""
                + server.url() + "/files/happybuy-1.1.apk\", \"force\": true}"));
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildService(UpdateService.class, new Intent(app, UpdateService.class)).create().startCommand(0, 1);
        assertTrue(Host.waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null));
        Intent update = shadowOf(app).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), update.getComponent().getClassName());
        assertEquals("Faster", update.getStringExtra("UpdateActivity.KEY_CONTENT"));
        assertTrue(AppPreferences.isUpModeForced(app));
        assertEquals(2, AppPreferences.getUpVersionCode(app));
        // forced: the prompt has no close button, and BACK doesn't leave it
        Activity prompt = Robolectric.buildActivity(UpdateActivity.class, update).setup().get();
        assertEquals(View.GONE, prompt.findViewById(R.id.close_btn).getVisibility());
        prompt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(!prompt.isFinishing());
    }

    /** What the first run left behind, and the config syncs that ran before the host was applied. */
    private static void laterRun(Application app) throws Exception {
        AppPreferences.setAppVersion(app);
        AppPreferences.clearSplashFirstRun(app);
        ThemeManager.getInstance().init(app);
        new ConfigPreloadTask(app).execute();
        ConfigManager.getInstance().fetchHomeTabs(app, null);
        assertTrue(Host.waitUntil(() -> AppPreferences.getHomeTabViewConfig(app) != null
                && AppPreferences.getThemeData(app) != null && !AppPreferences.getStartUpFileName(app).isEmpty()));
    }

    private static Activity launch() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.millionaire.happybuy");
        assertNotNull(launch);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        return Robolectric.buildActivity(launcher, launch).setup().get();
    }

    private static ViewGroup bottomBar(Activity home) {
        return (ViewGroup) ((ViewGroup) home.findViewById(R.id.bottom_frame)).getChildAt(0);
    }

    /** Each bottom bar tab is a frame holding its title (and a badge). */
    private static List<String> tabTitles(Activity home) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < bottomBar(home).getChildCount(); i++) {
            titles.add(((TextView) ((ViewGroup) bottomBar(home).getChildAt(i)).getChildAt(0)).getText().toString());
        }
        return titles;
    }

    /** The goods rows of the home list (LuckyListFragment's adapter), as the texts each row shows. */
    private static List<String> homeRows(Activity home) throws Exception {
        ListView list = null;
        for (ListView l : find(home.getWindow().getDecorView(), ListView.class)) {
            ListAdapter a = l.getAdapter();
            if (a instanceof HeaderViewListAdapter && ((HeaderViewListAdapter) a).getWrappedAdapter() instanceof LuckyShopAdapter) {
                list = l;
            }
        }
        assertNotNull("the home tab shows the goods list", list);
        LuckyShopAdapter adapter = (LuckyShopAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        Host.waitUntil(() -> adapter.getCount() > 0 && ((LotteryItem) adapter.getItem(0)).name != null);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            StringBuilder row = new StringBuilder();
            for (TextView t : find(adapter.getView(i, null, list), TextView.class)) {
                if (t.isShown() || t.getVisibility() == View.VISIBLE) {
                    row.append(row.length() > 0 ? " | " : "").append(t.getText());
                }
            }
            rows.add(row.toString());
        }
        return rows;
    }

    private static <T extends View> List<T> find(View v, Class<T> type) {
        List<T> out = new ArrayList<T>();
        if (type.isInstance(v)) {
            out.add(type.cast(v));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(find(((ViewGroup) v).getChildAt(i), type));
            }
        }
        return out;
    }
}
