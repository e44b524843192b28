/*
 * Stand-in for the Android Support Library's LocalBroadcastManager, which no registry here
 * serves: the members this app calls, delivering each broadcast to the matching registered
 * receivers on the main thread.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager {

    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    private final List<IntentFilter> filters = new ArrayList<>();

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
    }

    /** One instance per application. */
    public static synchronized LocalBroadcastManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // A different application context replaces the instance here, dropping its receivers; the
        // support library keeps its first instance.
        if (instance == null || instance.appContext != appContext)
            instance = new LocalBroadcastManager(appContext);
        return instance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        receivers.add(receiver);
        filters.add(filter);
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        for (int i = receivers.size() - 1; i >= 0; i--) {
            if (receivers.get(i) == receiver) {
                receivers.remove(i);
                filters.remove(i);
            }
        }
    }

    /** @return whether any receiver matched; they get the intent on the main thread. */
    public synchronized boolean sendBroadcast(final Intent intent) {
        final List<BroadcastReceiver> matching = new ArrayList<>();
        for (int i = 0; i < receivers.size(); i++) {
            if (filters.get(i).match(intent.getAction(), intent.resolveTypeIfNeeded(
                    appContext.getContentResolver()), intent.getScheme(), intent.getData(),
                    intent.getCategories(), "LocalBroadcastManager") >= 0)
                matching.add(receivers.get(i));
        }
        if (matching.isEmpty()) return false;
        mainHandler.post(new Runnable() {
            @Override public void run() {
                for (BroadcastReceiver receiver : matching) {
                    // A receiver unregistered since the send gets nothing.
                    boolean registered;
                    synchronized (LocalBroadcastManager.this) {
                        registered = receivers.contains(receiver);
                    }
                    if (registered) receiver.onReceive(appContext, intent);
                }
            }
        });
        return true;
    }
}
