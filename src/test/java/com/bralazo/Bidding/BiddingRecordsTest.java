package com.bralazo.Bidding;

import static com.bralazo.Auction.AuctionRecordsTest.list;
import static com.bralazo.Auction.AuctionRecordsTest.openList;
import static com.bralazo.Auction.AuctionRecordsTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.api.model.UserManager;
import com.bralazo.Main.MainTabs;
import com.bralazo.Auction.AuctionViewHolderTest;
import com.bralazo.Bidding.Detail.BiddingDetailActivity;
import com.bralazo.Bidding.Detail.Records.MyBiddingRecordsActivity;
import com.bralazo.Bidding.MyHistory.MyBiddingHistoryActivity;
import com.bralazo.Bidding.Recent.RecentBiddingActivity;
import com.bralazo.Host;
import com.bralazo.Screens;
import com.bralazo.theme.ThemeManager;
import com.bralazo.view.TabSelectView;
import com.millionaire.happybuy.R;
import com.pulltorefresh.PullToRefreshListView;

import backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/** The lists around the guess-the-price rounds: past reveals, my rounds and my prices. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BiddingRecordsTest {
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

    @Test
    public void recentRevealsOfTheGoodsShowTheUniqueLowestWinner() throws Exception {
        Activity detail = BiddingDetailActivityTest.open(2, 601);
        detail.findViewById(R.id.last_detail).performClick();
        Activity recent = openList(Screens.started(detail, RecentBiddingActivity.class));
        assertEquals(List.of("猜赢者: Bob 猜赢价格: ￥2500 本期参与: 1个"),
                rows(recent, R.id.winner_name, R.id.winner_price, R.id.winner_cost));
        list(recent).getChildAt(list(recent).getHeaderViewsCount()).performClick();
        assertEquals(600, Screens.started(recent, BiddingDetailActivity.class).getIntExtra("BiddingDetailActivity_KEY_EXTRA_ID", 0));
    }

    @Test
    public void myRoundsFromTheTabSplitOngoingFromRevealedAndListMyPrices() throws Exception {
        MainTabs.login("13800000002", "secret2");
        Activity home = AuctionViewHolderTest.openTab(server, "bidding", "Guess");
        ((View) home.findViewById(R.id.tab).getParent()).findViewById(R.id.titlebar).findViewById(R.id.back).performClick();
        Activity history = openList(Screens.started(home, MyBiddingHistoryActivity.class));
        assertEquals(List.of("第15期: Tablet 10 inch 本期参与: 1个", "第14期: Tablet 10 inch 本期参与: 1个"),
                rows(history, R.id.main_title, R.id.records_count_text));

        ((TabSelectView) history.findViewById(R.id.tab)).select(2);
        Host.waitUntil(() -> rows(history, R.id.main_title).size() == 1);
        assertEquals(List.of("第14期: Tablet 10 inch 猜赢者: Bob 猜赢价格: ￥2500"),
                rows(history, R.id.main_title, R.id.winner_name, R.id.winner_price));
        System.out.println("screenshot " + Host.screenshot(history, "bidding-my-history"));

        list(history).getChildAt(list(history).getHeaderViewsCount()).findViewById(R.id.btn_check_records).performClick();
        Activity mine = openList(Screens.started(history, MyBiddingRecordsActivity.class));
        assertEquals("我的喊价记录 (1个)", Screens.text(mine, R.id.num_title_text));
        View price = ((android.view.ViewGroup) mine.findViewById(R.id.item_1_1)).getChildAt(0);
        assertEquals("￥2500", String.valueOf(((android.widget.TextView) price.findViewById(R.id.num)).getText()));
        assertEquals(true, price.findViewById(R.id.win_frame) != null);

        // a pull up past the last page finds no more prices, and the pull ends
        PullToRefreshListView pull = mine.findViewById(R.id.list_view);
        long t = SystemClock.uptimeMillis();
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 10, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 10, 0));
        View footer = pull.getChildAt(2); // the "Loading..." strip under the list
        assertTrue(footer.isShown());
        assertTrue(Host.waitUntil(() -> !footer.isShown()));
    }
}
