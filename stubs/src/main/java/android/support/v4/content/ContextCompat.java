/*
 * Stand-in for the Android Support Library's ContextCompat, which no registry here serves: the
 * one member this app calls.
 */
package android.support.v4.content;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class ContextCompat {

    public static ComponentName startForegroundService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            return context.startForegroundService(intent);
        return context.startService(intent);
    }
}
