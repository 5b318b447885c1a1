// Stand-in for the Fabric SDK, obfuscated name: services.e.d_2 is the preference store kept in this app's
// SharedPreferences file of the given name.
package io.fabric.sdk.android.services.e;

import android.content.Context;
import android.content.SharedPreferences;

public class d_2 implements c_2 {
    private final SharedPreferences preferences;

    public d_2(Context context, String name) {
        this.preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Override
    public SharedPreferences a() {
        return preferences;
    }

    @Override
    public SharedPreferences.Editor b() {
        return preferences.edit();
    }

    @Override
    public boolean a(SharedPreferences.Editor editor) {
        return editor.commit();
    }
}
