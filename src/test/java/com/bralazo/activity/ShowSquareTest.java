package com.bralazo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.api.model.UserManager;
import com.api.model.detail.ProductItem;
import com.api.net.ApiService;
import com.api.net.ShowDataManager;
import com.bralazo.Host;
import com.bralazo.Main.MainTabs;
import com.bralazo.user.LoginActivity;
import com.bralazo.view.DiscoverItemView;
import com.bralazo.view.UserShowListItemView;
import com.millionaire.happybuy.R;

import backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/** The prize-show square from the discovery tab, one show, and its photo full screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowSquareTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.startBackend(true);
        UserManager.logout(app);
    }

    @After
    public void tearDown() {
        UserManager.logout(app);
        server.stop();
    }

    /** The next screen of the class the app started, opened; other screens started before it are skipped. */
    static <T extends Activity> T next(Class<T> type) {
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                T a = Robolectric.buildActivity(type, i).setup().get();
                Host.idle(200);
                return a;
            }
        }
        throw new AssertionError("not started: " + type.getSimpleName());
    }

    static List<String> texts(View root, int id) {
        List<String> out = new ArrayList<String>();
        for (TextView v : MainTabs.find(root, TextView.class)) {
            if (v.getId() == id) {
                out.add(v.getText().toString());
            }
        }
        return out;
    }

    private ShowActivity openSquare() throws Exception {
        MainTabs.syncConfig();
        Activity home = MainTabs.open("discovery");
        assertTrue(Host.waitUntil(() -> !MainTabs.find(home.getWindow().getDecorView(), DiscoverItemView.class).isEmpty()));
        DiscoverItemView row = MainTabs.find(home.getWindow().getDecorView(), DiscoverItemView.class).get(0);
        assertEquals("Show orders", row.getTitle().toString());
        ListView list = (ListView) row.getParent();
        list.performItemClick(row, list.getPositionForView(row), 0);
        return next(ShowActivity.class);
    }

    @Test
    public void theSquareListsVerifiedShowsNewestFirst() throws Exception {
        // Bob's show goes back to review: it is no longer public
        server.store.find("shows", "id", 42).put("status", 2);
        ShowActivity square = openSquare();
        View root = square.getWindow().getDecorView();
        assertTrue(Host.waitUntil(() -> texts(root, R.id.content).size() == 1));
        Host.screenshot(square, "show-square");
        assertEquals("Arrived in two days, works great", texts(root, R.id.content).get(0));
        assertEquals("Alice", texts(root, R.id.user_nickname).get(0));
        assertEquals("Term 11", texts(root, R.id.term).get(0));

        // the camera asks a logged-out user to log in
        square.findViewById(R.id.share).performClick();
        next(LoginActivity.class);
    }

    @Test
    public void aShowAndItsPhotoFullScreen() throws Exception {
        ShowActivity square = openSquare();
        View root = square.getWindow().getDecorView();
        assertTrue(Host.waitUntil(() -> texts(root, R.id.content).size() == 2));
        UserShowListItemView row = MainTabs.find(root, UserShowListItemView.class).get(0);
        row.findViewById(R.id.content_layout).performClick();
        UserShowDetailActivity show = next(UserShowDetailActivity.class);
        View page = show.getWindow().getDecorView();
        assertTrue(Host.waitUntil(() -> show.findViewById(R.id.content_scroll).isShown()));
        Host.idle(500);
        Host.screenshot(show, "show-detail");
        assertEquals("Alice", texts(page, R.id.user_nickname).get(0));
        assertEquals("Won: Phone X 64G", texts(page, R.id.goods_des).get(0));
        assertEquals("Lucky number: 10003127", texts(page, R.id.winner_lucky_number).get(0));
        assertEquals("Arrived in two days, works great", texts(page, R.id.content).get(0));
        assertEquals(2, ((ViewGroup) show.findViewById(R.id.image_layout)).getChildCount());

        row.findViewById(R.id.image_2).performClick();
        ShowBigImageActivity photo = next(ShowBigImageActivity.class);
        assertEquals(server.url() + "/images/show_41b.png", photo.getIntent().getStringExtra("show_img_url"));
        ImageView image = (ImageView) ((ViewGroup) photo.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(Host.waitUntil(() -> image.getDrawable() != null));
        Host.idle(500); // its fade-in
        Host.screenshot(photo, "show-big-image");
        image.performClick();
        assertTrue(photo.isFinishing());
    }

    @Test
    public void aShowWithoutPhotosOpensWithItsText() throws Exception {
        server.store.find("shows", "id", 41).put("images", ""); // Alice's show, stored without photos
        ShowActivity square = openSquare();
        View root = square.getWindow().getDecorView();
        assertTrue(Host.waitUntil(() -> texts(root, R.id.content).size() == 2));
        MainTabs.find(root, UserShowListItemView.class).get(0).findViewById(R.id.content_layout).performClick();
        UserShowDetailActivity show = next(UserShowDetailActivity.class);
        assertTrue(Host.waitUntil(() -> show.findViewById(R.id.content_scroll).isShown()));
        assertEquals("Arrived in two days, works great", texts(show.getWindow().getDecorView(), R.id.content).get(0));
        assertEquals(0, ((ViewGroup) show.findViewById(R.id.image_layout)).getChildCount());
    }

    @Test
    public void onlyItsWinnerSeesAShowInReviewAndOlderShowsComePageByPage() throws Exception {
        server.store.find("shows", "id", 42).put("status", 2);
        Intent intent = new Intent(app, UserShowDetailActivity.class).putExtra(UserShowDetailActivity.KEY_SHOW_ID, 42L);
        UserShowDetailActivity other = Robolectric.buildActivity(UserShowDetailActivity.class, intent).setup().get();
        assertTrue(Host.waitUntil(() -> other.findViewById(R.id.emptyView).isShown()));
        assertFalse(other.findViewById(R.id.content_scroll).isShown());

        assertTrue(MainTabs.login("13800000002", "secret2").isSuccess());
        UserShowDetailActivity own = Robolectric.buildActivity(UserShowDetailActivity.class, intent).setup().get();
        assertTrue(Host.waitUntil(() -> own.findViewById(R.id.content_scroll).isShown()));
        assertFalse(own.findViewById(R.id.share).isShown()); // no sharing while in review

        // a show without an id is nothing to open
        assertTrue(Robolectric.buildActivity(UserShowDetailActivity.class, new Intent(app, UserShowDetailActivity.class)).setup().get().isFinishing());

        // the square's next page starts below the oldest show it has
        server.store.find("shows", "id", 42).put("status", 4);
        ApiService.ApiResult result = new ApiService.ApiResult();
        List<ProductItem> older = ShowDataManager.getInstance().getTimeline(app, 0, 1765900000L, result);
        assertEquals(1, older.size());
        assertEquals(42, older.get(0).id);
        assertEquals(1, ShowDataManager.getInstance().getTimeline(app, 5, 0, result).size()); // one goods' shows
    }
}
