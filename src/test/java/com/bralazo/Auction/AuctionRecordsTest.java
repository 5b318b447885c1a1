package com.bralazo.Auction;

import static com.bralazo.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.api.model.UserManager;
import com.bralazo.Main.MainTabs;
import com.bralazo.Auction.Detail.AuctionDetailActivity;
import com.bralazo.Auction.Detail.Records.MyAuctionRecordsActivity;
import com.bralazo.Auction.Detail.Records.UserAuctionRecordsActivity;
import com.bralazo.Auction.MyHistory.MyAuctionHistoryActivity;
import com.bralazo.Auction.Recent.RecentAuctionActivity;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/** The lists around an auction term: its bids, my bids, the goods' past results and my auctions. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AuctionRecordsTest {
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

    /** Opens the screen the intent names and waits until its list shows rows. */
    public static Activity openList(Intent intent) throws Exception {
        Activity a = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent)
                .setup().get();
        assertTrue(Host.waitUntil(() -> list(a).getChildCount() > list(a).getHeaderViewsCount() + list(a).getFooterViewsCount()));
        return a;
    }

    public static ListView list(Activity a) {
        return ((PullToRefreshListView) a.findViewById(R.id.list_view)).getRefreshableView();
    }

    /** The texts of the views with the ids in each row of the list, joined by spaces. */
    public static List<String> rows(Activity a, int... ids) {
        List<String> out = new ArrayList<String>();
        ListView list = list(a);
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            if (list.getChildAt(i).findViewById(ids[0]) == null) {
                continue; // the list's header or footer
            }
            for (int id : ids) {
                TextView t = list.getChildAt(i).findViewById(id);
                row.append(row.length() == 0 ? "" : " ").append(t == null ? "" : t.getText());
            }
            out.add(row.toString());
        }
        return out;
    }

    @Test
    public void aTermsRecordsListAllItsBidsAndMine() throws Exception {
        MainTabs.login("13800000001", "secret1");
        Activity detail = AuctionDetailActivityTest.open(4, 501);
        // the records view is added when the bids load, which may come after the title
        assertTrue(Host.waitUntil(() -> detail.findViewById(R.id.record_item_3) != null && detail.findViewById(R.id.record_item_3).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, detail.findViewById(R.id.record_item_4).getVisibility());

        detail.findViewById(R.id.records_view_title).performClick();
        Activity users = openList(Screens.started(detail, UserAuctionRecordsActivity.class));
        assertEquals(List.of("Bob ￥2.50 领先", "Alice ￥2.00 出局", "Bob ￥1.50 出局"),
                rows(users, R.id.name, R.id.text_price, R.id.text_status));

        detail.findViewById(R.id.item_my_auction_recores_view).performClick();
        Activity mine = openList(Screens.started(detail, MyAuctionRecordsActivity.class));
        assertEquals(List.of("￥2.00"), rows(mine, R.id.text_price));
    }

    @Test
    public void recentResultsOfTheGoodsLeadToAnEndedTermAndOnToTheNewest() throws Exception {
        Activity detail = AuctionDetailActivityTest.open(4, 501);
        detail.findViewById(R.id.last_detail).performClick();
        Activity recent = openList(Screens.started(detail, RecentAuctionActivity.class));
        List<String> rows = rows(recent, R.id.text_title, R.id.winner_name, R.id.winner_price);
        assertEquals(1, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith("第7期: 获拍时间: 20"));
        assertTrue(rows.get(0), rows.get(0).endsWith("获拍者: Bob 获拍价格: ￥1.5"));

        list(recent).getChildAt(list(recent).getHeaderViewsCount()).performClick();
        Intent ended = Screens.started(recent, AuctionDetailActivity.class);
        assertEquals(500, ended.getIntExtra("AuctionDetailActivity_KEY_EXTRA_ID", 0));
        Activity past = Robolectric.buildActivity(AuctionDetailActivity.class, ended).setup().get();
        assertTrue(Host.waitUntil(() -> text(past, R.id.text_user).equals("获拍人: Bob")));
        assertEquals("第8期正在火热进行中...", text(past, R.id.layout_go_newest_term));
        past.findViewById(R.id.layout_go_newest).performClick();
        assertTrue(Host.waitUntil(() -> text(past, R.id.title_text).endsWith("第8期: Headphones")));
        assertEquals("当前抬价人: Bob", text(past, R.id.text_user));
    }

    @Test
    public void myAuctionsFromTheTabSplitOngoingFromEnded() throws Exception {
        MainTabs.login("13800000002", "secret2");
        Activity home = AuctionViewHolderTest.openTab(server, "auction", "Auction");
        ((View) home.findViewById(R.id.tab).getParent()).findViewById(R.id.titlebar).findViewById(R.id.back).performClick();
        Activity history = openList(Screens.started(home, MyAuctionHistoryActivity.class));
        assertEquals(List.of("第8期: Headphones 本期参与: 2次", "第7期: Headphones 本期参与: 1次"),
                rows(history, R.id.main_title, R.id.records_count_text));

        ((TabSelectView) history.findViewById(R.id.tab)).select(2);
        assertTrue(Host.waitUntil(() -> rows(history, R.id.main_title).equals(List.of("第7期: Headphones"))));
        assertEquals("获拍者: Bob 获拍价格: ￥1.5", rows(history, R.id.winner_name, R.id.winner_price).get(0));
        System.out.println("screenshot " + Host.screenshot(history, "auction-my-history"));

        list(history).getChildAt(list(history).getHeaderViewsCount()).findViewById(R.id.btn_check_records).performClick();
        Activity mine = openList(Screens.started(history, MyAuctionRecordsActivity.class));
        assertEquals(List.of("￥1.50"), rows(mine, R.id.text_price));
    }
}
