// Stand-in for the Flurry analytics SDK (com.flurry.android): there is no analytics service here, so sessions,
// page views and events are accepted and dropped.
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public class FlurryAgent {
    public static void setVersionName(String versionName) {
    }

    public static void setUserId(String userId) {
    }

    public static void onStartSession(Context context) {
    }

    public static void onEndSession(Context context) {
    }

    public static void onPageView() {
    }

    public static void logEvent(String eventId) {
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
    }

    public static class Builder {
        public Builder withLogEnabled(boolean enabled) {
            return this;
        }

        public Builder withLogLevel(int level) {
            return this;
        }

        public Builder withContinueSessionMillis(long millis) {
            return this;
        }

        public Builder withCaptureUncaughtExceptions(boolean capture) {
            return this;
        }

        public Builder withPulseEnabled(boolean enabled) {
            return this;
        }

        public void build(Context context, String apiKey) {
        }
    }
}
