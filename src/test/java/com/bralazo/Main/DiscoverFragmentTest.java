package com.bralazo.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.api.model.UserManager;
import com.bralazo.Host;
import com.bralazo.activity.ShowActivity;
import com.bralazo.quickentry.QuickItemView;
import com.bralazo.quickentry.QuickEntryStore;
import com.bralazo.view.DiscoverItemView;
import com.millionaire.happybuy.R;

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
import java.util.Arrays;
import java.util.List;

/**
 * The "discovery" tab and its own page (MainDiscoveryActivity): the show entry, then the server's
 * notices in group order; a notice runs its command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DiscoverFragmentTest {
    private BackendServer server;

    @Before
    public void startBackend() throws Exception {
        server = Host.startBackend(true);
    }

    @After
    public void stopBackend() {
        UserManager.logout(RuntimeEnvironment.getApplication());
        server.stop();
    }

    private static List<String> titles(Activity home) {
        List<String> out = new ArrayList<String>();
        for (DiscoverItemView row : MainTabs.find(home.getWindow().getDecorView(), DiscoverItemView.class)) {
            out.add(row.getTitle().toString());
        }
        return out;
    }

    @Test
    public void showsTheServersNoticesByGroup() throws Exception {
        MainTabs.syncConfig();
        Activity home = MainTabs.open("discovery");
        assertTrue(Host.waitUntil(() -> titles(home).size() == 4));
        Host.screenshot(home, "discovery-tab");
        assertEquals(Arrays.asList("Show orders", "Show square", "Rules", "Award flow"), titles(home));
        // only the notice the server flags shows its badge
        List<DiscoverItemView> rows = MainTabs.find(home.getWindow().getDecorView(), DiscoverItemView.class);
        assertTrue(rows.get(3).findViewById(R.id.tips).isShown());
        assertEquals(false, rows.get(1).findViewById(R.id.tips).isShown());
        assertEquals("How a prize reaches you", ((TextView) rows.get(3).findViewById(R.id.sub_title)).getText().toString());
    }

    @Test
    public void theDiscoverQuickEntryOpensThePageWhereANoticeRunsItsCommand() throws Exception {
        MainTabs.syncConfig();
        assertEquals(0, MainTabs.login("13800000001", "secret1").status); // Alice hasn't seen the shows yet
        Activity home = MainTabs.open("main");
        QuickItemView discover = MainTabs.find(home.getWindow().getDecorView(), QuickItemView.class).get(2);
        assertEquals("Discover", ((TextView) discover.findViewById(R.id.title)).getText().toString());
        discover.performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(MainDiscoveryActivity.class.getName(), intent.getComponent().getClassName());

        Activity page = Robolectric.buildActivity(MainDiscoveryActivity.class, intent).setup().get();
        assertTrue(Host.waitUntil(() -> titles(page).size() == 4));
        DiscoverItemView shows = rows(page).get(1);
        assertEquals("Show square", shows.getTitle().toString());
        assertTrue(shows.findViewById(R.id.tips).isShown());
        Host.screenshot(page, "discovery-page");

        // the notice runs its command (13: the shows); once seen, its badge goes
        ListView list = (ListView) shows.getParent();
        list.performItemClick(shows, list.getPositionForView(shows), 0);
        assertEquals(ShowActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Host.waitUntil(() -> !rows(page).get(1).findViewById(R.id.tips).isShown()));
        assertTrue(rows(page).get(3).findViewById(R.id.tips).isShown());
        for (JSONObject tip : server.store.where("tips", "uid", "10001")) {
            assertEquals(tip.toString(), tip.optString("key").equals("13") ? 0 : 1, Math.min(1, tip.optInt("count")));
        }

        page.findViewById(R.id.back).performClick();
        assertTrue(page.isFinishing());
    }

    private static List<DiscoverItemView> rows(Activity page) {
        return MainTabs.find(page.getWindow().getDecorView(), DiscoverItemView.class);
    }

    @Test
    public void beforeTheStoreCheckPassesOnlyTheShowEntryShows() throws Exception {
        MainTabs.awaitAppTasks();
        QuickEntryStore.setPassAppStore(RuntimeEnvironment.getApplication(), false); // a first run
        Activity home = MainTabs.open("discovery");
        Host.idle(2000);
        assertEquals(Arrays.asList("Show orders"), titles(home));
    }
}
