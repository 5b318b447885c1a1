package com.bralazo.Main;

import static com.bralazo.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import com.api.net.ConfigPreloadTask;
import com.bralazo.activity.MessageGroupActivity;
import com.bralazo.activitytimer.ActivityTimeView;
import com.bralazo.Auction.Detail.AuctionDetailActivity;
import com.bralazo.Bidding.Detail.BiddingDetailActivity;
import com.bralazo.category.categorynew.CategoryNewActivity;
import com.bralazo.detail.LuckyItemDetailActivity;
import com.bralazo.home.NoticeView;
import com.bralazo.home.RevealSuggestionView;
import com.bralazo.home.UnlimitSlidePager;
import com.bralazo.Host;
import com.bralazo.HotSale.HotSaleDetailActivity;
import com.bralazo.MainActivity;
import com.bralazo.pk.PkGoodsDetailActivity;
import com.bralazo.quickentry.QuickItemView;
import com.bralazo.theme.ThemeManager;
import com.bralazo.util.AppPreferences;
import com.bralazo.view.BottomBarView;
import com.bralazo.view.ListFootView;
import com.bralazo.view.LuckyItemView;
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

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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
    private ActivityController<MainActivity> home;
    private Activity activity;

    @Before
    public void startBackend() throws Exception {
        server = Host.startBackend(true);
        // as LoadingActivity does before it opens the home screen
        ThemeManager.getInstance().init(RuntimeEnvironment.getApplication());
    }

    private void openHome() throws Exception {
        home = Robolectric.buildActivity(MainActivity.class).setup();
        activity = home.get();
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
        // with none stored (a first run), the bundled preset asks for every section
        MainTabs.awaitAppTasks();
        AppPreferences.setHomeViewConfig(RuntimeEnvironment.getApplication(), null);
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

    @Test
    @Config(qualifiers = "w360dp-h1600dp")
    public void aRowOpensItsDetailTheBuyDialogOrThePkPage() throws Exception {
        server.store.find("terms", "id", "1002").put("buy_limit", 5);
        server.store.find("terms", "id", "1003").put("pk", 1);
        openHome();
        List<LuckyItemView> rows = MainTabs.find(activity.getWindow().getDecorView(), LuckyItemView.class);
        LuckyItemView first = rows.get(0);
        assertEquals("Join", ((TextView) first.findViewById(R.id.go1)).getText().toString());
        assertEquals("Buy now", ((TextView) first.findViewById(R.id.go2)).getText().toString());

        // Phone X: its detail, from the "Popular" order
        first.findViewById(R.id.item_layout1).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(LuckyItemDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("1001", ((LotteryItem) detail.getSerializableExtra("LuckyItemDetailActivity.KEY_DATA")).id);
        assertTrue(detail.getBooleanExtra("LuckyItemDetailActivity.KEY_SHOW_NEWEST_DETAIL", false));
        assertEquals(1, detail.getIntExtra("LuckyItemDetailActivity.KEY_FROM_ORDER", -1));
        assertFalse(detail.getBooleanExtra("LuckyItemDetailActivity.KEY_SHOW_BUY_DLG", true));

        // Tablet has a purchase limit: its detail opens with the buy dialog
        first.findViewById(R.id.go2).performClick();
        detail = shadowOf(activity).getNextStartedActivity();
        assertEquals("1002", ((LotteryItem) detail.getSerializableExtra("LuckyItemDetailActivity.KEY_DATA")).id);
        assertTrue(detail.getBooleanExtra("LuckyItemDetailActivity.KEY_SHOW_BUY_DLG", false));

        // the gold bar is a PK item: the PK page
        rows.get(1).findViewById(R.id.item_layout1).performClick();
        Intent pk = shadowOf(activity).getNextStartedActivity();
        assertEquals(PkGoodsDetailActivity.class.getName(), pk.getComponent().getClassName());
        assertEquals("1003", ((LotteryItem) pk.getSerializableExtra("key_goods")).id);
    }

    @Test
    public void goingShoppingFromAnotherScreenShowsTheOrderItAsksFor() throws Exception {
        openHome();
        // the user is on another tab, then an empty list's "go shopping" (e.g. in the win history) sends them home
        MainTabs.find(activity.getWindow().getDecorView(), BottomBarView.class).get(0)
                .getChildAt(BottomBarView.getPageIndex(activity, "draw")).performClick();
        Intent shopping = new Intent(activity, MainActivity.class)
                .putExtra("extra_index", BottomBarView.getMainIndex(activity)).putExtra("extra_order", 5);
        home.newIntent(shopping);
        assertTrue(Host.waitUntil(() -> titles().get(0).equals("Card 50")));
        assertEquals(Arrays.asList("Card 50", "Headphones", "Coffee", "Gold bar"), titles());
        assertEquals(4, headerTabs().getCurrentSelectIndex());
        assertEquals(BottomBarView.getMainIndex(activity),
                MainTabs.find(activity.getWindow().getDecorView(), TabContentView.class).get(0).getCurrentItem());

        // an order the list doesn't have changes nothing
        home.newIntent(new Intent(shopping).putExtra("extra_order", 9));
        Host.idle(1000);
        assertEquals(4, headerTabs().getCurrentSelectIndex());
        assertEquals("Card 50", titles().get(0));
    }

    @Test
    @Config(qualifiers = "w360dp-h1600dp")
    public void theHeaderStripsShowTheBackendsListsAndOpenTheirItems() throws Exception {
        MainTabs.syncConfig(); // the quick entries, as a later run has them
        MainTabs.awaitAppTasks();
        AppPreferences.setHomeViewConfig(RuntimeEnvironment.getApplication(), null); // every section
        openHome();
        View decor = activity.getWindow().getDecorView();

        // the terms being drawn: the counting one first, then the latest drawn
        RevealSuggestionView reveals = find(RevealSuggestionView.class);
        assertTrue(Host.waitUntil(() -> "Phone card 50".equals(text(reveals.findViewById(R.id.middle), R.id.title))));
        assertEquals("Headphones", text(reveals.findViewById(R.id.left), R.id.title));
        assertTrue(text(reveals.findViewById(R.id.left), R.id.status).matches("0[23]:\\d\\d:\\d\\d"));
        assertEquals("Finished", text(reveals.findViewById(R.id.right), R.id.status));
        reveals.findViewById(R.id.left).performClick();
        assertEquals("1007", ((LotteryItem) next(LuckyItemDetailActivity.class).getSerializableExtra("LuckyItemDetailActivity.KEY_DATA")).id);
        reveals.findViewById(R.id.more).performClick();
        next(MainDrawActivity.class);

        // hot sale, best sellers first; auction and bidding: the busiest running one leads
        SellGoodsView hot = find(SellGoodsView.class);
        assertTrue(Host.waitUntil(() -> "Phone card 50".equals(text(hot.findViewById(R.id.item_left), R.id.title))));
        assertEquals("Coffee machine", text(hot.findViewById(R.id.item_right), R.id.title));
        hot.findViewById(R.id.item_left).performClick();
        assertEquals(702, next(HotSaleDetailActivity.class).getIntExtra("HotSaleDetailActivity_KEY_EXTRA_ID", 0));
        AuctionView auction = find(AuctionView.class);
        assertTrue(Host.waitUntil(() -> auction.findViewById(R.id.main_item_view).isShown()));
        auction.findViewById(R.id.main_item_view).performClick();
        Intent a = next(AuctionDetailActivity.class);
        assertEquals(501, a.getIntExtra("AuctionDetailActivity_KEY_EXTRA_ID", 0));
        assertEquals(4, a.getIntExtra("AuctionDetailActivity_KEY_EXTRA_GID", 0));
        BiddingView bidding = find(BiddingView.class);
        assertTrue(Host.waitUntil(() -> bidding.findViewById(R.id.main_item_view).isShown()));
        bidding.findViewById(R.id.main_item_view).performClick();
        assertEquals(601, next(BiddingDetailActivity.class).getIntExtra("BiddingDetailActivity_KEY_EXTRA_ID", 0));

        // the title bar's buttons: the message center (command 1) and the categories
        View bar = ((View) activity.findViewById(R.id.list_view).getParent().getParent()).findViewById(R.id.titlebar);
        bar.findViewById(R.id.back).performClick();
        next(MessageGroupActivity.class);
        bar.findViewById(R.id.share).performClick();
        next(CategoryNewActivity.class);

        // the quick entries run their commands
        List<QuickItemView> entries = MainTabs.find(decor, QuickItemView.class);
        assertEquals(Arrays.asList("Latest", "Shows", "Discover", "Rules"), Arrays.asList(text(entries.get(0), R.id.title),
                text(entries.get(1), R.id.title), text(entries.get(2), R.id.title), text(entries.get(3), R.id.title)));
        entries.get(0).performClick();
        next(MainDrawActivity.class);
        entries.get(2).performClick();
        next(MainDiscoveryActivity.class);
        System.out.println("screenshot " + Host.screenshot(activity, "home-4-header"));
    }

    @Test
    @Config(qualifiers = "w360dp-h1600dp")
    public void thePresetSyncRebindsTheShownQuickEntries() throws Exception {
        MainTabs.syncConfig();
        openHome();
        View decor = activity.getWindow().getDecorView();
        assertEquals("Latest", text(MainTabs.find(decor, QuickItemView.class).get(0), R.id.title));
        server.store.find("shortcuts", "id", 1).put("title", "Newest");
        new ConfigPreloadTask(activity).execute(); // as MainActivity.onAppClose does
        assertTrue(Host.waitUntil(() -> "Newest".equals(text(MainTabs.find(decor, QuickItemView.class).get(0), R.id.title))));
    }

    @Test
    public void aRevealRefreshWithFewerThanThreeGoodsKeepsWhatTheSlotsOpen() throws Exception {
        openHome();
        RevealSuggestionView reveals = find(RevealSuggestionView.class);
        assertTrue(Host.waitUntil(() -> "Headphones".equals(text(reveals.findViewById(R.id.left), R.id.title))));
        server.store.find("terms", "id", "1007").put("status", 0); // two terms left to show
        reveals.loadSuggestions(); // as a reveal in one of its slots does
        Host.idle(300);
        reveals.findViewById(R.id.left).performClick();
        assertEquals("1007", ((LotteryItem) next(LuckyItemDetailActivity.class).getSerializableExtra("LuckyItemDetailActivity.KEY_DATA")).id);
    }

    @Test
    public void withNoGoodsOnSaleTheSortTabsHideUntilAPullBringsThem() throws Exception {
        List<JSONObject> open = server.store.where("terms", "status", 1);
        for (JSONObject t : open) {
            t.put("status", 0);
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Host.waitUntil(() -> headerTabs().getVisibility() == View.INVISIBLE));
        assertEquals(0, titles().size());

        for (JSONObject t : open) {
            t.put("status", 1);
        }
        pull(true);
        assertTrue(Host.waitUntil(() -> titles().size() == 4));
        assertEquals(View.VISIBLE, headerTabs().getVisibility());
    }

    private TabSelectView headerTabs() {
        ViewGroup tabs = (ViewGroup) find(LuckyListTopView.class).findViewById(R.id.rootview);
        return (TabSelectView) tabs.getChildAt(tabs.getChildCount() - 1);
    }

    /** The next screen the app started, which must be of the class. */
    private Intent next(Class<?> type) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The user scrolls to the end of the list and drags it up past the threshold. */
    private void pullUp() {
        pull(false);
    }

    /** The user scrolls to the start (down) or end of the list and drags it past the threshold. */
    private void pull(boolean down) {
        ListView list = list();
        list.setSelection(down ? 0 : list.getCount() - 1);
        Host.idle(300);
        PullToRefreshListView ptr = activity.findViewById(R.id.list_view);
        long t = SystemClock.uptimeMillis();
        float x = ptr.getWidth() / 2f;
        float y = down ? 20 : ptr.getHeight() - 20;
        for (float[] e : new float[][]{{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 40},
                {MotionEvent.ACTION_MOVE, 250}, {MotionEvent.ACTION_UP, 250}}) {
            ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, (int) e[0], x, down ? y + e[1] : y - e[1], 0));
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
