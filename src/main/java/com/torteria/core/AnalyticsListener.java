package com.torteria.core;

/**
 * Receives the analytics life cycle, payloads and events.
 */
interface AnalyticsListener {
    void onStart();

    void onStop();

    boolean isEnabled();

    void onFlush();

    void onPayload(Payloads.Payload payload);

    void onEvent(io.fabric.sdk.android.services.f.b_2 event, String rawEventType);
}
