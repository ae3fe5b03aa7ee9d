// Stand-in for the Crashlytics crash-reporting kit (a network service, not rebuilt here):
// an empty kit that Fabric.with accepts.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
