package com.bralazo.lottery;

import static com.bralazo.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.api.model.UserManager;
import com.api.net.ApiService.ApiResult;
import com.bralazo.Auction.AuctionViewHolderTest;
import com.bralazo.Host;
import com.bralazo.Main.MainTabs;
import com.bralazo.view.TitleBar;
import com.bralazo.user.LoginActivity;
import com.millionaire.happybuy.R;
import com.pay.ChargeActivity;

import backend.BackendServer;
import backend.Store;

import org.json.JSONArray;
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

import java.net.CookieHandler;
import java.net.URI;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** The round lottery tab: the user's balances, the round's countdown and the last results come from the backend. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainLotteryViewHolderTest {
    private BackendServer server;

    @Before
    public void startBackend() throws Exception {
        server = Host.startBackend(true);
        UserManager.logout(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopBackend() {
        UserManager.logout(RuntimeEnvironment.getApplication()); // leaves no session for later tests' screens to read back
        server.stop();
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

        long from = System.currentTimeMillis();
        List<String> signs = new CopyOnWriteArrayList<String>();
        CookieHandler.setDefault(new CookieHandler() { // okhttp hands it each request's headers
            public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) {
                if (headers.containsKey("X-SIGN")) {
                    signs.add(headers.get("X-SIGN").get(0));
                }
                return Collections.emptyMap();
            }

            public void put(URI uri, Map<String, List<String>> headers) {
            }
        });
        Activity home = AuctionViewHolderTest.openTab(server, "lottery", "Lottery");
        assertTrue(Host.waitUntil(() -> text(home, R.id.last_winner_name).length() > 0));
        CookieHandler.setDefault(null);
        // the tab's requests are signed: X-SIGN decrypts with the preset key to Alice's id and the time
        assertFalse(signs.isEmpty());
        Cipher des = Cipher.getInstance("DES/ECB/PKCS5Padding");
        des.init(Cipher.DECRYPT_MODE, new SecretKeySpec(server.store.config.getString("startup_key").getBytes(), "DES"));
        for (String sign : signs) {
            String[] plain = new String(des.doFinal(Base64.getDecoder().decode(sign))).split("#");
            assertEquals("10001", plain[0]);
            assertTrue(sign, Long.parseLong(plain[1]) >= from && Long.parseLong(plain[1]) <= System.currentTimeMillis());
        }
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

    @Test
    public void aBetIsTakenFromTheCreditAndAWinningOneIsPaidWhenTheRoundIsDrawn() throws Exception {
        assertTrue(MainTabs.login("13800000001", "secret1").isSuccess());
        Activity home = AuctionViewHolderTest.openTab(server, "lottery", "Lottery");
        assertTrue(Host.waitUntil(() -> text(home, R.id.remain_time_text).startsWith("00:")));
        JSONObject round = last(server.store.table("lottery_rounds"));

        // Alice bets the preset 1000 on the 100-times slot (the first item)
        home.findViewById(R.id.bet_item_0).performClick();
        assertTrue(Host.waitUntil(() -> text(home.findViewById(R.id.bet_item_0), R.id.bet_my_amount).equals("1000")));
        JSONObject bet = last(server.store.table("lottery_bets"));
        assertEquals(round.getInt("term_number") + " 10001 5 1000", bet.getInt("term_number") + " " + bet.getString("uid")
                + " " + bet.getInt("bet_index") + " " + bet.getLong("bet_amount"));
        Store.User alice = server.store.userById("10001");
        assertEquals(200, alice.json.getLong("credit"));
        assertEquals("200", text(home, R.id.user_credit_text));

        // the betting time runs out and she refreshes: the round is drawn, a bet on the drawn slot paid 100 times
        round.put("start_at", System.currentTimeMillis() - 50100);
        titleBar(home).getRightContainer().performClick();
        assertTrue(Host.waitUntil(() -> text(home, R.id.remain_time_text).isEmpty()));
        long credit = 200 + (round.getInt("win_index") == 5 ? 100000 : 0);
        assertEquals(credit, alice.json.getLong("credit"));
        assertEquals(credit >= 100000 ? "10万+" : "200", text(home, R.id.user_credit_text));
    }

    @Test
    public void coinsMakeUpTheCreditOnlyWhenTickedAndTooLittleOfBothOpensTheTopUp() throws Exception {
        assertTrue(MainTabs.login("13800000002", "secret2").isSuccess());
        Activity home = AuctionViewHolderTest.openTab(server, "lottery", "Lottery");
        assertTrue(Host.waitUntil(() -> text(home, R.id.remain_time_text).startsWith("00:") && text(home, R.id.user_coin_text).equals("20")));
        Store.User bob = server.store.userById("10002");

        // coins unticked, Bob's 300 credit can't cover 1000: refused; ticked, one coin is changed into credit
        home.findViewById(R.id.user_coin_check).performClick();
        home.findViewById(R.id.bet_item_5).performClick();
        home.findViewById(R.id.user_coin_check).performClick();
        home.findViewById(R.id.bet_item_5).performClick();
        assertTrue(Host.waitUntil(() -> text(home, R.id.user_coin_text).equals("19")));
        int term = last(server.store.table("lottery_rounds")).getInt("term_number");
        List<JSONObject> bets = server.store.where("lottery_bets", "term_number", term);
        assertEquals(1, bets.size());
        assertEquals(0, bets.get(0).getInt("bet_index"));
        assertEquals(300, bob.json.getLong("credit"));

        // a 10万 bet is more than his 19 coins and 300 credit: the top-up opens instead
        home.findViewById(R.id.btn_amount_choose).performClick();
        Dialog choose = ShadowDialog.getLatestDialog();
        choose.findViewById(R.id.amount_4).performClick();
        choose.findViewById(R.id.ok_button).performClick();
        assertEquals("10万", ((TextView) home.findViewById(R.id.btn_amount_choose)).getText().toString());
        shadowOf(home).clearNextStartedActivities();
        home.findViewById(R.id.bet_item_5).performClick();
        assertEquals("余额不足，请充值", ShadowToast.getTextOfLatestToast());
        assertEquals(ChargeActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        Host.idle(300);
        assertEquals(1, server.store.where("lottery_bets", "term_number", term).size());
    }

    private static JSONObject last(JSONArray rows) throws Exception {
        return rows.getJSONObject(rows.length() - 1);
    }

    /** The lottery page's own title bar (each tab page has one). */
    private static TitleBar titleBar(Activity home) {
        View v = home.findViewById(R.id.user_credit_text);
        while (!(((View) v.getParent()).findViewById(R.id.titlebar) instanceof TitleBar)) {
            v = (View) v.getParent();
        }
        return (TitleBar) ((View) v.getParent()).findViewById(R.id.titlebar);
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
