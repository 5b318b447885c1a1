package com.bralazo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;

import com.api.hotfix.PatchUpdater;
import com.bralazo.Host;
import com.bralazo.Main.MainTabs;

import backend.BackendServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The channel the app detects and caches, and what the first run of a new version sends the backend:
 * the device report with the patch check, and the patch it gets back.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupReportTest {
    private BackendServer server;

    @After
    public void stopBackend() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void aNewVersionsFirstRunReportsTheDeviceAndFetchesItsPatch() throws Exception {
        server = Host.startBackend(true);
        Application app = RuntimeEnvironment.getApplication();
        server.store.table("patches").put(new JSONObject().put("app_vc", 1).put("cvc", 3).put("url", server.url() + "/files/fix-3.apatch"));
        server.store.table("patches").put(new JSONObject().put("app_vc", 2).put("cvc", 5).put("url", server.url() + "/files/fix-5.apatch"));
        server.store.table("files").put(new JSONObject().put("name", "fix-3.apatch").put("text", "patch 3"));
        assertEquals("official", AppPreferences.getChannelConfig(app)); // cached at start, from the manifest
        AppPreferences.setChannelConfig(app, "stale");

        MainTabs.open("main"); // the first run of this version: start-up tasks, then the patch check
        JSONObject patch = server.store.find("files", "name", "fix-3.apatch");
        assertTrue(Host.waitUntil(() -> patch.optInt("downloads") == 1 && AppPreferences.getPatchVersionCode(app) == 3));
        assertEquals("official", AppPreferences.getChannelConfig(app)); // detected again
        JSONObject device = server.store.find("devices", "aid", Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID));
        assertEquals("official", device.getString("chn"));
        assertEquals("1", device.getString("cvc"));
        MainTabs.awaitAppTasks();
        assertEquals(0, app.getCacheDir().list((dir, name) -> name.endsWith(".apatch")).length); // handed to AndFix, then removed

        // a later check finds no newer patch and fetches nothing
        PatchUpdater.checkUpdate(app);
        MainTabs.awaitAppTasks();
        Host.idle(500);
        MainTabs.awaitAppTasks();
        assertEquals(1, patch.getInt("downloads"));
        assertEquals(3, AppPreferences.getPatchVersionCode(app));
    }

    @Test
    public void aChannelNamedInThePackageWinsOverTheManifest() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String built = app.getApplicationInfo().sourceDir;
        File apk = File.createTempFile("channel", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("META-INF/lschannel_store9"));
            zip.closeEntry();
        }
        app.getApplicationInfo().sourceDir = apk.getPath();
        try {
            AppPreferences.setChannelConfig(app, "");
            assertEquals("store9", AppDetector.getChannel(app));
            AppPreferences.setChannelConfig(app, "cached");
            assertEquals("cached", AppDetector.getChannel(app));
        } finally {
            app.getApplicationInfo().sourceDir = built;
        }
    }
}
