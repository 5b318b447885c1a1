// Stand-in for the Fabric SDK, obfuscated name: services.e.a_2 is a file store; a() is its directory.
package io.fabric.sdk.android.services.e;

import java.io.File;

public interface a_2 {
    File a();
}
