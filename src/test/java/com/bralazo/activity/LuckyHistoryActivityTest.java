package com.bralazo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.api.model.LotteryItem;
import com.api.model.UserManager;
import com.bralazo.Host;
import com.bralazo.MainActivity;
import com.bralazo.detail.Detail;
import com.bralazo.detail.LuckyItemDetailActivity;
import com.bralazo.theme.ThemeManager;
import com.bralazo.util.AppPreferences;
import com.millionaire.happybuy.R;
import com.pulltorefresh.PullToRefreshListView;

import backend.BackendServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** A goods' past draws and its prize shows, opened from its detail. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp")
public class LuckyHistoryActivityTest {
    private BackendServer server;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void startBackend() throws Exception {
        server = Host.startBackend(true);
        ThemeManager.getInstance().init(app);
        UserManager.logout(app);
        AppPreferences.setProgressGuideShown(app, true);
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    private static ListView list(android.app.Activity activity) {
        return ((PullToRefreshListView) activity.findViewById(R.id.list_view)).getRefreshableView();
    }

    @Test
    public void pastDrawsOfAGoodsListItsWinnersAndOpenEachTerm() throws Exception {
        LuckyItemDetailActivity detail = Detail.fromHome("Phone X");
        detail.findViewById(R.id.last_detail).performClick();
        LuckyHistoryActivity history = Detail.start(LuckyHistoryActivity.class, Detail.started(detail));
        assertTrue(Host.waitUntil(() -> Detail.rows(list(history)).size() == 1));
        Host.idle(500);
        Host.screenshot(history, "history-1-phone");
        View row = Detail.rows(list(history)).get(0);
        List<String> texts = Detail.texts(row);
        assertTrue(texts.toString(), texts.get(0).matches("Term 11, drawn 2025-12-1[45] [0-9:.]+"));
        assertTrue(texts.containsAll(java.util.Arrays.asList("Winner: Alice", "User ID: 10001(for life)", "Lucky number: 10003127", "Bought: 30 times")));
        row.performClick();
        Intent term = Detail.started(history);
        assertEquals(LuckyItemDetailActivity.class.getName(), term.getComponent().getClassName());
        assertEquals("1009", ((LotteryItem) term.getSerializableExtra("LuckyItemDetailActivity.KEY_DATA")).id);
    }

    @Test
    public void aGoodsNeverDrawnShowsTheEmptyViewThatLeadsHome() throws Exception {
        LuckyItemDetailActivity detail = Detail.ofTerm("1006");
        detail.findViewById(R.id.last_detail).performClick();
        LuckyHistoryActivity history = Detail.start(LuckyHistoryActivity.class, Detail.started(detail));
        assertTrue(Host.waitUntil(() -> Detail.texts(history).contains("No results yet")));
        assertEquals(0, Detail.rows(list(history)).size());
        Detail.withText(history.getWindow().getDecorView(), "Shop now").performClick();
        assertEquals(MainActivity.class.getName(), Detail.started(history).getComponent().getClassName());
    }

    @Test
    public void prizeShowsOfAGoodsLeadToItsTermOnNow() throws Exception {
        LuckyItemDetailActivity detail = Detail.fromHome("Phone X");
        detail.findViewById(R.id.user_show_detail).performClick();
        UserShowListActivity shows = Detail.start(UserShowListActivity.class, Detail.started(detail));
        assertTrue(Host.waitUntil(() -> Detail.rows(list(shows)).size() == 1));
        Host.idle(500);
        Host.screenshot(shows, "history-2-shows");
        View row = Detail.rows(list(shows)).get(0);
        assertTrue(Detail.texts(row).toString(), Detail.texts(row).containsAll(java.util.Arrays.asList(
                "Alice", "Arrived in two days, works great", "A phone", "Term 11")));
        row.findViewById(R.id.user_show_link_button).performClick();
        Intent term = Detail.started(shows);
        assertTrue(term.getBooleanExtra("LuckyItemDetailActivity.KEY_SHOW_NEWEST_DETAIL", false));
        assertEquals(1, ((LotteryItem) term.getSerializableExtra("LuckyItemDetailActivity.KEY_DATA")).gid);

        // a goods nobody has shown yet
        LuckyItemDetailActivity other = Detail.fromHome("Headphones");
        other.findViewById(R.id.user_show_detail).performClick();
        UserShowListActivity none = Detail.start(UserShowListActivity.class, Detail.started(other));
        assertTrue(Host.waitUntil(() -> Detail.texts(none).contains("No prize shows yet")));
    }
}
