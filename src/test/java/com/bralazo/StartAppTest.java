package com.bralazo;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.millionaire.happybuy.R;

import backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the backend stand-in runs, the app's host setting points at it, and the app starts the
 * way Android starts it (the launcher intent from the manifest), through the first-run guide to the
 * home screen. Each screen is saved as a PNG in target/screenshots.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {
    private BackendServer server;

    @Before
    public void startBackend() throws Exception {
        server = Host.startBackend(false);
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    @Test
    public void startsThroughTheGuideToTheHomeScreen() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.millionaire.happybuy");
        assertNotNull(launch);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity loading = Robolectric.buildActivity(launcher, launch).setup().get();
        Host.idle(1500);
        System.out.println("screenshot " + Host.screenshot(loading, "1-guide"));

        // the user swipes to the guide's last page and taps it
        ViewPager guide = loading.findViewById(R.id.pager);
        int last = guide.getAdapter().getCount() - 1;
        guide.setCurrentItem(last, false);
        Host.idle(500);
        for (int i = 0; i < guide.getChildCount(); i++) {
            if (Integer.valueOf(last).equals(guide.getChildAt(i).getTag())) {
                guide.getChildAt(i).performClick();
            }
        }
        Host.idle(500);
        Intent main = shadowOf(loading).getNextStartedActivity();
        assertNotNull("the guide's last page opens the home screen", main);
        Activity home = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        Host.idle(5000);
        System.out.println("screenshot " + Host.screenshot(home, "2-home"));
    }
}
