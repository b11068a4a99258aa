// Stand-in for the crash-reporting kit: a recorded throwable goes to the log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void logException(Throwable throwable) {
        Log.e("CrashReport", "Recorded", throwable);
    }
}
