package com.bralazo.HotSale;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.api.model.UserManager;
import com.api.net.ApiService.ApiResult;
import com.bralazo.Host;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** Test helpers for the screens of this issue: logging in through the app, and following its intents. */
public final class Screens {
    private Screens() {
    }

    /** Logs in through the app's own call; returns the result the callback got. */
    public static ApiResult login(String phone, String password) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ApiResult[] got = new ApiResult[1];
        UserManager.getInstance().login(activity, phone, password, new UserManager.ResultCallback() {
            public void onSuccess(ApiResult result) {
                got[0] = result;
            }

            public void onFail(ApiResult result) {
                got[0] = result;
            }
        });
        assertTrue(Host.waitUntil(() -> got[0] != null));
        return got[0];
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

    /** The shown views of a type under root, in layout order. */
    public static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> out = new ArrayList<T>();
        if (type.isInstance(root) && root.isShown()) {
            out.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(find(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return out;
    }
}
