/*
 * Stand-in for the Android Support Library's ContextCompat, which no registry reachable here
 * serves: only the member that the app calls.
 */
package android.support.v4.content;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public final class ContextCompat {

    private ContextCompat() {
    }

    public static ComponentName startForegroundService(Context context, Intent intent) {
        // Needs API 26, unlike the library, which uses startService below it.
        return context.startForegroundService(intent);
    }
}
