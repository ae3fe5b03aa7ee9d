// Stand-in for the Fabric SDK (crash reporting service, not rebuilt here): only remembers that
// it was started; nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static volatile boolean initialized;

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        initialized = true;
        return new Fabric();
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
