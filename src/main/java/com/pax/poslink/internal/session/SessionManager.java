/*
 * start schedules a timeout on one daemon watchdog thread and records it in a map keyed by the
 * session; finish removes the entry and cancels the timeout. Whichever removes the entry first
 * decides the outcome, so a session finished in time never reaches its handler.
 */
package com.pax.poslink.internal.session;

import com.pax.poslink.CommSetting;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Watches each ProcessTrans call: a session that is not finished within its time is handed to
 * its SessionHandler.
 */
public class SessionManager {
    /**
     * Keys are compared by identity, since Session doesn't override equals; finish needs the same
     * object that start was given.
     */
    private static final Map<Session, ScheduledFuture<?>> running = new ConcurrentHashMap<Session, ScheduledFuture<?>>();
    private static final ScheduledExecutorService watchdog = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "POSLink-session");
            thread.setDaemon(true);
            return thread;
        }
    });

    public static void start(final SessionHandler handler, final Session session, int timeoutMs) {
        ScheduledFuture<?> future = watchdog.schedule(new Runnable() {
            @Override
            public void run() {
                // Removing the entry before calling the handler means a timeout that races with
                // finish reports nothing if finish got there first.
                if (running.remove(session) != null) {
                    handler.onTimeout(session);
                }
            }
        }, timeoutMs, TimeUnit.MILLISECONDS);
        running.put(session, future);
    }

    public static void finish(Session session) {
        if (session == null) {
            return;
        }
        ScheduledFuture<?> future = running.remove(session);
        if (future != null) {
            // false lets a timeout task already running complete rather than being interrupted.
            future.cancel(false);
        }
    }

    public static class Session {
        private final CommSetting commSetting;
        private final int owner;

        public Session(CommSetting commSetting, int owner) {
            this.commSetting = commSetting;
            this.owner = owner;
        }

        CommSetting getCommSetting() {
            return commSetting;
        }

        int getOwner() {
            return owner;
        }
    }
}
