// Stand-in for Fabric's Kit (crash-report SDK, not served): a component started by Fabric.with.
package io.fabric.sdk.android;

public abstract class Kit {
}
