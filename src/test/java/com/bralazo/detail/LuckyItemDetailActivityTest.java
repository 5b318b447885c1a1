package com.bralazo.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.api.intent.BuyData;
import com.api.model.UserManager;
import com.api.net.PayHelper;
import com.bralazo.Host;
import com.bralazo.Main.MainTabs;
import com.bralazo.activity.BuyActivity;
import com.bralazo.cart.CartDataManager;
import com.bralazo.user.LoginActivity;
import com.bralazo.theme.ThemeManager;
import com.bralazo.util.AppPreferences;
import com.millionaire.happybuy.R;
import com.pulltorefresh.PullToRefreshListView;

import backend.BackendServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The item detail: one term with its progress, the goods' last winner, my numbers and the buy
 * records, all from the backend; buying it now or adding it to the cart through the count dialog.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1200dp")
public class LuckyItemDetailActivityTest {
    private BackendServer server;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void startBackend() throws Exception {
        server = Host.startBackend(true);
        ThemeManager.getInstance().init(app); // as LoadingActivity does
        UserManager.logout(app);
        AppPreferences.setProgressGuideShown(app, true);
        AppPreferences.setComputeGuideShown(app, true);
        AppPreferences.setChooseGuideViewState(app, false);
    }

    @After
    public void stopBackend() {
        UserManager.logout(app);
        server.stop();
    }

    /** The buy records' buyers and counts, as the list shows them. */
    private static List<String> records(LuckyItemDetailActivity detail) {
        List<String> out = new ArrayList<String>();
        ListView list = ((PullToRefreshListView) detail.findViewById(R.id.list_view)).getRefreshableView();
        for (View row : Detail.rows(list)) {
            out.add(String.join(" ", Detail.texts(row)).replaceAll(" [0-9-]+ [0-9:.]+$", ""));
        }
        return out;
    }

