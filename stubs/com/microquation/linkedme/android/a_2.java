// Stand-in for the LinkedME deep-link SDK (com.microquation.linkedme.android), under the obfuscated name the
// app calls: a(Context) starts the SDK; there is no deep-link service here.
package com.microquation.linkedme.android;

import android.content.Context;

public class a_2 {
    private static a_2 instance;

    public static a_2 a(Context context) {
        if (instance == null) {
            instance = new a_2();
        }
        return instance;
    }
}
