package com.torteria.core;

import io.fabric.sdk.android.i;

/**
 * The core kit of AnswersKit. It has no background work of its own.
 */
public class AnswersCore extends i {
    @Override
    public String a() {
        return "2.6.5.151";
    }

    @Override
    public String b() {
        return "com.torteria:core";
    }

    @Override
    protected Object e() {
        return null;
    }
}
