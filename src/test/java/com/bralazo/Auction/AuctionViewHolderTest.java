package com.bralazo.Auction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.api.net.ConfigManager;
import com.api.net.ConfigPreloadTask;
import com.bralazo.Host;
import com.bralazo.MainActivity;
import com.bralazo.quickentry.QuickEntryStore;
import com.bralazo.theme.ThemeManager;
import com.bralazo.util.AppPreferences;
import com.bralazo.view.BottomBarView;
import com.bralazo.view.TabSelectView;
import com.millionaire.happybuy.R;
import com.pulltorefresh.PullToRefreshListView;

import backend.BackendServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/** The auction tab: opened from the home screen's tab bar, its two lists come from the backend. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AuctionViewHolderTest {
    private BackendServer server;

    @Before
    public void startBackend() throws Exception {
        server = Host.startBackend(true);
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    /**
     * Gives the server's tab config a tab with the key after the home tab, lets the app fetch its
     * presets and tabs as a later run does, opens the home screen and taps that tab in its bar.
     */
    public static Activity openTab(BackendServer server, String key, String title) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ThemeManager.getInstance().init(app); // as LoadingActivity does
        server.store.config.getJSONArray("tabs").put(1, new JSONObject().put("title", title).put("key", key));
        new ConfigPreloadTask(app).execute();
        assertTrue(Host.waitUntil(() -> QuickEntryStore.isPassAppStore(app)));
        ConfigManager.getInstance().fetchHomeTabs(app, null);
        assertTrue(Host.waitUntil(() -> String.valueOf(AppPreferences.getHomeTabViewConfig(app)).contains(key)));
        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle(300);
        ViewGroup bar = (ViewGroup) home.findViewById(R.id.bottom_frame);
        View tab = ((ViewGroup) bar.getChildAt(0)).getChildAt(1);
        assertEquals(key, BottomBarView.loadTabConfig(home).get(tab.getId()).tag);
        tab.performClick();
        return home;
    }

    /** The titles of the rows the page's list shows. */
    static List<String> titles(View root) {
        ListView list = ((PullToRefreshListView) root.findViewById(R.id.list_view)).getRefreshableView();
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.main_title);
            if (title != null) {
                out.add(title.getText().toString());
            }
        }
        return out;
    }

    @Test
    public void showsOngoingThenComingAuctionsFromTheBackend() throws Exception {
        Activity home = openTab(server, "auction", "Auction");
        TabSelectView tabs = home.findViewById(R.id.tab);
        View root = (View) tabs.getParent();
        assertTrue(Host.waitUntil(() -> titles(root).size() == 2));
        Host.idle(1500);
        System.out.println("screenshot " + Host.screenshot(home, "auction-ongoing"));
        assertEquals("[第8期: Headphones, 第3期: Coffee machine]", titles(root).toString());
        // 10 minutes into its hour, and the leader is the last bidder
        ListView list = ((PullToRefreshListView) root.findViewById(R.id.list_view)).getRefreshableView();
        View first = list.getChildAt(list.getHeaderViewsCount());
        assertTrue(((TextView) first.findViewById(R.id.main_time_text)).getText().toString().startsWith("00时49分"));
        assertEquals("当前出价人: Bob", ((TextView) first.findViewById(R.id.main_user_view)).getText().toString());

        tabs.select(1);
        assertTrue(Host.waitUntil(() -> titles(root).size() == 1));
        assertEquals("[第2期: Phone X 64G]", titles(root).toString());
    }
}
