// Stand-in for the Fabric SDK (io.fabric.sdk.android), under the obfuscated names the project's com.torteria
// kit calls: i is a Kit - a() its version, b() its identifier, e() the work Fabric.with runs in the background.
package io.fabric.sdk.android;

public abstract class i {
    public abstract String a();

    public abstract String b();

    protected abstract Object e();
}
