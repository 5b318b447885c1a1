package com.bralazo.rebate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.api.model.UserManager;
import com.bralazo.Host;
import com.bralazo.Main.MainTabs;
import com.bralazo.message.CommandUtil;
import com.bralazo.theme.ThemeManager;
import com.bralazo.user.LoginActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** My invite QR code (from the "my" tab) and my partner reward records (command 19), from the backend. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RebateTest {
    private BackendServer server;
    private Context app;

    @Before
    public void startBackend() throws Exception {
        server = Host.startBackend(true);
        app = RuntimeEnvironment.getApplication();
        UserManager.logout(app);
        ThemeManager.getInstance().init(app); // as LoadingActivity does
    }

    @After
    public void stopBackend() {
        UserManager.logout(app);
        server.stop();
    }

    private static Activity open(Intent intent) {
        return Robolectric.buildActivity(RebateQRCodeActivity.class, intent).setup().get();
    }

    private static ListAdapter rows(ListView list) {
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    @Test
    public void myTabShowsMyInviteQrCode() throws Exception {
        MainTabs.login("13800000001", "secret1");
        MainTabs.syncConfig();
        Activity home = MainTabs.open("my");
        home.findViewById(R.id.qrcode).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(RebateQRCodeActivity.class.getName(), intent.getComponent().getClassName());

        Activity qr = open(intent);
        ImageView code = qr.findViewById(R.id.qrcode);
        assertTrue(Host.waitUntil(() -> code.getDrawable() instanceof BitmapDrawable));
        Bitmap image = ((BitmapDrawable) code.getDrawable()).getBitmap();
        int[] pixels = new int[300 * 300];
        image.getPixels(pixels, 0, 300, 0, 0, 300, 300); // the backend's image for Alice: her invite link
        String link = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(300, 300, pixels)))).getText();
        assertTrue(link, link.startsWith(server.url() + "/user/invite?inviter=10001&source="));
        assertEquals("My invite QR code", ((TextView) qr.findViewById(R.id.title)).getText().toString());
        Host.screenshot(qr, "rebate-qrcode");
        qr.findViewById(R.id.back).performClick();
        assertTrue(qr.isFinishing());
    }

    @Test
    public void loggedOutTheQrCodeAsksToLogInAndClosesWithoutIt() throws Exception {
        ActivityController<RebateQRCodeActivity> qr = Robolectric.buildActivity(RebateQRCodeActivity.class).setup();
        assertEquals(LoginActivity.class.getName(), shadowOf(qr.get()).getNextStartedActivity().getComponent().getClassName());
        qr.pause().resume(); // back from the login screen, still logged out
        assertTrue(qr.get().isFinishing());
    }

    @Test
    public void commandNineteenListsMyRewardsNewestFirst() throws Exception {
        MainTabs.login("13800000001", "secret1");
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        CommandUtil.executeCommand(from, "19");
        Intent intent = shadowOf(from).getNextStartedActivity();
        Activity records = Robolectric.buildActivity(RebateDetailActivity.class, intent).setup().get();
        ListView list = ((PullToRefreshListView) records.findViewById(R.id.content_list)).getRefreshableView();
        assertTrue(Host.waitUntil(() -> rows(list).getCount() == 3)); // a title row and two records
        RebateDetailItemView newest = (RebateDetailItemView) rows(list).getView(1, null, list);
        assertEquals("01/06 18:30", ((TextView) newest.findViewById(R.id.left_text)).getText().toString());
        assertEquals("10007", ((TextView) newest.findViewById(R.id.middle_id_text)).getText().toString());
        assertEquals("2nd level", ((TextView) newest.findViewById(R.id.middle_tag_text)).getText().toString());
        assertEquals("2", ((TextView) newest.findViewById(R.id.right_text)).getText().toString());
        Host.screenshot(records, "rebate-records");
    }

    @Test
    public void noRewardsShowsTheInviteMessageAndTheCodeScreenOnlyGoesBack() throws Exception {
        MainTabs.login("13800000002", "secret2");
        Activity records = Robolectric.buildActivity(RebateDetailActivity.class).setup().get();
        TextView message = records.findViewById(R.id.emptyView).findViewById(R.id.exception_view_text);
        assertTrue(Host.waitUntil(() -> message.isShown()
                && message.getText().toString().equals("No rebates yet: invite friends and earn from their top-ups")));
        Host.screenshot(records, "rebate-records-empty");

        Activity edit = Robolectric.buildActivity(InvitationCodeEditActivity.class).setup().get();
        assertEquals("Invitation code", ((TextView) edit.findViewById(R.id.title)).getText().toString());
        edit.findViewById(R.id.back).performClick();
        assertTrue(edit.isFinishing());
    }

    /** Each return to the records reloads them from the first page, so a reward earned meanwhile shows on top. */
    @Test
    public void comingBackToMyRewardsShowsOneEarnedMeanwhile() throws Exception {
        MainTabs.login("13800000001", "secret1");
        ActivityController<RebateDetailActivity> records = Robolectric.buildActivity(RebateDetailActivity.class).setup();
        ListView list = ((PullToRefreshListView) records.get().findViewById(R.id.content_list)).getRefreshableView();
        assertTrue(Host.waitUntil(() -> rows(list).getCount() == 3)); // a title row and two records
        server.store.table("partner_rewards").put(new JSONObject().put("uid", "10001").put("partner_id", 10009)
                .put("relation_level", 1).put("amount", 4).put("reward_time", "2026-01-08 09:00:00"));

        records.pause().resume(); // back from another screen
        Host.waitUntil(() -> rows(list).getCount() == 4);
        assertEquals(4, rows(list).getCount());
        RebateDetailItemView newest = (RebateDetailItemView) rows(list).getView(1, null, list);
        assertEquals("10009", ((TextView) newest.findViewById(R.id.middle_id_text)).getText().toString());
    }
}
