package com.torteria.core;

/**
 * Ignores all events.
 */
class NoOpListener implements AnalyticsListener {

    @Override
    public void onStart() {
        // Do nothing
    }

    @Override
    public void onStop() {
        // Do nothing
    }

    /**
     * Returns false so callers can tell this listener is switched off. Every other callback
     * ignores its input.
     */
    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public void onFlush() {
        // Do nothing
    }

    @Override
    public void onPayload(Payloads.Payload payload) {
        // Do nothing
    }

    @Override
    public void onEvent(io.fabric.sdk.android.services.f.b_2 event, String rawEventType) {
        // Do nothing
    }
}