    @Test
    public void aHomeRowOpensItsTermWithProgressWinnerMyNumbersAndRecords() throws Exception {
        assertTrue(MainTabs.login("13800000001", "secret1").isSuccess());
        AppPreferences.setProgressGuideShown(app, false);
        LuckyItemDetailActivity detail = Detail.fromHome("Phone X");
        List<String> texts = Detail.texts(detail);
        assertTrue(texts.toString(), texts.contains("On now 第12期: Phone X 64G"));
        assertTrue(texts.contains("Total 5000") && texts.contains("Left 1900"));
        // the goods' last draw, term 11, won by Alice
        assertTrue(texts.toString(), texts.contains("Alice") && texts.contains("Lucky number: 10003127") && texts.contains("Bought 30 times"));
        assertTrue(texts.containsAll(java.util.Arrays.asList("You joined 3 times. Your numbers:", "10003098", "10003099", "10003100")));
        assertEquals("[Alice (IP 10.0.0.1) bought 3 times, Bob (IP 10.0.0.2) bought 2 times, Carol (IP 10.0.0.3) bought 3095 times]",
                records(detail).toString());

        // the first visit explains the progress bar, in two steps
        assertTrue(Host.waitUntil(() -> detail.findViewById(R.id.guide_progress_container).getVisibility() == View.VISIBLE));
        Host.screenshot(detail, "detail-1-guide");
        detail.findViewById(R.id.next).performClick();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.guide_2_top).getVisibility());
        detail.findViewById(R.id.iknow).performClick();
        assertEquals(View.GONE, detail.findViewById(R.id.guide_progress_container).getVisibility());
        assertTrue(AppPreferences.isProgressGuideShown(app));
        Host.screenshot(detail, "detail-2-phone");
    }

    @Test
    public void addingToTheCartTakesTheChosenUnits() throws Exception {
        assertTrue(MainTabs.login("13800000001", "secret1").isSuccess());
        LuckyItemDetailActivity detail = Detail.fromHome("Gold bar");
        detail.findViewById(R.id.cart_add).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View panel = dialog.getWindow().getDecorView();
        assertEquals("Add to cart", Detail.texts(panel).get(Detail.texts(panel).size() - 1));
        Detail.withText(panel, "50").performClick();
        Host.screenshot(detail, "detail-3-cart-dialog");
        dialog.findViewById(R.id.submit).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(Host.waitUntil(() -> !server.store.where("carts", "uid", "10001").isEmpty()));
        JSONObject row = server.store.where("carts", "uid", "10001").get(0);
        assertEquals("1003", row.getString("activity_id"));
        assertEquals(50, row.getInt("quantity"));
        assertTrue(Host.waitUntil(() -> CartDataManager.getInstance().getCartItems().size() == 1));
        assertFalse(detail.isFinishing());
    }

    @Test
    public void buyNowWithTheCountLeftEmptyBuysOneUnit() throws Exception {
        assertTrue(MainTabs.login("13800000001", "secret1").isSuccess());
        LuckyItemDetailActivity detail = Detail.fromHome("Gold bar");
        detail.findViewById(R.id.buy_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit)).setText("");
        dialog.findViewById(R.id.submit).performClick();
        Intent pay = Detail.started(detail);
        assertEquals(BuyActivity.class.getName(), pay.getComponent().getClassName());
        BuyData data = pay.getParcelableExtra("KEY_BUY_DATA");
        assertEquals(10, data.amount); // one unit of a goods sold in tens
        assertEquals("1003", data.title);
        assertTrue(detail.isFinishing());
    }

    @Test
    public void loggedOutBuyingAsksToLogInFirst() throws Exception {
        LuckyItemDetailActivity detail = Detail.fromHome("Phone X");
        assertTrue(Detail.texts(detail).contains("Log in to see your numbers"));
        detail.findViewById(R.id.buy_button).performClick();
        Intent login = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertFalse(ShadowDialog.getLatestDialog() instanceof BuyDialog);
    }

    @Test
    public void reachingTheBuyLimitRefusesTheCountDialog() throws Exception {
        assertTrue(MainTabs.login("13800000001", "secret1").isSuccess());
        server.store.find("terms", "id", "1004").put("buy_limit", 3);
        String token = server.store.userById("10001").token();
        assertTrue(PayHelper.getInstance().purchaseQuantity(3, "1004", 0, "10001", token, null, -1).isSuccess());
        LuckyItemDetailActivity detail = Detail.fromHome("Headphones");
        assertTrue(Detail.texts(detail).contains("You joined 3 times. Your numbers:"));
        detail.findViewById(R.id.buy_button).performClick();
        assertEquals("超过限购人次", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof BuyDialog);
    }

    @Test
    public void aDrawnTermShowsItsWinnerAndLeadsToTheTermOnNow() throws Exception {
        LuckyItemDetailActivity detail = Detail.ofTerm("1009");
        List<String> texts = Detail.texts(detail);
        assertTrue(texts.toString(), texts.contains("Drawn 第11期: Phone X 64G"));
        assertTrue(texts.contains("Lucky number: 10003127") && texts.contains("Alice"));
        assertFalse(texts.contains("Left 1900"));
        assertTrue(texts.contains("Term 12 is on now"));
        Host.screenshot(detail, "detail-4-drawn");
        Detail.withText(detail.findViewById(R.id.bottom_frame), "Join now").performClick();
        Intent next = Detail.started(detail);
        assertEquals("1001", ((com.api.model.LotteryItem) next.getSerializableExtra("LuckyItemDetailActivity.KEY_DATA")).id);
    }

    @Test
    public void aFullTermCountsDownAndThenShowsItsWinner() throws Exception {
        // Carol's seeded records hold the 48 numbers sold; Alice buys the last 2
        server.store.config.put("reveal_delay_ms", 1000);
        assertTrue(MainTabs.login("13800000001", "secret1").isSuccess());
        String token = server.store.userById("10001").token();
        assertTrue(PayHelper.getInstance().purchaseQuantity(2, "1005", 0, "10001", token, null, -1).isSuccess());
        LuckyItemDetailActivity detail = Detail.ofTerm("1005");
        assertTrue(Detail.texts(detail).contains("Drawing 第201期: Phone card 50"));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.timer_layout).getVisibility());
        assertTrue(Host.waitUntil(() -> Detail.texts(detail).contains("Drawn 第201期: Phone card 50")));
        String lucky = server.store.find("terms", "id", "1005").getString("lucky_number");
        boolean alices = lucky.equals("10000049") || lucky.equals("10000050");
        assertTrue(Detail.texts(detail).toString(), Detail.texts(detail).containsAll(java.util.Arrays.asList(alices ? "Alice" : "Carol",
                "Lucky number: " + lucky, alices ? "Bought 2 times" : "Bought 48 times")));
    }

    @Test
    public void anUnknownTermShowsTheErrorView() throws Exception {
        LuckyItemDetailActivity detail = Detail.ofTerm("4711");
        assertEquals(View.VISIBLE, detail.findViewById(R.id.emptyView).getVisibility());
        assertTrue(Detail.texts(detail).toString(), Detail.texts(detail).contains("This item could not be loaded"));
    }
}
