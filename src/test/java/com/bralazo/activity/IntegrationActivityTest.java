package com.bralazo.activity;

import static com.bralazo.Screens.text;
import static com.bralazo.Screens.toast;
import static com.bralazo.activity.ShowSquareTest.next;
import static com.bralazo.activity.ShowSquareTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.TextView;

import com.api.model.UserManager;
import com.api.net.UserInfoManager;
import com.bralazo.Host;
import com.bralazo.Main.MainTabs;
import com.bralazo.message.CommandUtil;
import com.bralazo.theme.ThemeManager;
import com.bralazo.user.IntegrationDetailActivity;
import com.bralazo.user.LoginActivity;
import com.bralazo.user.MineItemView;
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

import java.util.Arrays;

/** My credits from the my tab: the balance, exchanging credits for coins, and the credit history. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IntegrationActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer server;

    @Before
    public void logIn() throws Exception {
        server = Host.startBackend(true);
        UserManager.logout(app);
        UserInfoManager.getInstance().setUserInfo(null);
        ThemeManager.getInstance().init(app); // as LoadingActivity does
        assertTrue(MainTabs.login("13800000001", "secret1").isSuccess());
    }

    @After
    public void stopBackend() {
        UserManager.logout(app);
        server.stop();
    }

    /** The home screen at the my tab, once it shows its "Credits" row. */
    public static Activity myTab() throws Exception {
        MainTabs.syncConfig();
        Activity home = MainTabs.open("my");
        assertTrue(Host.waitUntil(() -> creditsRow(home) != null));
        return home;
    }

    private static MineItemView creditsRow(Activity home) {
        for (MineItemView row : MainTabs.find(home.getWindow().getDecorView(), MineItemView.class)) {
            if (((TextView) row.findViewById(R.id.title)).getText().toString().equals("Credits")) {
                return row;
            }
        }
        return null;
    }

    /** Taps the my tab's "Credits" row; returns the screen it opens. */
    public static IntegrationActivity openCredits(Activity home) throws Exception {
        creditsRow(home).performClick();
        return next(IntegrationActivity.class);
    }

    private JSONObject alice() {
        return server.store.userById("10001").json;
    }

    @Test
    public void exchangeCreditsForCoinsAndSeeTheHistory() throws Exception {
        Activity home = myTab();
        IntegrationActivity credits = openCredits(home);
        View root = credits.getWindow().getDecorView();
        assertTrue(Host.waitUntil(() -> text(credits, R.id.integration).equals("1200")));
        assertTrue(credits.findViewById(R.id.withdraw_layout).isShown()); // 1200 credits reach the withdrawal minimum
        // the exchange tab: the server's packages
        assertTrue(Host.waitUntil(() -> texts(root, R.id.integration_exchange_item_title).size() == 2));
        assertEquals("[1 coins, 5 coins]", texts(root, R.id.integration_exchange_item_title).toString());
        assertEquals("[For 1000 credits, For 5000 credits]", texts(root, R.id.integration_exchange_item_count).toString());
        assertEquals("From level 0, 3 times a day", texts(root, R.id.integration_exchange_item_des).get(0));
        Host.screenshot(credits, "credits-exchange");

        MainTabs.find(root, TextView.class).stream().filter(v -> v.getId() == R.id.integration_item_btn).findFirst().get().performClick();
        assertTrue(Host.waitUntil(() -> toast("Exchanged")));
        assertEquals(200, alice().getLong("credit"));
        assertEquals(501, alice().getDouble("balance"), 0);
        assertTrue(Host.waitUntil(() -> text(credits, R.id.integration).equals("200")));
        // the my tab shows the same new total
        assertTrue(texts(creditsRow(home), View.NO_ID).contains("200 credits"));

        // the history tab: newest first, what was spent with a minus
        credits.findViewById(R.id.left_container).performClick();
        assertTrue(Host.waitUntil(() -> texts(root, R.id.integration_record_item_des).size() == 3));
        assertEquals("[Exchanged for 1 coins, Buy, Sign-up reward]", texts(root, R.id.integration_record_item_des).toString());
        assertEquals("[-1000, +200, +1000]", texts(root, R.id.integration_record_item_count).toString());
        Host.screenshot(credits, "credits-history");
    }

    private static void exchange(IntegrationActivity credits, int index) throws Exception {
        View root = credits.getWindow().getDecorView();
        assertTrue(Host.waitUntil(() -> texts(root, R.id.integration_exchange_item_title).size() == 2));
        MainTabs.find(root, TextView.class).stream().filter(v -> v.getId() == R.id.integration_item_btn).skip(index).findFirst().get().performClick();
    }

    /** Too few credits is caught on the device; a package above the user's level is refused by the server. */
    @Test
    public void exchangesThatAreRefused() throws Exception {
        IntegrationActivity credits = openCredits(myTab());
        assertTrue(Host.waitUntil(() -> text(credits, R.id.integration).equals("1200")));
        exchange(credits, 1); // 5000 credits
        assertTrue(toast("Not enough credits"));

        alice().put("credit", 6000);
        server.store.tables.remove("level_exp"); // no experience: level 0
        UserInfoManager.getInstance().refresh(credits); // as the my tab does when shown again
        assertTrue(Host.waitUntil(() -> text(credits, R.id.integration).equals("6000")));
        exchange(credits, 1); // from level 1
        assertTrue(Host.waitUntil(() -> toast("Exchange failed")));
        assertEquals(6000, alice().getLong("credit"));
        assertEquals(2, server.store.where("credit_records", "uid", "10001").size());
    }

    /** The prize tip's credit details (command 9): what was earned and, on the second tab, what was spent. */
    @Test
    public void creditDetailsFromThePrizeTip() throws Exception {
        server.store.table("credit_records").put(new JSONObject().put("uid", "10001").put("amount", -300).put("title", "Lottery").put("time", "2026-01-04 08:00:00"));
        CommandUtil.executeCommand(Robolectric.buildActivity(Activity.class).setup().get(), "9");
        next(UserPrizeTipsActivity.class).findViewById(R.id.credit_detail).performClick();
        IntegrationDetailActivity details = next(IntegrationDetailActivity.class);
        View root = details.getWindow().getDecorView();
        assertTrue(Host.waitUntil(() -> texts(root, R.id.title_text).size() == 2));
        assertEquals("[Buy, Sign-up reward]", texts(root, R.id.title_text).toString());
        assertEquals("[+200, +1000]", texts(root, R.id.points_detail).toString());
        Host.screenshot(details, "credit-details");
        View tab = details.findViewById(R.id.tab);
        ((View) MainTabs.find(tab, TextView.class).stream().filter(v -> v.getText().toString().equals("Spent")).findFirst().get().getParent()).performClick();
        assertTrue(Host.waitUntil(() -> texts(root, R.id.title_text).equals(Arrays.asList("Lottery"))));
        assertEquals("[-300]", texts(root, R.id.points_detail).toString());
    }

    /** The daily sign-in (command 16) earns credits once a day; the credit all screens read follows. */
    @Test
    public void dailySignIn() throws Exception {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        CommandUtil.executeCommand(from, "16");
        assertTrue(Host.waitUntil(() -> toast("Signed in 1 days in a row: +10 credits")));
        assertTrue(Host.waitUntil(() -> UserInfoManager.getInstance().getUserInfo() != null && UserInfoManager.getInstance().getUserInfo().total == 1210));
        CommandUtil.executeCommand(from, "16");
        assertTrue(Host.waitUntil(() -> toast("You have signed in today")));
        assertEquals(1210, alice().getLong("credit"));
        assertEquals("Daily sign-in", server.store.where("credit_records", "uid", "10001").get(2).getString("title"));
    }

    /** When the session has ended elsewhere, an exchange logs the user out and asks to log in. */
    @Test
    public void anEndedSessionAsksToLogIn() throws Exception {
        IntegrationActivity credits = openCredits(myTab());
        assertTrue(Host.waitUntil(() -> text(credits, R.id.integration).equals("1200")));
        alice().put("token", "");
        exchange(credits, 0);
        assertTrue(Host.waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null
                && shadowOf(app).peekNextStartedActivity().getComponent().getClassName().equals(LoginActivity.class.getName())));
        assertFalse(UserManager.isLoggedIn(app));
        assertEquals(1200, alice().getLong("credit"));
    }
}
