package com.torteria.core;

/**
 * Payloads handed to an AnalyticsListener.
 */
class Payloads {
    static class Payload {
    }
}
