// Stand-in for Fabric 1.x (io.fabric.sdk.android, not served): starting kits does nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Kit... kits) {
    }
}
