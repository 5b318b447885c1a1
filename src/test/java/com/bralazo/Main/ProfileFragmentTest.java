package com.bralazo.Main;

import static com.bralazo.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.api.model.MenuItem;
import com.api.model.UserManager;
import com.bralazo.Host;
import com.bralazo.activity.IntegrationActivity;
import com.bralazo.activity.MessageGroupActivity;
import com.bralazo.browser.BrowserActivity;
import com.bralazo.user.LoginActivity;
import com.bralazo.user.UserBuyHistoryActivity;
import com.bralazo.user.UserPayHistoryActivity;
import com.bralazo.user.UserWinHistoryActivity;
import com.bralazo.user.address.MultiReceiverInfoManagerActivity;
import com.bralazo.user.MineItemView;
import com.millionaire.happybuy.R;
import com.pay.ChargeActivity;

import backend.BackendServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The "my" tab: the login header over the server's menu, logged out and logged in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileFragmentTest {
    private BackendServer server;

    @Before
    public void startBackend() throws Exception {
        server = Host.startBackend(true);
        UserManager.logout(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    private static List<String> menu(Activity home) {
        List<String> out = new ArrayList<String>();
        for (MineItemView row : MainTabs.find(home.getWindow().getDecorView(), MineItemView.class)) {
            out.add(((TextView) row.findViewById(R.id.title)).getText().toString());
        }
        return out;
    }

    @Test
    public void loggedOutShowsLoginAndTheServersMenu() throws Exception {
        // the server's menu, less the credits entry ("23#"), which shows once the store check passes
        List<String> expected = new ArrayList<String>();
        JSONArray groups = server.store.config.getJSONObject("mine_menu").getJSONArray("list_item");
        for (int i = 0; i < groups.length(); i++) {
            JSONArray items = groups.getJSONObject(i).getJSONArray("group");
            for (int j = 0; j < items.length(); j++) {
                if (!items.getJSONObject(j).getString("cmd").equals("23#")) {
                    expected.add(items.getJSONObject(j).getString("title"));
                }
            }
        }
        Activity home = MainTabs.open("my");
        assertTrue(Host.waitUntil(() -> menu(home).equals(expected)));
        Host.screenshot(home, "my-tab-logged-out");
        assertTrue(home.findViewById(R.id.login_container).isShown());
        assertFalse(home.findViewById(R.id.user_info_container).isShown());

        // logged out, the messages row opens (the one command that needs no login); the others ask to log in
        shadowOf(home).clearNextStartedActivities();
        assertEquals(MessageGroupActivity.class.getName(), tap(home, "Messages").getComponent().getClassName());
        assertEquals(LoginActivity.class.getName(), tap(home, "Buy history").getComponent().getClassName());
        home.findViewById(R.id.login_button).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /** Taps the menu row with the title (the list's row for it, scrolled into view); returns the screen it started. */
    private static Intent tap(Activity home, String title) {
        ListView list = (ListView) MainTabs.find(home.getWindow().getDecorView(), MineItemView.class).get(0).getParent();
        ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (title.equals(((MenuItem) rows.getItem(i)).title)) {
                rows.getView(i, null, list).performClick();
            }
        }
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void loggedInShowsTheUserCreditsAndWithdrawal() throws Exception {
        assertEquals(102, MainTabs.login("13800000001", "wrong").status);
        assertFalse(UserManager.isLoggedIn(RuntimeEnvironment.getApplication()));
        assertTrue(MainTabs.login("13800000001", "secret1").isSuccess());

        MainTabs.syncConfig();
        Activity home = MainTabs.open("my");
        assertTrue(Host.waitUntil(() -> menu(home).contains("Credits")));
        MineItemView credits = MainTabs.find(home.getWindow().getDecorView(), MineItemView.class).get(menu(home).indexOf("Credits"));
        TextView creditText = (TextView) ((ViewGroup) credits.findViewById(R.id.left_text_tips)).getChildAt(1);
        assertTrue(Host.waitUntil(() -> creditText.isShown() && creditText.getText().toString().equals("1200 credits")));
        assertTrue(credits.findViewById(R.id.right_text_badge_tips).isShown());
        Host.screenshot(home, "my-tab-logged-in");

        assertFalse(home.findViewById(R.id.login_container).isShown());
        assertEquals("Alice", text(home, R.id.nickname));
        assertEquals("500", text(home, R.id.banace_middle));
        // the server's tips: an unseen prize shows on the wins row
        MineItemView wins = MainTabs.find(home.getWindow().getDecorView(), MineItemView.class).get(menu(home).indexOf("Wins"));
        TextView winText = (TextView) ((ViewGroup) wins.findViewById(R.id.right_text_tips)).getChildAt(1);
        assertTrue(Host.waitUntil(() -> winText.isShown()));
        assertEquals("中奖啦", winText.getText().toString());

        // each row runs its command: the screen it opens
        shadowOf(home).clearNextStartedActivities();
        Map<String, Class<?>> screens = new LinkedHashMap<String, Class<?>>();
        screens.put("Buy history", UserBuyHistoryActivity.class);
        screens.put("Wins", UserWinHistoryActivity.class);
        screens.put("Payments", UserPayHistoryActivity.class);
        screens.put("Credits", IntegrationActivity.class);
        screens.put("Messages", MessageGroupActivity.class);
        screens.put("Addresses", MultiReceiverInfoManagerActivity.class);
        screens.put("Service", BrowserActivity.class);
        for (Map.Entry<String, Class<?>> e : screens.entrySet()) {
            assertEquals(e.getKey(), e.getValue().getName(), tap(home, e.getKey()).getComponent().getClassName());
        }
        // the header: the balance opens the top-up screen
        home.findViewById(R.id.balance_view_frame).performClick();
        assertEquals(ChargeActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
