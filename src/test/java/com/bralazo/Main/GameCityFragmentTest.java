package com.bralazo.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.api.model.UserManager;
import com.bralazo.Host;
import com.bralazo.user.LoginActivity;
import com.millionaire.happybuy.R;
import com.pulltorefresh.PullToRefreshWebView;

import backend.BackendServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The "gamecity" tab (when the server's tab config has it): the game city web page, for logged-in users. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameCityFragmentTest {
    private BackendServer server;

    @Before
    public void startBackend() throws Exception {
        server = Host.startBackend(true);
        UserManager.logout(RuntimeEnvironment.getApplication());
        server.store.config.getJSONArray("tabs").put(new JSONObject().put("title", "Games").put("key", "gamecity"));
        MainTabs.syncConfig();
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    private static WebView web(Activity home) {
        return ((PullToRefreshWebView) home.findViewById(R.id.web_view)).getRefreshableView();
    }

    @Test
    public void loggedInLoadsTheGameCityPage() throws Exception {
        assertTrue(MainTabs.login("13800000001", "secret1").isSuccess());
        Activity home = MainTabs.open("gamecity");
        String url = shadowOf(web(home)).getLastLoadedUrl();
        assertEquals(server.url() + "/discovery/game_city", url);
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<li>Lucky wheel</li>"));
        }
        Host.screenshot(home, "gamecity-tab");
    }

    @Test
    public void loggedOutOpensLoginInstead() throws Exception {
        Activity home = MainTabs.open("gamecity");
        List<String> started = new ArrayList<String>();
        for (Intent i = shadowOf(home).getNextStartedActivity(); i != null; i = shadowOf(home).getNextStartedActivity()) {
            started.add(i.getComponent().getClassName());
        }
        assertTrue(started.toString(), started.contains(LoginActivity.class.getName()));
        assertNull(shadowOf(web(home)).getLastLoadedUrl());
        // a link followed while logged out opens login instead
        assertTrue(shadowOf(web(home)).getWebViewClient().shouldOverrideUrlLoading(web(home), server.url() + "/discovery/game_city#wheel"));
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
