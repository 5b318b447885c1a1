package com.bralazo.activity;

import static com.bralazo.Screens.toast;
import static com.bralazo.activity.ShowSquareTest.next;
import static com.bralazo.activity.ShowSquareTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.api.model.UserManager;
import com.bralazo.Host;
import com.bralazo.Main.MainTabs;
import com.bralazo.util.AppPreferences;
import com.bralazo.user.LoginActivity;
import com.bralazo.user.MineItemView;
import com.bralazo.user.MyShowListActivity;
import com.bralazo.user.MyShowTipsActivity;
import com.bralazo.view.MyShowListItemView;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** My shows from the my tab, the how-to page, and writing a show with a photo uploaded through Qiniu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowPrizeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer server;

    @Before
    public void logIn() throws Exception {
        server = Host.startBackend(true);
        UserManager.logout(app);
        assertTrue(MainTabs.login("13800000001", "secret1").isSuccess());
    }

    @After
    public void logOut() {
        UserManager.logout(app);
        server.stop();
    }

    /** The my tab's "My shows" row, once the tab shows its menu. */
    private static MineItemView myShowsRow() throws Exception {
        MainTabs.syncConfig();
        Activity home = MainTabs.open("my");
        assertTrue(Host.waitUntil(() -> !MainTabs.find(home.getWindow().getDecorView(), MineItemView.class).isEmpty()));
        for (MineItemView row : MainTabs.find(home.getWindow().getDecorView(), MineItemView.class)) {
            if (((TextView) row.findViewById(R.id.title)).getText().toString().equals("My shows")) {
                return row;
            }
        }
        throw new AssertionError("no My shows row");
    }

    private MyShowListActivity openMyShows() throws Exception {
        myShowsRow().performClick();
        return next(MyShowListActivity.class);
    }

    @Test
    public void writeAShowWithAPhoto() throws Exception {
        // Alice won term 11 of the phone (term 1009) and has not shown it yet
        server.store.table("shows").remove(0);
        MineItemView row = myShowsRow();
        assertTrue(Host.waitUntil(() -> row.findViewById(R.id.reddot_tips).isShown())); // a prize to show
        row.performClick();
        MyShowListActivity mine = next(MyShowListActivity.class);
        View list = mine.getWindow().getDecorView();
        assertTrue(Host.waitUntil(() -> texts(list, R.id.status_des).equals(List.of("Prize received: show it"))));
        Host.screenshot(mine, "my-shows");
        MainTabs.find(list, MyShowListItemView.class).get(0).findViewById(R.id.button_red).performClick();

        // the first time, the how-to page comes first; its button goes on to the show
        MyShowTipsActivity tips = next(MyShowTipsActivity.class);
        Host.screenshot(tips, "my-show-tips");
        tips.findViewById(R.id.ok).performClick();
        ShowPrizeActivity show = next(ShowPrizeActivity.class);
        assertTrue(Host.waitUntil(() -> ((TextView) show.findViewById(R.id.prize_title)).getText().toString().equals("Won: Phone X 64G")));
        assertEquals("Lucky number: 10003127", ((TextView) show.findViewById(R.id.winner_lucky_number)).getText().toString());
        assertFalse(show.findViewById(R.id.submit).isEnabled());

        // a photo from the gallery
        GridView grid = show.findViewById(R.id.pictures);
        grid.getChildAt(0).findViewById(R.id.add).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.choose).performClick();
        Intent gallery = shadowOf(show).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        File picked = new File(app.getCacheDir(), "prize.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.rgb(200, 120, 40));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(show).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertTrue(Host.waitUntil(() -> grid.getAdapter().getCount() == 2));
        ((TextView) show.findViewById(R.id.share_title)).setText("My phone");
        ((TextView) show.findViewById(R.id.share_content)).setText("Came in a big box, works well");
        Host.idle(300);
        Host.screenshot(show, "show-prize");
        assertTrue(show.findViewById(R.id.submit).isEnabled());

        show.findViewById(R.id.submit).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick(); // the right button: confirm
        assertTrue(Host.waitUntil(() -> toast("Your show was sent for review")));
        assertTrue(show.isFinishing());
        JSONObject written = server.store.find("shows", "aid", "1009");
        assertEquals(2, written.getInt("status"));
        assertEquals("Came in a big box, works well", written.getString("content"));
        String key = server.store.table("uploads").getJSONObject(0).getString("key");
        assertTrue(key.startsWith("show_10001_"));
        assertTrue(written.getString("images").startsWith(server.url() + "/images/" + key + "?watermark/1/image/"));
    }

    /** Alice's show 41 was refused; the how-to page was seen already. */
    private ShowPrizeActivity openRefusedShow() throws Exception {
        server.store.find("shows", "id", 41).put("status", 8).put("verify_comment", "The photos are too dark");
        AppPreferences.addShowTip(app, "41");
        MyShowListActivity mine = openMyShows();
        View list = mine.getWindow().getDecorView();
        assertTrue(Host.waitUntil(() -> texts(list, R.id.status_des).equals(List.of("Not approved"))));
        assertEquals(List.of("Change my show"), texts(list, R.id.button_red));
        MainTabs.find(list, MyShowListItemView.class).get(0).findViewById(R.id.button_red).performClick();
        ShowPrizeActivity show = next(ShowPrizeActivity.class);
        assertTrue(Host.waitUntil(() -> show.findViewById(R.id.verify_comment).isShown()));
        return show;
    }

    @Test
    public void aRefusedShowIsChangedAndSentAgain() throws Exception {
        server.store.table("uploads").put(new JSONObject().put("key", "show_41b.png").put("uid", "10001"));
        ShowPrizeActivity show = openRefusedShow();
        assertEquals("Change my show", ((TextView) show.findViewById(R.id.title)).getText().toString());
        assertEquals("The photos are too dark", ((TextView) show.findViewById(R.id.verify_comment)).getText().toString());
        GridView grid = show.findViewById(R.id.pictures);
        assertEquals(3, grid.getAdapter().getCount()); // its two photos and the add cell

        // the second photo goes; a text under five characters can't be sent
        grid.getChildAt(1).findViewById(R.id.delete).performClick();
        Host.idle(200);
        assertEquals(2, grid.getAdapter().getCount());
        ((TextView) show.findViewById(R.id.share_content)).setText("Nice");
        assertFalse(show.findViewById(R.id.submit).isEnabled());
        ((TextView) show.findViewById(R.id.share_content)).setText("A brighter photo now");
        assertTrue(show.findViewById(R.id.submit).isEnabled());
        Host.screenshot(show, "show-prize-refused");

        show.findViewById(R.id.submit).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
        assertTrue(Host.waitUntil(() -> toast("Your show was sent for review")));
        JSONObject sent = server.store.find("shows", "id", 41);
        assertEquals(2, sent.getInt("status"));
        assertEquals(server.url() + "/images/show_41a.png", sent.getString("images"));
        assertFalse(sent.has("verify_comment"));
        // the photo taken out is deleted from the upload store
        assertTrue(Host.waitUntil(() -> server.store.table("uploads").length() == 0));
    }

    @Test
    public void aShowAlreadyInReviewIsNotSentTwiceAndLoggedOutUsersLogInFirst() throws Exception {
        ShowPrizeActivity show = openRefusedShow();
        server.store.find("shows", "id", 41).put("status", 2); // sent meanwhile from another phone
        show.findViewById(R.id.submit).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
        assertTrue(Host.waitUntil(() -> toast("Your show could not be sent")));
        assertFalse(show.isFinishing());

        // a verified show opens its page
        server.store.find("shows", "id", 41).put("status", 4);
        MyShowListActivity mine = openMyShows();
        assertTrue(Host.waitUntil(() -> texts(mine.getWindow().getDecorView(), R.id.status_des).equals(List.of("Approved"))));
        mine.findViewById(R.id.user_show_container).performClick();
        assertEquals(41L, next(UserShowDetailActivity.class).getIntent().getLongExtra(UserShowDetailActivity.KEY_SHOW_ID, 0));
        // in guide mode without an id the page finds the user's approved show, and a tip pops up
        Intent guide = new Intent(app, UserShowDetailActivity.class).putExtra(UserShowDetailActivity.EXTRA_SHOW_GUIDE, true);
        UserShowDetailActivity detail = Robolectric.buildActivity(UserShowDetailActivity.class, guide).setup().get();
        assertTrue(Host.waitUntil(() -> detail.findViewById(R.id.content_scroll).isShown() && shadowOf(app).getLatestPopupWindow() != null));
        assertEquals(List.of("Arrived in two days, works great"), texts(detail.getWindow().getDecorView(), R.id.content));
        PopupWindow tip = shadowOf(app).getLatestPopupWindow();
        tip.getContentView().findViewById(R.id.close).performClick();
        assertFalse(tip.isShowing());

        UserManager.logout(app);
        Robolectric.buildActivity(MyShowListActivity.class).setup();
        next(LoginActivity.class);
    }
}
