package com.bralazo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.api.model.Coupon;
import com.api.model.UserManager;
import com.bralazo.ApiUrls;
import com.bralazo.Host;
import com.bralazo.Main.MainTabs;
import com.bralazo.MainActivity;
import com.bralazo.floating.FloatViewManager;
import com.bralazo.message.CommandUtil;
import com.bralazo.message.UserSyncTask;
import com.bralazo.theme.ThemeManager;
import com.bralazo.util.AppPreferences;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The app's popups, each reached the way the app raises it, and where each one leads. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DialogActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.startBackend(true);
        UserManager.logout(app);
        ThemeManager.getInstance().init(app);
        FloatViewManager.destroy(); // an earlier test's home screen's, bound to that test's app
    }

    @After
    public void tearDown() {
        UserManager.logout(app);
        server.stop();
    }

    /** The next DialogActivity the app started, opened; earlier other screens are skipped. */
    private Activity nextDialog() {
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(DialogActivity.class.getName())) {
                Activity a = Robolectric.buildActivity(DialogActivity.class, i).setup().get();
                Host.idle(200);
                return a;
            }
        }
        throw new AssertionError("no dialog started");
    }

    private String nextStarted() {
        Intent i = shadowOf(app).getNextStartedActivity();
        return i == null ? "nothing" : i.getComponent().getClassName().replaceAll(".*\\.", "")
                + (i.hasExtra("BrowserActivity.KEY_URL") ? " " + i.getStringExtra("BrowserActivity.KEY_URL") : "");
    }

    /** Saves the shown dialog's window as target/screenshots/name.png. */
    private static void snap(String name) throws Exception {
        View decor = shown().getWindow().getDecorView();
        Host.idle(100);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File out = new File("target/screenshots", name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
    }

    /** The shown texts under a view, joined by "|" (buttons left out). */
    private static String texts(View v) {
        if (v instanceof TextView) {
            return v.isShown() && !v.isClickable() ? ((TextView) v).getText().toString() : "";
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

    private static Dialog shown() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return d;
    }

    @Test
    public void firstLaunchPromptsGuestsToSignUp() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        Host.idle(5000);
        Activity prompt = nextDialog();
        snap("dialog-register");
        shown().findViewById(R.id.btn_ok).performClick();
        assertTrue(prompt.isFinishing());
        Intent register = shadowOf(app).getNextStartedActivity();
        assertEquals("com.bralazo.user.RegisterActivity", register.getComponent().getClassName());
        assertTrue(register.getBooleanExtra("extra_from", false));
    }

    /** A signed-in user who has not topped up in the campaign is offered the wheel when coming back to the home screen. */
    @Test
    public void chargeTurntableOpensItsPage() throws Exception {
        assertTrue(MainTabs.login("13800000001", "secret1").isSuccess());
        AppPreferences.setProgressGuideShown(app, true); // the buy guide was seen
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(Host.waitUntil(() -> AppPreferences.canShowChargeTurn(app)));
        home.pause().resume();
        Activity wheel = nextDialog();
        snap("dialog-charge-turntable");
        shown().findViewById(R.id.btn_ok).performClick();
        assertTrue(wheel.isFinishing());
        assertEquals("BrowserActivity " + ApiUrls.chargeTurntableUrl, nextStarted());
        // not again within two minutes
        home.pause().resume();
        Host.idle(300);
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertTrue(i.getIntExtra("dialog_type", 0) != 8);
        }
    }

    /** Once a day a signed-in user's home screen shows the coupons that can be used. */
    @Test
    public void usableCouponsPopUpOnTheHomeScreen() throws Exception {
        assertTrue(MainTabs.login("13800000001", "secret1").isSuccess());
        Robolectric.buildActivity(MainActivity.class).setup();
        Activity dialog = null;
        for (long end = System.currentTimeMillis() + 10_000; dialog == null && System.currentTimeMillis() < end; Host.idle(100)) {
            Intent i = shadowOf(app).getNextStartedActivity();
            if (i != null && i.getIntExtra("dialog_type", 0) == 6) {
                dialog = Robolectric.buildActivity(DialogActivity.class, i).setup().get();
            }
        }
        ViewGroup list = shown().findViewById(R.id.coupons_container);
        assertEquals("5 coins off|10 coins or more: 5 off|On a buy of 10 or more|"
                + "50 coins off|200 coins or more: 50 off|On a buy of 200 or more", texts(list)); // the expired one left out
        snap("dialog-coupons");
        shown().findViewById(R.id.dialog_coupons_close).performClick();
        assertTrue(dialog.isFinishing());
    }

    /** A synced notification with an image alert pops up; tapping the image runs its command. */
    @Test
    public void imageAlertRunsItsCommand() throws Exception {
        server.store.table("notifications").put(new JSONObject("{\"id\": 10, \"notify_type\": 1, \"uid\": \"10001\", \"created_at\":"
                + " \"2026-01-06 12:00:00\", \"content\": {\"title\": \"Lucky draw\", \"content\": \"Win a phone\", \"command\": \"307\"},"
                + " \"extend\": {\"alert\": {\"image\": \"alert_draw.png\", \"cmd\": \"307\"}}}"));
        assertTrue(MainTabs.login("13800000001", "secret1").isSuccess());
        new UserSyncTask(Robolectric.buildActivity(Activity.class).setup().get()).execute(); // as LoginActivity does
        assertTrue(Host.waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null));
        Activity alert = nextDialog();
        snap("dialog-image-alert");
        shown().findViewById(R.id.dialog_activity_bg).performClick();
        assertTrue(alert.isFinishing());
        assertEquals("UserWinHistoryActivity", nextStarted());
    }

    @Test
    public void winTipShowsTermAndGoodsAndLeadsToTheWins() throws Exception {
        Intent intent = new Intent(app, DialogActivity.class).putExtra("dialog_type", 5).putExtra("detail_data", "Term 11:Phone X");
        Activity win = Robolectric.buildActivity(DialogActivity.class, intent).setup().get();
        snap("dialog-win");
        Dialog d = shown();
        assertEquals("Term 11", ((TextView) d.findViewById(R.id.dialog_win_term)).getText().toString());
        assertEquals("Phone X", ((TextView) d.findViewById(R.id.dialog_win_goods)).getText().toString());
        d.findViewById(R.id.dialog_win_look).performClick();
        assertTrue(win.isFinishing());
        assertEquals("UserWinHistoryActivity", nextStarted());
    }

    /** Of more than three coupons the three dearest show (as MainActivity hands them over). */
    @Test
    public void couponsShowTheThreeDearest() throws Exception {
        ArrayList<Coupon> coupons = new ArrayList<Coupon>();
        for (int price : new int[] {5, 20, 10, 15}) {
            Coupon c = new Coupon();
            c.type = 1;
            c.price = price;
            coupons.add(c);
        }
        Intent intent = new Intent(app, DialogActivity.class).putExtra("dialog_type", 6).putExtra("detail_data", coupons);
        Robolectric.buildActivity(DialogActivity.class, intent).setup();
        ViewGroup list = shown().findViewById(R.id.coupons_container);
        assertEquals(3, list.getChildCount());
        String[] titles = new String[3];
        for (int i = 0; i < 3; i++) {
            titles[i] = ((TextView) list.getChildAt(i).findViewById(R.id.integration_exchange_item_title)).getText().toString();
        }
        assertEquals("20 coins off any buy|15 coins off any buy|10 coins off any buy", String.join("|", titles));
    }

    /** Commands 20 and 21 (from pushes, banners, pages) raise the activity and red-packet dialogs. */
    @Test
    public void participateAndRedPacketDialogs() throws Exception {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        CommandUtil.executeCommand(from, "20#Spring sale#" + ApiUrls.webBaseUrl + "/spring");
        Activity join = nextDialog();
        snap("dialog-participate");
        assertEquals("Spring sale is on now. Take part?", ((TextView) shown().findViewById(R.id.message)).getText().toString());
        shown().findViewById(R.id.cancel).performClick();
        assertTrue(join.isFinishing());
        assertEquals("BrowserActivity " + ApiUrls.webBaseUrl + "/spring", nextStarted());

        CommandUtil.executeCommand(from, "21#3");
        Activity packets = nextDialog();
        assertEquals("3 red packets are now in your account", ((TextView) shown().findViewById(R.id.message)).getText().toString());
        shown().findViewById(R.id.ok).performClick(); // close
        assertTrue(packets.isFinishing());
        assertEquals("nothing", nextStarted());
    }

    @Test
    public void incompleteRequestsShowNothing() throws Exception {
        for (Intent intent : new Intent[] {
                new Intent(app, DialogActivity.class).putExtra("dialog_type", 1).putExtra("title", "Spring sale"),
                new Intent(app, DialogActivity.class).putExtra("dialog_type", 2),
                new Intent(app, DialogActivity.class).putExtra("dialog_type", 4),
                new Intent(app, DialogActivity.class).putExtra("dialog_type", 99)}) {
            ShadowDialog.reset();
            Robolectric.buildActivity(DialogActivity.class, intent).setup();
            assertNull(ShadowDialog.getLatestDialog());
        }
    }
}
