package com.bralazo.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.api.model.LotteryItem;
import com.api.net.ConfigManager;
import com.bralazo.Host;
import com.bralazo.MainActivity;
import com.bralazo.activitytimer.ActivityTimeView;
import com.bralazo.detail.LuckyItemDetailActivity;
import com.bralazo.home.NoticeView;
import com.bralazo.home.UnlimitSlidePager;
import com.bralazo.theme.ThemeManager;
import com.bralazo.view.ListFootView;
import com.bralazo.view.TabSelectView;
import com.bralazo.view.topviews.AuctionView;
import com.bralazo.view.topviews.BiddingView;
import com.bralazo.view.topviews.LuckyListTopView;
import com.bralazo.view.topviews.SellGoodsView;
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

/**
 * The home tab: its goods list is the backend's ongoing terms in the order of the chosen sort tab,
 * a page at a time, and its header shows the backend's banners and notices.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LuckyListFragmentTest {
    private BackendServer server;
    private Activity activity;

    @Before
    public void startBackend() throws Exception {
        server = Host.startBackend(true);
        // as LoadingActivity does before it opens the home screen
        ThemeManager.getInstance().init(RuntimeEnvironment.getApplication());
    }

    private void openHome() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.waitUntil(() -> titles().size() > 0);
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    @Test
    @Config(qualifiers = "w360dp-h1600dp")
    public void homeTabShowsTheBackendsGoodsAndHeader() throws Exception {
        openHome();
        // "Popular" first: the most joined terms, one page of four
        assertEquals(Arrays.asList("Phone X", "Tablet", "Gold bar", "Headphones"), titles());

        // the two stored banners (the pager loops through a copy of the first); a tap runs its command
        ViewPager pager = find(UnlimitSlidePager.class).findViewById(R.id.pager);
        Host.waitUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 3);
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // drop what the start opened
        }
        pager.getChildAt(0).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(LuckyItemDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("1001", ((LotteryItem) detail.getSerializableExtra("LuckyItemDetailActivity.KEY_DATA")).id);

        // the ticker: the stored notice, then the winners of the drawn terms
        NoticeView notice = find(NoticeView.class);
        assertTrue(Host.waitUntil(() -> showing(notice, "New goods every day at 10:00")));
        assertTrue(Host.waitUntil(() -> showing(notice, "Alice won Phone X 64G (term 11)")));
        System.out.println("screenshot " + Host.screenshot(activity, "home-1-popular"));

        // "Low price": the cheapest goods first
        ViewGroup tabs = (ViewGroup) find(LuckyListTopView.class).findViewById(R.id.rootview);
        TabSelectView headerTabs = (TabSelectView) tabs.getChildAt(tabs.getChildCount() - 1);
        ((ViewGroup) headerTabs.getChildAt(0)).getChildAt(4).performClick();
        assertTrue(Host.waitUntil(() -> titles().get(0).equals("Card 50")));
        assertEquals(Arrays.asList("Card 50", "Headphones", "Coffee", "Gold bar"), titles());
        System.out.println("screenshot " + Host.screenshot(activity, "home-2-low-price"));
    }

    @Test
    public void pullingUpAddsTheNextPageUntilAllAreLoaded() throws Exception {
        openHome();
        HeaderViewListAdapter rows = (HeaderViewListAdapter) list().getAdapter();
        TextView footer = (TextView) ((ListFootView) rows.getView(rows.getCount() - 1, null, list())).getChildAt(0);
        assertEquals(4, titles().size());
        assertEquals(View.GONE, footer.getVisibility());

        pullUp();
        assertTrue(Host.waitUntil(() -> titles().size() == 6));
        assertEquals(Arrays.asList("Phone X", "Tablet", "Gold bar", "Headphones", "Card 50", "Coffee"), titles());
        assertEquals(View.VISIBLE, footer.getVisibility());
        assertEquals("All loaded", footer.getText().toString());

        // past the last page nothing more comes, and nothing is shown twice
        pullUp();
        Host.idle(1000);
        assertEquals(6, titles().size());
        assertEquals(View.VISIBLE, footer.getVisibility());
        System.out.println("screenshot " + Host.screenshot(activity, "home-3-all-loaded"));
    }

    @Test
    public void aStoredViewConfigChoosesTheHeaderSections() throws Exception {
        // with none stored, the bundled preset asks for every section
        openHome();
        assertNotNull(find(ActivityTimeView.class));
        assertNotNull(find(SellGoodsView.class));

        // a later run: the view config fetched while starting is stored, and the header follows it
        boolean[] loaded = {false};
        ConfigManager.getInstance().fetchHomeTabs(activity, complete -> loaded[0] = complete);
        assertTrue(Host.waitUntil(() -> loaded[0]));
        openHome();
        assertNotNull(find(UnlimitSlidePager.class));
        assertNotNull(find(NoticeView.class));
        assertNull(find(ActivityTimeView.class));
        assertNull(find(SellGoodsView.class));
        assertNull(find(AuctionView.class));
        assertNull(find(BiddingView.class));
    }

    /** The user scrolls to the end of the list and drags it up past the threshold. */
    private void pullUp() {
        ListView list = list();
        list.setSelection(list.getCount() - 1);
        Host.idle(300);
        PullToRefreshListView ptr = activity.findViewById(R.id.list_view);
        long t = SystemClock.uptimeMillis();
        float x = ptr.getWidth() / 2f;
        float y = ptr.getHeight() - 20;
        for (float[] e : new float[][]{{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 40},
                {MotionEvent.ACTION_MOVE, 250}, {MotionEvent.ACTION_UP, 250}}) {
            ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, (int) e[0], x, y - e[1], 0));
        }
    }

    private static boolean showing(NoticeView notice, String text) {
        return text.equals(((TextView) notice.findViewById(R.id.text_1)).getText().toString())
                || text.equals(((TextView) notice.findViewById(R.id.text_2)).getText().toString());
    }

    private <T extends View> T find(Class<T> type) {
        return find(activity.getWindow().getDecorView(), type);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private ListView list() {
        return ((PullToRefreshListView) activity.findViewById(R.id.list_view)).getRefreshableView();
    }

    /** The goods titles the rows show, left then right, row by row. */
    private List<String> titles() {
        List<String> out = new ArrayList<String>();
        ListAdapter adapter = ((HeaderViewListAdapter) list().getAdapter()).getWrappedAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list());
            for (int id : new int[]{R.id.title1, R.id.title2}) {
                View item = row.findViewById(id);
                if (((View) item.getParent()).getVisibility() == View.VISIBLE) {
                    out.add(((TextView) item).getText().toString());
                }
            }
        }
        return out;
    }
}
