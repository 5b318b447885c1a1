// Stand-in for the Fabric SDK, obfuscated name: services.b.s holds the analytics settings (none here).
package io.fabric.sdk.android.services.b;

public class s {
}
