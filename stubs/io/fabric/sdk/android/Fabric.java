// Stand-in for Fabric, the crash-reporting service's starter: served by no registry here.
// It only records that the service was started.
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric {
    private static boolean initialized;

    public static void with(Context context, Crashlytics kit) {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
