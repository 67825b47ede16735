// Stand-in for the Fabric SDK of the crash-reporting service, an outside service not rebuilt here:
// Fabric.with only keeps the kits it is given; nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static volatile Fabric singleton;

    private final Kit[] kits;

    private Fabric(Kit[] kits) {
        this.kits = kits;
    }

    public static Fabric with(Context context, Kit... kits) {
        singleton = new Fabric(kits);
        return singleton;
    }
}
