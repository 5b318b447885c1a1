package com.bralazo.Main;

import static com.bralazo.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.api.cache.ExpiringCache;
import com.bralazo.Host;
import com.bralazo.home.RevealSuggestionView;
import com.bralazo.message.CommandUtil;
import com.bralazo.theme.ThemeManager;
import com.bralazo.view.CountDownItemView;
import com.bralazo.view.ExceptionView;
import com.millionaire.happybuy.R;

import backend.BackendServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/**
 * The "draw" tab and its own page (MainDrawActivity): the terms being drawn and just drawn, from the
 * backend; a countdown's end shows the term's winner.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CountDownFragmentTest {
    private BackendServer server;

    @Before
    public void startBackend() throws Exception {
        server = Host.startBackend(true);
        ThemeManager.getInstance().init(RuntimeEnvironment.getApplication()); // as LoadingActivity does
        MainTabs.awaitAppTasks(); // the countdowns below start from the lists' arrival
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    private static List<CountDownItemView> rows(Activity home) {
        return MainTabs.find(home.getWindow().getDecorView(), CountDownItemView.class);
    }

    @Test
    public void showsTheItemCountingDownThenTheLatestWinner() throws Exception {
        int drawing = 0;
        JSONArray terms = server.store.table("terms");
        for (int i = 0; i < terms.length(); i++) {
            int status = terms.getJSONObject(i).getInt("status");
            drawing += status == 2 || status == 4 ? 1 : 0;
        }
        int expected = drawing;
        Activity home = MainTabs.open("draw");
        assertTrue(Host.waitUntil(() -> rows(home).size() == expected));
        Host.screenshot(home, "draw-tab");

        CountDownItemView counting = rows(home).get(0);
        assertEquals("Headphones", text(counting, R.id.title1));
        assertTrue(counting.findViewById(R.id.timer_layout1).isShown());
        assertTrue(text(counting, R.id.time_text1).matches("0[23]:\\d\\d:\\d\\d"));

        CountDownItemView drawn = rows(home).get(1);
        assertEquals("Phone card 50", text(drawn, R.id.title1));
        assertEquals("Winner: Bob", text(drawn, R.id.name1));
        assertEquals("Bought 12 times", text(drawn, R.id.count1));
    }

    /** Bob holds every number of the full headphones term (1007), which is drawn on first sight: the seeded record is his. */
    private void bobHoldsTheHeadphones() throws Exception {
        server.store.find("records", "aid", "1007").put("uid", "10002");
    }

    @Test
    public void theLatestRevealsPageCountsDownThenShowsTheWinner() throws Exception {
        bobHoldsTheHeadphones();
        Activity home = MainTabs.open("main");
        // reached from the home header: the "Latest" quick entry (command 60) or the reveals' "More"
        RevealSuggestionView reveals = MainTabs.find(home.getWindow().getDecorView(), RevealSuggestionView.class).get(0);
        reveals.findViewById(R.id.more).performClick();
        Intent draw = shadowOf(home).getNextStartedActivity();
        assertEquals(MainDrawActivity.class.getName(), draw.getComponent().getClassName());
        CommandUtil.executeCommand(home, "60");
        assertEquals(MainDrawActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        server.store.find("terms", "id", "1007").put("reveal_at", System.currentTimeMillis() + 4000); // shown in 4 s
        Activity page = Robolectric.buildActivity(MainDrawActivity.class, draw).setup().get();
        assertTrue(Host.waitUntil(() -> rows(page).size() == 3));
        CountDownItemView counting = rows(page).get(0);
        assertEquals("Headphones", text(counting, R.id.title1));
        assertTrue(counting.findViewById(R.id.timer_layout1).isShown());
        assertTrue(Host.waitUntil(() -> text(counting, R.id.time_text1).matches("0[0-6]:\\d\\d:\\d\\d")));
        assertEquals("Winner: Alice", text(rows(page).get(2), R.id.name1));
        Host.screenshot(page, "draw-page-counting");

        // the countdown ends: the backend has drawn the term, and the row shows its winner
        assertTrue(Host.waitUntil(() -> counting.findViewById(R.id.result_layout1).isShown()));
        assertEquals("Winner: Bob", text(counting, R.id.name1));
        assertEquals("Bought 300 times", text(counting, R.id.count1));
        assertFalse(counting.findViewById(R.id.timer_layout1).isShown());
        JSONObject term = server.store.find("terms", "id", "1007");
        assertEquals(4, term.getInt("status"));
        assertEquals("10002", term.getString("winner_uid"));
        // and so does the home header's entry
        assertTrue(Host.waitUntil(() -> "Finished".equals(text(reveals.findViewById(R.id.left), R.id.status))));
        Host.screenshot(page, "draw-page-drawn");

        page.findViewById(R.id.back).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    @Config(qualifiers = "w360dp-h1600dp")
    public void aDrawNotOutWhenTheCountdownEndsLeavesTheRowRevealing() throws Exception {
        // the tablet's term has just filled, but the backend's draw runs late: it is shown drawn in 10 minutes
        server.store.find("terms", "id", "1002").put("status", 2).put("current_amount", 2600)
                .put("reveal_at", System.currentTimeMillis() + 600000);
        Activity page = Robolectric.buildActivity(MainDrawActivity.class).setup().get();
        assertTrue(Host.waitUntil(() -> rows(page).size() == 4));
        CountDownItemView counting = rows(page).get(0);
        assertEquals("Tablet 10 inch", text(counting, R.id.title1));
        // the row's own countdown (the remaining time the list gave, kept by the app) runs out first
        ExpiringCache.getInstance().put("1002", 1000);
        // the row asks for the result when its countdown ends, and keeps showing "Revealing…" (in its
        // smaller, final size) when none has come
        TextView time = counting.findViewById(R.id.time_text1);
        float finalSize = 24 * page.getResources().getDisplayMetrics().scaledDensity;
        assertTrue(Host.waitUntil(() -> time.getTextSize() == finalSize));
        assertEquals("Revealing…", time.getText().toString());
        assertTrue(counting.findViewById(R.id.timer_layout1).isShown());
        assertFalse(counting.findViewById(R.id.result_layout1).isShown());
    }

    @Test
    public void noTermBeingDrawnShowsTheEmptyView() throws Exception {
        JSONArray terms = server.store.table("terms");
        for (int i = 0; i < terms.length(); i++) {
            terms.getJSONObject(i).put("status", 1);
        }
        Activity home = MainTabs.open("draw");
        List<ExceptionView> empty = new ArrayList<ExceptionView>();
        assertTrue(Host.waitUntil(() -> {
            empty.clear();
            empty.addAll(MainTabs.find(home.getWindow().getDecorView(), ExceptionView.class));
            return !empty.isEmpty() && empty.get(0).findViewById(R.id.my_exception_layout).isShown();
        }));
        assertEquals("No items revealed yet", text(empty.get(0), R.id.exception_view_text));
        assertEquals(0, rows(home).size());
    }
}
