package com.evmenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.api.model.UserManager;
import com.bralazo.Host;
import com.bralazo.LoadingActivity;
import com.bralazo.MainActivity;
import com.bralazo.message.CommandActivity;
import com.bralazo.theme.ThemeManager;
import com.tencent.android.tpush.XGPushManager;

import backend.BackendServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** Pushed messages: the app registers at start, a push arrives, is notified or acted on, and a tap runs its command. */
@RunWith(RobolectricTestRunner.class)
public class XGPushCustomReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.startBackend(false);
        UserManager.logout(app);
        Robolectric.buildActivity(LoadingActivity.class).setup(); // registers the app for pushes
        Host.idle(200);
        while (shadowOf(app).getNextStartedActivity() != null) {
            // what the start opened is not this test's business
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String push(String title, String content, String command) throws Exception {
        return new JSONObject().put("title", title).put("content", content).put("command", command).toString();
    }

    private Notification deliver(String custom) {
        notifications().cancelAll();
        assertTrue(XGPushManager.deliver(app, "ignored", "{}", custom));
        Host.idle(200);
        return shadowOf(notifications()).getNotification(4095);
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private String nextStarted() {
        Intent i = shadowOf(app).getNextStartedActivity();
        return i == null ? "nothing" : i.getComponent().getClassName().replaceAll(".*\\.", "");
    }

    @Test
    public void pushIsNotifiedAndATapRunsItsCommand() throws Exception {
        Notification n = deliver(push("Order shipped", "Your headphones are on the way", "305"));
        assertEquals("Order shipped", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your headphones are on the way", n.extras.getString(Notification.EXTRA_TEXT));
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);

        // the user taps it: the home screen hands the command to CommandActivity, which runs it
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        ThemeManager.getInstance().init(app);
        Robolectric.buildActivity(MainActivity.class, tap).setup();
        Intent trampoline = null;
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            trampoline = CommandActivity.class.getName().equals(i.getComponent().getClassName()) ? i : trampoline;
        }
        assertEquals(2, trampoline.getIntExtra("extra_source", 0));
        assertTrue(Robolectric.buildActivity(CommandActivity.class, trampoline).setup().get().isFinishing());
        assertEquals("UserBuyHistoryActivity", nextStarted());
    }

    /** While the app is in front, title/progress/dialog pushes act in the app instead of being notified. */
    @Test
    public void inAppCommandsActWithoutANotification() throws Exception {
        ThemeManager.getInstance().init(app);
        Robolectric.buildActivity(MainActivity.class).setup(); // observes the title and progress pushes
        Host.idle(5000); // past its first-run sign-up prompt
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        assertNull(deliver(push("Phone X: term 12", "", "3")));
        Intent win = shadowOf(app).getNextStartedActivity();
        assertEquals(5, win.getIntExtra("dialog_type", 0));
        assertEquals("Phone X: term 12", win.getStringExtra("detail_data"));

        assertNull(deliver(push("Points for your show", "", "9#10#100")));
        assertEquals("UserPrizeTipsActivity", nextStarted());

        // red packets: a dialog, and a notification too
        assertEquals("Red packets", deliver(push("Red packets", "3 arrived", "21#3")).extras.getString(Notification.EXTRA_TITLE));
        Intent packets = shadowOf(app).getNextStartedActivity();
        assertEquals(2, packets.getIntExtra("dialog_type", 0));
        assertEquals("3", packets.getStringExtra("title"));

        assertNull(deliver(push("New version", "", "8"))); // updates are never notified
    }

    @Test
    public void whileAnotherAppIsInFrontTheSamePushIsNotified() throws Exception {
        ActivityManager.RunningTaskInfo other = new ActivityManager.RunningTaskInfo();
        other.topActivity = new ComponentName("com.other.app", "com.other.app.Main");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(other));
        assertEquals("You won", deliver(push("You won", "Phone X", "3")).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void malformedOrUntitledPushesAreDropped() throws Exception {
        assertNull(deliver("not json"));
        assertNull(deliver(push("", "no title", "1")));
        assertEquals("nothing", nextStarted());
        // no custom content: the plain content carries the message
        notifications().cancelAll();
        assertTrue(XGPushManager.deliver(app, "t", push("Sale", "Today only", "0"), ""));
        Host.idle(200);
        assertEquals("Sale", shadowOf(notifications()).getNotification(4095).extras.getString(Notification.EXTRA_TITLE));
    }
}
