/*
 * Defines a kit that bundles an AnswersCore, an EventsHandler and a MetricsCollector. It exposes
 * them, together with fixed version and identifier strings, through its overrides. Its e() does no
 * work and returns null.
 */
package com.torteria;

import com.torteria.core.AnswersCore;
import com.torteria.kit.events.EventsHandler;
import com.torteria.kit.metrics.MetricsCollector;

import io.fabric.sdk.android.i;
import io.fabric.sdk.android.j;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

public class AnswersKit extends i implements j {
    public final Collection<? extends i> kits;
    public final AnswersCore answersCore;
    public final MetricsCollector metricsCollector;
    public final EventsHandler eventsHandler;

    public AnswersKit() {
        this(
                new AnswersCore(),
                new EventsHandler(),
                new MetricsCollector());
    }

    /**
     * Lets code in this package pass in its own parts; the public constructor creates new ones.
     */
    AnswersKit(AnswersCore answersCore, EventsHandler eventsHandler, MetricsCollector metricsCollector) {
        this.answersCore = answersCore;
        this.eventsHandler = eventsHandler;
        this.metricsCollector = metricsCollector;

        // kits is fixed at construction in the order core, events, metrics and wrapped as
        // unmodifiable, so c() hands out the same read-only collection each time.
        this.kits = Collections.unmodifiableCollection(
                Arrays.asList(answersCore, eventsHandler, metricsCollector));
    }

    // kit version
    @Override
    public String a() {
        return "2.6.5.151";
    }

    // kit identifier
    @Override
    public String b() {
        return "com.crashlytics.sdk.android:crashlytics";
    }

    // bundled kits
    @Override
    public Collection<? extends i> c() {
        return kits;
    }

    protected Void emptyResult() {
        return null;
    }

    @Override
    protected Object e() {
        return emptyResult();
    }
}
