package com.bralazo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.api.message.MessageDao;
import com.api.model.UserManager;
import com.api.net.NotificationApi;
import com.bralazo.Host;
import com.bralazo.Main.MainTabs;
import com.bralazo.message.UserSyncTask;
import com.bralazo.theme.ThemeManager;
import com.bralazo.user.MineItemView;
import com.bralazo.view.TitleBar;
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

import java.util.ArrayList;
import java.util.List;

/** The message centre: notifications synced from the backend, grouped by type, read and deleted. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessageGroupActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.startBackend(true);
        UserManager.logout(app);
        ThemeManager.getInstance().init(app); // as LoadingActivity does
    }

    @After
    public void tearDown() {
        UserManager.logout(app);
        server.stop();
    }

    /** The shown texts of a row, joined by "|". */
    private static String texts(View v) {
        if (v instanceof TextView) {
            return v.isShown() ? ((TextView) v).getText().toString() : "";
        }
        List<String> out = new ArrayList<String>();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            String t = texts(((ViewGroup) v).getChildAt(i));
            if (!t.isEmpty()) {
                out.add(t);
            }
        }
        return String.join("|", out);
    }

    private static List<String> rows(ListView list) {
        Host.idle(100);
        List<String> out = new ArrayList<String>();
        for (int i = list.getHeaderViewsCount(); i < list.getChildCount(); i++) {
            out.add(texts(list.getChildAt(i)));
        }
        return out;
    }

    private static MineItemView messagesRow(Activity home) {
        MineItemView messages = null;
        for (MineItemView row : MainTabs.find(home.getWindow().getDecorView(), MineItemView.class)) {
            messages = texts(row).startsWith("Messages") ? row : messages;
        }
        return messages;
    }

    private static ListView groups(Activity centre) {
        return ((PullToRefreshListView) centre.findViewById(R.id.list_view)).getRefreshableView();
    }

    private int stored() {
        try (Cursor c = MessageDao.getInstance().queryAll(app)) {
            return c.getCount();
        }
    }

    private Activity open(Intent intent) {
        Activity a = intent.getComponent().getClassName().endsWith(".MessageActivity")
                ? Robolectric.buildActivity(MessageActivity.class, intent).setup().get()
                : Robolectric.buildActivity(MessageGroupActivity.class, intent).setup().get();
        Host.idle(300);
        return a;
    }

    /** Logs in, syncs as LoginActivity does after a login, and opens the message centre from the Messages menu row. */
    private Activity openCentre() throws Exception {
        assertTrue(MainTabs.login("13800000001", "secret1").isSuccess());
        new UserSyncTask(app).execute();
        assertTrue(Host.waitUntil(() -> stored() == 3));
        Activity centre = open(new Intent(app, MessageGroupActivity.class));
        assertTrue(Host.waitUntil(() -> rows(groups(centre)).get(2).contains("Welcome")));
        return centre;
    }

    @Test
    public void syncedMessagesShowByTypeAndOpenToRead() throws Exception {
        // the "me" tab syncs the notifications; the Messages row gets its dot
        assertTrue(MainTabs.login("13800000001", "secret1").isSuccess());
        Activity home = MainTabs.open("my");
        assertTrue(Host.waitUntil(() -> stored() == 3));
        ListView menu = home.findViewById(R.id.list);
        assertTrue(Host.waitUntil(() -> {
            menu.setSelection(menu.getCount() - 1); // the user scrolls down to it
            return messagesRow(home) != null;
        }));
        MineItemView messages = messagesRow(home);
        View dot = messages.findViewById(R.id.reddot_tips);
        assertTrue(Host.waitUntil(dot::isShown));
        assertEquals(3, NotificationApi.getInstance().getBadgeFlag(app));

        messages.performClick();
        assertTrue(Host.waitUntil(() -> !dot.isShown()));
        Intent started = null;
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            started = i.getComponent().getClassName().endsWith(".MessageGroupActivity") ? i : started;
        }
        Activity centre = open(started);
        ListView list = groups(centre);
        List<String> expected = new ArrayList<String>();
        expected.add("Wins|You won Phone X|2026-01-05 20:05:00|1");
        expected.add("Activities|Order shipped|2026-01-03 09:00:00|1");
        expected.add("System notices|Welcome|2026-01-02 10:00:00|1");
        assertEquals(expected, rows(list));
        Host.screenshot(centre, "message-centre");

        list.performItemClick(list.getChildAt(2), 2, 2);
        Intent next = shadowOf(centre).getNextStartedActivityForResult().intent;
        Activity activities = open(next);
        ListView items = activities.findViewById(R.id.list_view);
        assertEquals("[Order shipped|2026-01-03 09:00:00]", rows(items).toString());
        items.performItemClick(items.getChildAt(0), 0, 0);
        assertEquals("Order shipped|2026-01-03 09:00:00|Your headphones are on the way", texts(activities.findViewById(R.id.detail_layout)));
        Host.idle(100);
        Host.screenshot(activities, "message-detail");
        try (Cursor c = MessageDao.getInstance().queryAll(app)) {
            while (c.moveToNext()) {
                assertEquals(c.getInt(0) == 2 ? 1 : 0, c.getInt(1)); // only the opened message is read
            }
        }
        activities.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        assertEquals(65282, shadowOf(activities).getResultCode());
        shadowOf(centre).receiveResult(next, 65282, null);
        Host.idle(300);
        assertEquals("Activities|Order shipped|2026-01-03 09:00:00", rows(list).get(1));
    }

    @Test
    public void deletingAMessageRemovesItHereAndOnTheServer() throws Exception {
        Activity centre = openCentre();
        ListView list = groups(centre);
        list.performItemClick(list.getChildAt(2), 2, 2);
        MessageActivity activities = (MessageActivity) open(shadowOf(centre).getNextStartedActivityForResult().intent);
        ListView items = activities.findViewById(R.id.list_view);
        Host.idle(100);
        items.getOnItemLongClickListener().onItemLongClick(items, items.getChildAt(0), 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        assertEquals(2, stored());
        assertTrue(Host.waitUntil(() -> server.store.find("notifications", "id", 2) == null));
        assertTrue(activities.findViewById(R.id.emptyView).isShown());
        assertFalse(((TitleBar) activities.findViewById(R.id.titlebar)).getRightContainer().isShown());
    }

    @Test
    public void clearingAGroupDeletesAllOfItsType() throws Exception {
        Activity centre = openCentre();
        ListView list = groups(centre);
        list.performItemClick(list.getChildAt(3), 3, 3);
        Activity system = open(shadowOf(centre).getNextStartedActivityForResult().intent);
        assertEquals("[Welcome|2026-01-02 10:00:00]", rows(system.findViewById(R.id.list_view)).toString());
        ((TitleBar) system.findViewById(R.id.titlebar)).getRightContainer().performClick();
        TextView question = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message);
        assertEquals("Delete all messages in System notices?", question.getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        assertEquals(2, stored());
        assertTrue(system.findViewById(R.id.emptyView).isShown());
    }

    /** Pulling the centre down fetches what is new since the last sync, and only that. */
    @Test
    public void pullDownFetchesNewMessages() throws Exception {
        Activity centre = openCentre();
        long since = NotificationApi.getInstance().getNotificationSyncId(app);
        server.store.table("notifications").put(new JSONObject("{\"id\": 9, \"notify_type\": 1, \"uid\": \"10001\","
                + " \"created_at\": \"2026-01-06 08:00:00\", \"content\": {\"title\": \"Coupon added\", \"content\": \"5 off\", \"command\": \"24\"}}"));
        PullToRefreshListView pull = centre.findViewById(R.id.list_view);
        long t = SystemClock.uptimeMillis();
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 500, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 500, 0));
        assertTrue(Host.waitUntil(() -> rows(groups(centre)).get(1).equals("Activities|Coupon added|2026-01-06 08:00:00|2")));
        assertEquals(4, stored());
        assertEquals(3, since);
        assertEquals(9, NotificationApi.getInstance().getNotificationSyncId(app));
        assertEquals(1, NotificationApi.getInstance().getBadgeFlag(app)); // the new batch's unread
    }

    /** The user pulls the centre's list down. */
    private static void pullDown(Activity centre) {
        PullToRefreshListView pull = centre.findViewById(R.id.list_view);
        long t = SystemClock.uptimeMillis();
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 500, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 500, 0));
    }

    /** Signed in without the login screen's sync (as from a sign-in link), the centre's own pulls keep what they stored. */
    @Test
    public void aMessageReadAfterTheCentresFirstPullStaysReadOnTheNext() throws Exception {
        assertTrue(MainTabs.login("13800000001", "secret1").isSuccess());
        Activity centre = open(new Intent(app, MessageGroupActivity.class));
        pullDown(centre);
        assertTrue(Host.waitUntil(() -> rows(groups(centre)).get(1).equals("Activities|Order shipped|2026-01-03 09:00:00|1")));

        ListView list = groups(centre);
        list.performItemClick(list.getChildAt(2), 2, 2);
        Intent next = shadowOf(centre).getNextStartedActivityForResult().intent;
        Activity activities = open(next);
        ListView items = activities.findViewById(R.id.list_view);
        items.performItemClick(items.getChildAt(0), 0, 0);
        activities.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        shadowOf(centre).receiveResult(next, 65282, null);
        assertTrue(Host.waitUntil(() -> rows(groups(centre)).get(1).equals("Activities|Order shipped|2026-01-03 09:00:00")));

        // the next pull brings only what is new; the read message stays read
        server.store.table("notifications").put(new JSONObject("{\"id\": 9, \"notify_type\": 1, \"uid\": \"10001\","
                + " \"created_at\": \"2026-01-06 08:00:00\", \"content\": {\"title\": \"Coupon added\", \"content\": \"5 off\", \"command\": \"24\"}}"));
        pullDown(centre);
        assertTrue(Host.waitUntil(() -> rows(groups(centre)).get(1).startsWith("Activities|Coupon added")));
        assertEquals("Activities|Coupon added|2026-01-06 08:00:00|1", rows(groups(centre)).get(1));
        assertEquals(4, stored());
    }

    /** Another user's sync starts afresh: the last user's messages go, only what the new one may see comes. */
    @Test
    public void anotherUsersSyncReplacesTheMessages() throws Exception {
        openCentre();
        assertTrue(MainTabs.login("13800000002", "secret2").isSuccess());
        new UserSyncTask(app).execute();
        assertTrue(Host.waitUntil(() -> stored() == 1));
        assertEquals("10002", NotificationApi.getInstance().getUserId(app));
        Activity centre = open(new Intent(app, MessageGroupActivity.class));
        List<String> rows = rows(groups(centre));
        assertEquals(2, rows.get(0).split("\\|").length); // Wins: the empty group's line, no time, no count
        assertEquals("System notices|Welcome|2026-01-02 10:00:00|1", rows.get(2));
    }
}
