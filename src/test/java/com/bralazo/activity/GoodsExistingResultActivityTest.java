package com.bralazo.activity;

import static com.bralazo.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.api.model.UserManager;
import com.api.net.PayHelper;
import com.bralazo.Host;
import com.bralazo.Main.MainTabs;
import com.bralazo.browser.BrowserActivity;
import com.bralazo.detail.Detail;
import com.bralazo.detail.LuckyItemDetailActivity;
import com.bralazo.theme.ThemeManager;
import com.bralazo.util.AppPreferences;
import com.millionaire.happybuy.R;

import backend.BackendServer;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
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

/**
 * The draw: the buy that fills a term draws it from the last buys of the site, and the calculation
 * screen shows A (with the buys it adds up), B and the lucky number, whose owner the detail names.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h900dp")
public class GoodsExistingResultActivityTest {
    private BackendServer server;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void startBackend() throws Exception {
        server = Host.startBackend(true);
        ThemeManager.getInstance().init(app);
        UserManager.logout(app);
        AppPreferences.setProgressGuideShown(app, true);
        AppPreferences.setComputeGuideShown(app, true);
    }

    @After
    public void stopBackend() {
        UserManager.logout(app);
        server.stop();
    }

    private GoodsExistingResultActivity open(String id, int price) {
        Intent intent = new Intent(app, GoodsExistingResultActivity.class).putExtra("activity_id", id).putExtra("activity_price", price);
        return Robolectric.buildActivity(GoodsExistingResultActivity.class, intent).setup().get();
    }

    /** Buys units of a term through the app's own purchase call, as the user who is logged in. */
    private void buy(String phone, String password, String uid, int units, String term) throws Exception {
        assertTrue(MainTabs.login(phone, password).isSuccess());
        assertTrue(PayHelper.getInstance().purchaseQuantity(units, term, 0, uid, server.store.userById(uid).token(), null, -1).isSuccess());
    }

    @Test
    public void aFullTermIsDrawnFromTheLastBuysAndItsCalculationIsShown() throws Exception {
        server.store.config.put("reveal_delay_ms", 0);
        server.store.userById("10002").json.put("balance", 600);
        buy("13800000001", "secret1", "10001", 400, "1006");
        Thread.sleep(5);
        buy("13800000002", "secret2", "10002", 500, "1006"); // the coffee machine's 900 units are sold

        // the rule, worked out here from the backend's records: the times of the site's buys, newest first
        List<JSONObject> buys = new ArrayList<JSONObject>();
        for (int i = 0; i < server.store.table("records").length(); i++) {
            buys.add(server.store.table("records").getJSONObject(i));
        }
        buys.sort((a, b) -> Long.compare(b.optLong("ts"), a.optLong("ts")));
        long sum = 0;
        for (JSONObject b : buys) {
            sum += Long.parseLong(new SimpleDateFormat("HHmmssSSS").format(new Date(b.getLong("ts"))));
        }
        long a = sum;
        long lucky = a % 900 + 10000001;
        String winner = lucky <= 10000400 ? "Alice" : "Bob";

        GoodsExistingResultActivity calc = open("1006", 900);
        assertTrue(Host.waitUntil(() -> text(calc, R.id.a_value).equals("=" + a)));
        assertEquals("=900", text(calc, R.id.b_value));
        assertEquals("Lucky number = A mod B + 10000001 = " + lucky, text(calc, R.id.result_value));
        calc.findViewById(R.id.btn_ex_a_layout).performClick();
        ListView list = (ListView) ((android.view.ViewGroup) calc.findViewById(R.id.a_frame)).getChildAt(0);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals("Hide the buys", text(calc, R.id.btn_ex_a));
        List<View> rows = Detail.rows(list);
        assertEquals(buys.size(), rows.size());
        assertTrue(Detail.texts(rows.get(0)).toString(), Detail.texts(rows.get(0)).get(2).equals("Bob"));
        Host.idle(300);
        Host.screenshot(calc, "draw-1-calculation");

        // the term's detail names the owner of that number, and its calculation link shows the same
        LuckyItemDetailActivity detail = Detail.ofTerm("1006");
        List<String> texts = Detail.texts(detail);
        assertTrue(texts.toString(), texts.contains("Drawn 第3期: Coffee machine") && texts.contains(winner)
                && texts.contains("Lucky number: " + lucky));
        assertEquals(winner, server.store.userById(server.store.find("terms", "id", "1006").getString("winner_uid")).json.getString("nick_name"));
        Host.screenshot(detail, "draw-2-detail");
        ((View) Detail.withText(detail.getWindow().getDecorView(), "Lucky number: " + lucky).getParent()).performClick();
        String url = Detail.started(detail).getStringExtra(BrowserActivity.KEY_URL);
        assertEquals(server.url() + "/calculate/1006", url);
        try (InputStream in = new URL(url).openStream()) {
            String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(page, page.contains("A = " + a + ", B = 900") && page.contains("= " + lucky));
        }
    }

    @Test
    public void aTermNotYetFullShowsNoNumberAndAScreenWithoutATermCloses() throws Exception {
        GoodsExistingResultActivity calc = open("1001", 5000);
        assertTrue(Host.waitUntil(() -> text(calc, R.id.a_value).equals("=being worked out…")));
        assertEquals("Lucky number = A mod B + 10000001 = not drawn yet", text(calc, R.id.result_value));
        assertTrue(open("", 5000).isFinishing());
    }
}
