// Stand-in for the Crashlytics kit of the crash-reporting service's SDK, an outside service not
// rebuilt here: a kit that does nothing (no reports, no network).
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    public Crashlytics() {
    }
}
