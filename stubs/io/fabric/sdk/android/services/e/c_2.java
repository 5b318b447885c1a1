// Stand-in for the Fabric SDK, obfuscated name: services.e.c_2 is a preference store - a() the preferences,
// b() an editor, a(Editor) saves the edits.
package io.fabric.sdk.android.services.e;

import android.content.SharedPreferences;

public interface c_2 {
    SharedPreferences a();

    SharedPreferences.Editor b();

    boolean a(SharedPreferences.Editor editor);
}
