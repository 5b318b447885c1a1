package com.bralazo.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;

import com.api.model.UserManager;
import com.bralazo.Host;
import com.bralazo.Main.MainTabs;
import com.bralazo.Screens;
import com.bralazo.activity.DialogActivity;
import com.bralazo.activity.SettingActivity;
import com.bralazo.browser.BrowserActivity;
import com.bralazo.browser.JavaScriptUtil;
import com.bralazo.message.CommandUtil;
import com.bralazo.theme.ThemeManager;
import com.bralazo.user.LoginStatusView;
import com.bralazo.util.WebUrls;
import com.millionaire.happybuy.R;
import com.pulltorefresh.PullToRefreshWebView;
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

import java.lang.reflect.Field;

/**
 * The share sheet (ShareActivity, started by the app's share buttons, or here with the extras it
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
        UserManager.logout(app);
        ThemeManager.getInstance().init(app); // as LoadingActivity does
    }

    @After
    public void stopBackend() {
        UserManager.logout(app);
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

    /** Logs in, and installs a WeChat (signed as the WeChat SDK checks, so a share is handed to it). */
    private void loginWithWeChat() throws Exception {
        MainTabs.login("13800000001", "secret1");
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        weChat.signatures = new Signature[] {new Signature((String) signature.get(null))};
        shadowOf(app.getPackageManager()).installPackage(weChat);
    }

    /** The Mine header's share button shares the app itself; WeChat gets it from the SDK. */
    @Test
    public void theAppSharedFromTheMineHeaderReachesWeChat() throws Exception {
        loginWithWeChat();
        MainTabs.syncConfig(); // the backend's config: the header shows "share", and the sign-up prize
        Activity home = MainTabs.open("my");
        View header = MainTabs.find(home.getWindow().getDecorView(), LoginStatusView.class).get(0);
        assertTrue(Host.waitUntil(() -> header.findViewById(R.id.share) != null && header.findViewById(R.id.share).isShown()));
        header.findViewById(R.id.share).performClick();
        Robolectric.buildActivity(ShareActivity.class, Screens.started(ShareActivity.class)).setup();
        grid().performItemClick(null, 0, 0); // WeChat
        Intent sent = null;
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            sent = i;
        }
        assertEquals("com.tencent.mm", sent.getComponent().getPackageName());
        assertEquals("Happy Buy", sent.getStringExtra("_wxobject_title"));
        assertEquals("Sign up and get 5 coins", sent.getStringExtra("_wxobject_description"));
        assertEquals(app.getString(R.string.happy_buy_official_website_url), sent.getStringExtra("_wxwebpageobject_webpageUrl"));
    }

    @Test
    public void theSettingsShareRowSharesTheApp() throws Exception {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(8).performClick(); // the "Share the app" row: its id is its type
        assertEquals("Happy Buy", Screens.started(ShareActivity.class).getStringExtra("share_title"));
    }

    @Test
    public void aWinSharedFromItsDialogOpensTheShareScreenWithIt() throws Exception {
        Robolectric.buildActivity(DialogActivity.class, new Intent(app, DialogActivity.class) // as MainActivity raises it
                .putExtra("dialog_type", 5).putExtra("detail_data", "Term 11:Phone X")).setup();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_win_share).performClick();
        Intent sheet = Screens.started(ShareActivity.class);
        assertEquals("Term 11:Phone X", sheet.getStringExtra("share_title"));
        assertTrue(sheet.getBooleanExtra("share_type", false)); // drawn as the win picture
        Robolectric.buildActivity(ShareActivity.class, sheet).setup();
        assertEquals(2, grid().getAdapter().getCount()); // QQ and QZone
    }

    @Test
    public void aPagesShareOpensTheShareScreenWithItsContent() throws Exception {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        CommandUtil.executeCommand(from, "11#" + WebUrls.guideUrl);
        BrowserActivity browser = Screens.follow(from, BrowserActivity.class);
        WebView web = ((PullToRefreshWebView) browser.findViewById(R.id.web_view)).getRefreshableView();
        JavaScriptUtil yyg = (JavaScriptUtil) shadowOf(web).getJavascriptInterface("yyg");
        yyg.goShare("How to play", WebUrls.guideUrl, "One number wins", server.url() + "/images/coffee.png", "guide");
        Intent sheet = Screens.started(ShareActivity.class);
        assertEquals("How to play|One number wins|" + WebUrls.guideUrl + "|" + server.url() + "/images/coffee.png|guide",
                String.join("|", sheet.getStringExtra("share_title"), sheet.getStringExtra("share_content"),
                        sheet.getStringExtra("share_url"), sheet.getStringExtra("share_image_url"), sheet.getStringExtra("share_source")));
        assertFalse(Robolectric.buildActivity(ShareActivity.class, sheet).setup().get().isFinishing());
        assertEquals(2, grid().getAdapter().getCount());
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
