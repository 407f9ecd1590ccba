// Stand-in for Fabric's Kit (Fabric's crash-reporting servers can't be reached here): a part that
// Fabric.with starts.
package io.fabric.sdk.android;

public abstract class Kit {
}
