// Small stand-in for the support library class LocalBroadcastManager, written for
// this app, handing on to the framework (IntentFilter matching, main-looper Handler).
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * Posts each matching receiver's onReceive to the main looper, skipped if unregistered first;
 * getInstance replaces the manager whenever the application context differs, unlike the support
 * library, which keeps its first instance for the process.
 */
public class LocalBroadcastManager {
    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler mainHandler;
    private final List<Pair<BroadcastReceiver, IntentFilter>> registrations =
            new ArrayList<Pair<BroadcastReceiver, IntentFilter>>();

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        // One slot keyed on the application context: a new Application gets a new manager.
        if (instance == null || instance.appContext != app) {
            instance = new LocalBroadcastManager(app);
        }
        return instance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (registrations) {
            registrations.add(new Pair<BroadcastReceiver, IntentFilter>(receiver, filter));
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (registrations) {
            for (int i = registrations.size() - 1; i >= 0; i--) {
                if (registrations.get(i).first == receiver) {
                    registrations.remove(i);
                }
            }
        }
    }

    public boolean sendBroadcast(final Intent intent) {
        boolean matched = false;
        synchronized (registrations) {
            for (final Pair<BroadcastReceiver, IntentFilter> registration : registrations) {
                int match = registration.second.match(intent.getAction(), intent.getType(),
                        intent.getScheme(), intent.getData(), intent.getCategories(),
                        "LocalBroadcastManager");
                if (match >= 0) {
                    matched = true;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (registrations) {
                                if (!registrations.contains(registration)) {
                                    return;
                                }
                            }
                            registration.first.onReceive(appContext, intent);
                        }
                    });
                }
            }
        }
        return matched;
    }
}
