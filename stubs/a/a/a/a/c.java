// Stand-in for the crash-reporting SDK's entry point: starting it only marks it started.
package a.a.a.a;

import android.content.Context;

public class c {

    private static boolean started;

    public static void a(Context context, Object... kits) {
        started = true;
    }

    public static boolean j() {
        return started;
    }
}
