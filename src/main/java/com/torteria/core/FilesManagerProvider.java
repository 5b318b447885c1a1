/*
 * Assembles a FilesManager from an EventTransform, a newly created s instance and a queue-file
 * strategy rooted in the directory that the file store returns.
 */
package com.torteria.core;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.io.IOException;

class FilesManagerProvider {

    final Context context;
    final io.fabric.sdk.android.services.e.a_2 fileStore;

    public FilesManagerProvider(Context context, io.fabric.sdk.android.services.e.a_2 fileStore) {
        this.context = context;
        this.fileStore = fileStore;
    }

    public FilesManager createFilesManager() throws IOException {
        // Throws IllegalStateException when run on the main looper's thread, so callers must use a
        // background thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("AnswersFilesManagerProvider cannot be called on the main thread");
        } else {
            final EventTransform transform = new EventTransform();
            final io.fabric.sdk.android.services.b.s analyticsSettingsData = new io.fabric.sdk.android.services.b.s();
            final File taps = fileStore.a();
            // The strategy gets the directory from fileStore.a() and the two names
            // "session_analytics.tap" and "session_analytics_to_send".
            final io.fabric.sdk.android.services.c.g tapQueueFileStrategy =
                    new io.fabric.sdk.android.services.c.g(context, taps, "session_analytics.tap", "session_analytics_to_send");

            return new FilesManager(context, transform, analyticsSettingsData, tapQueueFileStrategy);
        }
    }
}
