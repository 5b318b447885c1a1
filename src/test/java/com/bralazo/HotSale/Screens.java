package com.bralazo.HotSale;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.bralazo.Host;

import org.robolectric.Robolectric;

/** Test helpers for the screens of this issue: following the intents the app starts. */
public final class Screens {
    private Screens() {
    }

    /** The next screen the activity started: it must be of the given class; it is opened with its intent. */
    public static <T extends Activity> T follow(Activity from, Class<T> screen) throws Exception {
        Intent intent = started(from, screen);
        T next = Robolectric.buildActivity(screen, intent).setup().get();
        Host.idle(200);
        return next;
    }

    /** The latest intent the activity started for the given class (earlier ones are passed over). */
    public static Intent started(Activity from, Class<?> screen) throws Exception {
        Intent[] found = new Intent[1];
        assertTrue("no start of " + screen.getSimpleName(), Host.waitUntil(() -> {
            for (Intent i = shadowOf(from).getNextStartedActivity(); i != null; i = shadowOf(from).getNextStartedActivity()) {
                found[0] = i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName()) ? i : found[0];
            }
            return found[0] != null;
        }));
        return found[0];
    }
}
