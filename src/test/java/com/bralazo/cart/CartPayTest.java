package com.bralazo.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.api.model.UserManager;
import com.bralazo.Host;
import com.bralazo.Screens;
import com.bralazo.Main.MainTabs;
import com.bralazo.activity.CartPayActivity;
import com.bralazo.activity.CartPayResultActivity;
import com.bralazo.user.LoginActivity;
import com.millionaire.happybuy.R;
import com.pulltorefresh.PullToRefreshListView;
import com.switfpass.pay.activity.PayActivity;
import com.switfpass.pay.activity.PayPlugin;

import backend.BackendServer;
import backend.PayRoutes;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Paying for the whole cart: from the balance, or the rest through a pay channel. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CartPayTest {
    private BackendServer server;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void startBackend() throws Exception {
        server = Host.startBackend(true);
        UserManager.logout(app);
        CartDataManager.getInstance().clearAndRefresh(app);
        Host.idle(300);
    }

    @After
    public void stopBackend() {
        PayPlugin.setTestResult("fail");
        UserManager.logout(app);
        server.stop();
    }

    /** Logs in, puts the items (activity id, quantity, ...) in the cart and taps check-out on the cart tab. */
    private CartPayActivity checkOut(String phone, String password, Object... items) throws Exception {
        assertTrue(MainTabs.login(phone, password).isSuccess());
        Activity home = MainTabs.open("cart");
        for (int i = 0; i < items.length; i += 2) {
            CartDataManager.getInstance().changeQuantity(home, (String) items[i], (Integer) items[i + 1], null);
            int count = i / 2 + 1;
            assertTrue(eventually(() -> CartDataManager.getInstance().getCartItems().size() == count));
        }
        Host.idle(300);
        home.findViewById(R.id.pay_button).performClick();
        Intent pay = shadowOf(home).getNextStartedActivity();
        assertEquals(CartPayActivity.class.getName(), pay.getComponent().getClassName());
        return Robolectric.buildActivity(CartPayActivity.class, pay).setup().get();
    }

    /** Waits longer than Host.waitUntil: the app's background tasks run one at a time, slowly on a busy machine. */
    public static boolean eventually(Callable<Boolean> condition) throws Exception {
        return Host.waitUntil(condition) || Host.waitUntil(condition) || Host.waitUntil(condition);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The result screen the pay screen opened, and each of its rows: title | numbers | count. */
    private static CartPayResultActivity result(Activity pay) throws Exception {
        Intent next = null;
        for (Intent i = shadowOf(pay).getNextStartedActivity(); i != null; i = shadowOf(pay).getNextStartedActivity()) {
            next = i.getComponent().getClassName().equals(CartPayResultActivity.class.getName()) ? i : next;
        }
        assertTrue(next != null);
        return Robolectric.buildActivity(CartPayResultActivity.class, next).setup().get();
    }

    private static List<String> rows(Activity result) {
        ListView list = ((PullToRefreshListView) result.findViewById(R.id.list_view)).getRefreshableView();
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.findViewById(R.id.number1) != null) {
                out.add(text(row, R.id.title) + " | " + (text(row, R.id.number1) + text(row, R.id.number2)).trim() + " | " + text(row, R.id.count));
            }
        }
        return out;
    }

    private static String text(View v, int id) {
        TextView t = (TextView) v.findViewById(id);
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "";
    }

    private JSONObject user(String id) {
        return server.store.userById(id).json;
    }

    @Test
    public void payingTheCartFromTheBalanceShowsEachItemsNumbers() throws Exception {
        // Alice: 500 coins and a coupon of 5 off a buy of 10 or more; 2 phone cards fill their term
        CartPayActivity pay = checkOut("13800000001", "secret1", "1003", 3, "1005", 2);
        assertTrue(eventually(() -> text(pay, R.id.packets).equals("5 coins off")));
        assertEquals("Total: 12 coins", text(pay, R.id.price));
        assertEquals("500 coins", text(pay, R.id.balance));
        assertEquals("￥7", text(pay, R.id.balance_price));
        Host.screenshot(pay, "cart-pay");

        pay.findViewById(R.id.btn_buy).performClick();
        assertTrue(eventually(() -> pay.isFinishing()));
        CartPayResultActivity done = result(pay);
        assertEquals("You earned 7 credits", ShadowToast.getTextOfLatestToast());
        assertTrue(eventually(() -> rows(done).size() == 2));
        assertEquals("[第30期 5 g of gold | 10000401  10000402  10000403  10000404  10000405 | 10 times,"
                + " 第201期 Top-up card | 10000049  10000050 | 2 times]", rows(done).toString());
        Host.screenshot(done, "cart-pay-result");

        // the backend took 12 less the coupon, used the coupon, numbered each buy and drew the full term
        assertEquals(493, user("10001").getInt("balance"));
        assertEquals(1207, user("10001").getInt("credit"));
        assertEquals(2, server.store.find("coupons", "id", 31).getInt("status"));
        assertEquals(10, server.store.where("records", "aid", "1003").get(1).getInt("num_count"));
        JSONObject full = server.store.find("terms", "id", "1005");
        assertEquals(2, full.getInt("status"));
        assertTrue(full.getString("lucky_number").matches("100000[0-4][0-9]|10000050"));
        assertEquals(1, server.store.where("terms", "term", 202).size());
        // the result screen's refresh empties the cart of what was bought
        assertTrue(eventually(() -> CartDataManager.getInstance().getCartItems().isEmpty()));
        for (JSONObject row : server.store.where("carts", "uid", "10001")) {
            assertTrue(row.optBoolean("paid"));
        }
    }

    @Test
    public void theRestThroughAChannelIsPaidOnlyOnceTheBillingConfirmsIt() throws Exception {
        // Bob: 20 coins for 30 headphones units; the other 10 go to the first channel
        CartPayActivity pay = checkOut("13800000002", "secret2", "1004", 30);
        assertTrue(eventually(() -> MainTabs.find(pay.findViewById(R.id.payMethodListView), ListView.class).get(0).getCount() > 0));
        assertTrue(eventually(() -> text(pay, R.id.other_price).equals("￥10")));
        assertTrue(eventually(() -> text(pay, R.id.packets).equals("无可用红包")));

        // the channel (a billing stand-in) answers not paid: the order stays unpaid and nothing is bought
        payThroughChannel(pay, null);
        assertTrue(eventually(() -> "购买失败".equals(ShadowToast.getTextOfLatestToast())));
        JSONObject order = server.store.where("pay_orders", "uid", "10002").get(0);
        assertEquals(18, order.getInt("channel"));
        assertEquals(10, order.getInt("amount"));
        assertEquals(0, order.getInt("status"));
        assertEquals(20, user("10002").getInt("balance"));
        assertEquals(1, server.store.where("records", "aid", "1004").size()); // the seeded one
        assertFalse(pay.isFinishing());

        // once the billing confirms a payment, the status check shows what was bought
        Host.idle(1000);
        PayPlugin.setTestResult("success");
        payThroughChannel(pay, server);
        assertTrue(eventually(() -> pay.isFinishing()));
        CartPayResultActivity done = result(pay);
        assertTrue(eventually(() -> rows(done).size() == 1));
        assertTrue(rows(done).get(0), rows(done).get(0).matches("第55期 Wireless \\| 10000121  10000122  10000123  10000124  10000125 \\| 30 times"));
        assertEquals(0, user("10002").getInt("balance"));
        assertEquals(30, server.store.where("records", "aid", "1004").get(1).getInt("num_count"));
    }

    /** Taps pay; the channel's screen answers; with a server, the billing first confirms the new order. */
    private void payThroughChannel(CartPayActivity pay, BackendServer billing) throws Exception {
        while (shadowOf(pay).getNextStartedActivityForResult() != null) {
            // drop what was opened before
        }
        pay.findViewById(R.id.btn_buy).performClick();
        assertTrue(eventually(() -> shadowOf(pay).peekNextStartedActivityForResult() != null));
        ShadowActivity.IntentForResult started = shadowOf(pay).getNextStartedActivityForResult();
        assertEquals(PayActivity.class.getName(), started.intent.getComponent().getClassName());
        if (billing != null) {
            List<JSONObject> orders = billing.store.where("pay_orders", "uid", "10002");
            PayRoutes.paid(billing.store, orders.get(orders.size() - 1).getString("id"));
        }
        Activity channel = Robolectric.buildActivity(PayActivity.class, started.intent).setup().get();
        shadowOf(pay).receiveResult(started.intent, shadowOf(channel).getResultCode(), shadowOf(channel).getResultIntent());
    }

    @Test
    public void aTermSoldOutMeanwhileIsLeftOutAndNotCharged() throws Exception {
        CartPayActivity pay = checkOut("13800000001", "secret1", "1003", 10, "1005", 2);
        assertTrue(eventually(() -> text(pay, R.id.packets).equals("5 coins off")));
        server.store.find("terms", "id", "1005").put("current_amount", 50).put("status", 2);

        pay.findViewById(R.id.btn_buy).performClick();
        assertTrue(eventually(() -> pay.isFinishing()));
        CartPayResultActivity done = result(pay);
        assertTrue(eventually(() -> rows(done).size() == 1));
        assertTrue(rows(done).get(0).startsWith("第30期 5 g of gold"));
        assertEquals("2 coins did not go through and went back to your balance", text(done, R.id.v36tips_text));
        assertEquals(495, user("10001").getInt("balance"));
    }

    /** A session that ended elsewhere is found on opening the pay screen; logging in from it lists each channel once. */
    @Test
    public void afterLoggingInFromThePayScreenEachChannelIsListedOnce() throws Exception {
        CartPayActivity first = checkOut("13800000002", "secret2", "1004", 30);
        user("10002").put("token", "issued-to-another-device");
        CartPayActivity pay = Robolectric.buildActivity(CartPayActivity.class, first.getIntent()).setup().get();
        ListView channels = MainTabs.find(pay.findViewById(R.id.payMethodListView), ListView.class).get(0);
        assertTrue(eventually(() -> !UserManager.isLoggedIn(app) && channels.getCount() > 0));
        int shown = channels.getCount();

        pay.findViewById(R.id.btn_buy).performClick();
        ShadowActivity.IntentForResult started = shadowOf(pay).getNextStartedActivityForResult();
        while (started.requestCode != 3842) {
            started = shadowOf(pay).getNextStartedActivityForResult(); // the login the ended session opened
        }
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started.intent).setup().get();
        Screens.type(login, R.id.phone_edit, "13800000002");
        Screens.type(login, R.id.password_edit, "secret2");
        login.findViewById(R.id.login_button).performClick();
        assertTrue(eventually(login::isFinishing));
        shadowOf(pay).receiveResult(started.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        Host.idle(1000);
        assertEquals(shown, MainTabs.find(pay.findViewById(R.id.payMethodListView), ListView.class).get(0).getCount());
    }
}
