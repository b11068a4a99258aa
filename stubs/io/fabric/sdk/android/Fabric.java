// Stand-in for the crash-reporting SDK's entry point: starting it only marks it started.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static boolean started;

    public static void with(Context context, Object... kits) {
        started = true;
    }

    public static boolean isInitialized() {
        return started;
    }
}
