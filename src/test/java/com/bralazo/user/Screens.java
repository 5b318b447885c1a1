package com.bralazo.user;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.bralazo.Main.MainTabs;

import backend.BackendServer;

import org.json.JSONArray;
import org.robolectric.RuntimeEnvironment;

/** What the account tests do on the my tab and read from the backend's SMS gateway. */
final class Screens {
    private Screens() {
    }

    /** Taps the view with the id in the my tab's login header; returns the screen it starts. */
    static Intent tapInMyTab(Activity home, int id) {
        MainTabs.find(home.getWindow().getDecorView(), LoginStatusView.class).get(0).findViewById(id).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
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
