package com.bralazo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.api.model.Coupon;
import com.api.model.UserManager;
import com.api.net.PayHelper;
import com.bralazo.Host;
import com.bralazo.Main.MainTabs;
import com.bralazo.detail.Detail;
import com.bralazo.detail.LuckyItemDetailActivity;
import com.bralazo.theme.ThemeManager;
import com.bralazo.user.CheckNumberActivity;
import com.bralazo.user.PayPacketsActivity;
import com.bralazo.user.UserPayHistoryActivity;
import com.bralazo.util.AppPreferences;
import com.bralazo.view.TitleBar;
import com.millionaire.happybuy.R;
import com.pay.ChargeActivity;
import com.pulltorefresh.PullToRefreshListView;
import com.switfpass.pay.activity.PayActivity;

import backend.BackendServer;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Buying units of a term from the balance: the detail's count dialog opens the pay screen, which
 * picks the best coupon (or the one chosen on the coupon screen) and pays; the result screen shows
 * the numbers got, and the backend has taken the balance, used the coupon and recorded the order.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h900dp")
public class BuyActivityTest {
    private BackendServer server;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void startBackend() throws Exception {
        server = Host.startBackend(true);
        ThemeManager.getInstance().init(app);
        UserManager.logout(app);
        AppPreferences.setProgressGuideShown(app, true);
        AppPreferences.setChooseGuideViewState(app, false);
    }

    @After
    public void stopBackend() {
        UserManager.logout(app);
        server.stop();
    }

