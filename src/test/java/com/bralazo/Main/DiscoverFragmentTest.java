package com.bralazo.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.bralazo.Host;
import com.bralazo.view.DiscoverItemView;
import com.millionaire.happybuy.R;

import backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The "discovery" tab: the show entry, then the server's notices in group order. */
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
    public void beforeTheStoreCheckPassesOnlyTheShowEntryShows() throws Exception {
        Activity home = MainTabs.open("discovery");
        Host.idle(2000);
        assertEquals(Arrays.asList("Show orders"), titles(home));
    }
}
