package com.bralazo.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.api.model.UserManager2;
import com.bralazo.Host;
import com.bralazo.user.MineItemView;
import com.millionaire.happybuy.R;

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
import java.util.List;

/** The "my" tab: the login header over the server's menu, logged out and logged in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileFragmentTest {
    private BackendServer server;

    @Before
    public void startBackend() throws Exception {
        server = Host.startBackend(true);
        UserManager2.logout(RuntimeEnvironment.getApplication());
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

    private static String text(Activity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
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
    }

    @Test
    public void loggedInShowsTheUserCreditsAndWithdrawal() throws Exception {
        assertEquals(102, MainTabs.login("13800000001", "wrong").status);
        assertFalse(UserManager2.isLoggedIn(RuntimeEnvironment.getApplication()));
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
    }
}
