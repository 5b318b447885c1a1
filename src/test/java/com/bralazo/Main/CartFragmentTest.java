package com.bralazo.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.api.model.UserManager;
import com.bralazo.Host;
import com.bralazo.cart.CartDataManager;
import com.bralazo.message.CommandUtil;
import com.bralazo.user.LoginActivity;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The cart tab and the stand-alone cart: what is added shows there and is kept as the code keeps it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CartFragmentTest {
    private BackendServer server;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void startBackend() throws Exception {
        server = Host.startBackend(true);
        UserManager.logout(app);
        CartDataManager.getInstance().clearAndRefresh(app); // as logging out does
        Host.idle(300);
    }

    @After
    public void stopBackend() {
        UserManager.logout(app); // leaves no session for later tests' screens to read back
        server.stop();
    }

    /** The cart rows under root: each title and count. */
    static List<View> rowViews(View root) {
        ListView list = ((PullToRefreshListView) root.findViewById(R.id.list_view)).getRefreshableView();
        List<View> out = new ArrayList<View>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.count_control) != null) {
                out.add(list.getChildAt(i));
            }
        }
        return out;
    }

    static List<String> rows(View root) {
        List<String> out = new ArrayList<String>();
        for (View row : rowViews(root)) {
            out.add(((TextView) row.findViewById(R.id.title)).getText() + " x" + ((EditText) row.findViewById(R.id.edit)).getText());
        }
        return out;
    }

    private static View page(Activity home) {
        return (View) home.findViewById(R.id.bar_container).getParent();
    }

    /** The user's stored cart: activity id and quantity of each row. */
    private List<String> stored(String uid) {
        List<String> out = new ArrayList<String>();
        for (JSONObject row : server.store.where("carts", "uid", uid)) {
            out.add(row.optString("activity_id") + "x" + row.optLong("quantity"));
        }
        return out;
    }

    @Test
    public void addChangeSelectAndDeleteReachTheServer() throws Exception {
        assertTrue(MainTabs.login("13800000001", "secret1").isSuccess());
        Activity home = MainTabs.open("cart");
        // as the detail page's "add to cart" does: 3 of the gold bar (sold in tens), 2 phone cards
        CartDataManager.getInstance().changeQuantity(home, "1003", 3, new CartDataManager.ToastCallback(home, "1003"));
        assertTrue(Host.waitUntil(() -> rows(page(home)).size() == 1));
        assertEquals("Added to your cart", ShadowToast.getTextOfLatestToast());
        CartDataManager.getInstance().changeQuantity(home, "1005", 2, null);
        assertTrue(Host.waitUntil(() -> rows(page(home)).size() == 2));
        assertEquals("[Gold bar 5g x10, Phone card 50 x2]", rows(page(home)).toString());
        assertEquals("[1003x10, 1005x2]", stored("10001").toString());

        // "+" on the gold bar adds a unit of ten; the change goes to the server a little later
        rowViews(page(home)).get(0).findViewById(R.id.increase).performClick();
        assertEquals("Total: 22 coins", ((TextView) home.findViewById(R.id.status_view)).getText().toString());
        Host.idle(10_500);
        assertTrue(Host.waitUntil(() -> stored("10001").contains("1003x20")));
        Host.screenshot(home, "cart-tab");

        // edit: tick the phone card, delete it and confirm
        page(home).findViewById(R.id.share).performClick();
        ((CheckBox) rowViews(page(home)).get(1).findViewById(R.id.select)).setChecked(true);
        assertEquals("Select all (1)", ((CheckBox) home.findViewById(R.id.select_all)).getText().toString());
        home.findViewById(R.id.del_button).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Delete", ((TextView) confirm.findViewById(R.id.ok)).getText().toString());
        confirm.findViewById(R.id.ok).performClick();
        assertTrue(Host.waitUntil(() -> stored("10001").toString().equals("[1003x20]")));
        assertTrue(Host.waitUntil(() -> rows(page(home)).toString().equals("[Gold bar 5g x20]")));
    }

    @Test
    public void anEmptyCartSaysSoOnceLoaded() throws Exception {
        View empty = page(MainTabs.open("cart")).findViewById(R.id.emptyView);
        assertTrue(Host.waitUntil(() -> empty.findViewById(R.id.my_exception_layout).isShown()));
        assertEquals("Your cart is empty", ((TextView) empty.findViewById(R.id.exception_view_text)).getText().toString());
        assertEquals(View.GONE, empty.findViewById(R.id.my_loading_layout).getVisibility());
    }

    @Test
    public void aGuestsCartIsKeptOnTheDeviceAndCheckOutAsksToLogIn() throws Exception {
        Activity home = MainTabs.open("cart");
        UserManager.logout(app); // drops a session that an earlier test's screens read back in
        CartDataManager.getInstance().changeQuantity(home, "1005", 2, null);
        assertTrue(Host.waitUntil(() -> rows(page(home)).size() == 1));
        assertEquals("[Phone card 50 x2]", rows(page(home)).toString());
        String local = app.getSharedPreferences("user_info_file", Context.MODE_PRIVATE).getString("local_cart", "");
        assertEquals("[{\"activity_id\":\"1005\",\"quantity\":2}]", local);
        assertEquals(0, server.store.table("carts").length());

        home.findViewById(R.id.pay_button).performClick();
        Intent login = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
    }

    @Test
    public void theServerKeepsWhatIsOnSaleAndCapsItAtWhatIsLeft() throws Exception {
        assertTrue(MainTabs.login("13800000001", "secret1").isSuccess());
        Activity home = MainTabs.open("cart");
        // a term that is no longer on sale is refused
        CartDataManager.getInstance().changeQuantity(home, "1007", 1, new CartDataManager.ToastCallback(home, "1007"));
        assertTrue(Host.waitUntil(() -> "This item is no longer on sale".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(0, rows(page(home)).size());
        // 5 phone cards where 2 are left: capped at 2, and the row says why
        CartDataManager.getInstance().changeQuantity(home, "1005", 5, null);
        assertTrue(Host.waitUntil(() -> rows(page(home)).size() == 1));
        assertEquals("[Phone card 50 x2]", rows(page(home)).toString());
        assertEquals("You take all that is left", ((TextView) rowViews(page(home)).get(0).findViewById(R.id.change_tips)).getText().toString());
        assertEquals("[1005x2]", stored("10001").toString());
    }

    @Test
    public void theCartCommandOpensTheStandAloneCart() throws Exception {
        assertTrue(MainTabs.login("13800000002", "secret2").isSuccess());
        Activity home = MainTabs.open("main");
        CartDataManager.getInstance().changeQuantity(home, "1004", 30, null);
        assertTrue(Host.waitUntil(() -> CartDataManager.getInstance().getCartItems().size() == 1));
        CommandUtil.executeCommand(home, "25");
        Intent intent = shadowOf(home).getNextStartedActivity();
        while (intent != null && !intent.getComponent().getClassName().endsWith("CartActivity")) {
            intent = shadowOf(home).getNextStartedActivity();
        }
        Activity cart = Robolectric.buildActivity(CartActivity.class, intent).setup().get();
        assertTrue(Host.waitUntil(() -> rows(cart.getWindow().getDecorView()).size() == 1));
        assertEquals("[Headphones x30]", rows(cart.getWindow().getDecorView()).toString());
        assertEquals("[1004x30]", stored("10002").toString());
        Host.screenshot(cart, "cart-activity");
        cart.findViewById(R.id.back).performClick();
        assertTrue(cart.isFinishing());
    }
}
