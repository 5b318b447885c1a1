package com.bralazo.search;

import static com.bralazo.Main.MainTabs.find;
import static com.bralazo.Screens.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.api.message.MessageDatabaseHelper;
import com.bralazo.Host;
import com.bralazo.Main.MainTabs;
import com.bralazo.category.DetailItemView;
import com.bralazo.category.categorynew.CategoryNewActivity;
import com.bralazo.theme.ThemeManager;
import com.millionaire.happybuy.R;

import backend.BackendServer;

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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Search: goods found by a word, the server's hot words, and the words searched kept in the message database. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp")
public class SearchTest {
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

    private static Activity openSearch() throws Exception {
        Activity categories = Robolectric.buildActivity(CategoryNewActivity.class).setup().get();
        categories.findViewById(R.id.search_layout).performClick();
        Activity search = follow(categories, SearchActivity.class);
        assertTrue(Host.waitUntil(() -> ((ViewGroup) search.findViewById(R.id.hotword_horizonal)).getChildCount() > 0));
        return search;
    }

    /** The words of a hot word view, row by row. */
    private static List<String> words(ViewGroup hot) {
        List<String> out = new ArrayList<String>();
        for (TextView word : find(hot, TextView.class)) {
            out.add(word.getText().toString());
        }
        return out;
    }

    private static List<String> listed(Activity search) {
        List<String> out = new ArrayList<String>();
        ListView list = search.findViewById(R.id.content_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = list.getChildAt(i) instanceof DetailItemView
                    ? list.getChildAt(i).findViewById(R.id.title) : (TextView) list.getChildAt(i);
            out.add(row.getText().toString());
        }
        return out;
    }

    /** The words stored in the search table, newest first. */
    private static List<String> stored() {
        List<String> out = new ArrayList<String>();
        try (Cursor c = MessageDatabaseHelper.getInstance().getReadableDatabase()
                .query("search", new String[]{"word"}, null, null, null, null, "create_time DESC")) {
            while (c.moveToNext()) {
                out.add(c.getString(0));
            }
        }
        return out;
    }

    private static void search(Activity search, String word) {
        ((EditText) search.findViewById(R.id.search_edit)).setText(word);
        search.findViewById(R.id.search_button).performClick();
    }

    @Test
    public void aWordFindsItsGoodsAndIsKeptInTheHistory() throws Exception {
        Activity search = openSearch();
        // no history yet: the hot words, the most searched first, take the large block
        assertEquals(Arrays.asList("phone", "gold", "coffee", "card"), words(search.findViewById(R.id.hotword_vertical)));
        assertFalse(search.findViewById(R.id.history_header).isShown());

        search(search, "Phone");
        assertTrue(Host.waitUntil(() -> listed(search).size() == 3));
        assertEquals(Arrays.asList("Phone X 64G", "Headphones", "Phone card 50"), listed(search));
        assertEquals("\"Phone\": 3 found", ((TextView) search.findViewById(R.id.search_result_messaeg)).getText().toString());
        Host.screenshot(search, "search-1-results");
        assertEquals(Arrays.asList("Phone"), stored());
        assertEquals(51, server.store.find("hot_words", "word", "phone").getInt("count"));

        // opened again: the word is in the history, and the hot words move to the strip
        Activity again = openSearch();
        assertTrue(Host.waitUntil(() -> listed(again).equals(Arrays.asList("Phone"))));
        assertTrue(again.findViewById(R.id.history_header).isShown());
        assertTrue(again.findViewById(R.id.hot_word_horizontal_container).isShown());
        Host.screenshot(again, "search-2-history");
    }

    @Test
    public void addAllPutsEveryFoundItemInTheCart() throws Exception {
        MainTabs.login("13800000001", "secret1");
        Activity search = openSearch();
        search(search, "Phone");
        assertTrue(Host.waitUntil(() -> listed(search).size() == 3));
        search.findViewById(R.id.search_all_add_cart).performClick();
        assertTrue(Host.waitUntil(() -> server.store.where("carts", "uid", "10001").size() == 3));
        List<String> cart = new ArrayList<String>();
        for (JSONObject row : server.store.where("carts", "uid", "10001")) {
            cart.add(row.getString("activity_id"));
        }
        Collections.sort(cart);
        assertEquals(Arrays.asList("1001", "1004", "1005"), cart); // Phone X 64G, Headphones, Phone card 50
    }

    @Test
    public void anEmptyWordIsNotSearchedAndTheHistoryClears() throws Exception {
        Activity search = openSearch();
        search(search, "");
        Host.idle(500);
        assertFalse(search.findViewById(R.id.search_result_header).isShown());
        assertTrue(search.findViewById(R.id.hot_word_vertical_container).isShown());
        assertTrue(stored().isEmpty());
        assertEquals(50, server.store.find("hot_words", "word", "phone").getInt("count"));

        // a hot word fills the box without searching; the search then finds it and keeps it
        find(search.findViewById(R.id.hotword_vertical), TextView.class).get(1).performClick();
        assertEquals("gold", ((EditText) search.findViewById(R.id.search_edit)).getText().toString());
        assertTrue(stored().isEmpty());
        search.findViewById(R.id.search_button).performClick();
        assertTrue(Host.waitUntil(() -> listed(search).equals(Arrays.asList("Gold bar 5g"))));
        assertEquals(Arrays.asList("gold"), stored());

        // "clear" empties the history on screen and in the table
        ((EditText) search.findViewById(R.id.search_edit)).setText("");
        search.findViewById(R.id.search_clear_history).performClick();
        assertTrue(Host.waitUntil(() -> stored().isEmpty()));
        assertTrue(listed(search).isEmpty());
    }
}
