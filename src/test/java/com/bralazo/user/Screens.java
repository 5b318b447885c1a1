package com.bralazo.user;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.bralazo.Host;
import com.bralazo.Main.MainTabs;

import backend.BackendServer;

import org.json.JSONArray;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** What the account tests do on screen: tap, type, read, and see which screen was started. */
final class Screens {
    private Screens() {
    }

    /** Taps the view with the id in the my tab's login header; returns the screen it starts. */
    static Intent tapInMyTab(Activity home, int id) {
        MainTabs.find(home.getWindow().getDecorView(), LoginStatusView.class).get(0).findViewById(id).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static boolean toast(String text) {
        return text.equals(String.valueOf(ShadowToast.getTextOfLatestToast()));
    }

    /** Waits for the app to start the activity class; returns the intent it started it with, or null. */
    static Intent started(Class<?> activity) throws Exception {
        Intent[] found = new Intent[1];
        Host.waitUntil(() -> {
            for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(activity.getName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The last SMS code the backend sent to the phone, as the phone would show it. */
    static String smsCode(BackendServer server, String phone) {
        JSONArray sms = server.store.table("sms");
        for (int i = sms.length() - 1; i >= 0; i--) {
            if (sms.optJSONObject(i).optString("phone").equals(phone)) {
                return sms.optJSONObject(i).optString("code");
            }
        }
        return null;
    }
}
