// Stand-in for the crash-reporting kit: a recorded throwable goes to the log.
package com.a.a;

import android.util.Log;

public class a_2 {

    public static void a(Throwable throwable) {
        Log.e("CrashReport", "Recorded", throwable);
    }
}
