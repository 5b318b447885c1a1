package com.bralazo.HotSale;

import static com.bralazo.Main.MainTabs.login;
import static com.bralazo.Screens.follow;
import static com.bralazo.Screens.started;
import static com.bralazo.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.api.model.UserManager;
import com.api.net.ConfigManager;
import com.bralazo.Host;
import com.bralazo.Main.MainTabs;
import com.bralazo.MainActivity;
import com.bralazo.message.CommandUtil;
import com.bralazo.theme.ThemeManager;
import com.bralazo.user.LoginActivity;
import com.bralazo.user.address.ConfirmActivity;
import com.bralazo.user.address.ReceiverInfoShowActivity;
import com.bralazo.view.topviews.SellGoodsView;
import com.millionaire.happybuy.R;
import com.pulltorefresh.PullToRefreshListView;

import backend.BackendServer;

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
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Hot sale: an item of the home strip is bought from the balance, and the orders list shows it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp")
public class HotSaleTest {
    private BackendServer server;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void startBackend() throws Exception {
        server = Host.startBackend(true);
        UserManager.logout(app);
    }

    @After
    public void stopBackend() {
        UserManager.logout(app);
        server.stop();
    }

    /** The goods title and status text of each row of the orders list. */
    private static List<String> orders(Activity history) {
        ListView list = ((PullToRefreshListView) history.findViewById(R.id.list_view)).getRefreshableView();
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row instanceof HotSaleRecentItemView) {
                out.add(((TextView) row.findViewById(R.id.goods_title)).getText() + ": "
                        + ((TextView) row.findViewById(R.id.status)).getText());
            }
        }
        return out;
    }

    private Activity openDetailFromHome(int slot) throws Exception {
        // the server turns the hot-sale strip on; the app stores that view config on a run, as LoadingActivity has it fetched
        server.store.config.getJSONObject("home_view").put("sell_goods", 1);
        boolean[] loaded = {false};
        ConfigManager.getInstance().fetchHomeTabs(app, complete -> loaded[0] = complete);
        assertTrue(Host.waitUntil(() -> loaded[0]));
        ThemeManager.getInstance().init(app); // as LoadingActivity does
        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        SellGoodsView strip = MainTabs.find(home.getWindow().getDecorView(), SellGoodsView.class).get(0);
        View item = strip.findViewById(R.id.row1).findViewById(slot);
        assertTrue(Host.waitUntil(() -> ((TextView) item.findViewById(R.id.title)).getText().length() > 0));
        item.performClick();
        return follow(home, HotSaleDetailActivity.class);
    }

    @Test
    public void anItemOfTheHomeStripIsBoughtFromTheBalance() throws Exception {
        assertTrue(login("13800000001", "secret1").isSuccess());
        // the strip: the items in stock, best sellers first; the middle one is the headphones
        Activity detail = openDetailFromHome(R.id.item_center);
        assertTrue(Host.waitUntil(() -> text(detail, R.id.title_text).equals("Headphones")));
        assertEquals("￥280", text(detail, R.id.price_text));
        Host.screenshot(detail, "hotsale-1-detail");

        detail.findViewById(R.id.btn_buy).performClick();
        Activity pay = follow(detail, HotSalePayActivity.class);
        assertEquals("Headphones", text(pay, R.id.goods_title));
        assertTrue(Host.waitUntil(() -> text(pay, R.id.balance_value_view).contains("500")));
        Host.screenshot(pay, "hotsale-2-pay");

        pay.findViewById(R.id.btn_ok).performClick();
        Intent paid = started(pay, HotSalePayResultActivity.class);
        JSONObject order = server.store.where("hotsale_orders", "uid", "10001").get(1);
        assertEquals(order.getLong("order_id"), paid.getLongExtra(HotSalePayResultActivity.KEY_ORDER_ID, 0));
        assertEquals(2, order.getInt("order_status"));
        assertEquals(220, server.store.userById("10001").json.getInt("balance"));
        assertEquals(19, server.store.find("hotsale", "id", 701).getInt("stock"));
        assertTrue(pay.isFinishing());

        Activity result = Robolectric.buildActivity(HotSalePayResultActivity.class, paid).setup().get();
        assertEquals("恭喜您已支付成功!", text(result, R.id.top_title_des));
        assertTrue(result.findViewById(R.id.btn_left).isShown());
        Host.screenshot(result, "hotsale-3-paid");

        // the orders list: the new order waits for its address, above the shipped one
        result.findViewById(R.id.btn_right).performClick();
        Activity history = follow(result, HotSaleBuyHistoryActivity.class);
        assertTrue(Host.waitUntil(() -> orders(history).size() == 2));
        assertEquals("[Headphones: 请填写收货地址, Phone card 50: 已发货]", orders(history).toString());
        Host.screenshot(history, "hotsale-4-orders");
    }

    @Test
    public void buyingNeedsALoginAndEnoughBalance() throws Exception {
        // logged out, "buy" asks for a login first
        Activity detail = openDetailFromHome(R.id.item_center);
        assertTrue(Host.waitUntil(() -> text(detail, R.id.title_text).equals("Headphones")));
        detail.findViewById(R.id.btn_buy).performClick();
        started(detail, LoginActivity.class);

        // Bob's 20 coins don't pay for it: the result screen says so and sends him back to pay
        assertTrue(login("13800000002", "secret2").isSuccess());
        detail.findViewById(R.id.btn_buy).performClick();
        Activity pay = follow(detail, HotSalePayActivity.class);
        pay.findViewById(R.id.btn_ok).performClick();
        Intent failed = started(pay, HotSalePayResultActivity.class);
        assertEquals(0, failed.getLongExtra(HotSalePayResultActivity.KEY_ORDER_ID, -1));
        assertFalse(pay.isFinishing());
        Activity result = Robolectric.buildActivity(HotSalePayResultActivity.class, failed).setup().get();
        assertEquals("抱歉，您支付失败!", text(result, R.id.top_title_des));
        assertFalse(result.findViewById(R.id.btn_left).isShown());
        result.findViewById(R.id.btn_right).performClick();
        assertTrue(result.isFinishing());
        assertEquals(20, server.store.userById("10002").json.getInt("balance"));
        assertEquals(20, server.store.find("hotsale", "id", 701).getInt("stock"));
        assertTrue(server.store.where("hotsale_orders", "uid", "10002").isEmpty());

        // a detail opened without an item id closes at once
        assertTrue(Robolectric.buildActivity(HotSaleDetailActivity.class).setup().get().isFinishing());
    }

    @Test
    public void anOrderIsSentToTheDefaultAddress() throws Exception {
        assertTrue(login("13800000001", "secret1").isSuccess());
        server.store.table("hotsale_orders").put(new JSONObject().put("order_id", 8002).put("hsid", 701).put("uid", "10001").put("price", 280)
                .put("order_status", 2).put("shipping_type", 0).put("buy_time", "2026-01-06 10:00:00"));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CommandUtil.executeCommand(host, "63");
        Activity history = follow(host, HotSaleBuyHistoryActivity.class);
        assertTrue(Host.waitUntil(() -> orders(history).size() == 2));
        TextView fill = MainTabs.find(history.getWindow().getDecorView(), HotSaleRecentItemView.class).get(0).findViewById(R.id.to_do);
        assertEquals("填写地址", fill.getText().toString());
        fill.performClick();

        // the confirm screen shows Alice's default address; confirming sends it, and the order waits for shipment
        Activity confirm = follow(history, ConfirmActivity.class);
        assertTrue(Host.waitUntil(() -> text(confirm.findViewById(R.id.address_container), R.id.top_title).equals("Receiver: Alice Wang")));
        assertEquals("购买价格: ￥280", text(confirm, R.id.lucky_number));
        confirm.findViewById(R.id.confirm_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick(); // the right button: OK
        assertTrue(Host.waitUntil(confirm::isFinishing));
        JSONObject order = server.store.find("hotsale_orders", "order_id", 8002);
        assertEquals(3, order.getInt("order_status"));
        assertEquals("1 Keji Road", order.getJSONObject("receipt_info").getString("address"));
    }

    @Test
    public void aShippedOrderIsConfirmedAsReceived() throws Exception {
        assertTrue(login("13800000001", "secret1").isSuccess());
        // as the command "63" of a message opens the orders list
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CommandUtil.executeCommand(host, "63");
        Activity history = follow(host, HotSaleBuyHistoryActivity.class);
        assertTrue(Host.waitUntil(() -> orders(history).size() == 1));
        HotSaleRecentItemView row = MainTabs.find(history.getWindow().getDecorView(), HotSaleRecentItemView.class).get(0);
        // its shipping details: the receiver, the express and the tracking number
        Activity shipped = shipping(history, row, "Shipped");
        assertEquals("Receiver: Alice Wang", text(shipped, R.id.receiver_name));
        assertEquals("Address: Guangdong Shenzhen Nanshan 1 Keji Road", text(shipped, R.id.receiver_address));
        assertEquals("Express: SF", text(shipped, R.id.express));
        assertEquals("Tracking number: SF1001002003", text(shipped, R.id.express_num));
        TextView confirm = row.findViewById(R.id.to_do);
        assertEquals("确认收货", confirm.getText().toString());
        confirm.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Have you received the goods?", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        dialog.findViewById(R.id.cancel).performClick(); // the right button: OK
        assertTrue(Host.waitUntil(() -> server.store.find("hotsale_orders", "order_id", 8001).getInt("order_status") == 5));
        assertEquals("Receiver: Alice Wang", text(shipping(history, row, "Received"), R.id.receiver_name));
    }

    /** Taps the row's "Shipping" and waits for the order to load: its status title and its receiver. */
    private static Activity shipping(Activity history, HotSaleRecentItemView row, String title) throws Exception {
        row.findViewById(R.id.show_detail).performClick();
        Activity info = follow(history, ReceiverInfoShowActivity.class);
        assertTrue(Host.waitUntil(() -> text(info, R.id.status_title).equals(title) && text(info, R.id.receiver_name).startsWith("Receiver: ")));
        return info;
    }
}
