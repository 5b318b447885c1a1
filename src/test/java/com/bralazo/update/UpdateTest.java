package com.bralazo.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.bralazo.Host;
import com.bralazo.util.AppPreferences;
import com.millionaire.happybuy.R;

import backend.BackendServer;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * A newer release on the backend: the update check prompts (the forced case is in StartAppTest), the
 * prompt opens the download, and the in-app download is fetched from the backend and checked (size,
 * then the package and its signature) before the installer is asked to install it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UpdateTest {
    private BackendServer server;
    private Application app;

    @Before
    public void startBackend() throws Exception {
        server = Host.startBackend(true);
        app = RuntimeEnvironment.getApplication();
        // the new release's package: this app's own package file as built (unsigned)
        server.store.table("files").put(new JSONObject().put("name", "happybuy-1.1.apk").put("path", app.getApplicationInfo().sourceDir));
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    private void release(boolean force) throws Exception {
        server.store.config.put("version", new JSONObject().put("cvc", 2).put("cvn", "1.1").put("content", "Faster start")
                .put("url", server.url() + "/files/happybuy-1.1.apk").put("force", force));
    }

    /** Runs the update check as Settings does (need_toast); returns the screen it opened, or null. */
    private Intent check() throws Exception {
        Intent service = new Intent(app, UpdateService.class).putExtra("need_toast", true);
        Robolectric.buildService(UpdateService.class, service).create().startCommand(0, 1);
        Host.waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null || ShadowToast.shownToastCount() > 0);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void aNewerReleasePromptsItsUpdateButtonOpensTheDownloadAndCloseCloses() throws Exception {
        release(false);
        Intent prompt = check();
        assertEquals(UpdateActivity.class.getName(), prompt.getComponent().getClassName());
        assertEquals(0, ShadowToast.shownToastCount()); // not "already the latest version"

        Activity update = Robolectric.buildActivity(UpdateActivity.class, prompt).setup().get();
        Host.screenshot(update, "update-prompt");
        assertEquals("Faster start", ((TextView) update.findViewById(R.id.update_msg)).getText().toString());
        assertEquals(View.VISIBLE, update.findViewById(R.id.close_btn).getVisibility()); // not forced: it can be closed
        update.findViewById(R.id.update).performClick();
        Intent open = shadowOf(update).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(server.url() + "/files/happybuy-1.1.apk", open.getDataString());
        assertTrue(update.isFinishing());

        Activity again = Robolectric.buildActivity(UpdateActivity.class, prompt).setup().get();
        again.findViewById(R.id.close_btn).performClick();
        assertTrue(again.isFinishing());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void noNewerReleaseSaysSo() throws Exception {
        assertNull(check()); // the seeded release is this version
        assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());
    }

    /** The downloaded file is refused unless it is this app signed as the installed one; then the installer opens it. */
    @Test
    public void theDownloadIsCheckedBeforeItIsInstalled() throws Exception {
        release(false);
        assertTrue(check() != null);
        Intent download = new Intent(app, DownloadProgressActivity.class)
                .putExtra("DownloadProgressActivity.KEY_URL", AppPreferences.getUpUrl(app));

        // as built, the package carries no signature: downloaded in full, then refused
        Activity first = Robolectric.buildActivity(DownloadProgressActivity.class, download).setup().get();
        assertTrue(Host.waitUntil(first::isFinishing));
        long size = new File(app.getApplicationInfo().sourceDir).length();
        assertEquals(size, AppPreferences.getUpApkSize(app));
        assertEquals(1, server.store.find("files", "name", "happybuy-1.1.apk").getInt("downloads"));
        assertNull(shadowOf(app).getNextStartedActivity());

        // signed with the installed app's key (Robolectric's package parser can't check an APK's
        // signature, so the package manager is told what it finds in the downloaded file)
        Signature key = new Signature(new byte[] {0x30, 0x03, 0x02, 0x01, 0x07});
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {key};
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = new Signature[] {key};
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(Environment.getExternalStorageDirectory() + "/new_file_201611201659.apk", archive);
        Activity second = Robolectric.buildActivity(DownloadProgressActivity.class, download).setup().get();
        assertTrue(Host.waitUntil(second::isFinishing));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(size, new File(install.getData().getPath()).length());
        assertEquals("", AppPreferences.getUpUrl(app)); // a release that isn't forced is forgotten once installed
        assertFalse(AppPreferences.isUpModeForced(app));
    }
}
