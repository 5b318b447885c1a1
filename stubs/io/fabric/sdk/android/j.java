// Stand-in for the Fabric SDK (io.fabric.sdk.android), obfuscated name: j is a KitGroup, a kit made of kits.
package io.fabric.sdk.android;

import java.util.Collection;

public interface j {
    Collection<? extends i> c();
}
