package com.torteria.kit.metrics;

import io.fabric.sdk.android.i;

/**
 * The metrics kit of AnswersKit. It has no background work of its own.
 */
public class MetricsCollector extends i {
    @Override
    public String a() {
        return "2.6.5.151";
    }

    @Override
    public String b() {
        return "com.torteria.kit:metrics";
    }

    @Override
    protected Object e() {
        return null;
    }
}
