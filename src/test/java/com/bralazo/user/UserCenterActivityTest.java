package com.bralazo.user;

import static com.bralazo.Screens.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.bralazo.Host;
import com.bralazo.Main.MainTabs;
import com.bralazo.message.CommandUtil;
import com.bralazo.theme.ThemeManager;
import com.millionaire.happybuy.R;

import backend.BackendServer;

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

/** Another user's page, opened by its command: their buys, their wins and their shows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserCenterActivityTest {
    private BackendServer server;

    @Before
    public void startBackend() throws Exception {
        server = Host.startBackend(true);
        ThemeManager.getInstance().init(RuntimeEnvironment.getApplication()); // as LoadingActivity does
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    /** The shown texts of the views with the id in the page's list. */
    private static List<String> rows(Activity page, int id) {
        List<String> out = new ArrayList<String>();
        for (TextView v : MainTabs.find(page.findViewById(R.id.frame_content), TextView.class)) {
            if (v.getId() == id) {
                out.add(v.getText().toString());
            }
        }
        return out;
    }

    private static void tapTab(Activity page, String title) {
        for (TextView v : MainTabs.find(page.findViewById(R.id.tab), TextView.class)) {
            if (v.getText().toString().equals(title)) {
                ((View) v.getParent()).performClick();
            }
        }
    }

    @Test
    public void theirBuysWinsAndShows() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        CommandUtil.executeCommand(screen, "33#10002#Bob#" + server.url() + "/images/bob.png");
        UserCenterActivity page = Robolectric.buildActivity(UserCenterActivity.class, started(UserCenterActivity.class)).setup().get();
        assertEquals("Bob", ((TextView) page.findViewById(R.id.nick_name)).getText().toString());
        assertTrue(((TextView) page.findViewById(R.id.uid)).getText().toString().endsWith("10002"));

        // Bob bought into term 1001 (goods 1) and won term 1008 (goods 5)
        String bought = server.store.find("goods", "id", 1).getString("name");
        assertTrue(Host.waitUntil(() -> rows(page, R.id.title).equals(List.of(bought))));
        Host.screenshot(page, "user-center");
        tapTab(page, "Wins");
        String won = server.store.find("goods", "id", 5).getString("name");
        assertTrue(Host.waitUntil(() -> rows(page, R.id.title).size() == 1 && rows(page, R.id.title).get(0).endsWith(won)));
        tapTab(page, "Shows");
        String show = server.store.where("shows", "uid", "10002").get(0).getString("content");
        assertTrue(Host.waitUntil(() -> rows(page, R.id.content).equals(List.of(show))));
    }
}
