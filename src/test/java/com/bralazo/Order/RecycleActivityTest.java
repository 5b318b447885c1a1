package com.bralazo.Order;

import static com.bralazo.Screens.started;
import static com.bralazo.Screens.text;
import static com.bralazo.Screens.toast;
import static com.bralazo.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.api.model.UserManager;
import com.bralazo.Host;
import com.bralazo.Main.MainTabs;
import com.bralazo.Order.Recycle.RecycleActivity;
import com.bralazo.Order.Recycle.RecyclePaymentActivity;
import com.bralazo.message.CommandUtil;
import com.bralazo.theme.ThemeManager;
import com.bralazo.user.UserWinHistoryActivity;
import com.bralazo.view.WinHistoryItemView;
import com.millionaire.happybuy.R;

import backend.BackendServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;

/** Selling a won prize back: from the wins list through the prize's ways to the recycle form and its payee. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecycleActivityTest {
    private BackendServer server;

    @Before
    public void startBackend() throws Exception {
        server = Host.startBackend(true);
        ThemeManager.getInstance().init(RuntimeEnvironment.getApplication()); // as LoadingActivity does
        assertTrue(MainTabs.login("13800000001", "secret1").isSuccess());
    }

    @After
    public void stopBackend() {
        UserManager.logout(RuntimeEnvironment.getApplication());
        server.stop();
    }

    @Test
    public void sellThePrizeBack() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        CommandUtil.executeCommand(screen, "307#");
        Activity wins = Robolectric.buildActivity(UserWinHistoryActivity.class, started(UserWinHistoryActivity.class)).setup().get();
        assertTrue(Host.waitUntil(() -> MainTabs.find(wins.findViewById(R.id.content_list), WinHistoryItemView.class).size() == 1));
        MainTabs.find(wins.findViewById(R.id.content_list), WinHistoryItemView.class).get(0).findViewById(R.id.to_do_container).performClick();
        Activity award = Robolectric.buildActivity(OrderAwardActivity.class, started(OrderAwardActivity.class)).setup().get();
        assertTrue(Host.waitUntil(() -> text(award, R.id.radio_item_4).startsWith("商品回收")));
        award.findViewById(R.id.radio_item_4).performClick();
        award.findViewById(R.id.btn_ok).performClick();

        // no payee yet: the form asks for one
        ActivityController<RecycleActivity> form = Robolectric.buildActivity(RecycleActivity.class, started(RecycleActivity.class)).setup();
        assertEquals("您还没有添加收款人信息", text(form.get(), R.id.confirm_tips));
        form.get().findViewById(R.id.confirm_button).performClick();
        assertTrue(toast("请填写收款人信息"));
        form.get().findViewById(R.id.address_container).performClick();
        Activity payee = Robolectric.buildActivity(RecyclePaymentActivity.class, started(RecyclePaymentActivity.class)).setup().get();
        assertEquals("支付宝转账", text(payee, R.id.type_title));
        type(payee, R.id.text_account, "alice@pay.example");
        type(payee, R.id.text_name, "Alice Wang");
        type(payee, R.id.text_phone, "13800000001");
        payee.findViewById(R.id.btn_ok).performClick();
        assertTrue(payee.isFinishing());

        // back on the form, the payee shows; confirming sends it with the prize
        form.pause().resume();
        assertEquals("支付宝帐号: alice@pay.example", text(form.get(), R.id.top_title));
        Host.idle(100);
        Host.screenshot(form.get(), "recycle");
        form.get().findViewById(R.id.btn_check).performClick(); // the agreement unticked
        form.get().findViewById(R.id.confirm_button).performClick();
        assertTrue(toast("请先同意第三方回收协议才可回收商品"));
        form.get().findViewById(R.id.btn_check).performClick();
        form.get().findViewById(R.id.confirm_button).performClick();
        assertTrue(Host.waitUntil(() -> form.get().isFinishing()));
        JSONObject order = server.store.find("orders", "aid", "1009");
        assertEquals(3, order.getInt("status"));
        assertEquals(10, order.getInt("shipping_type"));
        assertEquals("alice@pay.example", order.getJSONObject("receipt_info").getString("number"));

        // the wins list reloads: the prize waits for its payout, and its page shows the payee
        WinHistoryItemView row = MainTabs.find(wins.findViewById(R.id.content_list), WinHistoryItemView.class).get(0);
        assertTrue(Host.waitUntil(() -> ((TextView) row.findViewById(R.id.status)).getText().toString().equals("等待回收中")));
        row.findViewById(R.id.show_detail_container).performClick();
        Activity status = Robolectric.buildActivity(OrderStatusActivity.class, started(OrderStatusActivity.class)).setup().get();
        assertTrue(Host.waitUntil(() -> text(status, R.id.top_title_des).equals("等待回收中...")));
        assertEquals("￥4000", text(status, R.id.price_text_2));
        assertEquals("收款人: Alice Wang", text(status, R.id.middle_title));
    }

    @Test
    public void payoutDetailsAreChecked() throws Exception {
        // the payee form as the recycle form opens it: the offered channels and the chosen one (bank card)
        ArrayList<OrderOption> types = new ArrayList<OrderOption>();
        for (int t = 10; t <= 13; t++) {
            OrderOption o = new OrderOption();
            o.type = t;
            types.add(o);
        }
        Intent intent = new Intent().putExtra("ConfirmActivity_KEY_RECYCLE_TYPE_LIST", types).putExtra("select_type", 11);
        Activity payee = Robolectric.buildActivity(RecyclePaymentActivity.class, intent).setup().get();
        type(payee, R.id.text_account, "6222000011112222");
        type(payee, R.id.text_name, "Alice Wang");
        type(payee, R.id.text_bank_addr, "");
        type(payee, R.id.text_phone, "1380000");
        payee.findViewById(R.id.btn_ok).performClick();
        assertTrue(toast("Please enter a valid phone number"));
        type(payee, R.id.text_phone, "13800000001");
        payee.findViewById(R.id.btn_ok).performClick();
        assertTrue(toast("请填写正确的开户银行"));
        assertFalse(payee.isFinishing());
    }
}
