// Stand-in for the Fabric SDK's kit base class (crash reporting, no network here).
package io.fabric.sdk.android;

public abstract class Kit {
}
