package com.bralazo.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.api.model.UserManager2;
import com.bralazo.Host;
import com.bralazo.cart.CartDataManager;
import com.millionaire.happybuy.R;
import com.pulltorefresh.PullToRefreshListView;

import backend.BackendServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The cart tab: what the code adds to the cart shows there with the server's data for it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CartFragmentTest {
    private BackendServer server;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void startBackend() throws Exception {
        server = Host.startBackend(true);
        UserManager2.logout(app);
        CartDataManager.getInstance().clearAndRefresh(app); // as logging out does
        Host.idle(300);
    }

    @After
    public void stopBackend() {
        UserManager2.logout(app); // leaves no session for later tests' screens to read back
        server.stop();
    }

    /** Each cart row's title and count. */
    private static List<String> rows(Activity home) {
        View page = (View) home.findViewById(R.id.bar_container).getParent();
        ListView list = ((PullToRefreshListView) page.findViewById(R.id.list_view)).getRefreshableView();
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.findViewById(R.id.count_control) != null) {
                out.add(((TextView) row.findViewById(R.id.title)).getText() + " x"
                        + ((EditText) row.findViewById(R.id.edit)).getText());
            }
        }
        return out;
    }

    @Test
    public void anAddedItemShowsAndIsStoredForTheUser() throws Exception {
        assertTrue(MainTabs.login("13800000001", "secret1").isSuccess());
        Activity home = MainTabs.open("cart");
        // as the detail page's "add to cart" does: 3 of the gold bar, sold in tens
        CartDataManager.getInstance().changeQuantity(home, "1003", 3, new CartDataManager.ToastCallback(home, "1003"));
        assertTrue(Host.waitUntil(() -> rows(home).size() == 1));
        Host.screenshot(home, "cart");
        assertEquals("[Gold bar 5g x10]", rows(home).toString());
        assertEquals("Added to your cart", ShadowToast.getTextOfLatestToast());
        JSONObject stored = server.store.where("carts", "uid", "10001").get(0);
        assertEquals("1003", stored.getString("activity_id"));
        assertEquals(10, stored.getInt("quantity"));

        // a term that is no longer on sale is refused and the cart stays as it was
        CartDataManager.getInstance().changeQuantity(home, "1007", 1, new CartDataManager.ToastCallback(home, "1007"));
        assertTrue(Host.waitUntil(() -> "This item is no longer on sale".equals(ShadowToast.getTextOfLatestToast())));
        Host.idle(500);
        assertEquals("[Gold bar 5g x10]", rows(home).toString());
        assertEquals(1, server.store.where("carts", "uid", "10001").size());
    }

    @Test
    public void aGuestsCartIsKeptOnTheDevice() throws Exception {
        Activity home = MainTabs.open("cart");
        UserManager2.logout(app); // drops a session that an earlier test's screens read back in
        CartDataManager.getInstance().changeQuantity(home, "1005", 2, null);
        assertTrue(Host.waitUntil(() -> rows(home).size() == 1));
        assertEquals("[Phone card 50 x2]", rows(home).toString());
        String local = app.getSharedPreferences("user_info_file", Context.MODE_PRIVATE).getString("local_cart", "");
        assertTrue(local, local.contains("1005"));
        assertEquals(0, server.store.table("carts").length());
    }
}
