package com.torteria.kit.events;

import io.fabric.sdk.android.i;

/**
 * The events kit of AnswersKit. It has no background work of its own.
 */
public class EventsHandler extends i {
    @Override
    public String a() {
        return "2.6.5.151";
    }

    @Override
    public String b() {
        return "com.torteria.kit:events";
    }

    @Override
    protected Object e() {
        return null;
    }
}
