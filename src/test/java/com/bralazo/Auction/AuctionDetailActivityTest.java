package com.bralazo.Auction;

import static com.bralazo.Auction.Players.balance;
import static com.bralazo.Screens.started;
import static com.bralazo.Screens.text;
import static com.bralazo.Screens.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.api.model.UserManager;
import com.bralazo.Main.MainTabs;
import com.bralazo.Auction.Detail.AuctionAmountDialog;
import com.bralazo.Auction.Detail.AuctionDetailActivity;
import com.bralazo.Host;
import com.bralazo.theme.ThemeManager;
import com.bralazo.user.LoginActivity;
import com.millionaire.happybuy.R;
import com.pulltorefresh.PullToRefreshListView;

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

import java.util.List;

/** An auction term: watched from the auction tab, bid on now or automatically; the last bid wins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AuctionDetailActivityTest {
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

    /** Opens the detail screen with the extras a row of the auction lists passes. */
    static Activity open(int gid, int id) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AuctionDetailActivity.class)
                .putExtra("AuctionDetailActivity_KEY_EXTRA_GID", gid).putExtra("AuctionDetailActivity_KEY_EXTRA_ID", id);
        Activity detail = Robolectric.buildActivity(AuctionDetailActivity.class, intent).setup().get();
        assertTrue(Host.waitUntil(() -> text(detail, R.id.title_text).contains("期: ")));
        return detail;
    }

    private List<JSONObject> bids(int id) {
        return server.store.where("auction_bids", "aid", id);
    }

    @Test
    public void aBidFromTheTabLeadsAndTheHighestBidAtTheEndWins() throws Exception {
        MainTabs.login("13800000001", "secret1");
        Activity home = AuctionViewHolderTest.openTab(server, "auction", "Auction");
        View root = (View) home.findViewById(R.id.tab).getParent();
        assertTrue(Host.waitUntil(() -> AuctionViewHolderTest.titles(root).size() == 2));
        ListView list = ((PullToRefreshListView) root.findViewById(R.id.list_view)).getRefreshableView();
        list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.main_action_button).performClick();
        Intent intent = started(home, AuctionDetailActivity.class);
        Activity detail = Robolectric.buildActivity(AuctionDetailActivity.class, intent).setup().get();
        assertTrue(Host.waitUntil(() -> text(detail, R.id.title_text).endsWith("第8期: Headphones")));
        assertEquals("当前抬价人: Bob", text(detail, R.id.text_user));
        assertEquals("￥2.5", text(detail, R.id.text_price_2));
        assertEquals("1次花1欢乐币,抬价0.5元", text(detail, R.id.auction_cost_text_view));

        detail.findViewById(R.id.btn_auction_now).performClick();
        assertTrue(Host.waitUntil(() -> toast("出价成功")));
        assertTrue(Host.waitUntil(() -> text(detail, R.id.text_user).equals("当前抬价人: Alice")));
        assertEquals("￥3.0", text(detail, R.id.text_price_2));
        assertEquals("10001", bids(501).get(3).optString("uid"));
        assertEquals(499, balance(server, "13800000001"));
        System.out.println("screenshot " + Host.screenshot(detail, "auction-detail-bid"));

        // the time runs out: the last, highest bid wins
        synchronized (server.store) {
            JSONObject a = server.store.find("auctions", "id", 501);
            a.put("start_at", a.getLong("start_at") - a.getLong("length_ms"));
        }
        assertTrue(Host.waitUntil(() -> text(detail, R.id.text_user).equals("获拍人: Alice")));
        assertEquals("获拍价:", text(detail, R.id.text_price_1));
        assertEquals("￥3.0", text(detail, R.id.text_price_2));
        assertEquals(View.GONE, detail.findViewById(R.id.layout_auction).getVisibility());
        System.out.println("screenshot " + Host.screenshot(detail, "auction-detail-won"));
    }

    @Test
    public void theLeaderCantOutbidHimselfAndAnAutoBidNeedsACountAndTheCoins() throws Exception {
        Activity detail = open(4, 501);
        detail.findViewById(R.id.btn_auction_now).performClick();
        assertNotNull(started(detail, LoginActivity.class));

        MainTabs.login("13800000002", "secret2"); // Bob leads term 8 and holds 20 coins
        detail.findViewById(R.id.btn_auction_now).performClick();
        assertTrue(Host.waitUntil(() -> toast("You are already the highest bidder")));
        assertEquals(3, bids(501).size());

        detail.findViewById(R.id.btn_auto_auction).performClick();
        AuctionAmountDialog dialog = (AuctionAmountDialog) ShadowDialog.getLatestDialog();
        EditText count = dialog.findViewById(R.id.edit);
        count.setText("");
        dialog.findViewById(R.id.submit).performClick();
        assertTrue(Host.waitUntil(() -> toast("Bid at least once")));
        for (String n : new String[]{"30", "5"}) {
            detail.findViewById(R.id.btn_auto_auction).performClick();
            count.setText(n);
            dialog.findViewById(R.id.submit).performClick();
        }
        assertTrue(Host.waitUntil(() -> toast("开始自动抬价")));
        assertEquals(1, server.store.table("auction_autos").length());
        assertEquals(3, bids(501).size());

        // Alice outbids him on her phone; his auto bid answers at once, and the screen counts down
        assertEquals(1, Players.post(server, "13800000001", "/api/v1/auction/pay/501", "{\"num\":1}").getInt("num_count"));
        assertEquals("10002", bids(501).get(4).optString("uid"));
        assertEquals(19, balance(server, "13800000002"));
        assertTrue(Host.waitUntil(() -> text(detail, R.id.auto_auction_num_text).equals("还剩余4次")));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.auto_auction_num_view).getVisibility());
        assertEquals("￥3.5", text(detail, R.id.text_price_2));
    }
}
