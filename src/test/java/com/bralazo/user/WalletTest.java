package com.bralazo.user;

import static com.bralazo.Screens.started;
import static com.bralazo.Screens.text;
import static com.bralazo.Screens.toast;
import static com.bralazo.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.api.model.UserManager;
import com.api.net.ApiService;
import com.bralazo.Host;
import com.bralazo.Main.MainTabs;
import com.bralazo.activity.IntegrationActivityTest;
import com.bralazo.message.CommandUtil;
import com.bralazo.theme.ThemeManager;
import com.millionaire.happybuy.R;
import com.pulltorefresh.PullToRefreshListView;

import backend.BackendServer;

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

import java.util.ArrayList;
import java.util.List;

/** The wallet screens: withdrawals and their details, my coupons, my balance records. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WalletTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer server;

    @Before
    public void logIn() throws Exception {
        server = Host.startBackend(true);
        UserManager.logout(app);
        ThemeManager.getInstance().init(app); // as LoadingActivity does
        assertTrue(MainTabs.login("13800000001", "secret1").isSuccess());
    }

    @After
    public void stopBackend() {
        UserManager.logout(app);
        server.stop();
    }

    private static <T extends Activity> T open(Class<T> type) throws Exception {
        T a = Robolectric.buildActivity(type, started(type)).setup().get();
        Host.idle(200);
        return a;
    }

    /** The texts of the views with the id, in list order. */
    private static List<String> texts(Activity a, int id) {
        List<String> out = new ArrayList<String>();
        for (TextView v : MainTabs.find(a.getWindow().getDecorView(), TextView.class)) {
            if (v.getId() == id) {
                out.add(v.getText().toString());
            }
        }
        return out;
    }

    /** What the withdraw screen posts (ApiService.requestWithdraw); the result its callback gets. */
    private Boolean withdraw(String body) throws Exception {
        Boolean[] got = new Boolean[1];
        ApiService.requestWithdraw(app, body, success -> got[0] = success);
        assertTrue(Host.waitUntil(() -> got[0] != null));
        return got[0];
    }

    @Test
    public void withdrawalsAndTheirDetails() throws Exception {
        assertTrue(withdraw("{\"amount\":1,\"bank_no\":\"6222 0001\",\"bank_addr\":\"ICBC Shenzhen branch\",\"name\":\"Alice\",\"phone\":\"13800000001\",\"type\":11}"));
        assertEquals(200, server.store.userById("10001").json.getLong("credit"));

        IntegrationActivityTest.openCredits(IntegrationActivityTest.myTab()).findViewById(R.id.with_draw_history).performClick();
        CreditWithDrawHistoryActivity history = open(CreditWithDrawHistoryActivity.class);
        assertTrue(Host.waitUntil(() -> texts(history, R.id.with_draw_view).size() == 2));
        assertEquals("[¥1, ¥2]", texts(history, R.id.with_draw_view).toString());
        assertEquals("[Processing, Completed]", texts(history, R.id.with_draw_result_view).toString());
        Host.screenshot(history, "withdrawals");

        ListView list = ((PullToRefreshListView) history.findViewById(R.id.list_view)).getRefreshableView();
        list.performItemClick(list.getChildAt(2), 2, 0); // the newest, under the list's frame and the column heads
        WithDrawHistoryDetailActivity detail = open(WithDrawHistoryDetailActivity.class);
        Host.screenshot(detail, "withdrawal-detail");
        assertEquals("银行卡", text(detail, R.id.type_view));
        assertEquals("6222 0001", text(detail, R.id.info1_view));
        assertEquals("ICBC Shenzhen branch", text(detail, R.id.info2_view));
        assertTrue(detail.findViewById(R.id.info2_layout).isShown());
        assertEquals("Alice", text(detail, R.id.name_view));
    }

    /** Withdrawing from the credits screen: 1200 credits make one unit (1000 credits) to Alipay; an empty account is refused first. */
    @Test
    public void withdrawCreditsToAlipay() throws Exception {
        IntegrationActivityTest.openCredits(IntegrationActivityTest.myTab()).findViewById(R.id.with_draw_button).performClick();
        CreditWithDrawActivity screen = open(CreditWithDrawActivity.class);
        assertTrue(Host.waitUntil(() -> text(screen, R.id.type_title).equals("支付宝转账")));
        assertEquals("Withdraw whole yuan: 1000 credits a yuan.", text(screen, R.id.with_draw_tips));
        assertEquals("1", text(screen, R.id.edit));
        assertTrue(screen.findViewById(R.id.btn_ok).isEnabled());
        type(screen, R.id.text_name, "Alice");
        type(screen, R.id.text_phone, "13800000001");
        Host.screenshot(screen, "withdraw");

        screen.findViewById(R.id.btn_ok).performClick();
        assertTrue(toast("请输入收款支付宝帐号"));
        type(screen, R.id.text_account, "alice@example.com");
        screen.findViewById(R.id.btn_ok).performClick();
        assertTrue(Host.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.coin_num_view) != null));
        assertEquals("Withdrawal requested", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.coin_num_view));
        assertEquals(200, server.store.userById("10001").json.getLong("credit"));
        assertEquals(2, server.store.table("withdraws").length());
        assertEquals("alice@example.com", server.store.table("withdraws").getJSONObject(1).optString("alipay_num"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertTrue(screen.isFinishing());
    }

    /** With no payout types configured, the withdraw screen still opens and shows the rule. */
    @Test
    public void withdrawWithNoPayoutTypes() throws Exception {
        server.store.config.getJSONObject("withdraw").put("types", new JSONArray());
        IntegrationActivityTest.openCredits(IntegrationActivityTest.myTab()).findViewById(R.id.with_draw_button).performClick();
        CreditWithDrawActivity screen = open(CreditWithDrawActivity.class);
        assertTrue(Host.waitUntil(() -> text(screen, R.id.with_draw_tips).equals("Withdraw whole yuan: 1000 credits a yuan.")));
        assertFalse(screen.isFinishing());
    }

    /** A withdrawal is refused with a payee field left empty, or beyond the user's credit; nothing is taken. */
    @Test
    public void refusedWithdrawals() throws Exception {
        assertFalse(withdraw("{\"amount\":1,\"alipay_num\":\"alice@example.com\",\"name\":\"\",\"phone\":\"13800000001\",\"type\":10}"));
        assertFalse(withdraw("{\"amount\":2,\"alipay_num\":\"alice@example.com\",\"name\":\"Alice\",\"phone\":\"13800000001\",\"type\":10}"));
        assertEquals(1200, server.store.userById("10001").json.getLong("credit"));
        assertEquals(1, server.store.table("withdraws").length());
    }

    /** My coupons (command 24): the usable ones, and on the second tab those used or out of date. */
    @Test
    public void myCoupons() throws Exception {
        server.store.find("coupons", "id", 31).put("status", 2); // used on an earlier buy
        CommandUtil.executeCommand(Robolectric.buildActivity(Activity.class).setup().get(), "24");
        MyPacketsActivity packets = open(MyPacketsActivity.class);
        assertTrue(Host.waitUntil(() -> texts(packets, R.id.coupon_des).size() == 1));
        assertEquals("[On a buy of 200 or more]", texts(packets, R.id.coupon_des).toString());
        assertEquals("[Use]", texts(packets, R.id.coupon_btn).toString());
        assertTrue(Host.waitUntil(() -> texts(packets, View.NO_ID).contains("Not usable(2)")));
        assertTrue(texts(packets, View.NO_ID).contains("Usable(1)"));
        Host.screenshot(packets, "coupons-usable");

        View tab = MainTabs.find(packets.getWindow().getDecorView(), TextView.class).stream()
                .filter(v -> v.getText().toString().startsWith("Not usable")).findFirst().get();
        ((View) tab.getParent()).performClick();
        Host.idle(200);
        assertEquals("[Used, Expired]", texts(packets, R.id.coupon_btn).toString());
        Host.screenshot(packets, "coupons-not-usable");
    }

    /** My balance records (command 306): top-ups, the one not yet paid being confirmed. */
    @Test
    public void balanceRecords() throws Exception {
        for (int i = 0; i < 2; i++) {
            server.store.table("pay_orders").put(new JSONObject().put("id", "70" + i).put("uid", "10001").put("channel", 18)
                    .put("amount", 50 * (i + 1)).put("status", 2 * i).put("ts", 1767300000000L + i * 60000));
        }
        CommandUtil.executeCommand(Robolectric.buildActivity(Activity.class).setup().get(), "306");
        UserPayHistoryActivity records = open(UserPayHistoryActivity.class);
        assertTrue(Host.waitUntil(() -> texts(records, R.id.count1).size() == 2));
        assertEquals("[+100.0, +50.0]", texts(records, R.id.count1).toString());
        assertEquals("[(交易成功), (交易确认中)]", texts(records, R.id.des2).toString());
        assertEquals("Top-up by Alipay", texts(records, R.id.des).get(0));
        Host.screenshot(records, "balance-records");
    }
}
