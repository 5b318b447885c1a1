package com.bralazo.Bidding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bralazo.Auction.AuctionViewHolderTest;
import com.bralazo.Screens;
import com.bralazo.Bidding.Alert.BiddingAlertManager;
import com.bralazo.Bidding.Detail.BiddingDetailActivity;
import com.bralazo.Host;
import com.bralazo.view.TabSelectView;
import com.millionaire.happybuy.R;
import com.pulltorefresh.PullToRefreshListView;

import backend.BackendServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The reminder the home screen's alert manager shows shortly before a followed round starts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BiddingAlertTest {
    private BackendServer server;

    @Before
    public void startBackend() throws Exception {
        server = Host.startBackend(true);
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    @Test
    public void aRemindedRoundPopsUpBeforeItStartsAndOpensFromThere() throws Exception {
        Activity home = AuctionViewHolderTest.openTab(server, "bidding", "Guess");
        View root = (View) home.findViewById(R.id.tab).getParent();
        synchronized (server.store) { // the next round, Gold bar's, starts in 15 s
            JSONObject round = server.store.find("biddings", "id", 602);
            round.put("start_at", System.currentTimeMillis() + 15000);
        }
        ((TabSelectView) home.findViewById(R.id.tab)).select(1);
        ListView list = ((PullToRefreshListView) root.findViewById(R.id.list_view)).getRefreshableView();
        assertTrue(Host.waitUntil(() -> list.getChildCount() > list.getHeaderViewsCount() && String.valueOf(((TextView)
                list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.main_title)).getText()).contains("Gold bar")));
        TextView remind = list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.main_action_button);
        assertEquals("提醒我", remind.getText().toString());
        remind.performClick();
        assertEquals("取消提醒", remind.getText().toString());
        assertTrue(BiddingAlertManager.getInstance().hasAlert(home, 2, 3, 9));

        // within 12 s of the start the manager MainActivity started shows the round
        assertTrue(Host.waitUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_view) != null));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Gold bar 5g", ((TextView) dialog.findViewById(R.id.title_view)).getText().toString());
        assertEquals("距开始:", ((TextView) dialog.findViewById(R.id.time_title)).getText().toString());
        assertEquals("￥1800", ((TextView) dialog.findViewById(R.id.price_text)).getText().toString());
        dialog.findViewById(R.id.btn_open).performClick();
        Intent intent = Screens.started(home, BiddingDetailActivity.class);
        assertEquals(602, intent.getIntExtra("BiddingDetailActivity_KEY_EXTRA_ID", 0));
        assertEquals(false, BiddingAlertManager.getInstance().hasAlert(home, 2, 3, 9));
    }
}
