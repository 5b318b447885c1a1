package com.bralazo.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.api.model.UserManager;
import com.bralazo.ApiUrls;
import com.bralazo.Host;
import com.bralazo.Main.CartActivity;
import com.bralazo.Main.MainTabs;
import com.bralazo.MainActivity;
import com.bralazo.activity.WealthyGodActivity;
import com.bralazo.message.CommandUtil;
import com.bralazo.rebate.RebateDetailActivity;
import com.bralazo.theme.ThemeManager;
import com.bralazo.util.AppPreferences;
import com.bralazo.util.WebUrls;
import com.millionaire.happybuy.R;
import com.pay.ChargeActivity;
import com.pulltorefresh.PullToRefreshWebView;

import backend.BackendServer;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The in-app browser: a command opens one of the backend's pages, and each bridge call the page may
 * make (through the "yyg" object the WebView hands to its scripts) reaches the app. Robolectric runs
 * no page scripts, so the test calls the bridge as the page would; it fetches the page itself.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowserTest {
    private BackendServer server;
    private Context app;

    @Before
    public void startBackend() throws Exception {
        server = Host.startBackend(true);
        app = RuntimeEnvironment.getApplication();
        UserManager.logout(app);
        ThemeManager.getInstance().init(app); // as LoadingActivity does
    }

    @After
    public void stopBackend() {
        UserManager.logout(app);
        server.stop();
    }

    /** Runs the command from a screen; opens the screen it starts. */
    private static Activity command(String command) {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        CommandUtil.executeCommand(from, command);
        Intent next = shadowOf(from).getNextStartedActivity();
        return (Activity) Robolectric.buildActivity(classOf(next), next).setup().get();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static WebView web(Activity browser) {
        return ((PullToRefreshWebView) browser.findViewById(R.id.web_view)).getRefreshableView();
    }

    /** Reports the page's load to the browser's client, as the WebView does (Robolectric's doesn't on loadUrl). */
    private static void pageLoads(WebView web, String url) {
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, url, null);
        client.onPageFinished(web, url);
    }

    /** The page at url as the backend serves it ("" with any other code than 200). */
    private static String fetch(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (c.getResponseCode() != 200) {
            return "";
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static Intent next(Activity a) {
        Host.idle(100);
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void aCommandOpensTheServersPageAndThePagesBridgeCallsReachTheApp() throws Exception {
        MainTabs.syncConfig();
        MainTabs.login("13800000001", "secret1");
        Activity browser = command("11#" + WebUrls.guideUrl);
        WebView web = web(browser);
        assertEquals(WebUrls.guideUrl + "?chn=official", shadowOf(web).getLastLoadedUrl());
        assertTrue(fetch(shadowOf(web).getLastLoadedUrl()).contains("<title>How to play</title>"));

        pageLoads(web, shadowOf(web).getLastLoadedUrl());
        JavaScriptUtil yyg = (JavaScriptUtil) shadowOf(web).getJavascriptInterface("yyg");
        assertTrue(yyg.getUserInfo(), yyg.getUserInfo().matches("\\{\"token\":\"[\\w-]+\",\"userID\":\"10001\",\"nickname\":\"Alice\",.*\\}"));
        assertEquals(1, yyg.getVersionCode());
        assertEquals("k3y-2026", yyg.getFlyKey()); // the signing key from the presets
        assertTrue(yyg.isActive());
        assertTrue(!yyg.shouldNotifyCart());
        yyg.setReceiveZeroBuyNotificaton(true);
        assertTrue(yyg.canReceiveZeroBuyNotification() && AppPreferences.isZeroBuyNotify(app));

        yyg.saveToClipBoard("INVITE-10001");
        Host.idle(100);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("INVITE-10001", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        yyg.executeCommand("19", null);
        assertEquals(RebateDetailActivity.class.getName(), next(browser).getComponent().getClassName());
        yyg.goRechargeWithAmount(50);
        Intent charge = next(browser);
        assertEquals(ChargeActivity.class.getName(), charge.getComponent().getClassName());
        assertEquals(50, charge.getIntExtra("KEY_CHARGE_AMOUNT", 0));
        yyg.goHome();
        assertEquals(MainActivity.class.getName(), next(browser).getComponent().getClassName());

        pageLoads(web, "http://other.example/page"); // the user follows a link to another site: no session there
        assertEquals("", yyg.getUserInfo());

        yyg.hideNativeTopBar();
        Host.idle(100);
        assertEquals(View.GONE, browser.findViewById(R.id.top_bar).getVisibility());
        yyg.goBack(); // nothing to go back to in the page: the browser closes
        Host.idle(100);
        assertTrue(browser.isFinishing());
    }

    @Test
    public void everyPageTheAppNamesIsServed() throws Exception {
        for (Class<?> owner : new Class<?>[] {WebUrls.class, CommandUtil.class, ApiUrls.class}) {
            for (Field f : owner.getFields()) {
                String url = Modifier.isStatic(f.getModifiers()) && f.getType() == String.class ? (String) f.get(null) : "";
                if (url.startsWith(ApiUrls.webBaseUrl) && !url.contains("/api/") && !url.equals(ApiUrls.webBaseUrl)) {
                    assertTrue(url, fetch(url.replace("%s", "1006").replace("/receive_cards/1006/1006", "/cards_invite")).contains("<title>"));
                }
            }
        }
    }

    @Test
    public void theWealthyGodPageHasACartButton() throws Exception {
        Activity page = command("11#" + CommandUtil.wealthyGodUrl);
        assertEquals(WealthyGodActivity.class, page.getClass());
        assertTrue(fetch(shadowOf(web(page)).getLastLoadedUrl()).contains("<title>Wealthy god</title>"));
        assertTrue(((JavaScriptUtil) shadowOf(web(page)).getJavascriptInterface("yyg")).shouldNotifyCart());
        Host.screenshot(page, "wealthy-god");
        page.findViewById(R.id.share).performClick();
        Intent cart = shadowOf(page).getNextStartedActivity();
        assertEquals(CartActivity.class.getName(), cart.getComponent().getClassName());
        assertTrue(cart.getBooleanExtra("extra_refresh", false));
    }

    @Test
    public void payLinksLeaveThePageAndNoAddressClosesIt() throws Exception {
        Activity empty = Robolectric.buildActivity(BrowserActivity.class, new Intent(app, BrowserActivity.class)).setup().get();
        assertTrue(empty.isFinishing());

        Activity pay = command("11#" + server.url() + "/pay/cashier/1");
        WebView web = web(pay);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "alipays://platformapi/startapp?appId=1&scheme=alipays");
        assertEquals("未安装支付宝", ShadowToast.getTextOfLatestToast());
        assertTrue(pay.isFinishing());

        Activity wx = command("11#" + server.url() + "/pay/cashier/1");
        shadowOf(web(wx)).getWebViewClient().shouldOverrideUrlLoading(web(wx), "weixin://wap/pay?prepayid=7");
        assertEquals("weixin://wap/pay?prepayid=7", shadowOf(wx).getNextStartedActivity().getDataString());
        assertTrue(wx.isFinishing());

        Activity back = command("11#" + server.url() + "/pay/cashier/1");
        shadowOf(web(back)).getWebViewClient().shouldOverrideUrlLoading(web(back), server.url() + "/api/v1/pay/shenfutong/return/?id=1");
        assertTrue(back.isFinishing());
    }
}
