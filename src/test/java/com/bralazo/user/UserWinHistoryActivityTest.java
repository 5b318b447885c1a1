package com.bralazo.user;

import static com.bralazo.Screens.follow;
import static com.bralazo.Screens.started;
import static com.bralazo.Screens.text;
import static com.bralazo.Screens.toast;
import static com.bralazo.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.api.model.UserManager;
import com.bralazo.Host;
import com.api.net.ConfigManager;
import com.bralazo.Main.MainTabs;
import com.bralazo.Order.OrderAwardActivity;
import com.bralazo.Order.OrderStatusActivity;
import com.bralazo.browser.BrowserActivity;
import com.bralazo.message.CommandUtil;
import com.bralazo.util.AppPreferences;
import com.bralazo.theme.ThemeManager;
import com.bralazo.user.address.ConfirmActivity;
import com.bralazo.user.address.ReceiptInfoSelectActivity;
import com.bralazo.user.address.ReceiverInfoItemView;
import com.bralazo.user.address.ReceiverInfoManageActivity;
import com.bralazo.user.address.ReceiverInfoShowActivity;
import com.bralazo.user.address.VirtualAddressEditActivity;
import com.bralazo.view.TitleBar;
import com.bralazo.view.WinHistoryItemView;
import com.millionaire.happybuy.R;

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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** My wins, opened from the "my" menu's row (command 307), and taking a prize from there. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserWinHistoryActivityTest {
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

    /** Opens the wins list as the menu row does and waits for its one row (Alice won term 1009). */
    private static WinHistoryItemView openWins() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        CommandUtil.executeCommand(screen, "307#");
        Activity page = Robolectric.buildActivity(UserWinHistoryActivity.class, started(UserWinHistoryActivity.class)).setup().get();
        assertTrue(Host.waitUntil(() -> MainTabs.find(page.findViewById(R.id.content_list), WinHistoryItemView.class).size() == 1));
        return MainTabs.find(page.findViewById(R.id.content_list), WinHistoryItemView.class).get(0);
    }

    @Test
    public void claimAWinAsCoins() throws Exception {
        WinHistoryItemView row = openWins();
        assertTrue(((TextView) row.findViewById(R.id.title)).getText().toString().contains("Phone X 64G"));
        assertEquals("You won this prize", ((TextView) row.findViewById(R.id.status)).getText().toString());
        Host.screenshot((Activity) row.getContext(), "win-history");

        // the claim button opens the prize's ways: ship it, coins, credit, or recycling
        row.findViewById(R.id.to_do_container).performClick();
        Activity award = Robolectric.buildActivity(OrderAwardActivity.class, started(OrderAwardActivity.class)).setup().get();
        assertTrue(Host.waitUntil(() -> text(award, R.id.radio_item_4).equals("商品回收(回收价: 4000元)")));
        assertEquals("领取奖品", text(award, R.id.radio_item_1));
        assertTrue(text(award, R.id.radio_item_2).startsWith("兑换5000个欢乐币"));
        assertTrue(text(award, R.id.radio_item_3).startsWith("兑换4500个元宝"));
        Host.screenshot(award, "order-award");

        award.findViewById(R.id.radio_item_2).performClick();
        award.findViewById(R.id.btn_ok).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) confirm.findViewById(R.id.coin_num_view)).getText().toString().contains("5000"));
        confirm.findViewById(R.id.btn_ok).performClick();

        // the coins are paid out and the order's page says so
        Activity status = Robolectric.buildActivity(OrderStatusActivity.class, started(OrderStatusActivity.class)).setup().get();
        assertTrue(Host.waitUntil(() -> text(status, R.id.top_title_des).equals("兑换成功")));
        assertEquals("5000", text(status, R.id.price_text_2));
        Host.screenshot(status, "order-status");
        JSONObject order = server.store.find("orders", "aid", "1009");
        assertEquals(5, order.getInt("status"));
        assertEquals(3, order.getInt("shipping_type"));
        assertEquals(5500, server.store.userById("10001").json.getLong("balance"));
    }

    @Test
    public void aCoinClaimTheServerRefusesIsReportedAsFailed() throws Exception {
        WinHistoryItemView row = openWins();
        row.findViewById(R.id.to_do_container).performClick();
        Activity award = Robolectric.buildActivity(OrderAwardActivity.class, started(OrderAwardActivity.class)).setup().get();
        assertTrue(Host.waitUntil(() -> text(award, R.id.radio_item_2).startsWith("兑换5000个欢乐币")));

        // meanwhile the prize was taken as credit on her other phone: the server refuses the coins
        server.store.find("orders", "aid", "1009").put("status", 5).put("shipping_type", 4);
        award.findViewById(R.id.radio_item_2).performClick();
        award.findViewById(R.id.btn_ok).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertTrue(Host.waitUntil(() -> award.isFinishing() || toast("兑换失败")));
        assertFalse("the refused claim was taken for a success", award.isFinishing());
        assertTrue(toast("兑换失败"));
        assertEquals(500, server.store.userById("10001").json.getLong("balance"));
    }

    /** Takes the row's prize as the goods itself ("领取奖品"): opens the receiver's confirm screen. */
    private static Activity claimTheGoods(WinHistoryItemView row) throws Exception {
        row.findViewById(R.id.to_do_container).performClick();
        Activity award = Robolectric.buildActivity(OrderAwardActivity.class, started(OrderAwardActivity.class)).setup().get();
        assertTrue(Host.waitUntil(() -> text(award, R.id.radio_item_1).equals("领取奖品")));
        award.findViewById(R.id.radio_item_1).performClick();
        award.findViewById(R.id.btn_ok).performClick();
        return follow(award, ConfirmActivity.class);
    }

    /** The receiver lines the confirm screen shows. */
    private static String receiver(Activity confirm) {
        View box = confirm.findViewById(R.id.address_container);
        StringBuilder out = new StringBuilder(text(box, R.id.title));
        for (int id : new int[]{R.id.empty_address_tips, R.id.top_title, R.id.middle_title, R.id.bottom_title}) {
            out.append(box.findViewById(id).isShown() ? " | " + text(box, id) : "");
        }
        return out.toString();
    }

    /** Confirms the shown receiver and says OK to the question. */
    private static void confirmReceiver(Activity confirm) {
        confirm.findViewById(R.id.confirm_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick(); // the right button: OK
    }

    /** Alice's second address, at work, beside her default one. */
    private void addWorkAddress() throws Exception {
        server.store.table("receipts").put(new JSONObject().put("id", 3002).put("uid", "10001").put("shipping_type", 0).put("default", 0)
                .put("name", "Alice at work").put("phone", "13800000003").put("address", "9 Office Park").put("addr_code", "[]"));
    }

    /** The receiver rows a chooser or manage screen lists. */
    private static List<ReceiverInfoItemView> rows(Activity page) {
        return MainTabs.find(page.findViewById(R.id.address_list), ReceiverInfoItemView.class);
    }

    /** Taps the confirm screen's address area and opens the chooser it starts, with Alice's two addresses. */
    private static Activity openChooser(Activity confirm) throws Exception {
        confirm.findViewById(R.id.address_container).performClick();
        Activity chooser = Robolectric.buildActivity(ReceiptInfoSelectActivity.class, shadowOf(confirm).getNextStartedActivityForResult().intent).setup().get();
        assertTrue(Host.waitUntil(() -> rows(chooser).size() == 2));
        return chooser;
    }

    /** Confirms the chooser's pick and hands it back to the confirm screen. */
    private static void pick(Activity confirm, Activity chooser) {
        chooser.findViewById(R.id.bottom_button).performClick();
        assertTrue(chooser.isFinishing());
        shadowOf(confirm).receiveResult(chooser.getIntent(), Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
    }

    @Test
    public void claimAWinToAnotherAddress() throws Exception {
        addWorkAddress();
        Activity confirm = claimTheGoods(openWins());
        String shown = "Ship the prize to | Receiver: Alice Wang | Phone: 13800000001 | Address: Guangdong Shenzhen Nanshan 1 Keji Road";
        Host.waitUntil(() -> receiver(confirm).equals(shown));
        assertEquals(shown, receiver(confirm));
        assertEquals("幸运号码: 10003127", text(confirm, R.id.lucky_number));
        Host.screenshot(confirm, "claim-confirm-address");

        // the receiver is changed in the chooser: the second address
        Activity chooser = openChooser(confirm);
        assertEquals("Choose an address", text(chooser, R.id.title));
        Host.screenshot(chooser, "address-choose");
        rows(chooser).get(1).performClick();
        pick(confirm, chooser);
        assertEquals("Ship the prize to | Receiver: Alice at work | Phone: 13800000003 | Address: 9 Office Park", receiver(confirm));

        confirmReceiver(confirm);
        assertTrue(Host.waitUntil(confirm::isFinishing));
        JSONObject order = server.store.find("orders", "aid", "1009");
        assertEquals(3, order.getInt("status"));
        assertEquals("Alice at work", order.getJSONObject("receipt_info").getString("name"));
    }

    @Test
    public void deletingTheChosenAddressChoosesAnother() throws Exception {
        addWorkAddress();
        Activity confirm = claimTheGoods(openWins());
        assertTrue(Host.waitUntil(() -> receiver(confirm).contains("Alice Wang")));
        Activity chooser = openChooser(confirm);

        // the chosen address (Alice Wang's, listed first) is deleted through Manage
        ((TitleBar) chooser.findViewById(R.id.titlebar)).getRightContainer().performClick();
        ShadowActivity.IntentForResult manage = shadowOf(chooser).getNextStartedActivityForResult();
        Activity manager = Robolectric.buildActivity(ReceiverInfoManageActivity.class, manage.intent).setup().get();
        assertTrue(Host.waitUntil(() -> rows(manager).size() == 2));
        rows(manager).get(0).findViewById(R.id.delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick(); // the right button: OK
        assertTrue(Host.waitUntil(() -> rows(manager).size() == 1));
        assertEquals(null, server.store.find("receipts", "id", 3001));
        manager.finish();
        shadowOf(chooser).receiveResult(manage.intent, Activity.RESULT_CANCELED, null);
        assertTrue(Host.waitUntil(() -> rows(chooser).size() == 1));

        pick(confirm, chooser);
        assertEquals("Ship the prize to | Receiver: Alice at work | Phone: 13800000003 | Address: 9 Office Park", receiver(confirm));
        confirmReceiver(confirm);
        assertTrue(Host.waitUntil(confirm::isFinishing));
        assertEquals("Alice at work", server.store.find("orders", "aid", "1009").getJSONObject("receipt_info").getString("name"));
    }

    @Test
    public void claimAWinToANewPhoneNumber() throws Exception {
        // Bob won term 1008 of a phone card, which is topped up to a phone number; he has none yet
        UserManager.logout(RuntimeEnvironment.getApplication());
        assertTrue(MainTabs.login("13800000002", "secret2").isSuccess());
        Activity confirm = claimTheGoods(openWins());
        // with no number yet, the address area asks for one and the confirm button is off
        assertTrue(Host.waitUntil(() -> receiver(confirm).equals("Top up the prize to | No phone number yet: tap here to add one")));
        assertFalse(confirm.findViewById(R.id.confirm_button).isEnabled());
        Host.screenshot(confirm, "claim-confirm-no-phone");

        confirm.findViewById(R.id.address_container).performClick();
        ShadowActivity.IntentForResult add = shadowOf(confirm).getNextStartedActivityForResult();
        Activity editor = Robolectric.buildActivity(VirtualAddressEditActivity.class, add.intent).setup().get();
        assertEquals("Add a phone number", text(editor, R.id.title));
        type(editor, R.id.number_value, "13900000002");
        editor.findViewById(R.id.submit_button).performClick();
        assertTrue(Host.waitUntil(editor::isFinishing));
        shadowOf(confirm).receiveResult(add.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        assertEquals("Top up the prize to | Phone number: 13900000002", receiver(confirm));
        Host.screenshot(confirm, "claim-confirm-phone");

        confirmReceiver(confirm);
        assertTrue(Host.waitUntil(confirm::isFinishing));
        JSONObject order = server.store.find("orders", "aid", "1008");
        assertEquals(3, order.getInt("status"));
        assertEquals("13900000002", order.getJSONObject("receipt_info").getString("number"));
        assertEquals(1, order.getInt("shipping_type"));
    }

    @Test
    public void followAShippedPrizeAndConfirmIt() throws Exception {
        // the prize was sent to Alice's address, and the operator has shipped it
        JSONObject receiver = server.store.find("receipts", "id", 3001);
        server.store.table("orders").put(new JSONObject().put("id", 7001).put("play", 0).put("aid", "1009").put("gid", 1).put("uid", "10001")
                .put("status", 4).put("shipping_type", 0).put("receipt_info", new JSONObject(receiver.toString()))
                .put("shipping", new JSONObject().put("express", "SF").put("express_num", "SF1234")));
        WinHistoryItemView row = openWins();
        assertEquals("Shipped", ((TextView) row.findViewById(R.id.status)).getText().toString());

        row.findViewById(R.id.show_detail_container).performClick();
        Activity show = Robolectric.buildActivity(ReceiverInfoShowActivity.class, started(ReceiverInfoShowActivity.class)).setup().get();
        assertTrue(Host.waitUntil(() -> text(show, R.id.express_num).equals("Tracking number: SF1234")));
        assertEquals("Shipped", text(show, R.id.status_title));
        assertEquals("Receiver: Alice Wang", text(show, R.id.receiver_name));
        assertEquals("Address: Guangdong Shenzhen Nanshan 1 Keji Road", text(show, R.id.receiver_address));
        Host.screenshot(show, "receiver-info-show");
        show.findViewById(R.id.shipping_container).performClick();
        assertTrue(started(BrowserActivity.class).getStringExtra(BrowserActivity.KEY_URL).endsWith("/user/my_logistice?type=SF&postid=SF1234"));

        // confirming receipt on the row closes the order
        row.findViewById(R.id.to_do_container).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
        assertTrue(Host.waitUntil(() -> ((TextView) row.findViewById(R.id.status)).getText().toString().equals("收货成功")));
        assertEquals(5, server.store.find("orders", "id", 7001).getInt("status"));
    }

    @Test
    public void withOnlyGuessingOnItsTabListsTheGuessesWon() throws Exception {
        // Alice's guess of 2000 is the lowest unique one of round 600; the server turns guessing on
        server.store.table("bidding_prices").put(new JSONObject().put("bid", 600).put("uid", "10001").put("price", 2000));
        server.store.config.getJSONObject("home_view").put("bidding_goods", 1);
        ConfigManager.getInstance().fetchHomeTabs(RuntimeEnvironment.getApplication(), null);
        assertTrue(Host.waitUntil(() -> AppPreferences.isHomePageBiddingGoods(RuntimeEnvironment.getApplication())));

        Activity page = (Activity) openWins().getContext();
        for (TextView tab : MainTabs.find(page.findViewById(R.id.tab), TextView.class)) {
            if (tab.getText().toString().equals("Guess the price")) {
                ((android.view.View) tab.getParent()).performClick();
            }
        }
        assertTrue(Host.waitUntil(() -> MainTabs.find(page.findViewById(R.id.content_list), com.bralazo.Bidding.history.WinHistoryItemView.class).size() == 1));
        com.bralazo.Bidding.history.WinHistoryItemView row = MainTabs.find(page.findViewById(R.id.content_list), com.bralazo.Bidding.history.WinHistoryItemView.class).get(0);
        assertEquals("Tablet 10 inch", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("支付领取", ((TextView) row.findViewById(R.id.to_do)).getText().toString());
    }
}
