// Stand-in for the Fabric SDK, obfuscated name: services.f.b_2 is an analytics event type.
package io.fabric.sdk.android.services.f;

public class b_2 {
}
