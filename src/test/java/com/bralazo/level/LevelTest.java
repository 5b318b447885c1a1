package com.bralazo.level;

import static com.bralazo.Main.MainTabs.find;
import static com.bralazo.Main.MainTabs.login;
import static com.bralazo.Screens.follow;
import static com.bralazo.Screens.started;
import static com.bralazo.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.api.model.UserManager;
import com.bralazo.Host;
import com.bralazo.Main.MainTabs;
import com.bralazo.message.CommandUtil;
import com.bralazo.theme.ThemeManager;
import com.bralazo.user.MyPacketsActivity;
import com.bralazo.user.UserInfoActivity;
import com.bralazo.view.TitleBar;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Levels: the level-up popup, my level and experience, the level table's rewards, the level rules, the ranking and past weeks. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp")
public class LevelTest {
    private BackendServer server;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void startBackend() throws Exception {
        server = Host.startBackend(true);
        UserManager.logout(app);
        ThemeManager.getInstance().init(app); // as LoadingActivity does
    }

    @After
    public void stopBackend() {
        UserManager.logout(app);
        server.stop();
    }

    /** Each level row: its name, experience and reward button. */
    private static List<String> levels(Activity a) {
        List<String> out = new ArrayList<String>();
        for (LevelFormContentView row : find(a.getWindow().getDecorView(), LevelFormContentView.class)) {
            List<TextView> texts = find(row, TextView.class);
            out.add(texts.get(0).getText() + " " + texts.get(1).getText() + " " + texts.get(2).getText());
        }
        return out;
    }

    @Test
    public void theLevelUpPopupLeadsToMyLevelWhereAReachedRewardIsReceived() throws Exception {
        assertTrue(login("13800000001", "secret1").isSuccess());
        // a pushed command "27#level#name" shows the popup
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CommandUtil.executeCommand(host, "27#1#Bronze");
        Activity popup = follow(host, LevelUpdateActivity.class);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Level 1", ((TextView) dialog.findViewById(R.id.level_number)).getText().toString());
        assertEquals("Bronze", ((TextView) dialog.findViewById(R.id.level_name)).getText().toString());
        dialog.findViewById(R.id.go).performClick();
        assertTrue(popup.isFinishing());

        Activity mine = follow(popup, MyLevelActivity.class);
        assertTrue(Host.waitUntil(() -> levels(mine).size() == 4));
        assertEquals("Experience: 320", text(mine, R.id.current_experience));
        assertEquals("180 more to the next level", text(mine, R.id.rest_experience));
        assertEquals(Arrays.asList("New 0 None", "Bronze 100 Receive", "Silver 500 Not reached", "Gold 2000 Not reached"), levels(mine));
        Host.screenshot(mine, "level-1-mine");

        // Bronze's reward is reached: receiving it adds the coupon, and the row turns "Received"
        TextView receive = find(find(mine.getWindow().getDecorView(), LevelFormContentView.class).get(1), TextView.class).get(2);
        receive.performClick();
        assertTrue(Host.waitUntil(() -> levels(mine).get(1).equals("Bronze 100 Received")));
        JSONObject coupon = server.store.find("coupons", "level", 1);
        assertEquals("10001", coupon.getString("uid"));
        assertEquals(5, coupon.getInt("price"));
        Dialog received = ShadowDialog.getLatestDialog();
        assertEquals("The level reward is in your red packets.", ((TextView) received.findViewById(R.id.message)).getText().toString());
        received.findViewById(R.id.cancel).performClick(); // the right button
        started(mine, MyPacketsActivity.class);
        assertFalse(receive.isEnabled());
    }

    @Test
    public void myLevelNeedsALoginAndThePopupItsData() throws Exception {
        // logged out, the level page has nothing to show, and command "31" opens the level rules instead
        Activity mine = Robolectric.buildActivity(MyLevelActivity.class).setup().get();
        assertTrue(Host.waitUntil(() -> "Your level could not be loaded".equals(text(mine, R.id.exception_view_text))));
        assertTrue(levels(mine).isEmpty());
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CommandUtil.executeCommand(host, "31");
        started(host, LevelIntroductionActivity.class);

        // a level-up popup without the level's name closes at once
        Intent noName = new Intent(app, LevelUpdateActivity.class).putExtra("extra_level_number", "2");
        assertTrue(Robolectric.buildActivity(LevelUpdateActivity.class, noName).setup().get().isFinishing());
    }

