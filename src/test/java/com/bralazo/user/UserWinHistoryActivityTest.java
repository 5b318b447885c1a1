package com.bralazo.user;

import static com.bralazo.Screens.started;
import static com.bralazo.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.api.model.UserManager2;
import com.bralazo.Host;
import com.api.net.ConfigManager;
import com.bralazo.Main.MainTabs;
import com.bralazo.Order.OrderAwardActivity;
import com.bralazo.Order.OrderStatusActivity;
import com.bralazo.browser.BrowserActivity;
import com.bralazo.message.CommandUtil;
import com.bralazo.util.AppPreferences;
import com.bralazo.theme.ThemeManager;
import com.bralazo.user.address.ReceiverInfoShowActivity;
import com.bralazo.view.WinHistoryItemView;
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
import org.robolectric.shadows.ShadowDialog;

/** My wins, opened from the "my" menu's row (command 307), and taking a prize from there. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserWinHistoryActivityTest {
    private BackendServer server;

    @Before
    public void startBackend() throws Exception {
        server = Host.startBackend(true);
        ThemeManager.getInstance().init(RuntimeEnvironment.getApplication()); // as LoadingActivity does
        assertTrue(MainTabs.login("13800000001", "secret1").isSuccess());
    }

    @After
    public void stopBackend() {
        UserManager2.logout(RuntimeEnvironment.getApplication());
        server.stop();
    }

    /** Opens the wins list as the menu row does and waits for its one row (Alice won term 1009). */
    private static WinHistoryItemView openWins() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        CommandUtil.executeCommand(screen, "307#");
        Activity page = Robolectric.buildActivity(UserWinHistoryActivity.class, started(UserWinHistoryActivity.class)).setup().get();
        assertTrue(Host.waitUntil(() -> MainTabs.find(page.findViewById(R.id.content_list), WinHistoryItemView.class).size() == 1));
        return MainTabs.find(page.findViewById(R.id.content_list), WinHistoryItemView.class).get(0);
    }

    @Test
    public void claimAWinAsCoins() throws Exception {
        WinHistoryItemView row = openWins();
        assertTrue(((TextView) row.findViewById(R.id.title)).getText().toString().contains("Phone X 64G"));
        assertEquals("You won this prize", ((TextView) row.findViewById(R.id.status)).getText().toString());
        Host.screenshot((Activity) row.getContext(), "win-history");

        // the claim button opens the prize's ways: ship it, coins, credit, or recycling
        row.findViewById(R.id.to_do_container).performClick();
        Activity award = Robolectric.buildActivity(OrderAwardActivity.class, started(OrderAwardActivity.class)).setup().get();
        assertTrue(Host.waitUntil(() -> text(award, R.id.radio_item_4).equals("商品回收(回收价: 4000元)")));
        assertEquals("领取奖品", text(award, R.id.radio_item_1));
        assertTrue(text(award, R.id.radio_item_2).startsWith("兑换5000个欢乐币"));
        assertTrue(text(award, R.id.radio_item_3).startsWith("兑换4500个元宝"));
        Host.screenshot(award, "order-award");

        award.findViewById(R.id.radio_item_2).performClick();
        award.findViewById(R.id.btn_ok).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) confirm.findViewById(R.id.coin_num_view)).getText().toString().contains("5000"));
        confirm.findViewById(R.id.btn_ok).performClick();

        // the coins are paid out and the order's page says so
        Activity status = Robolectric.buildActivity(OrderStatusActivity.class, started(OrderStatusActivity.class)).setup().get();
        assertTrue(Host.waitUntil(() -> text(status, R.id.top_title_des).equals("兑换成功")));
        assertEquals("5000", text(status, R.id.price_text_2));
        Host.screenshot(status, "order-status");
        JSONObject order = server.store.find("orders", "aid", "1009");
        assertEquals(5, order.getInt("status"));
        assertEquals(3, order.getInt("shipping_type"));
        assertEquals(5500, server.store.userById("10001").json.getLong("balance"));
    }

    @Test
    public void followAShippedPrizeAndConfirmIt() throws Exception {
        // the prize was sent to Alice's address, and the operator has shipped it
        JSONObject receiver = server.store.find("receipts", "id", 3001);
        server.store.table("orders").put(new JSONObject().put("id", 7001).put("play", 0).put("aid", "1009").put("gid", 1).put("uid", "10001")
                .put("status", 4).put("shipping_type", 0).put("receipt_info", new JSONObject(receiver.toString()))
                .put("shipping", new JSONObject().put("express", "SF").put("express_num", "SF1234")));
        WinHistoryItemView row = openWins();
        assertEquals("Shipped", ((TextView) row.findViewById(R.id.status)).getText().toString());

        row.findViewById(R.id.show_detail_container).performClick();
        Activity show = Robolectric.buildActivity(ReceiverInfoShowActivity.class, started(ReceiverInfoShowActivity.class)).setup().get();
        assertTrue(Host.waitUntil(() -> text(show, R.id.express_num).equals("Tracking number: SF1234")));
        assertEquals("Shipped", text(show, R.id.status_title));
        assertEquals("Receiver: Alice Wang", text(show, R.id.receiver_name));
        assertEquals("Address: Guangdong Shenzhen Nanshan 1 Keji Road", text(show, R.id.receiver_address));
        Host.screenshot(show, "receiver-info-show");
        show.findViewById(R.id.shipping_container).performClick();
        assertTrue(started(BrowserActivity.class).getStringExtra(BrowserActivity.KEY_URL).endsWith("/user/my_logistice?type=SF&postid=SF1234"));

        // confirming receipt on the row closes the order
        row.findViewById(R.id.to_do_container).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
        assertTrue(Host.waitUntil(() -> ((TextView) row.findViewById(R.id.status)).getText().toString().equals("收货成功")));
        assertEquals(5, server.store.find("orders", "id", 7001).getInt("status"));
    }

    @Test
    public void withOnlyGuessingOnItsTabListsTheGuessesWon() throws Exception {
        // Alice's guess of 2000 is the lowest unique one of round 600; the server turns guessing on
        server.store.table("bidding_prices").put(new JSONObject().put("bid", 600).put("uid", "10001").put("price", 2000));
        server.store.config.getJSONObject("home_view").put("bidding_goods", 1);
        ConfigManager.getInstance().fetchHomeTabs(RuntimeEnvironment.getApplication(), null);
        assertTrue(Host.waitUntil(() -> AppPreferences.isHomePageBiddingGoods(RuntimeEnvironment.getApplication())));

        Activity page = (Activity) openWins().getContext();
        for (TextView tab : MainTabs.find(page.findViewById(R.id.tab), TextView.class)) {
            if (tab.getText().toString().equals("Guess the price")) {
                ((android.view.View) tab.getParent()).performClick();
            }
        }
        assertTrue(Host.waitUntil(() -> MainTabs.find(page.findViewById(R.id.content_list), com.bralazo.Bidding.history.WinHistoryItemView.class).size() == 1));
        com.bralazo.Bidding.history.WinHistoryItemView row = MainTabs.find(page.findViewById(R.id.content_list), com.bralazo.Bidding.history.WinHistoryItemView.class).get(0);
        assertEquals("Tablet 10 inch", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("支付领取", ((TextView) row.findViewById(R.id.to_do)).getText().toString());
    }
}
