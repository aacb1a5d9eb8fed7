/*
 * Provides in-process publish and subscribe keyed by intent action, calling registered receivers
 * directly rather than through the system broadcast service. Every sent intent is also kept as the
 * latest for its action, so observeStickyBroadcast can replay it to a late subscriber. Receivers
 * get the context passed to setup. broadcastEntityChanges builds the action name from
 * SyncableEntity and delivers it on the main thread.
 */
package com.velmeren.isskit.Helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.velmeren.isskit.DB.SyncableEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BroadcastManager {
    private static Context sContext;
    private static final Handler sMainThreadHandler = new Handler(Looper.getMainLooper());
    private static final Map<String, List<BroadcastReceiver>> sReceivers = new HashMap<>();
    private static final Map<String, Intent> sStickyIntents = new HashMap<>();

    private BroadcastManager() { }

    public static void setup(Context context) {
        sContext = context;
    }

    public static void observeBroadcast(boolean observe, String action, BroadcastReceiver receiver) {
        if (action == null || receiver == null) {
            return;
        }
        synchronized (sReceivers) {
            List<BroadcastReceiver> receivers = sReceivers.get(action);
            if (observe) {
                if (receivers == null) {
                    receivers = new ArrayList<>();
                    sReceivers.put(action, receivers);
                }
                // A duplicate registration is ignored, so a receiver is called once per broadcast
                // even if it is observed twice.
                if (!receivers.contains(receiver)) {
                    receivers.add(receiver);
                }
            } else if (receivers != null) {
                receivers.remove(receiver);
                if (receivers.isEmpty()) {
                    sReceivers.remove(action);
                }
            }
        }
    }

    public static void observeBroadcasts(boolean observe, BroadcastReceiver receiver, String... actions) {
        for (String action : actions) {
            observeBroadcast(observe, action, receiver);
        }
    }

    public static void observeStickyBroadcast(boolean observe, String action, BroadcastReceiver receiver) {
        observeBroadcast(observe, action, receiver);
        if (!observe) {
            return;
        }
        Intent stickyIntent;
        synchronized (sStickyIntents) {
            stickyIntent = sStickyIntents.get(action);
        }
        // Replays on the calling thread right after registering, so the receiver may also get
        // later live broadcasts for the same action.
        if (stickyIntent != null) {
            receiver.onReceive(sContext, stickyIntent);
        }
    }

    public static void clearStickyBroadcast(String action) {
        synchronized (sStickyIntents) {
            sStickyIntents.remove(action);
        }
    }

    public static void sendBroadcast(Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        synchronized (sStickyIntents) {
            // Stored before delivery, so every sent action becomes sticky even when nobody
            // observes it yet; clearStickyBroadcast is the only way to drop it.
            sStickyIntents.put(action, intent);
        }
        List<BroadcastReceiver> receivers;
        synchronized (sReceivers) {
            List<BroadcastReceiver> registered = sReceivers.get(action);
            // Copies the list under the lock and delivers outside it, so a receiver can observe or
            // unobserve during onReceive without a ConcurrentModificationException.
            receivers = registered == null ? new ArrayList<BroadcastReceiver>() : new ArrayList<>(registered);
        }
        for (BroadcastReceiver receiver : receivers) {
            receiver.onReceive(sContext, intent);
        }
    }

    public static void sendBroadcastOnMainThread(final Intent intent) {
        // On the main thread the intent is delivered at once; from any other thread it is queued
        // and delivered after this method returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            sendBroadcast(intent);
            return;
        }
        sMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                sendBroadcast(intent);
            }
        });
    }

    public static void broadcastEntityChanges(Class<? extends SyncableEntity> entityClass) {
        sendBroadcastOnMainThread(new Intent(SyncableEntity.getDataDidChangeEventName(entityClass)));
    }
}
