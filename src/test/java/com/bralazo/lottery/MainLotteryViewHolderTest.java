package com.bralazo.lottery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.api.model.UserManager;
import com.api.model.UserManager2;
import com.api.net.ApiService.ApiResult;
import com.bralazo.Auction.AuctionViewHolderTest;
import com.bralazo.Host;
import com.bralazo.user.LoginActivity;
import com.millionaire.happybuy.R;

import backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The round lottery tab: the user's balances, the round's countdown and the last results come from the backend. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainLotteryViewHolderTest {
    private BackendServer server;

    @Before
    public void startBackend() throws Exception {
        server = Host.startBackend(true);
        UserManager2.logout(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopBackend() {
        UserManager2.logout(RuntimeEnvironment.getApplication()); // leaves no session for later tests' screens to read back
        server.stop();
    }

    private static String text(Activity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheRoundAndTheLastWinnerToASignedInUser() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ApiResult[] got = new ApiResult[1];
        UserManager.getInstance().login(activity, "13800000001", "secret1", new UserManager.ResultCallback() {
            public void onSuccess(ApiResult result) {
                got[0] = result;
            }

            public void onFail(ApiResult result) {
                got[0] = result;
            }
        });
        assertTrue(Host.waitUntil(() -> got[0] != null) && got[0].isSuccess());

        Activity home = AuctionViewHolderTest.openTab(server, "lottery", "Lottery");
        assertTrue(Host.waitUntil(() -> text(home, R.id.last_winner_name).length() > 0));
        System.out.println("screenshot " + Host.screenshot(home, "lottery"));
        // Alice's credit and coins; a new round is open for bets
        assertEquals("1200", text(home, R.id.user_credit_text));
        assertEquals("500", text(home, R.id.user_coin_text));
        assertTrue(text(home, R.id.remain_time_text), text(home, R.id.remain_time_text).matches("00:[45]\\d"));
        // the last drawn round (3003) came out 0, where Alice's 100 won 3 times that
        assertEquals("Alice", text(home, R.id.last_winner_name));
        assertEquals("300", text(home, R.id.last_winner_amount));
        assertEquals("未下注", text(home.findViewById(R.id.bet_item_0), R.id.bet_my_amount));

        // the last winner opens the list of winners, latest round first
        home.findViewById(R.id.last_winner_frame).performClick();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list_view);
        assertTrue(Host.waitUntil(() -> list.getChildCount() == 2));
        assertEquals("Alice 300", text(list.getChildAt(0), R.id.name) + " " + text(list.getChildAt(0), R.id.amount));
        assertEquals("Bob 10.00万", text(list.getChildAt(1), R.id.name) + " " + text(list.getChildAt(1), R.id.amount));
    }

    private static String text(View item, int id) {
        return ((TextView) item.findViewById(id)).getText().toString();
    }

    @Test
    public void aSignedOutUserIsSentToLogIn() throws Exception {
        Activity home = AuctionViewHolderTest.openTab(server, "lottery", "Lottery");
        Host.idle(300);
        List<String> started = new ArrayList<String>();
        for (Intent i = shadowOf(home).getNextStartedActivity(); i != null; i = shadowOf(home).getNextStartedActivity()) {
            started.add(i.getComponent().getClassName());
        }
        assertTrue(started.toString(), started.contains(LoginActivity.class.getName()));
        assertEquals("0", text(home, R.id.user_credit_text));
    }
}
