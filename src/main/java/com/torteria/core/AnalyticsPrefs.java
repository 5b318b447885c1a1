/*
 * Keeps one boolean, "analytics_launched", in a store named "settings". markLaunched writes true
 * and wasLaunched reads it, giving false until markLaunched has run on that store.
 */
package com.torteria.core;

import android.annotation.SuppressLint;
import android.content.Context;

class AnalyticsPrefs {
    private final io.fabric.sdk.android.services.e.c_2 store;

    public static AnalyticsPrefs create(Context context) {
        final io.fabric.sdk.android.services.e.d_2 store = new io.fabric.sdk.android.services.e.d_2(context, "settings");
        return new AnalyticsPrefs(store);
    }

    /**
     * create builds the "settings" store from a Context; this constructor takes any store
     * directly.
     */
    AnalyticsPrefs(io.fabric.sdk.android.services.e.c_2 store) {
        this.store = store;
    }

    @SuppressLint("CommitPrefEdits")
    public void markLaunched() {
        store.a(store.b().putBoolean("analytics_launched", true));
    }

    @SuppressLint("CommitPrefEdits")
    public boolean wasLaunched() {
        return store.a().getBoolean("analytics_launched", false);
    }
}
