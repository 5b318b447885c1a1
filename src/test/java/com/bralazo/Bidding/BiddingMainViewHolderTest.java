package com.bralazo.Bidding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bralazo.Auction.AuctionViewHolderTest;
import com.bralazo.Host;
import com.bralazo.view.TabSelectView;
import com.millionaire.happybuy.R;
import com.pulltorefresh.PullToRefreshListView;

import backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/** The bidding tab: opened from the home screen's tab bar, its two lists come from the backend. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BiddingMainViewHolderTest {
    private BackendServer server;

    @Before
    public void startBackend() throws Exception {
        server = Host.startBackend(true);
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    /** Each row's title and what it says about the user's entries. */
    private static List<String> rows(View root) {
        ListView list = ((PullToRefreshListView) root.findViewById(R.id.list_view)).getRefreshableView();
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.findViewById(R.id.main_title) != null) {
                out.add(((TextView) row.findViewById(R.id.main_title)).getText() + " "
                        + ((TextView) row.findViewById(R.id.main_price_view)).getText());
            }
        }
        return out;
    }

    @Test
    public void showsOngoingThenNextRoundsButNotRevealedOnes() throws Exception {
        Activity home = AuctionViewHolderTest.openTab(server, "bidding", "Guess");
        TabSelectView tabs = home.findViewById(R.id.tab);
        View root = (View) tabs.getParent();
        assertTrue(Host.waitUntil(() -> rows(root).size() == 1));
        Host.idle(1500);
        System.out.println("screenshot " + Host.screenshot(home, "bidding-ongoing"));
        // round 601 is running; round 600 of the same goods has ended and is not listed
        assertEquals("[第15期: Tablet 10 inch ￥2600]", rows(root).toString());

        tabs.select(1);
        assertTrue(Host.waitUntil(() -> rows(root).toString().contains("Gold bar")));
        assertEquals("[第9期: Gold bar 5g ￥1800]", rows(root).toString());
    }
}
