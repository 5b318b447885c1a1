package com.bralazo.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.bralazo.Host;
import com.bralazo.view.CountDownItemView;
import com.bralazo.view.ExceptionView;
import com.millionaire.happybuy.R;

import backend.BackendServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/** The "draw" tab: the terms being drawn and just drawn, from the backend. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CountDownFragmentTest {
    private BackendServer server;

    @Before
    public void startBackend() throws Exception {
        server = Host.startBackend(true);
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    private static List<CountDownItemView> rows(Activity home) {
        return MainTabs.find(home.getWindow().getDecorView(), CountDownItemView.class);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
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
