package com.torteria.core;

import android.content.Context;

/**
 * Keeps analytics events in the queue files of its storage strategy.
 */
class FilesManager {
    final Context context;
    final EventTransform transform;
    final io.fabric.sdk.android.services.b.s settings;
    final io.fabric.sdk.android.services.c.g storage;

    FilesManager(Context context, EventTransform transform, io.fabric.sdk.android.services.b.s settings,
                 io.fabric.sdk.android.services.c.g storage) {
        this.context = context;
        this.transform = transform;
        this.settings = settings;
        this.storage = storage;
    }
}
