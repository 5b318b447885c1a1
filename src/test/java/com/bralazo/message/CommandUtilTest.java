package com.bralazo.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import com.api.model.LotteryItem;
import com.api.model.UserManager;
import com.bralazo.Host;
import com.bralazo.Main.MainTabs;
import com.bralazo.MainActivity;
import com.bralazo.theme.ThemeManager;
import com.bralazo.util.WebUrls;
import com.bralazo.view.BottomBarView;
import com.millionaire.happybuy.R;

import backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/** Command codes, as menus, banners, notices, pushes, start pages and hlg:// links carry them, open their screens. */
@RunWith(RobolectricTestRunner.class)
public class CommandUtilTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.startBackend(true);
        UserManager.logout(app);
        ThemeManager.getInstance().init(app); // as LoadingActivity does
    }

    @After
    public void tearDown() {
        UserManager.logout(app);
        server.stop();
    }

    /** What a started intent opens: the class's simple name (or action and data), then its extras by key. */
    private static String describe(Intent i) {
        StringBuilder s = new StringBuilder(i.getComponent() != null
                ? i.getComponent().getClassName().replaceAll(".*\\.", "") : i.getAction() + " " + i.getData());
        Bundle extras = i.getExtras();
        for (String key : extras == null ? new TreeSet<String>() : new TreeSet<String>(extras.keySet())) {
            Object v = extras.get(key);
            if (v instanceof LotteryItem) {
                v = ((LotteryItem) v).id + "/" + ((LotteryItem) v).gid + "/" + ((LotteryItem) v).term;
            }
            s.append(' ').append(key.replaceAll(".*\\.", "")).append('=').append(v);
        }
        return s.toString();
    }

    /** Runs each command from a screen and returns what each one started (activities, else services). */
    private List<String> run(String... commands) {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> out = new ArrayList<String>();
        for (String command : commands) {
            CommandUtil.executeCommand(from, command, "Title");
            Intent started = shadowOf(app).getNextStartedActivity();
            started = started != null ? started : shadowOf(app).getNextStartedService();
            out.add(started == null ? "nothing" : describe(started));
            assertNull(command, shadowOf(app).getNextStartedActivity());
        }
        return out;
    }

    @Test
    public void everyCodeOpensItsScreen() throws Exception {
        String web = WebUrls.serviceUrl.replace("/service/", "");
        String main = "MainActivity extra_index=" + BottomBarView.getMainIndex(app);
        String[][] table = {
                {"0", main},
                {"1", "MessageGroupActivity"},
                {"2#1001", "LuckyItemDetailActivity KEY_DATA=1001/0/0"},
                {"2#3#30", "LuckyItemDetailActivity KEY_DATA=null/3/30"},
                {"2#12345678901#1", "LuckyItemDetailActivity KEY_DATA=12345678901/0/0 KEY_SHOW_BUY_DLG=true"},
                {"3", "UserWinHistoryActivity"},
                {"4", main},
                {"5", "RegisterActivity"},
                {"6", "LoginActivity"},
                {"7#4", "LuckyItemDetailActivity KEY_DATA=null/4/0 KEY_SHOW_NEWEST_DETAIL=true"},
                {"7#4#1", "LuckyItemDetailActivity KEY_DATA=null/4/0 KEY_SHOW_BUY_DLG=true KEY_SHOW_NEWEST_DETAIL=true"},
                {"8", "UpdateService lastModify=false need_toast=true"},
                {"9", "UserPrizeTipsActivity"},
                {"10", "MyShowListActivity"},
                {"11#" + web + "/help", "BrowserActivity KEY_TITLE=Title KEY_URL=" + web + "/help"},
                {"11#" + web + "/in#" + web + "/out", "BrowserActivity KEY_TITLE=Title KEY_URL=" + web + "/out"},
                {"11#" + CommandUtil.wealthyGodUrl, "WealthyGodActivity KEY_URL=" + CommandUtil.wealthyGodUrl},
                {"11#" + CommandUtil.springStrategyUrl, "WealthyGodActivity KEY_URL=" + CommandUtil.springStrategyUrl},
                {"12", "BrowserActivity KEY_TITLE=null KEY_URL=" + web + "/privacy_policy"},
                {"13", "ShowActivity"},
                {"14", "MyShowTipsActivity"},
                {"18", "BrowserActivity KEY_TITLE=null KEY_URL=" + web + "/credit_qa2"},
                {"19", "RebateDetailActivity"},
                {"20#Spring sale#" + web + "/spring", "DialogActivity detail_url=" + web + "/spring dialog_type=1 title=Spring sale"},
                {"21#5", "DialogActivity detail_url=null dialog_type=2 title=5"},
                {"22", "BrowserActivity KEY_TITLE=null KEY_URL=" + web + "/service/"},
                {"23", "BrowserActivity KEY_TITLE=null KEY_URL=" + web + "/credit_qa2"},
                {"24", "MyPacketsActivity"},
                {"25", "CartActivity"},
                {"26", "MyLevelActivity"},
                {"27#2#Silver", "LevelUpdateActivity extra_level_name=Silver extra_level_number=2"},
                {"28", "BrowserActivity KEY_TITLE=null KEY_URL=" + web + "/service/"},
                {"29", "LevelRankingActivity"},
                {"31", "LevelIntroductionActivity"},
                {"32", "UserInfoActivity"},
                {"33#10002#Bob#bob.png", "UserCenterActivity KEY_USER_AVATAR=bob.png KEY_USER_ID=10002 KEY_USER_NAME=Bob"},
                {"34", "EaseMobLoginActivity message_to=1"},
                {"35", "UserFeedBackActivity"},
                {"36#help@shop.example", "android.intent.action.SENDTO mailto:help@shop.example"},
                {"37#12345", "android.intent.action.VIEW mqqwpa://im/chat?chat_type=wpa&uin=12345"},
                {"39", "PkListActivity"},
                {"40#http://shop.example/app", "android.intent.action.VIEW http://shop.example/app"},
                {"41", "LoginActivity"},
                {"42#7#Phones", "CategoryDetailActivity extra_category_id=7 extra_title=Phones"},
                {"319#7#Phones", "CategoryDetailActivity extra_category_id=7 extra_title=Phones"},
                {"60", "MainDrawActivity"},
                {"61", "MainDiscoveryActivity"},
                {"62", "CartActivity"},
                {"63", "HotSaleBuyHistoryActivity"},
                {"305", "UserBuyHistoryActivity"},
                {"306", "UserPayHistoryActivity"},
                {"307", "UserWinHistoryActivity"},
                {"315", "MyShowListActivity"},
                {"316", "MultiReceiverInfoManagerActivity"},
        };
        List<String> commands = new ArrayList<String>();
        List<String> expected = new ArrayList<String>();
        for (String[] row : table) {
            commands.add(row[0]);
            expected.add(row[0] + " -> " + row[1]);
        }
        List<String> got = run(commands.toArray(new String[0]));
        for (int i = 0; i < got.size(); i++) {
            got.set(i, commands.get(i) + " -> " + got.get(i));
        }
        assertEquals(expected, got);
    }

    @Test
    public void signedInUsersGetTheirOwnScreens() throws Exception {
        assertTrue(MainTabs.login("13800000001", "secret1").isSuccess());
        String web = WebUrls.serviceUrl.replace("/service/", "");
        List<String> expected = new ArrayList<String>();
        expected.add("MainActivity extra_index=" + BottomBarView.getMineIndex(app));
        expected.add("BrowserActivity KEY_TITLE=Title KEY_URL=" + web + "/in");
        expected.add("IntegrationActivity");
        expected.add("MyLevelActivity");
        expected.add("ChargeActivity");
        assertEquals(expected, run("5", "11#" + web + "/in#" + web + "/out", "23", "31", "41"));
    }

    /** 16, the daily sign-in (menus, notices): credits once a day, then a notice that it is done. */
    @Test
    public void signInCommandCreditsOncePerDay() throws Exception {
        assertTrue(MainTabs.login("13800000001", "secret1").isSuccess());
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        CommandUtil.executeCommand(from, "16");
        assertTrue(Host.waitUntil(() -> "Signed in 1 days in a row: +10 credits".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(1210, server.store.userById("10001").json.optInt("credit"));
        CommandUtil.executeCommand(from, "16");
        assertTrue(Host.waitUntil(() -> "You have signed in today".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(1210, server.store.userById("10001").json.optInt("credit"));
    }

    @Test
    public void incompleteOrUnknownCommandsOpenNothing() throws Exception {
        List<String> got = run("", "2#", "2#abc#x", "7#x", "20#Spring sale", "21#", "27#2", "33#10002", "42#7", "99", "hlg");
        for (String s : got) {
            assertEquals("nothing", s);
        }
    }

    @Test
    public void callPromptShowsTheNumber() throws Exception {
        assertEquals("nothing", run("38#4001234567").get(0));
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message);
        assertTrue(message.getText().toString().contains("4001234567"));
    }

    /** hlg://<command> links open the app's home screen and run the command once. */
    @Test
    public void deepLinkRunsItsCommand() throws Exception {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("hlg://2#1001"))).setup();
        List<Intent> detail = startedOf("LuckyItemDetailActivity");
        assertEquals(1, detail.size());
        assertEquals("LuckyItemDetailActivity KEY_DATA=1001/0/0", describe(detail.get(0)));
        // the running home screen (singleTask) gets the next link as a new intent
        home.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("hlg://1")));
        assertEquals(1, startedOf("MessageGroupActivity").size());
    }

    /** The activities started since the last call whose class has the simple name. */
    private List<Intent> startedOf(String name) {
        List<Intent> out = new ArrayList<Intent>();
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().endsWith("." + name)) {
                out.add(i);
            }
        }
        return out;
    }
}
