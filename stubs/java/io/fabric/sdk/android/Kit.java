// Stand-in for Fabric's Kit (io.fabric.sdk.android, not served): a marker for what Fabric.with takes.
package io.fabric.sdk.android;

public interface Kit {
}
