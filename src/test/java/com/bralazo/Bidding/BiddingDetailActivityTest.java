package com.bralazo.Bidding;

import static com.bralazo.Auction.Players.balance;
import static com.bralazo.Screens.started;
import static com.bralazo.Screens.text;
import static com.bralazo.Screens.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.api.model.UserManager;
import com.bralazo.Main.MainTabs;
import com.bralazo.Auction.AuctionViewHolderTest;
import com.bralazo.Auction.Players;
import com.bralazo.Bidding.Detail.BiddingDetailActivity;
import com.bralazo.Host;
import com.bralazo.theme.ThemeManager;
import com.bralazo.view.TabSelectView;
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
import org.robolectric.shadows.ShadowToast;

/** A guess-the-price round: a price guessed from the bidding tab; the unique lowest price wins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BiddingDetailActivityTest {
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

    /** Opens the detail screen with the extras a row of the bidding lists passes. */
    static Activity open(int gid, int id) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BiddingDetailActivity.class)
                .putExtra("BiddingDetailActivity_KEY_EXTRA_GID", gid).putExtra("BiddingDetailActivity_KEY_EXTRA_ID", id);
        Activity detail = Robolectric.buildActivity(BiddingDetailActivity.class, intent).setup().get();
        assertTrue(Host.waitUntil(() -> text(detail, R.id.title_text).contains("期: ")));
        return detail;
    }

    /** Taps "guess a price" and shows the dialog's tab (0 one price, 1 a range). */
    private static Dialog dialog(Activity detail, int tab) {
        detail.findViewById(R.id.btn_bidding_now).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TabSelectView) dialog.findViewById(R.id.tab)).select(tab);
        return dialog;
    }

    /** Guesses the range of prices from .. to (as typed) in the dialog. */
    private static void guessRange(Activity detail, String from, String to) {
        Dialog dialog = dialog(detail, 1);
        ((EditText) dialog.findViewById(R.id.amount_num_1)).setText(from);
        ((EditText) dialog.findViewById(R.id.amount_num_2)).setText(to);
        dialog.findViewById(R.id.submit).performClick();
    }

    /** Lets the round's 30 s refresh come (it refreshes while the user holds a price). */
    private static void waitForRefresh() {
        Host.idle(31000);
    }

    @Test
    public void aGuessFromTheTabLeadsWhileUniqueAndTheUniqueLowestWins() throws Exception {
        MainTabs.login("13800000001", "secret1");
        Activity home = AuctionViewHolderTest.openTab(server, "bidding", "Guess");
        View root = (View) home.findViewById(R.id.tab).getParent();
        ListView list = ((PullToRefreshListView) root.findViewById(R.id.list_view)).getRefreshableView();
        assertTrue(Host.waitUntil(() -> list.getChildCount() > list.getHeaderViewsCount()));
        list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.main_action_button).performClick();
        Activity detail = Robolectric.buildActivity(BiddingDetailActivity.class, started(home, BiddingDetailActivity.class)).setup().get();
        assertTrue(Host.waitUntil(() -> text(detail, R.id.title_text).endsWith("第15期: Tablet 10 inch")));
        assertEquals("￥2600", text(detail, R.id.text_price_2));
        assertEquals("我的喊价记录 (1个)", text(detail, R.id.my_bidding_records_text));

        Dialog dialog = dialog(detail, 0);
        dialog.findViewById(R.id.button_4).performClick(); // the preset 100
        dialog.findViewById(R.id.submit).performClick();
        assertTrue(Host.waitUntil(() -> toast("成功喊价1次")));
        assertTrue(Host.waitUntil(() -> text(detail, R.id.top_floating_toast).equals("您的喊价￥100为当前唯一最低价")));
        assertEquals("我的喊价记录 (2个)", text(detail, R.id.my_bidding_records_text));
        View first = ((android.view.ViewGroup) detail.findViewById(R.id.item_1_1)).getChildAt(0);
        assertEquals("￥100", String.valueOf(((android.widget.TextView) first.findViewById(R.id.num)).getText()));
        assertTrue(first.findViewById(R.id.win_frame) != null);
        assertEquals(499, balance(server, "13800000001"));
        System.out.println("screenshot " + Host.screenshot(detail, "bidding-detail-lead"));

        // the round ends: the unique lowest price wins
        synchronized (server.store) {
            JSONObject b = server.store.find("biddings", "id", 601);
            b.put("start_at", b.getLong("start_at") - b.getLong("length_ms"));
        }
        waitForRefresh();
        assertTrue(Host.waitUntil(() -> text(detail, R.id.text_user).equals("猜赢者: Alice")));
        assertEquals("猜赢价:", text(detail, R.id.text_price_1));
        assertEquals("￥100", text(detail, R.id.text_price_2));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.layout_go_newest).getVisibility());
        System.out.println("screenshot " + Host.screenshot(detail, "bidding-detail-won"));
    }

    @Test
    public void aRangeNeedsBothEndsSkipsMyRepeatsAndALostLeadIsTold() throws Exception {
        MainTabs.login("13800000001", "secret1");
        Activity detail = open(2, 601);
        guessRange(detail, "", "5");
        assertEquals("请输入一个大于零的起始价格", ShadowToast.getTextOfLatestToast());
        assertEquals(2, server.store.where("bidding_prices", "bid", 601).size());

        guessRange(detail, "3", "1"); // the ends are swapped: 1, 2 and 3
        assertTrue(Host.waitUntil(() -> toast("成功喊价3次")));
        assertTrue(Host.waitUntil(() -> text(detail, R.id.top_floating_toast).equals("您的喊价￥1为当前唯一最低价")));
        guessRange(detail, "2", "4"); // only 4 is new
        assertTrue(Host.waitUntil(() -> toast("成功喊价1次")));
        assertEquals(496, balance(server, "13800000001"));
        assertTrue(Host.waitUntil(() -> text(detail, R.id.my_bidding_records_text).equals("我的喊价记录 (5个)")));

        // Bob guesses the same low prices on his phone: none of Alice's is unique any more
        assertEquals(4, Players.post(server, "13800000002", "/api/v1/bidding/pay/601", "{\"num_range\":[1,4]}").getInt("num_count"));
        assertEquals("Not enough coins",
                Players.post(server, "13800000002", "/api/v1/bidding/pay/601", "{\"num_range\":[10,40]}").getString("msg"));
        assertEquals(16, balance(server, "13800000002"));
        waitForRefresh();
        assertTrue(Host.waitUntil(() -> text(detail, R.id.top_floating_toast).equals("您的喊价￥1不再是当前唯一最低价, 继续努力吧!")));
    }
}
