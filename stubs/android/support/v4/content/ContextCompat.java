// Small stand-in for the support library class ContextCompat, written for this app,
// handing on to the framework Context.
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    /**
     * Unlike the support library, this never falls back to startService below Android O.
     */
    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
