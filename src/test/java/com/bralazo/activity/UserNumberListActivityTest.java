package com.bralazo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.api.net.PayHelper;
import com.api.model.UserManager;
import com.bralazo.Host;
import com.bralazo.Main.MainTabs;
import com.bralazo.detail.Detail;
import com.bralazo.detail.LuckyItemDetailActivity;
import com.bralazo.theme.ThemeManager;
import com.bralazo.user.CheckNumberActivity;
import com.bralazo.util.AppPreferences;
import com.millionaire.happybuy.R;
import com.pulltorefresh.PullToRefreshListView;

import backend.BackendServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** My numbers in one term, order by order, from the detail's "see all"; one order's numbers in full. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp")
public class UserNumberListActivityTest {
    private BackendServer server;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void startBackend() throws Exception {
        server = Host.startBackend(true);
        ThemeManager.getInstance().init(app);
        UserManager.logout(app);
        AppPreferences.setProgressGuideShown(app, true);
        assertTrue(MainTabs.login("13800000001", "secret1").isSuccess());
    }

    @After
    public void stopBackend() {
        UserManager.logout(app);
        server.stop();
    }

    @Test
    public void seeAllListsMyOrdersAndAnOrderOpensAllItsNumbers() throws Exception {
        assertTrue(PayHelper.getInstance().purchaseQuantity(20, "1001", 0, "10001", server.store.userById("10001").token(), null, -1).isSuccess());
        LuckyItemDetailActivity detail = Detail.fromHome("Phone X");
        assertTrue(Detail.texts(detail).contains("You joined 23 times. Your numbers:"));
        Detail.withText(detail.getWindow().getDecorView(), "See all").performClick();
        UserNumberListActivity mine = Detail.start(UserNumberListActivity.class, Detail.started(detail));
        ListView list = ((PullToRefreshListView) mine.findViewById(R.id.list_view)).getRefreshableView();
        assertTrue(Host.waitUntil(() -> Detail.rows(list).size() == 2));
        assertTrue(Detail.texts(mine).toString(), Detail.texts(mine).containsAll(Arrays.asList("第12期: Phone X 64G", "Term 12", "Bought 23 times")));
        List<String> orders = new ArrayList<String>();
        for (View row : Detail.rows(list)) {
            orders.add(String.join(" | ", Detail.texts(row)).replaceAll("Bought at [0-9-]+ [0-9:.]+", "Bought at T"));
        }
        assertEquals("[Bought at T | 10003101  10003102  10003103   | … | 20 times, "
                + "Bought at T | 10003098  10003099  10003100   | 3 times]", orders.toString());
        Host.idle(300);
        Host.screenshot(mine, "numbers-1-mine");

        list.getChildAt(list.getHeaderViewsCount()).performClick();
        CheckNumberActivity numbers = Detail.start(CheckNumberActivity.class, Detail.started(mine));
        assertTrue(Host.waitUntil(() -> Detail.texts(numbers).contains("10003120")));
        assertTrue(Detail.texts(numbers).containsAll(Arrays.asList("Bought 20 times", "10003101", "10003111")));
    }

    @Test
    public void numbersOfAnOrderThatIsNotMineAreNotShown() throws Exception {
        // Bob's order of two, asked for by Alice
        Intent intent = new Intent(app, CheckNumberActivity.class).putExtra("KEY_ACTIVITY_ID", "1001").putExtra("KEY_ORDER_ID", 9001L)
                .putExtra("KEY_ORDER_NUMBER_COUNT", 2).putExtra("KEY_TITLE", "Phone X 64G").putExtra("KEY_TERM", 12L)
                .putStringArrayListExtra("KEY_LIST", new ArrayList<String>(Arrays.asList("10000017")));
        CheckNumberActivity numbers = Robolectric.buildActivity(CheckNumberActivity.class, intent).setup().get();
        assertTrue(Host.waitUntil(() -> numbers.findViewById(R.id.error_message).getVisibility() == View.VISIBLE));
        assertEquals(View.VISIBLE, numbers.findViewById(R.id.contact_us).getVisibility());
        assertTrue(Detail.texts(numbers).containsAll(Arrays.asList("Your numbers could not be loaded", "Numbers missing? Contact us", "10000017")));
    }
}
