package com.bralazo.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.widget.GridView;

import com.api.model.UserManager2;
import com.bralazo.Host;
import com.bralazo.Main.MainTabs;
import com.millionaire.happybuy.R;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import backend.BackendServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The share sheet (ShareActivity, which nothing in the app starts yet: started here with the extras it
 * reads) through the share stand-ins: QQ can't be reached, WeChat answers only when a test answers
 * for it. A zero-buy term shared, or the sign-in share, earns its reward on the backend.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private BackendServer server;
    private Context app;

    @Before
    public void startBackend() throws Exception {
        server = Host.startBackend(true);
        app = RuntimeEnvironment.getApplication();
        UserManager2.logout(app);
    }

    @After
    public void stopBackend() {
        UserManager2.logout(app);
        server.stop();
    }

    /** The sheet for term 3 of the coffee machine (goods 6), shared from the given source. */
    private Activity sheet(String source, String content) {
        Intent intent = new Intent(app, ShareActivity.class)
                .putExtra("share_title", "Coffee machine for free")
                .putExtra("share_content", content)
                .putExtra("share_url", SocialShareManager.buildShareUrl("6", "3"))
                .putExtra("share_image_url", server.url() + "/images/coffee.png")
                .putExtra("share_source", source);
        return Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
    }

    private static GridView grid() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.findViewById(R.id.grid_view);
    }

    /** Logs in, and installs a WeChat (whose signature the WeChat SDK finds isn't WeChat's own). */
    private void loginWithWeChat() throws Exception {
        MainTabs.login("13800000001", "secret1");
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.signatures = new Signature[] {new Signature(new byte[] {0x30, 0x03, 0x02, 0x01, 0x01})};
        shadowOf(app.getPackageManager()).installPackage(weChat);
    }

    @Test
    public void sharingToQQWithoutQQFailsAndClosesTheSheet() throws Exception {
        Activity share = sheet("detail_zero", "Share to join once more");
        GridView platforms = grid();
        assertEquals(2, platforms.getAdapter().getCount()); // QQ and QZone; WeChat isn't installed
        assertEquals(1, SocialShareManager.getInstance().getShareCount("detail_zero")); // shown

        platforms.performItemClick(null, 0, 0); // QQ
        assertTrue(share.isFinishing());
        assertEquals(3, SocialShareManager.getInstance().getShareCountFor("6", "3")); // failed
        Host.idle(300);
        assertEquals(0, server.store.table("zero_shares").length());

        // a win shared as an image: QQ takes it as a file, drawn from the title
        Activity win = Robolectric.buildActivity(ShareActivity.class, new Intent(app, ShareActivity.class)
                .putExtra("share_title", "Term 3:Coffee machine").putExtra("share_type", true)).setup().get();
        grid().performItemClick(null, 0, 0);
        assertTrue(BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/2016_01_win_share.jpg") != null);
        assertTrue(win.isFinishing());
    }

    @Test
    public void aZeroBuyTermSharedToWeChatIsRewardedAndACancelIsSaid() throws Exception {
        loginWithWeChat();
        Activity share = sheet("detail_zero", "Share to join once more");
        GridView platforms = grid();
        assertEquals(4, platforms.getAdapter().getCount());
        platforms.performItemClick(null, 0, 0); // WeChat
        SendMessageToWX.Resp answer = new SendMessageToWX.Resp();
        answer.errCode = 0; // WeChat reports the share went through
        SocialShareManager.getInstance().onResp(answer);
        assertTrue(Host.waitUntil(() -> server.store.table("zero_shares").length() == 1));
        JSONObject row = server.store.table("zero_shares").getJSONObject(0);
        assertEquals("10001", row.getString("uid"));
        assertEquals("1006", row.getString("aid"));
        assertEquals(2, SocialShareManager.getInstance().getShareCountFor("6", "3"));

        sheet("detail_zero", "Share to join once more");
        grid().performItemClick(null, 1, 1); // Moments
        answer.errCode = -2; // the user backs out in WeChat
        SocialShareManager.getInstance().onResp(answer);
        assertEquals("Share cancelled", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theSignInShareSignsInOnceADay() throws Exception {
        loginWithWeChat();
        sheet("sign_share", "Sign in by sharing");
        grid().performItemClick(null, 0, 0);
        SendMessageToWX.Resp answer = new SendMessageToWX.Resp();
        answer.errCode = 0;
        SocialShareManager.getInstance().onResp(answer);
        assertTrue(Host.waitUntil(() -> "Signed in 1 days in a row: +10 credits".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(1210, server.store.userById("10001").json.getInt("credit"));

        sheet("sign_share", "Sign in by sharing");
        grid().performItemClick(null, 0, 0);
        SocialShareManager.getInstance().onResp(answer);
        assertTrue(Host.waitUntil(() -> "You have signed in today".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(1210, server.store.userById("10001").json.getInt("credit"));
    }

    @Test
    public void aPageShareWithoutContentClosesAtOnce() throws Exception {
        Activity share = sheet("detail_zero", "");
        assertTrue(share.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
