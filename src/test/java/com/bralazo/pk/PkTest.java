package com.bralazo.pk;

import static com.bralazo.Main.MainTabs.find;
import static com.bralazo.Main.MainTabs.login;
import static com.bralazo.Screens.follow;
import static com.bralazo.Screens.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.api.intent.BuyData;
import com.api.model.Lottery;
import com.api.model.UserManager;
import com.bralazo.Host;
import com.bralazo.activity.BuyActivity;
import com.bralazo.activity.BuyResultActivity;
import com.bralazo.detail.Detail;
import com.bralazo.message.CommandUtil;
import com.bralazo.theme.ThemeManager;
import com.bralazo.user.LoginActivity;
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
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** PK: the goods of the two- and three-ball tabs, one term with its players and trend, and past winners. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1200dp")
public class PkTest {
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

    /** The texts of a view id in each shown view of a row type, in order. */
    private static <T extends View> List<String> texts(Activity a, Class<T> row, int id) {
        List<String> out = new ArrayList<String>();
        for (T v : find(a.getWindow().getDecorView(), row)) {
            out.add(((TextView) v.findViewById(id)).getText().toString());
        }
        return out;
    }

    private static Activity detail(int gid) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PkGoodsDetailActivity.class).putExtra("key_gid", gid);
        Activity detail = Robolectric.buildActivity(PkGoodsDetailActivity.class, intent).setup().get();
        assertTrue(Host.waitUntil(() -> ((TextView) detail.findViewById(R.id.pk_detail_status)).getText().length() > 0));
        return detail;
    }

    @Test
    public void theTabsListTheirPkGoodsAndATermShowsItsPlayersTrendAndWinners() throws Exception {
        // as the command "39" of a banner or message opens the PK list
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CommandUtil.executeCommand(host, "39");
        Activity list = follow(host, PkListActivity.class);
        assertTrue(Host.waitUntil(() -> texts(list, PkItemView.class, R.id.goods_name).size() == 2));
        assertEquals(Arrays.asList("Phone card 100", "Power bank"), texts(list, PkItemView.class, R.id.goods_name));
        assertEquals(Arrays.asList("1 balls left", "2 balls left"), texts(list, PkItemView.class, R.id.goods_joinnum));
        list.findViewById(R.id.tab_right).performClick();
        assertTrue(Host.waitUntil(() -> texts(list, PkItemView.class, R.id.goods_name).equals(Arrays.asList("Rice 10 kg"))));
        list.findViewById(R.id.tab_left).performClick();
        Host.idle(200);
        Host.screenshot(list, "pk-1-list");

        find(list.getWindow().getDecorView(), PkItemView.class).get(0).findViewById(R.id.start_pk).performClick();
        Activity detail = follow(list, PkGoodsDetailActivity.class);
        assertTrue(Host.waitUntil(() -> texts(detail, PKHistoryItem.class, R.id.announced_title).size() == 2));
        assertEquals("On now 第6期: Phone card 100", ((TextView) detail.findViewById(R.id.pk_detail_name)).getText().toString());
        // the player holding the large ball, the trend of the drawn terms (newest first) and their winners
        assertEquals("Bob", ((TextView) detail.findViewById(R.id.pk_detail_rival_list).findViewById(R.id.name)).getText().toString());
        PKTrendView trend = detail.findViewById(R.id.pk_tend_view);
        ViewGroup table = trend.findViewById(R.id.pk_trend_table_container);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < table.getChildCount(); i++) {
            rows.add(((TextView) table.getChildAt(i).findViewById(R.id.pk_table_item_term)).getText().toString());
        }
        assertEquals(Arrays.asList("Term", "Term 005", "Term 004"), rows);
        assertTrue(table.getChildAt(1).findViewById(R.id.pk_table_item_large).isShown()); // term 5: the large ball won
        assertFalse(table.getChildAt(1).findViewById(R.id.pk_table_item_small).isShown());
        assertEquals(Arrays.asList("Term 5, drawn 2026-01-05 20:00:00", "Term 4, drawn 2026-01-04 20:00:00"),
                texts(detail, PKHistoryItem.class, R.id.announced_title));
        assertEquals(Arrays.asList("Winner: Alice", "Winner: Bob"), texts(detail, PKHistoryItem.class, R.id.nickname));
        Host.screenshot(detail, "pk-2-term");
    }

    @Test
    public void joiningNeedsALoginAFreeBallAndAPick() throws Exception {
        // logged out: "join" asks for a login
        Activity detail = detail(21);
        detail.findViewById(R.id.pk_view_btn).performClick();
        started(detail, LoginActivity.class);

        // Bob already holds a ball of this term, so he can't join again
        assertTrue(login("13800000002", "secret2").isSuccess());
        assertFalse(detail(21).findViewById(R.id.pk_view_btn).isEnabled());
        UserManager.logout(app);

        // Alice must pick a ball first; the free small one then goes to the buy screen with the term's id
        assertTrue(login("13800000001", "secret1").isSuccess());
        Activity mine = detail(21);
        mine.findViewById(R.id.pk_view_btn).performClick();
        assertEquals("Pick a ball first", ShadowToast.getTextOfLatestToast());
        mine.findViewById(R.id.pk_view_ongoing_small_ball).performClick();
        assertEquals("Small ball picked: 50 coins", ((TextView) mine.findViewById(R.id.pk_view_ongoing_tip)).getText().toString());
        mine.findViewById(R.id.pk_view_btn).performClick();
        Intent buying = started(mine, BuyActivity.class);
        BuyData buy = buying.getParcelableExtra("KEY_BUY_DATA");
        assertEquals("21006", buy.title);
        assertEquals(0, buy.result);
        assertEquals(50, buy.amount); // the price of one ball
        assertTrue(mine.isFinishing());

        // paying takes the ball at what the screen says, less her coupon of 5 off, which is used; with
        // both balls taken the term is drawn and the next one opens
        Activity pay = Robolectric.buildActivity(BuyActivity.class, buying).setup().get();
        Host.idle(500);
        assertTrue(Detail.texts(pay).toString(), Detail.texts(pay).containsAll(Arrays.asList("5 coins off", "-5", "￥45")));
        pay.findViewById(R.id.btn_buy).performClick();
        started(pay, BuyResultActivity.class);
        assertEquals(455, server.store.userById("10001").json.getInt("balance"));
        assertEquals(2, server.store.find("coupons", "id", 31).getInt("status"));
        JSONObject drawn = server.store.where("pk_results", "gid", 21).get(2);
        assertEquals(6, drawn.getInt("term"));
        assertEquals("10002", drawn.getString("uid")); // (6 + 10001 + 10002) % 2: the large ball
        assertEquals(7, server.store.find("pk", "gid", 21).getInt("term"));
    }

    @Test
    public void theWinHistoryListsPastTermsAndOpensOneOfThem() throws Exception {
        Lottery last = new Lottery();
        last.term = 2;
        last.index = 2;
        Intent intent = new Intent(app, PkWinHistoryActivity.class).putExtra("group_id", 22).putExtra("pk_type", 3)
                .putExtra("unit", 30).putExtra("trend_list", new ArrayList<Lottery>(Arrays.asList(last)));
        Activity history = Robolectric.buildActivity(PkWinHistoryActivity.class, intent).setup().get();
        assertTrue(Host.waitUntil(() -> texts(history, PKHistoryItem.class, R.id.announced_title).size() == 2));
        assertEquals(Arrays.asList("Term 2, drawn 2026-01-03 20:00:00", "Term 1, drawn 2026-01-02 20:00:00"),
                texts(history, PKHistoryItem.class, R.id.announced_title));
        assertEquals(Arrays.asList("Lucky number: 10000063", "Lucky number: 10000032"), texts(history, PKHistoryItem.class, R.id.left));
        Host.screenshot(history, "pk-3-winners");

        // a row opens its drawn term: the large ball won with the lucky number
        find(history.getWindow().getDecorView(), PKHistoryItem.class).get(0).performClick();
        Activity term = follow(history, PkGoodsDetailActivity.class);
        assertTrue(Host.waitUntil(() -> ((TextView) term.findViewById(R.id.pk_detail_status)).getText().toString().equals("Drawn")));
        assertEquals("10000063", ((TextView) term.findViewById(R.id.pk_view_publish_luckynum)).getText().toString());

        // without a group the screen closes
        assertTrue(Robolectric.buildActivity(PkWinHistoryActivity.class).setup().get().isFinishing());
    }

    /** A term whose first load fails shows the failure and its reload, which loads the term once the server answers. */
    @Test
    public void aFailedFirstLoadOffersAReload() throws Exception {
        server.stop(); // no server to answer
        Intent intent = new Intent(app, PkGoodsDetailActivity.class).putExtra("key_gid", 21);
        Activity detail = Robolectric.buildActivity(PkGoodsDetailActivity.class, intent).setup().get();
        View reload = detail.findViewById(R.id.emptyView).findViewById(R.id.exception_button);
        assertTrue(Host.waitUntil(reload::isShown));
        server = Host.startBackend(true);
        reload.performClick();
        assertTrue(Host.waitUntil(() -> ((TextView) detail.findViewById(R.id.pk_detail_name)).getText().toString().equals("On now 第6期: Phone card 100")));
    }

    /** The list opened again shows the tab it was left on, and that tab is the highlighted one. */
    @Test
    public void theListOpenedAgainHighlightsTheTabItShows() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CommandUtil.executeCommand(host, "39");
        Activity list = follow(host, PkListActivity.class);
        list.findViewById(R.id.tab_right).performClick();
        assertTrue(Host.waitUntil(() -> texts(list, PkItemView.class, R.id.goods_name).equals(Arrays.asList("Rice 10 kg"))));
        list.finish();

        CommandUtil.executeCommand(host, "39");
        Activity again = follow(host, PkListActivity.class);
        assertTrue(Host.waitUntil(() -> texts(again, PkItemView.class, R.id.goods_name).equals(Arrays.asList("Rice 10 kg"))));
        // highlighted: the left tab, the right tab
        assertEquals(Arrays.asList(false, true), Arrays.asList(again.findViewById(R.id.tab_left).isSelected(), again.findViewById(R.id.tab_right).isSelected()));
        again.findViewById(R.id.tab_left).performClick(); // the tab is kept for the run's later lists
        assertTrue(Host.waitUntil(() -> texts(again, PkItemView.class, R.id.goods_name).equals(Arrays.asList("Phone card 100", "Power bank"))));
    }
}
