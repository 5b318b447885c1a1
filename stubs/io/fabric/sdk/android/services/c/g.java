// Stand-in for the Fabric SDK, obfuscated name: services.c.g is the queue-file storage of analytics events
// (a working file and a directory of files to send); nothing is queued or sent here.
package io.fabric.sdk.android.services.c;

import android.content.Context;

import java.io.File;

public class g {
    public g(Context context, File workingDirectory, String workingFileName, String targetDirectoryName) {
    }
}