    /** Logs in, opens the goods' detail from the home list, picks the count in its dialog and opens the pay screen. */
    private BuyActivity payScreen(String phone, String password, String goods, String count) throws Exception {
        assertTrue(MainTabs.login(phone, password).isSuccess());
        LuckyItemDetailActivity detail = Detail.fromHome(goods);
        detail.findViewById(R.id.buy_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit)).setText(count);
        dialog.findViewById(R.id.submit).performClick();
        BuyActivity pay = Detail.start(BuyActivity.class, Detail.started(detail));
        assertTrue(Host.waitUntil(() -> Detail.texts(pay).contains("Total: " + count + " coins")));
        Host.idle(1000);
        return pay;
    }

    /** Taps "pay" and opens the result screen it starts. */
    private BuyResultActivity pay(BuyActivity pay) throws Exception {
        Detail.started(pay);
        pay.findViewById(R.id.btn_buy).performClick();
        assertTrue(Host.waitUntil(() -> shadowOf(pay).peekNextStartedActivity() != null));
        BuyResultActivity result = Detail.start(BuyResultActivity.class, Detail.started(pay));
        Host.idle(1000);
        return result;
    }

    private JSONObject user(String id) {
        return server.store.userById(id).json;
    }

    @Test
    public void payingFromTheBalanceBuysTheUnitsAndShowsTheNumbersGot() throws Exception {
        BuyActivity pay = payScreen("13800000001", "secret1", "Phone X", "10");
        assertTrue(Detail.texts(pay).toString(), Detail.texts(pay).contains("5 coins off")); // the best coupon for 10
        assertTrue(Detail.texts(pay).contains("-5"));
        Host.screenshot(pay, "buy-1-pay");

        BuyResultActivity result = pay(pay);
        assertTrue(Detail.texts(result).toString(), Host.waitUntil(() -> Detail.texts(result).contains("Numbers you got: 10")));
        List<String> texts = Detail.texts(result);
        assertTrue(texts.toString(), texts.contains("Paid: wait for the draw") && texts.contains("You joined with 10 coins"));
        assertTrue(texts.toString(), texts.contains("第12期 Phone X 64G"));
        assertTrue(texts.toString(), texts.contains("10003101  10003102  10003103  "));
        assertEquals("You earned 5 credits", ShadowToast.getTextOfLatestToast());
        Host.screenshot(result, "buy-2-result");

        assertEquals(495, user("10001").getInt("balance"));
        assertEquals(1205, user("10001").getInt("credit"));
        assertEquals(2, server.store.find("coupons", "id", 31).getInt("status"));
        assertEquals(3110, server.store.find("terms", "id", "1001").getInt("current_amount"));

        // the row's numbers open the whole list of this order's numbers
        result.findViewById(R.id.number_container).performClick();
        CheckNumberActivity numbers = Detail.start(CheckNumberActivity.class, Detail.started(result));
        assertTrue(Detail.texts(numbers).toString(), Host.waitUntil(() -> Detail.texts(numbers).contains("10003110")));
        assertTrue(Detail.texts(numbers).toString(), Detail.texts(numbers).containsAll(java.util.Arrays.asList("Term 12:  Phone X 64G", "Bought 10 times", "10003101", "10003107")));
        Host.screenshot(numbers, "buy-3-numbers");
    }

    @Test
    public void aChosenCouponReplacesTheOnePickedAndNoneCanBeChosen() throws Exception {
        BuyActivity pay = payScreen("13800000001", "secret1", "Phone X", "200");
        assertTrue(Detail.texts(pay).contains("50 coins off"));
        pay.findViewById(R.id.packets_layout).performClick();
        Intent pick = shadowOf(pay).getNextStartedActivityForResult().intent;
        assertEquals(200, pick.getIntExtra("price", 0));
        assertEquals(32, pick.getIntExtra("id", 0));

        PayPacketsActivity packets = Detail.start(PayPacketsActivity.class, pick);
        ListView list = ((PullToRefreshListView) packets.findViewById(R.id.content_list)).getRefreshableView();
        assertTrue(Host.waitUntil(() -> Detail.rows(list).size() == 2));
        Host.screenshot(packets, "buy-4-coupons");
        View second = Detail.rows(list).get(1);
        assertTrue(Detail.texts(second).contains("5 coins off"));
        list.performItemClick(second, list.getHeaderViewsCount() + 1, 1);
        assertTrue(packets.isFinishing());
        Intent chosen = shadowOf(packets).getResultIntent();
        assertEquals(31, ((Coupon) chosen.getSerializableExtra("couponlite")).id);

        shadowOf(pay).receiveResult(pick, Activity.RESULT_OK, chosen);
        assertTrue(Detail.texts(pay).contains("-5"));
        pay(pay);
        assertEquals(305, user("10001").getInt("balance"));
        assertEquals(2, server.store.find("coupons", "id", 31).getInt("status"));
        assertEquals(1, server.store.find("coupons", "id", 32).getInt("status"));

        // "don't use a red packet" returns none, and the whole price is paid
        BuyActivity again = payScreen("13800000001", "secret1", "Phone X", "200");
        again.findViewById(R.id.packets_layout).performClick();
        Intent pick2 = shadowOf(again).getNextStartedActivityForResult().intent;
        PayPacketsActivity packets2 = Detail.start(PayPacketsActivity.class, pick2);
        ((View) Detail.withText(packets2.getWindow().getDecorView(), "Don't use a red packet").getParent()).performClick();
        assertFalse(shadowOf(packets2).getResultIntent().hasExtra("couponlite"));
        shadowOf(again).receiveResult(pick2, Activity.RESULT_OK, shadowOf(packets2).getResultIntent());
        pay(again);
        assertEquals(105, user("10001").getInt("balance"));
    }

    @Test
    public void overThePurchaseLimitThePayScreenStays() throws Exception {
        server.store.find("terms", "id", "1004").put("buy_limit", 5);
        BuyActivity pay = payScreen("13800000001", "secret1", "Headphones", "3");
        // meanwhile 3 more were bought on another device
        assertTrue(PayHelper.getInstance().purchaseQuantity(3, "1004", 0, "10001", server.store.userById("10001").token(), null, -1).isSuccess());
        pay.findViewById(R.id.btn_buy).performClick();
        assertTrue(Host.waitUntil(() -> "You have reached the purchase limit".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(pay.isFinishing());
        assertEquals(123, server.store.find("terms", "id", "1004").getInt("current_amount"));
        assertEquals(497, user("10001").getInt("balance"));
    }

    @Test
    public void aBalanceSpentElsewhereFailsThePaymentAndOffersATopUp() throws Exception {
        BuyActivity pay = payScreen("13800000002", "secret2", "Phone X", "10");
        assertTrue(Detail.texts(pay).toString(), Detail.texts(pay).contains("20 coins"));
        user("10002").put("balance", 3);
        BuyResultActivity result = pay(pay);
        List<String> texts = Detail.texts(result);
        assertTrue(texts.toString(), texts.contains("Payment failed") && texts.contains("None of your 10 coins went through"));
        Host.screenshot(result, "buy-5-failed");
        Detail.withText(result.getWindow().getDecorView(), "My balance").performClick();
        assertEquals(ChargeActivity.class.getName(), Detail.started(result).getComponent().getClassName());
        assertEquals(3, user("10002").getInt("balance"));
        assertEquals(1, server.store.where("records", "uid", "10002").size());
    }

    @Test
    public void whenFewerAreLeftOnlyThoseAreBoughtAndTheFullTermIsDrawn() throws Exception {
        BuyActivity pay = payScreen("13800000002", "secret2", "Tablet", "10");
        // meanwhile someone else took 4 of the 10 left
        assertTrue(MainTabs.login("13800000001", "secret1").isSuccess());
        assertTrue(PayHelper.getInstance().purchaseQuantity(4, "1002", 0, "10001", server.store.userById("10001").token(), null, -1).isSuccess());
        assertTrue(MainTabs.login("13800000002", "secret2").isSuccess());
        BuyResultActivity result = pay(pay);
        List<String> texts = Detail.texts(result);
        assertTrue(texts.toString(), texts.contains("You joined with 6 coins") && texts.contains("4 coins did not go through and went back to your balance"));
        assertEquals(14, user("10002").getInt("balance"));
        JSONObject term = server.store.find("terms", "id", "1002");
        assertEquals(2, term.getInt("status"));
        assertTrue(term.getString("lucky_number").matches("1000[0-9]{4}"));
        assertEquals(1, server.store.where("terms", "gid", 2).stream().filter(t -> t.optInt("term") == 8 && t.optInt("status") == 1).count());
    }

    @Test
    public void aChannelPaymentNotYetConfirmedShowsThatItIsBeingConfirmed() throws Exception {
        // Bob: 20 coins for 30 units; the other 10 go to the first channel, whose billing answers not paid
        BuyActivity pay = payScreen("13800000002", "secret2", "Phone X", "30");
        assertTrue(Host.waitUntil(() -> Detail.texts(pay).contains("￥10")));
        while (shadowOf(pay).getNextStartedActivityForResult() != null) {
            // drop what was opened before
        }
        pay.findViewById(R.id.btn_buy).performClick();
        assertTrue(Host.waitUntil(() -> shadowOf(pay).peekNextStartedActivityForResult() != null));
        ShadowActivity.IntentForResult started = shadowOf(pay).getNextStartedActivityForResult();
        assertEquals(PayActivity.class.getName(), started.intent.getComponent().getClassName());
        Detail.started(pay);
        Activity channel = Robolectric.buildActivity(PayActivity.class, started.intent).setup().get();
        shadowOf(pay).receiveResult(started.intent, shadowOf(channel).getResultCode(), shadowOf(channel).getResultIntent());

        assertTrue(Host.waitUntil(() -> pay.isFinishing()));
        assertEquals("支付确认中", ShadowToast.getTextOfLatestToast());
        BuyResultConfirmActivity confirm = Detail.start(BuyResultConfirmActivity.class, Detail.started(pay));
        assertTrue(Detail.texts(confirm).containsAll(java.util.Arrays.asList("Payment result", "Confirming your payment…")));
        Host.screenshot(confirm, "buy-7-confirming");
        confirm.findViewById(R.id.detail_button).performClick();
        assertEquals(UserPayHistoryActivity.class.getName(), Detail.started(confirm).getComponent().getClassName());
        JSONObject order = server.store.where("pay_orders", "uid", "10002").get(0);
        assertEquals(10, order.getInt("amount"));
        assertEquals(0, order.getInt("status"));
        assertEquals(20, user("10002").getInt("balance"));
        assertEquals(1, server.store.where("records", "uid", "10002").size());
    }

    @Test
    public void payHelpIsOneTapAway() throws Exception {
        BuyActivity pay = payScreen("13800000001", "secret1", "Phone X", "10");
        ((TitleBar) pay.findViewById(R.id.titlebar)).getRightContainer().performClick();
        UserPayTipsActivity tips = Detail.start(UserPayTipsActivity.class, Detail.started(pay));
        assertTrue(Detail.texts(tips).contains("支付提醒"));
        Host.screenshot(tips, "buy-6-pay-tips");
        tips.findViewById(R.id.contact_qq).performClick();
        assertEquals("mqqwpa://im/chat?chat_type=wpa&uin=800123456", Detail.started(tips).getDataString());
    }
}