    /** The rows of a ranking list: name, experience and level. */
    private static List<String> ranking(Activity a, Class<? extends View> row, int experience) {
        List<String> out = new ArrayList<String>();
        for (View v : find(a.getWindow().getDecorView(), row)) {
            out.add(text(v, R.id.name) + " " + text(v, experience) + (row == LevelRankingItemView.class ? " " + text(v, R.id.level_name) : ""));
        }
        return out;
    }

    /** The ranking as a pushed command (29) opens it. */
    private static LevelRankingActivity openRanking() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CommandUtil.executeCommand(host, "29");
        return follow(host, LevelRankingActivity.class);
    }

    @Test
    public void theLevelRulesFromMyLevel() throws Exception {
        assertTrue(login("13800000001", "secret1").isSuccess());
        Activity home = MainTabs.open("my");
        home.findViewById(R.id.user_info_container).performClick();
        Activity profile = Robolectric.buildActivity(UserInfoActivity.class, started(UserInfoActivity.class)).setup().get();
        assertTrue(Host.waitUntil(() -> text(profile, R.id.level_value).equals("Bronze")));
        profile.findViewById(R.id.level_container).performClick();
        Activity mine = Robolectric.buildActivity(MyLevelActivity.class, started(MyLevelActivity.class)).setup().get();
        mine.findViewById(R.id.banner).performClick();

        Activity rules = Robolectric.buildActivity(LevelIntroductionActivity.class, started(LevelIntroductionActivity.class)).setup().get();
        assertEquals("How levels work", text(rules, R.id.title));
        assertTrue(text(rules, R.id.introduction_tips).startsWith("Your level grows with your experience."));
        assertTrue(text(rules, R.id.content_2).startsWith("2. Reaching a level can bring a red packet"));
        assertEquals(1, find(rules.getWindow().getDecorView(), TitleBar.class).size());
        Host.screenshot(rules, "level-rules");
    }

    @Test
    public void theRankingListsEveryoneByExperience() throws Exception {
        LevelRankingActivity ranking = openRanking();
        assertEquals("Level ranking", text(ranking, R.id.title));
        assertTrue(Host.waitUntil(() -> ranking(ranking, LevelRankingItemView.class, R.id.experience).size() == 3));
        assertEquals(Arrays.asList("Alice Experience: 320 Bronze", "Bob Experience: 40 New", "Carol Experience: 0 New"),
                ranking(ranking, LevelRankingItemView.class, R.id.experience));
        Host.screenshot(ranking, "level-ranking");
    }

    @Test
    public void aPastWeekFromTheRanking() throws Exception {
        LevelRankingActivity ranking = openRanking();
        ranking.findViewById(R.id.share).performClick(); // "Past weeks"
        WeeklyHistoryActivity weeks = follow(ranking, WeeklyHistoryActivity.class);
        List<String> shown = new ArrayList<String>();
        assertTrue(Host.waitUntil(() -> find(weeks.getWindow().getDecorView(), LevelWeekItemView.class).size() == 2));
        for (LevelWeekItemView w : find(weeks.getWindow().getDecorView(), LevelWeekItemView.class)) {
            shown.add(text(w, R.id.week_message));
        }
        assertEquals(Arrays.asList("Week of 2026-01-12 to 2026-01-18", "Week of 2026-01-05 to 2026-01-11"), shown);

        ListView list = find(weeks.getWindow().getDecorView(), ListView.class).get(0);
        int first = list.getHeaderViewsCount(); // the latest week
        list.performItemClick(find(list, LevelWeekItemView.class).get(0), first, list.getItemIdAtPosition(first));
        LevelRankingActivity week = follow(weeks, LevelRankingActivity.class);
        assertTrue(Host.waitUntil(() -> ranking(week, LevelUpgradItemView.class, R.id.experience_value).size() == 2));
        assertEquals(Arrays.asList("Bob +40", "Alice +20"), ranking(week, LevelUpgradItemView.class, R.id.experience_value));
        assertFalse(week.findViewById(R.id.ranking_tab).isShown());
        Host.screenshot(week, "level-past-week");
    }
}
