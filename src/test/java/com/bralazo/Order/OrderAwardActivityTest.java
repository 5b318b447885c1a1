package com.bralazo.Order;

import static com.bralazo.Screens.started;
import static com.bralazo.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.api.model.UserManager;
import com.api.net.ConfigManager;
import com.bralazo.Auction.history.AuctionWinHistoryItemView;
import com.bralazo.Bidding.history.WinHistoryItemView;
import com.bralazo.Host;
import com.bralazo.Main.MainTabs;
import com.bralazo.Order.Recycle.RecycleActivity;
import com.bralazo.message.CommandUtil;
import com.bralazo.theme.ThemeManager;
import com.bralazo.user.UserWinHistoryActivity;
import com.bralazo.util.AppPreferences;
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

/** Auction and guess-the-price wins: listed in their tabs of my wins, paid for, then taken. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrderAwardActivityTest {
    private BackendServer server;

    @Before
    public void startBackend() throws Exception {
        server = Host.startBackend(true);
        ThemeManager.getInstance().init(RuntimeEnvironment.getApplication()); // as LoadingActivity does
        // the server's home config turns auctions and guessing on, as a later start reads it
        Context app = RuntimeEnvironment.getApplication();
        server.store.config.getJSONObject("home_view").put("auction_goods", 1).put("bidding_goods", 1);
        ConfigManager.getInstance().fetchHomeTabs(app, null);
        assertTrue(Host.waitUntil(() -> AppPreferences.isHomePageAuctionGoods(app) && AppPreferences.isHomePageBiddingGoods(app)));
        assertTrue(MainTabs.login("13800000002", "secret2").isSuccess());
    }

    @After
    public void stopBackend() {
        UserManager.logout(RuntimeEnvironment.getApplication());
        server.stop();
    }

    private static void tapTab(Activity page, String title) {
        for (TextView v : MainTabs.find(page.findViewById(R.id.tab), TextView.class)) {
            if (v.getText().toString().equals(title)) {
                ((View) v.getParent()).performClick();
            }
        }
    }

    /** Bob's wins, opened as the "my" menu's row does (command 307), on the guessing tab with its one row. */
    private static Activity guessingWins() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        CommandUtil.executeCommand(screen, "307#");
        Activity wins = Robolectric.buildActivity(UserWinHistoryActivity.class, started(UserWinHistoryActivity.class)).setup().get();
        tapTab(wins, "Guess the price");
        assertTrue(Host.waitUntil(() -> MainTabs.find(wins.findViewById(R.id.content_list), WinHistoryItemView.class).size() == 1));
        return wins;
    }

    @Test
    public void anAuctionWinIsPaidThenTaken() throws Exception {
        // Bob won auction 500 (one bid: 1.5 coins) and guessing round 600 (2500)
        Activity wins = guessingWins();
        assertEquals("请尽快支付获拍的商品", text(MainTabs.find(wins.findViewById(R.id.content_list), WinHistoryItemView.class).get(0), R.id.status));
        tapTab(wins, "Auctions");
        assertTrue(Host.waitUntil(() -> MainTabs.find(wins.findViewById(R.id.content_list), AuctionWinHistoryItemView.class).size() == 1));
        AuctionWinHistoryItemView row = MainTabs.find(wins.findViewById(R.id.content_list), AuctionWinHistoryItemView.class).get(0);
        assertEquals("请尽快支付获拍的商品", text(row, R.id.status));
        Host.screenshot(wins, "auction-wins");

        // paying with too few coins leaves it unpaid
        server.store.userById("10002").json.put("balance", 0);
        row.findViewById(R.id.to_do).performClick();
        Activity award = Robolectric.buildActivity(OrderAwardActivity.class, started(OrderAwardActivity.class)).setup().get();
        assertTrue(Host.waitUntil(() -> award.findViewById(R.id.award_order_pay_view).isShown()));
        assertEquals("￥1.0", text(award.getWindow().getDecorView(), R.id.pay_amount_view));
        award.findViewById(R.id.btn_ok).performClick();
        Host.idle(1000);
        JSONObject order = server.store.find("orders", "aid", "500");
        assertEquals(1, order.getInt("status"));

        // with coins it is paid, and the prize's ways show; recycling it opens the recycle form
        server.store.userById("10002").json.put("balance", 20);
        award.findViewById(R.id.btn_ok).performClick();
        assertTrue(Host.waitUntil(() -> text(award.getWindow().getDecorView(), R.id.radio_item_4).equals("商品回收(回收价: 240元)")));
        assertEquals(2, order.getInt("status"));
        assertEquals(19, server.store.userById("10002").json.getLong("balance"));
        award.findViewById(R.id.radio_item_4).performClick();
        award.findViewById(R.id.btn_ok).performClick();
        Activity recycle = Robolectric.buildActivity(RecycleActivity.class, started(RecycleActivity.class)).setup().get();
        assertEquals("获拍价格: 1.5", text(recycle.getWindow().getDecorView(), R.id.lucky_number));
        assertEquals("您还没有添加收款人信息", text(recycle.getWindow().getDecorView(), R.id.confirm_tips));
    }

    @Test
    public void aGuessingWinIsPaidAtTheAmountTheScreenShows() throws Exception {
        // Bob's 2003, the unique lowest guess, won round 600 of the 2600 tablet (2600 * (2003 / 2600.0) is 2002.99...)
        server.store.find("bidding_prices", "bid", 600).put("price", 2003);
        Activity wins = guessingWins();
        MainTabs.find(wins.findViewById(R.id.content_list), WinHistoryItemView.class).get(0).findViewById(R.id.to_do).performClick();
        Activity award = Robolectric.buildActivity(OrderAwardActivity.class, started(OrderAwardActivity.class)).setup().get();
        assertTrue(Host.waitUntil(() -> award.findViewById(R.id.award_order_pay_view).isShown()));
        assertEquals("购买价格: ￥2003", text(award.getWindow().getDecorView(), R.id.buy_price));
        assertEquals("￥2003", text(award.getWindow().getDecorView(), R.id.pay_amount_view));

        server.store.userById("10002").json.put("balance", 3000);
        award.findViewById(R.id.btn_ok).performClick();
        assertTrue(Host.waitUntil(() -> server.store.find("orders", "aid", "600").getInt("status") == 2));
        assertEquals(997, server.store.userById("10002").json.getLong("balance"));
    }
}
