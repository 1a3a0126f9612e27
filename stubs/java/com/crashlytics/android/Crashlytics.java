// Stand-in for Crashlytics 2.x (com.crashlytics.sdk.android, not served): crash reporting does nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics implements Kit {

    public static void logException(Throwable throwable) {
    }

    public static void setUserIdentifier(String identifier) {
    }

    public static void setString(String key, String value) {
    }
}
