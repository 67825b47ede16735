// Stand-in for the Fabric SDK of the crash-reporting service, an outside service not rebuilt here:
// the base type of the kits Fabric.with takes. It does nothing.
package io.fabric.sdk.android;

public abstract class Kit {
}
