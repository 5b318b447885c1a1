package com.bralazo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** What the tests do on screen: read and type text, see toasts, and follow the screens the app starts. */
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

    /** Waits for the app (any of its screens) to start the activity class; returns the intent it started it with. */
    public static Intent started(Class<?> activity) throws Exception {
        Intent[] found = new Intent[1];
        assertTrue("no start of " + activity.getSimpleName(), Host.waitUntil(() -> {
            for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                found[0] = next.getComponent() != null && next.getComponent().getClassName().equals(activity.getName()) ? next : found[0];
            }
            return found[0] != null;
        }));
        return found[0];
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    public static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    public static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** Whether the latest toast shows the text. */
    public static boolean toast(String text) {
        return text.equals(String.valueOf(ShadowToast.getTextOfLatestToast()));
    }
}
