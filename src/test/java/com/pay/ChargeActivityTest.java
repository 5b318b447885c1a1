package com.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.bralazo.cart.CartPayTest.eventually;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.api.model.UserManager;
import com.bralazo.Host;
import com.bralazo.Main.MainTabs;
import com.bralazo.activity.BuyResultConfirmActivity;
import com.bralazo.browser.BrowserActivity;
import com.millionaire.happybuy.R;
import com.millionaire.happybuy.wxapi.WXPayEntryActivity;
import com.switfpass.pay.activity.PayActivity;
import com.switfpass.pay.activity.PayPlugin;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Topping up the balance through a pay channel; the channels are billing stand-ins that don't pay. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChargeActivityTest {
    private BackendServer server;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void startBackend() throws Exception {
        server = Host.startBackend(true);
        UserManager.logout(app);
    }

    @After
    public void stopBackend() {
        PayPlugin.setTestResult("fail");
        UserManager.logout(app);
        server.stop();
    }

    /** Logs Alice in and opens the top-up screen from the balance on the "my" tab. */
    private ActivityController<ChargeActivity> openCharge() throws Exception {
        assertTrue(MainTabs.login("13800000001", "secret1").isSuccess());
        Activity home = MainTabs.open("my");
        home.findViewById(R.id.balance_view_frame).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(ChargeActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<ChargeActivity> controller = Robolectric.buildActivity(ChargeActivity.class, intent).setup();
        assertTrue(eventually(() -> channels(controller.get()).getChildCount() > 0));
        return controller;
    }

    private static ListView channels(Activity charge) {
        return MainTabs.find(charge.findViewById(R.id.payMethodListView), ListView.class).get(0);
    }

    /** Picks the channel row with the name and taps top up. */
    private static void charge(Activity charge, String channel) throws Exception {
        ListView list = channels(charge);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (MainTabs.find(list.getChildAt(i), TextView.class).get(0).getText().toString().equals(channel)) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        charge.findViewById(R.id.chargeButton).performClick();
        Host.idle(5_000); // the button is off for 5 seconds
    }

    /** Runs the screen the channel opened for a result and hands its answer back. */
    private static void answer(Activity charge, Class<? extends Activity> screen) throws Exception {
        assertTrue(eventually(() -> shadowOf(charge).peekNextStartedActivityForResult() != null));
        ShadowActivity.IntentForResult started = shadowOf(charge).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        Activity channel = Robolectric.buildActivity(screen, started.intent).setup().get();
        shadowOf(charge).receiveResult(started.intent, shadowOf(channel).getResultCode(), shadowOf(channel).getResultIntent());
    }

    private List<JSONObject> orders() {
        return server.store.where("pay_orders", "uid", "10001");
    }

    @Test
    public void aTopUpThroughAChannelEndsNotPaid() throws Exception {
        ChargeActivity charge = openCharge().get();
        assertEquals("500", ((TextView) charge.findViewById(R.id.charge_balance)).getText().toString());
        assertTrue(eventually(() -> charge.findViewById(R.id.tips_container_top).isShown()));
        assertEquals("Popular", ((TextView) charge.findViewById(R.id.amount2tip)).getText().toString());
        Host.screenshot(charge, "charge");

        charge.findViewById(R.id.amount2Button).performClick();
        charge(charge, "Alipay");
        answer(charge, PayActivity.class);
        assertTrue(eventually(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(1, orders().size());
        assertEquals(18, orders().get(0).getInt("channel"));
        assertEquals(50, orders().get(0).getInt("amount"));
        assertEquals(0, orders().get(0).getInt("status"));
        assertEquals(500, server.store.userById("10001").json.getInt("balance"));
    }

    @Test
    public void aPaidTopUpReturnsSuccessAndLogsTheSessionOut() throws Exception {
        ChargeActivity charge = openCharge().get();
        PayPlugin.setTestResult("success");
        charge(charge, "Alipay");
        answer(charge, PayActivity.class);
        assertTrue(eventually(() -> "支付成功".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(61681, shadowOf(charge).getResultCode());
        assertTrue(charge.isFinishing());
        // what ChargeActivity.finishWithSuccess says: the session is logged out
        assertTrue(eventually(() -> UserManager.getSession(app) == null));
    }

    @Test
    public void anEmptyAmountIsRaisedToTheMinimumAndAnUnpaidOrderIsBeingConfirmed() throws Exception {
        MainTabs.syncConfig(); // the store check passed: every channel is offered
        ActivityController<ChargeActivity> controller = openCharge();
        ChargeActivity charge = controller.get();
        charge.findViewById(R.id.amountEditText).performClick(); // the custom amount, left empty
        charge(charge, "Bank card");
        assertTrue(ShadowToast.showedToast("单次充值最少10元,已自动为您修改"));
        assertTrue(eventually(() -> shadowOf(charge).peekNextStartedActivity() != null));
        assertEquals(10, orders().get(0).getInt("amount"));
        Intent cashier = shadowOf(charge).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), cashier.getComponent().getClassName());
        assertTrue(cashier.getStringExtra("BrowserActivity.KEY_URL").endsWith("/pay/cashier/" + orders().get(0).getString("id")));

        // back from the cashier page: the order is checked, and it isn't paid
        controller.pause().resume();
        assertTrue(eventually(() -> charge.isFinishing()));
        assertEquals("支付确认中", ShadowToast.getTextOfLatestToast());
        assertEquals(BuyResultConfirmActivity.class.getName(), shadowOf(charge).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eachChannelHandsTheOrderToItsSdk() throws Exception {
        MainTabs.syncConfig();
        ChargeActivity charge = openCharge().get();
        // WeChat pay (Ping++) through the app's WeChat entry screen, which has no WeChat answer
        charge(charge, "WeChat pay");
        answer(charge, WXPayEntryActivity.class);
        assertTrue(eventually(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast())));
        // DL pay's SDK and the phone bill's answer not paid
        charge(charge, "Quick pay");
        assertTrue(eventually(() -> "支付失败 支付服务不可用".equals(ShadowToast.getTextOfLatestToast())));
        charge(charge, "Phone bill");
        assertTrue(eventually(() -> "支付服务不可用".equals(ShadowToast.getTextOfLatestToast())));
        // WeChat's web pay needs WeChat, then shows the pay page, which hands over to WeChat
        charge(charge, "WeChat web pay");
        assertEquals("Please install WeChat first", ShadowToast.getTextOfLatestToast());
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(app.getPackageManager()).installPackage(weChat);
        charge(charge, "WeChat web pay");
        assertTrue(eventually(() -> shadowOf(charge).peekNextStartedActivity() != null));
        Intent wap = shadowOf(charge).getNextStartedActivity();
        assertEquals(WAPPayActivity.class.getName(), wap.getComponent().getClassName());
        Activity page = Robolectric.buildActivity(WAPPayActivity.class, wap).setup().get();
        WebView web = MainTabs.find(page.getWindow().getDecorView(), WebView.class).get(0);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/pay/cashier/" + orders().get(3).getString("id")));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "weixin://wap/pay?prepayid=1");
        assertEquals("weixin://wap/pay?prepayid=1", shadowOf(page).getNextStartedActivity().getDataString());
        assertTrue(page.isFinishing());
        assertEquals("[1, 21, 9, 13]", channelsOf(orders()));
    }

    private static String channelsOf(List<JSONObject> orders) {
        StringBuilder out = new StringBuilder("[");
        for (JSONObject o : orders) {
            out.append(out.length() > 1 ? ", " : "").append(o.optInt("channel"));
        }
        return out.append("]").toString();
    }
}
