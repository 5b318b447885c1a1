/*
 * Forwards page, session, event and user tracking calls straight to FlurryAgent.
 */
package com.bralazo.util;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.Map;

/**
 * Stats tracker for Flurry
 */
public class StatsTracker {

	/**
	 * Counts a page view and logs an event named after the page, so "Home" gives "Home_PageStart",
	 * paired with "Home_PageEnd" from trackPageEnd.
	 */
	public static void trackPageStart(String pageName) {
        FlurryAgent.onPageView();
        FlurryAgent.logEvent(String.format("%s_PageStart", pageName));
	}

	public static void trackPageEnd(String pageName) {
        FlurryAgent.logEvent(String.format("%s_PageEnd", pageName));
	}

    public static void startSession(Context context) {
        FlurryAgent.onStartSession(context);
    }

    public static void endSession(Context context) {
        FlurryAgent.onEndSession(context);
    }

    /**
     * The context is unused, which is why trackLogout can pass null.
     */
    public static void logEvent(Context context, String event) {
        FlurryAgent.logEvent(event);
    }

    public static void logEventWithParams(Context context, String event, Map<String, String> params) {
        FlurryAgent.logEvent(event, params);
    }

    public static void setUserId(String userId) {
        FlurryAgent.setUserId(userId);
    }

    public static void trackLogout() {
        logEvent(null, "user_logout");
    }
}
