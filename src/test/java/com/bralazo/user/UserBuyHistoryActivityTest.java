package com.bralazo.user;

import static com.bralazo.Screens.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.api.model.LotteryItem;
import com.api.model.UserManager;
import com.bralazo.Host;
import com.bralazo.Main.MainTabs;
import com.bralazo.detail.LuckyItemDetailActivity;
import com.bralazo.message.CommandUtil;
import com.bralazo.theme.ThemeManager;
import com.bralazo.view.BuyHistoryItemView;
import com.millionaire.happybuy.R;
import com.pulltorefresh.PullToRefreshListView;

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
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/** My purchase records, opened from the "my" menu's row (command 305), by state. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserBuyHistoryActivityTest {
    private BackendServer server;

    @Before
    public void startBackend() throws Exception {
        server = Host.startBackend(true);
        ThemeManager.getInstance().init(RuntimeEnvironment.getApplication()); // as LoadingActivity does
    }

    @After
    public void stopBackend() {
        UserManager.logout(RuntimeEnvironment.getApplication());
        server.stop();
    }

    /** The goods titles of the list's rows, in order. */
    static List<String> titles(Activity page) {
        List<String> out = new ArrayList<String>();
        for (BuyHistoryItemView row : MainTabs.find(page.findViewById(R.id.content_list), BuyHistoryItemView.class)) {
            out.add(((TextView) row.findViewById(R.id.title)).getText().toString());
        }
        return out;
    }

    static void tapTab(Activity page, String title) {
        for (TextView v : MainTabs.find(page.findViewById(R.id.tab), TextView.class)) {
            if (v.getText().toString().equals(title)) {
                ((View) v.getParent()).performClick();
            }
        }
    }

    @Test
    public void myBuysByState() throws Exception {
        // Alice bought into the open term 1001 (seeded) and, earlier, into term 1008, which Bob won
        server.store.table("records").put(new JSONObject().put("id", 9101).put("aid", "1008").put("gid", 5).put("uid", "10001")
                .put("num_count", 2).put("numbers", new JSONArray().put("10000040").put("10000041")).put("ts", 1765790000000L));
        assertTrue(MainTabs.login("13800000001", "secret1").isSuccess());
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        CommandUtil.executeCommand(screen, "305#");
        Activity page = Robolectric.buildActivity(UserBuyHistoryActivity.class, started(UserBuyHistoryActivity.class)).setup().get();

        assertTrue(Host.waitUntil(() -> titles(page).equals(List.of("Phone X 64G", "Phone card 50"))));
        Host.screenshot(page, "buy-history");
        tapTab(page, "Finished");
        assertTrue(Host.waitUntil(() -> titles(page).equals(List.of("Phone card 50"))));
        BuyHistoryItemView drawn = MainTabs.find(page.findViewById(R.id.content_list), BuyHistoryItemView.class).get(0);
        assertTrue(((TextView) drawn.findViewById(R.id.winner_nickname)).getText().toString().contains("Bob"));
        tapTab(page, "Ongoing");
        assertTrue(Host.waitUntil(() -> titles(page).equals(List.of("Phone X 64G"))));

        // a row opens its term
        ListView list = ((PullToRefreshListView) page.findViewById(R.id.content_list)).getRefreshableView();
        shadowOf(page).clearNextStartedActivities();
        View row = MainTabs.find(page.findViewById(R.id.content_list), BuyHistoryItemView.class).get(0);
        list.performItemClick(row, list.getPositionForView(row), 0);
        Intent detail = shadowOf(page).getNextStartedActivity();
        assertEquals(LuckyItemDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("1001", ((LotteryItem) detail.getSerializableExtra("LuckyItemDetailActivity.KEY_DATA")).id);
    }

    @Test
    public void anotherUsersBuyOpensItsTerm() throws Exception {
        // Bob's page (command 33), as a winner's name opens it: his buys list, its row opens the term
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        CommandUtil.executeCommand(screen, "33#10002#Bob#" + server.url() + "/images/bob.png");
        Activity page = Robolectric.buildActivity(UserCenterActivity.class, started(UserCenterActivity.class)).setup().get();
        assertTrue(Host.waitUntil(() -> MainTabs.find(page.findViewById(R.id.frame_content), BuyHistoryItemView.class).size() == 1));
        View row = MainTabs.find(page.findViewById(R.id.frame_content), BuyHistoryItemView.class).get(0);
        ListView list = (ListView) row.getParent();
        list.performItemClick(row, list.getPositionForView(row), 0);
        assertEquals(LuckyItemDetailActivity.class.getName(), started(LuckyItemDetailActivity.class).getComponent().getClassName());
    }
}
