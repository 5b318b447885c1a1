package com.bralazo.category;

import static com.bralazo.Main.MainTabs.find;
import static com.bralazo.Screens.follow;
import static com.bralazo.Screens.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.api.model.LotteryItem;
import com.bralazo.Host;
import com.bralazo.MainActivity;
import com.bralazo.category.categorynew.CategoryNewActivity;
import com.bralazo.detail.LuckyItemDetailActivity;
import com.bralazo.message.CommandUtil;
import com.bralazo.search.SearchActivity;
import com.bralazo.theme.ThemeManager;
import com.bralazo.view.TitleBar;
import com.millionaire.happybuy.R;

import backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Categories: their list beside the goods of the chosen one, one category's goods, and the older grid and pickers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp")
public class CategoryTest {
    private BackendServer server;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void startBackend() throws Exception {
        server = Host.startBackend(true);
        ThemeManager.getInstance().init(app); // as LoadingActivity does
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    /** The titles of the goods rows shown. */
    private static List<String> goods(Activity a) {
        List<String> out = new ArrayList<String>();
        for (DetailItemView row : find(a.getWindow().getDecorView(), DetailItemView.class)) {
            out.add(((TextView) row.findViewById(R.id.title)).getText().toString());
        }
        return out;
    }

    /** The texts of the children of a list or grid. */
    private static List<String> cells(AdapterView<?> list) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            out.add(((TextView) (v instanceof TextView ? v : v.findViewById(R.id.title))).getText().toString());
        }
        return out;
    }

    @Test
    public void theCategoriesOfTheHomeTitleBarShowTheirGoods() throws Exception {
        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        find(home.getWindow().getDecorView(), TitleBar.class).get(0).getRightContainer().performClick();
        Activity page = follow(home, CategoryNewActivity.class);
        ListView categories = page.findViewById(R.id.category_list);
        assertTrue(Host.waitUntil(() -> categories.getChildCount() == 4 && goods(page).size() == 4));
        assertEquals(Arrays.asList("All", "Digital", "Home and gold", "Cards"), cells(categories));
        // "All": the ongoing goods, the most joined first, a page at a time
        assertEquals(Arrays.asList("Phone X 64G", "Tablet 10 inch", "Gold bar 5g", "Headphones"), goods(page));

        categories.performItemClick(categories.getChildAt(2), 2, 2);
        assertTrue(Host.waitUntil(() -> goods(page).equals(Arrays.asList("Gold bar 5g", "Coffee machine"))));
        Host.screenshot(page, "category-1-browse");

        page.findViewById(R.id.search_layout).performClick();
        started(page, SearchActivity.class);
    }

    @Test
    public void aCategoryCommandListsItsGoodsAndAnUnknownOneIsEmpty() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CommandUtil.executeCommand(host, "42#1#Digital");
        Activity digital = follow(host, CategoryDetailActivity.class);
        assertTrue(Host.waitUntil(() -> goods(digital).size() == 3));
        assertEquals("Digital", ((TextView) digital.findViewById(R.id.title)).getText().toString());
        assertEquals(Arrays.asList("Phone X 64G", "Tablet 10 inch", "Headphones"), goods(digital));
        Host.screenshot(digital, "category-2-digital");
        find(digital.getWindow().getDecorView(), DetailItemView.class).get(2).performClick();
        Intent detail = started(digital, LuckyItemDetailActivity.class);
        assertEquals("1004", ((LotteryItem) detail.getSerializableExtra("LuckyItemDetailActivity.KEY_DATA")).id);

        CommandUtil.executeCommand(host, "42#9#Toys");
        Activity toys = follow(host, CategoryDetailActivity.class);
        assertTrue(Host.waitUntil(() -> toys.findViewById(R.id.emptyView).isShown()));
        assertEquals("No goods here yet", ((TextView) toys.findViewById(R.id.exception_view_text)).getText().toString());
        assertTrue(goods(toys).isEmpty());
    }

    @Test
    public void theCategoryGridOpensACategoryAndClearsItsNewDot() throws Exception {
        Activity grid = Robolectric.buildActivity(CategoryActivity.class).setup().get();
        GridView cellsView = grid.findViewById(R.id.category_container);
        assertTrue(Host.waitUntil(() -> cells(cellsView).size() == 4));
        assertEquals(Arrays.asList("All", "Digital", "Home and gold", "Cards"), cells(cellsView));
        assertTrue(cellsView.getChildAt(1).findViewById(R.id.tips).isShown()); // "Digital" is tagged
        Host.screenshot(grid, "category-3-grid");

        cellsView.performItemClick(cellsView.getChildAt(1), 1, 1);
        Intent open = started(grid, CategoryDetailActivity.class);
        assertEquals("Digital", open.getStringExtra(CategoryDetailActivity.PARAM_TITLE));
        assertEquals(1L, open.getLongExtra(CategoryDetailActivity.PARAM_CATEGORY_ID, 0));
        assertFalse(cellsView.getChildAt(1).findViewById(R.id.tips).isShown());
        assertFalse(CategoryPreferences.getInstance().isCategoryEnabled(app, 1));
    }

    @Test
    public void theGoodsListOpensItsCategoryAndSortPickers() throws Exception {
        Activity list = Robolectric.buildActivity(GoodsCategoryActivity.class).setup().get();
        list.findViewById(R.id.tab_sort).performClick();
        ListView sorts = find(list.getWindow().getDecorView(), SortTypeSelectView.class).get(0).findViewById(R.id.list_view);
        Host.idle(200);
        assertEquals(Arrays.asList("最热门", "最新", "最快", "最贵", "最易中"), textsOf(sorts));
        list.findViewById(R.id.tab_category).performClick();
        GridView categories = find(list.getWindow().getDecorView(), CategorySelectView.class).get(0).findViewById(R.id.category_container);
        assertTrue(Host.waitUntil(() -> cells(categories).size() == 4));
        list.findViewById(R.id.tab_sort).performClick();
        assertTrue(find(list.getWindow().getDecorView(), SortTypeSelectView.class).isEmpty()); // toggled away
    }

    private static List<String> textsOf(ListView list) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.text)).getText().toString());
        }
        return out;
    }
}
